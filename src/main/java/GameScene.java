/*
 * Runs the overworld of a tile-based game. It loads a map's tile layers, its object, NPC and door
 * tables and its scripts from resources or save slots, moves the player one tile at a time, and
 * paints the map with dialogue, fades, effects and menus on top. Each frame updateFrame first
 * steps the map scripts in runScripts, then acts on the mode they or the player left behind.
 * handleKey turns key presses into pendingAction for dispatchAction. The mode field is the shared
 * state that gates input. enterMap, teleportTo and saveAll save map state through
 * engine.accessSave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scratch fields such as tmpX, tmpY, tmpIndex, tmpValue and tmpLength are shared between script
 * commands and drawing. commandOffset and commandCounter also carry a command's progress across
 * frames for ops 10, 13 and 15, and resetScriptStep zeroes them when a command ends.
 */
public class GameScene implements KeyHandler, GameConstants {
   final byte halfWidth;
   final byte halfHeight;
   int startX;
   int startY;
   final byte cameraPadX;
   final byte cameraPadY;
   final byte actorRadius;
   final byte actorOffset;
   final byte pauseDelay;
   final byte fadeFrames;
   final byte idleFrames;
   final byte attackFrames;
   final byte menuItemCount;
   final byte menuRows;
   final int firstMapId;
   final int lastMapId;
   Image[] tileImages;
   TileMap backTileLayer;
   TileMap frontTileLayer;
   byte mapCols;
   byte mapRows;
   byte viewStartCol;
   byte viewStartRow;
   byte choiceResult;
   String currentText;
   GraphicsHelper renderer;
   Graphics graphics;
   byte pendingAction;
   /**
    * Screen position of the map's top-left pixel, so world x plus scrollX gives screen x. It is
    * zero or negative once the map scrolls, and positive when a map narrower than the view is
    * centred.
    */
   int scrollX;
   int scrollY;
   /**
    * Player pixel range in which a step also scrolls the camera. Outside it the camera holds
    * still, so the map edge stays at the screen edge. Set in loadMapLayers.
    */
   short scrollBandMinX;
   short scrollBandMaxX;
   short scrollBandMinY;
   short scrollBandMaxY;
   /**
    * Player's top-left corner in map pixels. A move is 4 frames of 4 pixels, so between moves both
    * values are multiples of the 16-pixel tile.
    */
   int playerPixelX;
   int playerPixelY;
   byte probeCol;
   byte probeRow;
   /**
    * Facing, used as an index into dirOffsets: 1 up, 2 down, 3 left, 4 right. These match the
    * direction actions that dispatchAction handles.
    */
   byte playerDir;
   byte dirBase;
   byte animFrame;
   /**
    * Scene state read by updateFrame, paint and handleKey. Values used here: 0 free to act, 1
    * dialogue open, 2 talking to an object, 5 stepping into a door, 6 map wipe, 8 encounter
    * pending, 10 input locked by a script or fade, 11 waiting on a script's message or menu, 13
    * save prompt.
    */
   byte mode;
   /**
    * Map and door left by the last door transition. A door whose entry field is -1 sends the
    * player back through these; see swapMapDoor.
    */
   byte savedMapId;
   byte savedDoor;
   /**
    * Index of the object being talked to or of the door being entered, depending on mode.
    */
   byte targetIndex;
   byte moveDx;
   byte moveDy;
   byte stepCounter;
   /**
    * moveStep counts the frames of the current move up to moveDuration. The value 100 is at least
    * either duration set here (2 or 4), so moveStep >= moveDuration means no move is running.
    */
   byte moveDuration;
   byte moveStep;
   /**
    * Frame offsets added to dirBase at each step of a move. A turn uses the first two entries and
    * a 4-frame walk uses all four.
    */
   byte[] moveTable;
   Image[] playerImages;
   byte[] dirtyMapFlags;
   /**
    * Two bytes per map, held in save slot 7. The even byte marks saved state and the odd byte is a
    * bitmask of finished scripts, set by runScripts and by ops 16, 21 and 42.
    */
   byte[] mapFlags;
   byte textSpeaker;
   short textBaseY;
   /**
    * Door rows: [0],[1] tile; [2] the direction the player must push; [3] entry door on the target
    * map, or -1 to return; [4] target map; [5] kind (2 fires from any direction, 0 also fires at
    * the map edge); [6] 1 when enabled.
    */
   byte[][] doorData;
   /**
    * NPC rows: [0],[1] tile; [2] state (1 drawn and blocking, -1 already used); [3],[4] the
    * arguments passed to grantItem.
    */
   byte[][] npcData;
   /**
    * Object rows: [0],[1] tile; [2] tileImages index; [4] 1 when shown and blocking; [5] a count n
    * of two-byte entries after byte 5. Then comes a text length at 6+2n, followed by its UTF-16
    * characters from 7+2n.
    */
   byte[][] objectData;
   /**
    * Per object: [0] current direction (0 means static) and [1] sub-step 0..3 within a tile.
    * Optional (direction, count) pairs queued by op 11 follow, and paint consumes them.
    */
   byte[][] objectAnim;
   byte mapId;
   byte gaugeValue;
   byte gaugeMax;
   byte needRepeat;
   int scriptCount;
   /**
    * scripts[s] is the bytecode of map script s, or null once it has finished. scriptPc is the
    * same array stored in mapScriptPcs for this map, so progress survives leaving it.
    */
   byte[][] scripts;
   short[] scriptPc;
   /**
    * Program counters for each map's scripts, saved in slot 3 through writeShortTable. A null row
    * means that map's scripts have not been loaded yet.
    */
   short[][] mapScriptPcs;
   byte commandOffset;
   byte commandCounter;
   String[] textLines;
   byte textPage;
   byte textCharCount;
   BattleScreen engine;
   /**
    * Cache of each map's state in serializeMapState format. saveAll writes entries marked dirty to
    * save slot 8+map.
    */
   byte[][] savedMapData;
   byte waitCounter;
   /**
    * Ten global script variables, tested by op 30 and set by op 31.
    */
   byte[] flags;
   int tmpX;
   int tmpY;
   int textX;
   int textY;
   int tmpIndex;
   int tmpValue;
   int tmpLength;
   /**
    * Per-script flag that a waiting command has already started its action and is now waiting for
    * it to end. It is indexed by script number and has 8 entries, and finished scripts are bits of
    * one byte, so the code relies on at most 8 scripts per map.
    */
   byte[] stepFlags;
   int drawStartX;
   int drawStartY;
   int drawX;
   int drawY;
   int drawCol;
   int drawRow;
   byte fadeStage;
   byte letterboxMode;
   byte fadeType;
   /**
    * Counts from 8 down to -1 in paint while fade fadeType is drawn. -1 means no fade.
    */
   byte fadeTimer;
   byte faceIndex;
   byte faceTimer;
   byte faceTargetIndex;
   Image[] faceImages;
   boolean cameraFollowsPlayer;
   /**
    * Characters revealed so far by showScrollText, or -1 when no scrolling text is up.
    */
   short textRevealCount;
   byte promptTimer;
   byte subTextTimer;
   byte textIndex;
   Image textBackground;
   /**
    * Per-frame pixel step for directions 1..4; row 0 is unused. Four frames make one 16-pixel
    * tile. dirAnimFrames gives the sprite frame offset for each sub-step.
    */
   byte[][] dirOffsets;
   byte[][] dirAnimFrames;
   byte effectFrame;
   short effectX;
   short effectY;
   byte effectType;
   Image effectImage;
   /**
    * Three popup slots: [0] -1 when empty; [1],[2] screen position; [3] 0 to draw plainly,
    * otherwise rotated.
    */
   short[][] popupData;
   Image[] popupImages;

	/**
	 * Drops every cached map state. A map missing from the cache is read back from its save slot
	 * by loadMapData.
	 */
	public void clearSavedMaps() {
		savedMapData = (byte[][])null;
		savedMapData = new byte[23][];
	}

   public GameScene(BattleScreen engine) {
      this.halfWidth = 176 >> 1;
      this.halfHeight = 204 >> 1;
      this.startX = 192;
      this.startY = 220;
      this.cameraPadX = 15;
      this.cameraPadY = 15;
      this.actorRadius = 8;
      this.actorOffset = 8;
      this.pauseDelay = 11;
      this.fadeFrames = 12;
      this.idleFrames = 12;
      this.attackFrames = 13;
      this.menuItemCount = 6;
      this.menuRows = 6;
      this.firstMapId = 0;
      this.lastMapId = 162;
      this.choiceResult = -1;
      this.moveStep = 100;
      this.moveTable = new byte[]{1, 0, 2, 0};
      this.mapId = 0;
      this.gaugeMax = 10;
      this.needRepeat = 0;
      this.textPage = -1;
      this.textCharCount = 0;
      this.savedMapData = new byte[23][];
      this.flags = new byte[10];
      this.stepFlags = new byte[8];
      this.drawStartX = 0;
      this.drawStartY = 0;
      this.drawX = 0;
      this.drawY = 0;
      this.drawCol = 0;
      this.drawRow = 0;
      this.fadeStage = 0;
      this.letterboxMode = 0;
      this.fadeTimer = -1;
      this.faceTimer = -1;
      this.faceTargetIndex = -1;
      this.cameraFollowsPlayer = true;
      this.textRevealCount = -1;
      this.promptTimer = -1;
      this.subTextTimer = -1;
      this.textIndex = 1;
      this.dirOffsets = new byte[][]{{0, 0}, {0, -4}, {0, 4}, {-4, 0}, {4, 0}};
      this.dirAnimFrames = new byte[][]{{0, 0}, {2, 3, 2, 3}, {0, 1, 0, 1}, {4, 5, 4, 5}, {4, 5, 4, 5}};
      this.effectFrame = -1;
      this.effectX = 0;
      this.effectY = 0;
      this.effectType = 0;
      this.effectImage = null;
      this.popupData = new short[][]{{-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}};
      this.popupImages = new Image[3];
      this.engine = engine;
      engine.accessSave(1, (byte[])null, 4);
      // The header must load first: it sets mapId and mapScriptPcs, which the later loads index.
      this.loadMapHeader();
      // The encounter gauge limit starts at 10 plus a random part. updateFrame rerolls it after
      // each encounter.
      this.gaugeMax = (byte)(10 + BattleScreen.randomInt(5));
      // mapFlags and dirtyMapFlags are read before loadMapData and loadScripts, because those use
      // mapFlags to choose between resource data and saved data.
      this.mapFlags = engine.accessSave(7, (byte[])null, 1);
      this.dirtyMapFlags = engine.accessSave(1, (byte[])null, 1);
      this.clearSavedMaps();
      this.loadMapData();
      // loadMapLayers centres the camera on the player, so it runs after loadMapHeader has set the
      // position.
      this.loadMapLayers();
      this.loadScripts();
      this.loadFaces();
   }

   /**
    * Reads the 15-byte header from save slot 2. It holds the map, the player's tile and facing,
    * the saved map and door, the coins as four little-endian bytes, and four engine settings. A
    * first byte of -1 means nothing is saved yet, so defaults are written to slot 2 and a table of
    * 25 empty counter rows to slot 3.
    */
   void loadMapHeader() {
      byte[] header = this.engine.accessSave(2, (byte[])null, 1);
      if(header[0] == -1) {
         // Defaults: map 22, tile (2, 3), facing 2 (down), dirBase 0, saved map 1, door 2, zero
         // coins, then 0, 0, 1 and 20 for the four engine settings.
         byte[] defaults = new byte[]{22, 2, 3, 2, 0, 1, 2, 0, 0, 0, 0, 0, 0, 1, 20};
         header = defaults;
         this.engine.accessSave(2, defaults, 2);
         this.mapScriptPcs = new short[25][];
         this.engine.accessSave(3, this.writeShortTable(this.mapScriptPcs), 2);
      } else {
         this.mapScriptPcs = this.readShortTable();
      }

      this.mapId = header[0];
      // Tile coordinates become pixels here; saveMapHeader divides by 16 to store them back.
      this.playerPixelX = header[1] * 16;
      this.playerPixelY = header[2] * 16;
      this.playerDir = header[3];
      this.dirBase = header[4];
      this.savedMapId = header[5];
      this.savedDoor = header[6];
      // setDirBase recomputes dirBase from playerDir, replacing the value just read from byte 4.
      this.setDirBase();
      // Bytes 7..10 hold the coin count, low byte first. Each byte is masked with 255 so its sign
      // does not spread into the higher bits. Example: 0x10, 0x27, 0, 0 gives 0x2710 = 10000.
      this.engine.coins = (header[10] & 255) << 24 | (header[9] & 255) << 16 | (header[8] & 255) << 8 | header[7] & 255;
      this.engine.specialAllowed = header[11];
      this.engine.shopTier = header[12];
      this.engine.bonusMultiplier = header[13];
      this.engine.levelCap = header[14];
   }

