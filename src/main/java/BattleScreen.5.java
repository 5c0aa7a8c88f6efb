import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turn-based battle screen: party panel, menu panel, skill list, items
 * and the battle messages.
 */
public final class BattleScreen extends BaseCanvas implements GameConstants, Runnable {

    /** Current top-level state. */
    byte state = 1;
    /** Frame counter of the current state. */
    short detailParams;
    int hpPercent;
    int skillListX;
    int X;
    int msgY;
    int limitA;
    int limitB;
    StringBuffer stringBuffer;
    /** Battle background scene. */
    GameScene background;
    byte battleFlag = 0;
    int idleTimer;
    byte flagE;
    int coins;
    public Unit[] characters = new Unit[3];
    public Unit[] enemies;

    /** Present allies which are in the fight. */
    public Unit[] heroes;
    public Unit[] behindAllies;
    public Unit actingUnit;
    Unit selectedCharacter;
    Unit leader;
    byte[][] attackPlan;
    byte currentRound = 0;
    Image[] experienceProgressImage;
    Image[] backgroundImages;
    Image[] iconStripImage;
    Image[] imageWayBg;
    Image[] xFingerImage;
    /** Cursor image. */
    Image x_cursorImage;
    Image[][] headAvatarImage = new Image[3][3];
    String[] menuTxt;
    String[][] itemNames;
    short[][] itemData2;
    short[][] growthTable;
    byte[][] itemCounts;
    /** Battle cursor. */
    Cursor battleCursor = new Cursor(3, 2, true, true);
    boolean dirty2 = false;
    boolean[][] itemSubmitedFlag;
    /** Color pairs of the bars. */
    int[][] com = {{14498863, 12397601}, {3133405, 1741226}};
    int damageSum = 0;
    int baseOffset = 0;
    short[][] xx;
    byte bannerTimer;
    String[] mapNames;
    byte messageTimer;
    String x_labelTxt;
    String x_hintTxt;
    String x_input;
    String[][] string;
    String[] attrNames;
    int x_selectedItemListIndex = 0;

    private Image loadMonsterImage(int id) {
        return loadImageFromPath("/pic/monster/" + id + ".png");
    }

    private void initSlotOffsets() {
        experienceProgressImage = null;
        experienceProgressImage = loadImages(11, new short[]{0,153,424,690,948,1305,1607,1834,2002,2312,2619,2781,2942,3367,3674,4000,4281,4545,4746,4952,5162,5393,
        		5587,6066,6506,6937,7298,7740,8109,8380,8750,9092,9470,9767,9934,10131,10358,10883,11344,11864,12317,12673,13003,14063,15131});
    }

    private void initBarOffsets() {
        xFingerImage = null;
        xFingerImage = loadImages(13, new short[]{0,230,469,758,991,1225,1495,1747,2057,2336,2633,2956,3258,3581,3996,4289,4557,5068,5360,5651,5972,6297,6588,
        		6876,7200,7672,7949,8229,8514,8794,9047,9308,9579,9866,10171,10429,10723,11037,11365,11677,12002,12318,12639,12905,13191,13466,13722,13992,14277});
    }

    /** Load the interface icons and the cursor image. */
    void loadUiImages() {
        iconStripImage = new Image[17];
        for (int i = 1; i < 12; i++) {
        	iconStripImage[i] = loadImageFromPath("/pic/interface1/" + i + ".png");
        }
        x_cursorImage = loadImageFromPath("/pic/interface1/16.png");
    }

    void initIconOffsets() {
        imageWayBg = new Image[19];
        imageWayBg = loadImages(12, new short[]{0,153,300,456,609,761,917,1071,1224,1377,1533,1656,1832,2038,2226,2428,2641,2896,3073,3254});
    }

