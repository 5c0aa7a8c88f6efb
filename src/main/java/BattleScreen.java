/*
 * Runs the whole game on one canvas. run is a frame loop of about 80 ms: it advances the top-level
 * screenState (loading, title menu, play, pause, purchase screens), handles the key that
 * keyPressed recorded, then repaints through paint. On screen 30 a second field, mode, picks the
 * sub-screen: the map scene, the game, status, equipment, item, shop and sell menus, or a
 * turn-based battle. A battle chains a wipe (-30), command choice (-70), target choice (-83),
 * action move (7), effects (-87), hit (4), damage (2), dying (3) and wait (5), and then nextTurn
 * starts the next actor, reopens the command menu or shows the result (-15). tick and the key
 * handlers change shared fields such as frameCount, listRow, category, confirmChoice and the Unit
 * arrays, and render draws from them, so most screens are timed by resetting frameCount on entry.
 * Game tables load once from a packed resource in initGame, and party, inventory and volume are
 * kept in a record store through accessSave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance is both the canvas that paints and the Runnable whose run loop drives every frame;
 * the constructor starts that thread at once.
 */
public final class BattleScreen extends BaseCanvas implements GameConstants, Runnable {
    int frameTimer = 0;
    Image overlayImage = null;
    Image bufferImage = null;
    /**
     * Static so other classes can reach the same player; run calls update on it once per frame
     * before any state work.
     */
    public static AudioPlayer soundPlayer = new AudioPlayer();
    MainMidlet midlet;
    /**
     * Top-level state read by run, paint and handleKeyInput: 0 first paint, 10 loading shared
     * images, 11 title start, 20 new-game confirmation, 30 play with mode as the sub-state, 40
     * loading a game, 60 menu pages chosen by subState, 100 pause, and SHOP_STATE for the purchase
     * screens.
     */
    public int screenState;
    /**
     * Page shown while screenState is 60: 0 main menu, 2 volume, 3 help, 4 about.
     */
    private int subState;
    /**
     * Sub-state while screenState is 30. render, tick and processInput each switch on it, so a new
     * value needs a case in each of them that has to draw, time or read keys for it.
     */
    byte mode = 1;
    /**
     * 0 while browsing the shop or sell list; 11 while the quantity dialog is open, which sends
     * left, right and confirm to quantity changes instead of list movement.
     */
    byte tradeStep = 0;
    /**
     * Ends the run loop, after which the MIDlet is destroyed.
     */
    boolean browserOpened = false;
    /**
     * Set by keyPressed on the event thread and cleared by clearKeyDown. While it stays true, the
     * frame loop handles keyCode again on the next frame.
     */
    public static boolean keyDown;
    /**
     * Marks a press that has not been handled yet; run clears it after each frame, so a press
     * reaches handleKeyInput on the next frame whatever keyDown holds.
     */
    public static boolean keyPending;
    /**
     * Last mapped key code. It is not cleared after handling, so later code that reads it sees the
     * previous key.
     */
    public static int keyCode;
    /**
     * Counts frames; run adds one after each paint and wraps it to 0 past 10000. Most modes reset
     * it on entry and use it as their animation clock, and repaintWith borrows it as a progress
     * value.
     */
    short frameCount;
    /**
     * Becomes true once the title cover has scrolled in or a confirm key skipped it; only then are
     * menu labels drawn and keys move the menu.
     */
    boolean menuReady;
    /**
     * Frames spent on the current battle-result page; past 60 a press of 5 is faked to turn the
     * page.
     */
    byte pageTimer;
    /**
     * One-off pause in milliseconds that replaces normal pacing on the next frame, then returns to
     * 0.
     */
    int sleepDelay;
    /**
     * Reused for two jobs: the reveal percentage of the ending picture in mode 50, and the left x
     * of the message panels.
     */
    int hpPercent;
    int columnX;
    int firstColumnX;
    int msgY;
    /**
     * countA, countB, limitA, limitB and the other int fields near them are layout values that the
     * draw methods set just before they use them.
     */
    int countA;
    int countB;
    int limitA;
    int limitB;
    int offsetX;
    int offsetY;
    int scrollX;
    int scrollY;
    /**
     * Rebuilt by drawSkillPanel for its footer line.
     */
    StringBuffer stringBuffer;
    /**
     * frameStartTime and frameElapsed time each frame so run can sleep for the rest of about 80
     * ms.
     */
    long frameStartTime = 0L;
    long frameElapsed = 0L;
    /**
     * screenState to restore when the pause screen is left; -1 means none has been stored.
     */
    byte savedState = -1;
    /**
     * Set by every hideNotify; mode -25 reads it to redraw the status screen under the item menu
     * once after a pause.
     */
    boolean redrawAfterPause = false;
    byte hudState;
    byte heroIndex;
    /**
     * Open handle on the store that accessSave uses; null while closed.
     */
    RecordStore recordStore;
    /**
     * Map scene; a new one is built for each game load and the field is set to null when the main
     * menu opens.
     */
    GameScene scene;
    /**
     * Where a sub-screen was opened from. 1 means the battle command menu for items and skills, or
     * the game menu for help and volume, and it decides where -7 returns.
     */
    byte battleFlag = 0;
    /**
     * Selected entry of whichever list is open: main menu entry, help page, monster book page, or
     * item row (0 equipment, 1 other items).
     */
    byte category;
    /**
     * Cursor row in the current list. It indexes itemCounts, shopStock or the purchase menu, and
     * on the result screen it is the first line shown.
     */
    byte listRow;
    /**
     * Quantity being bought or sold in the trade dialog, and also the number of filled lines on
     * the battle result screen.
     */
    byte lineCount;
    /**
     * First list row drawn; it moves when the cursor leaves the four visible rows.
     */
    byte scrollOffset;
    /**
     * 1 for a random battle, which allows fleeing; -1 for a scripted one, which plays a different
     * battle sound.
     */
    byte battleKind;
    /**
     * Current x of the scrolling item description; resetScrollText puts it back at 88 when the
     * cursor moves.
     */
    int scrollTextX;
    /**
     * Pixels removed from each band in drawRepeated; reset to 0 at each damage step.
     */
    byte bandShrink;
    /**
     * Battle loading step: 1 lets tick start the loader once, 2 while the loader runs, and render
     * ends the wipe only when it reads 3.
     */
    byte battleLoadStep;
    /**
     * Money shown by drawCoins; earned from battles and sales, spent in the shop.
     */
    int coins;
    /**
     * Always three members. The index equals spriteIndex as loadParty sets it, and bigHeadImages
     * and cardWidths are indexed the same way.
     */
    public Unit[] party = new Unit[3];
    /**
     * Heroes first, then monsters. Each unit's slot equals its index here, and target fields hold
     * such slots.
     */
    public Unit[] combatants;
    /**
     * Members with inParty set, in party order; each one's partyIndex is its position here.
     */
    public Unit[] heroes;
    /**
     * Units built from monsterPlan for the current battle; null outside battle.
     */
    public Unit[] monsters;
    /**
     * Unit whose action is being played out; its slot decides which sprite steps forward.
     */
    public Unit activeUnit;
    /**
     * combatants indices sorted by falling initiative for the current round; activeIndex is the
     * position reached in it.
     */
    byte[] turnOrder;
    byte activeIndex;
    /**
     * Hero the current menu acts on: the one choosing a command, or the one shown on the status,
     * equipment and skill screens.
     */
    Unit selected;
    /**
     * Hero the party row slides to: the one choosing, or the target of an ally-targeted action.
     */
    Unit leader;
    /**
     * One row per monster in the coming battle; column 0 is the monster kind, which indexes
     * monsterStats.
     */
    byte[][] monsterPlan;
    /**
     * Set by createMonsterUnits for kind 0. monsters[0] then cannot be worn down, and losing every
     * hero ends the battle instead of opening the revive offer.
     */
    boolean unwinnableBattle = false;
    /**
     * Starts at 1 for each battle and nextTurn adds 1 after every action; scripted lines and the
     * AI compare it through isRound.
     */
    byte roundCount = 0;
    /**
     * The two cover images for the title scroll; set to null before play data loads.
     */
    Image[] coverImages;
    /**
     * Monster book portrait cache indexed by twice the page's image index; dropped on page change
     * and when battle assets load.
     */
    Image[] cachedImages;
    Image[] effectImages;
    Image[] backgroundImages;
    Image[] iconImages;
    Image[] digitImages;
    Image[] itemIcons;
    Image x_cursorImage;
    Image[] soundIcons;
    /**
     * Portraits as [member][variant]: 0 card background, 1 face, 2 highlighted face, loaded from
     * /pic/bighead/<variant><member>.png.
     */
    Image[][] bigHeadImages = new Image[3][3];
    String[] menuLabels;
    /**
     * Status screen labels in drawStats order: hp, mp, attack, defense, speed.
     */
    String[] labels = {"命", "心", "攻", "防", "速"};
    String[][] itemTexts;
    /**
     * Rows {item id, buy price} for the open shop list, built by openBuyMenu.
     */
    short[][] shopStock;
    /**
     * Rows per item id {buy price, sell price, shop tier needed}; initGame replaces the loaded
     * table with built-in values.
     */
    short[][] itemPrices;
    /**
     * Rows per equipment id holding five bonuses in the order attack, defense, speed, max hp, max
     * mp, the same order as statNames.
     */
    short[][] equipBonuses;
    /**
     * Counts per item. Row 0 holds equipment ids 0-24 and row 1 ids from 25 at id - 25; -1 marks
     * starting gear that is worn.
     */
    byte[][] itemCounts;
    /**
     * Owned equipment ids of the slot group picked in the equipment list.
     */
    byte[] listItems;
    /**
     * Monster positions {x, y} on the left side; three rows, so a battle holds at most three
     * monsters.
     */
    final short[][] leftSlots = {{30, 70}, {30, 115}, {30, 160}};
    /**
     * Hero positions on the right side, one per party member.
     */
    final short[][] rightSlots = {{140, 70}, {140, 115}, {140, 160}};
    /**
     * Maps the monster book page (category 0-12) to the monsterTexts row and image it shows.
     */
    final byte[] indexMap = {0, 1, 2, 3, 10, 11, 12, 4, 5, 6, 7, 8, 9};
    /**
     * Read position in the data buffer shared by the read methods; each one advances it past what
     * it reads.
     */
    int readPos;
    /**
     * -1 when no dialog is open; otherwise the highlighted answer, or 3 while a trade quantity
     * panel shows.
     */
    byte confirmChoice = -1;
    /**
     * Battle command grid of three columns by two rows, queried as isAt(column, row).
     */
    MenuCursor battleCursor = new MenuCursor(3, 2, true, true);
    /**
     * Cursor over the seven game menu entries.
     */
    MenuCursor gameMenuCursor = new MenuCursor(1, 7, true, true);
    /**
     * Cursor over the four equipment slots.
     */
    MenuCursor equipSlotCursor = new MenuCursor(1, 4, true, true);
    /**
     * Cursor over listItems; buildEquipList sets its count and page size.
     */
    MenuCursor equipListCursor = new MenuCursor(1, 1, true, true);
    MenuCursor magicPanel = new MenuCursor(1, 4, true, true);
    /**
     * Cursor over the three status menu buttons.
     */
    MenuCursor statusMenuCursor = new MenuCursor(1, 3, true, true);
    MenuCursor shopPanel = new MenuCursor(1, 10, false, true);
    /**
     * Index into heroes of the hero choosing a command.
     */
    byte currentUnitIndex = 0;
    String[][] monsterTexts;
    Image backgroundImage;
    short[][] monsterStats;
    byte[][] elementTable;
    /**
     * Same labels as labels but in another order. An index belongs only to the array it was
     * taken from.
     */
    String[] statNames = {"攻", "防", "速", "命", "心"};
    /**
     * Owned entries in the current item category minus one; used as the scroll bar's maximum.
     */
    byte selectableCount;
    /**
     * Rank of the cursor among owned items; used as the scroll bar's value.
     */
    byte cursorRank;
    /**
     * Share of a pending hp change taken on each frame by applyPendingDamage; mpStep does the same
     * for mp.
     */
    int hpStep;
    int mpStep;
    /**
     * Labels for the four equipment slots, matching the getEquipSlot groups 0 to 3.
     */
    String[] equipSlotNames = {"剑", "衣", "鞋", "饰"};
    short[][] equipStats;
    byte[][] equipOwned;
    /**
     * The special command opens only while this is 1; specialUsed then blocks a second use in the
     * same battle.
     */
    byte specialAllowed = 0;
    boolean specialUsed = false;
    /**
     * [row][column] availability of the six battle commands, rebuilt by updateEnabledCommands.
     */
    boolean[][] enabledCommands;
    /**
     * Two line colours per bar type: row 0 for hp, row 1 for mp.
     */
    int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    /**
     * Horizontal offset of the sliding party row; rowBaseIndex is the member whose card starts at
     * x 0 when the row stands still.
     */
    int rowSlideX = 0;
    int rowBaseIndex = 0;
    short[][] xx;
    /**
     * Clock of the map name banner: 0 hidden, otherwise counting up to 25.
     */
    byte bannerTimer;
    String[] mapNames;
    /**
     * 0 when no message shows; showMessage sets 3 and updateMessage counts it up to the message's
     * limit.
     */
    byte messageTimer;
    /**
     * Only one of these three is drawn: speech is checked first, then notice, then action.
     */
    String speechMessage;
    String noticeMessage;
    String actionMessage;
    /**
     * Turns the rotation index 0-7 stored with each tile into a Sprite transform.
     */
    static int[] rotationMap = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
    /**
     * Rows of monster kinds per encounter group; rollEncounter picks from one row.
     */
    byte[][] encounterTable;
    /**
     * Rows per skill {name, description}.
     */
    String[][] skillTexts;
    /**
     * Rows per skill: [0] tab, [1] base mp cost, [2] cost per level, [3] target type.
     */
    byte[][] skillStats;
    String[] attrNames;
    /**
     * Rows {source skill, learned skill, required proficiency}.
     */
    byte[][] skillLearnRules;
    /**
     * Frames of vertical screen shake left; -1 when none.
     */
    private byte shakeFrames = -1;
    /**
     * Frames of darkening left over the battle field; -1 when none.
     */
    private byte flashFrames = -1;
    /**
     * One generator shared by randomInt and so by every roll in the game.
     */
    static Random random = new Random();
    /**
     * Frame of the map effect begun by startMapEffect; -1 when none plays.
     */
    int mapEffectFrame = -1;
    /**
     * Clock for mode -87, counted per paint; each queued effect starts once it reaches the
     * effect's start frame.
     */
    int battleEffectFrame = 0;
    /**
     * Paint count after which the effect phase ends, computed by buildDrawList or startMapEffect.
     */
    int effectLength = 1;
    /**
     * -1 draws effect frames as stored; any other value draws them mirrored.
     */
    byte direction = -1;
    /**
     * Effect animations as [anim][frame][layer], each layer being {effect image, x, y}.
     */
    byte[][][][] animFrames;
    /**
     * Copy of animFrames with every layer's x negated, for effects drawn facing the other way.
     */
    byte[][][][] mirroredFrames;
    /**
     * Per action, rows of effect entries {start frame, placement flag, anim id}.
     */
    byte[][][] effects;
    /**
     * Effect entries of the action being played.
     */
    byte[][] currentEffects = {{0, 0, 8}};
    /**
     * Rows {start frame, current frame, x, y, anim id} built per action; only the first
     * effectCount rows are live.
     */
    short[][] drawQueue;
    byte effectCount = 0;
    GameImage gameImageWrapper;
    /**
     * screenState value for the purchase screens.
     */
    public static final int SHOP_STATE = 888;
    /**
     * Step of a purchase page: 0 offer, 1 sending, 2 failed, 3 succeeded.
     */
    byte buyState = 0;
    /**
     * -1 for the purchase menu, otherwise the page 0-4 that is open.
     */
    byte itemIndex = 0;
    /**
     * Bonus item id picked at random when a purchase is applied.
     */
    byte lastPhase;
    /**
     * Set when the member named like party[1] in loadParty levels up in a battle, so onBattleEnd
     * checks the shop tiers.
     */
    boolean heroLevelledUp = false;
    /**
     * Highest equipment tier the shop lists; raised from party[1]'s level in onBattleEnd.
     */
    byte shopTier;
    /**
     * Multiplier applied to each monster's expPool before heroes share it; one purchase page
     * raises it by 1.
     */
    byte bonusMultiplier;
    /**
     * Level heroes can reach through battle exp; each purchase raises it by 20 while it is below
     * 60.
     */
    byte levelCap = 20;
    byte encountersBlocked;
    byte tileTriggerMode;

    /**
     * Starts the frame loop at once. screenState is 0, so the first paint shows loading text and
     * moves on to state 10.
     */
    public BattleScreen(MainMidlet midlet) {
        this.midlet = midlet;
        new Thread(this).start();
    }

    private final void prepareScreen() {
        loadUiImages();
        loadItemIcons();
        loadBattleImages(0);
    }

    /**
     * Starts another thread running the same run loop.
     */
    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Closes the store through accessSave only when it is open.
     */
    public final void closeRecords() {
        if (recordStore != null) {
            accessSave(0, null, 4);
        }
    }

    public final void run() {
        try {
            // The loop ends once browserOpened is set, by the menu's exit entry or by openWebsite,
            // and the MIDlet is then destroyed.
            while (!browserOpened) {
                frameStartTime = System.currentTimeMillis();
                if (soundPlayer!=null) {
                    soundPlayer.update();
                }
                // Per-frame work of the current screen, done before keys are handled and before
                // painting.
                switch (screenState) {
                    case 10:
                        // Cover images are dropped before play data loads. State 11 then calls
                        // startTitleScreen(7) every frame.
                        coverImages = null;
                        loadVolume();
                        loadDigitImages();
                        frameCount = 0;
                        screenState = 11;
                        break;
                    case 11:
                        startTitleScreen(7);
                        break;
                    case 30:
                        tick();
                        break;
                    // Loading runs inside a single frame. Each repaintWith stores a value in
                    // frameCount and forces a paint, which case 40 of paint draws as a bar out of
                    // 100.
                    case 40:
                        repaintWith(1);
                        // Operation 5 only opens the store, seeding it when empty, so the reads in
                        // loadSaveData find 46-byte defaults on a fresh device.
                        accessSave(1, null, 5);
                        coverImages = null;
                        scene = null;
                        repaintWith(30);
                        // A new scene per load; it gets a new ten-byte flags array below, before
                        // party and inventory load.
                        scene = new GameScene(this);
                        repaintWith(60);
                        initGame();
                        repaintWith(80);
                        bannerTimer = 3;
                        scene.flags = new byte[10];
                        loadSaveData();
                        repaintWith(100);
                        // Loading ends on screen 30, with mode -10 set by returnToMap.
                        returnToMap();
                        scene.showFade(0);
                        break;
                    // While a purchase is being sent, checkPurchase checks its result once per
                    // frame.
                    case SHOP_STATE:
                        checkPurchase();
                        break;
                    default:
                        break;
                }
                // Keys are handled here on the loop thread, after the state's work and before
                // painting, so a key's effect shows on the same frame.
                if (keyDown || keyPending) {
                    handleKeyInput();
                }
                keyPending = false;
                // keyDown is kept only in mode -10 for keys other than -6, -7 and 53. There a held
                // direction key repeats every frame. Every other key, and every other mode, is
                // handled once per press.
                if (mode != -10 || (mode == -10 && keyCode == -6) || keyCode == -7 || keyCode == KEY_NUM5) {
                    clearKeyDown();
                }
                // serviceRepaints makes paint finish here, so the frame time measured below
                // includes drawing.
                repaint();
                serviceRepaints();
                frameCount++;
                if (frameCount > 10000) {
                    frameCount = 0;
                }
                // For example, a frame that took 30 ms sleeps 50 ms more.
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                // a requested delay replaces the normal pacing of about 80 ms per frame
                if (sleepDelay>0) {
                    Thread.sleep(sleepDelay);
                    sleepDelay = 0;
                }else if (frameElapsed<80L){
                    Thread.sleep(80L - frameElapsed);
                }
            }
        } catch (Exception e) {
            // The error is printed and the current screen painted once more before waiting.
            e.printStackTrace();
            repaint();
            serviceRepaints();
            // keyPressed still runs on the event thread, so pressing 0 sets keyCode and ends this
            // wait, after which the MIDlet is destroyed.
            while (keyCode != KEY_NUM0) {
            }
        }
        midlet.destroyApp(true);
    }