   /**
    * Writes the layout that loadMapHeader reads. The player position is stored as whole tiles, the
    * pixel position divided by 16.
    */
   void saveMapHeader() {
      byte[] header = new byte[15];
      header[0] = this.mapId;
      header[5] = this.savedMapId;
      header[6] = this.savedDoor;
      header[1] = (byte)(this.playerPixelX / 16);
      header[2] = (byte)(this.playerPixelY / 16);
      header[3] = this.playerDir;
      header[4] = this.dirBase;
      header[7] = (byte)(this.engine.coins & 255);
      header[8] = (byte)(this.engine.coins >> 8 & 255);
      header[9] = (byte)(this.engine.coins >> 16 & 255);
      header[10] = (byte)(this.engine.coins >> 24 & 255);
      header[11] = this.engine.specialAllowed;
      header[12] = this.engine.shopTier;
      header[13] = this.engine.bonusMultiplier;
      header[14] = this.engine.levelCap;
      this.engine.accessSave(2, header, 2);
   }

   /**
    * Persists the whole game: the header, the current map's state, every dirty cached map, then
    * mapFlags, the script counters and the dirty flags. saveMapState caches the current map and
    * marks it dirty, so the loop below writes it too.
    */
   void saveAll() {
      this.saveMapHeader();
      this.engine.accessSave(8 + this.mapId, this.serializeMapState(), 2);
      this.saveMapState();

      // dirtyMapFlags[m] == 1 means savedMapData[m] has not been written to save slot 8+m yet.
      for(int map = 0; map < this.mapFlags.length / 2; ++map) {
         if(this.dirtyMapFlags[map] == 1) {
            this.dirtyMapFlags[map] = 0;
            this.engine.accessSave(8 + map, this.savedMapData[map], 2);
         }
      }

      this.engine.accessSave(7, this.mapFlags, 2);
      this.engine.accessSave(3, this.writeShortTable(this.mapScriptPcs), 2);
      this.engine.accessSave(1, this.dirtyMapFlags, 2);
      this.engine.accessSave(1, (byte[])null, 4);
   }

   /**
    * Loads the current map's scripts from resource 6: a count byte, then for each script a
    * big-endian 2-byte length and that many bytes. A script whose saved counter is already at or
    * past its length stays null, so runScripts skips it. Tile and player images are reloaded
    * first.
    */
   void loadScripts() {
      this.loadImages();
      int offset = 0;
      byte[] data = this.engine.loadResource(6, this.mapId);
      // A one-byte resource means the map has no scripts.
      if(data != null && data.length != 1) {
         this.scriptCount = data[offset++];
         // mapFlags[2*m] > 0 means map m has saved state. On a first visit the pcs start at 0, and
         // the fresh array is registered in mapScriptPcs so progress persists.
         if(this.mapFlags[this.mapId * 2] <= 0) {
            this.scriptPc = new short[this.scriptCount];
            this.mapScriptPcs[this.mapId] = this.scriptPc;
            this.mapFlags[this.mapId * 2 + 1] = 0;
         } else {
            for(int script = 0; script < this.mapScriptPcs[this.mapId].length; ++script) {
               if((this.mapFlags[this.mapId * 2 + 1] & 1 << script) != 0) {
                  // a program counter past the end of any script marks it as finished
                  this.mapScriptPcs[this.mapId][script] = 24224;
               }
            }

            this.scriptPc = this.mapScriptPcs[this.mapId];
         }

         this.scripts = new byte[this.scriptCount][];

         for(int script = 0; script < this.scriptCount; ++script) {
            // Example: bytes 0x01, 0x2C give a length of 300. The low byte is masked so its sign
            // does not leak into the high bits.
            short length = (short)(data[offset++] << 8 | data[offset++] & 255);
            if(this.scriptPc[script] < length) {
               this.scripts[script] = new byte[length];
               System.arraycopy(data, offset, this.scripts[script], 0, this.scripts[script].length);
            }

            // offset moves past every script, copied or not, so the next length is read from the
            // right place.
            offset += length;
         }

         BattleScreen.soundPlayer.play(4);
      } else {
         this.scriptCount = 0;
      }

   }

   /**
    * Cuts 19 tiles of 16x16 from tile sheet 4 into tileImages 0..18. Slots 19, 23 and 24 share one
    * GUI image, and 25 is the box drawn for NPCs. playerImages holds 9 frames, three per facing
    * group chosen by setDirBase.
    */
   void loadImages() {
      Image tileSheet = this.engine.loadImage(4);
      this.tileImages = new Image[26];

      for(int tile = 0; tile < 19; ++tile) {
         this.tileImages[tile] = this.engine.getTile(tileSheet, tile, 16, 16, 0);
      }

      this.tileImages[19] = this.tileImages[24] = this.tileImages[23] = this.engine.loadImageFromPath("/pic/gui.png");
      this.tileImages[25] = this.engine.loadImageFromPath("/pic/box.png");
      this.playerImages = null;
      this.playerImages = new Image[9];

      for(int part = 0; part < this.playerImages.length; ++part) {
         this.playerImages[part] = this.engine.loadImageFromPath(new StringBuffer().append("/pic/part/").append(part).append(".png").toString());
      }

   }

   /**
    * Loads the object, NPC and door tables of mapId, from resource 4 on a first visit and
    * otherwise from the cached or saved state. Each object then gets a static animation record.
    */
   void loadMapData() {
      // engine.readPos is the read cursor shared by readTable, so it must be reset before the first
      // table.
      this.engine.readPos = 0;
      byte[] data;
      if(this.mapFlags[this.mapId * 2] <= 0) {
         data = this.engine.loadResource(4, this.mapId);
      } else {
         if(this.savedMapData[this.mapId] == null) {
            this.savedMapData[this.mapId] = this.engine.accessSave(8 + this.mapId, (byte[])null, 1);
         }

         data = this.savedMapData[this.mapId];
      }

      this.objectData = this.readTable(data, this.objectData);
      this.npcData = this.readTable(data, this.npcData);
      // Reading the NPC table moves readPos past it, which keeps the door table that follows
      // aligned.
      this.npcData = new byte[0][];
      this.doorData = this.readTable(data, this.doorData);
      // Each object starts at direction 0 and sub-step 0, which paint draws without movement.
      this.objectAnim = new byte[this.objectData.length][2];
   }

   /**
    * Reads a table in writeTable's format: a row count, then each row as a length byte and its
    * bytes, advancing engine.readPos. Counts and lengths are read as signed bytes, so the arrays
    * can only be built when they are 0..127.
    */
   byte[][] readTable(byte[] data, byte[][] table) {
      byte[][] rows = new byte[data[this.engine.readPos++]][];

      for(int row = 0; row < rows.length; ++row) {
         rows[row] = new byte[data[this.engine.readPos++]];

         for(int col = 0; col < rows[row].length; ++col) {
            rows[row][col] = data[this.engine.readPos];
            ++this.engine.readPos;
         }
      }

      return rows;
   }

   /**
    * Caches the current map's state and marks it two ways. Saved state exists, so the next visit
    * reads it instead of the resource. It is also dirty, so saveAll writes it to its slot.
    */
   void saveMapState() {
      this.savedMapData[this.mapId] = this.serializeMapState();
      this.mapFlags[this.mapId * 2] = 1;
      this.dirtyMapFlags[this.mapId] = 1;
   }

   /**
    * Builds both tile layers from resource 1, which starts with the column and row counts, then
    * centres the camera and sets the scroll band. Example for 20 columns: scrollBandMaxX = 320 -
    * 88 - 8 = 224, so the camera follows while the player's x is between 80 and 224.
    */
   void loadMapLayers() {
      this.backTileLayer = new TileMap(this);
      this.frontTileLayer = new TileMap(this);
      byte[] data = this.engine.loadResource(1, this.mapId);
      this.engine.readPos = 0;
      this.mapCols = data[this.engine.readPos++];
      this.mapRows = data[this.engine.readPos++];
      this.backTileLayer.loadMap(data, this.mapCols, this.mapRows);
      this.frontTileLayer.loadMap(data, this.mapCols, this.mapRows);
      this.scrollX = this.centerAxis(this.playerPixelX / 16, this.mapCols, 11, 6, 176, 16);
      this.scrollY = this.centerAxis(this.playerPixelY / 16, this.mapRows, 12, 6, 204, 16);
      this.scrollBandMinX = 80;
      this.scrollBandMaxX = (short)(this.mapCols * 16 - 88 - 8);
      this.scrollBandMinY = 94;
      this.scrollBandMaxY = (short)(this.mapRows * 16 - 102 - 8);
   }

   /**
    * Changes mapId for door targetIndex and returns the door to arrive at. It returns -1 when the
    * door leads back to savedMapId, and enterMap then uses the door recorded before the swap.
    * Example: after entering map 7 through door 2 of map 3, a return door on map 7 sets mapId 3
    * and savedMapId 7, and the player arrives at door 2.
    */
   byte swapMapDoor(byte[][] doors) {
      byte entryDoor;
      if(doors[this.targetIndex][3] == -1) {
         byte previousMap = this.mapId;
         this.mapId = this.savedMapId;
         this.savedMapId = previousMap;
         this.savedDoor = this.targetIndex;
         entryDoor = -1;
      } else {
         this.savedMapId = this.mapId;
         this.savedDoor = this.targetIndex;
         this.mapId = doors[this.targetIndex][4];
         entryDoor = doors[this.targetIndex][3];
      }

      return entryDoor;
   }

   /**
    * Caches the current map's state and writes the dirty flags to slot 1 at once, while mapId
    * still names the map being left. The map data itself reaches its own slot only in saveAll.
    */
   void saveAndFlagVisit() {
      this.saveMapState();
      this.dirtyMapFlags[this.mapId] = 1;
      this.engine.accessSave(1, this.dirtyMapFlags, 2);
      this.engine.accessSave(1, (byte[])null, 4);
   }

   /**
    * Called wherever a key press has been used up by a dialogue, menu, door or blocked step.
    */
   void clearInputFlag() {
      BattleScreen.keyDown = false;
   }

   void repaintWith(int stage) {
      this.engine.repaintWith(stage);
   }

   /**
    * Moves the player through door targetIndex. The old map is saved before swapMapDoor changes
    * mapId. The new tables load before placePlayer reads the entry door from them. The layers load
    * after the player is placed, because they centre the camera on the player. The repaintWith
    * calls pass rising stage numbers to the engine between the steps.
    */
   void enterMap() {
      this.fadeStage = 0;
      this.repaintWith(1);
      this.clearInputFlag();
      this.saveAndFlagVisit();
      this.repaintWith(2);
      byte previousDoor = this.savedDoor;
      byte entryDoor = this.swapMapDoor(this.doorData);
      this.engine.releaseSceneResources();
      this.repaintWith(3);
      this.loadMapData();
      this.repaintWith(4);
      if(entryDoor == -1) {
         entryDoor = previousDoor;
      }

      this.placePlayer(entryDoor, this.doorData);
      this.setDirBase();
      this.loadMapLayers();
      this.loadScripts();
      this.engine.bannerTimer = 3;
      // pendingAction equals playerDir, so dispatchAction takes a step rather than a turn and
      // walks the player one tile off the entry door.
      this.pendingAction = this.playerDir;
      this.dispatchAction();
      this.mode = 0;
      this.engine.frameCount = 0;
      // showFade sets mode 10 until the fade ends, so the mode 0 set above lasts only until this
      // call.
      this.showFade(4);
      if(this.mapId == 5 || this.mapId == 0) {
         if(this.engine.coins < 500) {
            this.engine.showMessage("\u60a8\u7684\u6e38\u620f\u5e01\u5df2\u4e0d\u591a\uff0c\u8bf7\u6309\u53f3\u8f6f\u952e\u8d2d\u4e70\u3002", 0);
         }
      }

   }

