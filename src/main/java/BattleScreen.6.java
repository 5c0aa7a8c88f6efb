import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas implements GameConstants, Runnable {

	byte mode = 1;

	short frameCount;

	GameScene background;

	public Unit[] party = new Unit[3];
	public Unit[] enemies;
	public Unit[] heroes;

	public Unit[] allies;

	public Unit activeUnit;

	byte[] dataBytes;

	byte activeIndex;

	Unit selected;

	byte[][] attackPlan;

	byte roundCount = 0;

	Image[] gameWinImages;

	String [][] dialogTexts;

	short[][] itemData2;

	short[][] growthTable;

	int     loaded;

	byte    currentUnitIndex = 0;

	String[][] itemData;
		
	short[][] attributeTable;

	byte[][] animData;

	String[] bannerTexts;

	/**
	 * Maps a stored rotation 0..7 to the transform passed to Image.createImage, so rotation must
	 * stay within 0..7.
	 */
	static int[] rotationMap = { 0,6,3,5,2,7,1,4 };

	byte[][] skillTable;

	String[][] descTexts;

	byte[][] growthTable2;

	String[] attrNames;

	byte[][] effectTable;

	private byte lastMenuA=-1;
	private byte flashFrames=-1;

	static Random random = new Random();

	int     actionIndex = 0;

	byte    direction = -1;

	byte[][][][] animFrames;
	byte[][][][] alphaFrames;
	byte[][][] effects;

	short[][] drawQueue;
	byte count2 = 0;

	/**
	 * Reads one entry of a packed resource. The first byte plus 100 gives the entry count, then
	 * one short size per entry; the sizes of earlier entries are summed and skipped. With sizes
	 * 10, 20, 30 and index 2, 30 bytes are skipped and 30 are read. Any exception yields null.
	 */
	public byte[] loadData(int file, int index) {
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/" + file + ".dat"));
			int indexValue = 0;
			byte count = (byte) (dataInputStream.readByte() + 100);
			int fileSize = 0;
			for (int i = 0; i < count; i++) {
				if (i < index) {
					indexValue += dataInputStream.readShort();
				} else if (i == index) {
					fileSize = dataInputStream.readShort();
				} else {
					dataInputStream.readShort();
				}
			}
			dataInputStream.skip(indexValue);
			byte[] dataBytes = new byte[fileSize];
			dataInputStream.read(dataBytes);
			return (dataBytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	void readFully(byte[] buffer, DataInputStream stream) {
		try {
			stream.read(buffer);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	Image loadImage(int file) {
		byte[] data = loadData(3, file);
		Image image = Image.createImage(data, 0, data.length);
		return image;
	}

	/**
	 * offsets holds one more value than there are images. Image i is built from bytes offsets[i]+1
	 * through offsets[i+1]. With offsets {0,100,250}, the images come from bytes 1..100 and
	 * 101..250.
	 */
	Image[] loadImages(int file, short[] offsets) {
		try {
			byte[] data = loadPackedData(file, offsets[offsets.length - 1] + 1);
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
		// Anchor 20 is top-left. Drawing at (-x, -y) puts the chosen region at the new image's
		// origin.
		image.getGraphics().drawImage(source, -x, -y, 20);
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

	/**
	 * Width and height are clamped so the crop never runs past the right or bottom edge.
	 */
	static Image cropRotated(Image image, int x, int y, int width, int height, int rotation) {
		if (x + width > image.getWidth()) {
			width = image.getWidth() - x;
		}
		if (y + height > image.getHeight()) {
			height = image.getHeight() - y;
		}
		return Image.createImage(image, x, y, width, height, rotationMap[rotation]);
	}

	Image getTile(Image tileSheet, int tileIndex, int tileWidth, int tileHeight, int rotation) {
		// Tiles are numbered row by row. On a 64-wide sheet there are 4 per row, so index 6 is at
		// x=32, y=16.
		int x = (tileIndex % (tileSheet.getWidth() / tileWidth)) * tileWidth;
		int y = (tileIndex / (tileSheet.getWidth() / tileWidth)) * tileHeight;
		// The crop is always 16x16, whatever tileWidth and tileHeight are passed.
		return cropRotated(tileSheet, x, y, 16, 16, rotation);
	}
	
	Image loadImageFromPath(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("createImageNull");
			e.printStackTrace();
		}
		return null;
	}

	void clearData() {
		growthTable2 = null;
		descTexts = null;
		dialogTexts = null;
		growthTable = null;
		itemData2 = null;
		skillTable = null;
		bannerTexts = null;
		effectTable = null;
		attrNames = null;
		attributeTable = null;
		animData = null;
		animFrames = null;
		effects = null;
		itemData = null;
	}


	/**
	 * The reads all consume the same tmp buffer, so their order must follow the stored layout. The
	 * itemData2 read stays in place even though the table is replaced below.
	 */
	void initGame() {
		// Define a temporary byte array to hold data from a file
		byte[] tmp = null;
		// Load data from file #2 with index #6988 into the 'tmp' array
		tmp = loadPackedData(2, 6988);
		// Set the 'loaded' flag to 1
		loaded = 1;
		// Read frame data from the 'tmp' array
		animFrames = readFrameData(tmp);
		// Read string array data from the 'tmp' array
		bannerTexts = readStringArray(tmp);
		// Read string matrix data from the 'tmp' array
		dialogTexts = readStringMatrix(tmp);
		// Read short matrix data from the 'tmp' array
		itemData2 = readShortMatrix(tmp);
		// Read another short matrix data from the 'tmp' array
		growthTable = readShortMatrix(tmp);
		// Read byte matrix data from the 'tmp' array
		animData = readByteMatrix(tmp);
		// Read byte cube data from the 'tmp' array
		effects = readByteCube(tmp);
		// Read another byte matrix data from the 'tmp' array
		effectTable = readByteMatrix(tmp);
		// Read string matrix data from the 'tmp' array
		itemData = readStringMatrix(tmp);
		// Read short matrix data from the 'tmp' array
		attributeTable = readShortMatrix(tmp);
		// Read byte matrix data from the 'tmp' array
		skillTable = readByteMatrix(tmp);
		// Read string matrix data from the 'tmp' array
		descTexts = readStringMatrix(tmp);
		// Read another byte matrix data from the 'tmp' array
		growthTable2 = readByteMatrix(tmp);
		// Read string array data from the 'tmp' array
		attrNames = readStringArray(tmp);
		// Replace the loaded item table with built-in values
		itemData2 = new short[][] { 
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
		copyMapData();
		// Run the garbage collector to free unused memory
		System.gc();
	}

	void buildPlan(int skillId) {
		// The roll gives 1 hit on 0-2 (half the time), 2 hits on 3-4 and 3 hits on 5. Skill 12
		// always hits once.
		int roll = randomInt(6);
		int attackCount = roll < 3 ? 1 : roll < 5 ? 2 : 3;//攻击次数随机
		if (skillId == 12) {
			attackCount = 1;
		}
		this.attackPlan = new byte[attackCount][2];
		int skillCount = this.skillTable[skillId].length;
		for (int i = 0; i < this.attackPlan.length; ++i) {
			// Only column 0 is filled. The skill's row must not be empty, because randomInt(0)
			// divides by zero.
			this.attackPlan[i][0] = this.skillTable[skillId][randomInt(skillCount)];
		}
	}

	void tickWait(int delay) {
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
			party[i].update();
		}
	}

	byte getActionType(int action) {
		return growthTable2[action][3];
	}

	private void setEnemyState(int state) {
		int i = 0;
		while (i < enemies.length) {
			// Units in state 3 or 6 keep their state.
			if (enemies[i].state != 3) {
				if (enemies[i].state == 6) {
					++i;
				} else {
					enemies[i].state = (byte) state;
					++i;
				}
			} else {
				++i;
			}
		}
	}

	private void setAllyState(int state) {
		int i = 0;
		while (i < allies.length) {
			if (allies[i].state != 3) {
				allies[i].state = (byte) state;
				++i;
			} else {
				++i;
			}
		}
	}

	private void setFoeState(int state) {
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

	int getUnitValue(int row, int level) {
		// Growth is halved with integer division. Base 10, growth 3 and level 5 give 10 + 7 = 17.
		return growthTable2[row][1] + ((growthTable2[row][2] * level) / 2);
	}

	/**
	 * Each buff is a {value, turns} pair that counts down once per round. At zero or below, both
	 * halves are cleared.
	 */
	private void tickEnemyTimers() {
		int i = 0;
		while (i < enemies.length) {
			if (enemies[i].state != 3) {
				enemies[i].status[1] -= 1;
				enemies[i].speedBuff[1] -= 1;
				enemies[i].resistBuff[1] -= 1;
				enemies[i].attackBuff[1] -= 1;
				if (enemies[i].status[1] <= 0) {
					enemies[i].status[0] = 0;
					enemies[i].status[1] = 0;
				}
				if (enemies[i].speedBuff[1] <= 0) {
					enemies[i].speedBuff[0] = 0;
					enemies[i].speedBuff[1] = 0;
				}
				if (enemies[i].resistBuff[1] <= 0) {
					enemies[i].resistBuff[0] = 0;
					enemies[i].resistBuff[1] = 0;
				}
				if (enemies[i].attackBuff[1] <= 0) {
					enemies[i].attackBuff[0] = 0;
					enemies[i].attackBuff[1] = 0;
				}
				// Side-1 units that learned 24 regain 20 HP and MP, capped at their maxima.
				if (enemies[i].side == 1 && isLearned(enemies[i], 24)) {
					enemies[i].hp += 20;
					enemies[i].mp += 20;
					enemies[i].hp = (short) min(enemies[i].hp, enemies[i].maxHp);
					enemies[i].mp = (short) min(enemies[i].mp, enemies[i].maxMp);
				}
			}
			++i;
		}
	}

	/**
	 * Initiative is speed, plus 40 for actions 8 and 29. dataBytes ends up holding enemy indices
	 * sorted by falling initiative. The strict comparison keeps ties in index order.
	 */
	private void sortTurnOrder() {
		tickEnemyTimers();
		activeIndex = 0;
		int i = 0;
		while (i < enemies.length) {
			enemies[i].initiative = enemies[i].speed;
			if (enemies[i].action == 8 || enemies[i].action == 29) {
				enemies[i].initiative += 40;
			}
			++i;
		}
		this.dataBytes = new byte[enemies.length];
		byte order = 0;
		while (order < enemies.length) {
			this.dataBytes[order] = order;
			order = (byte) (order + 1);
		}
		byte end = (byte) enemies.length;
		while (end > 0) {
			byte n = 0;
			while (n < end - 1) {
				if (enemies[this.dataBytes[n + 1]].initiative > enemies[this.dataBytes[n]].initiative) {
					byte tmp = this.dataBytes[n];
					this.dataBytes[n] = this.dataBytes[n + 1];
					this.dataBytes[n + 1] = tmp;
				}
				n = (byte) (n + 1);
			}
			end = (byte) (end - 1);
		}
		advanceTurn(-1);
	}



	private boolean chance(int percent) {
		return randomInt(100) < percent;
	}

	int abs(int value) {
		return value > 0 ? value : -value;
	}

	/**
	 * Level 1 is special-cased, since the formula would give 250 there. Level 2 costs 400 and
	 * level 3 costs 550.
	 */
	private int getLevelCost(Unit unit) {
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
		// Style 0 draws 6x6 corner squares; other styles draw 5x5.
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
			activeUnit.action = activeUnit.chooseAction();
			switch (getFirstCode()) {
				case 0:// 狐狸精
					if (roundCount > 6) {
						allies[0].action = 26;
						allies[0].actionValue = 5000;
					}
					break;
				case 1: // 贼人
					if (heroes[0].action <= 26) {
						activeUnit.action = heroes[0].action;
					}
					break;
				case 4: // 冥府狱卒
				case 6:
				case 7: // 穷奇
					tryRetreat();
					break;
				default:
					break;
			}
			// Status 3 overrides any action chosen above, including the scripted ones.
			if (activeUnit.status[0] == 3) {
				activeUnit.action = 26;
			}
			// Actions 8, 13, 2, 21 and 9 put the unit in state 4; all others use state 1.
			if (activeUnit.action != 8 && activeUnit.action != 13
					&& activeUnit.action != 2 && activeUnit.action != 21
					&& activeUnit.action != 9) {
				activeUnit.state = 1;
			} else {
				activeUnit.state = 4;
			}
			if (activeUnit.status[0] == 1) {
				// pick a random living enemy other than itself
				int pick;
				do {
					pick = randomInt(enemies.length);
				} while (enemies[pick].state == 3 || pick == activeUnit.index);
				enemies[pick].state = 5;
				activeUnit.target = (byte) pick;
				return;
			}
			// Target kinds: -2 is every ally, -1 is every hero, 0 is one random living hero and 1
			// is self.
			switch (getActionType(activeUnit.action)) {
				case -2: {
					activeUnit.target = -2;
					setAllyState(4);
					break;
				}
				case -1: {
					activeUnit.target = -1;
					setFoeState(5);
					break;
				}
				case 0: {
					boolean found = false;
					// Retries until it hits a hero whose state is not 3, so at least one such hero
					// must exist.
					do {
						int pick = randomInt(heroes.length);
						if (heroes[pick].state != 3) {
							heroes[pick].state = 5;
							activeUnit.target = heroes[pick].index;
							found = true;
						}
					} while (!found);
					break;
				}
				case 1: {
					activeUnit.target = activeUnit.index;
					activeUnit.state = 4;
					break;
				}
				default:
					break;
			}
		} else if (phase != 2 && phase == 3) {
			switch (getFirstCode()) {
				case 0: // 狐狸精
					if (isPhase(1)) {
						showMessage("\u72d0\u72f8\u7cbe\uff1a\u5466\uff0c\u597d\u4fca\u7684\u4e66\u751f\u3002", 1);
					}
					break;
				case 1: // 贼人
					if (isPhase(1)) {
						showMessage("\u8d3c\u4eba\uff1a\u90fd\u4f1a\u4ec0\u4e48\u529f\u592b\uff1f\u4f7f\u51fa\u6765\u77a7\u77a7\uff01", 1);
					} else if (isPhase(4)) {
						showMessage("\u8d3c\u4eba\uff1a\u5c31\u4f60\u90a3\u4e9b\u529f\u592b\uff0c\u8001\u5b50\u90fd\u4f1a\uff01", 1);
					} else if (isPhase(7)) {
						showMessage("\u8d3c\u4eba\uff1a\u6ca1\u770b\u51fa\u6765\uff0c\u8fd8\u771f\u6709\u4e24\u4e0b\u5b50", 1);
					}
					break;
				case 2:// 幽灵
					if (isPhase(1)) {
						showMessage("\u5e7d\u7075\uff1a\u53c8\u6765\u4e86\u4e24\u4e2a\u9001\u6b7b\u7684\uff01", 1);
					}
					break;
				case 3: // 妖狐
					if (isPhase(1)) {
						showMessage("\u5996\u72d0\uff1a\u597d\u4fca\u7684\u4e66\u751f\uff0c\u771f\u820d\u4e0d\u5f97\u5403\u6389\u4f60", 1);
					} else if (isPhase(3)) {
						showMessage("\u5996\u72d0\uff1a\u8fd8\u6709\u4f4d\u7f8e\u9b3c\u76f8\u966a\uff0c\u5f88\u6709\u798f\u6c14\u561b", 1);
					}
					break;
				case 4:// 冥府狱卒
					if (isPhase(1)) {
						showMessage("\u51a5\u5e9c\u72f1\u5352\uff1a\u60f3\u62ff\u5230\u9707\u575b\u6728\uff1f\u5148\u8fc7\u4e86\u6211\u8fd9\u5173", 1);
					}
					break;
				case 5: // 姥姥
					if (background.mapId == 0) {
						if (isPhase(1)) {
							showMessage("\u59e5\u59e5\uff1a\u4f60\u4eec\u7adf\u548c\u5916\u4eba\u4e00\u8d77\u6765\u8c0b\u5bb3\u4e8e\u6211\uff01", 1);
						} else if (allies[0].hp < (allies[0].maxHp / 2)) {
							showMessage("\u59e5\u59e5\uff1a\u7b49\u6211\u8865\u8db3\u7cbe\u6c14\u4e4b\u540e\u5b9a\u4e0e\u4f60\u4eec\u7b97\u8d26\uff01",
									1);
							setCounter(1000);
							onBattleEnd();
						}
					}
					break;
				case 7: // 穷奇
					if (isPhase(1)) {
						showMessage("\u7a77\u5947\uff1a\u662f\u8c01\u6253\u6270\u4e86\u6211\u7684\u7f8e\u68a6\uff01", 1);
					} else if (isPhase(2)) {
						showMessage("\u7a77\u5947\uff1a\u539f\u6765\u662f\u6211\u6700\u7231\u5403\u7684\u4eba\u8089\u3002", 1);
					} else if (isPhase(4)) {
						showMessage("\u7a77\u5947\uff1a\u6709\u591a\u5927\u672c\u4e8b\u90fd\u4f7f\u51fa\u6765\u5427\uff01", 1);
					}
					break;
				case 22: // 幽灵
					if (isPhase(1)) {
						showMessage("\u5e7d\u7075\uff1a\u7f8e\u5473\u7684\u8089\u554a", 1);
					} else if (isPhase(3)) {
						showMessage("\u5e7d\u7075\uff1a\u597d\u50cf\u4e0d\u5bb9\u6613\u5403\u5230\u554a", 1);
					}
					break;
			}
		}
	}

	private void tryRetreat() {
		// Below a fifth of max HP, there is a 15% chance of action 8 with a negative amount of 30%
		// of max HP. For max HP 200, this triggers below 40 HP with -60.
		if (activeUnit.hp < (activeUnit.maxHp / 5)) {
			if (chance(15)) {
				activeUnit.action = 8;
				activeUnit.actionAmount = (short) -((activeUnit.maxHp * 3) / 10);
			}
		}
	}
	
	private void setShakeFrames(int frames){
		lastMenuA=(byte)frames;
	}

	private void setFlashFrames(int frames){
		flashFrames=(byte)frames;
	}

	private void updateFlash()
	{
		// Draws while the counter is 0 or more, so setFlashFrames(10) flashes for 11 frames.
		if(flashFrames>-1)
		{
			--flashFrames;
				super.model.setAlphaColor(Integer.MIN_VALUE);
				super.graphics.fillRect(0,0,176,167);
		}

	}
	
	private void updateShake()
	{
        if (lastMenuA > -1) {
	        byte[][] offsets = {{0,1},{0,-1},{0,1},{0,-1},{0,1},{0,-1}};
	        // Graphics.translate is relative, so alternating +1 and -1 keeps the offset within a
	        // pixel. resetTranslate restores the origin on the last frame.
	        super.graphics.translate(offsets[lastMenuA%6][0],offsets[lastMenuA%6][1]);
            --lastMenuA;
	        if (lastMenuA < 0) {
	            resetTranslate();
	        }
	    }
	}
	
	private void resetTranslate() {
		super.graphics.translate(-super.graphics.getTranslateX(),-super.graphics.getTranslateY());
	}

	void moveSelection(int step) {
		byte previous = currentUnitIndex;
		int next = currentUnitIndex + step;
		// Heroes in state 3 are skipped in the step direction. Stepping past the last hero starts
		// the round through sortTurnOrder. Below zero, the index stays put.
		while (next < heroes.length && next >= 0 && heroes[next].state == 3) {
			next += step;
		}
		if (next < heroes.length && next >= 0) {
			currentUnitIndex = (byte) next;
		}
		if (next >= heroes.length) {
			sortTurnOrder();
			return;
		}
		int i = currentUnitIndex;
		// Only runs when the selection stays or moves back. It returns the pending item of each
		// hero from the new index up to the previous one who chose action 29.
		while (i <= previous) {
			if (heroes[i].action == 29 && heroes[i].pendingItem != -1) {
				addItemCount(heroes[i].pendingItem, 1);
				heroes[i].pendingItem = -1;
			}
			++i;
		}
		if (previous != currentUnitIndex) {
			frameCount = 0;
		}
		selected = heroes[currentUnitIndex];
		mode = -70;
		refreshSelection();
	}

	private void advanceTurn(int after) {
		byte next;
		for (next = (byte) (after + 1); next < enemies.length; ++next) {
			// A unit is skipped if its state is 3 or its action is 27, or if its side is -1 and
			// status[0] is 2. When no unit is left, the round ends through initBattle.
			if (enemies[dataBytes[next]].state != 3
					&& enemies[dataBytes[next]].action != 27
					&& (enemies[dataBytes[next]].side != -1
							|| enemies[dataBytes[next]].status[0] != 2)) {
				activeIndex = next;
				activeUnit = enemies[dataBytes[activeIndex]];
				endTurn();
				break;
			}
		}
		if (next >= enemies.length) {
			initBattle();
		}
	}

	static int randomInt(int bound) {
		// Masking the sign bit keeps the result non-negative. bound must be above zero.
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	private void drawEffects(short[][] queue) {
		if (queue == null) {
			System.out.println("info==null");
			return;
		}
		// Only the first count2 entries of the queue are drawn.
		for (int i = 0; i < count2; i++)
			drawEffect(queue[i]);
	}

	/**
	 * Effect layout: [0] the actionIndex at which it starts, [1] its current frame, [2] and [3]
	 * its x and y, [4] its animation id. The frame advances once per drawn call.
	 */
	private void drawEffect(short[] effect) {
		if (actionIndex < effect[0] ||
				effect[1] >= animFrames[effect[4]].length)
			return;
		switch (effect[4]) {
		case 16:
			setShakeFrames(3);
			break;
		case 22:
			setFlashFrames(10);
			break;
		default:
			// direction -1 draws plain frames from animFrames; any other value draws blended
			// frames from alphaFrames.
			if (direction == -1) {
				byte[][] layers = animFrames[effect[4]][effect[1]];
				int layer = 0;
				while (layer < layers.length) {
					super.graphics.drawImage(gameWinImages[layers[layer][0]],
							layers[layer][1] + effect[2], layers[layer][2] + effect[3], 20);
					++layer;
				}
			} else {
				byte[][] layers = alphaFrames[effect[4]][effect[1]];
				int layer = 0;
				while (layer < layers.length) {
					super.model.drawImageBlended(
									gameWinImages[layers[layer][0]],
									layers[layer][1] + effect[2],
									layers[layer][2] + effect[3], 16 | 8, 2);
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
		if (actionIndex < effect[0] || effect[1] >= animFrames[effect[4]].length) {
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
				super.model.setAlphaColor(-1431655766);
				// Width is (20 - frame) * 2, centred on x. Frame 10 gives 20 pixels, and the clamp
				// at 19 keeps it at 2 or more.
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
							gameWinImages[layers[layer][0]],
							(layers[layer][1] + effect[2]), (layers[layer][2] + effect[3]), 20);
					++layer;
				}
				break;
			}
		}

		// 更新下一帧
		effect[1]++;
	}

}
