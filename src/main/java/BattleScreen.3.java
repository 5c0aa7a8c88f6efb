import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas implements GameConstants,
		Runnable {

	byte mode = 1;

	public static int keyCode;
	short frameCount;// 帧时间
	int columnX;
	int limitA;
	int limitB;
	byte battleFlag = 0;
	byte category;
	byte itemIndex2;
	byte scrollOffset;
	byte flagD;

	public Unit[] party = new Unit[3];

	public Unit[] enemies;// 敌方
	public Unit[] heroes;
	public Unit[] allies;
	public Unit activeUnit;// 行动单位
	Unit selected;

	byte[][] attackPlan;

	boolean dirty = false;
	Image[] iconImages;

	Image[] digitImages;

	Image[][] bigHeadImages = new Image[3][3];

	String[][] dialogTexts;

	short[][] frameTable;

	short[][] itemData2;

	byte[][] itemCounts;
	final short[][] initialPositions = { { 30, 70 }, { 30, 115 }, { 30, 160 } };

	byte confirmChoice = -1; // 是否出現選択窓
	String[][] itemData;
	short[][] attributeTable;
	byte[][] animData;

	String[] statNames = { "攻", "防", "速", "命", "心" };
	byte levelIndex;
	byte pageIndex;
	int cursorX;
	int cursorY;
	boolean dirty2 = false;
	byte[][] growthTable2;
	byte lastAnim;

	/**
	 * Builds one Unit per attackPlan row from attributeTable. Each attributeTable row needs at
	 * least 10 entries; every entry from index 10 on becomes a skill.
	 */
	void initUnits() {
		short[][] positions = new short[3][2];
		// The copy is shallow, so each row is shared with initialPositions. Reassigning a slot
		// below changes only this local array.
		System.arraycopy(initialPositions, 0, positions, 0,
				initialPositions.length);
		if (attackPlan.length == 1) {
			// A lone ally takes the middle slot (30,115) instead of the top one.
			positions[0] = positions[1];
		}
		allies = new Unit[attackPlan.length];
		for (int index = 0; index < attackPlan.length; index++) {
			short[] attrs = attributeTable[attackPlan[index][0]];
			allies[index] = new Unit();
			allies[index].side = -1;
			allies[index].posX = positions[index][0];
			allies[index].posY = positions[index][1];
			allies[index].kind = (byte) attrs[0];
			// Only two thirds of the table attack is kept, e.g. 90 becomes 60.
			allies[index].attack = (short) (attrs[1] * 2 / 3);
			allies[index].defense = attrs[2];
			allies[index].speed = attrs[3];

			allies[index].hp = allies[index].maxHp = attrs[4];
			allies[index].level = (byte) attrs[5];
			allies[index].magic = attrs[6];
			allies[index].setSkill(attrs[7]);
			allies[index].growth[0] = (byte) attrs[8];
			allies[index].growth[1] = (byte) attrs[9];
			allies[index].skills = new short[attrs.length - 10];
			System.arraycopy(attrs, 10, allies[index].skills, 0,
					allies[index].skills.length);

			switch (attackPlan[index][0]) {

			case 0:
				// Kind 0 sets dirty, which makes updateUnits refill allies[0] to full hp and reset
				// its state on every update.
				this.dirty = true;
				// An effect[1] of -1 makes the unit immune to status effects (see
				// setStatusEffect).
				allies[index].effect[1] = -1;

				break;
			case 7:
			case 4:
				allies[index].effect[1] = -1;
				break;
			}

			// Kinds share itemData rows in pairs, e.g. kinds 4 and 5 both read row 2.
			allies[index].job = itemData[allies[index].kind / 2][0];

		}
	}

	/**
	 * Only targets whose state is -1 or 4 are processed. Action 26 is a normal attack, 0..25 are
	 * skills, 28 drains all mp for a random status plus damage, and 29 uses an item.
	 */
	private void runBattleTurn() {// 武将攻撃
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].state != -1
					&& this.enemies[i].state != 4) {
				continue;
			}
			if (this.activeUnit.action == 26) {
				// 普通攻撃
				this.enemies[i].pendingDamage = calcEnemyDamage(i);

			} else if (this.activeUnit.action >= 0
					&& this.activeUnit.action <= 25) {
				// 招式
				int id = 0;
				boolean hit = false;

				short skillLevel = activeUnit.skillLevels[activeUnit.action];
				// Hit chance grows with skill level, e.g. level 100 gives 33 + 10 = 43.
				hit = chance(33 + skillLevel / 10);

				// Side 1 uses its own intel; any other side uses party[1]'s intel.
				int multiplier = activeUnit.side == 1 ? activeUnit.intel
						: party[1].intel;

				switch (activeUnit.action) {
				case 0:
					id = multiplier * 5 + 30;
					break;
				case 1:
					id = 300 + multiplier * skillLevel / 10;
					break;
				case 2:
					enemies[i].buff[0] = (short) ((multiplier + 1) * skillLevel / 20 + 10);
					enemies[i].buff[1] = 3;
					break;
				case 3:
					id = 200 + multiplier * skillLevel / 10;
					break;
				case 4:
					id = 200;
					break;
				case 5:
					id = 100 + multiplier * skillLevel / 10;
					break;
				case 6:
					enemies[i].buff[0] = (short) -((multiplier + 1) * skillLevel / 20 + 10);
					enemies[i].buff[1] = 3;
					break;
				case 7:
					id = 2 * multiplier * skillLevel / 5;
					break;
				case 8:
					// Cases 8 and 9 give a negative value, so the amount works against
					// pendingDamage's usual sign.
					id = -(15 * multiplier + 35) * skillLevel / 80;
					break;
				case 9:
					id = -(6 * multiplier + 14) * skillLevel / 60;
					break;
				case 10:
					id = 100 + skillLevel * multiplier / 10;
					break;
				case 11:
					id =  60 + skillLevel * multiplier / 30;
					break;
				case 12:
					id = 300;
					break;
				case 13:
					enemies[i].debuff[0] = (short) (enemies[i].attack / 5);
					enemies[i].debuff[1] = 3;
					break;
				case 14:
					id =25+ 2 * multiplier *  skillLevel / 15;
					break;
				case 15:
					id =50+  multiplier * skillLevel / 5;
					break;
				case 16:
					id = 150;
					break;
				case 17:
					enemies[i].debuff[0] = (short) -((multiplier + 1)
							* skillLevel / 20 + 5);
					enemies[i].debuff[1] = 3;
					break;
				case 18:
					id = 50+ multiplier * skillLevel / 30;
					break;
				case 19:
					id = 50+  multiplier * skillLevel / 15;
					break;
				case 20:
					if (hit) {
						this.setStatusEffect(this.enemies[i], 5, 3);
					} else {
						this.enemies[i].state = -2;
					}

					break;
				case 21:
					// Type 0 with duration 0 clears the status, since drawUnits only shows a
					// nonzero effect[0].
					this.setStatusEffect(this.enemies[i], 0, 0);
					break;
				case 22:
					if (hit) {
						this.setStatusEffect(this.enemies[i], 1, 3);
					} else {
						this.enemies[i].state = -2;
					}
					break;
				case 23:
					if (hit) {
						this.setStatusEffect(this.enemies[i], 2, 3);
					} else {
						this.enemies[i].state = -2;
					}
					break;
				case 24:
					if (hit) {
						this.setStatusEffect(this.enemies[i], 3, 3);
					} else {
						this.enemies[i].state = -2;
					}
					break;
				case 25:
					if (hit) {
						this.setStatusEffect(this.enemies[i], 4, 3);
					} else {
						this.enemies[i].state = -2;
					}
					break;
				default:
					break;
				}
				// A zero id means the skill only set a buff, debuff or status and deals no damage.
				if (id != 0) {
					if (activeUnit.side == -1) {
						// For side -1 the table value is replaced by attack scaled by
						// (randomInt(5) + 10) / 10, keeping only its sign. For example, attack 50
						// with roll 2 gives 60. The id != 0 check above keeps the division by
						// Math.abs from reaching zero.
						id = (short) (activeUnit.attack * (randomInt(5) + 10)
								/ 10 * (id / Math.abs(id)));
					}
					// A positive attacker debuff[0] raises the amount by half and a negative one
					// halves it. A positive target buff[0] has the opposite effect. This runs
					// before element and random scaling.
					if (activeUnit.debuff[1] != 0) {
						if (activeUnit.debuff[0] > 0) {
							id = id * 3 / 2;
						} else if (activeUnit.debuff[0] < 0) {
							id = id / 2;
						}
					}
					if (enemies[i].buff[1] != 0) {
						if (enemies[i].buff[0] > 0) {
							id = id / 2;// 减伤
						} else if (enemies[i].buff[0] < 0) {
							id = id * 3 / 2;// 加伤
						}
					}
					this.enemies[i].pendingDamage = calcDamage(
							this.activeUnit.getElement(),
							this.enemies[i].getElement(), id);
				}
			} else if (this.activeUnit.action == 28) {
				this.setStatusEffect(this.enemies[i], randomInt(5) + 1, 3);
				// Damage is three times the user's maxMp. Side 1 then has its mp set to 0 below.
				this.enemies[i].pendingDamage = (short) (this.activeUnit.maxMp * 3);
			} else if (this.activeUnit.action == 29) {
				// 物品调用
				this.useItem(this.activeUnit.itemId, this.enemies[activeUnit.target]);
				// Cleared after the first use so the item is consumed once.
				this.activeUnit.itemId = -1;
			}
		}

		if (this.activeUnit.side == 1) {
			if (this.activeUnit.action >= 0 && this.activeUnit.action <= 25) {
				this.activeUnit.mp -= getUnitValue(this.activeUnit.action,
						this.activeUnit.intel);
				this.activeUnit.skillLevels[this.activeUnit.action]++;
				// Every cast raises the skill level by one, capped at 100.
				this.activeUnit.skillLevels[this.activeUnit.action] = (short) min(
						this.activeUnit.skillLevels[this.activeUnit.action],
						100);
			} else if (activeUnit.action == 28) {
				dirty2 = true;
				this.activeUnit.mp = 0;
			}
		}

		handleTurn(2);

	}

	private void setStatusEffect(Unit target, int type, int it) {

		// A learned skill 23 blocks type 3 and a learned skill 19 blocks type 4. Both mark the
		// target with -2, the same state as a missed status.
		if (type == 3 && isLearned(target, 23)) {
			target.state = -2;
			return;
		} else if (type == 4 && isLearned(target, 19)) {
			target.state = -2;
			return;
		}

		if (target.effect[1] != -1) {
			target.effect[0] = (byte) type;
			target.effect[1] = (byte) it;
		}

	}

	/**
	 * Applies and clears pending hp and mp changes for every unit not in state 3. A negative
	 * pending value heals.
	 */
	private void updateUnits() {
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].state == 3) {
				continue;
			}
			enemies[i].hp -= enemies[i].pendingDamage;
			enemies[i].pendingDamage = 0;
			enemies[i].mp -= enemies[i].pendingMp;
			enemies[i].pendingMp = 0;
			if (enemies[i].hp <= 0) {
				// A knocked-out unit is set to state 6 and kept at 1 hp with 0 mp. Only the upper
				// bounds are clamped.
				enemies[i].state = 6;
				enemies[i].hp = 1;
				enemies[i].mp = 0;
			} else if (enemies[i].hp > enemies[i].maxHp) {
				enemies[i].hp = enemies[i].maxHp;
			}
			if (enemies[i].mp > enemies[i].maxMp) {
				enemies[i].mp = enemies[i].maxMp;
			}

		}

		if (this.dirty) {
			this.allies[0].hp = this.allies[0].maxHp;
			this.allies[0].state = 0;
		}
	}

	/**
	 * Uses only the first animData row matching {attacker element, defender element}. A relation
	 * of 1 gives x1.2 and -1 gives x0.8, e.g. 100 becomes 120 or 80. The result is then
	 * randomized.
	 */
	short calcDamage(int element, int element2, int pendingDamage) {

		int qing = 0;
		for (int index = 0; index < animData.length; index++) {
			if (element == animData[index][0]
					&& element2 == animData[index][1]) {
				qing = animData[index][2];
				if (qing == 1) {
					pendingDamage = (pendingDamage * 12) / 10;
				} else if (qing == -1) {
					pendingDamage = (pendingDamage * 8) / 10;
				}
				break;
			}

		}

		return randomize(pendingDamage);

	}

	short calcEnemyDamage(int i) {
		int id = 0;

		// The floor of 1 is applied before randomizing. The final max catches the case where
		// randomizing a 1 truncates to 0.
		id = randomize(max(this.activeUnit.attack + this.activeUnit.debuff[0]
				- (this.enemies[i].defense + this.enemies[i].buff[0]), 1));

		if (activeUnit.side == 1) {
			// A chance equal to the attacker's intel doubles the hit.
			if (chance(this.activeUnit.intel)) {
				id *= 2;
			}
			if (isLearned(this.activeUnit, 24)) {
				// With skill 24 the attacker stores minus 5% of the damage as its own
				// pendingDamage, e.g. 40 gives -2.
				activeUnit.pendingDamage = (short) -(id * 5 / 100);
			}

		} else {
			if (isLearned(this.enemies[activeUnit.target], 24)) {
				id = id * 95 / 100;
			}

		}

		return (short) max(id, 1);

	}

	short randomize(int id) {
		// Shifts the value by randomInt(11) - 5 percent with truncation, e.g. 200 with +3 gives
		// 206.
		return (short) ((id * (100 + randomInt(11) - 5)) / 100);
	}

	byte getGrowth(int index) {
		return this.growthTable2[index][0];
	}

	void drawRepeated(Image image, int x, int y) {
		// Draws the image in four stacked quarter-height bands above y. Each band shrinks by
		// flagD/2, and nothing is drawn once flagD exceeds a quarter of the height.
		int height = image.getHeight() >> 2;
		if (this.flagD <= height) {
			for (byte i = 1; i <= 4; i++) {
				super.graphics.setClip(0, y - i * height, 176, height
						- this.flagD / 2);
				this.graphics.drawImage(image, x, y, 1 | 0x20);
			}

			setClip();
		}
	}

	private void drawUnits() {
		int arg;
		for (int i = 0; i < this.enemies.length; i++) {

			if (this.enemies[i].state == 3
					&& this.enemies[i].side == 1) {
				// Enemies and heroes are indexed in parallel here, so heroes[i] supplies the
				// position.
				this.graphics.drawImage(this.enemies[i].frames[this.enemies[i].frames.length - 1],
						heroes[i].posX, heroes[i].posY, 1 | 0x20);

			}

			if (this.enemies[i].effect[0] != 0 && (this.enemies[i].state == 0 || this.enemies[i].state == 5)) {// 状态动画
				if ((this.mode == -70 || this.mode == -83)) {
					if (this.enemies[i].row == selected.row) {
						// Units in the acting row slide their status icon up to 30 px along their
						// side's direction, 15 px per frame.
						arg = -min(15 * this.frameCount, 30);// X坐标偏移
						this.graphics
								.drawImage(
										this.digitImages[10 + this.enemies[i].effect[0]],
										this.enemies[i].posX
												+ (arg + 9)
												* this.enemies[i].side,
										this.enemies[i].posY
												- (this.enemies[i].bounce << 1),
										1 | 0x20);
					} else {
						this.graphics
								.drawImage(
										this.digitImages[10 + this.enemies[i].effect[0]],
										this.enemies[i].posX + 9
												* this.enemies[i].side,
										this.enemies[i].posY
												- (this.enemies[i].bounce << 1),
										1 | 0x20);
					}
				} else {
					if (activeUnit != null
							&& this.enemies[i].row == activeUnit.row) {
						arg = -min(15 * this.frameCount, 30);// X坐标偏移
						this.graphics
								.drawImage(
										this.digitImages[10 + this.enemies[i].effect[0]],
										this.enemies[i].posX
												+ (arg + 9)
												* this.enemies[i].side,
										this.enemies[i].posY
												- (this.enemies[i].bounce << 1),
										1 | 0x20);
					} else {
						this.graphics
								.drawImage(
										this.digitImages[10 + this.enemies[i].effect[0]],
										this.enemies[i].posX + 9
												* this.enemies[i].side,
										this.enemies[i].posY
												- (this.enemies[i].bounce << 1),
										1 | 0x20);
					}
				}

			}

		}

	}

	void drawItemInfo(int itemId, int x, int y) {

		if (itemId > -1) {
			StringBuffer sb = new StringBuffer();
			// Ids 0..24 are equipment and list their nonzero stat changes in statNames order. A
			// negative value carries its own minus sign.
			if (itemId <= 24) {
				// 装备
				for (int index = 0; index < 5; index++) {
					if (getLevelValue(itemId, index) != 0) {

						sb.append(this.statNames[index]);// 武将属性数値
						sb.append(getLevelValue(itemId, index) > 0 ? "+" : "");
						sb.append(getLevelValue(itemId, index));
						sb.append(" ");

					}
				}
			}

			sb.append(dialogTexts[(itemId)][1]);
			drawScrollText(sb.toString(), x + 1, y);

		}

	}

	// 物品列表
	void loadItemList(int kind) {
		this.category = (byte) kind;
		this.mode = 18;
		this.itemIndex2 = 0;
		this.scrollOffset = 0;
		// Kind 0 lists ids 0..24 and kind 1 lists ids 25..43.
		byte arg1[][] = { { 0, 24 }, { 25, 43 } };
		int k = 0;
		// The first pass counts entries so frameTable is sized exactly. An item is listed when its
		// price is nonzero and itemData2[i][2] <= lastAnim.
		for (byte i = arg1[kind][0]; i <= arg1[kind][1]; i++) {
			if (itemData2[(i)][0] != 0) {
				if (itemData2[i][2] <= this.lastAnim) {
					k++;
				}
			}
		}
		this.frameTable = null;
		this.frameTable = new short[k][2];
		int j = 0;
		for (byte i = arg1[kind][0]; i <= arg1[kind][1]; i++) {
			if (this.itemData2[(i)][0] != 0) {
				if (this.itemData2[i][2] <= this.lastAnim) {
					this.frameTable[j][0] = i;
					// Each frameTable row holds {itemId, price}.
					this.frameTable[j++][1] = itemData2[(i)][0];
				}
			}
		}
		arg1 = null;
	}

	void drawShop() {
		int listIndex;
		int listY;

		drawFrame2(88, 12, 160, 150);

		this.graphics.drawImage(this.iconImages[6], 88, 42, 16 | 1);
		this.graphics.drawImage(this.iconImages[6], 88, 133, 16 | 1);

		drawCounter(50, 185, 0xffffff);

		listIndex = 0;
		listY = 24 + 23;
		int nameX = 19;
		int priceX = 117;
		super.graphics.setColor(3745824);
		super.graphics.drawString("名称", nameX + 4, listY - 23, 20);
		super.graphics.drawString("金钱", priceX, listY - 23, 20);
		super.graphics.setColor(3745824);
		for (int i = this.scrollOffset; i < this.frameTable.length; i++) {
			drawListItem(this.frameTable[i][0], nameX, listY, 4,
					this.itemIndex2 == i);
			super.graphics.drawString(String.valueOf(this.frameTable[i][1]),
					priceX, listY + 2, 20);
			listIndex++;
			if (listIndex >= 4) {
				break;
			}
			listY += 22;
		}

		drawProgressBar(149, 50, 3, 80, this.itemIndex2,
				this.frameTable.length - 1);

		super.graphics.setColor(3745824);
		// frameTable must not be empty here, because itemIndex2 indexes it directly.
		drawItemInfo(this.frameTable[this.itemIndex2][0], 156, 16);

		if (this.confirmChoice != -1) {
			this.drawSelectionPanel(50, 80, 75);
		}
		drawBottomBar(0, 204, 176);

	}

	void drawItemMenu() {
		int listY;

		drawFrame2(88, 12, 150, 150);
		this.graphics.drawImage(this.iconImages[6], 88, 42, 16 | 1);
		this.graphics.drawImage(this.iconImages[6], 88, 133, 16 | 1);
		listY = 24 + 22;
		int x = 25;

		byte index = 0;
		// Items with a count of 0 are skipped. index counts the drawn rows, up to 4.
		for (int i = this.scrollOffset; i < this.itemCounts[this.category].length; i++) {
			if (this.itemCounts[category][i] > 0) {
				setHighlightColor(i == this.itemIndex2);
				drawListItem(toIndex(category, i), x, listY +index* 23, 5, i == this.itemIndex2);

				super.graphics.drawString(
						this.itemCounts[category][i]+"", x+100, listY+index* 23,
						20);

				
				index++;
				if (index >= 4){
					break;
				}

			}
		}

		drawProgressBar(142, 50, 3, 80, this.pageIndex, this.levelIndex);
		super.graphics.setColor(3745824);

		if (getCount(toIndex(category, this.itemIndex2)) > 0) {

			drawItemInfo(toIndex(category, this.itemIndex2), 156, 34);

		}
		if (this.confirmChoice != -1) {

			// While confirming, the hero cards are drawn so a target can be chosen.
			applyPendingDamage();

		}

	}

	void drawSellMenu() {
		
		drawFrame2(88, 12, 170, 150);
		this.graphics.drawImage(this.iconImages[6], 88, 42, 16 | 1);
		this.graphics.drawImage(this.iconImages[6], 88, 133, 16 | 1);
		 		
		drawCounter(50, 185, 0xffffff); 
		
		int rowIndex2 = 0;
		
		int rowY=23;
		int nameX = 12;
		int priceX= 102;int qtyX =133;
		super.graphics.setColor(3745824);
		super.graphics.drawString("名称", nameX+28, rowY, 20);
		super.graphics.drawString("价格", priceX-7, rowY, 20);
		super.graphics.drawString("数量", qtyX-3, rowY, 20);
		
		rowY=45;

		for (int i = this.scrollOffset; i < itemCounts[category].length; i++) {
			if (itemCounts[category][i] > 0) {
				int item = toIndex(category, i);
		 
				drawListItem(item, nameX, rowY, 7, this.itemIndex2==i);
				
				super.graphics.drawString(""+getPrice(item), priceX, rowY+22-4, 4 | 0x20);
				super.graphics.drawString(itemCounts[category][i]+"", qtyX, rowY +22-4, 4 | 0x20);
								
				rowIndex2++;
				rowY+=22;
				if (rowIndex2 >= 4)
					break;
			}
		}
		 
		
		drawProgressBar(155, 50, 3, 80, this.pageIndex, this.levelIndex);
		super.graphics.setColor(3745824);
		if (getCount(toIndex(category, this.itemIndex2))>0) {

			drawItemInfo(toIndex(category, this.itemIndex2), 156, 16);

		}
		if (this.confirmChoice != -1) {
			this.drawSelectionPanel(40, 80, 75);
		}
		drawBottomBar(0, 204, 176);

	}

	// 武将板
	void drawUnitCard(int x, int y, Unit hero, boolean selected) {
		int w = 116;
		int h = 43;

		super.graphics.setColor(12426099);
		super.graphics.fillRect(x, y, w, h);

		super.graphics.setColor(0);
		super.graphics.drawRect(x, y, w, h);

		super.graphics.setColor(7164476);
		super.graphics.drawRect(x + 1, y + 1, w - 2, h - 2);

		if (selected) {
			super.graphics.drawImage(this.iconImages[7], x + 7, y + 5, 20);
		}
		// 头像
		super.graphics.drawImage(this.bigHeadImages[hero.kind][1], x + 15,
				y + 2, 20);

		if (selected) {
			super.graphics.drawImage(this.bigHeadImages[hero.kind][2],
					x + 9 + 5, y + 1, 20);
		}

		int x1 = x + 75;
		int x2 = x1 + 24;// 体力最大位置
		int x3 = x + 56;// 条x坐标
		int x4 = y + 10;
		int x5 = y + 25;
		drawNumber(hero.hp, x1, x4);
		drawNumber(hero.maxHp, x2, x4);
		drawNumber(hero.mp, x1, x5);
		drawNumber(hero.maxMp, x2, x5);

		super.graphics.drawImage(this.digitImages[17], x1 - 1, x4, 20);
		super.graphics.drawImage(this.digitImages[17], x1 - 1, x5, 20);

		this.drawBar(x3, x4 + 10, hero.hp, hero.maxHp, 0, 40);
		this.drawBar(x3, x5 + 10, hero.mp, hero.maxMp, 1, 40);

	}

	// 应用 hp、mp损耗
	void applyPendingDamage() {

		limitB = 20;
		limitA = 35;
		columnX = 46;
		for (int i = 0; i < heroes.length; i++) {
			drawUnitCard(30, 35 + i * 43, heroes[i],
					selected.faceId == heroes[i].faceId);
		}

		// The change is spread over frames. Frames up to 3 each apply a quarter of what remains,
		// and frame 4 applies the rest. For example, 100 goes 25, 18, 14, 10, then 33.
		if (this.selected.pendingDamage != 0) {
			if (this.frameCount <= 3) {
				this.cursorX = this.selected.pendingDamage / 4;
				this.selected.pendingDamage -= this.cursorX;
				this.selected.hp -= this.cursorX;
			} else if (this.frameCount == 4) {
				this.selected.hp -= this.selected.pendingDamage;
				this.selected.pendingDamage = 0;
			}
			this.selected.hp = (short) min(this.selected.hp,
					this.selected.maxHp);
		}

		if (this.selected.pendingMp != 0) {
			if (this.frameCount <= 3) {
				this.cursorY = this.selected.pendingMp / 4;
				this.selected.pendingMp -= this.cursorY;
				this.selected.mp -= this.cursorY;
			} else if (this.frameCount == 4) {
				this.selected.mp -= this.selected.pendingMp;
				this.selected.pendingMp = 0;
			}

			this.selected.mp = (short) min(this.selected.mp, this.selected.maxMp);
		}

	}

	void handleKey() {
		if (this.confirmChoice == -1) {
			// 53 is KEY_NUM5, which confirms alongside -6.
			if (keyCode == 53 || keyCode == -6) {
				// Ids below 42 are usable, 43 starts a new game, and 42 only shows a message.
				if (toIndex(1, this.itemIndex2) < 42) {
					if (this.itemCounts[1][this.itemIndex2] > 0) {// 数量
						// In battle the item is assigned to the selected unit and consumed at
						// once. Outside battle a target is chosen first.
						if (battleFlag == 1) {
							selected.itemId = (byte) toIndex(1, this.itemIndex2);
							addItemCount(toIndex(1, this.itemIndex2), -1);
							chooseAction2();

						} else {
							this.confirmChoice = 1;
						}

					}

				} else if (toIndex(1, this.itemIndex2) == 43) {
					startNewGame(battleFlag);
				} else {
					showMessage("任务物品", 0);
				}

			} else if (keyCode == -7) {
				if(battleFlag==1){
					mode = -70;
					startFlash();
					}else{
				openItemMenu();
					}
			
			} else {

				moveSelection();

			}

		} else {
				if (keyCode == 53 || keyCode == -6) {

					if (this.useItem(toIndex(1, this.itemIndex2),
							this.selected)) {
						this.addItemCount(toIndex(1, this.itemIndex2), -1);
						if (this.itemCounts[1][this.itemIndex2] <= 0) {
							// When the last item is used up, return to the category list.
							selectCategory(1);// 数量为0返回
						}
					}
						

			} else if (keyCode == -7) {
				this.confirmChoice = -1;
			} else {
				shiftActiveUnit(keyCode, 1);
			}

		}

	}
}