   /**
    * Moves the player straight to tile (col, row) on map, facing dir. It keeps enterMap's save,
    * release and load order but uses no doors; script op 21 calls it.
    */
   void teleportTo(int map, int col, int row, int dir) {
      this.fadeStage = 0;
      this.saveAndFlagVisit();
      this.mapId = (byte)map;
      this.engine.releaseSceneResources();
      this.loadMapData();
      this.playerPixelX = col << 4;
      this.playerPixelY = row << 4;
      this.playerDir = (byte)dir;
      this.setDirBase();
      this.loadMapLayers();
      this.loadScripts();
      this.engine.bannerTimer = 3;
      this.mode = 0;
      this.engine.frameCount = 0;
      this.showFade(3);
   }

   /**
    * Puts the player on the door's tile facing away from the door's direction; the formula swaps 1
    * with 2 and 3 with 4. Example: direction 3 gives (2/2)*2+1+1 = 4, and direction 2 gives 0+1+0
    * = 1.
    */
   void placePlayer(byte door, byte[][] doors) {
      this.playerDir = (byte)((doors[door][2] - 1) / 2 * 2 + 1 + doors[door][2] % 2);
      this.playerPixelX = doors[door][0] << 4;
      this.playerPixelY = doors[door][1] << 4;
   }

   /**
    * Returns the scroll offset that shows tile pos on one axis. A map no larger than the view is
    * centred, near either end the map edge meets the screen edge, and otherwise the tile's centre
    * goes to the screen's centre. Examples for x: 8 columns give (176-128)/2 = 24. pos 3 gives 0.
    * pos 15 of 20 gives 176-320 = -144. pos 10 of 20 gives 88-160-8 = -80.
    */
   int centerAxis(int pos, int mapSize, int visibleTiles, int margin, int screenSize, int tileSize) {
      int offset;
      if(mapSize <= visibleTiles) {
         offset = screenSize - tileSize * mapSize >> 1;
      } else if(pos + 1 <= margin) {
         offset = 0;
      } else if(pos >= mapSize - margin) {
         offset = screenSize - mapSize * tileSize;
      } else {
         offset = screenSize / 2 - pos * tileSize - tileSize / 2;
      }

      return offset;
   }

   /**
    * Ends a command: clears its per-command state and its stepFlags entry and frees the player
    * (mode 0). It also sets needRepeat so the same script runs its next command in this frame.
    */
   void resetScriptStep(int script) {
      this.commandOffset = 0;
      this.commandCounter = 0;
      this.stepFlags[script] = 0;
      this.needRepeat = 1;
      this.mode = 0;
   }

