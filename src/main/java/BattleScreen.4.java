import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas implements GameConstants, Runnable {
	public static AudioPlayer soundPlayer = new AudioPlayer();
	byte mode = 1;
	short frameCount;
	GameScene background;
	byte itemIndex2;
	byte lineCount;
	int coins;
	public Unit[] party = new Unit[3];
	public Unit[] enemies;
	public Unit[] heroes;
	public Unit[] allies;
	public Unit activeUnit;
	byte activeIndex;
	Unit selected;
	Unit leader;
	boolean dirty = false;
	byte roundCount = 0;
	Image[] cachedImages;
	Image[] backgroundImages;
	Image[] iconImages;
	Image[] digitImages;
	Image[][] bigHeadImages = new Image[3][3];
	String[] menuLabels;
	byte[][] itemCounts;
	final short[][] positionsB = { { 140, 70 }, { 140, 115 }, { 140, 160 } };
	byte confirmChoice = -1;
	byte[][] effectTable;
	boolean loadingDone = false;
	byte lastAnim;
	byte bonusMultiplier;
	byte levelCap = 20;

	// frameIdx 0 loads only the first frame of each party member
	void loadBattleImages(int frameIdx) {
		// Member 2 has only frames 0, 1, 2 and 5, so its slots 3 and 4 stay null.
		byte[][] frameMap = { { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 5 } };
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null) {
				party[i] = new Unit();
				party[i].frames = new Image[6];
			}
			if (frameIdx == 0)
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
			// halfHeight always comes from frame 0, which both branches load.
			party[i].halfHeight = (byte) (party[i].frames[0].getHeight() / 2);
		}
	}

	void releaseBattleImages() {
		// Frame 0 is kept, so halfHeight and first-frame drawing still work after release.
		for (int i = 0; i < party.length; i++)
			for (int j = 1; j < party[i].frames.length; j++)
				party[i].frames[j] = null;
	}

	void initUnits2() {
		byte[][] actionMap = {
				{ 0, 1, 2, 0, 1, 2, 0, 3, 4 },
				{ 0, 1, 2, 3, 4 },
				{ 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2 } };
		short[][] heroSkills = {
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 50, -1,
						-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ 50, -1, 50, -1, -1, -1, -1, -1, 50, 50, -1, -1, -1, -1, -1,
						-1, -1, 50, 50, -1, -1, 50, 50, -1, -1, -1 },
				{ -1, -1, -1, -1, 60, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
						-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
		String[] heroNames = { "\u5c0f\u5029", "\u5b81\u5f69\u81e3", "\u5c0f\u9752" };
		short[][] heroStats = { { 21, 0, 41, 49, 30, 675, 480, 3 }, { 1, 0, 12, 13, 10, 100, 50, 0 },
				{ 30, 0, 54, 69, 40, 970, 600, 1 } };
		for (int i = 0; i < party.length; i++) {
			party[i].posX = positionsB[i][0];
			party[i].posY = positionsB[i][1];
			party[i].side = 1;
			// skills shares a row of the local heroSkills table, which is rebuilt on each call.
			// The save load then overwrites that row for this member only.
			party[i].skills = heroSkills[i];
			party[i].name = heroNames[i];
			party[i].refresh();
			party[i].spriteIndex = (byte) i;
			party[i].level = (byte) heroStats[i][0];
			party[i].gold = heroStats[i][1];
			party[i].attack = heroStats[i][2];
			party[i].defense = heroStats[i][3];
			party[i].stars = heroStats[i][4];
			party[i].maxHp = heroStats[i][5];
			party[i].magic = heroStats[i][6];
			party[i].element = (byte) heroStats[i][7];
			party[i].actions = actionMap[i];
		}
		// A first byte of -1 is taken as "no saved party". Otherwise the fields are read in a
		// fixed order per member, and the writer must use the same order: byte level, six shorts,
		// one byte of stars, an int of exp, a short of gold, then status, flipped, four equipment
		// bytes and one byte per skill.
		byte[] data = accessSave(5, null, 1);
		if (data[0] == -1) {
			// These default equipment ids 0, 7 and 13 are the same slots loadUnlockFlags marks
			// with -1 when no unlock record exists.
			party[1].equipment[0] = 0;
			party[1].equipment[1] = 7;
			party[1].equipment[2] = 13;
			updateCharacters();
		} else {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < party.length; i++) {
					party[i].level = dis.readByte();
					party[i].agility = dis.readShort();
					party[i].maxHp = dis.readShort();
					party[i].luck = dis.readShort();
					party[i].magic = dis.readShort();
					party[i].attack = dis.readShort();
					party[i].defense = dis.readShort();
					party[i].stars = (short) dis.readByte();
					party[i].exp = dis.readInt();
					party[i].gold = dis.readShort();
					party[i].status = dis.readByte();
					party[i].flipped = dis.readBoolean();
					party[i].equipment[0] = dis.readByte();
					party[i].equipment[1] = dis.readByte();
					party[i].equipment[2] = dis.readByte();
					party[i].equipment[3] = dis.readByte();
					for (int j = 0; j < party[i].skills.length; j++)
						party[i].skills[j] = (short) dis.readByte();
				}
				bais = null;
				dis = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateParty();
		collectPlayerUnits();
		leader = party[1];
	}

	public void saveUnlockFlags() {
		// The record is 25 + 22 = 47 bytes, row 0 then row 1. loadUnlockFlags reads it back in the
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

	private void saveDifficulty() {
		accessSave(6, new byte[] { (byte) soundPlayer.difficulty }, 2);
	}

	private void loadDifficulty() {
		byte[] data = accessSave(6, null, 1);
		// A missing record defaults difficulty to 2. A stored -1 cannot be told apart from a
		// missing record.
		if (data[0] == -1) {
			data[0] = 2;
		}
		soundPlayer.difficulty = data[0];
	}

	void loadUnlockFlags() {
		itemCounts = new byte[2][];
		itemCounts[0] = new byte[25];
		itemCounts[1] = new byte[22];
		byte[] data = accessSave(4, null, 1);
		if (data[0] == -1) {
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

	boolean isLearned(Unit u, int skillId) {
		if (u.side == 1) {
			// A skill counts as learned only while it is the equipped entry of its rank group.
			// Non-player sides never count.
			return u.equipment[getRankGroup(skillId)] == skillId;
		}
		return false;
	}

	void drawBackground2() {
		// Six 32-px tiles cover the 176-px width at y 64. Image 0 is drawn after them, on top.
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
			// Big-endian: the cast to char keeps only the low 16 bits, so sign extension of the
			// high byte drops out. 2·len bytes must exist from off.
			char c = (char) ((data[off + (i << 1)] << 8) | (data[off
					+ (i << 1) + 1] & 0xFF));
			buf.append(c);
		}
		return buf.toString();
	}

	void redraw() {
		drawBackground2();
		drawPartyRow();
	}

	void drawUnitMarkers() {
		// Case -2 marks every living hero, mirrored, and moves the selected one further out (60 px
		// instead of 30). Case -1 marks every living ally. Cases 0 and 1 mark only
		// enemies[selected.index].
		switch (getActionType(selected.state)) {
		case -2:
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i].status != 3) {
					if (selected == heroes[i])
						super.renderer.drawTransformed(digitImages[10],
								heroes[i].posX - 60
										- frameCount % 3,
								heroes[i].screenY(), Graphics.LEFT
										| Graphics.BOTTOM, 2);
					else
						super.renderer.drawTransformed(digitImages[10],
								heroes[i].posX - 30
										- frameCount % 3,
								heroes[i].screenY(), Graphics.LEFT
										| Graphics.BOTTOM, 2);
				}
			}
			break;
		case -1:
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].status != 3) {
					super.graphics
							.drawImage(digitImages[10],
									allies[i].posX + 30
											+ frameCount % 3,
									allies[i].screenY(), Graphics.LEFT
											| Graphics.BOTTOM);
				}
			}
			break;
		case 0:
			super.graphics
					.drawImage(digitImages[10],
							enemies[selected.index].posX + 30
									+ frameCount % 3,
							enemies[selected.index].screenY(), Graphics.LEFT
									| Graphics.BOTTOM);
			break;
		case 1:
			if (selected.targetIndex == selected.index)
				super.renderer.drawTransformed(digitImages[10],
						enemies[selected.index].posX - 60
								- frameCount % 3,
						enemies[selected.index].screenY(),
						Graphics.RIGHT | Graphics.BOTTOM, 2);
			else
				super.renderer.drawTransformed(digitImages[10],
						enemies[selected.index].posX - 30
								- frameCount % 3,
						enemies[selected.index].screenY(),
						Graphics.RIGHT | Graphics.BOTTOM, 2);
			break;
		default:
		}
	}

	void drawSelectionPanel(int y, int w, int h) {
		// The panel is centred on x 88. Labels start 10 px in, and the counter sits 45 px further
		// in with arrows swinging 11–13 px either side.
		int selectedItem = 88 - (w >> 1);
		drawFrame2(88, y, w, h);
		super.graphics.setColor(3745824);
		selectedItem += 10;
		y += 9;
		for (int i = 0; i < menuLabels.length; i++) {
			super.graphics.drawString(menuLabels[i],
					selectedItem, y, Graphics.TOP | Graphics.LEFT);
			y += 16;
		}
		int t = frameCount % 3 + 11;
		selectedItem += 45;
		y--;
		super.graphics.drawString("<", selectedItem
				- t, y, Graphics.HCENTER | Graphics.BASELINE);
		super.graphics.drawString(">", selectedItem
				+ t, y, Graphics.HCENTER | Graphics.BASELINE);
		super.graphics.drawString(String.valueOf(lineCount),
				selectedItem, y, Graphics.HCENTER | Graphics.BASELINE);
	}

	void drawMenu(int x, int y, int w) {
		int h = 20;
		// w counts 16-px units, so w = 4 gives an 80-px wide panel. Each label row is 20 px high.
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
		super.graphics.drawRoundRect(x, y, w, h, 3, 3);
		super.graphics.setColor(5382144);
		super.graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
	}

	void drawBattleResult() {
		// the result lines are built once, on the first frame
		if (frameCount == 0) {
			loadingDone = false;
			itemIndex2 = 0;
			menuLabels = new String[20];
			int lines = 0;
			int gold = 0;
			for (int i = 0; i < allies.length; i++) {
				// For example, allies with maxHp 300 and 250 give 30 + 25 = 55, which is halved to
				// 27 coins.
				gold += (allies[i].maxHp / 10);
				for (int j = 0; j < heroes.length; j++) {
					if (heroes[j].status == 0) {
						// Only heroes with status 0 share the ally's gold, scaled by
						// bonusMultiplier. This feeds the level-up loop below.
						heroes[j].gold += (allies[i].gold * bonusMultiplier);
					}
				}
			}
			gold /= 2;
			menuLabels[lines++] = new StringBuffer("\u83b7\u5f97 \u91d1\u94b1 ").append(gold).toString();
			coins += gold;
			for (int i = 0; i < heroes.length; i++) {
				// Levels up repeatedly while below levelCap and the gold pool still covers the
				// cost. The cost is taken before level is raised. Attack gains 2 on an even new
				// level and 1 on an odd one.
				while (heroes[i].level < levelCap
						&& heroes[i].gold >= getLevelCost(heroes[i])) {
					heroes[i].exp += getLevelCost(heroes[i]);
					int cost = getLevelCost(heroes[i]);
					heroes[i].gold -= cost;
					heroes[i].level = (byte) min(++heroes[i].level, 60);
					heroes[i].attack += (heroes[i].level % 2 == 0 ? 2 : 1);
					heroes[i].defense += 2;
					heroes[i].maxHp += 30;
					// Only the member named like party[1] in initUnits2 sets loadingDone. That is
					// what later lets onBattleEnd check for the shop message.
					if (heroes[i].name.equals("\u5b81\u5f69\u81e3")) {
						heroes[i].magic += 10;
						loadingDone = true;
					} else {
						heroes[i].magic += 20;
					}
					heroes[i].stars++;
					heroes[i].recalculate();
					menuLabels[lines++] = new StringBuffer(heroes[i].name).append("\u5347\u4e3a").append(heroes[i].level).append("\u7ea7").toString();
				}
				if (heroes[i].level == levelCap && levelCap < 60) {
					menuLabels[lines++] = heroes[i].name;
					menuLabels[lines++] = "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650";
				}
			}
			for (int i = 0; i < heroes.length; i++) {
				for (int j = 0; j < effectTable.length; j++) {
					// Each effectTable row is read as {source skill, new skill, required value}.
					// The new skill starts at 50 only while it is still -1.
					if (heroes[i].skills[effectTable[j][0]] >= effectTable[j][2]
							&& heroes[i].skills[effectTable[j][1]] == -1) {
						heroes[i].skills[effectTable[j][1]] = 50;
						menuLabels[lines++] = new StringBuffer(heroes[i].name).append("\u5b66\u4f1a ").append(getSkillName(effectTable[j][1])).toString();
					}
				}
			}
			lineCount = (byte) lines;
		}
		// At most five lines show, from itemIndex2 down, 20 px apart.
		int visible = min(lineCount, itemIndex2 + 5);
		int resY = 10;
		// resY doubles as the left margin, so both panels are 156 px wide.
		drawPanel(resY, 10, 176 - (resY << 1), 31, 0);
		drawPanel(resY, 42, 176 - (resY << 1), 120, 0);
		super.graphics.setColor(3745824);
		super.graphics.drawString("\u6218 \u6597 \u80dc \u5229", 88, 16,
				Graphics.HCENTER | Graphics.TOP);
		int drawRow = 0;
		for (int i = itemIndex2; i < visible; i++) {
			if (menuLabels[i] != null) {
				super.graphics.drawString(menuLabels[i],
						resY + 4, 48 + drawRow * 20,
						Graphics.TOP | Graphics.LEFT);
			}
			drawRow++;
		}
	}

	private void onBattleEnd() {
		resetState();
		// The collection runs after the battle state is reset and before map data and images are
		// reloaded.
		System.gc();
		background.loadMapData();
		background.loadImages();
		prepareConfirm();
		if (loadingDone) {
			byte equipLevel = 0;
			loadingDone = false;
			byte[][] levelThresholds = { { 10, 1 }, { 15, 2 }, { 20, 3 },
					{ 25, 4 }, { 30, 5 } };
			// equipLevel becomes the highest tier reached, so level 22 gives 3. The message shows
			// only when the tier rises above lastAnim, so each tier shows once.
			for (int i = 0; i < levelThresholds.length; i++) {
				if (party[1].level >= levelThresholds[i][0])
					equipLevel = levelThresholds[i][1];
			}
			if (equipLevel > lastAnim) {
				lastAnim = equipLevel;
				showMessage("\u6709\u65b0\u7684\u6b66\u5668\u3001\u9632\u5177\u53ef\u4ee5\u8d2d\u4e70\u4e86", 0);
			}
		}
	}

	// units with status 5 get -2 when a roll out of 100 is below threshold, else -1
	void rollFoeActions(int threshold) {
		// A single roll is shared, so every status-5 enemy gets the same result.
		byte roll = (byte) randomInt(100);
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].status == 5) {
				if (roll < threshold)
					enemies[i].status = -2;
				else
					enemies[i].status = -1;
			}
		}
	}

	public void setClip() {
		super.graphics.setClip(0, 0, 176, 204);
	}

	private void nextTurn() {
		roundCount++;
		setEnemyState(0);
		frameCount = 0;
		int deadCount = 0;
		for (int i = 0; i < allies.length; i++) {
			if (allies[i].status == 3) {
				deadCount++;
			}
		}
		// The ally wipe is checked before the hero wipe, so it wins when both sides are down.
		if (deadCount >= allies.length) {
			mode = -15;
			frameCount = 0;
			soundPlayer.play(5);
			return;
		}
		deadCount = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].status == 3) {
				deadCount++;
			}
		}
		if (deadCount >= heroes.length) {
			if (dirty) {
				dirty = false;
				onBattleEnd();
				updateCharacters();
				return;
			}
			selectItem(1);
			return;
		}
		advanceTurn(activeIndex);
	}

	private void chooseAction() {
		if (activeUnit.state == 26) {
			int random = 0;
			int bonus;
			if (activeUnit.side == 1) {
				if (activeUnit.stars >= enemies[activeUnit.index].stars) {
					bonus = 3;
				} else {
					bonus = 8;
				}
			} else {
				if (activeUnit.stars >= enemies[activeUnit.index].stars) {
					bonus = 7;
				} else {
					bonus = 13;
				}
			}
			if (activeUnit.commands[0] == 5)
				bonus = 100;
			rollFoeActions(bonus);
		} else {
			rollFoeActions(0);
		}
	}

	private void drawDamageNumbers(int offset) {
		for (int i = 0; i < enemies.length; i++) {
			StringBuffer msg = new StringBuffer();
			// Positive hpChange is drawn as red damage and negative as green healing. Zero draws
			// an empty string.
			if (enemies[i].hpChange > 0) {
				msg.append("-");
				msg.append(abs(enemies[i].hpChange));
				super.graphics.setColor(16711680);
			} else if (enemies[i].hpChange < 0) {
				msg.append("+");
				msg.append(abs(enemies[i].hpChange));
				super.graphics.setColor(3407616);
			}
			// The target's number is shifted 30 px according to the acting unit's side.
			if (activeUnit.targetIndex == i) {
				super.graphics.drawString(msg.toString(),
						enemies[i].posX - (30 * activeUnit.side),
						enemies[i].posY - enemies[i].halfHeight - (offset << 1),
						Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				super.graphics.drawString(msg.toString(),
						enemies[i].posX,
						enemies[i].posY - enemies[i].halfHeight - (offset << 1),
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			// Negative healing is drawn as a blue "+" amount 16 px above the damage line.
			if (enemies[i].healing < 0) {
				super.graphics.setColor(255);
				if (activeUnit.targetIndex == i) {
					super.graphics.drawString(new StringBuffer("+").append(-enemies[i].healing).toString(),
							enemies[i].posX - (30 * activeUnit.side),
							enemies[i].posY - enemies[i].halfHeight - 16
									- (offset << 1), Graphics.HCENTER
									| Graphics.BOTTOM);
				} else {
					super.graphics.drawString(new StringBuffer("+").append(-enemies[i].healing).toString(),
							enemies[i].posX, enemies[i].posY
									- enemies[i].halfHeight - 16
									- (offset << 1), Graphics.HCENTER
									| Graphics.BOTTOM);
				}
			}
		}
	}

	private byte firstActiveAllyId() {
		for (byte i = 0; i < allies.length; i++) {
			if (allies[i].status != 3) {
				return allies[i].targetIndex;
			}
		}
		return 0;
	}

	// draws value with digit images, right-aligned at startX
	private void drawNumber(int value, int startX, int startY) {
		String str = String.valueOf(value);
		int pos = 0;
		// pos walks the digits left to right while i counts the places still to the right. For 305
		// at startX 100, the digits land at 90, 95 and 100. Digit images are indexed 0–9, so value
		// must not be negative.
		for (int i = str.length() - 1; i >= 0; pos++, i--) {
			int digit = Integer.parseInt(String.valueOf(str.charAt(pos)));
			super.graphics.drawImage(digitImages[digit], startX - i * 5,
					startY, Graphics.TOP | Graphics.RIGHT);
		}
	}

	void loadAllyImages() {
		for (int i = 0; i < allies.length; i++) {
			// spriteIndex -1 marks an ally with no sprite. The others use two consecutive monster
			// ids.
			if (allies[i].spriteIndex != -1) {
				allies[i].frames[0] = loadMonsterImage2(allies[i].spriteIndex);
				allies[i].frames[1] = loadMonsterImage2(allies[i].spriteIndex + 1);
				allies[i].halfHeight = (byte) (allies[i].frames[0].getHeight() >> 1);
			}
		}
	}

	Image loadMonsterImage(int id) {
		return loadImageFromPath(new StringBuffer("/pic/mon/").append(id).append(".png").toString());
	}

	private void loadBattleAssets() {
		cachedImages = null;
		loadAllyImages();
		loadBackground();
		loadBattleImages(1);
		loadBigHeads();
	}

	void loadBigHeads() {
		if (bigHeadImages == null)
			bigHeadImages = new Image[3][3];
		for (int i = 0; i < bigHeadImages.length; i++)
			for (int j = 0; j < bigHeadImages[i].length; j++)
				bigHeadImages[i][j] = loadImageFromPath(new StringBuffer(
						"/pic/bighead/").append(j).append(i).append(".png").toString());
	}

	public void resetImages() {
		iconImages[0] = null;
		background.saveAndFlagVisit();
		background.releaseMapData();
		initTurnOrder();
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
		// mapId selects a row, so it must stay below the 23 rows here. One entry of that row is
		// picked at random.
		byte bg = backgroundMap[background.mapId][randomInt(backgroundMap[background.mapId].length)];
		backgroundImages = new Image[4];
		backgroundImages[0] = loadImageFromPath(new StringBuffer("/pic/bg/")
				.append(bg).append(".png").toString());
		// The tile image repeats the number, so background 3 loads "33.png". Only slots 0 and 1
		// are filled.
		backgroundImages[1] = loadImageFromPath(new StringBuffer("/pic/bg/")
				.append(bg).append(bg).append(".png").toString());
		backgroundMap = null;
	}

}