    protected final void paint(Graphics g) {
        // Stores the Graphics in the base class fields so every draw helper here uses the one for
        // this paint.
        super.graphics = g;
        super.graphicsHelper = ImageUtil.createHelper(g);
        resetClip();
        g.setFont(super.font);
        int x;
        int y;
        int buttonY;
        int i2 = 0;
        switch (screenState) {
            // The very first paint shows a loading notice and hands over to state 10, where run
            // loads the volume and digit images.
            case 0:
                fillBackground(0);
                g.setColor(0xFFFFFF);
                g.drawString("载入中...", 88, 102, Graphics.HCENTER | Graphics.TOP);
                screenState = 10;
                break;
            // New-game confirmation: confirmChoice 1 highlights the first button and 0 the second;
            // handleKeyInput wipes the save only when 1 is confirmed.
            case 20:
                x = 6;
                y = 140;
                buttonY = y + 30;
                drawPanel(x, y, 168, 55, 0);
                g.drawString("这将清空以前的记录", x + 8, y + 8, Graphics.LEFT | Graphics.TOP);
                drawButton("是", x + 110, buttonY, 1, this.confirmChoice == 1);
                drawButton("否", x + 140, buttonY, 1, this.confirmChoice == 0);
                break;
            case 30:
                render();
                break;
            case 40:
                fillBackground(0);
                // frameCount holds the progress value set by repaintWith here, drawn as a bar of
                // 130 px out of 100.
                drawBar(23, 120, frameCount, 100, 0, 130);
                break;
            case 60:
                switch (subState) {
                    case 0:
                        // The menu appears once frameCount * 6 passes 408, which is frame 69
                        // (414), unless a confirm key set menuReady sooner.
                        if (frameCount * 6>408){
                            menuReady = true;
                        }
                        // Covers are null while a game loads and until openMainMenu reloads them.
                        if (coverImages != null) {
                            g.drawImage(coverImages[0], 0, 0, Graphics.LEFT|Graphics.TOP);
                            g.setClip(0,11,176,182);
                            // Two copies of cover 1, 50 px apart, move down 6 px per frame inside
                            // the clip from y 11 to 193.
                            g.drawImage(coverImages[1], 19, frameCount*6+50, Graphics.LEFT|Graphics.TOP);
                            g.drawImage(coverImages[1], 19, frameCount*6, Graphics.LEFT|Graphics.TOP);
                        }
                        resetClip();
                        if (menuReady) {
                            // Arrows sit half the label width from the centre plus a wobble of 0
                            // to 3 px that changes every two frames.
                            i2 = (super.font.stringWidth(menuLabels[category]) >> 1) + frameCount / 2 % 4;
                            drawSymmetricPair(115, 190, i2);
                            // The label is drawn twice, one pixel apart, in dark and light colours
                            // to give it a shadow.
                            g.setColor(0x08143A);
                            g.drawString(menuLabels[category], 114, 179, Graphics.TOP|Graphics.HCENTER);
                            g.setColor(0x8593C0);
                            g.drawString(menuLabels[category], 115, 180, Graphics.TOP|Graphics.HCENTER);
                        }
                        break;
                    case 2:
                        drawBackground();
                        // Each fades row is the {x, y} of the wave image for one volume level, and
                        // rhythms is a 17-step wobble added to x and taken from y.
                        byte[][] fades = {new byte[]{65, 70}, new byte[]{60, 64}, new byte[]{55, 58}, new byte[]{52, 52}, new byte[]{46, 45}, new byte[]{41, 41}};
                        byte[] rhythms = new byte[]{-4, -2, 0, 1, 3, 5, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3};
                        // volumeLevel must stay within 0..5, the rows of fades. Level 0 has no
                        // wobble.
                        byte b = rhythms[frameCount % rhythms.length];
                        g.drawImage(soundIcons[0], 57, 27, Graphics.LEFT | Graphics.TOP);
                        if (soundPlayer.volumeLevel == 0) {
                            b = 0;
                        }
                        g.drawImage(soundIcons[1], fades[soundPlayer.volumeLevel][0] + b, fades[soundPlayer.volumeLevel][1] - b, Graphics.LEFT | Graphics.TOP);
                        drawLeftCap(0, 204, 176);
                        break;
                    case 3:
                        // Help text is split only when menuLabels is null; switching pages sets it
                        // to null, so the other page is split on the next paint.
                        if (null == menuLabels) {
                            if (category == 0) {
                                splitText("聊斋-聂小倩唯美伤感的爱情故事+奇幻恐怖的鬼魂世界+新写实派的中国画风，星河游戏在小说原著基础上的发挥和想象，给你从未经历过的新聊斋。 ", 9);
                            } else if (category == 1) {
                                splitText("右软键确定和选择，左软键返回，数字键5进行对话，   2/上：向上移动，4/左：向左移动，6/右：向右移动，8/下：向下移动。", 9);
                            }
                        }
                        drawBackground();
                        g.setColor(0x392820);
                        while (i2 < menuLabels.length) {
                            g.drawString(menuLabels[i2], 14, (i2 * 22) + 10, Graphics.LEFT | Graphics.TOP);
                            i2++;
                        }
                        // Page indicator for the two help pages.
                        g.drawString((category + 1) + "/2", 88, 200, Graphics.BOTTOM | Graphics.HCENTER);
                        drawLeftCap(0, 204, 176);
                        break;
                    case 4:
                        drawAbout();
                        break;
                    default:
                        break;
                }
                break;
            case 100:
                fillBackground(0);
                g.setColor(0xFFFFFF);
                g.drawString("游戏暂停", 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("返回", 2, 202, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case SHOP_STATE:
                drawShopPage();
                break;
            default:
                break;
        }
        // Runs after every state, so the current message overlays whatever screen is shown.
        updateMessage();
    }

    private void drawAbout() {
        drawBackground();
        super.graphics.setColor(0x392820);
        String[] lines = new String[]{"游戏名：", "聊斋-聂小倩","开发商：星河游戏","发行商:","远帆传媒","客服电话：","000-00000000","客服邮箱：","service@publisher.example"};
        for (int j = 0; j < lines.length; j++) {
            // Centres the lines vertically: nine lines at 20 px give a top of (204 - 180) >> 1 =
            // 12.
            super.graphics.drawString(lines[j], 88, 20*j+(204-20*lines.length>>1), Graphics.HCENTER|Graphics.TOP);
        }
        drawLeftCap(0, 204, 176);
    }

    protected void hideNotify() {
        clearKeyDown();
        // The title start and the purchase screens are not paused.
        if (screenState != 11 && screenState != SHOP_STATE) {
            if (screenState != 100) {
                // Stores the state only once, so a second hide while already paused does not
                // overwrite it with 100.
                savedState = (byte) screenState;
            }
            screenState = 100;
            soundPlayer.refresh();
            soundPlayer.active = false;
        }
        // Set even when no pause happens, so the item menu redraws its base once after any hide.
        redrawAfterPause = true;
    }

    protected void showNotify() {
        soundPlayer.refresh();
    }

    private void resumeFromPause() {
        // Only a stored state is restored, and frameCount restarts so timed screens begin again.
        if (savedState != -1) {
            screenState = savedState;
            frameCount = 0;
            soundPlayer.active = true;
            soundPlayer.update();
        }
    }

    protected final void keyPressed(int keyCode) {
        keyDown = true;
        keyPending = true;
        // Only records the key; run handles it on the next frame through handleKeyInput.
        BattleScreen.keyCode = mapKeyCode(keyCode);
    }

    private final void handleKeyInput() {
        // After a message has shown for a few frames, a key only dismisses it; earlier keys pass
        // through to the screen.
        if (messageTimer>=6) {
            messageTimer = 0;
            clearKeyDown();
            return;
        }
        switch (screenState) {
            // -7 on screen 12 starts the title again.
            case 12:
                if (keyCode == -7) {
                    startTitleScreen(7);
                    break;
                }
                break;
            case 20:
                // -7, or confirming while the second answer (0) is highlighted, cancels back to
                // the main menu.
                if (this.confirmChoice == 0 && (keyCode == -6 || keyCode == KEY_NUM5) || keyCode == -7) {
                    confirmChoice = -1;
                    openMainMenu();
                    break;
                }
                // Confirming the first answer deletes the store through startGameFromMenu and
                // starts loading.
                if (this.confirmChoice == 1 && (keyCode == -6 || keyCode == KEY_NUM5)) {
                    confirmChoice = -1;
                    startGameFromMenu();
                    break;
                }
                // Left and right toggle between 0 and 1 with XOR.
                if (keyCode == -3 || keyCode == -4) {
                    this.confirmChoice = (byte) (this.confirmChoice ^ 1);
                    break;
                }
                break;
            case 30:
                processInput();
                break;
            case 60:
                switch (this.subState) {
                    case 0:
                        if (menuReady) {
                            // Main menu entries by category: 0 more games page, 1 continue, 2 new
                            // game confirmation, 3 volume, 4 help, 5 about, 6 exit.
                            if ((keyCode == -6) || (keyCode == KEY_NUM5)) {
                                switch (category){
                                    case 0:
                                        openWebsite();
                                        break;
                                    case 1:
                                        this.startLoadingGame();
                                        break;
                                    case 2:
                                        this.screenState = 20;
                                        this.menuLabels = new String[]{"否", "是"};
                                        this.confirmChoice = 0;
                                        break;
                                    case 3:
                                        this.openSoundSettings(0);
                                        break;
                                    case 4:
                                        this.openHelp(0);
                                        break;
                                    case 5:
                                        this.openAbout();
                                        break;
                                    case 6:
                                        browserOpened = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Flags 16 (0x10) allow only left and right, which change category
                                // and wrap among the seven entries.
                                moveCursor(7, 0, 16, 1, 0);
                            }
                        } else if (keyCode == -6 || keyCode == KEY_NUM5) {
                            menuReady = true;
                        }
                        break;
                    case 2:
                        if (keyCode == -7) {
                            soundIcons = null;
                            // battleFlag 1 means the page was opened from the game menu; the scene
                            // is painted before that menu reopens.
                            if (battleFlag == 1) {
                                scene.paint(graphics);
                                openGameMenu();
                            } else {
                                openMainMenu();
                            }
                            // The level is stored only on leaving the page.
                            saveVolume();
                            break;
                        }
                        // -3 and -1 raise the volume, -4 and -2 lower it.
                        if (keyCode == -3 || keyCode == -1) {
                            soundPlayer.adjustVolume(1);
                            break;
                        } else if (keyCode == -4 || keyCode == -2) {
                            soundPlayer.adjustVolume(-1);
                            break;
                        }
                        break;
                    case 3:
                        if (keyCode == -7) {
                            if (battleFlag == 1) {
                                scene.paint(graphics);
                                openGameMenu();
                            } else {
                                openMainMenu();
                            }
                            break;
                        }
                        // Any direction toggles between the two help pages and clears the lines so
                        // paint splits the other text.
                        if (keyCode == -3 || keyCode == -1
                                || keyCode == -4 || keyCode == -2) {
                            this.menuLabels = null;
                            category = (byte) (category ^ 1);
                            break;
                        }
                        break;
                    case 4:
                        if (keyCode == -7) {
                            openMainMenu();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 100:
                if (keyCode == -7) {
                    resumeFromPause();
                }
                break;
            case SHOP_STATE:
                handleKey2();
                break;
            default:
                break;
        }
    }

    protected final void keyReleased(int i) {
        clearKeyDown();
    }

    void openMainMenu() {
        // Resets everything the title menu reads; frameCount 0 restarts the cover scroll.
        screenState = 60;
        subState = 0;
        this.menuReady = false;
        frameCount = 0;
        category = 0;
        listRow = 0;
        menuLabels = null;
        menuLabels = new String[]{"更多游戏", "旧的回忆", "新的历程", "设  置", "帮  助",  "关  于", "退  出"};
        // The scene's images and the battle backgrounds are released, then the scene, heroes and
        // ending picture references are dropped.
        releaseSceneResources();
        scene = null;
        heroes = null;
        backgroundImage = null;
        gameImageWrapper = (GameImage)null;
        coverImages = null;
        coverImages = new Image[2];
        effectImages = (Image[])null;
        // Covers load after the other images are released; paint scrolls cover 1 over cover 0.
        coverImages[1] = loadImageFromPath("/pic/fengmian1.png");
        coverImages[0] = loadImageFromPath("/pic/fengmian0.png");
        soundPlayer.play(1);
    }

    void openHelp(int origin) {
        // Slot 0 of iconImages holds the current full-screen background; menu pages use 12.png,
        // and drawBackground reloads 0.png only when the slot is null.
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        battleFlag = (byte) origin;
        screenState = 60;
        subState = 3;
        category = 0;
        menuLabels = null;
    }

    void openSoundSettings(int origin) {
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        // The two volume images exist only while this page is open; leaving sets soundIcons to
        // null.
        soundIcons = new Image[2];
        int i2 = 0;
        while (i2 < soundIcons.length) {
            soundIcons[i2] = loadImageFromPath("/pic/sound/" + i2 + ".png");
            i2++;
        }
        battleFlag = (byte) origin;
        screenState = 60;
        subState = 2;
        soundPlayer.play(1);
    }

    void openAbout() {
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        // battleFlag takes screenState cut to a byte; handleKeyInput returns from this page only
        // to the main menu.
        battleFlag = (byte) screenState;
        screenState = 60;
        subState = 4;
    }

    void openMonsterBook(int origin) {
        battleFlag = (byte) origin;
        // Mode -16 shows the monster book on screen 30, starting at page 0.
        mode = -16;
        category = 0;
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        // The first page's description is split into lines of nine characters, which render draws
        // under the portrait.
        splitText(monsterTexts[category][1], 9);
    }


    void openGameMenu() {
        soundPlayer.play(0);
        // Clears any message timer so it does not cover the menu.
        messageTimer = 0;
        listRow = 0;
        category = 0;
        battleFlag = 0;
        tradeStep = 0;
        // Seven entries in the order handleGameMenu switches on.
        this.menuLabels = new String[]{"购买道具", "继续游戏", "帮    助", "设    置", "回主菜单", "保    存", "读    取"};
        mode = 99;
        screenState = 30;
    }

    void openStatusMenu() {
        // The portraits and old background are dropped and collected before the status background
        // loads.
        bigHeadImages = null;
        iconImages[0] = null;
        System.gc();
        iconImages[0] = loadImageFromPath("/pic/interface1/0.png");
        messageTimer = 0;
        menuLabels = new String[]{"装备", "道具", "魔法"};
        // From the map, or with no hero chosen, the first hero is shown.
        if (mode == -10 || selected == null) {
            selected = heroes[0];
        }
        mode = 98;
    }

    void returnToMap() {
        menuLabels = null;
        listRow = 0;
        category = 0;
        scrollOffset = 0;
        tradeStep = 0;
        battleFlag = 0;
        screenState = 30;
        // Mode -10 draws and updates the map scene.
        mode = -10;
        battleLoadStep = 0;
        // Keeps frame 0 of each member, which the map and status screens use, and frees the other
        // battle frames.
        releaseBattleImages();
        bigHeadImages = null;
        gameMenuCursor.reset();
        soundPlayer.play(4);
    }

    void startFadeToMap() {
        frameCount = 0;
        confirmChoice = -1;
        // Mode -11 fills the screen for four frames before tick returns to the map.
        mode = -11;
    }

    void openItemUseMenu(int i, int i2) {
        battleFlag = (byte) i2;
        // Picks the category and puts the cursor on its first owned item.
        selectCategory(i);
        mode = -25;
        confirmChoice = -1;
        // The item menu's hero cards need the portraits that openStatusMenu dropped.
        loadBigHeads();
    }

    void openSellMenu(int i) {
        tradeStep = 0;
        selectCategory(i);
        // Mode 17 is the sell list, run by handleSellMenu.
        mode = 17;
        confirmChoice = -1;
    }

    public void startEnding(int gameWindowId) {
        try {
            soundPlayer.play(1);
            // Mode 50 is the credits: tick scrolls the picture and render draws it with the text.
            mode = 50;
            effectImages = (Image[])null;
            // Scene images and the game tables are released before the ending pictures load.
            scene.releaseAll();
            clearData();
            Image[] tmpImages = new Image[3];
            for (int k = 0; k<3; k++){
                tmpImages[k] = loadImageFromPath("/pic/gamewin/" + k + ".png");
            }
            // Rows per ending id {background number, buffer width, buffer height}.
            short[][] compObj = new short[][]{{2, 22, 40}, {1, 48, 40}, {1, 58, 44}};
            // Per ending, pieces {image index, x, y} pasted into the buffer; ending 3 uses four
            // pieces.
            byte[][][] tmpPosArray = new byte[][][]{{{0, 0, 0}}, {{0, 0, 1}, {1, 20, 1}}, {new byte[]{2, 19, 0}, {0, 0, 2}, {1, 40, 2}, new byte[]{2, 19, 0}}};
            // Ending ids are 1 to 3; they index the tables above from 0.
            int k = gameWindowId - 1;
            backgroundImage = loadImageFromPath("/pic/gamewin/0" + compObj[k][0] + ".png");
            Image buffer = ImageUtil.createBlankImage(compObj[k][1], compObj[k][2], 0 );
            Graphics bufferGraphics = buffer.getGraphics();
            bufferGraphics.setClip(0, 0, 300, 300);
            for (int piece = 0; piece<tmpPosArray[k].length; piece++){
                bufferGraphics.drawImage(tmpImages[tmpPosArray[k][piece][0]], tmpPosArray[k][piece][1], tmpPosArray[k][piece][2], Graphics.LEFT|Graphics.TOP);
            }
            // The composed picture is wrapped so setPercent can change how much of it shows.
            gameImageWrapper = new GameImage(buffer);
            if (gameWindowId == 3) {
                // The story text for the ending goes into the scene's text lines, nine characters
                // per line.
                scene.splitText("宁采臣自此放弃了仕途之梦，和二位女子隐居山林，过着清幽的生活。", 9);
            }else if (gameWindowId == 2) {
                scene.splitText("怀着对小倩的无限思念，宁采臣携小青游荡世间，执着地寻找着转世投胎的小倩。没有人知道他们凭借什么在找寻，又有没有找到..", 9);
            }else if (gameWindowId == 1) {
                scene.splitText("孑然一身的宁采臣继续踏上了他的上京之路，等待他的是无尽的思念，还是不可逆转的遗忘。", 9);
            }
            // The picture starts with its bottom at y 180 and rises to 97 while tick runs.
            frameCount = 0;
            hpPercent = 100;
            msgY = 180;
            columnX = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void releaseSceneResources(){
        // The scene may be null when the menu opens before any game was loaded.
        if (scene!=null){
            scene.releaseAll();
        }
        backgroundImages = null;
        System.gc();

    }
    void startGameFromMenu() {
        // Operation 3 closes and deletes the store; the next accessSave recreates and seeds it, so
        // loading then reads defaults.
        accessSave(0, null, 3);
        startLoadingGame();
    }

    void startLoadingGame() {
        // Screen 40 performs the load on the next frame of run.
        screenState = 40;
        frameCount = 0;
    }

    void saveAllProgress(){
        // Scene first, then party (record 5), then inventory (record 4).
        this.scene.saveAll();
        saveParty();
        saveInventory();
    }

    public void tick() {
        switch (mode) {
        case -11:
            // The fade lasts four frames, counted from startFadeToMap.
            if (frameCount >= 4) {
                returnToMap();
            }
            break;
        case 50:
            // credits: scroll the picture upwards every second frame
            if (frameCount % 2 == 0) {
                msgY--;
                msgY = max(msgY, 97);
                gameImageWrapper.setPercent(hpPercent);
            }
            // After 224 frames a -6 press is faked, which processInput's mode 50 turns into a
            // return to the main menu.
            if (frameCount > 224) {
                keyPressed( -6);
            }
            break;
        case -10:
            // The map scene updates once per frame.
            scene.updateFrame();
            break;
        case 100:
            // render resets frameCount on each paint of mode 100, so it reads 1 here right after
            // the saved notice has been drawn once.
            if (frameCount == 1) {
                saveAllProgress();
                frameCount = 0;
                returnToMap();
            }
            break;
        case 5:
            // The wait mode lets two frames pass before the next unit acts.
            if (frameCount == 2) {
                nextTurn();
            }
            break;
        case -30:

            if (battleLoadStep == 1) {
                // Moving battleLoadStep on to 2 at once means the sound and the LoaderThread start only
                // once per transition, not on every tick.
                battleLoadStep = 2;
                // battleKind -1 (set by setScriptedBattle) picks sound 2; any other value picks sound 3.
                if (battleKind == -1) {
                    soundPlayer.play(2);
                } else {
                    soundPlayer.play(3);
                }
                new LoaderThread(this, 1);
            }
            break;
        default:
            break;
        }
    }

    void fillBackground(int color) {
        super.graphics.setColor(color);
        // Fills the whole 176 by 204 screen.
        super.graphics.fillRect(0, 0, 176, 204);
    }

    void drawGameMenu() {
        int top = 22;
        // Entries are 20 px apart.
        limitB = 20;
        drawMirroredFrame(88, top, 120, 175);
        super.graphics.setColor(0x392820);
        for (int i = 0; i < menuLabels.length; i++) {
            drawButton(menuLabels[i], 88, top + 20 + i * limitB, 4,
                       i == gameMenuCursor.index);
        }
        drawBottomBar(0, 204, 176);

        // The load confirmation: answer 0 highlights the first button and loads, answer 1 the
        // second.
        if (confirmChoice != -1) {
            int x = 32;
            int y = 0x78;
            int btnY = y + 30;
            drawPanel(x, y, 108, 55, 0);
            super.graphics.drawString("\u8981\u8bfb\u53d6\u5417\uff1f",
                             + x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
            drawButton("\u662f", x + 60, btnY, 1,
                       confirmChoice == 0);
            drawButton("\u5426", x + 90, btnY, 1,
                       confirmChoice == 1);
        }
    }

    private void setHighlightColor(boolean on) {
        // Black for the highlighted or allowed row, brown otherwise.
        if (on) {
            super.graphics.setColor(0);
        } else {
            super.graphics.setColor(0x442211);
        }
    }

    void drawCoins(int x, int y, int color) {
        // The coin total goes 22 px right of the icon.
        super.graphics.drawImage(digitImages[16], x, y, Graphics.TOP | Graphics.LEFT);
        super.graphics.setColor(color);
        super.graphics.drawString(String.valueOf(coins), x + 22,
                                  y - 1, Graphics.TOP | Graphics.LEFT);
    }

    void drawStats() {
        int labelX = 90;
        int valueX = 110;
        int startY = 0x5;
        int rowH = 18;
        super.graphics.setColor(0x392820);
        // Labels first, then the five values in the same order; the hp and mp bars go 16 px under
        // their values.
        for (int i = 0; i < 5; i++) {
            super.graphics.drawString(labels[i], labelX, startY + rowH * i,
                                      Graphics.LEFT | Graphics.TOP);
        }
        super.graphics.drawString(String.valueOf(selected.hp), valueX,
                                  startY, Graphics.LEFT | Graphics.TOP);
        super.graphics.drawString(String.valueOf(selected.mp), valueX,
                                  startY + rowH, Graphics.LEFT | Graphics.TOP);
        super.graphics.drawString(String.valueOf(selected.attack), valueX,
                                  startY + rowH * 2, Graphics.LEFT | Graphics.TOP);
        super.graphics.drawString(String.valueOf(selected.defense),
                                  valueX,
                                  startY + rowH * 3, Graphics.LEFT | Graphics.TOP);
        super.graphics.drawString(String.valueOf(selected.speed),
                                  valueX,
                                  startY + rowH * 4, Graphics.LEFT | Graphics.TOP);
        drawBar(valueX,
                          + startY + 16,
                          selected.hp,
                          selected.maxHp, 0, 40);
        drawBar(valueX,
                          startY + rowH + 16,
                          selected.mp,
                          selected.maxMp, 1, 40);
    }

    void drawStatusScreen() {
        drawBackground();
        drawHeroInfo();
        drawStats();
        drawEquipSlots();
        // Three menu buttons 29 px apart, highlighted by statusMenuCursor.
        for (int i = 0; i < 3; i++) {
            drawButton(menuLabels[i], 27, 103 + i * 29, 2,
                       statusMenuCursor.index == i);
        }
        drawBottomBar(0, 204, 176);
    }

    private void drawHeroInfo() {
        // Arrows around the portrait only when there is more than one hero to switch to.
        if (heroes.length > 1) {
            drawSymmetricPair(44, 0x1e, 20);
        }

        super.graphics.setColor(0xad8b62);
        super.graphics.drawString(attrNames[selected.attribute], 73,
                                   22, Graphics.BOTTOM | Graphics.HCENTER);
        super.graphics.setColor(0x392820);

        super.graphics.drawImage(selected.frames[0], 44,
                                   0x3a, Graphics.BOTTOM | Graphics.HCENTER);
        super.graphics.drawString(selected.name, 6,
                                   75,
                                   Graphics.BOTTOM | Graphics.LEFT);
        // drawn again one pixel off as a shadow
        super.graphics.drawString(attrNames[selected.attribute],
                                  74,
                                  23, Graphics.BOTTOM | Graphics.HCENTER);
        super.graphics.drawString(selected.level +
                                  "\u7ea7",
                                  82,
                                  75,
                                  Graphics.BOTTOM | Graphics.RIGHT);

        drawCoins(8, 78, 0x392820);
        // Exp bar of expPool against the cost of the next level; at level 3 that cost is 4 * 150 -
        // 50 = 550.
        drawThinBar(10, 93, selected.expPool,
                          getLevelCost(selected), 1, 70);
    }

    private void drawSymmetricPair(int centerX, int y, int offset) {
        // The image ends offset px left of centreX and its mirror starts offset px right of it.
        super.graphics.drawImage(iconImages[11],
                                  centerX - offset, y, Graphics.RIGHT | Graphics.VCENTER);

        // mirrored copy on the right side
        super.graphicsHelper.drawTransformed(iconImages[11],
                          + centerX + offset,
                          + y,
                          Graphics.LEFT | Graphics.VCENTER, Sprite.TRANS_MIRROR);
    }

    private void drawEquipSlots() {
        super.graphics.setColor(0x392820);
        limitB = 20;
        columnX = 51;
        countA = 100;
        // Four slots 20 px apart from y 101; a slot is highlighted only in mode 19.
        for (int i = 0; i < 4; i++) {
            drawListItem(selected.equip[i],
                             + columnX + 20,
                             + countA + i * limitB + 1,
                             + 4, mode == 19 && equipSlotCursor.index == i);

        }
        drawBottomBar(0, 204, 176);
    }

    private void drawListItem(int index, int x, int y, int cells, boolean selectedFlag) {
        super.graphics.setColor(0x392820);
        // The label goes 22 px right of the icon.
        drawLabel(getItemName(index),
                     x + 22, y + 2, cells, selectedFlag);
        // A negative index still draws its label but no icon. A non-negative index must be inside
        // itemIcons.
        if (index >= 0) {
            super.graphics.drawImage(itemIcons[index], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void handleEquipSlotKeys() {
        // Confirm opens the owned items for the chosen slot; other keys switch hero left and right
        // and move the slot cursor.
        if (keyCode == KEY_NUM5 || keyCode == -6) {
            buildEquipList(equipSlotCursor.index);
        } else if (keyCode == -7) {
            openStatusMenu();
        } else {
            // Moving restarts the description scroll.
            resetScrollText();
            shiftSelectedHero(keyCode, 0);
            equipSlotCursor.onKey(keyCode);
        }
    }

    private void drawUnitSprite(Unit unit, int frame, int shiftX) {
        // The shadow is 6 px narrower than the
        // frame and centred under it. A 40 px frame gives a 34 px by 5 px ellipse from x - 17 to x
        // + 17, starting 3 px above the feet.
        int w = unit.frames[frame].getWidth() - 6;
        // shadow ellipse under the unit
        super.graphics.setColor(0x401129);
        super.graphics.fillArc(unit.posX + shiftX -
                                   (w >> 1), unit.posY - 3, w, 5,
                                   0, 360);
        super.graphics.drawImage(unit.frames[frame],
                                  unit.posX + shiftX, unit.posY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void render() {
        updateShake();
        resetTranslate();
        switch (mode) {
        // Command choice: the menu panel appears after 14 frames, and leader follows the chooser
        // so the party row slides to that hero.
        case -70:
            drawCommandPhase();
            leader = selected;
            if (frameCount > 14) {
                drawMenuPanel(battleCursor.column, battleCursor.index);
            }
            break;
        case -30: {
            // wipe transition: black stripes slide in from both sides
            int stripeStep = 8;
            // Stripe height 6; each pass draws a left strip and a right strip 6 px lower, so 17
            // pairs fill 204 px.
            limitB = 6;
            super.graphics.setColor(0);
            int speed = 25;
            int stripeY = 0;
            int stripe = 0;
            // Left strips end at -176 + 25 * frameCount + 8 * stripe, right strips start at 176 +
            // 8 * stripe - 25 * frameCount, so lower stripes close in later.
            while (stripeY < 204) {
                super.graphics.fillRect(-176, stripeY,
                                        frameCount * speed + stripe * stripeStep, limitB);
                super.graphics.fillRect(176 + stripe * stripeStep - frameCount * speed,
                                        stripeY + limitB, 176, limitB);
                stripeY += 2 * limitB;
                stripe++;
            }
            // The wipe finishes on stripeStep (8), not on speed (25): 176 - frameCount * 8 goes
            // negative at frameCount 23, long after the stripes cover the screen. It only counts
            // while battleLoadStep is 3, and setting battleLoadStep to 1 lets tick() start the loader on its next
            // call.
            if (battleLoadStep == 3 && 176 - frameCount * stripeStep < 0) {
                enterBattleMenu();
                battleLoadStep = 1;
                frameCount = 0;
            }
            break;
        }
        case -25:
            // After a pause the status screen under the item menu is redrawn once, except during a
            // battle.
            if (redrawAfterPause && battleFlag != 1) {
                drawStatusScreen();
                redrawAfterPause = false;
            }

            drawItemMenu();
            break;
        case -16:
            // The page index maps to a monster row and image.
            int idx = indexMap[category];

            drawBackground();
            if (cachedImages == null) {
                cachedImages = new Image[30];
            }
            // The portrait for a page loads on first view and stays cached until the page changes.
            if (cachedImages[idx << 1] == null) {
                cachedImages[idx << 1] = loadMonsterFrame(idx << 1);
            }
            // Arrows span the name at 16 px per character, plus a wobble of 0 to 3 px.
            drawSymmetricPair(88, 97,
                            ( (monsterTexts[idx][0].length() * 16) / 2) + 3 +
                            frameCount % 4);
            super.graphics.drawImage(cachedImages[idx << 1],
                                      88, 0x46,
                                      Graphics.BOTTOM | Graphics.HCENTER);
            super.graphics.setColor(0x392820);
            super.graphics.drawString(monsterTexts[idx][0], 88,
                                      0x52, Graphics.TOP | Graphics.HCENTER);
            super.graphics.drawString(monsterTexts[idx][2] +
                                      "\u5c5e\u6027",
                                      88, 0x64, Graphics.TOP | Graphics.HCENTER);
            if (menuLabels != null) {
                for (int i = 0; i < menuLabels.length; i++) {

                    super.graphics.drawString(menuLabels[i], 19, 130 + i * 18, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The indicator shows page category + 1 out of the number of monsterTexts rows.
            super.graphics.drawString(category + 1 + "/" + monsterTexts.length,
                                      88,
                                      0xb1, Graphics.TOP | Graphics.HCENTER);
            drawLeftCap(0, 204, 176);
            break;
        case -11:
            super.graphicsHelper.setArgbColor(1345532723);
            super.graphics.fillRect(0, 0, 176, 204);
            break;
        case -10:
            scene.paint(super.graphics);
            break;
        case 2:
            // Damage step: numbers rise 2 px per frame while the acting unit keeps its attack
            // frame.
            drawBattleBackdrop();

            for (int i = 0; i < combatants.length; i++) {
                if (combatants[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawUnitSprite(combatants[i],
                                           combatants[i].attackFrame(),
                                            -30 * combatants[i].side);
                    } else {
                        drawUnitSprite(combatants[i], 0, 0);
                    }
                }
            }
            drawUnitOverlays();
            drawDamageNumbers(frameCount);

            // After five frames the pending amounts are applied; any unit left dying (state 6)
            // sends the battle to mode 3, otherwise to mode 5.
            if (frameCount > 5) {
                updateUnits();
                int dying = 0;
                for (int i = 0; i < combatants.length; i++) {
                    if (combatants[i].state == 6) {
                        dying++;
                    }
                }
                if (dying > 0) {
                    mode = 3;
                } else {
                    mode = 5;
                }
                frameCount = 0;
                bandShrink = 0;
            }

            break;
        case 3:
            drawBattleBackdrop();
            for (int i = 0; i < combatants.length; i++) {
                if (combatants[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawUnitSprite(combatants[i],
                                           combatants[i].attackFrame(),
                                            -30 * combatants[i].side);
                    } else if (combatants[i].state == 6) {
                        // dying units blink
                        if (frameCount % 2 == 0) {
                            drawUnitSprite(combatants[i], 0, 0);
                        }
                    } else {
                        drawUnitSprite(combatants[i], 0, 0);
                    }
                }
            }
            drawUnitOverlays();
            // After seven frames dying units become down (state 3) and the wait mode 5 follows.
            if (frameCount > 6) {
                for (int i = 0; i < combatants.length; i++) {
                    if (combatants[i].state == 6) {
                        combatants[i].state = 3;
                    }
                }
                frameCount = 0;
                mode = 5;
            }
            break;
        case 4:
            drawBattleBackdrop();
            super.graphics.setColor(0xff0000);
            for (int i = 0; i < combatants.length; i++) {
                if (combatants[i].state != 3) {
                    // A hit unit (state -1) recoils 4 px toward its own side during frames 0 and
                    // 1.
                    if (combatants[i].state == -1) {
                        if (frameCount <= 1) {
                            drawUnitSprite(combatants[i],
                                               0,
                                               4 *
                                               combatants[i].side);
                        } else {
                            drawUnitSprite(combatants[i], 0, 0);
                        }
                    } else if (activeUnit.slot == i) {
                        drawUnitSprite(combatants[i],
                                           combatants[i].attackFrame(),
                                            -30 * combatants[i].side);
                    } else {
                        drawUnitSprite(combatants[i], 0, 0);
                    }
                    // A missed unit (state -2) shows the miss text rising 2 px per frame.
                    if (combatants[i].state == -2) {
                        super.graphics.setColor(0xffffff);
                        super.graphics.drawString("\u672a\u51fb\u4e2d",
                                                   + combatants[i].posX,
                                                   + combatants[i].posY -
                                                   combatants[i].halfHeight -
                                                   (frameCount << 1),
                                                   Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
            drawUnitOverlays();
            // At frame 4 the damage step takes over.
            if (frameCount > 3) {
                frameCount = 0;
                mode = 2;
            }
            break;
        case 5:
            // Wait step: every living unit stands still until tick calls nextTurn.
            drawBattleBackdrop();
            for (int i = 0; i < combatants.length; i++) {
                if (combatants[i].state != 3) {
                    drawUnitSprite(combatants[i], 0, 0);
                }
            }
            drawUnitOverlays();

            break;
        case 7:
            drawBattleBackdrop();
            for (int i = 0; i < combatants.length; i++) {
                if (combatants[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawMovingUnit(combatants
                                       [i]);
                    } else {
                        drawUnitSprite(combatants[i],
                                           0,
                                           0);
                    }
                }
            }
            drawUnitOverlays();
            // frameCount is not reset here. Mode -87 counts with battleEffectFrame instead.
            if (frameCount >= activeUnit.actionFrames.length) {
                if (activeUnit.action != 29) {
                    showMessage(activeUnit.name +
                                       " \u4f7f\u7528 " +
                                       getSkillName(activeUnit.
                            action), 2);
                }
                mode = -87;
            }
            break;
        case 19:
            // Equipment slot choice over the status screen.
            drawStatusScreen();
            drawEquipSlots();
            break;
        case -80:
            drawSkillPanel();
            break;
        case -87:
            // Effect step: background only, since the party row is drawn last.
            drawBattleBackground();

            // The darkening is drawn before units and effects, which appear over it.
            updateFlash();

            for (int i = 0; i < combatants.length; i++) {
                if (combatants[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawUnitSprite(combatants[i],
                                       combatants[i].attackFrame(),
                                       -30 * combatants[i].side);
                    } else {
                        drawUnitSprite(combatants[i], 0, 0);
                    }
                }
            }
            drawUnitOverlays();
            drawEffects(drawQueue);
            // With effectLength 1 and battleEffectFrame starting at 0, this mode lasts two paints before moving
            // to mode 4.
            battleEffectFrame++;
            if (battleEffectFrame > effectLength) {
                mode = 4;
                flashFrames = -1;
                frameCount = 0;
            }
            updateShake();
            // The party row is drawn after the effects, so effects cannot cover it.
            drawPartyRow();
            break;
        case -83:
            // Target choice: the chooser stands 30 px forward and markers show the current
            // targets.
            drawBattleBackdrop();
            drawUnitMarkers();
            for (int i = 0; i < combatants.length; i++) {
                if (combatants[i].state != 3) {
                    if (selected.slot == i) {
                        drawUnitSprite(combatants[i], 0, -30);
                    } else {
                        drawUnitSprite(combatants[i], 0, 0);
                    }
                }
            }
            drawUnitOverlays();
            // For an ally-targeted action the party row slides to the target.
            if (getActionType(selected.action) == 1) {
                leader = combatants[selected.target];
            }
            break;
        case 17:
            // Sell list over a black background.
            fillBackground(0);
            drawSellMenu();
            break;
        case 18:
            fillBackground(0);
            // Shop list over a black background.
            drawShop();
            break;
        case -15:
            pageTimer++;
            // Each page advances by itself after 60 frames, as if 5 were pressed.
            if (pageTimer > 60) {
                keyPressed(KEY_NUM5);
            }
            drawBattleResult();
            break;
        case 20:
            // List of owned equipment for the chosen slot.
            drawEquipScreen();
            break;
        case 50:
            if (super.graphics == null) {
                return;
            }
            int top = 97;
            // Maps the credits picture height onto a percentage. msgY 180 gives 100, msgY 97 gives
            // 0, msgY 138 gives 4100 / 83 = 49. The result then goes through max with 10.
            hpPercent = (msgY - top) * 100 / (180 - top);
            hpPercent = max(hpPercent, 10);
            // The picture is bottom-anchored at msgY and centred on x 84.
            super.graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            gameImageWrapper.draw(super.graphics,
                             84 - gameImageWrapper.width / 2,
                             msgY - gameImageWrapper.height);
            // scrolling credit lines with a magenta shadow
            if (frameCount < 204) {
                int base = 204 - frameCount;
                for (int i = 0; i < scene.textLines.length; i++) {
                    if (base + i * 20 > 20 &&
                        base + i * 20 < 174) {
                        super.graphics.setColor(0xff00ff);
                        super.graphics.drawString(scene.textLines[i],
                                                   15,
                                                   base +
                                                   i * 20 - 1,
                                                   Graphics.TOP | Graphics.LEFT);
                        super.graphics.setColor(0xffffff);
                        super.graphics.drawString(scene.textLines[i],
                                                   16,
                                                   base + i * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            break;
        case 51:
            // A nearly transparent fill each frame darkens the defeat screen bit by bit; the text
            // appears after 20 frames.
            super.graphicsHelper.setArgbColor(83886080);
            super.graphics.fillRect(0, 0, 176, 204);
            if (frameCount > 20) {
                super.graphics.setColor(0xffffff);
                super.graphics.drawString("\u5927\u4fa0\uff0c\u91cd\u65b0\u6765\u8fc7\u5427!",
                                           88, 0x66,
                                           Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;
        case 98:
            // Status menu drawn over the map scene.
            scene.paint(super.graphics);

            drawStatusScreen();
            break;
        case 99:
            drawGameMenu();
            break;
        case 100:
            scene.paint(super.graphics);
            // frameCount is reset on every paint so tick sees 1 right after this paint and saves.
            frameCount = 0;
            showMessage("\u5b58\u50a8\u5b8c\u6bd5", 0);
            break;
        default:
            break;
        }
    }

    private void drawCommandPhase() {
        drawBattleBackdrop();
        for (int i = 0; i < combatants.length; i++) {
            if (combatants[i].state != 3) {
                if (selected.slot == i) {
                    // The chooser slides out 15 px per frame for frames 0 and 1, then stays 30 px
                    // forward.
                    if (frameCount <= 1) {
                        drawUnitSprite(combatants[i], 0, -15 * frameCount);
                    } else {
                        drawUnitSprite(combatants[i], 0, -30 * combatants[i].side);
                    }
                } else {
                    drawUnitSprite(combatants[i], 0, 0);
                }
            }
        }
        drawUnitOverlays();
    }

    void drawMovingUnit(Unit unit) {
        // Plays the action's frame sequence while stepping forward 0, 15, then 30 px toward the
        // other side.
        drawUnitSprite(unit, unit.frameAt(frameCount), Math.min(frameCount, 2) * ( -15 * unit.side));
    }

    void setSleepDelay(int sleepDelay) {
        this.sleepDelay = sleepDelay;
    }

    void skipToFrame(int frame) {
        // Jumps the clock to 49 once the given frame is reached.
        if (frameCount >= frame) {
            frameCount = 49;
        }
    }

    void setRandomBattle() {
        battleKind = 1;
    }

    void setScriptedBattle() {
        battleKind = -1;
    }

    void initBattleUnits() {
        mapEffectFrame = -1;
        // The round counter starts at 1, which the first scripted lines check.
        roundCount = 1;
        createMonsterUnits();
        // heroes first, then monsters
        combatants = new Unit[monsters.length + heroes.length];
        int i = 0;
        int h = 0;
        for (; i < heroes.length; i++,h++) {
            combatants[i] = heroes[h];
        }
        int a = 0;
        for (; i < combatants.length; i++,a++) {
            combatants[i] = monsters[a];
        }

        // Slots are positions in combatants, used by every target field.
        for (int k = 0; k < combatants.length; k++) {
            combatants[k].slot = (byte) k;
        }
        // A monster's partyIndex is its position in monsters, which the target search in
        // processInput steps through.
        for (int k = 0; k < monsters.length; k++) {
            monsters[k].partyIndex = (byte) k;
        }
    }

    // builds a copy of the animation frames with the second value negated
    private void buildMirroredFrames() {
        mirroredFrames = new byte[animFrames.length][][][];
        for (byte b1 = 0; b1 < animFrames.length; b1++) {
            mirroredFrames[b1] = new byte[animFrames[b1].length][][];
            for (byte b2 = 0; b2 < animFrames[b1].length; b2++) {
                mirroredFrames[b1][b2] = new byte[animFrames[b1][
                        b2].length][];
                for (byte b3 = 0; b3 < animFrames[b1][b2].length; b3++) {
                    // Each layer is copied as three bytes {image, -x, y}, so every stored layer
                    // needs at least three entries.
                    mirroredFrames[b1][b2][b3] = new byte[3];
                    mirroredFrames[b1][b2][b3][0] = animFrames[b1][b2][b3][0];
                    mirroredFrames[b1][b2][b3][1] = (byte) -animFrames[b1][b2][b3][1];
                    mirroredFrames[b1][b2][b3][2] = animFrames[b1][b2][b3][2];
                }
            }

        }
    }

    void collectPlayerUnits() {
        // The first pass counts joined members so heroes has exactly that length.
        byte count = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].inParty) {
                count++;
            }
        }
        heroes = null;
        heroes = new Unit[count];
        int k = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].inParty) {
                heroes[k] = party[i];
                k++;
            }
        }
        // partyIndex is renumbered to the position among joined heroes, not the party slot.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].partyIndex = (byte) i;
        }
    }

	/**
	 * Builds one Unit per monsterPlan row from monsterStats. Each monsterStats row needs at
	 * least 10 entries; every entry from index 10 on becomes a skill.
	 */
	void createMonsterUnits() {
		short[][] positions = new short[3][2];
		// The copy is shallow, so each row is shared with leftSlots. Reassigning a slot
		// below changes only this local array.
		System.arraycopy(leftSlots, 0, positions, 0,
				leftSlots.length);
		// A lone monster stands in the middle slot.
		if (monsterPlan.length == 1) {
			positions[0] = positions[1];
		}
		monsters = new Unit[monsterPlan.length];
		for (int index = 0; index < monsterPlan.length; index++) {
			// Columns read below: [0] sprite, [1] attack, [2] defense, [3] speed, [4] hp, [5]
			// level, [6] max mp, [7] exp reward, [8] and [9] growth.
			short[] attrs = monsterStats[monsterPlan[index][0]];
			monsters[index] = new Unit();
			monsters[index].side = -1;
			monsters[index].posX = positions[index][0];
			monsters[index].posY = positions[index][1];
			monsters[index].spriteIndex = (byte) attrs[0];
			// Monsters get two thirds of the stored attack: 90 becomes 60.
			monsters[index].attack = (short) (attrs[1] * 2 / 3);
			monsters[index].defense = attrs[2];
			monsters[index].speed = attrs[3];

			// Monsters start at full hp.
			monsters[index].hp = monsters[index].maxHp = attrs[4];
			monsters[index].level = (byte) attrs[5];
			monsters[index].maxMp = attrs[6];
			monsters[index].setExpReward(attrs[7]);
			monsters[index].growth[0] = (byte) attrs[8];
			monsters[index].growth[1] = (byte) attrs[9];
			// Skill values are copied from index 10 on, so a row of exactly 10 entries leaves no
			// skills.
			monsters[index].skills = new short[attrs.length - 10];
			System.arraycopy(attrs, 10, monsters[index].skills, 0,
					monsters[index].skills.length);

			switch (monsterPlan[index][0]) {

			case 0:
				// Kind 0 sets unwinnableBattle, which makes updateUnits refill monsters[0] to full hp and reset
				// its state on every update.
				this.unwinnableBattle = true;
				// A status[1] of -1 makes the unit immune to status effects (see
				// setStatusEffect).
				monsters[index].status[1] = -1;

				break;
			case 7:
			case 4:
				monsters[index].status[1] = -1;
				break;
			}

			// Kinds share monsterTexts rows in pairs, e.g. kinds 4 and 5 both read row 2.
			monsters[index].name = monsterTexts[monsters[index].spriteIndex / 2][0];

		}
	}

	private void runBattleTurn() {// 武将攻撃
		// Only combatants marked hit (-1) or as ally targets (4) are affected; rollTargetHits has
		// already turned state 5 into -1 or -2.
		for (int i = 0; i < this.combatants.length; i++) {
			if (this.combatants[i].state != -1
					&& this.combatants[i].state != 4) {
				continue;
			}
			// Action 26 is the normal attack.
			if (this.activeUnit.action == 26) {
				// 普通攻撃
				this.combatants[i].pendingDamage = calcAttackDamage(i);

			} else if (this.activeUnit.action >= 0
					&& this.activeUnit.action <= 25) {
				// 招式
				int damage = 0;

				// Proficiency of the skill being used; status skills hit with 33% plus a tenth of
				// it, so 50 gives 38%. The roll is made once per target.
				short skillLevel = activeUnit.skills[activeUnit.action];
				boolean hit = chance(33 + skillLevel / 10);

				// Side 1 uses its own level; any other side uses party[1]'s level.
				int multiplier = activeUnit.side == 1 ? activeUnit.level
						: party[1].level;

				// Formulas use multiplier and skillLevel; skill 1 with multiplier 20 and
				// skillLevel 60 gives 300 + 20 * 60 / 10 = 420. Buff skills leave damage at 0, so
				// the scaling below is skipped for them.
				switch (activeUnit.action) {
				case 0:
					damage = multiplier * 5 + 30;
					break;
				case 1:
					damage = 300 + multiplier * skillLevel / 10;
					break;
				case 2:
					// Defense buff for three rounds; multiplier 20 and skillLevel 60 give 21 * 60
					// / 20 + 10 = 73.
					combatants[i].defenseBuff[0] = (short) ((multiplier + 1) * skillLevel / 20 + 10);
					combatants[i].defenseBuff[1] = 3;
					break;
				case 3:
					damage = 200 + multiplier * skillLevel / 10;
					break;
				case 4:
					damage = 200;
					break;
				case 5:
					damage = 100 + multiplier * skillLevel / 10;
					break;
				case 6:
					// Same formula as skill 2 with the sign flipped, lowering the target's
					// defense.
					combatants[i].defenseBuff[0] = (short) -((multiplier + 1) * skillLevel / 20 + 10);
					combatants[i].defenseBuff[1] = 3;
					break;
				case 7:
					damage = 2 * multiplier * skillLevel / 5;
					break;
				case 8:
					// Negative damage heals, since updateUnits subtracts pendingDamage; multiplier
					// 10 and skillLevel 80 give -185 * 80 / 80 = -185, a heal of 185.
					damage = -(15 * multiplier + 35) * skillLevel / 80;
					break;
				case 9:
					damage = -(6 * multiplier + 14) * skillLevel / 60;
					break;
				case 10:
					damage = 100 + skillLevel * multiplier / 10;
					break;
				case 11:
					damage =  60 + skillLevel * multiplier / 30;
					break;
				case 12:
					damage = 300;
					break;
				case 13:
					// Raises the target's attack by a fifth of its own attack for three rounds.
					combatants[i].attackBuff[0] = (short) (combatants[i].attack / 5);
					combatants[i].attackBuff[1] = 3;
					break;
				case 14:
					damage =25+ 2 * multiplier *  skillLevel / 15;
					break;
				case 15:
					damage =50+  multiplier * skillLevel / 5;
					break;
				case 16:
					damage = 150;
					break;
				case 17:
					// Lowers the target's attack by (multiplier + 1) * skillLevel / 20 + 5 for
					// three rounds.
					combatants[i].attackBuff[0] = (short) -((multiplier + 1)
							* skillLevel / 20 + 5);
					combatants[i].attackBuff[1] = 3;
					break;
				case 18:
					damage = 50+ multiplier * skillLevel / 30;
					break;
				case 19:
					damage = 50+  multiplier * skillLevel / 15;
					break;
				case 20:
					// Status skills apply only if the hit roll succeeded; otherwise the target
					// shows a miss.
					if (hit) {
						this.setStatusEffect(this.combatants[i], 5, 3);
					} else {
						this.combatants[i].state = -2;
					}

					break;
				case 21:
					// Type 0 with duration 0 clears the status, since drawUnitOverlays only shows a
					// nonzero effect[0].
					this.setStatusEffect(this.combatants[i], 0, 0);
					break;
				case 22:
					if (hit) {
						this.setStatusEffect(this.combatants[i], 1, 3);
					} else {
						this.combatants[i].state = -2;
					}
					break;
				case 23:
					if (hit) {
						this.setStatusEffect(this.combatants[i], 2, 3);
					} else {
						this.combatants[i].state = -2;
					}
					break;
				case 24:
					if (hit) {
						this.setStatusEffect(this.combatants[i], 3, 3);
					} else {
						this.combatants[i].state = -2;
					}
					break;
				case 25:
					if (hit) {
						this.setStatusEffect(this.combatants[i], 4, 3);
					} else {
						this.combatants[i].state = -2;
					}
					break;
				default:
					break;
				}
				if (damage != 0) {
					// Monsters keep only the sign of the formula: attack 100 with a roll of 3
					// gives 100 * 13 / 10 = 130 damage, or -130 for a heal.
					if (activeUnit.side == -1) {
						damage = (short) (activeUnit.attack * (randomInt(5) + 10)
								/ 10 * (damage / Math.abs(damage)));
					}
					// A positive attacker attackBuff[0] raises the amount by half and a negative one
					// halves it. A positive target defenseBuff[0] has the opposite effect. This runs
					// before element and random scaling.
					if (activeUnit.attackBuff[1] != 0) {
						if (activeUnit.attackBuff[0] > 0) {
							damage = damage * 3 / 2;
						} else if (activeUnit.attackBuff[0] < 0) {
							damage = damage / 2;
						}
					}
					if (combatants[i].defenseBuff[1] != 0) {
						if (combatants[i].defenseBuff[0] > 0) {
							damage = damage / 2;// 减伤
						} else if (combatants[i].defenseBuff[0] < 0) {
							damage = damage * 3 / 2;// 加伤
						}
					}
					// The element relation and the ±5% roll are applied last.
					this.combatants[i].pendingDamage = calcDamage(
							this.activeUnit.getElement(),
							this.combatants[i].getElement(), damage);
				}
			} else if (this.activeUnit.action == 28) {
				// The special command gives every marked target a random status 1 to 5 for three
				// rounds and damage of three times the user's max mp.
				this.setStatusEffect(this.combatants[i], randomInt(5) + 1, 3);
				this.combatants[i].pendingDamage = (short) (this.activeUnit.maxMp * 3);
			} else if (this.activeUnit.action == 29) {
				// 物品调用
				this.useItem(this.activeUnit.pendingItem, this.combatants[activeUnit.target]);
				// Clearing it keeps cleanUpBattle and moveSelection from returning the used item
				// to the bag.
				this.activeUnit.pendingItem = -1;
			}
		}

		if (this.activeUnit.side == 1) {
			if (this.activeUnit.action >= 0 && this.activeUnit.action <= 25) {
				// Heroes pay the skill's mp cost after it resolves, and each use raises that
				// skill's proficiency by 1 up to 100, so 99 becomes 100 and stays there.
				this.activeUnit.mp -= getSkillMpCost(this.activeUnit.action,
						this.activeUnit.level);
				this.activeUnit.skills[this.activeUnit.action]++;
				this.activeUnit.skills[this.activeUnit.action] = (short) min(
						this.activeUnit.skills[this.activeUnit.action],
						100);
			} else if (activeUnit.action == 28) {
				// The special command is spent for the rest of the battle and empties mp, so
				// updateEnabledCommands closes it again.
				specialUsed = true;
				this.activeUnit.mp = 0;
			}
		}

		handleTurn(2);

	}

	private void setStatusEffect(Unit target, int type, int turns) {

		// Wearing equipment 23 blocks status 3 and wearing 19 blocks status 4; the attempt then
		// shows as a miss.
		if (type == 3 && isEquipped(target, 23)) {
			target.state = -2;
			return;
		} else if (type == 4 && isEquipped(target, 19)) {
			target.state = -2;
			return;
		}

		// A status turn count of -1 marks an immune unit, which keeps its status unchanged.
		if (target.status[1] != -1) {
			target.status[0] = (byte) type;
			target.status[1] = (byte) turns;
		}

	}

	private void updateUnits() {
		for (int i = 0; i < this.combatants.length; i++) {
			// Down units (state 3) keep their values.
			if (this.combatants[i].state == 3) {
				continue;
			}
			combatants[i].hp -= combatants[i].pendingDamage;
			combatants[i].pendingDamage = 0;
			combatants[i].mp -= combatants[i].pendingMp;
			combatants[i].pendingMp = 0;
			// A unit brought to 0 hp or less becomes dying with 1 hp and no mp: hp 40 with 55
			// pending ends at -15, so it is set to state 6 and hp 1.
			if (combatants[i].hp <= 0) {
				combatants[i].state = 6;
				combatants[i].hp = 1;
				combatants[i].mp = 0;
			} else if (combatants[i].hp > combatants[i].maxHp) {
				combatants[i].hp = combatants[i].maxHp;
			}
			// Gains from items or heals cannot exceed the maxima.
			if (combatants[i].mp > combatants[i].maxMp) {
				combatants[i].mp = combatants[i].maxMp;
			}

		}

		if (this.unwinnableBattle) {
			this.monsters[0].hp = this.monsters[0].maxHp;
			this.monsters[0].state = 0;
		}
	}

	/**
	 * Uses only the first elementTable row matching {attacker element, defender element}. A relation
	 * of 1 gives x1.2 and -1 gives x0.8, e.g. 100 becomes 120 or 80. The result is then
	 * randomized.
	 */
	short calcDamage(int attackerElement, int targetElement, int damage) {

		int relation = 0;
		for (int index = 0; index < elementTable.length; index++) {
			if (attackerElement == elementTable[index][0]
					&& targetElement == elementTable[index][1]) {
				relation = elementTable[index][2];
				if (relation == 1) {
					damage = (damage * 12) / 10;
				} else if (relation == -1) {
					damage = (damage * 8) / 10;
				}
				break;
			}

		}

		// For example, 100 damage with relation 1 becomes 120, then 114 to 126 after the random
		// roll.
		return randomize(damage);

	}

	short calcAttackDamage(int i) {
		// Attack plus its buff minus defense plus its buff, at least 1, then ±5%: 120 against 80
		// gives 40, then 38 to 42.
		int damage = randomize(max(this.activeUnit.attack + this.activeUnit.attackBuff[0]
				- (this.combatants[i].defense + this.combatants[i].defenseBuff[0]), 1));

		if (activeUnit.side == 1) {
			// A chance equal to the attacker's level doubles the hit.
			if (chance(this.activeUnit.level)) {
				damage *= 2;
			}
			// A hero wearing item 24 gets back 5% of the damage dealt as healing, stored as
			// negative pendingDamage on itself.
			if (isEquipped(this.activeUnit, 24)) {
				activeUnit.pendingDamage = (short) -(damage * 5 / 100);
			}

		} else {
			// A monster's hit on a hero wearing item 24 is cut to 95%.
			if (isEquipped(this.combatants[activeUnit.target], 24)) {
				damage = damage * 95 / 100;
			}

		}

		// A hit never does less than 1 damage.
		return (short) max(damage, 1);

	}

	short randomize(int value) {
		// Scales by 95 to 105 percent: 200 becomes 190 to 210.
		return (short) ((value * (100 + randomInt(11) - 5)) / 100);
	}

	byte getSkillTab(int index) {
		// Column 0 of a skill row is its tab.
		return this.skillStats[index][0];
	}

	void drawRepeated(Image image, int x, int y) {
		// Draws the image in four stacked quarter-height bands above y. Each band shrinks by
		// bandShrink/2, and nothing is drawn once bandShrink exceeds a quarter of the height.
		int height = image.getHeight() >> 2;
		if (this.bandShrink <= height) {
			for (byte i = 1; i <= 4; i++) {
				super.graphics.setClip(0, y - i * height, 176, height
						- this.bandShrink / 2);
				this.graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
			}

			resetClip();
		}
	}

	private void drawUnitOverlays() {
		int slideX;
		for (int i = 0; i < this.combatants.length; i++) {

			// A down hero is drawn with its last frame at its own spot; heroes[i] lines up with
			// combatants[i] because heroes fill the first slots.
			if (this.combatants[i].state == 3
					&& this.combatants[i].side == 1) {
				this.graphics.drawImage(this.combatants[i].frames[this.combatants[i].frames.length - 1],
						heroes[i].posX, heroes[i].posY, Graphics.HCENTER | Graphics.BOTTOM);

			}

			// Units with a status in state 0 or 5 show digitImages[10 + status] above their heads;
			// the icon of the chooser or the actor slides with it by up to 30 px.
			if (this.combatants[i].status[0] != 0 && (this.combatants[i].state == 0 || this.combatants[i].state == 5)) {// 状态动画
				if ((this.mode == -70 || this.mode == -83)) {
					if (this.combatants[i].slot == selected.slot) {
						slideX = -min(15 * this.frameCount, 30);// X坐标偏移
						this.graphics
								.drawImage(
										this.digitImages[10 + this.combatants[i].status[0]],
										this.combatants[i].posX
												+ (slideX + 9)
												* this.combatants[i].side,
										this.combatants[i].posY
												- (this.combatants[i].halfHeight << 1),
										Graphics.HCENTER | Graphics.BOTTOM);
					} else {
						this.graphics
								.drawImage(
										this.digitImages[10 + this.combatants[i].status[0]],
										this.combatants[i].posX + 9
												* this.combatants[i].side,
										this.combatants[i].posY
												- (this.combatants[i].halfHeight << 1),
										Graphics.HCENTER | Graphics.BOTTOM);
					}
				} else {
					if (activeUnit != null
							&& this.combatants[i].slot == activeUnit.slot) {
						slideX = -min(15 * this.frameCount, 30);// X坐标偏移
						this.graphics
								.drawImage(
										this.digitImages[10 + this.combatants[i].status[0]],
										this.combatants[i].posX
												+ (slideX + 9)
												* this.combatants[i].side,
										this.combatants[i].posY
												- (this.combatants[i].halfHeight << 1),
										Graphics.HCENTER | Graphics.BOTTOM);
					} else {
						this.graphics
								.drawImage(
										this.digitImages[10 + this.combatants[i].status[0]],
										this.combatants[i].posX + 9
												* this.combatants[i].side,
										this.combatants[i].posY
												- (this.combatants[i].halfHeight << 1),
										Graphics.HCENTER | Graphics.BOTTOM);
					}
				}

			}

		}

	}

	void drawItemInfo(int itemId, int textBottom, int margin) {

		if (itemId > -1) {
			StringBuffer sb = new StringBuffer();
			// Ids 0-24 are equipment and get their nonzero bonuses first, such as a stat name
			// followed by +5.
			if (itemId <= 24) {
				// 装备
				for (int index = 0; index < 5; index++) {
					if (getEquipBonus(itemId, index) != 0) {

						sb.append(this.statNames[index]);// 武将属性数値
						sb.append(getEquipBonus(itemId, index) > 0 ? "+" : "");
						sb.append(getEquipBonus(itemId, index));
						sb.append(" ");

					}
				}
			}

			// The item's description follows, and the whole text scrolls in the info bar.
			sb.append(itemTexts[(itemId)][1]);
			drawScrollText(sb.toString(), textBottom + 1, margin);

		}

	}

	// 物品列表
	void openBuyMenu(int kind) {
		this.category = (byte) kind;
		this.mode = 18;
		this.listRow = 0;
		this.scrollOffset = 0;
		// Kind 0 lists equipment ids 0-24 and kind 1 ids 25-43; item 3 with tier 2 is listed once
		// shopTier reaches 2.
		byte idRanges[][] = { { 0, 24 }, { 25, 43 } };
		int k = 0;
		// The first pass counts entries so shopStock is sized exactly. An item is listed when its
		// price is nonzero and itemPrices[i][2] <= shopTier.
		for (byte i = idRanges[kind][0]; i <= idRanges[kind][1]; i++) {
			if (itemPrices[(i)][0] != 0) {
				if (itemPrices[i][2] <= this.shopTier) {
					k++;
				}
			}
		}
		this.shopStock = null;
		this.shopStock = new short[k][2];
		int j = 0;
		for (byte i = idRanges[kind][0]; i <= idRanges[kind][1]; i++) {
			if (this.itemPrices[(i)][0] != 0) {
				if (this.itemPrices[i][2] <= this.shopTier) {
					this.shopStock[j][0] = i;
					// Each shopStock row holds {itemId, price}.
					this.shopStock[j++][1] = itemPrices[(i)][0];
				}
			}
		}
		idRanges = null;
	}

	void drawShop() {
		int listIndex;
		int listY;

		drawMirroredFrame(88, 12, 160, 150);

		this.graphics.drawImage(this.iconImages[6], 88, 42, Graphics.TOP | Graphics.HCENTER);
		this.graphics.drawImage(this.iconImages[6], 88, 133, Graphics.TOP | Graphics.HCENTER);

		drawCoins(50, 185, 0xffffff);

		listIndex = 0;
		listY = 24 + 23;
		int nameX = 19;
		int priceX = 117;
		super.graphics.setColor(3745824);
		super.graphics.drawString("名称", nameX + 4, listY - 23, Graphics.TOP | Graphics.LEFT);
		super.graphics.drawString("金钱", priceX, listY - 23, Graphics.TOP | Graphics.LEFT);
		super.graphics.setColor(3745824);
		// Up to four rows, 22 px apart, from scrollOffset.
		for (int i = this.scrollOffset; i < this.shopStock.length; i++) {
			drawListItem(this.shopStock[i][0], nameX, listY, 4,
					this.listRow == i);
			super.graphics.drawString(String.valueOf(this.shopStock[i][1]),
					priceX, listY + 2, Graphics.TOP | Graphics.LEFT);
			listIndex++;
			if (listIndex >= 4) {
				break;
			}
			listY += 22;
		}

		// The scroll bar runs over the last index of shopStock.
		drawScrollBar(149, 50, 3, 80, this.listRow,
				this.shopStock.length - 1);

		super.graphics.setColor(3745824);
		// shopStock must not be empty here, because listRow indexes it directly.
		drawItemInfo(this.shopStock[this.listRow][0], 156, 16);

		if (this.confirmChoice != -1) {
			this.drawSelectionPanel(50, 80, 75);
		}
		drawBottomBar(0, 204, 176);

	}

	void drawItemMenu() {
		int listY;

		drawMirroredFrame(88, 12, 150, 150);
		this.graphics.drawImage(this.iconImages[6], 88, 42, Graphics.TOP | Graphics.HCENTER);
		this.graphics.drawImage(this.iconImages[6], 88, 133, Graphics.TOP | Graphics.HCENTER);
		listY = 24 + 22;
		int x = 25;

		byte index = 0;
		// Only owned entries are drawn, 23 px apart, at most four from scrollOffset.
		for (int i = this.scrollOffset; i < this.itemCounts[this.category].length; i++) {
			if (this.itemCounts[category][i] > 0) {
				setHighlightColor(i == this.listRow);
				drawListItem(toItemId(category, i), x, listY +index* 23, 5, i == this.listRow);

				super.graphics.drawString(
						this.itemCounts[category][i]+"", x+100, listY+index* 23,
						Graphics.TOP | Graphics.LEFT);

				
				index++;
				if (index >= 4){
					break;
				}

			}
		}

		// The scroll bar uses the cursor's rank among owned items.
		drawScrollBar(142, 50, 3, 80, this.cursorRank, this.selectableCount);
		super.graphics.setColor(3745824);

		// Info is shown only when the cursor sits on an owned item.
		if (getCount(toItemId(category, this.listRow)) > 0) {

			drawItemInfo(toItemId(category, this.listRow), 156, 34);

		}
		// While a hero is being chosen, the party cards replace the info and applyPendingDamage
		// runs the hp and mp change.
		if (this.confirmChoice != -1) {

			applyPendingDamage();

		}

	}

	void drawSellMenu() {
		
		drawMirroredFrame(88, 12, 170, 150);
		this.graphics.drawImage(this.iconImages[6], 88, 42, Graphics.TOP | Graphics.HCENTER);
		this.graphics.drawImage(this.iconImages[6], 88, 133, Graphics.TOP | Graphics.HCENTER);
		 		
		drawCoins(50, 185, 0xffffff); 
		
		int rowIndex2 = 0;
		
		int rowY=23;
		int nameX = 12;
		int priceX= 102;int qtyX =133;
		super.graphics.setColor(3745824);
		super.graphics.drawString("名称", nameX+28, rowY, Graphics.TOP | Graphics.LEFT);
		super.graphics.drawString("价格", priceX-7, rowY, Graphics.TOP | Graphics.LEFT);
		super.graphics.drawString("数量", qtyX-3, rowY, Graphics.TOP | Graphics.LEFT);
		
		rowY=45;

		// Like the item list, but each row also shows its sell price and count, 22 px apart.
		for (int i = this.scrollOffset; i < itemCounts[category].length; i++) {
			if (itemCounts[category][i] > 0) {
				int item = toItemId(category, i);
		 
				drawListItem(item, nameX, rowY, 7, this.listRow==i);
				
				// Price and count share the name row, bottom-aligned 18 px below its top.
				super.graphics.drawString(""+getSellPrice(item), priceX, rowY+22-4, Graphics.LEFT | Graphics.BOTTOM);
				super.graphics.drawString(itemCounts[category][i]+"", qtyX, rowY +22-4, Graphics.LEFT | Graphics.BOTTOM);
								
				rowIndex2++;
				rowY+=22;
				if (rowIndex2 >= 4)
					break;
			}
		}
		 
		
		drawScrollBar(155, 50, 3, 80, this.cursorRank, this.selectableCount);
		super.graphics.setColor(3745824);
		if (getCount(toItemId(category, this.listRow))>0) {

			drawItemInfo(toItemId(category, this.listRow), 156, 16);

		}
		if (this.confirmChoice != -1) {
			this.drawSelectionPanel(40, 80, 75);
		}
		drawBottomBar(0, 204, 176);

	}

	// 武将板
	void drawUnitCard(int x, int y, Unit hero, boolean highlighted) {
		int w = 116;
		int h = 43;

		super.graphics.setColor(12426099);
		// A 116 by 43 card with a dark outline and an inner frame.
		super.graphics.fillRect(x, y, w, h);

		super.graphics.setColor(0);
		super.graphics.drawRect(x, y, w, h);

		super.graphics.setColor(7164476);
		super.graphics.drawRect(x + 1, y + 1, w - 2, h - 2);

		// The highlight image marks the hero currently chosen.
		if (highlighted) {
			super.graphics.drawImage(this.iconImages[7], x + 7, y + 5, Graphics.TOP | Graphics.LEFT);
		}
		// 头像
		super.graphics.drawImage(this.bigHeadImages[hero.spriteIndex][1], x + 15,
				y + 2, Graphics.TOP | Graphics.LEFT);

		if (highlighted) {
			super.graphics.drawImage(this.bigHeadImages[hero.spriteIndex][2],
					x + 9 + 5, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		int valueX = x + 75;
		int maxValueX = valueX + 24;// 体力最大位置
		int barX = x + 56;// 条x坐标
		int hpRowY = y + 10;
		int mpRowY = y + 25;
		// Current and maximum values share a row, with the slash image just left of the current
		// value.
		drawNumber(hero.hp, valueX, hpRowY);
		drawNumber(hero.maxHp, maxValueX, hpRowY);
		drawNumber(hero.mp, valueX, mpRowY);
		drawNumber(hero.maxMp, maxValueX, mpRowY);

		super.graphics.drawImage(this.digitImages[17], valueX - 1, hpRowY, Graphics.TOP | Graphics.LEFT);
		super.graphics.drawImage(this.digitImages[17], valueX - 1, mpRowY, Graphics.TOP | Graphics.LEFT);

		this.drawBar(barX, hpRowY + 10, hero.hp, hero.maxHp, 0, 40);
		this.drawBar(barX, mpRowY + 10, hero.mp, hero.maxMp, 1, 40);

	}

	// 应用 hp、mp损耗
	void applyPendingDamage() {

		limitB = 20;
		limitA = 35;
		columnX = 46;
		// One card per hero, 43 px apart, highlighting the one chosen for the item.
		for (int i = 0; i < heroes.length; i++) {
			drawUnitCard(30, 35 + i * 43, heroes[i],
					selected.spriteIndex == heroes[i].spriteIndex);
		}

		// A change is spread over frames 0 to 4: each of frames 0 to 3 takes a quarter of what
		// remains, frame 4 the rest. Pending -100 moves hp by 25, 18, 14, 10 and 33.
		if (this.selected.pendingDamage != 0) {
			if (this.frameCount <= 3) {
				this.hpStep = this.selected.pendingDamage / 4;
				this.selected.pendingDamage -= this.hpStep;
				this.selected.hp -= this.hpStep;
			} else if (this.frameCount == 4) {
				this.selected.hp -= this.selected.pendingDamage;
				this.selected.pendingDamage = 0;
			}
			// hp cannot exceed its maximum after a heal.
			this.selected.hp = (short) min(this.selected.hp,
					this.selected.maxHp);
		}

		if (this.selected.pendingMp != 0) {
			if (this.frameCount <= 3) {
				this.mpStep = this.selected.pendingMp / 4;
				this.selected.pendingMp -= this.mpStep;
				this.selected.mp -= this.mpStep;
			} else if (this.frameCount == 4) {
				this.selected.mp -= this.selected.pendingMp;
				this.selected.pendingMp = 0;
			}

			this.selected.mp = (short) min(this.selected.mp, this.selected.maxMp);
		}

	}

	void handleItemUseMenu() {
		if (this.confirmChoice == -1) {
			if (keyCode == KEY_NUM5 || keyCode == -6) {
				// Ids 25-41 can be used, 43 opens the monster book and 42 shows a quest item
				// message.
				if (toItemId(1, this.listRow) < 42) {
					if (this.itemCounts[1][this.listRow] > 0) {// 数量
						// In battle the item is reserved by taking it out of the bag now;
						// cleanUpBattle or moveSelection put it back if it is not used.
						if (battleFlag == 1) {
							selected.pendingItem = (byte) toItemId(1, this.listRow);
							addItemCount(toItemId(1, this.listRow), -1);
							startTargetSelection();

						} else {
							// Outside battle a hero must be picked first; up and down then move
							// between heroes.
							this.confirmChoice = 1;
						}

					}

				} else if (toItemId(1, this.listRow) == 43) {
					openMonsterBook(battleFlag);
				} else {
					showMessage("任务物品", 0);
				}

			} else if (keyCode == -7) {
				// -7 returns to the battle command menu or to the status menu.
				if(battleFlag==1){
					mode = -70;
					updateEnabledCommands();
					}else{
				openStatusMenu();
					}
			
			} else {

				moveOwnedItemCursor();

			}

		} else {
				if (keyCode == KEY_NUM5 || keyCode == -6) {

					// The item is spent only when useItem reports an effect.
					if (this.useItem(toItemId(1, this.listRow),
							this.selected)) {
						this.addItemCount(toItemId(1, this.listRow), -1);
						// When the last one is used, the cursor moves to the first owned item.
						if (this.itemCounts[1][this.listRow] <= 0) {
							selectCategory(1);// 数量为0返回
						}
					}
						

			} else if (keyCode == -7) {
				this.confirmChoice = -1;
			} else {
				// Up and down choose the hero who gets the item.
				shiftSelectedHero(keyCode, 1);
			}

		}

	}

	// allFrames 0 loads only the first frame of each party member
	void loadBattleImages(int allFrames) {
		// Frame numbers loaded per member; member 2 has no frames 3 and 4.
		byte[][] frameMap = { { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 5 } };
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null) {
				party[i] = new Unit();
				party[i].frames = new Image[6];
			}
			// Mode 0 loads only frame 0, as the map and menus need; files are
			// /pic/battle/<member><frame>.png.
			if (allFrames == 0)
				party[i].frames[0] = loadImageFromPath(new StringBuffer("/pic/battle/")
						.append(i).append(0).append(".png").toString());
			else {
				for (int j = 0; j < frameMap[i].length; j++)
					if (party[i].frames[frameMap[i][j]] == null)
						party[i].frames[frameMap[i][j]] = loadImageFromPath(
								new StringBuffer("/pic/battle/").append(i)
										.append(frameMap[i][j]).append(".png")
										.toString());
			}
			// Half the height of frame 0 places damage numbers and effects at mid body.
			party[i].halfHeight = (byte) (party[i].frames[0].getHeight() / 2);
		}
	}

	void releaseBattleImages() {
		// Frame 0 is kept for the status screen.
		for (int i = 0; i < party.length; i++)
			for (int j = 1; j < party[i].frames.length; j++)
				party[i].frames[j] = null;
	}

	void loadParty() {
		// Animation frame sequence per member, played while that member acts.
		byte[][] actionMap = {
				{ 0, 1, 2, 0, 1, 2, 0, 3, 4 },
				{ 0, 1, 2, 3, 4 },
				{ 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2 } };
		// Starting proficiency per skill per member; -1 means not learned.
		short[][] heroSkills = {
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 50, -1,
						-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ 50, -1, 50, -1, -1, -1, -1, -1, 50, 50, -1, -1, -1, -1, -1,
						-1, -1, 50, 50, -1, -1, 50, 50, -1, -1, -1 },
				{ -1, -1, -1, -1, 60, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
						-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
		String[] heroNames = { "\u5c0f\u5029", "\u5b81\u5f69\u81e3", "\u5c0f\u9752" };
		// Per member {level, expPool, attack, defense, speed, max hp, max mp, attribute}.
		short[][] heroStats = { { 21, 0, 41, 49, 30, 675, 480, 3 }, { 1, 0, 12, 13, 10, 100, 50, 0 },
				{ 30, 0, 54, 69, 40, 970, 600, 1 } };
		for (int i = 0; i < party.length; i++) {
			// Each member gets its fixed right-side slot, then starting values that a save below
			// may overwrite.
			party[i].posX = rightSlots[i][0];
			party[i].posY = rightSlots[i][1];
			party[i].side = 1;
			party[i].skills = heroSkills[i];
			party[i].name = heroNames[i];
			party[i].resetToDefaults();
			party[i].spriteIndex = (byte) i;
			party[i].level = (byte) heroStats[i][0];
			party[i].expPool = heroStats[i][1];
			party[i].attack = heroStats[i][2];
			party[i].defense = heroStats[i][3];
			party[i].speed = heroStats[i][4];
			party[i].maxHp = heroStats[i][5];
			party[i].maxMp = heroStats[i][6];
			party[i].attribute = (byte) heroStats[i][7];
			party[i].actionFrames = actionMap[i];
		}
		// A first byte of -1 is taken as "no saved party". Otherwise the fields are read in a
		// fixed order per member, and the writer must use the same order: byte level, six shorts,
		// one byte of stars, an int of exp, a short of expPool, then status, flipped, four equipment
		// bytes and one byte per skill.
		byte[] data = accessSave(5, null, 1);
		// A fresh store seeds every record with a first byte of -1, so a new game takes this
		// branch.
		if (data[0] == -1) {
			// These default equipment ids 0, 7 and 13 are the same slots loadInventory marks
			// with -1 when no unlock record exists.
			party[1].equip[0] = 0;
			party[1].equip[1] = 7;
			party[1].equip[2] = 13;
			// A new game starts with full hp and mp.
			healParty();
		} else {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < party.length; i++) {
					party[i].level = dis.readByte();
					party[i].hp = dis.readShort();
					party[i].maxHp = dis.readShort();
					party[i].mp = dis.readShort();
					party[i].maxMp = dis.readShort();
					party[i].attack = dis.readShort();
					party[i].defense = dis.readShort();
					party[i].speed = dis.readByte();
					party[i].exp = dis.readInt();
					party[i].expPool = dis.readShort();
					party[i].state = dis.readByte();
					party[i].inParty = dis.readBoolean();
					party[i].equip[0] = dis.readByte();
					party[i].equip[1] = dis.readByte();
					party[i].equip[2] = dis.readByte();
					party[i].equip[3] = dis.readByte();
					// Proficiencies are stored one byte each; they do not exceed 100.
					for (int j = 0; j < party[i].skills.length; j++)
						party[i].skills[j] = dis.readByte();
				}
				bais = null;
				dis = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Stats are clamped, the joined members are collected, and the party row starts on
		// party[1].
		updateParty();
		collectPlayerUnits();
		leader = party[1];
	}

	public void saveInventory() {
		// The record is 25 + 22 = 47 bytes, row 0 then row 1. loadInventory reads it back in the
		// same order.
		byte[] data = new byte[itemCounts[0].length + itemCounts[1].length];
		int idx = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < itemCounts[i].length; j++) {
				data[idx++] = itemCounts[i][j];
			}
		}
		accessSave(4, data, 2);
	}

	private void saveVolume() {
		// Record 6 holds one byte, the volume level.
		accessSave(6, new byte[] { (byte) soundPlayer.volumeLevel }, 2);
	}

	private void loadVolume() {
		byte[] data = accessSave(6, null, 1);
		// A missing record defaults specialAllowed to 2. A stored -1 cannot be told apart from a
		// missing record.
		if (data[0] == -1) {
			data[0] = 2;
		}
		soundPlayer.volumeLevel = data[0];
	}

	void loadInventory() {
		itemCounts = new byte[2][];
		itemCounts[0] = new byte[25];
		itemCounts[1] = new byte[22];
		byte[] data = accessSave(4, null, 1);
		// Only the 46-byte seed record means no save: a saved one has 47 bytes and starts with -1
		// while item 0 is worn.
		if (data.length < 47) {
			// These are the ids loadParty puts on party[1]; equipItem adds 1 when one is taken
			// off, so its count returns to 0.
			itemCounts[0][0] = -1;
			itemCounts[0][7] = -1;
			itemCounts[0][13] = -1;
		} else {
			int idx = 0;
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < itemCounts[i].length; j++) {
					itemCounts[i][j] = data[idx++];
				}
			}
		}
	}

	boolean isEquipped(Unit u, int skillId) {
		// Monsters never count as equipped.
		if (u.side == 1) {
			return u.equip[getEquipSlot(skillId)] == skillId;
		}
		return false;
	}

	void drawBattleBackground() {
		// The 32 px strip tiles across at y 64, then the main image is drawn over from the top.
		for (int i = 0; i < 176; i += 32) {
			super.graphics.drawImage(
					backgroundImages[1], i, 64, Graphics.TOP | Graphics.LEFT);
		}
		super.graphics.drawImage(backgroundImages[0],
				0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// decodes len big-endian UTF-16 characters starting at off
	String readUtf16(byte[] data, int off, int len) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < len; i++) {
			// Two bytes per character, high byte first: 0x00 and 0x41 give 'A'.
			char c = (char) ((data[off + (i << 1)] << 8) | (data[off
					+ (i << 1) + 1] & 0xFF));
			buf.append(c);
		}
		return buf.toString();
	}

	void drawBattleBackdrop() {
		// Battle field first, party row over it.
		drawBattleBackground();
		drawPartyRow();
	}

	void drawUnitMarkers() {
		// Case -2 marks every living hero, mirrored, and moves the selected one further out (60 px
		// instead of 30). Case -1 marks every living ally. Cases 0 and 1 mark only
		// combatants[selected.target].
		switch (getActionType(selected.action)) {
		case -2:
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i].state != 3) {
					if (selected == heroes[i])
						super.graphicsHelper.drawTransformed(digitImages[10],
								heroes[i].posX - 60
										- frameCount % 3,
								heroes[i].screenY(), Graphics.LEFT
										| Graphics.BOTTOM, Sprite.TRANS_MIRROR);
					else
						super.graphicsHelper.drawTransformed(digitImages[10],
								heroes[i].posX - 30
										- frameCount % 3,
								heroes[i].screenY(), Graphics.LEFT
										| Graphics.BOTTOM, Sprite.TRANS_MIRROR);
				}
			}
			break;
		case -1:
			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].state != 3) {
					super.graphics
							.drawImage(digitImages[10],
									monsters[i].posX + 30
											+ frameCount % 3,
									monsters[i].screenY(), Graphics.LEFT
											| Graphics.BOTTOM);
				}
			}
			break;
		case 0:
			super.graphics
					.drawImage(digitImages[10],
							combatants[selected.target].posX + 30
									+ frameCount % 3,
							combatants[selected.target].screenY(), Graphics.LEFT
									| Graphics.BOTTOM);
			break;
		case 1:
			if (selected.slot == selected.target)
				super.graphicsHelper.drawTransformed(digitImages[10],
						combatants[selected.target].posX - 60
								- frameCount % 3,
						combatants[selected.target].screenY(),
						Graphics.RIGHT | Graphics.BOTTOM, Sprite.TRANS_MIRROR);
			else
				super.graphicsHelper.drawTransformed(digitImages[10],
						combatants[selected.target].posX - 30
								- frameCount % 3,
						combatants[selected.target].screenY(),
						Graphics.RIGHT | Graphics.BOTTOM, Sprite.TRANS_MIRROR);
			break;
		default:
		}
	}

	void drawSelectionPanel(int y, int w, int h) {
		int textX = 88 - (w >> 1);
		drawMirroredFrame(88, y, w, h);
		super.graphics.setColor(3745824);
		textX += 10;
		y += 9;
		for (int i = 0; i < menuLabels.length; i++) {
			super.graphics.drawString(menuLabels[i],
					textX, y, Graphics.TOP | Graphics.LEFT);
			y += 16;
		}
		int arrowSwing = frameCount % 3 + 11;
		textX += 45;
		y--;
		super.graphics.drawString("<", textX
				- arrowSwing, y, Graphics.HCENTER | Graphics.BASELINE);
		super.graphics.drawString(">", textX
				+ arrowSwing, y, Graphics.HCENTER | Graphics.BASELINE);
		super.graphics.drawString(String.valueOf(lineCount),
				textX, y, Graphics.HCENTER | Graphics.BASELINE);
	}

	void drawMenu(int x, int y, int w) {
		int h = 20;
		// Width comes in 16 px cells plus 16; each row is 20 px.
		drawPanel(x, y, (w << 4) + 16, (menuLabels.length * h) + 10, 0);
		for (int i = 0; i < menuLabels.length; i++) {
			if (i == confirmChoice) {
				drawFrame(x + 4, y + (h * i) + 4, (w << 4) + 7, 21);
			}
			super.graphics.drawString(menuLabels[i],
					x + 8, y + (h * i) + 7, Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawFrame(int x, int y, int w, int h) {
		super.graphics.setColor(11363633);
		// Outer rounded frame in a light colour, inner square frame in a dark one.
		super.graphics.drawRoundRect(x, y, w, h, 3, 3);
		super.graphics.setColor(5382144);
		super.graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
	}

	void drawBattleResult() {
		// the result lines are built once, on the first frame
		if (frameCount == 0) {
			heroLevelledUp = false;
			listRow = 0;
			menuLabels = new String[20];
			int lines = 0;
			int gold = 0;
			// Exp and gold are computed once when the result screen opens.
			for (int i = 0; i < monsters.length; i++) {
				// For example, monsters with maxHp 300 and 250 give 30 + 25 = 55, which is halved to
				// 27 coins.
				gold += (monsters[i].maxHp / 10);
				for (int j = 0; j < heroes.length; j++) {
					if (heroes[j].state == 0) {
						// Only heroes with status 0 share the monster's expPool, scaled by
						// bonusMultiplier. This feeds the level-up loop below.
						heroes[j].expPool += (monsters[i].expPool * bonusMultiplier);
					}
				}
			}
			gold /= 2;
			menuLabels[lines++] = new StringBuffer("\u83b7\u5f97 \u91d1\u94b1 ").append(gold).toString();
			// The halved gold is added to coins and reported on the first line.
			coins += gold;
			for (int i = 0; i < heroes.length; i++) {
				// Levels up repeatedly while below levelCap and the expPool still covers the
				// cost. The cost is taken before level is raised. Attack gains 2 on an even new
				// level and 1 on an odd one.
				while (heroes[i].level < levelCap
						&& heroes[i].expPool >= getLevelCost(heroes[i])) {
					heroes[i].exp += getLevelCost(heroes[i]);
					heroes[i].expPool -= getLevelCost(heroes[i]);
					// 60 is a second limit above levelCap, which purchases can raise to 60.
					heroes[i].level = (byte) min(++heroes[i].level, 60);
					heroes[i].attack += (heroes[i].level % 2 == 0 ? 2 : 1);
					heroes[i].defense += 2;
					heroes[i].maxHp += 30;
					// Only the member named like party[1] in loadParty sets heroLevelledUp. That is
					// what later lets onBattleEnd check for the shop message.
					if (heroes[i].name.equals("\u5b81\u5f69\u81e3")) {
						heroes[i].maxMp += 10;
						heroLevelledUp = true;
					} else {
						heroes[i].maxMp += 20;
					}
					heroes[i].speed++;
					heroes[i].refillIfAlive();
					menuLabels[lines++] = new StringBuffer(heroes[i].name).append("\u5347\u4e3a").append(heroes[i].level).append("\u7ea7").toString();
				}
				// A hero stopped at a cap below 60 gets a two-line note.
				if (heroes[i].level == levelCap && levelCap < 60) {
					menuLabels[lines++] = heroes[i].name;
					menuLabels[lines++] = "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650";
				}
			}
			for (int i = 0; i < heroes.length; i++) {
				for (int j = 0; j < skillLearnRules.length; j++) {
					// Each skillLearnRules row is read as {source skill, new skill, required value}.
					// The new skill starts at 50 only while it is still -1.
					if (heroes[i].skills[skillLearnRules[j][0]] >= skillLearnRules[j][2]
							&& heroes[i].skills[skillLearnRules[j][1]] == -1) {
						heroes[i].skills[skillLearnRules[j][1]] = 50;
						menuLabels[lines++] = new StringBuffer(heroes[i].name).append("\u5b66\u4f1a ").append(getSkillName(skillLearnRules[j][1])).toString();
					}
				}
			}
			lineCount = (byte) lines;
		}
		// At most five lines show, from listRow down, 20 px apart.
		int visible = min(lineCount, listRow + 5);
		int margin = 10;
		// Both panels are 156 px wide.
		drawPanel(margin, 10, 176 - (margin << 1), 31, 0);
		drawPanel(margin, 42, 176 - (margin << 1), 120, 0);
		super.graphics.setColor(3745824);
		super.graphics.drawString("\u6218 \u6597 \u80dc \u5229", 88, 16,
				Graphics.HCENTER | Graphics.TOP);
		int drawRow = 0;
		for (int i = listRow; i < visible; i++) {
			if (menuLabels[i] != null) {
				super.graphics.drawString(menuLabels[i],
						margin + 4, 48 + drawRow * 20,
						Graphics.TOP | Graphics.LEFT);
			}
			drawRow++;
		}
	}

	private void onBattleEnd() {
		// Battle data is released before the map reloads.
		cleanUpBattle();
		System.gc();
		scene.loadMapData();
		scene.loadImages();
		startFadeToMap();
		// Shop tiers are checked only when party[1]'s name matched in the result screen.
		if (heroLevelledUp) {
			byte equipLevel = 0;
			heroLevelledUp = false;
			byte[][] levelThresholds = { { 10, 1 }, { 15, 2 }, { 20, 3 },
					{ 25, 4 }, { 30, 5 } };
			// equipLevel becomes the highest tier reached, so level 22 gives 3. The message shows
			// only when the tier rises above shopTier, so each tier shows once.
			for (int i = 0; i < levelThresholds.length; i++) {
				if (party[1].level >= levelThresholds[i][0])
					equipLevel = levelThresholds[i][1];
			}
			if (equipLevel > shopTier) {
				shopTier = equipLevel;
				showMessage("\u6709\u65b0\u7684\u6b66\u5668\u3001\u9632\u5177\u53ef\u4ee5\u8d2d\u4e70\u4e86", 0);
			}
		}
	}

	// units with status 5 get -2 when a roll out of 100 is below threshold, else -1
	void rollTargetHits(int threshold) {
		// One roll serves every target, so a multi-target attack hits all or misses all; threshold
		// 8 with roll 5 misses all.
		byte roll = (byte) randomInt(100);
		for (int i = 0; i < combatants.length; i++) {
			if (combatants[i].state == 5) {
				if (roll < threshold)
					combatants[i].state = -2;
				else
					combatants[i].state = -1;
			}
		}
	}

	public void resetClip() {
		super.graphics.setClip(0, 0, 176, 204);
	}

	private void nextTurn() {
		roundCount++;
		// Everyone still standing returns to state 0 before the checks.
		setCombatantStates(0);
		frameCount = 0;
		int deadCount = 0;
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].state == 3) {
				deadCount++;
			}
		}
		// Every monster down: the result screen follows with its own sound.
		if (deadCount >= monsters.length) {
			mode = -15;
			frameCount = 0;
			soundPlayer.play(5);
			return;
		}
		deadCount = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].state == 3) {
				deadCount++;
			}
		}
		// Every hero down: a kind 0 battle ends and heals the party, otherwise the revive offer
		// (purchase page 1) opens.
		if (deadCount >= heroes.length) {
			if (unwinnableBattle) {
				unwinnableBattle = false;
				onBattleEnd();
				healParty();
				return;
			}
			selectItem(1);
			return;
		}
		// Otherwise the next unit after the current position acts.
		advanceTurn(activeIndex);
	}

	private void rollActionHit() {
		// Normal attacks miss 3% (hero at least as fast as the target) or 8%, and 7% or 13% for
		// monsters; status 5 makes every attack miss.
		if (activeUnit.action == 26) {
			int missChance;
			if (activeUnit.side == 1) {
				if (activeUnit.speed >= combatants[activeUnit.target].speed) {
					missChance = 3;
				} else {
					missChance = 8;
				}
			} else {
				if (activeUnit.speed >= combatants[activeUnit.target].speed) {
					missChance = 7;
				} else {
					missChance = 13;
				}
			}
			if (activeUnit.status[0] == 5)
				missChance = 100;
			rollTargetHits(missChance);
		} else {
			// Skills never miss here; status skills roll their own hit in runBattleTurn.
			rollTargetHits(0);
		}
	}

	private void drawDamageNumbers(int offset) {
		for (int i = 0; i < combatants.length; i++) {
			StringBuffer msg = new StringBuffer();
			// Positive pendingDamage is drawn as red damage and negative as green healing. Zero draws
			// an empty string.
			if (combatants[i].pendingDamage > 0) {
				msg.append("-");
				msg.append(abs(combatants[i].pendingDamage));
				super.graphics.setColor(16711680);
			} else if (combatants[i].pendingDamage < 0) {
				msg.append("+");
				msg.append(abs(combatants[i].pendingDamage));
				super.graphics.setColor(3407616);
			}
			// The acting unit's number follows its forward step of 30 px.
			if (activeUnit.slot == i) {
				super.graphics.drawString(msg.toString(),
						combatants[i].posX - (30 * activeUnit.side),
						combatants[i].posY - combatants[i].halfHeight - (offset << 1),
						Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				super.graphics.drawString(msg.toString(),
						combatants[i].posX,
						combatants[i].posY - combatants[i].halfHeight - (offset << 1),
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			// Restored mp shows in blue 16 px above the hp number.
			if (combatants[i].pendingMp < 0) {
				super.graphics.setColor(255);
				if (activeUnit.slot == i) {
					super.graphics.drawString(new StringBuffer("+").append(-combatants[i].pendingMp).toString(),
							combatants[i].posX - (30 * activeUnit.side),
							combatants[i].posY - combatants[i].halfHeight - 16
									- (offset << 1), Graphics.HCENTER
									| Graphics.BOTTOM);
				} else {
					super.graphics.drawString(new StringBuffer("+").append(-combatants[i].pendingMp).toString(),
							combatants[i].posX, combatants[i].posY
									- combatants[i].halfHeight - 16
									- (offset << 1), Graphics.HCENTER
									| Graphics.BOTTOM);
				}
			}
		}
	}

	private byte firstLivingMonsterSlot() {
		for (byte i = 0; i < monsters.length; i++) {
			if (monsters[i].state != 3) {
				return monsters[i].slot;
			}
		}
		// Falls back to slot 0 when every monster is down.
		return 0;
	}

	// draws value with digit images, right-aligned at startX
	private void drawNumber(int value, int startX, int startY) {
		String str = String.valueOf(value);
		int pos = 0;
		// Right-aligned with 5 px per digit: 345 at startX 100 puts 3 at 90, 4 at 95, 5 at 100.
		// Values must be non-negative, since each character is parsed as a digit.
		for (int i = str.length() - 1; i >= 0; pos++, i--) {
			int digit = Integer.parseInt(String.valueOf(str.charAt(pos)));
			super.graphics.drawImage(digitImages[digit], startX - i * 5,
					startY, Graphics.TOP | Graphics.RIGHT);
		}
	}

	void loadMonsterSprites() {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].spriteIndex != -1) {
				// Frames 0 and 1 of a monster are its images spriteIndex and spriteIndex + 1.
				monsters[i].frames[0] = loadMonsterFrame(monsters[i].spriteIndex);
				monsters[i].frames[1] = loadMonsterFrame(monsters[i].spriteIndex + 1);
				monsters[i].halfHeight = (byte) (monsters[i].frames[0].getHeight() >> 1);
			}
		}
	}

	Image loadMonsterImage(int id) {
		return loadImageFromPath(new StringBuffer("/pic/mon/").append(id).append(".png").toString());
	}

	private void loadBattleAssets() {
		// The monster book cache is dropped to make room.
		cachedImages = null;
		loadMonsterSprites();
		loadBackground();
		loadBattleImages(1);
		loadBigHeads();
	}

	void loadBigHeads() {
		// Portraits are loaded whole again, replacing any held.
		if (bigHeadImages == null)
			bigHeadImages = new Image[3][3];
		for (int i = 0; i < bigHeadImages.length; i++)
			for (int j = 0; j < bigHeadImages[i].length; j++)
				bigHeadImages[i][j] = loadImageFromPath(new StringBuffer(
						"/pic/bighead/").append(j).append(i).append(".png").toString());
	}

	public void prepareBattle() {
		iconImages[0] = null;
		// The map is saved and its data released before battle units and images are built.
		scene.saveAndFlagVisit();
		scene.releaseMapData();
		initBattleUnits();
		loadBattleAssets();
	}

	// picks one of the backgrounds allowed for the current map at random
	private void loadBackground() {
		byte[][] backgroundMap = {
				{ 1, 2, 3, 4, 5 },
				{ 1 }, { 1 }, { 1 }, { 2, 3 },
				{ 1 }, { 1 }, { 2, 3 },
				{ 2, 3 }, { 4 }, { 2, 3, 4 },
				{ 4 }, { 2, 3 }, { 2, 3, 5 },
				{ 3, 5 }, { 2, 5 },
				{ 2, 3 }, { 4 },
				{ 2, 3, 5 }, { 1 }, { 1 },
				{ 1 }, { 1 } };
		// Each row lists the backgrounds allowed on one map; one is picked at random.
		byte bg = backgroundMap[scene.mapId][randomInt(backgroundMap[scene.mapId].length)];
		backgroundImages = new Image[4];
		backgroundImages[0] = loadImageFromPath(new StringBuffer("/pic/bg/")
				.append(bg).append(".png").toString());
		// Background 3 uses /pic/bg/3.png and the strip /pic/bg/33.png.
		backgroundImages[1] = loadImageFromPath(new StringBuffer("/pic/bg/")
				.append(bg).append(bg).append(".png").toString());
		backgroundMap = null;
	}

    private Image loadMonsterFrame(int id) {
        return loadImageFromPath("/pic/monster/" + id + ".png");
    }

    private void loadEffectImages() {
        effectImages = null;
        // 45 offsets give 44 effect images from packed file 11.
        effectImages = loadImages(11, new short[]{0,153,424,690,948,1305,1607,1834,2002,2312,2619,2781,2942,3367,3674,4000,4281,4545,4746,4952,5162,5393,
        		5587,6066,6506,6937,7298,7740,8109,8380,8750,9092,9470,9767,9934,10131,10358,10883,11344,11864,12317,12673,13003,14063,15131});
    }

    private void loadItemIcons() {
        itemIcons = null;
        // 49 offsets give 48 icons, one per item id 0-47.
        itemIcons = loadImages(13, new short[]{0,230,469,758,991,1225,1495,1747,2057,2336,2633,2956,3258,3581,3996,4289,4557,5068,5360,5651,5972,6297,6588,
        		6876,7200,7672,7949,8229,8514,8794,9047,9308,9579,9866,10171,10429,10723,11037,11365,11677,12002,12318,12639,12905,13191,13466,13722,13992,14277});
    }

    /** Load the interface icons and the cursor image. */
    void loadUiImages() {
        iconImages = new Image[17];
        // Slot 0 holds the background, loaded on demand by drawBackground; slots 1 to 11 are
        // loaded here.
        for (int i = 1; i < 12; i++) {
        	iconImages[i] = loadImageFromPath("/pic/interface1/" + i + ".png");
        }
        // The cursor image comes from the same folder.
        x_cursorImage = loadImageFromPath("/pic/interface1/16.png");
    }

    void loadDigitImages() {
        digitImages = new Image[19];
        // 20 offsets give 19 images: digits 0-9, the marker at 10, status icons 11-15, coin 16 and
        // slash 17.
        digitImages = loadImages(12, new short[]{0,153,300,456,609,761,917,1071,1224,1377,1533,1656,1832,2038,2226,2428,2641,2896,3073,3254});
    }

    /**
     * Draw a two-pixel bar at (x, y) of the given length, filled by
     * value / max.  type selects the color pair in barColors.
     */
    void drawBar(int x, int y, int value, int max, int type, int length) {
        // Filled length is value * length / max: hp 150 of 300 over 40 px fills 20 px. max must be
        // nonzero.
        int cur = value * length / max;
        super.graphics.setColor(0x563717);
        // The backing rect runs from x - 1 to x + length + 1 and from y - 1 to y + 2, framing both
        // colour lines by one pixel.
        super.graphics.fillRect(x - 1, y - 1, length + 3, 4);
        super.graphics.setColor(barColors[type][0]);
        super.graphics.drawLine(x, y, x + cur, y);
        super.graphics.setColor(barColors[type][1]);
        super.graphics.drawLine(x, y + 1, x + cur, y + 1);
    }

    /** Same bar with a thinner background. */
    void drawThinBar(int x, int y, int value, int max, int type, int length) {
        int cur = value * length / max;
        super.graphics.setColor(0x563717);
        // Its background is two rows at y, not one pixel around the lines as in drawBar.
        super.graphics.fillRect(x - 1, y, length + 3, 2);
        super.graphics.setColor(barColors[type][0]);
        super.graphics.drawLine(x, y, x + cur, y);
        super.graphics.setColor(barColors[type][1]);
        super.graphics.drawLine(x, y + 1, x + cur, y + 1);
    }

    /**
     * Draw the menu panel with the selected character's name and the six
     * menu buttons; disabled entries are drawn grey.
     */
    private void drawMenuPanel(int col, int row) {
        drawMirroredFrame(88, 40, 80, 80);
        super.graphics.setColor(0x392820);
        super.graphics.drawString(selected.name, 88, 48,
                Graphics.HCENTER | Graphics.TOP);
        int ato = 70;
        firstColumnX = ato;
        // Six buttons in three columns of 18 pixels and two rows of 22 pixels. Label index is c +
        // r2 * 3, and enabledCommands is indexed [row][col].
        for (byte c = 0; c < 3; c++) {
            for (byte r2 = 0; r2 < 2; r2++) {
                if (enabledCommands[r2][c] == false) {
                    super.graphics.setColor(0x636363);
                } else {
                    super.graphics.setColor(0x0);
                }
                drawButton(menuLabels[c + r2 * 3], ato + c * 18, firstColumnX + 2 + r2 * 22, 1,
                        row == r2 && col == c);
            }
        }
        // Each half is clipped so iconImages[6] shows on the left and right-aligned on the right.
        super.graphics.setClip(0, 0, 88, 204);
        super.graphics.drawImage(iconImages[6], 58, 65, Graphics.TOP
                | Graphics.LEFT);
        super.graphics.setClip(88, 0, 88, 204);
        super.graphics.drawImage(iconImages[6], 118, 65, Graphics.RIGHT
                | Graphics.TOP);
        resetClip();
    }

    /** Draws a party member's portrait with HP and MP numbers and bars. */
    private void drawCharacterCard(int member, int cardX, boolean highlighted) {
        byte[] valueOffsets = { 55, 58, 55 };
        int left = cardX + 3;
        int top = 162;
        // The card background sits on the bottom edge; face and highlight overlay it at top 162.
        super.graphics.drawImage(bigHeadImages[member][0], cardX, 204, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.drawImage(bigHeadImages[member][1], left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
        if (highlighted) {
            super.graphics.drawImage(bigHeadImages[member][2], left, top, Graphics.TOP | Graphics.LEFT);
        }
        // The middle card (index 1) is 3 pixels wider and its numbers sit 2 pixels higher. For
        // example, cardX = 43 gives HP at x 101, max HP at 125 and bars at 83.
        int valueX = left + valueOffsets[member];
        int maxValueX = valueX + 24;
        int barX = valueX - 18;
        int hpY = 169 + 4;
        int mpY = hpY + 14;
        if (member != 1) {
            hpY += 2;
            mpY += 2;
        }
        drawNumber(party[member].hp, valueX, hpY);
        drawNumber(party[member].maxHp, maxValueX, hpY);
        drawNumber(party[member].mp, valueX, mpY);
        drawNumber(party[member].maxMp, maxValueX, mpY);
        drawBar(barX, hpY + 9, party[member].hp, party[member].maxHp, 0, 40);
        drawBar(barX, mpY + 9, party[member].mp, party[member].maxMp, 1, 40);
    }


    private int getNextIndex(int index, int dir) {
        // Takes a party index, steps through heroes by partyIndex with wrap, and returns the
        // member's index; with three heroes, index 0 and dir -1 give (0 - 1 + 3) % 3 = 2.
        int cur = party[index].partyIndex;
        cur = (cur + dir + heroes.length) % heroes.length;
        return heroes[cur].spriteIndex;
    }

    private void drawPartyRow() {
        resetTranslate();
        // A lone hero gets a fixed centred card.
        if (heroes.length == 1) {
            super.graphics.setColor(0xa87840);
            super.graphics.fillRect(0, 161, 176, 43);
            super.graphics.setColor(0xd8b8a0);
            super.graphics.drawRect(1, 161 + 1, 174, 41);
            super.graphics.drawRect(42, 161 + 1, 92, 41);
            //Determine whether to flash
            if (mode == -70 && (frameCount >= 0 && frameCount % 4 < 2
                    || frameCount >= 14)) {
                drawCharacterCard(1, 42 + 1, true);
            } else {
                drawCharacterCard(1, 42 + 1, false);
            }
        } else {
            // For the first 10 frames the row slides 9 pixels per frame, up to 81. After that
            // rowBaseIndex takes the leader's index and the row stands still.
            if (frameCount < 10) {
                // Slide the row toward the newly selected character
                int diff = leader.spriteIndex - rowBaseIndex;
                int dir = 0;
                // A move to the next member (diff 1 or -2) slides the row left, a move to the
                // previous one (diff -1 or 2) slides it right.
                switch (diff) {
                case -2:
                    dir = -1;
                    break;
                case -1:
                    dir = 1;
                    break;
                case 1:
                    dir = -1;
                    break;
                case 2:
                    dir = 1;
                    break;
                default:
                    break;
                }
                rowSlideX = dir * frameCount * 9;
            } else {
                rowSlideX = 0;
                rowBaseIndex = leader.spriteIndex;
            }
            byte[] cardWidths = { 85, 91, 85 };
            // With three members and rowBaseIndex 1, member 0 is drawn at -85, member 1 at 0 and
            // member 2 at 91, and the loop stops at x 176.
            int member = getNextIndex(rowBaseIndex, -1);
            int x = -cardWidths[member] + rowSlideX;
            do {
                //Determine whether to flash
                if (mode == -70 && member == leader.spriteIndex
                        && (((frameCount >= 10) && ((frameCount % 2) < 1)) || (frameCount >= 14))) {
                    drawCharacterCard(member, x, true);
                } else {
                    drawCharacterCard(member, x, false);
                }
                x += cardWidths[member];
                member = getNextIndex(member, 1);
            } while (x < 176);
        }
    }


    void openSkillList(int type) {
        battleFlag = (byte)type;
        mode = -80;
        // Mode -80 is the skill list, keyed by processInput.
        this.selected.openSkillScreen();
    }

    void startTargetSelection() {
        mode = -83;
        // Starting target by target type: a whole side, the first living monster, or the chooser
        // itself.
        switch (getActionType(this.selected.action)) {
        case -2:
        	this.selected.target = -2;
        	break;
        case -1:
        	this.selected.target = -1;
        	break;
        case 0:
        	this.selected.target = firstLivingMonsterSlot();
        	break;
        case 1:
        	this.selected.target = this.selected.slot;
        	break;
        default:
        	break;
        }
    }

    /** Skill list panel of the selected character. */
    public void drawSkillPanel() {
        drawMirroredFrame(88, 12, 140, 150);
        super.graphics.drawImage(iconImages[6], 88, 42, Graphics.TOP|Graphics.HCENTER);
        super.graphics.drawImage(iconImages[6], 88, 133, Graphics.TOP
                | Graphics.HCENTER);
        int tabSpacing = 20;
        // Six attribute tabs, 20 px apart.
        for (byte tab = 0; tab < 6; tab++) {
            drawRoundBox(30 + tab* tabSpacing,22, 17, tab == this.selected.skillTab);
            setHighlightColor(tab == this.selected.skillTab);
            super.graphics.drawString(attrNames[tab], 31 + tab* tabSpacing, 23,
                    Graphics.TOP | Graphics.LEFT);
        }
        short rowY = 48;
        // Up to four skills from skillScroll: scroll 2 in a list of five shows rows 2 to 4.
        byte end = (byte) min(
                selected.skillLists[selected.skillTab].length,
                selected.skillScroll
                        + 4);
        columnX = 30;
        for (byte row = selected.skillScroll; row < end; row++) {
            // The cost column uses the same mp rule that processInput checks on confirm.
            int levelValue=getSkillMpCost(selected.skillLists[selected.skillTab][row], this.selected.level);
            // Affordable skills are drawn black, others brown.
            setHighlightColor(this.selected.mp >= levelValue );
            drawLabel(skillTexts[this.selected.skillLists[selected.skillTab][row]][0], columnX+6,rowY+1, 5, (row == selected.skillIndex));
            super.graphics.drawString(String.valueOf(levelValue), columnX + 80, rowY+1, Graphics.TOP|Graphics.LEFT);
            rowY += 22;
        }
        drawScrollBar(158-16,50,3, 80, selected.skillIndex,
                selected.skillLists[selected.skillTab].length - 1);
        stringBuffer = new StringBuffer();
        // The footer shows the current skill's description and proficiency.
        stringBuffer.append(skillTexts[selected.currentSkill()][1] + " 熟练"
                + selected.skills[selected.currentSkill()]);
        super.graphics.drawString(stringBuffer.toString(), 88, 151,Graphics.BOTTOM | Graphics.HCENTER);
    }


    void cleanUpBattle() {
        for (int i = 0; i < heroes.length; i++) {
            // Before each hero's battle state is cleared, a reserved item goes back to the bag.
            heroes[i].endBattle();
            // Return a held item to the bag
            if (heroes[i].pendingItem != -1)
            {
            	addItemCount(heroes[i].pendingItem, 1);
            }
            heroes[i].pendingItem = -1;
            heroes[i].clearBattleState();
        }
    // Battle references are dropped so onBattleEnd's collection can reclaim them.
    specialUsed=false;
    xx = null;
    monsters = null;
    activeUnit = null;
    leader = null;
    selected = null;
    combatants = null;
    backgroundImages = null;
    bigHeadImages = null;
    // updateParty runs on every member, then battle frames past frame 0 are freed.
    updateParty();
    releaseBattleImages();
    }

    public void loadSaveData() {
        loadParty();
        loadInventory();
        // Effect images load only when none are held; openMainMenu and startEnding drop them.
        if (effectImages == null)
            loadEffectImages();
    }


    void healParty() {
        for (int i = 0; i < party.length; i++)
        {
            party[i].restoreFully();
        }
    }

    /** Look up an item's price in the item table. */
    short getSellPrice(int itemId) {
        // Column 1 of the price row is the sell price.
        return itemPrices[itemId][1];
    }

    byte grantItem(int id, int count) {
        byte flag;
        // Id 47 is money: each count gives 100 coins and nothing is stored.
        if (id == 47) {
            coins += 100 * count;
            flag = 1;
            showMessage("获得铜钱 " + (100 * count) + "文", 0);
            return flag;
        }
        // Otherwise addItemCount's result is passed on: 1 when added, -1 when clamped at 99, in
        // which case no gain message shows.
        flag=addItemCount(id, count);
        if (flag == 1) {
            if (count == 1) {
                showMessage("获得" + getItemName(id), 0);
            } else if (count > 1) {
                showMessage("获得" + getItemName(id) + count + "个", 0);
            }
        }
        return flag;
    }

    /** Return the localized name of an item id. */
    String getItemName(int id) {
        // A negative id is an empty slot, drawn with an empty label.
        if (id < 0) {
            return "";
        }
        return itemTexts[id][0];
    }

    /** Look up the stored count of an item id. */
    int getCount(int itemId) {
        // Same split as addItemCount: id 30 reads itemCounts[1][5].
        if (itemId < 25) {
            return itemCounts[0][itemId];
        } else {
            return itemCounts[1][itemId - 25];
        }
    }

    int toItemId(int type, int index) {
        // Inverse of the split: row 1 index 5 is id 30.
        if (type == 0) {
            return index;
        } else {
            return 25 + index;
        }
    }

    /** Look up a cell of the growth table; 0 for a negative id. */
    int getEquipBonus(int itemId, int stat) {
        if (itemId < 0) {
            return 0;
        } else {
            // Negative ids mean nothing worn and give 0.
            return equipBonuses[itemId][stat];
        }
    }

    /** Group of an item id: 0 to 3 for ids 0-24, otherwise 10. */
    int getEquipSlot(int id) {
        if (0 <= id && id <= 6)
            return 0;
        if (7 <= id && id <= 12)
            return 1;
        if (13 <= id && id <= 17)
            return 2;
        if (18 <= id && id <= 24)
            return 3;
        else
            return 10;
    }

    byte addItemCount(int id, int add) {
        int itemType = 0, index2 = 0;
        // Ids 0-24 are counted in row 0 and ids from 25 in row 1 at id - 25, e.g. id 30 is
        // itemCounts[1][5]. getCount and toItemId use the same split.
        if (id < 25) {
            itemType = 0;
            index2 = id;
        } else {
            itemType = 1;
            index2 = id - 25;
        }
        itemCounts[itemType][index2] += add;
        // A count over 99 is set to 99 with a message and -1 is returned.
        if (itemCounts[itemType][index2] > 99) {
            itemCounts[itemType][index2] = 99;
            showMessage("道具已满", 0);
            return -1;
        }
        return 1;
    }

    //Use an item on a unit; returns false when it has no effect
     boolean useItem(int id, Unit target) {
        boolean result = true;
        switch (id) {
        // Ids 25-41 are usable. Any other id shows the quest-item message and returns false before
        // the target is touched.
        case 25:
        	result=restoreHp(50, 0,  target);
        	break;
         case 26:
        	result=restoreHp(250, 0,  target);
        	break;
        case 27:
        	result=restoreHp(500, 0,  target);
        	break;
        // 28 raises max hp by 20 and is accepted even at full hp.
        case 28:
        	result=restoreHp(20, 2,  target);
        	break;
        // 29 restores 100 percent of max hp.
        case 29:
        	result=restoreHp(100, 1,  target);
        	break;
        // 30 restores both and counts as used if either had room.
        case 30: {
                boolean b1 = restoreHp(250, 0,target);
                boolean b2 = restoreMp(100, 0,target);
                result = (b1 || b2);
                break;
            }
        case 31:
        	result=restoreMp(200, 0,  target);
        	break;
        case 32:
        	result=restoreMp(500, 0,  target);
        	break;

        case 33:
        	result=restoreMp(20, 2,  target);
        	break;

        case 34:
        	result=restoreMp(100, 1,  target);
        	break;
        // 35 clears the status only when it is 4, but still returns true otherwise.
        case 35:
        	if (target.status[0] == 4) {
        		target.status[1] = 0;
        		target.status[0] = 0;
        	}
        	break;
        // 36 clears any status and its turns.
        case 36: {
        	target.status[0] = 0;//Clear status
            target.status[1] = 0;//Clear rounds
            break;
         }
        // 37-41 set an element charm (elements 4, 2, 0, 1, 3) for four turns.
        case 37:
        	setBuff(4,  4,  target);
        	break;

        case 38:
        	setBuff(2,  4,  target);
        	break;
        case 39:
        	setBuff(0,  4,  target);
        	break;
        case 40:
        	setBuff(1,  4,  target);
        	break;
        case 41:
        	setBuff(3,  4,  target);
        	break;
        default: {
        		showMessage("任务用品", 0);
                return false;
        	}
        }
        // Outside battle the clock restarts so applyPendingDamage spreads the change over the next
        // frames.
        if (battleFlag != 1)
        {
            frameCount = 0;
        }
        return result;
    }

    private boolean restoreMp(int amount, int type, Unit target) {
        // Flat and percent kinds refuse a target already at full mp, so the item is not spent;
        // raising the maximum always succeeds.
        if (type == 0 || type == 1) {
            if (target.mp >= target.maxMp) {
                return false;
            }
        }
        // Gains are stored as negative pendingMp because updateUnits and applyPendingDamage
        // subtract it; type 1 with 100 on max mp 400 gives -400.
        if (type == 0) {
            // 直接加到MP
            target.pendingMp = (short) -amount;
        } else if (type == 1) {
            // 加上百分比
            target.pendingMp =(short)-(target.maxMp * amount / 100);
        } else if (type == 2) {
            // 加到MP上限
            target.maxMp += amount;
        }
        target.mp = (short) min(target.mp, target.maxMp);
        return true;
    }

    private boolean restoreHp(int amount, int type, Unit target) {
        // Same rules as restoreMp, applied to hp through pendingDamage.
        if (type == 0 || type == 1) {
            if (target.hp >= target.maxHp) {
                return false;
            }
        }
        if (type == 0) {
            // 直接加到HP
        	target.pendingDamage = (short) -amount;
        } else if (type == 1) {
            // 加上百分比
        	target.pendingDamage = (short)-(target.maxHp * amount / 100);
        } else if (type == 2) {
            // 加到HP上限
        	target.maxHp += amount;
        }
        // Any unit with hp left is put back into state 0.
        if (target.hp > 0) {
            target.state = 0;
        }
        target.hp = (short) min(target.hp, target.maxHp);
        return true;
    }

    private void setBuff(int element, int turns, Unit target) {
        // tickStatusTimers counts the turns down and clears both values at 0.
        target.elementCharm[0] = (byte)element;
        target.elementCharm[1] = (byte)turns;
    }

    //Reset data for the battle
    void startBattle() {
        // The wipe (mode -30) runs first; battleLoadStep 1 lets tick start the loader on its next
        // call.
        scene.mode = 15;
        this.mode = -30;
        this.battleLoadStep = 1;
        this.frameCount = 0;
        // The command cursor starts on attack.
        battleCursor.reset();
    }

    void beginUnitAction() {
        // Everyone still standing drops old target marks.
        setCombatantStates(0);
        // Heroes mark their targets here from their chosen action; a monster picks action and
        // target in handleTurn(1).
        if (activeUnit.side == 1) {
            activeUnit.state = 1;
            switch (getActionType(activeUnit.action)) {
               // -2 marks every living hero as an ally target and -1 every living monster as a
               // target to roll.
               case -2:
            	   setHeroStates(4);
                 break;
                case -1:
                	setMonsterStates(5);
                  break;
               // If the chosen enemy is down, the first living unit of the other side takes its
               // place.
               case 0:
            	   if (combatants[activeUnit.target].state == 3) {
            		   // Target is down: pick the first other one that is not
            		   for (int i = 0; i < combatants.length; i++) {
            			   if (combatants[i].state != 3 && activeUnit.side != combatants[i].side) {
            				   combatants[i].state = 5;
            				   break;
            			   }
            		   }
            	   }
            	   else {
            		   combatants[activeUnit.target].state = 5;
            	   }
            	   break;
               case 1:
            	   combatants[activeUnit.target].state = 4;
            	   break;
               default:
            	   break;
              }
        } else {
            handleTurn(1);
        }
		// Effects are queued from the marks before rollActionHit turns state 5 into hit or miss,
		// so misses still get their effect.
		buildDrawList();
		rollActionHit();
		// Damage is computed now and shown later in mode 2.
		runBattleTurn();
        battleEffectFrame = 0;
        frameCount = 0;
        // Mode 7 plays the actor's move animation.
        mode = 7;
    }

    int getFirstMonsterKind() {
        // Scripted behaviour in handleTurn keys off the first monster's kind.
        return monsterPlan[0][0];
    }

    boolean isRound(int phase) {
        return roundCount == phase;
    }

    public void updateBanner()
    {
    if(bannerTimer>0)
    {
        // The banner stays at y 0 below 20, then moves up 4 px per frame: 21 gives -4, 24 gives
        // -16; at 25 it is hidden.
        if(bannerTimer<20)
        drawBanner(0,0);
        else
        drawBanner(0,(20-bannerTimer)<<2);
        bannerTimer++;
        if(bannerTimer>=25)
            bannerTimer=0;
    }
}
    //Map name banner
    void drawBanner(int x,int y){
        // The panel is the map name's width plus 14 px and 24 px tall.
        drawPanel(x, y,(7*2 + super.font.stringWidth(mapNames[scene.mapId])), 24,  1);
        super.graphics.setColor(0x392820);
        if(mapNames!=null)
        super.graphics.drawString(mapNames[scene.mapId],x+7,y+4,Graphics.LEFT|Graphics.TOP);
    }
    //Message panel in the middle of the screen, one or two lines
    void drawCenterMessage(String message){
        hpPercent=0;
        msgY=36*2;
        this.limitA=0;//Width
        this.limitB=0;
        // Text wider than 172 px gets a full-width two-line panel, split after nine characters.
        if(super.font.stringWidth(message)>172){
            hpPercent=0;
            this.limitA=176;
            this.limitB=42;
        }else
        {
            // Otherwise the panel is the text width + 13, centred: 100 px of text gives x 31 and
            // width 113.
            hpPercent=(176-super.font.stringWidth(message))/2-7;
            this.limitA=super.font.stringWidth(message)+ 13;
            this.limitB=13*2;
        }
        drawPanel(hpPercent, this.msgY, this.limitA,this.limitB, 0);
        super.graphics.setColor(0x494949);
        if(super.font.stringWidth(message)>172){
            super.graphics.drawString(message.substring(0, 9), 88, this.msgY + 4, Graphics.TOP|Graphics.HCENTER);
            super.graphics.drawString(message.substring(9, message.length()),88, this.msgY+16 + 4, Graphics.TOP|Graphics.HCENTER);
        }else{
            super.graphics.drawString(message, 88, this.msgY + 4, Graphics.TOP|Graphics.HCENTER);

        }
    }

    //Message panel at the top of the screen, one or two lines
    void drawTopMessage(String message){
        // Same layout as drawCenterMessage at the top edge.
        hpPercent=0;
        msgY=0;
      this.limitA=0;//Width
        this.limitB=0;
        if(super.font.stringWidth(message)>172){
            hpPercent=0;
            this.limitA=176;
            this.limitB=42;
        }else
        {
            hpPercent=(176-super.font.stringWidth(message))/2-7;
            this.limitA=super.font.stringWidth(message)+ 13;
            this.limitB=13*2;
        }
        drawPanel(hpPercent, this.msgY, this.limitA, this.limitB, 0);
        super.graphics.setColor(0x494949);
        if(super.font.stringWidth(message)>172){
            super.graphics.drawString(message.substring(0, 9), 88, this.msgY + 4, Graphics.TOP|Graphics.HCENTER);
            super.graphics.drawString(message.substring(9, message.length()),88, this.msgY+16 + 4, Graphics.TOP|Graphics.HCENTER);
        }else{
            super.graphics.drawString(message, 88, this.msgY + 4, Graphics.TOP|Graphics.HCENTER);

        }
    }

    //Text scrolling to the left between the margins
    void drawScrollText(String s, int y, int margin) {
        this.scrollTextX -= 4;
        // Restarts at x 88 once the text has left the left edge: a 120 px text restarts when
        // scrollTextX drops below -120.
        if (this.scrollTextX + super.font.stringWidth(s) < 0) {
            this.scrollTextX = 88;
        }
        // Text is clipped to the gap between the margins.
        super.graphics.clipRect(margin, 0, 176 - (margin << 1), 204);
        super.graphics.drawString(s, this.scrollTextX, y, Graphics.BOTTOM | Graphics.LEFT);
        resetClip();
    }

    //Draws the current message until its timer runs out
    void updateMessage() {
        if (messageTimer > 0) {
            messageTimer++;
            int offsetY = 62;
            if (speechMessage != null) {
                drawPanel(0, 94 + offsetY, 176, 52, 0);
                if (speechMessage.length() <= 9) {
                    super.graphics.drawString(speechMessage, 6, 99 + offsetY, Graphics.LEFT | Graphics.TOP);
                } else {
                    super.graphics.drawString(speechMessage.substring(0, 9), 6, 99 + offsetY, Graphics.LEFT | Graphics.TOP);
                    super.graphics.drawString(speechMessage.substring(9, speechMessage.length()), 6, 99 + offsetY + 22, Graphics.LEFT | Graphics.TOP);
                }
                // The timer starts at 3 and rises before drawing, so speech shows for 22 paints
                // and the other kinds for 12.
                if (messageTimer >= 25) {
                    messageTimer = 0;
                }
            } else if (noticeMessage != null) {
                drawCenterMessage(noticeMessage);
                if (messageTimer >= 15) {
                    messageTimer = 0;
                }
            } else if (actionMessage != null) {
                drawTopMessage(actionMessage);
                if (messageTimer >= 15) {
                    messageTimer = 0;
                }
            }
        }
    }

    void showMessage(String message, int type) {
        // Only the speech and notice messages are cleared here. actionMessage stays set but is drawn only when
        // neither of the others is.
        messageTimer = 3;
        noticeMessage = null;
        speechMessage = null;
        if (type == 0) {
            noticeMessage = message;
        } else if (type == 1) {
            speechMessage = message;
        } else {
            actionMessage = message;
        }
    }


    String getSkillName(int index) {
        return skillTexts[index][0];
    }


    byte[] loadWholeFile(int resourceId, int len)  {
        // The buffer is 100 bytes longer than asked; bytes the file does not fill stay 0. A
        // failure is printed and the buffer returned anyway.
        byte[] dat=new byte[len+100];
        try{DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/"+resourceId+".dat"));
        readFully(dat, dis);
        }catch (Exception e)
        {e.printStackTrace();}
        return dat;
    }

	public byte[] loadResource(int file, int index) {
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/" + file + ".dat"));
			int bytesBefore = 0;
			// Header: one byte count stored minus 100, then a short size per entry.
			byte count = (byte) (dataInputStream.readByte() + 100);
			int fileSize = 0;
			// Entry index starts after all earlier sizes: sizes 10, 20, 30 with index 2 skip 30
			// bytes and read 30.
			for (int i = 0; i < count; i++) {
				if (i < index) {
					bytesBefore += dataInputStream.readShort();
				} else if (i == index) {
					fileSize = dataInputStream.readShort();
				} else {
					dataInputStream.readShort();
				}
			}
			dataInputStream.skipBytes(bytesBefore);
			byte[] dataBytes = new byte[fileSize];
			dataInputStream.readFully(dataBytes);
			dataInputStream.close();
			return (dataBytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	void readFully(byte[] buffer, DataInputStream stream) {
		try {
			int count = 0;
			int got;
			// read may return fewer bytes than asked, so this loops until the buffer is full or
			// the stream ends.
			while (count < buffer.length && (got = stream.read(buffer, count, buffer.length - count)) > 0) {
				count += got;
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	Image loadImage(int file) {
		// Entries of packed file 3 are tile sheets used by buildSprites.
		byte[] data = loadResource(3, file);
		return Image.createImage(data, 0, data.length);
	}

	Image[] loadImages(int file, short[] offsets) {
		try {
			// One byte of the file comes before image 0; image i is bytes offsets[i] + 1 through
			// offsets[i + 1], so image 0 of the digit set is bytes 1 to 153.
			byte[] data = loadWholeFile(file, offsets[offsets.length - 1] + 1);
			Image[] images = new Image[offsets.length - 1];
			for (int i = 0; i < offsets.length - 1; i++) {
				byte[] tmp = new byte[offsets[i + 1] - offsets[i]];
				System.arraycopy(data, offsets[i] + 1, tmp, 0, tmp.length);
				images[i] = Image.createImage(tmp, 0, tmp.length);
			}
			data = null;
			return images;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	Image copyImage(Image source, int x, int y, int width, int height) {
		Image image = ImageUtil.createBlankImage(width, height, 0);
		// Drawing at (-x, -y) puts the chosen region at the new image's
		// origin.
		image.getGraphics().drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
		source = null;
		return image;
	}

	// 加载图块
	Image[] buildSprites(byte[] data, int count, int offset) {
		Image[] tiles = new Image[count];
		Image sheet = null;
		byte lastFile = -1; // 用于记录上一次加载的图像文件索引
		byte[] arr = new byte[3]; // 存储图块信息的字节数组

		for (int i = 0; i < count; i++) {
			// The first count bytes after offset are not read here; three blocks of count bytes
			// follow with each tile's sheet, index and rotation.
			arr[0] = data[offset + count + i]; // 图像文件索引
			arr[1] = data[offset + (count * 2) + i]; // 图块索引
			arr[2] = data[offset + (count * 3) + i]; // 图块旋转索引

			// 如果图像文件索引不同，则加载新的图像文件
			if (arr[0] != lastFile) {
				sheet = null;
				sheet = loadImage(arr[0]); // 加载图像文件
				lastFile = arr[0]; // 更新lastFile
			}

			// 从图像中获取指定索引的图块
			tiles[i] = getTile(sheet, arr[1], 16, 16, arr[2]);
		}

		sheet = null;
		return tiles;
	}

	static Image cropRotated(Image image, int x, int y, int width, int height, int rotation) {
		// The region is cut back to the image edge: x 56 with width 16 on a 64 px sheet becomes
		// width 8.
		if (x + width > image.getWidth()) {
			width = image.getWidth() - x;
		}
		if (y + height > image.getHeight()) {
			height = image.getHeight() - y;
		}
		return Image.createImage(image, x, y, width, height, rotationMap[rotation]);
	}

	Image getTile(Image tileSheet, int tileIndex, int tileWidth, int tileHeight, int rotation) {
		// A 64 px wide sheet has 4 tiles per row, so tile 6 is at x 32, y 16.
		int x = (tileIndex % (tileSheet.getWidth() / tileWidth)) * tileWidth;
		int y = (tileIndex / (tileSheet.getWidth() / tileWidth)) * tileHeight;
		return cropRotated(tileSheet, x, y, 16, 16, rotation);
	}
	
	Image loadImageFromPath(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("createImageNull");
			e.printStackTrace();
		}
		// Callers receive null when the image cannot be loaded.
		return null;
	}

	void clearData() {
		// Releases the tables initGame loaded; the ending runs without them.
		skillStats = null;
		skillTexts = null;
		itemTexts = null;
		equipBonuses = null;
		itemPrices = null;
		encounterTable = null;
		mapNames = null;
		skillLearnRules = null;
		attrNames = null;
		monsterStats = null;
		elementTable = null;
		animFrames = null;
		effects = null;
		monsterTexts = null;
	}


	/**
	 * The reads all consume the same tmp buffer, so their order must follow the stored layout. The
	 * itemPrices read stays in place even though the table is replaced below.
	 */
	void initGame() {
		// Define a temporary byte array to hold data from a file
		// Load data from file #2, length 6988, into the 'tmp' array
		byte[] tmp = loadWholeFile(2, 6988);
		// Set the read position to 1
		readPos = 1;
		// Read frame data from the 'tmp' array
		animFrames = readFrameData(tmp);
		// Read string array data from the 'tmp' array
		mapNames = readStringArray(tmp);
		// Read string matrix data from the 'tmp' array
		itemTexts = readStringMatrix(tmp);
		// Read short matrix data from the 'tmp' array
		itemPrices = readShortMatrix(tmp);
		// Read another short matrix data from the 'tmp' array
		equipBonuses = readShortMatrix(tmp);
		// Read byte matrix data from the 'tmp' array
		elementTable = readByteMatrix(tmp);
		// Read byte cube data from the 'tmp' array
		effects = readByteCube(tmp);
		// Read another byte matrix data from the 'tmp' array
		skillLearnRules = readByteMatrix(tmp);
		// Read string matrix data from the 'tmp' array
		monsterTexts = readStringMatrix(tmp);
		// Read short matrix data from the 'tmp' array
		monsterStats = readShortMatrix(tmp);
		// Read byte matrix data from the 'tmp' array
		encounterTable = readByteMatrix(tmp);
		// Read string matrix data from the 'tmp' array
		skillTexts = readStringMatrix(tmp);
		// Read another byte matrix data from the 'tmp' array
		skillStats = readByteMatrix(tmp);
		// Read string array data from the 'tmp' array
		attrNames = readStringArray(tmp);
		// Replace the loaded item table with built-in values
		itemPrices = new short[][] { 
			{ 50, 10, 0 }, { 100, 20, 0 }, { 500, 100, 0 }, { 1500, 300, 2 }, 
			{ 2500, 500, 5 }, { 5000, 1000, 3 }, { 6000, 1200, 4 }, { 10, 2, 0 }, 
			{ 100, 20, 0 }, { 500, 100, 2 }, { 1250, 250, 3 }, { 500, 100, 4 }, 
			{ 2000, 400, 5 }, { 10, 2, 0 }, { 100, 20, 0 }, { 500, 100, 1 }, 
			{ 1400, 250, 3 }, { 1750, 350, 4 }, { 30, 6, 0 }, { 0, 0, 0, 0 }, 
			{ 100, 20, 1 }, { 1000, 200, 2 }, { 1250, 250, 3 }, { 2500, 500, 4 }, 
			{ 25000, 5000, 5 }, { 25, 5, 0 }, { 80, 10, 0 }, { 180, 30, 0 }, 
			{ 1000, 300, 0 }, { 400, 50, 0 }, { 100, 25, 0 }, { 50, 10, 0 }, 
			{ 150, 30, 0 }, { 1000, 300, 0 }, { 400, 50, 0, 0 }, { 5, 1, 0 }, 
			{ 10, 2, 0 }, { 500, 100, 1 }, { 500, 100, 1 }, 
			{ 500, 100, 1 }, { 500, 100, 1 }, { 500, 100, 1 }, { 0, 0, 0 },
			{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
		};
		// Must follow the animFrames read, since it copies that table.
		buildMirroredFrames();
		// Run the garbage collector to free unused memory
		System.gc();
	}

	void rollEncounter(int skillId) {
		int roll = randomInt(6);
		// One monster for rolls 0-2 (50%), two for 3-4 (33%), three for roll 5 (17%); group 12
		// always gives one.
		int attackCount = roll < 3 ? 1 : roll < 5 ? 2 : 3;//攻击次数随机
		if (skillId == 12) {
			attackCount = 1;
		}
		this.monsterPlan = new byte[attackCount][2];
		int skillCount = this.encounterTable[skillId].length;
		for (int i = 0; i < this.monsterPlan.length; ++i) {
			// Each monster's kind is drawn uniformly from the group's row, repeats allowed.
			this.monsterPlan[i][0] = this.encounterTable[skillId][randomInt(skillCount)];
		}
	}

	void tickWait(int delay) {
		// Once past the delay, the clock jumps to 49 and a standing actor returns to state 0.
		if (frameCount > delay) {
			frameCount = 49;
			if (activeUnit.state != 3) {
				activeUnit.state = 0;
			}
			return;
		}
	}

	void updateParty() {
		for (int i = 0; i < party.length; i++) {
			// Each member's hp and mp are clamped.
			party[i].clampHpMp();
		}
	}

	byte getActionType(int action) {
		// Column 3 is the target type relative to the actor: -2 its own side, -1 the other side, 0
		// one opponent, 1 one ally or itself.
		return skillStats[action][3];
	}

	private void setCombatantStates(int state) {
		int i = 0;
		while (i < combatants.length) {
			if (combatants[i].state != 3) {
				// Dying units (6) keep their state so mode 3 can still find them.
				if (combatants[i].state == 6) {
					++i;
				} else {
					combatants[i].state = (byte) state;
					++i;
				}
			} else {
				++i;
			}
		}
	}

	private void setMonsterStates(int state) {
		int i = 0;
		while (i < monsters.length) {
			if (monsters[i].state != 3) {
				monsters[i].state = (byte) state;
				++i;
			} else {
				++i;
			}
		}
	}

	private void setHeroStates(int state) {
		int i = 0;
		while (i < heroes.length) {
			if (heroes[i].state != 3) {
				heroes[i].state = (byte) state;
				++i;
			} else {
				++i;
			}
		}
	}

	int getSkillMpCost(int row, int level) {
		// Base cost plus half of cost per level times level: base 10, per level 3 at level 8 gives
		// 10 + 24 / 2 = 22.
		return skillStats[row][1] + ((skillStats[row][2] * level) / 2);
	}

	/**
	 * Each buff is a {value, turns} pair that counts down once per round. At zero or below, both
	 * halves are cleared. An ailment with turns -1 (immune) is kept.
	 */
	private void tickStatusTimers() {
		int i = 0;
		while (i < combatants.length) {
			if (combatants[i].state != 3) {
				combatants[i].elementCharm[1] -= 1;
				combatants[i].defenseBuff[1] -= 1;
				combatants[i].attackBuff[1] -= 1;
				if (combatants[i].status[1] != -1 && --combatants[i].status[1] <= 0) {
					combatants[i].status[0] = 0;
					combatants[i].status[1] = 0;
				}
				if (combatants[i].elementCharm[1] <= 0) {
					combatants[i].elementCharm[0] = 0;
					combatants[i].elementCharm[1] = 0;
				}
				if (combatants[i].defenseBuff[1] <= 0) {
					combatants[i].defenseBuff[0] = 0;
					combatants[i].defenseBuff[1] = 0;
				}
				if (combatants[i].attackBuff[1] <= 0) {
					combatants[i].attackBuff[0] = 0;
					combatants[i].attackBuff[1] = 0;
				}
				// Heroes wearing item 24 regain 20 hp and 20 mp each round, up to their maxima.
				if (combatants[i].side == 1 && isEquipped(combatants[i], 24)) {
					combatants[i].hp += 20;
					combatants[i].mp += 20;
					combatants[i].hp = (short) min(combatants[i].hp, combatants[i].maxHp);
					combatants[i].mp = (short) min(combatants[i].mp, combatants[i].maxMp);
				}
			}
			++i;
		}
	}

	/**
	 * Initiative is speed, plus 40 for actions 8 and 29. turnOrder ends up holding combatants indices
	 * sorted by falling initiative. The strict comparison keeps ties in index order.
	 */
	private void sortTurnOrder() {
		tickStatusTimers();
		activeIndex = 0;
		int i = 0;
		while (i < combatants.length) {
			combatants[i].initiative = combatants[i].speed;
			if (combatants[i].action == 8 || combatants[i].action == 29) {
				combatants[i].initiative += 40;
			}
			++i;
		}
		this.turnOrder = new byte[combatants.length];
		byte order = 0;
		while (order < combatants.length) {
			this.turnOrder[order] = order;
			order = (byte) (order + 1);
		}
		byte end = (byte) combatants.length;
		// Bubble sort on initiative: speeds 30, 50 and 45 give the order 1, 2, 0.
		while (end > 0) {
			byte n = 0;
			while (n < end - 1) {
				if (combatants[this.turnOrder[n + 1]].initiative > combatants[this.turnOrder[n]].initiative) {
					byte tmp = this.turnOrder[n];
					this.turnOrder[n] = this.turnOrder[n + 1];
					this.turnOrder[n + 1] = tmp;
				}
				n = (byte) (n + 1);
			}
			end = (byte) (end - 1);
		}
		// The round starts with the first unit in the new order.
		advanceTurn(-1);
	}



	private boolean chance(int percent) {
		// True for rolls 0 to percent - 1, so chance(15) succeeds 15 times in 100.
		return randomInt(100) < percent;
	}

	int abs(int value) {
		return value > 0 ? value : -value;
	}

	private int getLevelCost(Unit unit) {
		// Level 1 costs 100; later levels cost (level + 1) * 150 - 50, so level 5 costs 850.
		if (unit.level == 1) {
			return 100;
		}
		return (unit.level + 1) * 150 - 50;
	}

	void drawPanel(int x, int y, int width, int height, int style) {
		super.graphics.setColor(12294502);
		super.graphics.fillRect(x, y, width, height);
		super.graphics.setColor(11363633);
		super.graphics.drawRect(x + 1, y + 1,
				width - 3, height - 3);
		super.graphics.setColor(5382144);
		super.graphics.drawRect(x, y, width - 1, height - 1);
		super.graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
		// Style 0 draws 6 px corner boxes, other styles 5 px ones.
		if (style == 0) {
			super.graphics.drawRect(x, y, 5, 5);
			super.graphics.drawRect(x + width - 6, y, 5, 5);
			super.graphics.drawRect(x, y + height - 6, 5, 5);
			super.graphics.drawRect(x + width - 6, y + height - 6, 5,
					5);
			return;
		}
		super.graphics.drawRect(x, y, 4, 4);
		super.graphics.drawRect(x + width - 5, y, 4, 4);
		super.graphics.drawRect(x, y + height - 5, 4, 4);
		super.graphics.drawRect(x + width - 5, y + height - 5, 4,
				4);
	}

	private void handleTurn(int phase) {
		if (phase == 1) {
			// Monster turn: the unit picks its action, and scripted kinds may then override it.
			activeUnit.action = activeUnit.chooseAction();
			switch (getFirstMonsterKind()) {
				case 0:// 狐狸精
					// After round 6 the kind 0 monster switches to the normal attack with
					// actionValue 5000.
					if (roundCount > 6) {
						monsters[0].action = 26;
						monsters[0].actionValue = 5000;
					}
					break;
				case 1: // 贼人
					// Kind 1 copies the first hero's action when it is a skill or the normal
					// attack.
					if (heroes[0].action <= 26) {
						activeUnit.action = heroes[0].action;
					}
					break;
				case 4: // 冥府狱卒
				case 6:
				case 7: // 穷奇
					tryEmergencyHeal();
					break;
				default:
					break;
			}
			// Status 3 forces the normal attack.
			if (activeUnit.status[0] == 3) {
				activeUnit.action = 26;
			}
			// For actions 8, 13, 2, 21 and 9 the actor takes state 4, the ally-target mark,
			// instead of 1.
			if (activeUnit.action != 8 && activeUnit.action != 13
					&& activeUnit.action != 2 && activeUnit.action != 21
					&& activeUnit.action != 9) {
				activeUnit.state = 1;
			} else {
				activeUnit.state = 4;
			}
			// Status 1 sends the action at a random standing unit other than itself, on either
			// side.
			if (activeUnit.status[0] == 1) {
				// pick a random living enemy other than itself
				int pick;
				do {
					pick = randomInt(combatants.length);
				} while (combatants[pick].state == 3 || pick == activeUnit.slot);
				combatants[pick].state = 5;
				activeUnit.target = (byte) pick;
				return;
			}
			switch (getActionType(activeUnit.action)) {
				case -2: {
					activeUnit.target = -2;
					setMonsterStates(4);
					break;
				}
				case -1: {
					activeUnit.target = -1;
					setHeroStates(5);
					break;
				}
				case 0: {
					boolean found = false;
					// Picks heroes at random until a standing one comes up; nextTurn leaves at
					// least one standing before this runs.
					do {
						int pick = randomInt(heroes.length);
						if (heroes[pick].state != 3) {
							heroes[pick].state = 5;
							activeUnit.target = heroes[pick].slot;
							found = true;
						}
					} while (!found);
					break;
				}
				case 1: {
					activeUnit.target = activeUnit.slot;
					activeUnit.state = 4;
					break;
				}
				default:
					break;
			}
		} else if (phase != 2 && phase == 3) {
			switch (getFirstMonsterKind()) {
				case 0: // 狐狸精
					if (isRound(1)) {
						showMessage("\u72d0\u72f8\u7cbe\uff1a\u5466\uff0c\u597d\u4fca\u7684\u4e66\u751f\u3002", 1);
					}
					break;
				case 1: // 贼人
					if (isRound(1)) {
						showMessage("\u8d3c\u4eba\uff1a\u90fd\u4f1a\u4ec0\u4e48\u529f\u592b\uff1f\u4f7f\u51fa\u6765\u77a7\u77a7\uff01", 1);
					} else if (isRound(4)) {
						showMessage("\u8d3c\u4eba\uff1a\u5c31\u4f60\u90a3\u4e9b\u529f\u592b\uff0c\u8001\u5b50\u90fd\u4f1a\uff01", 1);
					} else if (isRound(7)) {
						showMessage("\u8d3c\u4eba\uff1a\u6ca1\u770b\u51fa\u6765\uff0c\u8fd8\u771f\u6709\u4e24\u4e0b\u5b50", 1);
					}
					break;
				case 2:// 幽灵
					if (isRound(1)) {
						showMessage("\u5e7d\u7075\uff1a\u53c8\u6765\u4e86\u4e24\u4e2a\u9001\u6b7b\u7684\uff01", 1);
					}
					break;
				case 3: // 妖狐
					if (isRound(1)) {
						showMessage("\u5996\u72d0\uff1a\u597d\u4fca\u7684\u4e66\u751f\uff0c\u771f\u820d\u4e0d\u5f97\u5403\u6389\u4f60", 1);
					} else if (isRound(3)) {
						showMessage("\u5996\u72d0\uff1a\u8fd8\u6709\u4f4d\u7f8e\u9b3c\u76f8\u966a\uff0c\u5f88\u6709\u798f\u6c14\u561b", 1);
					}
					break;
				case 4:// 冥府狱卒
					if (isRound(1)) {
						showMessage("\u51a5\u5e9c\u72f1\u5352\uff1a\u60f3\u62ff\u5230\u9707\u575b\u6728\uff1f\u5148\u8fc7\u4e86\u6211\u8fd9\u5173", 1);
					}
					break;
				case 5: // 姥姥
					// On map 0, kind 5 speaks, pauses one second and ends the battle once below
					// half hp.
					if (scene.mapId == 0) {
						if (isRound(1)) {
							showMessage("\u59e5\u59e5\uff1a\u4f60\u4eec\u7adf\u548c\u5916\u4eba\u4e00\u8d77\u6765\u8c0b\u5bb3\u4e8e\u6211\uff01", 1);
						} else if (monsters[0].hp < (monsters[0].maxHp / 2)) {
							showMessage("\u59e5\u59e5\uff1a\u7b49\u6211\u8865\u8db3\u7cbe\u6c14\u4e4b\u540e\u5b9a\u4e0e\u4f60\u4eec\u7b97\u8d26\uff01",
									1);
							setSleepDelay(1000);
							onBattleEnd();
						}
					}
					break;
				case 7: // 穷奇
					if (isRound(1)) {
						showMessage("\u7a77\u5947\uff1a\u662f\u8c01\u6253\u6270\u4e86\u6211\u7684\u7f8e\u68a6\uff01", 1);
					} else if (isRound(2)) {
						showMessage("\u7a77\u5947\uff1a\u539f\u6765\u662f\u6211\u6700\u7231\u5403\u7684\u4eba\u8089\u3002", 1);
					} else if (isRound(4)) {
						showMessage("\u7a77\u5947\uff1a\u6709\u591a\u5927\u672c\u4e8b\u90fd\u4f7f\u51fa\u6765\u5427\uff01", 1);
					}
					break;
				case 22: // 幽灵
					if (isRound(1)) {
						showMessage("\u5e7d\u7075\uff1a\u7f8e\u5473\u7684\u8089\u554a", 1);
					} else if (isRound(3)) {
						showMessage("\u5e7d\u7075\uff1a\u597d\u50cf\u4e0d\u5bb9\u6613\u5403\u5230\u554a", 1);
					}
					break;
			}
		}
	}

	private void tryEmergencyHeal() {
		// Below a fifth of max hp, a 15% chance switches to action 8 with a heal of 30% of max hp.
		if (activeUnit.hp < (activeUnit.maxHp / 5)) {
			if (chance(15)) {
				activeUnit.action = 8;
				activeUnit.actionValue = (short) -((activeUnit.maxHp * 3) / 10);
			}
		}
	}
	
	private void setShakeFrames(int frames){
		shakeFrames=(byte)frames;
	}

	private void setFlashFrames(int frames){
		flashFrames=(byte)frames;
	}

	private void updateFlash()
	{
		if(flashFrames>-1)
		{
			--flashFrames;
				// Half-transparent black over the field above the party row; flashFrames 10 gives
				// 11 paints.
				super.graphicsHelper.setArgbColor(Integer.MIN_VALUE);
				super.graphics.fillRect(0,0,176,167);
		}

	}
	
	private void updateShake()
	{
        if (shakeFrames > -1) {
	        // Alternates one pixel down and up, indexed by the frames left.
	        byte[][] offsets = {{0,1},{0,-1},{0,1},{0,-1},{0,1},{0,-1}};
	        super.graphics.translate(offsets[shakeFrames%6][0],offsets[shakeFrames%6][1]);
            --shakeFrames;
	        if (shakeFrames < 0) {
	            resetTranslate();
	        }
	    }
	}
	
	private void resetTranslate() {
		// Undoes any translation, whatever its size.
		super.graphics.translate(-super.graphics.getTranslateX(),-super.graphics.getTranslateY());
	}

	void moveSelection(int step) {
		byte previous = currentUnitIndex;
		int next = currentUnitIndex + step;
		// Skips down heroes in the step direction; step 0 stays on the current one.
		while (next < heroes.length && next >= 0 && heroes[next].state == 3) {
			next += step;
		}
		if (next < heroes.length && next >= 0) {
			currentUnitIndex = (byte) next;
		}
		// Past the last hero, the round is sorted and actions start.
		if (next >= heroes.length) {
			sortTurnOrder();
			return;
		}
		// Heroes from the new index up to the old one lose their reserved items back to the bag,
		// so going back or cancelling undoes an item choice.
		int i = currentUnitIndex;
		while (i <= previous) {
			if (heroes[i].action == 29 && heroes[i].pendingItem != -1) {
				addItemCount(heroes[i].pendingItem, 1);
				heroes[i].pendingItem = -1;
			}
			++i;
		}
		// The menu animation restarts only when another hero is chosen.
		if (previous != currentUnitIndex) {
			frameCount = 0;
		}
		selected = heroes[currentUnitIndex];
		mode = -70;
		updateEnabledCommands();
	}

	private void advanceTurn(int after) {
		byte next;
		for (next = (byte) (after + 1); next < combatants.length; ++next) {
			// A unit is skipped if its state is 3 or its action is 27, or if its side is -1 and
			// status[0] is 2. When no unit is left, the round ends through enterBattleMenu.
			if (combatants[turnOrder[next]].state != 3
					&& combatants[turnOrder[next]].action != 27
					&& (combatants[turnOrder[next]].side != -1
							|| combatants[turnOrder[next]].status[0] != 2)) {
				activeIndex = next;
				activeUnit = combatants[turnOrder[activeIndex]];
				beginUnitAction();
				break;
			}
		}
		if (next >= combatants.length) {
			enterBattleMenu();
		}
	}

	static int randomInt(int bound) {
		// Clearing the sign bit keeps the remainder in 0 to bound - 1; bound must be positive.
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	private void drawEffects(short[][] queue) {
		if (queue == null) {
			System.out.println("info==null");
			return;
		}
		// Only the first effectCount entries of the queue are drawn.
		for (int i = 0; i < effectCount; i++)
			drawEffect(queue[i]);
	}

	/**
	 * Effect layout: [0] the battleEffectFrame at which it starts, [1] its current frame, [2] and [3]
	 * its x and y, [4] its animation id. The frame advances once per drawn call.
	 */
	private void drawEffect(short[] effect) {
		if (battleEffectFrame < effect[0] ||
				effect[1] >= animFrames[effect[4]].length)
			return;
		// Anims 16 and 22 set the shake or darkening again on each paint instead of drawing
		// layers, until their frame count runs out.
		switch (effect[4]) {
		case 16:
			setShakeFrames(3);
			break;
		case 22:
			setFlashFrames(10);
			break;
		default:
			// direction -1 draws plain frames from animFrames; any other value draws mirrored
			// frames from mirroredFrames.
			if (direction == -1) {
				byte[][] layers = animFrames[effect[4]][effect[1]];
				int layer = 0;
				while (layer < layers.length) {
					super.graphics.drawImage(effectImages[layers[layer][0]],
							layers[layer][1] + effect[2], layers[layer][2] + effect[3], Graphics.TOP | Graphics.LEFT);
					++layer;
				}
			} else {
				byte[][] layers = mirroredFrames[effect[4]][effect[1]];
				int layer = 0;
				while (layer < layers.length) {
					super.graphicsHelper.drawTransformed(
									effectImages[layers[layer][0]],
									layers[layer][1] + effect[2],
									layers[layer][2] + effect[3], Graphics.TOP | Graphics.RIGHT, Sprite.TRANS_MIRROR);
					++layer;
				}
			}
			break;
		}
		effect[1]++;
	}

	// 绘制并推进队列中第一个效果的动画
	private void drawQueuedEffect() {
		// 获取队列的第一个效果
		short[] effect = drawQueue[0];

		// 检查动画是否开始和结束
		if (battleEffectFrame < effect[0] || effect[1] >= animFrames[effect[4]].length) {
			return;
		}

		// 调整技能编码
		switch (effect[4]) {
			case 20:
				effect[4] = 2;
				break;
			case 13:
				effect[4] = 14;
				break;
			case 18:
				effect[4] = 19;
				break;
		}

		// 处理不同类型的技能效果
		switch (effect[4]) {
			case 23: {
				// 半透明填充，宽度随帧数收窄
				super.graphicsHelper.setArgbColor(-1431655766);
				// The fill is 2 * (20 - frame) px wide and 75 px tall: frame 12 gives 16 px from x
				// - 8. The frame stops at 19, leaving 2 px.
				if (effect[1] > 19) {
					effect[1] = 19;
				}
				super.graphics.fillRect((effect[2]
						- ((9 - (effect[1] - 10)) + 1)), (effect[3] - 68),
						(((9 - (effect[1] - 10)) + 1) << 1), (5 + 70));
				break;
			}
			case 22: {
				setFlashFrames(10);
				break;
			}
			case 16: {
				setShakeFrames(20);
				break;
			}
			default: {
				// 获取技能帧的数据
				byte[][] layers = animFrames[effect[4]][effect[1]];

				// 循环遍历帧层
				int layer = 0;
				while (layer < layers.length) {
					// 将帧层绘制到指定位置
					super.graphics.drawImage(
							effectImages[layers[layer][0]],
							(layers[layer][1] + effect[2]), (layers[layer][2] + effect[3]), Graphics.TOP | Graphics.LEFT);
					++layer;
				}
				break;
			}
		}

		// 更新下一帧
		effect[1]++;
	}

    void startMapEffect(int x, int y, int animIndex) {
        this.mapEffectFrame = 0;
        this.effectLength = this.animFrames[animIndex].length;
        this.drawQueue = new short[1][];
        // The tile position is moved 8 px to the tile centre and by the scene's scroll.
        this.drawQueue[0] = new short[] {0, 0, (short) (x + 8 + this.scene.scrollX), (short) (y + this.scene.scrollY + 8), (short) animIndex};
    }

    void drawMapEffectFrame() {
        this.drawQueuedEffect();
        this.mapEffectFrame++;
        // After effectLength + 1 calls the effect ends and the frame goes back to -1.
        if (this.mapEffectFrame > this.effectLength) {
            this.mapEffectFrame = -1;
        }
    }

    void buildDrawList() {
        this.currentEffects = this.effects[this.activeUnit.action];
        // Heroes' effects are drawn as stored and monsters' mirrored; ally-targeted and own-side
        // actions flip that.
        if (this.activeUnit.side == 1) {
            this.direction = -1;
        } else {
            this.direction = 1;
        }
        if (getActionType(this.activeUnit.action) == 1 || getActionType(this.activeUnit.action) == -2) {
            this.direction = (byte) -this.direction;
        }
        this.effectCount = 0;
        // Up to 20 queued effects per action.
        this.drawQueue = new short[20][5];
        for (int entryIndex = 0; entryIndex < this.currentEffects.length; entryIndex++) {
            // Flag 1 places one copy at a fixed point on the side being acted on: x 30 when
            // direction is -1, else 140, at y 115.
            if (this.currentEffects[entryIndex][1] == 1) {
                this.drawQueue[this.effectCount][0] = this.currentEffects[entryIndex][0];
                this.drawQueue[this.effectCount][1] = 0;
                if (this.direction == -1) {
                    this.drawQueue[this.effectCount][2] = this.leftSlots[0][0];
                } else {
                    this.drawQueue[this.effectCount][2] = this.rightSlots[0][0];
                }
                this.drawQueue[this.effectCount][3] = this.leftSlots[1][1];
                this.drawQueue[this.effectCount][4] = this.currentEffects[entryIndex][2];
                this.effectCount++;
            } else {
                // Other entries get one copy per combatant marked 4 or 5, centred on its body.
                for (int enemyIndex = 0; enemyIndex < this.combatants.length; enemyIndex++) {
                    if (this.combatants[enemyIndex].state == 4 || this.combatants[enemyIndex].state == 5) {
                        this.drawQueue[this.effectCount][0] = this.currentEffects[entryIndex][0];
                        this.drawQueue[this.effectCount][1] = 0;
                        this.drawQueue[this.effectCount][2] = this.combatants[enemyIndex].posX;
                        this.drawQueue[this.effectCount][3] = (short) (this.combatants[enemyIndex].posY - this.combatants[enemyIndex].halfHeight);
                        this.drawQueue[this.effectCount][4] = this.currentEffects[entryIndex][2];
                        // An actor targeting itself has stepped 30 px forward, so the copy follows
                        // it: heroes step left, monsters right.
                        if (enemyIndex == this.activeUnit.slot) {
                            if (this.activeUnit.side == 1) {
                                this.drawQueue[this.effectCount][2] -= 30;
                            } else {
                                this.drawQueue[this.effectCount][2] += 30;
                            }
                        }
                        this.effectCount++;
                    }
                }
            }
        }
        // The phase lasts until the last entry ends: entries starting at 0 with 6 frames and at 3
        // with 5 frames give 8.
        this.effectLength = 0;
        for (int entryIndex = 0; entryIndex < this.currentEffects.length; entryIndex++) {
            this.effectLength = max(this.effectLength, this.currentEffects[entryIndex][0] + this.animFrames[this.currentEffects[entryIndex][2]].length);
        }
    }

    private void drawBackground() {
        // The default background is reloaded only when the slot was cleared.
        if (this.iconImages[0] == null) {
            this.iconImages[0] = loadImageFromPath("/pic/interface1/0.png");
        }
        super.graphics.drawImage(this.iconImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Right halves are drawn as mirrored copies of the left halves.
    private void drawMirroredFrame(int x, int y, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // Each quarter is clipped: top halves from iconImages[3], bottom halves from iconImages[4]
        // anchored at the bottom, right halves mirrored.
        super.graphics.setClip(x - halfWidth, y, halfWidth, halfHeight);
        super.graphics.drawImage(this.iconImages[3], x - halfWidth, y, Graphics.LEFT | Graphics.TOP);
        super.graphics.setClip(x, y + halfHeight - halfHeight, halfWidth, halfHeight);
        super.graphicsHelper.drawTransformed(this.iconImages[3], x + halfWidth, y, Graphics.RIGHT | Graphics.TOP, Sprite.TRANS_MIRROR);
        super.graphics.setClip(x - halfWidth, y + halfHeight, halfWidth, halfHeight);
        super.graphics.drawImage(this.iconImages[4], x - halfWidth, y + halfHeight + halfHeight, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.setClip(x, y + halfHeight, halfWidth, halfHeight);
        super.graphicsHelper.drawTransformed(this.iconImages[4], x + halfWidth, y + halfHeight + halfHeight, Graphics.RIGHT | Graphics.BOTTOM, Sprite.TRANS_MIRROR);
        // Outside the command menu, a further band of the top image is drawn from y + 45 on both
        // halves.
        if (this.mode != -70) {
            super.graphics.setClip(x - halfWidth, y + 45, halfWidth, halfHeight);
            super.graphics.drawImage(this.iconImages[3], x - halfWidth, y + 30, Graphics.LEFT | Graphics.TOP);
            super.graphics.setClip(x, y + halfHeight - halfHeight + 45, halfWidth, halfHeight);
            super.graphicsHelper.drawTransformed(this.iconImages[3], x + halfWidth, y + 30, Graphics.RIGHT | Graphics.TOP, Sprite.TRANS_MIRROR);
        }
        this.resetClip();
    }

    public void drawBottomBar(int x, int y, int width) {
        // Corner images sit 7 px in from the sides and 7 px above the given bottom.
        y -= 7;
        super.graphics.drawImage(this.iconImages[2], x + 7, y, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.drawImage(this.iconImages[1], x + width - 7, y, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void drawLeftCap(int x, int y, int width) {
        y -= 7;
        super.graphics.drawImage(this.iconImages[2], x + 7, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    public void drawButton(String text, int x, int y, int cells, boolean highlighted) {
        if (highlighted) {
            // The highlight is cells tiles of 16 px between two caps from x - cells * 8 - 6: one
            // cell at x 100 starts at 86 and puts the mirrored cap at 106.
            int startX = x - cells * 8 - 6;
            super.graphics.drawImage(this.iconImages[5], startX, y, Graphics.TOP | Graphics.LEFT);
            startX += 4;
            int cellIndex = 0;
            while (cellIndex < cells) {
                super.graphics.drawImage(this.iconImages[8], startX, y, Graphics.TOP | Graphics.LEFT);
                cellIndex++;
                startX += 16;
            }
            super.graphicsHelper.drawTransformed(this.iconImages[5], startX, y, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
        }

        super.graphics.drawString(text, x, y - 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawLabel(String text, int x, int y, int cells, boolean highlighted) {
        if (highlighted) {
            // Same highlight as drawButton, but starting at x with the text left-aligned 4 px in.
            super.graphics.drawImage(this.iconImages[5], x, y, Graphics.TOP | Graphics.LEFT);
            int startX = x + 4;
            int cellIndex = 0;
            while (cellIndex < cells) {
                super.graphics.drawImage(this.iconImages[8], startX, y, Graphics.TOP | Graphics.LEFT);
                cellIndex++;
                startX += 16;
            }
            super.graphicsHelper.drawTransformed(this.iconImages[5], startX, y, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
        }

        super.graphics.drawString(text, x + 4, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawRoundBox(int x, int y, int width, boolean highlighted) {
        // Highlighted boxes get the lighter colour.
        if (highlighted) {
            super.graphics.setColor(13869414);
        } else {
            super.graphics.setColor(8935440);
        }
        super.graphics.fillRoundRect(x, y, width, 18, 3, 3);
    }

    void repaintWith(int value) {
        // The value passes through a byte, so it must stay below 128; loading uses 1 to 100.
        this.frameCount = (short) (byte) value;
        this.repaint();
        this.serviceRepaints();
    }

    private final void drawScrollBar(int x, int y, int width, int height, int value, int max) {
        super.graphics.setColor(8935440);
        super.graphics.fillRect(x, y, width, height);
        // An empty list counts as one step so the division is defined.
        if (max == 0) {
            max = 1;
        }
        // The 15 px thumb moves over height - 15 px: value 3 of 6 in 80 px puts it 32 px down.
        int fillY = (height - 15) * value / max;
        super.graphics.setColor(13869414);
        super.graphics.fillRect(x, y + fillY, width, 15);
        super.graphics.setColor(0);
        super.graphics.drawLine(x, y + fillY, x + width - 1, y + fillY);
        super.graphics.drawLine(x, y + fillY + 14, x + width - 1, y + fillY + 14);
    }

    void splitText(String text, int lineLength) {
        // Ceiling division: 20 characters at 9 per line give lines of 9, 9 and 2.
        int lineCount = text.length() % lineLength == 0 ? text.length() / lineLength : text.length() / lineLength + 1;
        this.menuLabels = new String[lineCount];
        int start = 0;
        for (int line = 0; line < lineCount; line++) {
            this.menuLabels[line] = text.substring(start, min(start + lineLength, text.length()));
            start += lineLength;
        }
    }

    public static final int max(int first, int second) {
        return first > second ? first : second;
    }

    public static final int min(int first, int second) {
        return first < second ? first : second;
    }

    // Lengths in the data stream are stored offset by -100.
    String[] readStringArray(byte[] data) {
        // The count byte is stored minus 100, so -98 gives 2 strings.
        String[] strings = new String[100 + data[readPos++]];
        for (int index = 0; index < strings.length; index++) {
            // Each string's length is a plain byte, without the offset, followed by two bytes per
            // character; length 3 takes 7 bytes.
            strings[index] = readUtf16(data, readPos + 1, data[readPos]);
            readPos += 1 + data[readPos] * 2;
        }
        return strings;
    }

    String[][] readStringMatrix(byte[] data) {
        // Rows count stored minus 100, each row read as a string array.
        String[][] matrix = new String[100 + data[readPos++]][];
        for (int index = 0; index < matrix.length; index++) {
            matrix[index] = readStringArray(data);
        }
        return matrix;
    }

    byte[][][][] readFrameData(byte[] data) {
        // Outer count stored minus 100, each entry read as a byte cube.
        byte[][][][] frames = new byte[100 + data[readPos++]][][][];
        for (int index = 0; index < frames.length; index++) {
            frames[index] = readByteCube(data);
        }
        return frames;
    }

    byte[][][] readByteCube(byte[] data) {
        byte[][][] cube = new byte[100 + data[readPos++]][][];
        for (int index = 0; index < cube.length; index++) {
            cube[index] = readByteMatrix(data);
        }
        return cube;
    }

    byte[][] readByteMatrix(byte[] data) {
        // Both the row count and each row length are stored minus 100; the values themselves are
        // plain bytes.
        byte[][] matrix = new byte[100 + data[readPos++]][];
        for (int row = 0; row < matrix.length; row++) {
            matrix[row] = new byte[100 + data[readPos++]];
            for (int col = 0; col < matrix[row].length; col++) {
                matrix[row][col] = data[readPos++];
            }
        }
        return matrix;
    }

    // Shorts are stored little-endian.
    short[][] readShortMatrix(byte[] data) {
        short[][] matrix = new short[100 + data[readPos++]][];
        for (int row = 0; row < matrix.length; row++) {
            matrix[row] = new short[100 + data[readPos++]];
            for (int col = 0; col < matrix[row].length; col++) {
                matrix[row][col] = (short) (data[readPos++] & 0xFF | (data[readPos++] & 0xFF) << 8);
            }
        }
        return matrix;
    }

    private void startTitleScreen(int slot) {
        // Loads the interface images and item icons, then opens the main menu, which moves
        // screenState to 60.
        this.prepareScreen();
        this.openMainMenu();
    }

    // Reads buffer.length bytes from "/<resourceId>.dat" starting at offset.
    void loadResource(byte[] buffer, int resourceId, int offset) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(resourceId).append(".dat").toString()));
            stream.skipBytes(offset);
            stream.readFully(buffer);
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void drawPurchaseMenu() {
        this.drawBackground();
        super.graphics.setColor(3745824);
        this.drawButton("\u8d2d\u4e70\u6e38\u620f\u5e01", 88, 30, 6, 0 == this.listRow);
        this.drawButton("\u8d2d\u4e70\u591a\u500d\u7ecf\u9a8c", 88, 50, 6, 1 == this.listRow);
        // The third entry changes its label once the level cap reaches 60.
        if (this.levelCap < 60) {
            this.drawButton("\u8d2d\u4e70\u7b49\u7ea7\u4e0a\u9650", 88, 70, 6, 2 == this.listRow);
        } else {
            this.drawButton("\u5df2\u8fbe\u5230\u6700\u9ad8\u4e0a\u9650", 88, 70, 6, 2 == this.listRow);
        }
        this.drawSoftKeys("\u67e5\u770b", "\u9000\u51fa");
    }

    private void handleMenuKeys() {
        // Up or left and down or right move through the three entries with wrap.
        if (this.keyCode == -3 || this.keyCode == -1) {
            if (--this.listRow < 0) {
                this.listRow = 2;
            }
        } else if (this.keyCode == -4 || this.keyCode == -2) {
            if (++this.listRow > 2) {
                this.listRow = 0;
            }
        } else if (this.keyCode == -6) {
            // The entries open pages 0, 2 and 4; page 4 only while the level cap is below 60.
            if (this.listRow == 0) {
                this.selectItem(0);
            } else if (this.listRow == 1) {
                this.selectItem(2);
            } else if (this.listRow == 2 && this.levelCap < 60) {
                this.selectItem(4);
            }
        } else if (this.keyCode == -7) {
            this.openGameMenu();
            this.scene.paint(super.graphics);
        }
    }

    private void drawShopPage() {
        this.drawBackground();
        super.graphics.setColor(3745824);
        // Page -1 is the menu itself.
        if (this.itemIndex == -1) {
            this.drawPurchaseMenu();
            return;
        }
        if (this.buyState == 0) {
            String[][] pages = {{"\u53d1\u77ed\u4fe1\u5f97\u6e38\u620f\u5e01", "",
                    "\u4f60\u5c06\u83b7\u5f975000\u6e38\u620f\u5e01",
                    "\u53e6\u6709\u8d85\u503c\u9053\u5177\u8d60\u9001,",
                    "\u53ea\u6536\u53d6\u8d44\u8d391.5\u5143/\u6761,", "\u4e0d\u542b\u901a\u4fe1\u8d39,",
                    "\u8d76\u5feb\u8d2d\u4e70\u5427\uff01"},
                    {"\u53d1\u77ed\u4fe1\u6218\u6597\u590d\u6d3b", "",
                    "\u4f7f\u4f60\u6218\u6597\u4e2d\u6ee1\u8840\u590d", "\u6d3b,\u53e6\u6709\u8d85\u503c\u9053\u5177",
                    "\u8d60\u9001,\u53ea\u6536\u53d6\u8d44\u8d392", "\u5143/\u6761,\u4e0d\u542b\u901a",
                    "\u4fe1\u8d39,\u63a5\u53d7\u590d\u6d3b\u5417\uff1f"},
                    {"\u8d2d\u4e70\u591a\u500d\u7ecf\u9a8c", "",
                    "\u4f7f\u4f60\u6218\u6597\u83b7\u5f97\u7684\u7ecf\u9a8c",
                    "\u589e\u52a0\u4e00\u500d\uff0c\u5347\u7ea7\u901f\u5ea6", "\u5927\u5927\u63d0\u9ad8\u3002",
                    "\u53ea\u6536\u53d6\u8d44\u8d391.5\u5143/\u6761", "\u4e0d\u542b\u901a\u4fe1\u8d39",
                    "\u8d76\u5feb\u8d2d\u4e70\u5427\uff01"},
                    {"\u8981\u5f00\u542f\u5168\u90e8\u7684\u5730\u56fe",
                    "\u548c\u8ff7\u5bab\u5417\uff1f\u8fd8\u6709\u516d\u5408",
                    "\u4e00\u8d85\u7ea7\u5927\u793c\u5305\u8d60\u9001\uff01",
                    "\u53ea\u6536\u53d6\u8d44\u8d391.5\u5143/\u6761", "\u4e0d\u542b\u901a\u4fe1\u8d39",
                    "\u8d76\u5feb\u8d2d\u4e70\u5427\uff01"},
                    {"\u60a8\u73b0\u5728\u7684\u7b49\u7ea7\u4e0a\u9650",
                    new StringBuffer().append("\u662f").append(this.levelCap).append("\uff0c\u73b0\u53ea\u9700\u53d1").toString(),
                    "\u9001\u77ed\u4fe1\u5373\u53ef\u81ea\u7531\u7684",
                    "\u5347\u81f3\u66f4\u9ad8\u7684\u7b49\u7ea7\u3002",
                    "\u53ea\u6536\u53d6\u8d44\u8d391.5\u5143/\u6761", "\u4e0d\u542b\u901a\u4fe1\u8d39"}};
            for (int lineIndex = 0; lineIndex < pages[this.itemIndex].length; lineIndex++) {
                super.graphics.drawString(pages[this.itemIndex][lineIndex], 88, (204 - 16 * (pages[this.itemIndex].length + 1) >> 1) + lineIndex * 16, Graphics.HCENTER | Graphics.TOP);
            }
            this.drawSoftKeys("\u8d2d\u4e70", "\u9000\u51fa");

        } else if (this.buyState == 1) {
            super.graphics.drawString("\u8d2d\u4e70\u4e2d....", 88, 70, Graphics.HCENTER | Graphics.TOP);
            this.drawSoftKeys("", "\u9000\u51fa");
        } else if (this.buyState == 2) {
            super.graphics.drawString("\u8d2d\u4e70\u5931\u8d25", 88, 70, Graphics.HCENTER | Graphics.TOP);
            this.drawSoftKeys("\u8d2d\u4e70", "\u9000\u51fa");
        } else if (this.buyState == 3) {
            super.graphics.drawString("\u8d2d\u4e70\u6210\u529f", 88, 70, Graphics.HCENTER | Graphics.TOP);
            String message = "";
            switch (this.itemIndex) {
                case 0:
                    message = new StringBuffer().append("\u73b0\u6709\u6e38\u620f\u5e01 ").append(this.coins).toString();
                    break;

                case 2:
                    message = new StringBuffer().append("\u60a8\u83b7\u5f97").append(this.bonusMultiplier).append("\u500d\u7ecf\u9a8c ")
                            .toString();
                    break;

                case 4:
                    message = new StringBuffer().append("\u7b49\u7ea7\u4e0a\u9650\u4e3a").append(this.levelCap).toString();
                    break;

                default:
                    break;
            }
            super.graphics.drawString(message, 88, 88, Graphics.HCENTER | Graphics.TOP);
            this.drawSoftKeys("", "\u8fd4\u56de");
        }
    }

    private void drawSoftKeys(String rightLabel, String leftLabel) {
        int margin = 7;
        int inset = 7;
        // The left-hand label goes to the left corner and the right-hand one to the right corner,
        // both 7 px in.
        super.graphics.drawString(leftLabel, margin, 204 - inset, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.drawString(rightLabel, 176 - margin, 204 - inset, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void applyPurchase() {
        byte[] itemIds = {29, 28, 33, 34};
        // One bonus item id out of four is picked for pages that grant items.
        this.lastPhase = itemIds[randomInt(itemIds.length)];
        if (this.itemIndex == 0) {
            this.coins += 5000;
            this.grantItem(this.lastPhase, 2);
        } else if (this.itemIndex == 1) {
            this.healParty();
            this.grantItem(this.lastPhase, 2);
        } else if (this.itemIndex == 2) {
            this.bonusMultiplier++;
        } else if (this.itemIndex == 3) {
            // Page 3 sets an entry of the scene's object data to 0, gives party[1] two levels
            // through tickUnit and adds a bundle of items.
            this.scene.objectData[2][4] = 0;
            this.tickUnit();
            this.tickUnit();
            this.addItemCount(2, 1);
            this.addItemCount(9, 1);
            this.addItemCount(15, 1);
            this.addItemCount(20, 1);
            this.addItemCount(29, 3);
            this.addItemCount(34, 3);
        } else if (this.itemIndex == 4 && this.levelCap < 60) {
            // Each purchase raises the cap by 20.
            this.levelCap += 20;
        }
    }

    private void tickUnit() {
        Unit unit = this.party[1];
        // Adds a level to party[1] without spending expPool; exp grows by the current level's
        // cost, and max hp by 40 instead of the 30 a battle gives.
        unit.exp += this.getLevelCost(unit);
        unit.level = (byte) min(++unit.level, 60);
        unit.attack += unit.level % 2 == 0 ? 2 : 1;
        unit.defense += 2;
        unit.maxHp += 40;
        unit.maxMp += 20;
        unit.speed++;
        unit.refillIfAlive();
    }

    private void checkPurchase() {
        if (this.itemIndex != -1 && this.buyState == 1) {
            // The result of sendPayload sets the step to 3 or 2, and a success applies the
            // purchase at once.
            this.buyState = SmsSender.getInstance().sendPayload(((MIDlet) this.midlet).getAppProperty("ID")) ? (byte) 3 : (byte) 2;
            if (this.buyState == 3) {
                this.applyPurchase();
            }
        }
    }

    private void handleKey2() {
        // Held keys are not repeated on these pages.
        keyDown = false;
        if (this.itemIndex == -1) {
            this.handleMenuKeys();
        } else if (this.keyCode == -6 && (this.buyState == 0 || this.buyState == 2)) {
            this.buyState = 1;
        } else if (this.buyState == 3 && this.keyCode == -7) {
            this.buyState = 0;
            if (this.itemIndex == 0 || this.itemIndex == 2 || this.itemIndex == 4) {
                this.openGameMenu();
                this.scene.paint(super.graphics);
                this.requestSave();
            } else if (this.itemIndex == 1) {
                this.screenState = 30;
                this.advanceTurn(this.activeIndex);
            } else if (this.itemIndex == 3) {
                this.returnToMap();
                this.requestSave();
            }
        } else if (this.keyCode == -7) {
            this.buyState = 0;
            if (this.itemIndex == 0 || this.itemIndex == 2 || this.itemIndex == 4) {
                this.openGameMenu();
                this.scene.paint(super.graphics);
            } else if (this.itemIndex == 1) {
                this.screenState = 30;
                this.mode = 51;
                this.frameCount = 0;
            } else if (this.itemIndex == 3) {
                this.returnToMap();
            }
        }
    }

    /**
     * Opens the purchase screens: -1 the menu, 0 to 4 an offer page; nextTurn opens page 1 when
     * every hero is down.
     */
    public void selectItem(int index) {
        this.screenState = SHOP_STATE;
        this.buyState = 0;
        this.itemIndex = (byte) index;
        // These pages use the 12.png background in slot 0.
        this.iconImages[0] = null;
        System.gc();
        this.iconImages[0] = this.loadImageFromPath("/pic/interface1/12.png");
    }

    // Opens the "more games" page in the browser, then exits the MIDlet.
    void openWebsite() {
        try {
            // The platform is asked to open the page before the store is closed and the MIDlet
            // ends.
            MainMidlet.getInstance().platformRequest("http://wap.games.example/moreGame/index.asp?app=YOUR_APP_ID&sel=30&pla=21");
            this.browserOpened = true;
            this.closeRecords();
            MainMidlet.getInstance().notifyDestroyed();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void drawStatComparison(int currentItem, int newItem, int y)
    {
        int columnSpacing = 22;
        columnX = 35;
        firstColumnX = 51;
        countB = y + 6;
        super.graphics.setColor(14540253);
        for (int stat = 0; stat < 5; stat++)
        {
            // A better stat draws iconImages[10], a worse one draws iconImages[9], and an equal
            // one draws nothing. Columns are 22 pixels apart, so stat 2 has its label at x 79 and
            // its arrow at x 95, six pixels below the label.
            if (getEquipBonus(newItem, stat) > getEquipBonus(currentItem, stat))
            {
                super.graphics.drawImage(iconImages[10], firstColumnX + stat * columnSpacing, countB, Graphics.TOP | Graphics.LEFT);
            } else if (getEquipBonus(newItem, stat) < getEquipBonus(currentItem, stat))
            {
                super.graphics.drawImage(iconImages[9], firstColumnX + stat * columnSpacing, countB, Graphics.TOP | Graphics.LEFT);
            }
            super.graphics.drawString(statNames[stat], columnX + stat * columnSpacing, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void handleSellMenu()
    {
        // Step 0 browses; step 11 is the quantity dialog opened by confirm.
        if (tradeStep == 0)
        {
            if (keyCode != -6 && keyCode != KEY_NUM5)
            {
                if (keyCode == -7)
                {
                    returnToMap();
                }
                else
                {
                    moveOwnedItemCursor();
                }
            }
            else if (itemPrices[toItemId(category, listRow)][1] == 0)
            {
                // Reached on confirm when the item's sell price, itemPrices[id][1], is 0, so such
                // items cannot be sold.
                showMessage("\u4efb\u52a1\u7269\u54c1\uff0c\u65e0\u6cd5\u5356\u51fa", 0);
            }
            else if (getCount(toItemId(category, listRow)) > 0)
            {
                tradeStep = 11;
                lineCount = 1;
                confirmChoice = 3;
                buildSellLabels();
            }
        }
        else if (keyCode == -4)
        {
            // Right raises the quantity up to the owned count.
            if (lineCount < itemCounts[category][listRow])
            {
                lineCount++;
                buildSellLabels();
            }
        }
        else if (keyCode == -3)
        {
            // Left lowers it, but not below 1.
            if (lineCount > 1)
            {
                lineCount--;
                buildSellLabels();
            }
        }
        else if (keyCode != -6 && keyCode != KEY_NUM5)
        {
            if (keyCode == -7)
            {
                lineCount = 0;
                tradeStep = 0;
                confirmChoice = -1;
            }
        }
        else
        {
            // Sold: coins grow by quantity times sell price and the count falls by the same
            // quantity.
            coins += lineCount * itemPrices[toItemId(category, listRow)][1];
            itemCounts[category][listRow] -= lineCount;
            showMessage(new StringBuffer().append("\u5356\u51fa").append(getItemName(toItemId(category, listRow))).append(lineCount).append("\u4e2a").toString(), 0);
            // The cursor moves to the first owned item, since the sold one may be gone.
            selectCategory(category);
            lineCount = 0;
            tradeStep = 0;
            confirmChoice = -1;
        }
    }

    private void buildBuyLabels()
    {
        menuLabels = new String[3];
        // Equipment worn by any hero counts as owned in the panel.
        int owned = getCount(shopStock[listRow][0]);
        if (category == 0)
        {
            // equipment worn by the heroes counts as owned too
            int group = getEquipSlot(shopStock[listRow][0]);
            for (int index = 0; index < heroes.length; index++)
            {
                if (heroes[index].equip[group] == shopStock[listRow][0])
                {
                    owned++;
                }
            }
        }
        // Cost is price times quantity: 3 at 100 shows 300.
        menuLabels[0] = new StringBuffer().append("\u82b1\u8d39 ").append(shopStock[listRow][1] * lineCount).toString();
        menuLabels[1] = new StringBuffer().append("\u73b0\u6709 ").append(owned).toString();
        menuLabels[2] = "\u4e70\u5165 ";
    }

    private void buildSellLabels()
    {
        menuLabels = new String[3];
        // The panel shows the total sale, the owned count and the action label.
        menuLabels[0] = new StringBuffer().append("\u91d1\u94b1 ").append(itemPrices[toItemId(category, listRow)][1] * lineCount).toString();
        menuLabels[1] = new StringBuffer().append("\u73b0\u6709 ").append(itemCounts[category][listRow]).toString();
        menuLabels[2] = "\u5356\u51fa ";
    }

    private void resetScrollText()
    {
        scrollTextX = 88;
    }

    private void moveOwnedItemCursor()
    {
        resetScrollText();
        // Down jumps to the next owned item below the cursor.
        if (keyCode == -2)
        {
            for (byte index = (byte) (listRow + 1); index < itemCounts[category].length; index++)
            {
                if (itemCounts[category][index] > 0)
                {
                    listRow = index;
                    break;
                }
            }
            // scroll once more than four owned items lie above the cursor
            int visible = 0;
            for (int index = scrollOffset; index < listRow; index++)
            {
                if (itemCounts[category][index] > 0)
                {
                    visible++;
                }
            }
            if (visible >= 4)
            {
                for (byte index = (byte) (scrollOffset + 1); index < listRow; index++)
                {
                    if (itemCounts[category][index] > 0)
                    {
                        scrollOffset = index;
                        break;
                    }
                }
            }
        }
        else if (keyCode == -1)
        {
            // Up jumps to the previous owned item, and the window follows when the cursor goes
            // above it.
            for (byte index = (byte) (listRow - 1); index >= 0; index--)
            {
                if (itemCounts[category][index] > 0)
                {
                    listRow = index;
                    break;
                }
            }
            // Keeps the cursor row on the first visible line when moving up past it.
            if (listRow < scrollOffset)
            {
                scrollOffset = listRow;
            }
        }
        countSelectable();
    }

    private void countSelectable()
    {
        selectableCount = 0;
        for (byte index = 0; index < itemCounts[category].length; index++)
        {
            if (itemCounts[category][index] > 0)
            {
                if (listRow == index)
                {
                    cursorRank = selectableCount;
                }
                selectableCount++;
            }
        }
        // This leaves the owned count minus one, which is the last selectable position, or -1 when
        // nothing is owned. cursorRank is the cursor's rank among owned items and keeps its
        // old value when listRow is not owned.
        selectableCount--;
    }

    void equipItem(Unit unit, int item)
    {
        // Equipment 19 can only be worn by a unit whose role is 1.
        if (unit.role != 1 && item == 19)
        {
            showMessage("\u65e0\u6cd5\u88c5\u5907", 0);
            return;
        }
        int group = getEquipSlot(item);
        byte current = unit.equip[group];
        // The worn piece's bonuses come off and it goes back to the bag: swapping +10 attack for
        // +15 takes attack 50 to 40, then to 55.
        if (current >= 0)
        {
            unit.attack -= getEquipBonus(current, 0);
            unit.defense -= getEquipBonus(current, 1);
            unit.speed -= getEquipBonus(current, 2);
            unit.maxHp -= getEquipBonus(current, 3);
            unit.maxMp -= getEquipBonus(current, 4);
            itemCounts[0][current]++;
        }
        // The new piece goes in its slot group, and its count drops by one.
        unit.equip[group] = (byte) item;
        unit.attack += getEquipBonus(item, 0);
        unit.defense += getEquipBonus(item, 1);
        unit.speed += getEquipBonus(item, 2);
        unit.maxHp += getEquipBonus(item, 3);
        unit.maxMp += getEquipBonus(item, 4);
        // hp and mp are passed through min against the new maxima, because the swap can
        // lower those maxima.
        unit.mp = (short) min(unit.mp, unit.maxMp);
        unit.hp = (short) min(unit.hp, unit.maxHp);
        itemCounts[0][item]--;
    }

    void enterBattleMenu()
    {
        // Picks the first hero that is not state 3. If every hero is state 3, selected keeps its
        // previous value, which updateEnabledCommands then reads.
        for (byte index = 0; index < heroes.length; index++)
        {
            if (heroes[index].state != 3)
            {
                currentUnitIndex = index;
                selected = heroes[currentUnitIndex];
                break;
            }
        }
        mode = -70;
        menuLabels = new String[] {
            "\u653b", "\u9632", "\u5fc3", "\u7269", "\u62db", "\u9003"
        };
        updateEnabledCommands();
        // Scripted lines for the new round are shown as the menu opens.
        handleTurn(3);
        if (leader == null)
        {
            leader = heroes[0];
        }
    }

    private void updateEnabledCommands()
    {
        enabledCommands = new boolean[][] { new boolean[] {
                    true, true, true
                }, new boolean[] {
                    true, true, true
                }
            };
        // Status 2 leaves only defend and item; status 1 leaves only attack; status 3 closes
        // skills.
        if (selected.status[0] == 2)
        {
            enabledCommands[0][0] = false;
            enabledCommands[0][2] = false;
            enabledCommands[1][1] = false;
            enabledCommands[1][2] = false;
        }
        else if (selected.status[0] == 1)
        {
            enabledCommands[0][1] = false;
            enabledCommands[0][2] = false;
            enabledCommands[1][0] = false;
            enabledCommands[1][1] = false;
            enabledCommands[1][2] = false;
        }
        else if (selected.status[0] == 3)
        {
            enabledCommands[0][2] = false;
        }
        // Flee is always open in a random battle; in a scripted one it stays open (it then says
        // that there is no escape) unless the ailment above closed it. [1][1] is always decided
        // here.
        if (battleKind == 1)
        {
            enabledCommands[1][2] = true;
        }
        // The special command needs the member named like party[1], specialAllowed 1, no earlier
        // use and full mp.
        if (selected.name.equals("\u5b81\u5f69\u81e3") && specialAllowed == 1 && !specialUsed && selected.mp == selected.maxMp)
        {
            enabledCommands[1][1] = true;
        }
        else
        {
            enabledCommands[1][1] = false;
        }
    }

    private void selectCategory(int cat)
    {
        category = (byte)cat;
        listRow = 0;
        scrollOffset = 0;
        // The cursor and window start on the first owned item, or row 0 when none is owned.
        for (int index = 0; index < itemCounts[category].length; index++)
        {
            if (itemCounts[category][index] > 0)
            {
                scrollOffset = listRow = (byte)index;
                break;
            }
        }

        countSelectable();
    }

    void moveSubCursor(int key)
    {
        // Down and up move the answer within menuLabels without wrapping.
        if (key == -2 && confirmChoice < menuLabels.length - 1)
        {
            confirmChoice++;
        }
        else if (key == -1 && confirmChoice > 0)
        {
            confirmChoice--;
        }
    }

    void handleMove()
    {
        // Confirm and -7 both go to the status menu; other keys switch hero.
        if (keyCode == KEY_NUM5 || keyCode == -6)
        {
            openStatusMenu();
        }
        else if (keyCode == -7)
        {
            openStatusMenu();
        }
        else
        {
            shiftSelectedHero(keyCode, 0);
        }
    }

    void resetItemIndex(int resetMode)
    {
        if (resetMode == 0)
        {
            listRow = 0;
        }
    }

    // flags: 0x10 allows moving between categories, 1 allows moving within a category
    byte moveCursor(int categoryCount, int itemCount, int flags, int wrap, int resetMode)
    {
        // Categories wrap only when wrap is 1, and a resetMode of 0 returns listRow to 0 on
        // every category change.
        if (keyCode == -4 && (flags & 0x10) > 0)
        {
            if (category < categoryCount - 1)
            {
                category++;
                resetItemIndex(resetMode);
            }
            else if (wrap == 1)
            {
                category = 0;
                resetItemIndex(resetMode);
            }
        }
        else if (keyCode == -3 && (flags & 0x10) > 0)
        {
            if (category > 0)
            {
                category--;
                resetItemIndex(resetMode);
            }
            else if (wrap == 1)
            {
                category = (byte)(categoryCount - 1);
                resetItemIndex(resetMode);
            }
        }
        else if (keyCode == -1 && (flags & 1) > 0)
        {
            if (listRow > 0)
            {
                listRow--;
            }
        }
        else
        {
            if (keyCode != -2 || (flags & 1) <= 0)
            {
                return -1;
            }
            if (listRow < itemCount - 1)
            {
                listRow++;
            }
        }
        return 0;
    }

    void clearKeyDown()
    {
        keyDown = false;
    }

    public void processInput()
    {
        switch (mode)
        {
            // Target choice: confirm moves on to the next hero; -7 reopens this hero's menu and
            // gives back a reserved item; up and down move the target.
            case -83:
                if (keyCode != KEY_NUM5 && keyCode != -6)
                {
                    if (keyCode == -7)
                    {
                        moveSelection(0);
                        break;
                    }
                    // Down steps forward (+1) and up back (-1).
                    int step = 0;
                    if (keyCode == -2)
                    {
                        step = 1;
                    }
                    else if (keyCode == -1)
                    {
                        step = -1;
                    }
                    switch (getActionType(selected.action))
                    {
                        case -2:
                            selected.target = -2;
                            break;
                        case -1:
                            selected.target = -1;
                            break;
                        case 0:
                        {
                            // On up or down, searches from the current target's partyIndex in the
                            // step direction, skipping state 3 entries. If the search runs off the
                            // end of allies, the target stays unchanged.
                            int index = combatants[selected.target].partyIndex + step;
                            while (step != 0)
                            {
                                if (index >= monsters.length || index < 0)
                                {
                                    break;
                                }
                                if (monsters[index].state != 3)
                                {
                                    selected.target = monsters[index].slot;
                                    break;
                                }
                                index += step;
                            }
                            break;
                        }
                        // Ally targets step through heroes by partyIndex the same way, skipping
                        // down ones; off either end the target stays.
                        case 1:
                            if (step != 0)
                            {
                                for (int index = combatants[selected.target].partyIndex + step; index < heroes.length && index >= 0; index += step)
                                {
                                    if (heroes[index].state != 3)
                                    {
                                        selected.target = heroes[index].slot;
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                moveSelection(1);
                break;
            // Skill list: -7 returns to the command menu in battle or the status menu otherwise;
            // other keys move the skill cursor.
            case -80:
                if (keyCode != KEY_NUM5 && keyCode != -6)
                {
                    if (keyCode == -7)
                    {
                        if (battleFlag == 1)
                        {
                            moveSelection(0);
                            break;
                        }
                        openStatusMenu();
                        break;
                    }
                    // moveSkillCursor is repeated until the current skill list is non-empty. At least
                    // one list in skills must hold an entry, or this loop never ends.
                    do
                    {
                        selected.moveSkillCursor(keyCode);
                    }
                    while (selected.skillLists[selected.skillTab].length <= 0);
                    break;
                }
                // Confirm picks a skill only in battle; from the status menu it does nothing.
                if (battleFlag == 1)
                {
                    // The unit needs at least the MP that getSkillMpCost returns for this skill at
                    // its level.
                    if (selected.mp >= getSkillMpCost(selected.currentSkill(), selected.level))
                    {
                        selected.action = selected.currentSkill();
                        startTargetSelection();
                        break;
                    }
                    showMessage("\u5fc3\u6cd5\u4e0d\u591f", 0);
                }
                break;
            case -70:
                // Keys are taken only after frame 18, once the menu panel has appeared at frame
                // 14.
                if (frameCount > 18)
                {
                    // A confirm on a disabled command falls through to battleCursor.onKey like a
                    // movement key.
                    if (keyCode != KEY_NUM5 && keyCode != -6 || !enabledCommands[battleCursor.index][battleCursor.column])
                    {
                        if (keyCode == -7)
                        {
                            moveSelection(-1);
                            break;
                        }
                        battleCursor.onKey(keyCode);
                        break;
                    }
                    // Attack: a single enemy target is then chosen.
                    if (battleCursor.isAt(0, 0))
                    {
                        selected.action = 26;
                        startTargetSelection();
                        break;
                    }
                    // Defend takes no target choice and moves straight to the next hero.
                    if (battleCursor.isAt(1, 0))
                    {
                        selected.action = 27;
                        // Defend halves defense with integer division, so a defense of 45 gives
                        // 22. defenseBuff[1] is set to 2 and the unit targets itself.
                        selected.defenseBuff[0] = (short)(selected.defense / 2);
                        selected.defenseBuff[1] = 2;
                        selected.target = selected.slot;
                        moveSelection(1);
                        break;
                    }
                    // Skills open the list in battle mode.
                    if (battleCursor.isAt(2, 0))
                    {
                        openSkillList(1);
                        break;
                    }
                    // Item: action 29 is set before the list opens, and handleItemUseMenu stores
                    // the chosen id in pendingItem.
                    if (battleCursor.isAt(0, 1))
                    {
                        selected.action = 29;
                        openItemUseMenu(1, 1);
                        break;
                    }
                    // Special: moves on without target choice.
                    if (battleCursor.isAt(1, 1))
                    {
                        selected.action = 28;
                        moveSelection(1);
                        break;
                    }
                    // Flee ends a random battle at once; a scripted one refuses with a message.
                    if (battleCursor.isAt(2, 1))
                    {
                        if (battleKind == 1)
                        {
                            onBattleEnd();
                            break;
                        }
                        showMessage("\u65e0\u6cd5\u9003\u8dd1", 0);
                    }
                }
                break;
            case -25:
                handleItemUseMenu();
                break;
            // -7 returns to the battle command menu, restoring its labels, or to the status menu.
            case -16:
                if (keyCode == -7)
                {
                    if (battleFlag == 1)
                    {
                        mode = -70;
                        updateEnabledCommands();
                        menuLabels = new String[] {
                            "\u653b", "\u9632", "\u5fc3", "\u7269", "\u62db", "\u9003"
                        };
                        break;
                    }
                    openStatusMenu();
                    break;
                }
                cachedImages = null;
                if (keyCode == -3)
                {
                    // Left and right page through 13 entries, wrapping 0 and 12, and rebuild the
                    // description lines.
                    category--;
                    if (category < 0)
                    {
                        category = 12;
                    }
                }
                else if (keyCode == -4)
                {
                    category++;
                    if (category > 12)
                    {
                        category = 0;
                    }
                }
                splitText(monsterTexts[category][1], 9);
                break;
            case -15:
                if (frameCount > 3)
                {
                    // Each key press after frameCount passes 3 advances five lines. Here
                    // listRow is the first line shown, and passing lineCount ends the screen.
                    listRow += 5;
                    pageTimer = 0;
                    if (listRow >= lineCount)
                    {
                        onBattleEnd();
                    }
                }
                break;
            case -10:
                scene.handleKey(keyCode);
                break;
            case 17:
                handleSellMenu();
                break;
            case 18:
                handleShop();
                break;
            case 19:
                handleEquipSlotKeys();
                break;
            case 20:
                handleEquipInput();
                break;
            // The credits leave on -6, which tick also fakes after frame 224.
            case 50:
                if (keyCode == -6)
                {
                    openMainMenu();
                }
                break;
            // Any key leaves the defeat screen for the main menu.
            case 51:
                openMainMenu();
                break;
            case 98:
                handleStatusMenu();
                break;
            case 99:
                handleGameMenu();
                break;
            default:
                break;
        }
    }

    private void handleStatusMenu()
    {
        if (confirmChoice == -1)
        {
            if (keyCode == KEY_NUM5 || keyCode == -6)
            {
                // Entries: 0 equipment slots, 1 items (not in battle), 2 skills (not in battle).
                switch (statusMenuCursor.index)
                {
                    case 0:
                        openEquipSlotMenu();
                        return;
                    case 1:
                        openItemUseMenu(1, 0);
                        return;
                    case 2:
                        openSkillList(0);
                        break;
                }
                return;
            }
            if (keyCode == -7)
            {
                returnToMap();
                return;
            }
            // Left and right switch hero; the cursor moves on up and down.
            shiftSelectedHero(keyCode, 0);
            statusMenuCursor.onKey(keyCode);
            return;
        }
        // The confirmation branch answers like handleGameMenu: 0 loads, 1 closes, left and right
        // toggle.
        if (keyCode == KEY_NUM5 || keyCode == -6)
        {
            if (confirmChoice == 0)
            {
                confirmChoice = -1;
                startLoadingGame();
                return;
            }
            if (confirmChoice == 1)
            {
                confirmChoice = -1;
                return;
            }
            return;
        }
        else if (keyCode == -7)
        {
            confirmChoice = -1;
            return;
        }
        else if (keyCode == -3 || keyCode == -4)
        {
            confirmChoice = (byte)(confirmChoice ^ 0x1);
        }
    }

    private void openEquipSlotMenu()
    {
        mode = 19;
    }

    private void buildEquipList(int group)
    {
        mode = 20;
        // Collects owned ids of the chosen slot group in id order; group 1 lists owned ids among 7
        // to 12.
        byte[] buf = new byte[itemCounts[0].length];
        byte count = 0;
        for (int index = 0; index < itemCounts[0].length; index++)
        {
            if (itemCounts[0][index] > 0 && getEquipSlot(index) == group)
            {
                buf[count] = (byte)index;
                count++;
            }
        }

        listItems = new byte[count];
        System.arraycopy(buf, 0, listItems, 0, listItems.length);
        // The list cursor starts at the top with four rows per page.
        equipListCursor.index = 0;
        equipListCursor.count = (byte)listItems.length;
        equipListCursor.offset = 0;
        equipListCursor.pageSize = 4;
    }

    private void drawEquipScreen()
    {
        columnX = 30;
        countA = 48;
        countB = 48;

        drawMirroredFrame(88, 12, 150, 150);
        super.graphics.drawImage(iconImages[6], 88, 42, Graphics.TOP | Graphics.HCENTER);

        super.graphics.drawImage(iconImages[6], 88, 133, Graphics.TOP | Graphics.HCENTER);

        drawScrollBar(142, 50, 3, 80, equipListCursor.index, equipListCursor.count - 1);
        super.graphics.setColor(3745824);
        // Draws at most four rows, starting at equipListCursor.offset.
        byte end = (byte)(equipListCursor.offset + 4);
        for (int offset = equipListCursor.offset, i = 0; offset < equipListCursor.count && offset < end; offset++, i++)
        {
            drawListItem(listItems[offset], columnX, countB + i * 22, 4, equipListCursor.index == offset);
            super.graphics.drawString(String.valueOf(getCount(listItems[offset])), columnX + 90, countB + i * 22, Graphics.TOP | Graphics.LEFT);
        }

        if (listItems.length > 0)
        {
            // Compares the equipment in the slot picked by equipSlotCursor against the highlighted item.
            drawStatComparison(selected.equip[equipSlotCursor.index], listItems[equipListCursor.index], 20);
            super.graphics.setColor(3745824);
            drawItemInfo(listItems[equipListCursor.index], 156, 34);
        }
    }

    private void handleEquipInput()
    {
        if (keyCode == KEY_NUM5 || keyCode == -6)
        {
            // Confirm equips the highlighted item only when the list is not empty, then returns to
            // slot choice.
            if (listItems.length > 0)
            {
                equipItem(selected, listItems[equipListCursor.index]);
                openEquipSlotMenu();
            }
        }
        else if (keyCode == -7)
        {
            openEquipSlotMenu();
            return;
        }
        else
        {
            resetScrollText();
            equipListCursor.onKey(keyCode);
            equipListCursor.reset();
            return;
        }
    }

    private void shiftSelectedHero(int key, int axis)
    {
        int shift = 0;
        if (axis == 0)
        {
            if (key == -3)
            {
                shift = -1;
            }
            else if (key == -4)
            {
                shift = 1;
            }
        }
        else if (axis == 1)
        {
            if (key == -1)
            {
                shift = -1;
            }
            else if (key == -2)
            {
                shift = 1;
            }
        }

        if (shift != 0)
        {
            // Wraps by partyIndex: with three heroes, -1 from partyIndex 0 gives (-1 + 0 + 3) % 3
            // = 2.
            selected = heroes[(shift + selected.partyIndex + heroes.length) % heroes.length];
        }
    }

    private void handleGameMenu()
    {
        // confirmChoice -1 means no dialog is open. Values 0 and 1 are the two answers, and only 0
        // calls startLoadingGame.
        if (confirmChoice == -1)
        {
            if (keyCode == KEY_NUM5 || keyCode == -6)
            {
                // Entries: 0 purchase menu, 1 back to the map, 2 help, 3 volume, 4 main menu, 5
                // save, 6 load confirmation.
                switch (gameMenuCursor.index)
                {
                    case 0:
                        selectItem(-1);
                        return;
                    case 1:
                        returnToMap();
                        return;
                    case 2:
                        openHelp(1);
                        return;
                    case 3:
                        openSoundSettings(1);
                        return;
                    case 4:
                        openMainMenu();
                        return;
                    case 5:
                        // Saving happens on the next frames through mode 100.
                        requestSave();
                        return;
                    case 6:
                        // The load dialog opens on the second answer, so a direct confirm cancels.
                        confirmChoice = 1;
                        return;
                }
                return;
            }
            else if (keyCode == -7)
            {
                returnToMap();
                return;
            }
            gameMenuCursor.onKey(keyCode);
            return;
        }
        else if (keyCode == KEY_NUM5 || keyCode == -6)
        {
            if (confirmChoice == 0)
            {
                confirmChoice = -1;
                startLoadingGame();
                return;
            }
            else
            {
                if (confirmChoice == 1)
                {
                    confirmChoice = -1;
                    return;
                }
            }
            return;
        }
        else if (keyCode == -7)
        {
            confirmChoice = -1;
            return;
        }
        else if (keyCode == -3 || keyCode == -4)
        {
            confirmChoice = (byte)(confirmChoice ^ 0x1);
        }
    }

    public void requestSave()
    {
        // Mode 100 draws the saved notice, and tick saves once frameCount reaches 1, then returns
        // to the map.
        mode = 100;
        frameCount = 0;
    }

    private void handleShop()
    {
        if (tradeStep == 0)
        {
            if (keyCode == KEY_NUM5 || keyCode == -6)
            {
                // A stack of 99 or more cannot be bought, matching addItemCount's limit.
                if (getCount(shopStock[listRow][0]) >= 99)
                {
                    showMessage("\u7269\u54c1\u680f\u5df2\u6ee1", 0);
                    return;
                }
                // The quantity dialog opens only when at least one is affordable.
                if (coins >= shopStock[listRow][1])
                {
                    tradeStep = 11;
                    lineCount = 1;
                    confirmChoice = 3;
                    buildBuyLabels();
                    return;
                }
                showMessage("\u4f60\u7684\u73b0\u91d1\u4e0d\u8db3", 0);
                return;
            }
            else if (keyCode == -7)
            {
                returnToMap();
                return;
            }
            else
            {
                resetScrollText();
                // The window scrolls one row when the cursor leaves the four visible rows.
                if (keyCode == -1)
                {
                    if (listRow > 0)
                    {
                        listRow--;
                    }
                    if (listRow < scrollOffset)
                    {
                        scrollOffset--;
                        return;
                    }
                }
                else if (keyCode == -2)
                {
                    if (listRow < shopStock.length - 1)
                    {
                        listRow++;
                    }
                    if (listRow - scrollOffset >= 4)
                    {
                        scrollOffset++;
                        return;
                    }
                }
                return;
            }
        }
        else if (keyCode == -4)
        {
            // Right adds one while the total stays under 99 and is affordable: price 100 with 350
            // coins stops at 3.
            if (lineCount + getCount(shopStock[listRow][0]) < 99 && (lineCount + 1) * shopStock[listRow][1] <= coins)
            {
                lineCount++;
                buildBuyLabels();
                return;
            }
            return;
        }
        else if (keyCode == -3)
        {
            if (lineCount > 1)
            {
                lineCount--;
                buildBuyLabels();
                return;
            }
            return;
        }
        else if (keyCode == KEY_NUM5 || keyCode == -6)
        {
            // Pays and adds the items; addItemCount clamps above 99.
            coins -= lineCount * shopStock[listRow][1];
            addItemCount(shopStock[listRow][0], lineCount);
            showMessage(new StringBuffer().append("\u4e70\u5165").append(lineCount).append("\u4e2a").append(getItemName(shopStock[listRow][0])).toString(), 0);
            lineCount = 0;
            tradeStep = 0;
            confirmChoice = -1;
            return;
        }
        if (keyCode == -7)
        {
            lineCount = 0;
            tradeStep = 0;
            confirmChoice = -1;
        }
    }

    // mode: 0 open, 1 read, 2 write, 3 delete store, 4 close, 5 no-op
    byte[] accessSave(int recordId, byte[] data, int operation)
    {
        try
        {
            if (operation == 4)
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }

            // The store is opened on first use and kept open between calls.
            if (recordStore == null)
            {
                recordStore = RecordStore.openRecordStore("a", true);
            }
            // An empty store is seeded with 32 records of 46 bytes whose first byte is -1; record
            // ids start at 1, so ids 1 to 32 exist.
            if (recordStore.getNumRecords() == 0)
            {
                data = new byte[46];
                data[0] = -1;
                for (int i = 0; i < 32; i++)
                {
                    recordStore.addRecord(data, 0, data.length);
                }
            }

            if (operation == 0)
            {
                return null;
            }

            if (operation == 1)
            {
                // Unsaved records return the seed, which the loaders recognise.
                return recordStore.getRecord(recordId);
            }

            if (operation == 2)
            {
                // Data replaces the record whole; its length may differ from the seed.
                recordStore.setRecord(recordId, data, 0, data.length);
                return null;
            }

            if (operation == 3)
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                // The store must be closed before it can be deleted.
                RecordStore.deleteRecordStore("a");
                return null;
            }

            if (operation != 5 || recordStore == null)
            {
                return null;
            }

            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure closes the store, and null is returned.
            accessSave(0, null, 4);
        }
        return null;
    }

    public void saveParty()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Same fields, order and widths that loadParty reads; speed and each proficiency are
            // written as single bytes.
            for (int member = 0; member < party.length; member++)
            {
                out.writeByte(party[member].level);
                out.writeShort(party[member].hp);
                out.writeShort(party[member].maxHp);
                out.writeShort(party[member].mp);
                out.writeShort(party[member].maxMp);
                out.writeShort(party[member].attack);
                out.writeShort(party[member].defense);
                out.writeByte(party[member].speed);
                out.writeInt(party[member].exp);
                out.writeShort(party[member].expPool);
                out.writeByte(party[member].state);
                out.writeBoolean(party[member].inParty);
                out.writeByte(party[member].equip[0]);
                out.writeByte(party[member].equip[1]);
                out.writeByte(party[member].equip[2]);
                out.writeByte(party[member].equip[3]);
                for (int skill = 0; skill < party[member].skills.length; skill++)
                {
                    out.writeByte(party[member].skills[skill]);
                }

            }

            // Record 5 holds the party.
            accessSave(5, buffer.toByteArray(), 2);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