   // Runs each map script's commands until one of them has to wait.
   void runScripts() {
      // Each command starts with its opcode at pc, and some use pc+1 as the byte count of their
      // arguments. A command that waits leaves pc where it is and needRepeat at 0, so the loop
      // moves to the next script and retries the command next frame.
      for(int script = 0; this.scripts != null && script < this.scripts.length; ++script) {
         if(this.scripts[script] != null && this.scriptPc[script] < this.scripts[script].length) {
            do {
               this.needRepeat = 0;
               // A script that runs off its end is dropped and its bit in this map's finished mask
               // is set.
               if(this.scriptPc[script] >= this.scripts[script].length) {
                  this.scripts[script] = null;
                  this.mapFlags[this.mapId * 2 + 1] |= 1 << script;
                  break;
               }

               switch(this.scripts[script][this.scriptPc[script]]) {
               // Waits for the player to talk to object pc+2 (1-based). runScripts runs before
               // updateFrame checks mode 2, so a text command that follows switches mode to 1 and
               // replaces the object's default line.
               case 1:
                  if(this.mode == 2 && this.targetIndex == this.scripts[script][this.scriptPc[script] + 2] - 1) {
                     this.scriptPc[script] += 3;
                     this.needRepeat = 1;
                  }
                  break;
               // Waits until script pc+3 of map pc+2 has finished, according to that map's bit in
               // mapFlags.
               case 2:
                  if((this.mapFlags[this.scripts[script][this.scriptPc[script] + 2] * 2 + 1] & 1 << this.scripts[script][this.scriptPc[script] + 3]) != 0) {
                     this.scriptPc[script] += 4;
                     this.needRepeat = 1;
                  }
                  break;
               // Passes when engine.getCount(pc+2) is at least pc+3. Otherwise the script restarts
               // from 0 and checks again next frame.
               case 3:
                  this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                  this.tmpValue = (byte)this.engine.getCount(this.tmpIndex);
                  if(this.tmpValue >= this.scripts[script][this.scriptPc[script] + 3]) {
                     this.scriptPc[script] += 4;
                     this.resetScriptStep(script);
                  } else {
                     this.scriptPc[script] = 0;
                     this.needRepeat = 0;
                  }
                  break;
               // Waits until actor pc+2 (0 for the player, else object pc+2-1) stands on tile
               // (pc+3, pc+4). When the actor is the player, the key flag is cleared.
               case 4:
                  this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                  if(this.tmpIndex == 0) {
                     this.tmpX = this.playerPixelX / 16;
                     this.tmpY = this.playerPixelY / 16;
                  } else {
                     this.tmpX = this.objectData[this.tmpIndex - 1][0];
                     this.tmpY = this.objectData[this.tmpIndex - 1][1];
                  }

                  if(this.tmpX == this.scripts[script][this.scriptPc[script] + 3] && this.tmpY == this.scripts[script][this.scriptPc[script] + 4]) {
                     if(this.tmpIndex == 0) {
                        this.clearInputFlag();
                     }

                     this.scriptPc[script] += 5;
                     this.resetScriptStep(script);
                  }
                  break;
               // Shows pc+3 UTF-16 characters from pc+4 as a dialogue for speaker pc+2, then waits
               // until the player closes it and textPage returns to -1. Example: 5 characters take
               // 10 bytes, so pc moves 10+4 = 14.
               case 5:
                  this.mode = 1;
                  if(this.stepFlags[script] == 0) {
                     this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                     this.showText(this.tmpIndex, this.engine.readUtf16(this.scripts[script], this.scriptPc[script] + 4, this.scripts[script][this.scriptPc[script] + 3]));
                     this.stepFlags[script] = 1;
                  } else if(this.textPage == -1) {
                     this.scriptPc[script] += (this.scripts[script][this.scriptPc[script] + 3] << 1) + 4;
                     this.resetScriptStep(script);
                  }
                  break;
               // Replaces object pc+2's dialogue text. The first 6+2n bytes of its record are
               // kept, and the script's length byte and characters from pc+3 are appended.
               // Example: n = 1 keeps 8 bytes, and a 3-character text gives a record of 8+6+1 = 15
               // bytes.
               case 6:
                  this.tmpIndex = (byte)(this.scripts[script][this.scriptPc[script] + 2] - 1);
                  this.tmpLength = 5 + (this.objectData[this.tmpIndex][5] << 1) + 1;
                  byte[] extended = new byte[this.tmpLength + (this.scripts[script][this.scriptPc[script] + 3] << 1) + 1];

                  for(int pos = 0; pos < this.tmpLength; ++pos) {
                     extended[pos] = this.objectData[this.tmpIndex][pos];
                  }

                  for(int pos = this.tmpLength; pos < extended.length; ++pos) {
                     extended[pos] = this.scripts[script][this.scriptPc[script] + 3 + pos - this.tmpLength];
                  }

                  this.objectData[this.tmpIndex] = null;
                  this.objectData[this.tmpIndex] = extended;
                  this.scriptPc[script] += (this.scripts[script][this.scriptPc[script] + 3] << 1) + 4;
                  this.resetScriptStep(script);
                  break;
               // Sets the shown byte of object pc+2 (1-based) to pc+3. commandOffset and
               // commandCounter serve only as temporaries here.
               case 7:
                  this.commandOffset = this.scripts[script][this.scriptPc[script] + 2];
                  this.commandCounter = this.scripts[script][this.scriptPc[script] + 3];
                  this.objectData[this.commandOffset - 1][4] = this.commandCounter;
                  this.scriptPc[script] += 4;
                  this.resetScriptStep(script);
                  break;
               // Sets the enabled byte of door pc+2 (0-based) to pc+3. checkBlocked and tryMove
               // enter a door only when this byte is 1.
               case 8:
                  this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                  this.commandCounter = this.scripts[script][this.scriptPc[script] + 3];
                  this.doorData[this.tmpIndex][6] = this.commandCounter;
                  this.scriptPc[script] += 4;
                  this.resetScriptStep(script);
                  break;
               // Puts party member pc+2 in the party when pc+3 is 1 and takes it out otherwise,
               // then rebuilds the unit list. When pc+4 is 1 it shows a message with the member's
               // name.
               case 9:
                  this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                  if(this.scripts[script][this.scriptPc[script] + 3] == 1) {
                     this.engine.party[this.tmpIndex].inParty = true;
                  } else {
                     this.engine.party[this.tmpIndex].inParty = false;
                  }

                  this.engine.collectPlayerUnits();
                  if(this.scripts[script][this.scriptPc[script] + 4] == 1) {
                     this.engine.showMessage(new StringBuffer().append(this.engine.party[this.tmpIndex].name).append("\u52a0\u5165\u961f\u4f0d").toString(), 0);
                  }

                  this.scriptPc[script] += 5;
                  this.resetScriptStep(script);
                  break;
               case 10:
                  if(this.stepFlags[script] != 0) {
                     break;
                  }

                  // pc+1 is the byte count of (action, repeat) pairs. commandOffset is the offset of
                  // the current pair and commandCounter counts repeats already issued. A step is only
                  // issued once the previous move has finished. Example: 4, 4,3, 1,1 issues action
                  // 4 three times, then action 1 once. A repeat spent on a new direction only
                  // turns, as a key press does.
                  if(this.commandOffset < this.scripts[script][this.scriptPc[script] + 1]) {
                     // Mode 10 keeps handleKey from acting until the whole sequence is done.
                     this.mode = 10;
                     if(this.moveStep >= this.moveDuration) {
                        if(this.commandCounter < this.scripts[script][this.scriptPc[script] + 2 + this.commandOffset + 1]) {
                           ++this.commandCounter;
                           this.pendingAction = this.scripts[script][this.scriptPc[script] + 2 + this.commandOffset];
                           this.dispatchAction();
                        } else {
                           this.commandOffset += 2;
                           this.commandCounter = 0;
                        }
                     }
                  } else {
                     // Once all pairs are issued, pc skips the opcode, the length byte and the
                     // pairs.
                     this.scriptPc[script] += this.scripts[script][this.scriptPc[script] + 1] + 2;
                     this.resetScriptStep(script);
                  }
                  break;
               // Queues a walk for object pc+2 (1-based). The pc+1-1 bytes after pc+2 are
               // (direction, count) pairs, copied behind a 2-byte head. The head takes the first
               // direction and keeps the object's current sub-step. Example: pc+1 = 5 with pairs
               // (3,2),(1,1) gives {3, s, 3, 2, 1, 1}, and pc moves 7.
               case 11:
                  byte[] anim = new byte[this.scripts[script][this.scriptPc[script] + 1] - 1 + 2];
                  this.tmpIndex = (byte)(this.scripts[script][this.scriptPc[script] + 2] - 1);
                  System.arraycopy(this.scripts[script], this.scriptPc[script] + 3, anim, 2, anim.length - 2);
                  anim[0] = anim[2];
                  anim[1] = this.objectAnim[this.tmpIndex][1];
                  this.objectAnim[this.tmpIndex] = anim;
                  this.scriptPc[script] += this.scripts[script][this.scriptPc[script] + 1] + 2;
                  this.resetScriptStep(script);
                  break;
               // Builds engine.monsterPlan from the byte pairs after pc+1 and starts a scripted
               // battle; pc+1 = 4 gives two entries. needRepeat is cleared after resetScriptStep,
               // so this script runs no more commands this frame.
               case 12:
                  this.engine.monsterPlan = new byte[this.scripts[script][this.scriptPc[script] + 1] >> 1][2];
                  this.commandCounter = 0;

                  while(this.commandCounter < this.scripts[script][this.scriptPc[script] + 1] >> 1) {
                     this.engine.monsterPlan[this.commandCounter][0] = this.scripts[script][this.scriptPc[script] + 2 + this.commandCounter * 2];
                     this.engine.monsterPlan[this.commandCounter][1] = this.scripts[script][this.scriptPc[script] + 3 + this.commandCounter * 2];
                     ++this.commandCounter;
                  }

                  this.scriptPc[script] += 2 + this.scripts[script][this.scriptPc[script] + 1];
                  this.engine.setScriptedBattle();
                  this.engine.startBattle();
                  this.resetScriptStep(script);
                  this.needRepeat = 0;
                  break;
               case 13:
                  if(this.stepFlags[script] == 0) {
                     // If grantItem returns 1, the script moves on after the message. Any other
                     // result restarts the script from 0.
                     this.commandOffset = this.engine.grantItem(this.scripts[script][this.scriptPc[script] + 2], this.scripts[script][this.scriptPc[script] + 3]);
                     this.stepFlags[script] = 1;
                     this.mode = 11;
                  } else if(this.engine.messageTimer == 0) {
                     if(this.commandOffset == 1) {
                        this.scriptPc[script] += this.scripts[script][this.scriptPc[script] + 1] + 2;
                        this.resetScriptStep(script);
                     } else {
                        this.mode = 0;
                        this.scriptPc[script] = 0;
                     }
                  }
                  break;
               default:
                  break;
               case 15:
                  if(this.stepFlags[script] == 0) {
                     this.commandCounter = this.scripts[script][this.scriptPc[script] + 1];
                     this.engine.menuLabels = new String[this.commandCounter];

                     for(int label = 0; label < this.commandCounter; ++label) {
                        // Each label is a length byte followed by that many UTF-16 chars.
                        // commandOffset adds up the label bytes so it can find the next one.
                        this.engine.menuLabels[label] = this.engine.readUtf16(this.scripts[script], this.scriptPc[script] + 2 + this.commandOffset + 1, this.scripts[script][this.scriptPc[script] + 2 + this.commandOffset]);
                        this.commandOffset += (this.scripts[script][this.scriptPc[script] + 2 + this.commandOffset] << 1) + 1;
                     }

                     // Opens the engine menu with confirmChoice 0, the first label. handleKey sets
                     // battleFlag to 12 when the player confirms, which the branch below waits
                     // for.
                     this.engine.confirmChoice = 0;
                     this.engine.battleFlag = 0;
                     this.stepFlags[script] = 1;
                     this.mode = 11;
                  } else if(this.engine.battleFlag == 12) {
                     this.engine.battleFlag = 0;
                     this.commandOffset += 2;
                     // A jump table of one byte per label follows the labels. Each offset is
                     // counted from the end of that table. Example: 2 labels of 2 and 3 chars give
                     // commandOffset 5+7=12, then 14 here. The table is at pc+14 and pc+15, and offset
                     // 0 continues at pc+16.
                     this.scriptPc[script] += this.commandOffset + this.commandCounter + this.scripts[script][this.scriptPc[script] + this.commandOffset + this.engine.confirmChoice];
                     this.engine.confirmChoice = -1;
                     this.resetScriptStep(script);
                  }
                  break;
               case 16:
                  this.commandOffset = this.scripts[script][this.scriptPc[script] + 2];
                  this.commandCounter = this.scripts[script][this.scriptPc[script] + 3];
                  this.mapFlags[this.commandOffset * 2 + 1] |= 1 << this.commandCounter;
                  // Together with the |= above, this leaves that one bit set and the other
                  // bits unchanged.
                  byte cleared = (byte)(~this.mapFlags[this.commandOffset * 2 + 1] & ~(1 << this.commandCounter));
                  this.mapFlags[this.commandOffset * 2 + 1] = (byte)~(cleared & 0xffff);
                  // When that map's counters are loaded, the script's counter is also moved past
                  // its end, as loadScripts does for scripts with finished bits.
                  if(this.mapScriptPcs[this.commandOffset] != null) {
                     this.mapScriptPcs[this.commandOffset][this.commandCounter] = 24224;
                  }

                  this.scriptPc[script] += 4;
                  this.resetScriptStep(script);
                  break;
               // Restarts the script at 0. needRepeat stays 0, so it loops from the next frame,
               // not within this one.
               case 17:
                  this.scriptPc[script] = 0;
                  this.mode = 0;
                  break;
               // Opens the buy menu when pc+2 is 1 and the sell menu otherwise, passing pc+3.
               case 18:
                  byte kind = this.scripts[script][this.scriptPc[script] + 2];
                  byte value = this.scripts[script][this.scriptPc[script] + 3];
                  this.scriptPc[script] += 4;
                  this.resetScriptStep(script);
                  if(kind == 1) {
                     this.engine.openBuyMenu(value);
                  } else {
                     this.engine.openSellMenu(value);
                  }
                  break;
               case 19:
                  this.engine.healParty();
                  this.scriptPc[script] += 3;
                  this.resetScriptStep(script);
                  break;
               // Pans the camera toward the view centred on actor pc+2, 4 pixels per axis per
               // frame, and finishes once both axes are within 4 pixels. Example: a target 10
               // pixels away takes steps of 4 and 4, then the 2-pixel gap ends the command, so the
               // camera can stop up to 3 pixels from the exact target.
               case 20:
                  this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                  this.tmpX = 0;
                  this.tmpY = 0;
                  if(this.tmpIndex == 0) {
                     this.tmpX = this.playerPixelX / 16;
                     this.tmpY = this.playerPixelY / 16;
                  } else {
                     this.tmpX = this.objectData[this.tmpIndex - 1][0];
                     this.tmpY = this.objectData[this.tmpIndex - 1][1];
                  }

                  this.mode = 10;
                  int step = 4;
                  int deltaX = this.centerAxis(this.tmpX, this.mapCols, 11, 6, 176, 16) - this.scrollX;
                  int deltaY = this.centerAxis(this.tmpY, this.mapRows, 12, 6, 204, 16) - this.scrollY;
                  if(this.engine.abs(deltaY) < step && this.engine.abs(deltaX) < step) {
                     this.scriptPc[script] += 3;
                     this.resetScriptStep(script);
                  } else {
                     if(this.engine.abs(deltaX) >= step) {
                        this.scrollX += deltaX / this.engine.abs(deltaX) * step;
                     }

                     if(this.engine.abs(deltaY) >= step) {
                        this.scrollY += deltaY / this.engine.abs(deltaY) * step;
                     }
                  }
                  break;
               // Teleports to map pc+2, tile (pc+3, pc+4), facing pc+5. pc and the finished bit
               // are set before teleportTo, while mapId still names this map, because teleportTo
               // saves this map's state and replaces scripts. tmpX keeps the old pc for reading
               // the arguments.
               case 21:
                  this.tmpX = this.scriptPc[script];
                  this.scriptPc[script] += 6;
                  this.mapFlags[this.mapId * 2 + 1] |= 1 << script;
                  this.teleportTo(this.scripts[script][this.tmpX + 2], this.scripts[script][this.tmpX + 3], this.scripts[script][this.tmpX + 4], this.scripts[script][this.tmpX + 5]);
                  break;
               // Charges 30 coins and heals the party. Without enough coins it shows a message and
               // restarts the script from 0.
               case 22:
                  if(this.hasGold(30)) {
                     this.engine.coins -= 30;
                     this.engine.healParty();
                     this.scriptPc[script] += 3;
                     this.resetScriptStep(script);
                  } else {
                     this.engine.showMessage("\u5ba2\u5b98\u4f60\u7684\u94b1\u4e0d\u591f\u554a", 0);
                     this.scriptPc[script] = 0;
                     this.mode = 0;
                  }
                  break;
               case 23:
                  this.engine.party[1].role = this.scripts[script][this.scriptPc[script] + 2];
                  this.scriptPc[script] += 3;
                  this.resetScriptStep(script);
                  break;
               // Shows face pc+3 over actor pc+2 for the 10 frames that paint counts down in
               // faceTimer, then continues.
               case 24:
                  if(this.stepFlags[script] == 0) {
                     this.showFace(this.scripts[script][this.scriptPc[script] + 2], this.scripts[script][this.scriptPc[script] + 3]);
                     this.stepFlags[script] = 1;
                     this.mode = 10;
                  } else if(this.faceTimer == -1) {
                     this.scriptPc[script] += 4;
                     this.resetScriptStep(script);
                  }
                  break;
               // Runs fade pc+2 and waits until paint has counted fadeTimer from 8 down to -1.
               case 25:
                  if(this.stepFlags[script] == 0) {
                     this.stepFlags[script] = 1;
                     this.showFade(this.scripts[script][this.scriptPc[script] + 2]);
                  } else if(this.fadeTimer == -1) {
                     this.scriptPc[script] += 3;
                     this.resetScriptStep(script);
                  }
                  break;
               case 26:
                  this.letterboxMode = this.scripts[script][this.scriptPc[script] + 2];
                  this.scriptPc[script] += 3;
                  this.resetScriptStep(script);
                  break;
               // Places actor pc+2 on tile (pc+3, pc+4) facing pc+5. For the player, moveStep 100
               // cancels any move in progress.
               case 27:
                  this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                  this.tmpX = this.scripts[script][this.scriptPc[script] + 3];
                  this.tmpY = this.scripts[script][this.scriptPc[script] + 4];
                  if(this.tmpIndex == 0) {
                     this.playerPixelX = this.tmpX * 16;
                     this.playerPixelY = this.tmpY * 16;
                     this.playerDir = this.scripts[script][this.scriptPc[script] + 5];
                     this.setDirBase();
                     this.moveStep = 100;
                     if(this.cameraFollowsPlayer) {
                        // The camera only snaps to the player while cameraFollowsPlayer is set.
                        this.scrollX = this.centerAxis(this.playerPixelX / 16, this.mapCols, 11, 6, 176, 16);
                        this.scrollY = this.centerAxis(this.playerPixelY / 16, this.mapRows, 12, 6, 204, 16);
                     }
                  } else {
                     this.objectData[this.tmpIndex - 1][0] = (byte)this.tmpX;
                     this.objectData[this.tmpIndex - 1][1] = (byte)this.tmpY;
                     this.objectAnim[this.tmpIndex - 1][0] = this.scripts[script][this.scriptPc[script] + 5];
                  }

                  this.scriptPc[script] += 6;
                  this.resetScriptStep(script);
                  break;
               // Shows pc+2 characters from pc+3 as a full-screen prompt, 8 per line. Once paint
               // has revealed every line it starts fade 3.
               case 28:
                  if(this.stepFlags[script] == 0) {
                     this.mode = 10;
                     this.stepFlags[script] = 1;
                     this.showPrompt(this.engine.readUtf16(this.scripts[script], this.scriptPc[script] + 3, this.scripts[script][this.scriptPc[script] + 2]));
                  } else if(this.promptTimer == -1) {
                     this.showFade(3);
                     this.scriptPc[script] += (this.scripts[script][this.scriptPc[script] + 2] << 1) + 3;
                     this.resetScriptStep(script);
                  }
                  break;
               case 29:
                  if(1 == this.scripts[script][this.scriptPc[script] + 2]) {
                     this.cameraFollowsPlayer = true;
                  } else {
                     this.cameraFollowsPlayer = false;
                  }

                  this.scriptPc[script] += 3;
                  this.resetScriptStep(script);
                  break;
               // Waits until global flag pc+2 equals pc+3.
               case 30:
                  if(this.flags[this.scripts[script][this.scriptPc[script] + 2]] == this.scripts[script][this.scriptPc[script] + 3]) {
                     this.scriptPc[script] += 4;
                     this.resetScriptStep(script);
                  }
                  break;
               case 31:
                  this.flags[this.scripts[script][this.scriptPc[script] + 2]] = this.scripts[script][this.scriptPc[script] + 3];
                  this.scriptPc[script] += 4;
                  this.resetScriptStep(script);
                  break;
               // Starts the subtitle text at the bottom of the screen and continues at once,
               // without waiting for it.
               case 32:
                  this.showTitle(this.engine.readUtf16(this.scripts[script], this.scriptPc[script] + 3, this.scripts[script][this.scriptPc[script] + 2]));
                  this.scriptPc[script] += (this.scripts[script][this.scriptPc[script] + 2] << 1) + 3;
                  this.resetScriptStep(script);
                  break;
               // Waits pc+2 plus one more frames. Example: 3 is stored on the first frame, then
               // counts 2, 1, 0, -1, so the command ends on the fifth frame.
               case 33:
                  this.mode = 10;
                  if(this.stepFlags[script] == 0) {
                     this.waitCounter = this.scripts[script][this.scriptPc[script] + 2];
                     this.stepFlags[script] = 1;
                  } else {
                     --this.waitCounter;
                     if(this.waitCounter == -1) {
                        this.scriptPc[script] += 3;
                        this.resetScriptStep(script);
                     }
                  }
                  break;
               // Shows scrolling text and waits until handleKey ends it by setting textRevealCount
               // to -1, then starts fade 0.
               case 34:
                  if(this.stepFlags[script] == 0) {
                     this.mode = 10;
                     this.stepFlags[script] = 1;
                     this.showScrollText(this.engine.readUtf16(this.scripts[script], this.scriptPc[script] + 3, this.scripts[script][this.scriptPc[script] + 2]));
                  } else if(this.textRevealCount == -1) {
                     this.showFade(0);
                     this.scriptPc[script] += (this.scripts[script][this.scriptPc[script] + 2] << 1) + 3;
                     this.resetScriptStep(script);
                  }
                  break;
               // Places popup slot pc+2 with image pc+3 over tile (pc+4, pc+5); the shifts by 4
               // turn tiles into pixels. It continues without waiting.
               case 35:
                  this.showPopup(this.scripts[script][this.scriptPc[script] + 2], this.scripts[script][this.scriptPc[script] + 3], this.scripts[script][this.scriptPc[script] + 4] << 4, this.scripts[script][this.scriptPc[script] + 5] << 4, this.scripts[script][this.scriptPc[script] + 6]);
                  this.scriptPc[script] += 7;
                  this.resetScriptStep(script);
                  break;
               // Plays effect pc+2 over tile (pc+3, pc+4) in style pc+5, and waits until
               // drawEffect sets effectFrame back to -1.
               case 36:
                  if(this.stepFlags[script] == 0) {
                     this.mode = 10;
                     this.stepFlags[script] = 1;
                     this.showEffect(this.scripts[script][this.scriptPc[script] + 2], this.scripts[script][this.scriptPc[script] + 3] << 4, this.scripts[script][this.scriptPc[script] + 4] << 4, this.scripts[script][this.scriptPc[script] + 5]);
                  } else if(this.effectFrame == -1) {
                     this.scriptPc[script] += 6;
                     this.resetScriptStep(script);
                  }
                  break;
               // Starts an engine map effect at a tile and waits for engine.mapEffectFrame to
               // return to -1.
               case 37:
                  if(this.stepFlags[script] == 0) {
                     this.stepFlags[script] = 1;
                     this.mode = 10;
                     this.engine.startMapEffect(this.scripts[script][this.scriptPc[script] + 2] << 4, this.scripts[script][this.scriptPc[script] + 3] << 4, this.scripts[script][this.scriptPc[script] + 4]);
                  } else if(this.engine.mapEffectFrame == -1) {
                     this.scriptPc[script] += 5;
                     this.resetScriptStep(script);
                  }
                  break;
               // Turns actor pc+2 to direction pc+3 without moving it.
               case 38:
                  this.tmpIndex = this.scripts[script][this.scriptPc[script] + 2];
                  this.tmpLength = this.scripts[script][this.scriptPc[script] + 3];
                  if(this.tmpIndex == 0) {
                     this.playerDir = (byte)this.tmpLength;
                     this.setDirBase();
                     this.moveStep = 100;
                  } else {
                     this.objectAnim[this.tmpIndex - 1][0] = (byte)this.tmpLength;
                  }

                  this.scriptPc[script] += 4;
                  this.resetScriptStep(script);
                  break;
               // Starts ending pc+2; pc stays on this command.
               case 39:
                  this.engine.startEnding(this.scripts[script][this.scriptPc[script] + 2]);
                  break;
               case 40:
                  this.engine.specialAllowed = this.scripts[script][this.scriptPc[script] + 2];
                  this.scriptPc[script] += 3;
                  this.resetScriptStep(script);
                  break;
               case 41:
                  BattleScreen.soundPlayer.play(this.scripts[script][this.scriptPc[script] + 2]);
                  this.scriptPc[script] += 3;
                  this.resetScriptStep(script);
                  break;
               // Opens the save prompt with choiceResult 1, the first button, and marks this
               // script finished. handleKey calls requestSave if the player confirms that button.
               case 42:
                  this.mode = 13;
                  this.choiceResult = 1;
                  this.scriptPc[script] += 3;
                  this.mapFlags[this.mapId * 2 + 1] |= 1 << script;
                  this.resetScriptStep(script);
                  break;
               case 43:
                  this.engine.selectItem(3);
                  this.scriptPc[script] += 3;
                  this.resetScriptStep(script);
                  break;
               }
            } while(this.needRepeat == 1);
         }
      }

   }