    /**
     * Draw a two-pixel bar at (x, y) of the given length, filled by
     * value / max.  type selects the color pair in com.
     */
    void drawBar(int x, int y, int value, int max, int type, int length) {
        // Filled length scales by value / max, e.g. value 30, max 120, length 40 gives cur 10.
        // Integer multiply comes first so small ratios are not rounded to zero early.
        int cur = value * length / max;
        super.graphics.setColor(0x563717);
        // Background runs from x - 1 to x + length + 1 and from y - 1 to y + 2, framing both
        // colour lines by one pixel.
        super.graphics.fillRect(x - 1, y - 1, length + 3, 4);
        super.graphics.setColor(com[type][0]);
        super.graphics.drawLine(x, y, x + cur, y);
        super.graphics.setColor(com[type][1]);
        super.graphics.drawLine(x, y + 1, x + cur, y + 1);
    }

    /** Same bar with a thinner background. */
    void drawThinBar(int x, int y, int value, int max, int type, int length) {
        int cur = value * length / max;
        super.graphics.setColor(0x563717);
        // Only two pixels tall starting at y, so unlike drawBar there is no border above or below
        // the lines.
        super.graphics.fillRect(x - 1, y, length + 3, 2);
        super.graphics.setColor(com[type][0]);
        super.graphics.drawLine(x, y, x + cur, y);
        super.graphics.setColor(com[type][1]);
        super.graphics.drawLine(x, y + 1, x + cur, y + 1);
    }

    /**
     * Draw the menu panel with the selected character's name and the six
     * menu buttons; disabled entries are drawn grey.
     */
    private void drawMenuPanel(int col, int row) {
        drawFrame2(88, 40, 80, 80);
        super.graphics.setColor(0x392820);
        super.graphics.drawString(selectedCharacter.name, 88, 48,
                Graphics.HCENTER | Graphics.TOP);
        int ato = 70;
        X = ato;
        // Six buttons in three columns of 18 pixels and two rows of 22 pixels. Label index is c +
        // r2 * 3, and itemSubmitedFlag is indexed [row][col].
        for (byte c = 0; c < 3; c++) {
            for (byte r2 = 0; r2 < 2; r2++) {
                if (itemSubmitedFlag[r2][c] == false) {
                    super.graphics.setColor(0x636363);
                } else {
                    super.graphics.setColor(0x0);
                }
                drawButton(menuTxt[c + r2 * 3], ato + c * 18, X + 2 + r2 * 22, 1,
                        row == r2 && col == c);
            }
        }
        // The same strip image is clipped to each half of the screen. The left half shows its left
        // end from x 58 and the right half shows its right end ending at x 118, so the two ends
        // meet at the centre.
        super.graphics.setClip(0, 0, 88, 204);
        super.graphics.drawImage(iconStripImage[6], 58, 65, Graphics.TOP
                | Graphics.LEFT);
        super.graphics.setClip(88, 0, 88, 204);
        super.graphics.drawImage(iconStripImage[6], 118, 65, Graphics.RIGHT
                | Graphics.TOP);
        // Clip is restored before anything else is drawn.
        setClip();
    }