   /**
    * Drops the map tables, tile layers and tile images but keeps scripts and player images.
    * releaseAll also drops scripts, and releaseMapData keeps the layers but drops player images.
    */
   void releaseLayers() {
      this.backTileLayer = null;
      this.frontTileLayer = null;
      this.objectData = (byte[][])null;
      this.objectAnim = (byte[][])null;
      this.npcData = (byte[][])null;
      this.doorData = (byte[][])null;
      this.tileImages = null;
   }

   /**
    * Per-frame logic. Scripts run first, so a command can change mode before the checks below act
    * on it.
    */
   void updateFrame() {
      this.runScripts();
      if(this.mode == 6) {
         this.enterMap();
      }

      // Mode 2 shows the object's own line: its length is at 6+2n and its characters start at
      // 7+2n. showText switches to mode 1, so this runs once per talk.
      if(this.mode == 2) {
         this.showText(this.targetIndex + 1, this.engine.readUtf16(this.objectData[this.targetIndex], 7 + this.objectData[this.targetIndex][5] * 2, this.objectData[this.targetIndex][6 + this.objectData[this.targetIndex][5] * 2]));
      }

      // An encounter waits for the step that filled the gauge to end. The gauge resets even when
      // encounters are blocked.
      if(this.mode == 8 && this.moveStep >= this.moveDuration) {
         if(this.engine.encountersBlocked == 0) {
            this.engine.setRandomBattle();
            this.engine.rollEncounter(this.mapId);
            this.engine.startBattle();
         }

         this.gaugeValue = 0;
         this.gaugeMax = (byte)(8 + BattleScreen.randomInt(6) - BattleScreen.randomInt(2));
         this.mode = 0;
      }

      // When the step onto a door ends, mode 6 starts the wipe that paint draws from frameCount.
      // enterMap runs on the next update.
      if(this.mode == 5 && this.moveStep >= this.moveDuration) {
         this.mode = 6;
         this.engine.frameCount = 0;
      }

      // On map 0 the gauge drains one point every 8 frames and is clamped at 0.
      if(this.mapId == 0 && this.engine.frameCount % 8 == 0) {
         --this.gaugeValue;
         if(this.gaugeValue < 0) {
            this.gaugeValue = 0;
         }
      }

      this.stepMove();
   }

   /**
    * Opens a dialogue. The box goes to the bottom (y 162) when the player's screen y is above the
    * middle (102) and to the top otherwise, away from the player. Text is cut into pages of 16
    * characters, shown as two rows of 8.
    */
   public void showText(int speaker, String text) {
      if(this.playerPixelY + this.scrollY < 102) {
         this.textBaseY = 162;
      } else {
         this.textBaseY = 0;
      }

      this.textSpeaker = (byte)speaker;
      this.splitText(text, 16);
      this.textPage = 0;
      this.mode = 1;
   }

   /**
    * Gives the NPC's item and sets its state to -1. After that it is not drawn, does not block and
    * does not trigger again.
    */
   void triggerNpc() {
      this.engine.grantItem(this.npcData[this.targetIndex][3], this.npcData[this.targetIndex][4]);
      this.npcData[this.targetIndex][2] = -1;
   }

   /**
    * Draws one frame in layers: tiles, NPCs, objects, player, the map-0 gauge, face bubble,
    * effects, popups, menus, save prompt, dialogue, fades and text overlays. faceTimer, fadeTimer,
    * textCharCount, the text timers and the object walks all advance here, so their speed follows
    * the paint rate.
    */
   void paint(Graphics g) {
      this.graphics = g;
      this.renderer = ImageUtil.createHelper(this.graphics);
      // Mode 6 wipe: two black bars close in from the sides by 22 pixels per frame and meet at
      // frameCount 4, where each is 88 pixels wide.
      if(this.mode == 6) {
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, 22 * this.engine.frameCount, 204);
         this.graphics.fillRect(176 - 22 * this.engine.frameCount, 0, 88, 204);
      } else {
         // Scrolling text covers the screen and returns early, so nothing else is painted while it
         // shows. One more character appears every second frame.
         if(this.textRevealCount > -1) {
            if(this.textBackground != null) {
               this.graphics.drawImage(this.textBackground, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
            }

            int shown = 0;
            int columnX = 156;
            this.graphics.setColor(3745824);

            // text is laid out in vertical columns from right to left
            for(int line = 0; line < this.textLines.length; ++line) {
               // shown counts characters across all lines, so textRevealCount limits the total.
               // Characters sit 18 pixels apart down each column.
               for(int pos = 0; pos < this.textLines[line].length() && shown < this.textRevealCount; ++shown, ++pos) {
                  this.graphics.drawChar(this.textLines[line].charAt(pos), columnX, 12 + pos * 18, Graphics.HCENTER | Graphics.TOP);
               }

               columnX -= 17;
            }

            if(this.engine.frameCount % 2 == 0) {
               ++this.textRevealCount;
            }

            return;
         }

         this.engine.fillBackground(0);
         // Finds the first visible column and its centre x. Tiles are drawn with a centre-bottom
         // anchor, hence the +8 here and the +15 for rows. Example: scrollX -40 gives column 2,
         // centred at x 0 and half off screen.
         if(this.scrollX >= 0) {
            this.viewStartCol = 0;
            this.drawStartX = this.scrollX + 8;
         } else {
            this.viewStartCol = (byte)(-this.scrollX / 16);
            this.drawStartX = this.scrollX + this.viewStartCol * 16 + 8;
         }

         if(this.scrollY >= 0) {
            this.viewStartRow = 0;
            this.drawStartY = this.scrollY + 16 - 1;
         } else {
            this.viewStartRow = (byte)(-this.scrollY / 16);
            this.drawStartY = this.scrollY + this.viewStartRow * 16 + 16 - 1;
         }

         this.drawY = this.drawStartY;
         this.drawRow = this.viewStartRow;

         // Drawing goes on while a tile's top or left edge is still inside the 176x204 view, so a
         // partly visible last row and column are drawn.
         while(this.drawY < 220 && this.drawRow < this.mapRows) {
            this.drawX = this.drawStartX;
            this.drawCol = this.viewStartCol;

            while(this.drawX < 184 && this.drawCol < this.mapCols) {
               // -1 marks an empty cell in either layer; the front layer is drawn over the back
               // one.
               if(this.backTileLayer.tiles[this.drawCol][this.drawRow] != -1) {
                  this.graphics.drawImage(this.backTileLayer.tileImages[this.backTileLayer.tiles[this.drawCol][this.drawRow]], this.drawX, this.drawY, Graphics.HCENTER | Graphics.BOTTOM);
               }

               if(this.frontTileLayer.tiles[this.drawCol][this.drawRow] != -1) {
                  this.graphics.drawImage(this.frontTileLayer.tileImages[this.frontTileLayer.tiles[this.drawCol][this.drawRow]], this.drawX, this.drawY, Graphics.HCENTER | Graphics.BOTTOM);
               }

               ++this.drawCol;
               this.drawX += 16;
            }

            ++this.drawRow;
            this.drawY += 16;
         }

         for(int npc = 0; this.npcData != null && npc < this.npcData.length; ++npc) {
            if(this.npcData[npc][2] == 1) {
               this.drawNpcImage(this.tileImages[25], this.npcData[npc][0] << 4, this.npcData[npc][1] << 4);
            }
         }

         // Objects whose byte 4 is 1 are drawn. Direction 0 draws a static image, and other
         // directions animate through objectAnim.
         for(int obj = 0; this.objectData != null && obj < this.objectData.length; ++obj) {
            if(this.objectData[obj][4] == 1) {
               if(this.objectAnim[obj][0] == 0) {
                  this.drawObjectImage(this.tileImages[this.objectData[obj][2]], this.objectData[obj][0] << 4, this.objectData[obj][1] << 4, this.objectAnim[obj][0]);
               } else {
                  byte[] anim = this.objectAnim[obj];
                  // A pending (direction, count) pair. A new direction first turns the object and
                  // spends one count. Otherwise the sub-step grows, and after sub-step 3 the
                  // object moves one tile (4 >> 2 = 1). Example: {1,0,3,2} turns to 3, then walks
                  // one tile, leaving {3,0}.
                  if(anim.length >= 4) {
                     if(anim[0] != anim[2]) {
                        anim[0] = anim[2];
                        anim = this.advanceObjectAnim(obj, anim);
                     } else {
                        ++anim[1];
                        if(anim[1] > 3) {
                           this.objectData[obj][0] += this.dirOffsets[anim[0]][0] >> 2;
                           this.objectData[obj][1] += this.dirOffsets[anim[0]][1] >> 2;
                           anim = this.advanceObjectAnim(obj, anim);
                        }
                     }
                  }

                  // The drawn position runs ahead of the stored tile by 4 pixels per sub-step, and
                  // the frame comes from dirAnimFrames.
                  byte offsetX = (byte)(this.dirOffsets[anim[0]][0] * anim[1]);
                  byte offsetY = (byte)(this.dirOffsets[anim[0]][1] * anim[1]);
                  byte frame = this.dirAnimFrames[anim[0]][anim[1]];
                  this.drawObjectImage(this.tileImages[this.objectData[obj][2] + frame], (this.objectData[obj][0] << 4) + offsetX, (this.objectData[obj][1] << 4) + offsetY, anim[0]);
               }
            }
         }

         this.drawPlayerImage(this.playerImages[this.animFrame], this.playerPixelX, this.playerPixelY, this.playerDir);
         if(this.mapId == 8) {
            this.graphics.drawImage(this.engine.digitImages[18], 144 + this.scrollX, 160 + this.scrollY + 8, Graphics.TOP | Graphics.LEFT);
         }

         // Gauge on map 0: a bar up to 20 pixels tall that fills upward from y 31. Example:
         // gaugeValue 5 of 10 gives height 10, drawn from y 21.
         if(this.mapId == 0) {
            this.graphics.setColor(15597568);
            this.graphics.fillRoundRect(11, 31 - this.gaugeValue * 20 / this.gaugeMax, 3, this.gaugeValue * 20 / this.gaugeMax, 5, 5);
            this.graphics.setColor(16777215);
            this.graphics.drawRoundRect(10, 10, 4, 20, 5, 5);
            this.graphics.drawString("气息", 14, 35, Graphics.TOP | Graphics.HCENTER);
         }

         // The face bubble bobs one pixel every two frames over the player (faceTargetIndex -1) or
         // over the target object. faceTimer counts down here.
         if(this.faceTimer > -1) {
            if(this.faceTargetIndex == -1) {
               int faceX = this.scrollX + this.playerPixelX + 8;
               int faceY = (this.engine.frameCount % 4 < 2?0:1) + this.scrollY + this.playerPixelY - 2;
               this.graphics.drawImage(this.faceImages[this.faceIndex], faceX, faceY, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
               int faceX = this.scrollX + (this.objectData[this.faceTargetIndex][0] << 4) + 8;
               int faceY = (this.engine.frameCount % 4 < 2?0:1) + this.scrollY + (this.objectData[this.faceTargetIndex][1] << 4) - 2;
               this.graphics.drawImage(this.faceImages[this.faceIndex], faceX, faceY, Graphics.HCENTER | Graphics.BOTTOM);
            }

            --this.faceTimer;
         }

         if(this.effectFrame > -1) {
            this.drawEffect();
         }

         this.drawPopups();
         if(this.engine.mapEffectFrame > -1) {
            this.engine.drawMapEffectFrame();
         }

         // A confirmChoice other than -1 means a script menu is open. It is centred vertically at
         // 20 pixels per label; 3 labels start at y 72.
         if(this.engine.confirmChoice != -1) {
            this.engine.drawMenu(56, 204 - this.engine.menuLabels.length * 20 >> 1, 3);
            if(this.mapId == 2 || this.mapId == 21) {
               this.engine.drawCoins(85, 175, 16777215);
            }
         }

         // Save prompt, drawn while choiceResult is 0 or 1; the button matching choiceResult is
         // highlighted.
         if(this.choiceResult != -1) {
            int boxX = 6;
            int boxY = 140;
            int buttonY = boxY + 30;
            this.engine.drawPanel(boxX, boxY, 168, 55, 0);
            this.graphics.drawString("是否保存当前进度？", boxX + 8, boxY + 8, Graphics.LEFT | Graphics.TOP);
            this.engine.drawButton("\u662f", boxX + 110, buttonY, 1, this.choiceResult == 1);
            this.engine.drawButton("\u5426", boxX + 140, buttonY, 1, this.choiceResult == 0);
         }

         this.engine.updateBanner();
         // The dialogue box is drawn while textPage is 0 or more.
         if(this.textPage >= 0) {
            this.drawTextBox();
            if(this.textPage < 0) {
               this.mode = 0;
            }
         }

         // Each fade draws with fadeTimer from 8 down to 0, then ends and sets mode back to 0.
         // Types 0, 3 and 4 open from black; type 4's bars start 88 pixels wide and shrink 11 a
         // frame. Types 1, 2 and 5 close to black, and 6 and 7 use a translucent fill.
         if(this.fadeTimer > -1) {
            switch(this.fadeType) {
            case 0:
               this.graphics.setColor(0);
               this.graphics.fillRect(0, -204 + 12 * this.fadeTimer, 176, 204);
               this.graphics.fillRect(0, 204 - 12 * this.fadeTimer, 176, 204);
               break;
            case 1:
               this.graphics.setColor(0);
               this.graphics.fillRect(0, 102 + 12 * this.fadeTimer, 176, 204);
               this.graphics.fillRect(0, -102 - 12 * this.fadeTimer, 176, 204);
               break;
            case 2:
               this.graphics.setColor(0);
               this.graphics.fillRect(0, 0, 22 * (8 - this.fadeTimer), 204);
               break;
            case 3:
               this.graphics.setColor(0);
               this.graphics.fillRect(22 * (8 - this.fadeTimer), 0, 176, 204);
               break;
            case 4:
               this.graphics.setColor(0);
               this.graphics.fillRect(-176 + 11 * this.fadeTimer, 0, 176, 204);
               this.graphics.fillRect(176 - 11 * this.fadeTimer, 0, 176, 204);
               break;
            case 5:
               this.graphics.setColor(0);
               this.graphics.fillRect(88 + 11 * this.fadeTimer, 0, 176, 204);
               this.graphics.fillRect(-88 - 11 * this.fadeTimer, 0, 176, 204);
               break;
            case 6:
               // 520093696 is 0x1F000000, so the top (alpha) byte rises by 31 per step. Type 6
               // goes from clear to 0xF8 and type 7 goes the other way. Only the top 176 rows are
               // covered.
               this.renderer.setArgbColor(520093696 * (8 - this.fadeTimer));
               this.graphics.fillRect(0, 0, 176, 176);
               break;
            case 7:
               this.renderer.setArgbColor(520093696 * this.fadeTimer);
               this.graphics.fillRect(0, 0, 176, 176);
               break;
            default:
               break;
            }

            --this.fadeTimer;
            if(this.fadeTimer == -1) {
               this.mode = 0;
            }
         }

         if(this.letterboxMode == 1) {
            int barHeight = 0;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 176, barHeight);
            this.graphics.fillRect(0, 204 - barHeight, 176, barHeight);
         }

         // Full-screen prompt: the screen is cleared to black and each line is revealed one
         // character per paint. The line is centred by its full width, so letters do not shift as
         // they appear. After 4 extra frames the next line starts, and after the last one
         // promptTimer becomes -1, which op 28 waits for.
         if(this.promptTimer > -1) {
            ++this.promptTimer;
            this.engine.fillBackground(0);
            this.graphics.setColor(16777215);
            this.currentText = this.textLines[this.textIndex];
            String visible = this.currentText.substring(0, Math.min(this.promptTimer, this.currentText.length()));
            int textLeft = 88 - (((BaseCanvas)this.engine).font.stringWidth(this.currentText) >> 1);
            this.graphics.drawString(visible, textLeft, 102, Graphics.BASELINE | Graphics.LEFT);
            if(this.promptTimer > this.currentText.length() + 4) {
               this.promptTimer = 0;
               ++this.textIndex;
               if(this.textIndex >= this.textLines.length) {
                  this.promptTimer = -1;
                  this.engine.setSleepDelay(100);
               }
            }

            this.engine.setSleepDelay(100);
         }

         // Subtitle lines from showTitle are revealed at the lower left the same way, but without
         // clearing the screen and with a sleep delay of 200 instead of 100.
         if(this.subTextTimer > -1) {
            this.graphics.setColor(16777215);
            this.currentText = this.textLines[this.textIndex];
            String visible = this.currentText.substring(0, Math.min(this.subTextTimer, this.currentText.length()));
            this.graphics.drawString(visible, 24, 194, Graphics.LEFT | Graphics.BOTTOM);
            ++this.subTextTimer;
            this.engine.setSleepDelay(200);
            if(this.subTextTimer > this.currentText.length() + 4) {
               this.subTextTimer = 0;
               ++this.textIndex;
               if(this.textIndex >= this.textLines.length) {
                  this.subTextTimer = -1;
               }
            }
         }

      }
   }

   /**
    * Draws the 42-pixel dialogue panel with the speaker's image clipped to a 12-pixel strip, then
    * the page as up to two rows of 8 characters. Each call reveals one more character until the
    * page is complete. Example: at textCharCount 11, the first row shows characters 0..7 and the
    * second 8..10.
    */
   private void drawTextBox() {
      this.tmpX = 8;
      this.tmpY = this.textBaseY + 6;
      this.textX = 30;
      this.textY = this.textBaseY + 3;
      this.engine.drawPanel(0, this.textBaseY, 176, 42, 0);
      // Speaker -1 shows no image and 0 shows the player. Other values are 1-based objects, drawn
      // only while the object is shown.
      if(this.textSpeaker != -1) {
         this.graphics.setClip(0, this.tmpY, 176, 12);
         if(this.textSpeaker == 0) {
            this.graphics.drawImage(this.playerImages[0], this.tmpX, this.tmpY, Graphics.TOP | Graphics.LEFT);
         } else if(this.objectData[this.textSpeaker - 1][4] != 0) {
            this.graphics.drawImage(this.tileImages[this.objectData[this.textSpeaker - 1][2]], this.tmpX, this.tmpY, Graphics.TOP | Graphics.LEFT);
         }

         this.engine.resetClip();
      }

      this.graphics.setColor(3745824);
      if(this.textCharCount <= 8) {
         this.graphics.drawString(this.textLines[this.textPage].substring(0, this.textCharCount), this.textX, this.textY + 0, Graphics.TOP | Graphics.LEFT);
      } else {
         this.graphics.drawString(this.textLines[this.textPage].substring(0, 8), this.textX, this.textY + 0, Graphics.TOP | Graphics.LEFT);
         this.graphics.drawString(this.textLines[this.textPage].substring(8, this.textCharCount), this.textX, this.textY + 18, Graphics.TOP | Graphics.LEFT);
      }

      if(!this.isTextDone()) {
         ++this.textCharCount;
      }

   }

   private boolean isTextDone() {
      return this.textCharCount >= this.textLines[this.textPage].length();
   }

   /**
    * Reveals the rest of the page at once when confirm is pressed mid-page.
    */
   private void skipText() {
      this.textCharCount = (byte)this.textLines[this.textPage].length();
   }

   /**
    * Closes the dialogue and frees the input by returning to mode 0.
    */
   private void clearText() {
      this.mode = 0;
      this.textCharCount = 0;
      this.textPage = -1;
      this.textLines = null;
   }

   /**
    * Loads the background image once and cuts the text into columns of 10 characters for paint to
    * reveal.
    */
   void showScrollText(String text) {
      if(this.textBackground == null) {
         this.textBackground = this.engine.loadImageFromPath("/pic/interface1/13.png");
      }

      this.splitText(text, 10);
      this.textIndex = 0;
      this.textRevealCount = 1;
   }

   public void showTitle(String text) {
      this.textPage = -1;
      this.splitText(text, 8);
      this.textIndex = 0;
      this.subTextTimer = 1;
   }

   void showPrompt(String text) {
      this.textIndex = 0;
      this.promptTimer = 1;
      this.splitText(text, 8);
   }

   /**
    * Starts fade type with timer 8 and locks input with mode 10. paint sets mode back to 0 when
    * the timer ends.
    */
   void showFade(int type) {
      this.fadeTimer = 8;
      this.fadeType = (byte)type;
      this.mode = 10;
   }

   /**
    * target is 1-based with 0 meaning the player, so it is stored as -1 for the player.
    */
   void showFace(int target, int face) {
      this.faceTargetIndex = (byte)(target - 1);
      this.faceIndex = (byte)face;
      this.faceTimer = 10;
   }