    /** Draws a party member's portrait with HP and MP numbers and bars. */
    private void drawCharacterCard(int i, int b3, boolean selected) {
        byte[] scale = { 55, 58, 55 };
        int left = b3 + 3;
        int top = 162;
        super.graphics.drawImage(headAvatarImage[i][0], b3, 204, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.drawImage(headAvatarImage[i][1], left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
        if (selected) {
            super.graphics.drawImage(headAvatarImage[i][2], left, top, Graphics.TOP | Graphics.LEFT);
        }
        // The middle card (index 1) is 3 pixels wider and its numbers sit 2 pixels higher. For
        // example, b3 = 43 gives HP at x 101, max HP at 125 and bars at 83.
        int j = left + scale[i];
        int k = j + 24;
        int xx = j - 18;
        int hpY = 169 + 4;
        int mpY = hpY + 14;
        if (i != 1) {
            hpY += 2;
            mpY += 2;
        }
        drawNumber(characters[i].hp, j, hpY);
        drawNumber(characters[i].maxHp, k, hpY);
        drawNumber(characters[i].mp, j, mpY);
        drawNumber(characters[i].maxMp, k, mpY);
        drawBar(xx, hpY + 9, characters[i].hp, characters[i].maxHp, 0, 40);
        drawBar(xx, mpY + 9, characters[i].mp, characters[i].maxMp, 1, 40);
    }


    private int getNextIndex(int index, int dir) {
        int cur = characters[index].partyIndex;
        // Adding heroes.length before the modulo keeps a step of -1 from index 0 non-negative,
        // e.g. 3 heroes: (0 - 1 + 3) % 3 = 2. Wraps around the present allies, not all three
        // characters.
        cur = (cur + dir + heroes.length) % heroes.length;
        return heroes[cur].characterIndex;
    }

    private void drawPartyRow() {
        resetTranslate();
        if (heroes.length == 1) {
            super.graphics.setColor(0xa87840);
            super.graphics.fillRect(0, 161, 176, 43);
            super.graphics.setColor(0xd8b8a0);
            super.graphics.drawRect(1, 161 + 1, 174, 41);
            super.graphics.drawRect(42, 161 + 1, 92, 41);
            //Determine whether to flash
            if (state == -70 && detailParams >= 0 && detailParams % 4 < 2
                    || detailParams >= 14) {
                drawCharacterCard(1, 42 + 1, true);
            } else {
                drawCharacterCard(1, 42 + 1, false);
            }
        } else {
            // For the first 10 frames the row slides 9 pixels per frame, up to 81. After that
            // baseOffset takes the leader's index and the row stands still.
            if (detailParams < 10) {
                // Slide the row toward the newly selected character
                int diff = leader.characterIndex - baseOffset;
                int dir = 0;
                // With three slots a difference of -2 or 2 is a wrap-around step, so it slides the
                // opposite way to -1 or 1.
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
                damageSum = dir * detailParams * 9;
            } else {
                damageSum = 0;
                baseOffset = leader.characterIndex;
            }
            byte[] xa = { 85, 91, 85 };
            int indexA = getNextIndex(baseOffset, -1);
            // Starts one card left of the base so the row is covered during a slide. Without
            // sliding, a previous card of width 85 puts the first card at x = -85.
            int x = -xa[indexA] + damageSum;
            // Cards are drawn left to right, wrapping through the party, until the next x passes
            // the 176-pixel screen width.
            do {
                //Determine whether to flash
                if (state == -70 && indexA == leader.characterIndex
                        && (((detailParams >= 10) && ((detailParams % 2) < 1)) || (detailParams >= 14))) {
                    drawCharacterCard(indexA, x, true);
                } else {
                    drawCharacterCard(indexA, x, false);
                }
                x += xa[indexA];
                indexA = getNextIndex(indexA, 1);
            } while (x < 176);
        }
    }


    void toRing(int type) {
        battleFlag = (byte)type;
        state = -80;
        this.selectedCharacter.startAction();
    }

    void chooseAction2() {
        state = -83;
        int result = getActionType(this.selectedCharacter.actionType);
        switch (result) {
        case -2:
        	this.selectedCharacter.target = -2;
        	break;
        case -1:
        	this.selectedCharacter.target = -1;
        	break;
        case 0:
        	this.selectedCharacter.target = FormationTarget2();
        	break;
        case 1:
        	this.selectedCharacter.target = this.selectedCharacter.skillTarget;
        	break;
        default:
        	break;
        }
    }

    /** Skill list panel of the selected character. */
    public void drawSkillList2() {
        drawFrame2(88, 12, 140, 150);
        super.graphics.drawImage(iconStripImage[6], 88, 42, Graphics.TOP|Graphics.HCENTER);
        super.graphics.drawImage(iconStripImage[6], 88, 133, Graphics.TOP
                | Graphics.HCENTER);
        int offsetA = 20;
        for (byte x2 = 0; x2 < 6; x2++) {
            drawRoundBox(30 + x2* offsetA,22, 17, x2 == this.selectedCharacter.skillTab);
            setHighlightColor(x2 == this.selectedCharacter.skillTab);
            super.graphics.drawString(attrNames[x2], 31 + x2* offsetA, 23,
                    Graphics.TOP | Graphics.LEFT);
        }
        short Y2 = 48;
        // At most four skills are visible from skillScroll, 22 pixels apart starting at y 48.
        byte end = (byte) min(
                selectedCharacter.skills[selectedCharacter.skillTab].length,
                selectedCharacter.skillScroll
                        + 4);
        skillListX = 30;
        for (byte i2 = selectedCharacter.skillScroll; i2 < end; i2++) {
            int levelValue=getUnitValue(selectedCharacter.skills[selectedCharacter.skillTab][i2], this.selectedCharacter.level);
            // A skill is greyed out when its cost at the current level exceeds the character's MP.
            setHighlightColor(this.selectedCharacter.mp >= levelValue );
            drawLabel(string[this.selectedCharacter.skills[selectedCharacter.skillTab][i2]][0], skillListX+6,Y2+1, 5, (i2 == selectedCharacter.skillIndex));
            super.graphics.drawString(String.valueOf(levelValue), skillListX + 80, Y2+1, Graphics.TOP|Graphics.LEFT);
            Y2 += 22;
        }
        drawProgressBar(158-16,50,3, 80, selectedCharacter.skillIndex,
                selectedCharacter.skills[selectedCharacter.skillTab].length - 1);
        stringBuffer = new StringBuffer();
        stringBuffer.append(string[selectedCharacter.currentSkill()][1] + " 熟练"
                + selectedCharacter.proficiency[selectedCharacter.currentSkill()]);
        super.graphics.drawString(stringBuffer.toString(), 88, 151,Graphics.BOTTOM | Graphics.HCENTER);
    }


    void resetState() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].endBattle();
            // Return a held item to the bag
            if (heroes[i].heldItem != -1)
            {
            	addItemCount(heroes[i].heldItem, 1);
            }
            heroes[i].heldItem = -1;
            heroes[i].clearBattleState();
        }
    dirty2=false;
    xx = null;
    behindAllies = null;
    actingUnit = null;
    leader = null;
    selectedCharacter = null;
    enemies = null;
    backgroundImages = null;
    headAvatarImage = null;
    updateParty();
    releaseBattleImages();
    }

    public void onEnter() {
        initUnits2();
        loadUnlockFlags();
        // Progress images are kept after the first load and not reloaded on later entries.
        if (experienceProgressImage == null)
            initSlotOffsets();
    }


    void updateCharacters() {
        for (int i = 0; i < characters.length; i++)
        {
            characters[i].tick();
        }
    }

    /** Look up an item's price in the item table. */
    short getPrice(int itemId) {
        return itemData2[itemId][1];
    }

    byte grantItem(int id, int count) {
        byte flag;
        // Id 47 never enters the bag. Each unit adds 100 coins, e.g. count 3 gives 300.
        if (id == 47) {
            coins += 100 * count;
            flag = 1;
            showMessage("获得铜钱 " + (100 * count) + "文", 0);
            return flag;
        }
        flag=addItemCount(id, count);
        // Only a successful add shows a message, and a count of 0 shows none. The returned -1
        // means the stack hit the cap.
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
        if (id < 0) {
            return "";
        }
        return itemNames[id][0];
    }

    /** Look up the stored count of an item id. */
    int getCount(int category) {
        if (category < 25) {
            return itemCounts[0][category];
        } else {
            return itemCounts[1][category - 25];
        }
    }

    int toIndex(int type, int index) {
        if (type == 0) {
            return index;
        } else {
            return 25 + index;
        }
    }

    /** Look up a cell of the growth table; 0 for a negative id. */
    int getLevelValue(int id, int level) {
        if (id < 0) {
            return 0;
        } else {
            return growthTable[id][level];
        }
    }

    /** Group of an item id: 0 to 3 for ids 0-24, otherwise 10. */
    int getRankGroup(int id) {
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
        // itemCounts[1][5]. getCount and toIndex use the same split.
        if (id < 25) {
            itemType = 0;
            index2 = id;
        } else {
            itemType = 1;
            index2 = id - 25;
        }
        // The count is added first and then capped at 99, so a partly fitting add keeps 99 and
        // still reports -1.
        itemCounts[itemType][index2] += add;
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
        // detailParams is touched.
        case 25:
        	result=restoreHp(50, 0,  target);
        	break;
         case 26:
        	result=restoreHp(250, 0,  target);
        	break;
        case 27:
        	result=restoreHp(500, 0,  target);
        	break;
        case 28:
        	result=restoreHp(20, 2,  target);
        	break;
        case 29:
        	result=restoreHp(100, 1,  target);
        	break;
        case 30: {
                // Both restores run before the result is combined, so MP is still restored when HP
                // is already full.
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
        case 35:
        	// Only status 4 is cleared here. Id 36 clears any status.
        	if (target.status[0] == 4) {
        		target.status[1] = 0;
        		target.status[0] = 0;
        	}
        	break;
        case 36: {
        	target.status[0] = 0;//Clear status
            target.status[1] = 0;//Clear rounds
            break;
         }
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
        // While battleFlag is 1 the frame counter keeps running.
        if (battleFlag != 1)
        {
            detailParams = 0;
        }
        return result;
    }

    private boolean restoreMp(int i, int type, Unit target) {
        // Flat and percentage restores fail on a full bar. Type 2 raises the maximum and never
        // fails.
        if (type == 0 || type == 1) {
            if (target.mp >= target.maxMp) {
                return false;
            }
        }
        if (type == 0) {
            // 直接加到MP
            target.mpChange = (short) -i;
        } else if (type == 1) {
            // 加上百分比
            target.mpChange =(short)-(target.maxMp * i / 100);
        } else if (type == 2) {
            // 加到MP上限
            target.maxMp += i;
        }
        target.mp = (short) min(target.mp, target.maxMp);
        return true;
    }

    private boolean restoreHp(int i, int type, Unit target) {
        if (type == 0 || type == 1) {
            if (target.hp >= target.maxHp) {
                return false;
            }
        }
        if (type == 0) {
            // 直接加到HP
        	target.hpChange = (short) -i;
        } else if (type == 1) {
            // 加上百分比
        	target.hpChange = (short)-(target.maxHp * i / 100);
        } else if (type == 2) {
            // 加到HP上限
        	target.maxHp += i;
        }
        // A unit with HP left has its action state reset to 0. A unit at 0 HP keeps its state.
        if (target.hp > 0) {
            target.actionState = 0;
        }
        target.hp = (short) min(target.hp, target.maxHp);
        return true;
    }

    private void setBuff(int i, int currentRound, Unit target) {
        target.buff[0] = (byte)i;
        target.buff[1] = (byte)currentRound;
    }

    //Reset data for the battle
    void resetBattle() {
        background.mode = 15;
        this.state = -30;
        this.flagE = 1;
        this.detailParams = 0;
        battleCursor.reset();
    }

    void endTurn() {
        setEnemyState(0);
        if (actingUnit.side == 1) {
            actingUnit.actionState = 1;
            int result = getActionType(actingUnit.actionType);
            switch (result) {
               case -2:
            	   setFoeState(4);
                 break;
                case -1:
                	setAllyState(5);
                  break;
               case 0:
            	   // When the target is already down (state 3), the first enemy of another side
            	   // that is not down becomes the target instead.
            	   if (enemies[actingUnit.target].actionState == 3) {
            		   // Target is down: pick the first other one that is not
            		   for (int i = 0; i < enemies.length; i++) {
            			   if (enemies[i].actionState != 3 && actingUnit.side != enemies[i].side) {
            				   enemies[i].actionState = 5;
            				   break;
            			   }
            		   }
            	   }
            	   else {
            		   enemies[actingUnit.target].actionState = 5;
            	   }
            	   break;
               case 1:
            	   enemies[actingUnit.target].actionState = 4;
            	   break;
               default:
            	   break;
              }
        } else {
            handleTurn(1);
        }
		// Draw list, action choice and turn run happen in this order before the counters reset and
		// state 7 begins.
		buildDrawList();
		chooseAction();
		runBattleTurn();
        x_selectedItemListIndex = 0;
        detailParams = 0;
        state = 7;
    }

    int getFirstCode() {
        return attackPlan[0][0];
    }

    boolean isPhase(int phase) {
        return currentRound == phase;
    }

    public void updateBanner()
    {
    // A bannerTimer of 0 means no banner. Any positive value counts up once per call.
    if(bannerTimer>0)
    {
        // The banner stays put for 19 frames, then moves up 4 pixels per frame: 0 at 20, -16 at
        // 24. At 25 it stops.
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
    void drawBanner(int fade,int offsetY){
        // Panel width is the map name plus 7 pixels of padding on each side.
        drawPanel(fade, offsetY,(7*2 + super.font.stringWidth(mapNames[background.mapId])), 24,  1);
        super.graphics.setColor(0x392820);
        if(mapNames!=null)
        super.graphics.drawString(mapNames[background.mapId],fade+7,offsetY+4,Graphics.LEFT|Graphics.TOP);
    }
    //Message panel in the middle of the screen, one or two lines
    void drawLongMessage(String message){
        hpPercent=0;
        msgY=36*2;
        this.limitA=0;//Width
        this.limitB=0;
        // Text wider than 172 pixels gets a full-width 42-pixel panel and is split after the ninth
        // character into two lines.
        if(super.font.stringWidth(message)>172){
            hpPercent=0;
            this.limitA=176;
            this.limitB=42;
        }else
        {
            // A narrower message is centred. For example, width 100 gives x 31 and panel width
            // 113.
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
    void drawShortMessage(String message){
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

    //Text scrolling to the left between the margins k
    void drawScrollText(String s, int y, int k) {
        this.idleTimer -= 4;
        // The text moves 4 pixels left per call and restarts at x 88 once it has fully left the
        // screen.
        if (this.idleTimer + super.font.stringWidth(s) < 0) {
            this.idleTimer = 88;
        }
        // Clip leaves a margin of k on both sides, e.g. k 10 gives x 10 with width 156.
        super.graphics.clipRect(k, 0, 176 - (k << 1), 204);
        super.graphics.drawString(s, this.idleTimer, y, Graphics.BOTTOM | Graphics.LEFT);
        setClip();
    }

    //Draws the current message until its timer runs out
    void updateMessage() {
        // Every message starts at timer 3. Labels stay until 25 (22 frames), hints and input text
        // until 15 (12 frames).
        if (messageTimer > 0) {
            messageTimer++;
            int offsetY = 62;
            // A label takes precedence over a hint, and a hint over input text.
            if (x_labelTxt != null) {
                drawPanel(0, 94 + offsetY, 176, 52, 0);
                if (x_labelTxt.length() <= 9) {
                    super.graphics.drawString(x_labelTxt, 6, 99 + offsetY, Graphics.LEFT | Graphics.TOP);
                } else {
                    super.graphics.drawString(x_labelTxt.substring(0, 9), 6, 99 + offsetY, Graphics.LEFT | Graphics.TOP);
                    super.graphics.drawString(x_labelTxt.substring(9, x_labelTxt.length()), 6, 99 + offsetY + 22, Graphics.LEFT | Graphics.TOP);
                }
                if (messageTimer >= 25) {
                    messageTimer = 0;
                }
            } else if (x_hintTxt != null) {
                drawLongMessage(x_hintTxt);
                if (messageTimer >= 15) {
                    messageTimer = 0;
                }
            } else if (x_input != null) {
                drawShortMessage(x_input);
                if (messageTimer >= 15) {
                    messageTimer = 0;
                }
            }
        }
    }

    void showMessage(String message, int type) {
        // Only the label and hint are cleared here. x_input stays set but is drawn only when
        // neither of the others is.
        messageTimer = 3;
        x_hintTxt = null;
        x_labelTxt = null;
        if (type == 0) {
            x_hintTxt = message;
        } else if (type == 1) {
            x_labelTxt = message;
        } else {
            x_input = message;
        }
    }


    String getSkillName(byte index) {
        return string[index][0];
    }


    byte[] loadData(int resourceId, int len)  {
        // Buffer is 100 bytes longer than len. If opening or reading fails, the zero-filled buffer
        // is still returned.
        byte[] dat=new byte[len+100];
        try{DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/"+resourceId+".dat"));
        dis.read(dat);
        }catch (Exception e)
        {e.printStackTrace();}
        return dat;
    }
}