   /**
    * Spends one count of the front (direction, count) pair and resets the sub-step. When the count
    * reaches 0 the pair is removed: the remaining pairs are copied into an array 2 shorter, which
    * replaces objectAnim[obj].
    */
   private byte[] advanceObjectAnim(int obj, byte[] anim) {
      if(anim[3] > 0) {
         --anim[3];
         if(anim[3] == 0) {
            byte[] next = new byte[anim.length - 2];
            next[0] = anim[0];
            if(anim.length >= 6) {
               System.arraycopy(anim, 4, next, 2, next.length - 2);
            }

            this.objectAnim[obj] = next;
            anim = next;
         }

         anim[1] = 0;
      }

      return anim;
   }

   /**
    * Draws at the tile's centre-bottom, but only when the tile is at least partly on screen.
    */
   private void drawNpcImage(Image image, int x, int y) {
      int screenX = x + this.scrollX;
      int screenY = y + this.scrollY;
      if(screenX >= -16 && screenX < 176 && screenY >= -16 && screenY < 204) {
         this.graphics.drawImage(image, screenX + 8, screenY + 16, Graphics.HCENTER | Graphics.BOTTOM);
      }

   }

   /**
    * Objects are raised 2 pixels and drawn over a shadow; direction 4 is drawn mirrored.
    */
   private void drawObjectImage(Image image, int x, int y, int dir) {
      int screenX = x + this.scrollX;
      int screenY = y + this.scrollY;
      screenY -= 2;
      if(screenX >= -16 && screenX < 176 && screenY >= -16 && screenY < 204) {
         this.drawShadow(screenX, screenY);
         if(dir != 4) {
            this.graphics.drawImage(image, screenX + 8, screenY + 16, Graphics.HCENTER | Graphics.BOTTOM);
         } else {
            // facing right reuses the left-facing sprite, mirrored
            this.renderer.drawTransformed(image, screenX + 8, screenY + 16, Graphics.HCENTER | Graphics.BOTTOM, Sprite.TRANS_MIRROR);
         }
      }

   }

   /**
    * Works like drawObjectImage but skips the on-screen test and shifts the shadow 1 pixel right.
    */
   private void drawPlayerImage(Image image, int x, int y, int dir) {
      int screenX = x + this.scrollX;
      int screenY = y + this.scrollY;
      screenY -= 2;
      this.drawShadow(screenX + 1, screenY);
      if(dir != 4) {
         this.graphics.drawImage(image, screenX + 8, screenY + 16, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         this.renderer.drawTransformed(image, screenX + 8, screenY + 16, Graphics.HCENTER | Graphics.BOTTOM, Sprite.TRANS_MIRROR);
      }

   }

   private void drawShadow(int x, int y) {
      y += 15;
      this.graphics.setColor(4369);
      this.graphics.drawLine(x + 4, y, x + 10, y);
      this.graphics.drawLine(x + 3, y + 1, x + 11, y + 1);
      this.graphics.drawLine(x + 4, y + 2, x + 10, y + 2);
   }

   /**
    * Routes a key by priority: scrolling text, then the mode 10 lock, an open script menu,
    * dialogue, the save prompt, and finally movement when no move is running. Confirm is key -6 or
    * the 5 key.
    */
   void handleKey(int keyCode) {
      // Ending scrolling text also drops its background, so the next showScrollText loads it
      // again.
      if(this.textRevealCount > -1 && (keyCode == -6 || keyCode == Canvas.KEY_NUM5)) {
         this.textRevealCount = -1;
         this.textBackground = null;
      }

      if(this.mode == 10) {
         return;
      }

      if(this.engine.confirmChoice != -1) {
         if(keyCode != -6 && keyCode != Canvas.KEY_NUM5) {
            this.engine.moveSubCursor(keyCode);
         } else {
            // battleFlag 12 is the confirm signal that op 15 waits for.
            this.engine.battleFlag = 12;
         }

         this.clearInputFlag();
      } else if(this.mode == 1 && (keyCode == -6 || keyCode == Canvas.KEY_NUM5)) {
         // Confirm first completes a half-revealed page. After that it moves to the next page, and
         // after the last page it closes the dialogue.
         if(this.isTextDone()) {
            if(this.textPage < this.textLines.length - 1) {
               this.textCharCount = 0;
               ++this.textPage;
            } else {
               this.clearText();
            }
         } else {
            this.skipText();
         }

         this.clearInputFlag();
      } else if(this.choiceResult != -1) {
         // On the save prompt, confirm on 0 or key -7 dismisses it and confirm on 1 saves. Keys -3
         // and -4 flip the low bit to switch buttons.
         if(this.choiceResult == 0 && (keyCode == -6 || keyCode == Canvas.KEY_NUM5) || keyCode == -7) {
            this.choiceResult = -1;
            this.mode = 0;
         } else if(this.choiceResult == 1 && (keyCode == -6 || keyCode == Canvas.KEY_NUM5)) {
            this.choiceResult = -1;
            this.mode = 0;
            this.engine.requestSave();
         } else if(keyCode == -3 || keyCode == -4) {
            this.choiceResult ^= 1;
         }

         this.clearInputFlag();
      } else if(this.moveStep >= this.moveDuration && this.mode == 0) {
         if(this.mode == 0) {
            if(keyCode == -6) {
               this.engine.openGameMenu();
            } else if(keyCode == -7) {
               this.engine.openStatusMenu();
               this.engine.statusMenuCursor.elseValue = 0;
               this.engine.statusMenuCursor.gotoValue = 1;
            }
         }

         // Negating the key code turns codes -1..-4 into direction actions 1..4 and the 5 key into
         // -53, the interact action. Other values do nothing in dispatchAction.
         this.pendingAction = (byte)(-keyCode);
         this.dispatchAction();
      }
   }

   /**
    * A direction other than the current facing only turns, a 2-frame pause; the same direction
    * tries a step. Interact probes the tile 16 pixels ahead, four times the per-frame offset.
    */
   void dispatchAction() {
      switch(this.pendingAction) {
      case -53:
         this.tryInteract(this.dirOffsets[this.playerDir][0] * 4, this.dirOffsets[this.playerDir][1] * 4);
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         if(this.playerDir != this.pendingAction) {
            this.turnTo(this.pendingAction);
         } else {
            this.tryMove(this.dirOffsets[this.pendingAction][0], this.dirOffsets[this.pendingAction][1]);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Picks the first of the three player frames for each facing: 0 for down, 3 for up, 6 for left
    * and right. Right is mirrored when drawn.
    */
   void setDirBase() {
      if(this.playerDir == 2) {
         this.dirBase = 0;
         this.animFrame = 0;
      } else if(this.playerDir == 1) {
         this.dirBase = 3;
         this.animFrame = 3;
      } else {
         this.dirBase = 6;
         this.animFrame = 6;
      }

   }

   /**
    * A turn is a 2-frame move with no displacement, so input waits until it ends.
    */
   void turnTo(int dir) {
      this.playerDir = (byte)dir;
      this.setDirBase();
      this.moveDuration = 2;
      this.moveStep = 0;
      this.moveDx = 0;
      this.moveDy = 0;
   }

   /**
    * Advances the current move by one frame. The camera moves opposite to the player only while
    * the player is inside the scroll band, so near a map edge the player walks toward the edge
    * instead. The call after the last frame sets moveStep to 100, marking idle.
    */
   void stepMove() {
      if(this.moveStep < this.moveDuration) {
         if(this.cameraFollowsPlayer) {
            // Example with the band 80..224: a step right from x 80 scrolls, but a step right from
            // 224 does not, since 224 is not below the maximum.
            if(this.moveDx > 0 && this.playerPixelX >= this.scrollBandMinX && this.playerPixelX < this.scrollBandMaxX || this.moveDx < 0 && this.playerPixelX > this.scrollBandMinX && this.playerPixelX <= this.scrollBandMaxX) {
               this.scrollX -= this.moveDx;
            }

            if(this.moveDy > 0 && this.playerPixelY >= this.scrollBandMinY && this.playerPixelY < this.scrollBandMaxY || this.moveDy < 0 && this.playerPixelY > this.scrollBandMinY && this.playerPixelY <= this.scrollBandMaxY) {
               this.scrollY -= this.moveDy;
            }
         }

         this.playerPixelX += this.moveDx;
         this.playerPixelY += this.moveDy;
         if(this.stepCounter == 0) {
            this.animFrame = (byte)(this.dirBase + this.moveTable[this.moveStep]);
            this.stepCounter = 0;
         } else {
            --this.stepCounter;
         }

         ++this.moveStep;
      } else {
         this.moveStep = 100;
      }

   }

   /**
    * Returns the first row whose first two bytes match the probe tile, or -1. It serves the
    * object, NPC and door tables, since all of them start with column and row.
    */
   byte findObjectIndex(byte[][] table) {
      for(byte index = 0; index < table.length; ++index) {
         if(table[index][0] == this.probeCol && table[index][1] == this.probeRow) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Returns the front-layer attribute at the probe tile, or 0 for an empty cell. In
    * tileTriggerMode 1 the tile is removed as it is read, so it fires once.
    */
   byte triggerTile() {
      if(this.frontTileLayer.tiles[this.probeCol][this.probeRow] != -1) {
         byte tile = this.frontTileLayer.attributeAt(this.probeCol, this.probeRow);
         if(this.engine.tileTriggerMode == 1) {
            this.frontTileLayer.tiles[this.probeCol][this.probeRow] = -1;
         }

         return tile;
      } else {
         return 0;
      }
   }

   /**
    * Looks at the tile in front. A shown object starts a talk (mode 2, returns 99), an unused NPC
    * gives its item, and otherwise the front tile's attribute is returned. A probe off the map
    * returns 0.
    */
   byte tryInteract(int dx, int dy) {
      this.probeCol = (byte)((this.playerPixelX + dx) / 16);
      this.probeRow = (byte)((this.playerPixelY + dy) / 16);
      if(this.probeCol >= 0 && this.probeCol < this.mapCols && this.probeRow >= 0 && this.probeRow < this.mapRows) {
         byte obj = this.findObjectIndex(this.objectData);
         if(this.mode == 0 && obj != -1 && this.objectData[obj][4] != 0) {
            this.mode = 2;
            this.targetIndex = obj;
            return 99;
         } else {
            byte npc = this.findObjectIndex(this.npcData);
            if(npc != -1 && this.npcData[npc][2] != -1) {
               this.targetIndex = npc;
               this.triggerNpc();
               return 0;
            } else {
               return this.triggerTile();
            }
         }
      } else {
         return 0;
      }
   }

   /**
    * Returns 0 when the step may go ahead and nonzero to block it. The probe is the tile the
    * leading edge enters. Example: stepping right from x 32 gives (32+15+4)/16 = 3, and stepping
    * left gives (32-4)/16 = 1.
    */
   byte checkBlocked(int dx, int dy) {
      this.probeCol = (byte)(dx >= 0?(this.playerPixelX + 15 + dx) / 16:(this.playerPixelX + dx) / 16);
      this.probeRow = (byte)(dy >= 0?(this.playerPixelY + 15 + dy) / 16:(this.playerPixelY + dy) / 16);
      byte door = this.findObjectIndex(this.doorData);
      // A door fires when enabled (byte 6 is 1) and either its kind is 2 or the player is pushing
      // in its direction. The step is allowed so the player walks onto it, and updateFrame changes
      // map when the step ends.
      if(door != -1 && this.doorData[door][6] == 1 && (this.doorData[door][5] != 2 && this.pendingAction == this.doorData[door][2] || this.doorData[door][5] == 2)) {
         this.clearInputFlag();
         this.mode = 5;
         this.targetIndex = door;
         return 0;
      } else {
         byte obj = this.findObjectIndex(this.objectData);
         if(obj != -1 && this.objectData[obj][4] == 1) {
            this.clearInputFlag();
            return 1;
         } else {
            byte npc = this.findObjectIndex(this.npcData);
            // An NPC's tile blocks only while the NPC is present. A used NPC's tile is passable
            // without checking the layers.
            if(npc != -1) {
               if(this.npcData[npc][2] == 1) {
                  this.clearInputFlag();
                  return 1;
               } else {
                  return 0;
               }
            } else {
               // Front attribute 5 raises the encounter gauge and lets the step pass. Any other
               // nonzero front attribute blocks, and otherwise the back layer decides.
               if(this.frontTileLayer.tiles[this.probeCol][this.probeRow] != -1) {
                  switch(this.frontTileLayer.attributeAt(this.probeCol, this.probeRow)) {
                  case 5:
                     this.raiseEncounterGauge();
                     return 0;
                  default:
                     byte triggered = this.triggerTile();
                     if(triggered != 0) {
                        return triggered;
                     }
                  }
               }

               // Back attribute 0 is walkable, 5 adds to the gauge, and any other value blocks.
               if(this.backTileLayer.tiles[this.probeCol][this.probeRow] != -1) {
                  byte tile = this.backTileLayer.attributeAt(this.probeCol, this.probeRow);
                  switch(tile) {
                  case 5:
                     this.raiseEncounterGauge();
                     return 0;
                  default:
                     return tile;
                  }
               } else {
                  return 0;
               }
            }
         }
      }
   }

   /**
    * Adds one to the gauge until it reaches gaugeMax, then requests an encounter with mode 8.
    * updateFrame starts it when the step ends.
    */
   void raiseEncounterGauge() {
      if(this.gaugeValue < this.gaugeMax) {
         ++this.gaugeValue;
      } else {
         this.mode = 8;
      }

   }

   /**
    * Tries a step of (dx, dy) pixels per frame over 4 frames. The bounds check tests the player's
    * full 16-pixel box after the first 4-pixel offset.
    */
   void tryMove(int dx, int dy) {
      this.moveDx = (byte)dx;
      this.moveDy = (byte)dy;
      if(this.playerPixelX + this.moveDx >= 0 && this.playerPixelX + this.moveDx + 15 < this.mapCols * 16 && this.playerPixelY + this.moveDy >= 0 && this.playerPixelY + this.moveDy + 15 < this.mapRows * 16) {
         if(0 == this.checkBlocked(this.moveDx, this.moveDy)) {
            this.moveDuration = 4;
            this.moveStep = 0;
            if(this.mapId == 0) {
               // On map 0 each accepted step adds one here. raiseEncounterGauge then adds one more, or sets
               // mode 8 once the gauge is at gaugeMax.
               ++this.gaugeValue;
               this.raiseEncounterGauge();
            }
         } else {
            this.moveDx = 0;
            this.moveDy = 0;
         }
      } else {
         // A step off the map edge checks for a door under the player of kind 0 facing this way,
         // which leads to another map. Doors of other kinds do not fire here.
         this.moveDx = 0;
         this.moveDy = 0;
         this.probeCol = (byte)(this.playerPixelX / 16);
         this.probeRow = (byte)(this.playerPixelY / 16);
         byte door = this.findObjectIndex(this.doorData);
         if(door != -1 && this.doorData[door][6] == 1 && this.doorData[door][5] == 0 && this.pendingAction == this.doorData[door][2]) {
            this.mode = 5;
            this.targetIndex = door;
         }
      }

   }

   void releaseAll() {
      this.backTileLayer = null;
      this.frontTileLayer = null;
      this.objectData = (byte[][])null;
      this.objectAnim = (byte[][])null;
      this.npcData = (byte[][])null;
      this.doorData = (byte[][])null;
      this.tileImages = null;
      this.scripts = (byte[][])null;
   }

   void releaseMapData() {
      this.objectData = (byte[][])null;
      this.objectAnim = (byte[][])null;
      this.npcData = (byte[][])null;
      this.doorData = (byte[][])null;
      this.tileImages = null;
      this.playerImages = null;
   }

   /**
    * Cuts text into lines of width characters, the last one shorter. Example: 20 characters at
    * width 8 give 3 lines of 8, 8 and 4. Empty text gives no lines.
    */
   void splitText(String text, int width) {
      int lineCount = text.length() % width == 0?text.length() / width:text.length() / width + 1;
      this.textLines = new String[lineCount];
      int start = 0;

      for(int line = 0; line < lineCount; ++line) {
         this.textLines[line] = new String(text.substring(start, BattleScreen.min(start + width, text.length())));
         start += width;
      }

   }

   /**
    * Writes objects, NPCs and doors in the order loadMapData reads them back.
    */
   byte[] serializeMapState() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      this.writeTable(stream, this.objectData);
      this.writeTable(stream, this.npcData);
      this.writeTable(stream, this.doorData);
      return stream.toByteArray();
   }

   /**
    * Writes a count byte, then each row as a length byte and its bytes. The try is needed because
    * write(byte[]) comes from OutputStream, which declares IOException.
    */
   void writeTable(ByteArrayOutputStream stream, byte[][] table) {
      try {
         stream.write(table.length);

         for(int row = 0; row < table.length; ++row) {
            stream.write(table[row].length);
            stream.write(table[row]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads slot 3 in writeShortTable's format, each value two bytes with the low byte first. A row
    * length of 0 leaves the row null, so a map without counters stays null.
    */
   short[][] readShortTable() {
      ByteArrayInputStream stream = new ByteArrayInputStream(this.engine.accessSave(3, (byte[])null, 1));
      short[][] table = new short[stream.read()][];

      for(int row = 0; row < table.length; ++row) {
         int length = stream.read();
         if(length != 0) {
            table[row] = new short[length];

            for(int col = 0; col < table[row].length; ++col) {
               table[row][col] = (short)(stream.read() | stream.read() << 8);
            }
         }
      }

      return table;
   }

   /**
    * Null rows are written as length 0. Example: a row {5, 300} becomes 2, then 5, 0, then 44, 1.
    */
   byte[] writeShortTable(short[][] table) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(table.length);

      for(int row = 0; row < table.length; ++row) {
         if(table[row] == null) {
            stream.write(0);
         } else {
            stream.write(table[row].length);

            for(int col = 0; col < table[row].length; ++col) {
               stream.write(table[row][col] & 255);
               stream.write(table[row][col] >> 8 & 255);
            }
         }
      }

      return stream.toByteArray();
   }

   boolean hasGold(int amount) {
      return this.engine.coins >= amount;
   }

   /**
    * Stores the effect's position in screen pixels, centred on the tile and bottom-aligned to it.
    * It uses the scroll at the time of the call, so later camera moves do not move the effect.
    * imageId -1 clears the effect.
    */
   void showEffect(int imageId, int x, int y, int type) {
      if(imageId == -1) {
         this.effectFrame = -1;
         this.effectImage = null;
      } else {
         this.effectFrame = 0;
         this.effectImage = this.getImage(imageId);
      }

      this.effectType = (byte)type;
      if(this.effectImage != null) {
         this.effectX = (short)(x + 8 - (this.effectImage.getWidth() >> 1) + this.scrollX);
         this.effectY = (short)(y + 16 - this.effectImage.getHeight() + this.scrollY);
      }
   }

   /**
    * Draws the effect in style effectType and advances effectFrame until it passes half the image
    * width, then sets it to -1. Style 0 draws still, 1 blinks on alternate frames, 5 shifts
    * alternate 2-pixel rows apart, 6 slides the top and bottom halves apart, and 7 splits the
    * image into four quarters.
    */
   void drawEffect() {
      int width = this.effectImage.getWidth();
      int height = this.effectImage.getHeight();
      this.tmpX = this.effectX;
      this.tmpY = this.effectY;
      switch(this.effectType) {
      case 0:
         this.graphics.drawImage(this.effectImage, this.tmpX, this.tmpY, Graphics.TOP | Graphics.LEFT);
         ++this.effectFrame;
         if(this.effectFrame > width >> 1) {
            this.effectFrame = -1;
         }
         break;
      case 1:
         if(this.effectFrame % 2 == 0) {
            this.graphics.drawImage(this.effectImage, this.tmpX, this.tmpY, Graphics.TOP | Graphics.LEFT);
         }

         ++this.effectFrame;
         if(this.effectFrame > width >> 1) {
            this.effectFrame = -1;
         }
         break;
      default:
         break;
      case 5:
         // alternate rows shift in opposite directions
         for(int row = 0; row < height + 2; row += 2) {
            this.graphics.setClip(0, this.tmpY + row, 176, 2);
            this.graphics.drawImage(this.effectImage, this.tmpX - this.effectFrame, this.tmpY, Graphics.TOP | Graphics.LEFT);
            this.effectFrame = (byte)(-this.effectFrame);
         }

         // The sign flips once per row pair, so it may end negative; abs restores the size before
         // adding 1.
         this.effectFrame = (byte)(Math.abs(this.effectFrame) + 1);
         if(this.effectFrame > width >> 1) {
            this.effectFrame = -1;
         }
         break;
      case 6:
         this.graphics.setClip(0, this.tmpY, 176, height >> 1);
         this.graphics.drawImage(this.effectImage, this.tmpX - this.effectFrame, this.tmpY, Graphics.TOP | Graphics.LEFT);
         this.graphics.setClip(0, this.tmpY + (height >> 1), 176, height >> 1);
         this.graphics.drawImage(this.effectImage, this.tmpX + this.effectFrame, this.tmpY, Graphics.TOP | Graphics.LEFT);
         ++this.effectFrame;
         if(this.effectFrame > width >> 1) {
            this.effectFrame = -1;
         }
         break;
      case 7:
         // the four quarters drift apart diagonally
         byte[][] quarters = new byte[][]{{-1, -1, 0, 0}, {1, -1, (byte)(width >> 1), 0}, {-1, 1, 0, (byte)(height >> 1)}, {1, 1, (byte)(width >> 1), (byte)(height >> 1)}};

         for(int quarter = 0; quarter < 4; ++quarter) {
            this.graphics.setClip(this.tmpX + quarters[quarter][0] * this.effectFrame + quarters[quarter][2], this.tmpY + quarters[quarter][1] * this.effectFrame + quarters[quarter][3], width >> 1, height >> 1);
            this.graphics.drawImage(this.effectImage, this.tmpX + quarters[quarter][0] * this.effectFrame, this.tmpY + quarters[quarter][1] * this.effectFrame, Graphics.TOP | Graphics.LEFT);
         }

         ++this.effectFrame;
         if(this.effectFrame > width >> 1) {
            this.effectFrame = -1;
         }
         break;
      }

      // Resets the clipping that styles 5, 6 and 7 set.
      this.engine.resetClip();
   }

   /**
    * Stores a popup in slot with the same tile-centred, scroll-fixed placement as showEffect.
    * imageId -1 empties the slot, and a popup stays until its slot is cleared.
    */
   void showPopup(int slot, int imageId, int x, int y, int type) {
      if(imageId == -1) {
         this.popupData[slot][0] = -1;
         this.popupImages[slot] = null;
      } else {
         this.popupData[slot][0] = 0;
         this.popupImages[slot] = this.getImage(imageId);
         this.popupData[slot][3] = (short)type;
         this.popupData[slot][1] = (short)(x + 8 - (this.popupImages[slot].getWidth() >> 1) + this.scrollX);
         this.popupData[slot][2] = (short)(y + 16 - this.popupImages[slot].getHeight() + this.scrollY);
      }

   }

   /**
    * Loads face images 0..3, which showFace picks from.
    */
   void loadFaces() {
      this.faceImages = new Image[4];

      for(int face = 0; face < this.faceImages.length; ++face) {
         this.faceImages[face] = this.engine.loadImageFromPath(new StringBuffer().append("/pic/face/").append(face).append(".png").toString());
      }

   }

   /**
    * Ids 100 to 105 pick images already loaded: the first player frame, tiles 6, 0, 12 and 13, and
    * engine effect 15. Any other id loads a monster image from the engine.
    */
   private Image getImage(int imageId) {
      Image image;
      switch(imageId) {
      case 100:
         image = this.playerImages[0];
         break;
      case 101:
         image = this.tileImages[6];
         break;
      case 102:
         image = this.engine.effectImages[15];
         break;
      case 103:
         image = this.tileImages[0];
         break;
      case 104:
         image = this.tileImages[12];
         break;
      case 105:
         image = this.tileImages[13];
         break;
      default:
         image = this.engine.loadMonsterImage(imageId);
         break;
      }

      return image;
   }

   /**
    * Active slots are drawn at their stored screen position, plainly for type 0 and rotated 270
    * degrees otherwise.
    */
   void drawPopups() {
      for(int slot = 0; slot < 3; ++slot) {
         if(this.popupData[slot][0] > -1) {
            if(this.popupData[slot][3] == 0) {
               this.graphics.drawImage(this.popupImages[slot], this.popupData[slot][1], this.popupData[slot][2], Graphics.TOP | Graphics.LEFT);
            } else {
               this.renderer.drawTransformed(this.popupImages[slot], this.popupData[slot][1], this.popupData[slot][2], Graphics.TOP | Graphics.LEFT, Sprite.TRANS_ROT270);
            }
         }
      }

   }
}
