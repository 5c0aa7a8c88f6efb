import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas implements GameConstants,
       Runnable {
    public static AudioPlayer soundPlayer = new AudioPlayer();

    byte mode = 1;

    public static int keyCode;
    short frameCount;
    byte animTick;
    int sleepDelay;
    int hpPercent;
    int columnX;
    int msgY;
    int countA;
    int limitB;
    boolean dirty3   = false;
    GameScene background;
    byte   battleFlag = 0;
    byte   category;
    byte   autoFlag;
    byte   flagD;
    byte   flagE;
    int    coins;
    public Unit [] party = new Unit[3];
    public Unit[]  enemies;
    public Unit[]  heroes;
    public Unit[]  allies;
    public Unit    activeUnit;
    Unit    selected;
    Unit    leader;
    byte   roundCount = 0;
    Image[] cachedImages;
    Image[] iconImages;
    Image[] digitImages;
    Image[] barSprites;
    String[] menuLabels;
    String[] labels = { "\u547d", "\u5fc3", "\u653b", "\u9632", "\u901f" };

    /**
     * Maps a category to its row in itemData and its image in cachedImages.
     */
    final byte[] indexMap = { 0, 1, 2, 3, 10, 11, 12, 4, 5, 6, 7, 8, 9 };
    byte   confirmChoice = -1;
    Cursor        battleCursor = new Cursor(3, 2, true, true);
    Cursor        itemPanel = new Cursor(1, 7, true, true);
    Cursor        skillMenu = new Cursor(1, 4, true, true);
    Cursor        shopCursor = new Cursor(1, 3, true, true);
    String [][] itemData;
    Image        backgroundImage;
    String[] attrNames;

    private byte flashFrames = -1;

    int actionIndex = 0;
    int count       = 1;
    byte[][][][] animFrames;
    byte[][][][] alphaFrames;
    short [][] drawQueue;
    GameImage gameImageWrapper;

    public void tick() {
        switch (mode) {
        case -11:
            if (frameCount >= 4) {
                returnToTitle();
            }
            break;
        case 50:
            // credits: scroll the picture upwards every second frame
            if (frameCount % 2 == 0) {
                msgY--;
                msgY = clampMin(msgY, 97);
                gameImageWrapper.setPercent(hpPercent);
            }
            // Acts as a soft-key press 20 frames after the last credit line has left.
            if (frameCount > 224) {
                keyPressed( -6);
            }
            break;
        case -10:
            background.updateFrame();
            break;
        case 100:
            if (frameCount == 1) {
                shutdownGame();
                frameCount = 0;
                returnToTitle();
            }
            break;
        case 5:
            // Equality, not >=, so nextTurn() runs once per stay in mode 5.
            if (frameCount == 2) {
                nextTurn();
            }
            break;
        case -30:

            if (flagE == 1) {
                // Moving flagE on to 2 at once means the sound and the LoaderThread start only
                // once per transition, not on every tick.
                flagE = 2;
                // autoFlag -1 (set by disableAuto) picks sound 2; any other value picks sound 3.
                if (autoFlag == -1) {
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
        super.graphics.fillRect(0, 0, 176, 204);
    }

    void drawSavePrompt() {
        int top = 22;
        limitB = 20;
        drawFrame2(88, top, 120, 175);
        super.graphics.setColor(0x392820);
        for (int i = 0; i < menuLabels.length; i++) {
            drawButton(menuLabels[i], 88, top + 20 + i * limitB, 4,
                       i == itemPanel.row);
        }
        drawHud();

        // Any value other than -1 shows the yes/no box. 0 highlights the first button and 1 the
        // second.
        if (confirmChoice != -1) {
            int x = 32;
            int y = 0x78;
            int btnY = y + 30;
            drawPanel(x, y, 108, 55, 0);
            super.graphics.drawString("\u8981\u8bfb\u53d6\u5417\uff1f",
                             + x + 8, y + 8, 0x14);
            drawButton("\u662f", x + 60, btnY, 1,
                       confirmChoice == 0);
            drawButton("\u5426", x + 90, btnY, 1,
                       confirmChoice == 1);
        }
    }

    private void setHighlightColor(boolean on) {
        if (on) {
            super.graphics.setColor(0);
        } else {
            super.graphics.setColor(0x442211);
        }
    }

    void drawCounter(int x, int y, int color) {
        // 0x14 is TOP | LEFT. The coin total goes 22 px right of the icon.
        super.graphics.drawImage(digitImages[16], x, y, 0x14);
        super.graphics.setColor(color);
        super.graphics.drawString(String.valueOf(coins), x + 22,
                                  y - 1, 0x14);
    }

    void drawStats() {
        int labelX = 90;
        int valueX = 110;
        int startY = 0x5;
        int rowH = 18;
        super.graphics.setColor(0x392820);
        // Five label rows 18 px apart. The HP and MP bars sit 16 px under their values.
        for (int i = 0; i < 5; i++) {
            super.graphics.drawString(labels[i], labelX, startY + rowH * i,
                                      4 | 0x10);
        }
        super.graphics.drawString(String.valueOf(selected.hp), valueX,
                                  startY, 4 | 0x10);
        super.graphics.drawString(String.valueOf(selected.mp), valueX,
                                  startY + rowH, 4 | 0x10);
        super.graphics.drawString(String.valueOf(selected.attack), valueX,
                                  startY + rowH * 2, 4 | 0x10);
        super.graphics.drawString(String.valueOf(selected.defense),
                                  valueX,
                                  startY + rowH * 3, 4 | 0x10);
        super.graphics.drawString(String.valueOf(selected.speed),
                                  valueX,
                                  startY + rowH * 4, 4 | 0x10);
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
        drawSkillList();
        for (int i = 0; i < 3; i++) {
            drawButton(menuLabels[i], 27, 103 + i * 29, 2,
                       shopCursor.row == i);
        }
        drawBottomBar(0, 204, 176);
    }

    private void drawHeroInfo() {
        // The arrows appear only when there is more than one hero.
        if (heroes.length > 1) {
            drawSymmetricPair(44, 0x1e, 20);
        }

        super.graphics.setColor(0xad8b62);
        super.graphics.drawString(attrNames[selected.attribute], 73,
                                   22, 0x20 | 1);
        super.graphics.setColor(0x392820);

        super.graphics.drawImage(selected.frames[0], 44,
                                   0x3a, 0x20 | 1);
        super.graphics.drawString(selected.name, 6,
                                   75,
                                   0x20 | 4);
        // drawn again one pixel off as a shadow
        super.graphics.drawString(attrNames[selected.attribute],
                                  74,
                                  23, 0x20 | 1);
        super.graphics.drawString(selected.level +
                                  "\u7ea7",
                                  82,
                                  75,
                                  0x20 | 8);

        drawCounter(8, 78, 0x392820);
        drawThinBar(10, 93, selected.exp,
                          getLevelCost(selected), 1, 70);
    }

    /**
     * The left image is anchored RIGHT | VCENTER at centerX - offset, and the mirrored one LEFT |
     * VCENTER at centerX + offset. The pair frames a gap 2 * offset wide.
     */
    private void drawSymmetricPair(int centerX, int y, int offset) {
        super.graphics.drawImage(iconImages[11],
                                  centerX - offset, y, 8 | 2);

        // mirrored copy on the right side
        super.model.drawTransformed(iconImages[11],
                          + centerX + offset,
                          + y,
                          + 4 | 2, 2);
    }

    private void drawSkillList() {
        super.graphics.setColor(0x392820);
        // limitB, columnX and countA are shared fields. Other screens overwrite them, so they are
        // set again before each use.
        limitB = 20;
        columnX = 51;
        countA = 100;
        for (int i = 0; i < 4; i++) {
            // selected.skills needs at least 4 entries. Rows go at x 71 and y 101, 121, 141, 161,
            // and the highlight shows only in mode 19.
            drawListItem(selected.skills[i],
                             + columnX + 20,
                             + countA + i * limitB + 1,
                             + 4, mode == 19 && skillMenu.row == i);

        }
        drawBottomBar(0, 204, 176);
    }

    private void drawListItem(int index, int x, int y, int align, boolean selectedFlag) {
        super.graphics.setColor(0x392820);
        drawLabel(getItemName(index),
                     x + 22, y + 2, align, selectedFlag);
        // A negative index still draws its label but no icon. A non-negative index must be inside
        // barSprites.
        if (index >= 0) {
            super.graphics.drawImage(barSprites[index], x, y, 0x14);
        }
    }

    void processInput2() {
        // 53 is the MIDP key code for the 5 key.
        if (keyCode == 53 || keyCode == -6) {
            buildEquipList(skillMenu.row);
        } else if (keyCode == -7) {
            openItemMenu();
        } else {
            // Any other key counts as activity and may switch the shown unit before the cursor
            // moves.
            resetIdleTimer();
            shiftActiveUnit(keyCode, 0);
            skillMenu.handleKey(keyCode);
        }
    }

    private void drawUnitSprite(Unit unit, int dx, int dy) {
        // dx is the frame index and dy the horizontal offset. The shadow is 6 px narrower than the
        // frame and centred under it. A 40 px frame gives a 34 px by 5 px ellipse from x - 17 to x
        // + 17, starting 3 px above the feet.
        int w = unit.frames[dx].getWidth() - 6;
        // shadow ellipse under the unit
        super.graphics.setColor(0x401129);
        super.graphics.fillArc(unit.x + dy -
                                   (w >> 1), unit.y - 3, w, 5,
                                   0, 360);
        // BOTTOM | HCENTER anchor, so unit.y is the feet line.
        super.graphics.drawImage(unit.frames[dx],
                                  unit.x + dy, unit.y, 0x20 | 1);
    }

    public void render() {
        updateShake();
        resetTranslate();
        switch (mode) {
        case -70:
            drawRetreatPhase();
            leader = selected;
            // The menu panel appears only after 14 frames of the retreat animation.
            if (frameCount > 14) {
                drawMenuPanel(battleCursor.column, battleCursor.row);
            }
            break;
        case -30: {
            // wipe transition: black stripes slide in from both sides
            int stripeStep = 8;
            limitB = 6;
            super.graphics.setColor(0);
            int speed = 25;
            int stripeY = 0;
            int stripe = 0;
            // Each pass paints a 6 px stripe growing from the left and, 6 px lower, one sliding in
            // from the right. Stripes sit 12 px apart (y = 0, 12, ... 192, so 17 pairs), and each
            // lower stripe leads the one above by 8 px.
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
            // while flagE is 3, and setting flagE to 1 lets tick() start the loader on its next
            // call.
            if (flagE == 3 && 176 - frameCount * stripeStep < 0) {
                completeTransition();
                flagE = 1;
                frameCount = 0;
            }
            break;
        }
        case -25:
            if (dirty3 && battleFlag != 1) {
                drawStatusScreen();
                dirty3 = false;
            }

            drawStatusScreen2();
            break;
        case -16:
            // category must be below indexMap.length (13). indexMap values go up to 12, so the
            // even slot idx << 1 is at most 24 and fits the 30-entry cache.
            int idx = indexMap[category];

            drawBackground();
            if (cachedImages == null) {
                cachedImages = new Image[30];
            }
            // Each image is loaded once on first view and then kept in cachedImages.
            if (cachedImages[idx << 1] == null) {
                cachedImages[idx << 1] = loadMonsterImage2(idx << 1);
            }
            int w = cachedImages[idx << 1].getWidth() + 6;
            int h = cachedImages[idx << 1].getHeight() + 6;
            // The arrow gap follows the name width and pulses by 0 to 3 px. A 4-character name
            // gives an offset of 32 + 3 + 0..3, so 35 to 38.
            drawSymmetricPair(88, 97,
                            ( (itemData[idx][0].length() * 16) / 2) + 3 +
                            frameCount % 4);
            super.graphics.drawImage(cachedImages[idx << 1],
                                      88, 0x46,
                                      0x20 | 1);
            super.graphics.setColor(0x392820);
            super.graphics.drawString(itemData[idx][0], 88,
                                      0x52, 0x10 | 1);
            super.graphics.drawString(itemData[idx][2] +
                                      "\u5c5e\u6027",
                                      88, 0x64, 0x10 | 1);
            if (menuLabels != null) {
                for (int i = 0; i < menuLabels.length; i++) {

                    super.graphics.drawString(menuLabels[i], 19, 130 + i * 18, 0x14);
                }
            }
            // category + 1 is added as numbers before the string is joined. Category 4 with 13
            // entries shows "5/13".
            super.graphics.drawString(category + 1 + "/" + itemData.length,
                                      88,
                                      0xb1, 0x10 | 1);
            drawLeftCap(0, 204, 176);
            break;
        case -11:
            super.model.setArgbColor(1345532723);
            super.graphics.fillRect(0, 0, 176, 204);
            break;
        case -10:
            background.paint(super.graphics);
            break;
        case 2:
            redraw();

            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawUnitSprite(enemies[i],
                                           enemies[i].attackFrame(),
                                            -30 * enemies[i].facing);
                    } else {
                        drawUnitSprite(enemies[i], 0, 0);
                    }
                }
            }
            drawUnits();
            drawDamageNumbers(frameCount);

            // After frame 5, units in state 6 (dying) route through mode 3 so they can blink.
            // Without any, the battle goes straight to mode 5. frameCount is reset so the next
            // mode counts from 0.
            if (frameCount > 5) {
                updateUnits();
                int dying = 0;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].state == 6) {
                        dying++;
                    }
                }
                if (dying > 0) {
                    mode = 3;
                } else {
                    mode = 5;
                }
                frameCount = 0;
                flagD = 0;
            }

            break;
        case 3:
            redraw();
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawUnitSprite(enemies[i],
                                           enemies[i].attackFrame(),
                                            -30 * enemies[i].facing);
                    } else if (enemies[i].state == 6) {
                        // dying units blink
                        if (frameCount % 2 == 0) {
                            drawUnitSprite(enemies[i], 0, 0);
                        }
                    } else {
                        drawUnitSprite(enemies[i], 0, 0);
                    }
                }
            }
            drawUnits();
            // After the blink, dying units become state 3, which every draw loop skips.
            if (frameCount > 6) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].state == 6) {
                        enemies[i].state = 3;
                    }
                }
                frameCount = 0;
                mode = 5;
            }
            break;
        case 4:
            redraw();
            super.graphics.setColor(0xff0000);
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 3) {
                    // Units in state -1 are pushed 4 px along their facing for frames 0 and 1
                    // only.
                    if (enemies[i].state == -1) {
                        if (frameCount <= 1) {
                            drawUnitSprite(enemies[i],
                                               0,
                                               4 *
                                               enemies[i].facing);
                        } else {
                            drawUnitSprite(enemies[i], 0, 0);
                        }
                    } else if (activeUnit.slot == i) {
                        drawUnitSprite(enemies[i],
                                           enemies[i].attackFrame(),
                                            -30 * enemies[i].facing);
                    } else {
                        drawUnitSprite(enemies[i], 0, 0);
                    }
                    // For state -2 the text rises 2 px per frame above the unit's head. Mode 4
                    // then hands back to mode 2 after frame 3.
                    if (enemies[i].state == -2) {
                        super.graphics.setColor(0xffffff);
                        super.graphics.drawString("\u672a\u51fb\u4e2d",
                                                   + enemies[i].x,
                                                   + enemies[i].y -
                                                   enemies[i].height -
                                                   (frameCount << 1),
                                                   1 | 0x20);
                    }
                }
            }
            drawUnits();
            if (frameCount > 3) {
                frameCount = 0;
                mode = 2;
            }
            break;
        case 5:
            redraw();
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 3) {
                    drawUnitSprite(enemies[i], 0, 0);
                }
            }
            drawUnits();

            break;
        case 7:
            redraw();
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawMovingUnit(enemies
                                       [i]);
                    } else {
                        drawUnitSprite(enemies[i],
                                           0,
                                           0);
                    }
                }
            }
            drawUnits();
            // frameCount is not reset here. Mode -87 counts with actionIndex instead.
            if (frameCount >= activeUnit.actionFrames.length) {
                // Action 29 shows no usage message.
                if (activeUnit.action != 29) {
                    showMessage(activeUnit.name +
                                       " \u4f7f\u7528 " +
                                       getActionName(activeUnit.
                            action), 2);
                }
                mode = -87;
            }
            break;
        case 19:
            drawStatusScreen();
            drawSkillList();
            break;
        case -80:
            drawSkillList2();
            break;
        case -87:
            drawBackground2();

            updateFlash();

            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 3) {
                    if (activeUnit.slot == i) {
                        drawUnitSprite(enemies[i],
                                       enemies[i].attackFrame(),
                                       -30 * enemies[i].facing);
                    } else {
                        drawUnitSprite(enemies[i], 0, 0);
                    }
                }
            }
            drawUnits();
            drawEffects(drawQueue);
            // With count 1 and actionIndex starting at 0, this mode lasts two paints before moving
            // to mode 4.
            actionIndex++;
            if (actionIndex > count) {
                mode = 4;
                flashFrames = -1;
                frameCount = 0;
            }
            updateShake();
            drawPartyRow();
            break;
        case -83:
            redraw();
            drawTargetMarker();
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 3) {
                    if (selected.slot == i) {
                        drawUnitSprite(enemies[i], 0, -30);
                    } else {
                        drawUnitSprite(enemies[i], 0, 0);
                    }
                }
            }
            drawUnits();
            // For target type 1, the focus unit becomes the chosen target.
            if (getTargetType(selected.action) == 1) {
                leader = enemies[selected.target];
            }
            break;
        case 17:
            fillBackground(0);
            drawShop2();
            break;
        case 18:
            fillBackground(0);
            drawItemMenu2();
            break;
        case -15:
            animTick++;
            // The splash advances by itself after 60 frames, as if 5 were pressed.
            if (frameCount > 60) {
                keyPressed(53);
            }
            drawSplash();
            break;
        case 20:
            drawEquipScreen();
            break;
        case 50:
            // This mode is skipped when no Graphics is attached yet.
            if (super.graphics == null) {
                return;
            }
            int top = 97;
            // Maps the credits picture height onto a percentage. msgY 180 gives 100, msgY 97 gives
            // 0, msgY 138 gives 4100 / 83 = 49. The result then goes through clampMin with 10.
            hpPercent = (msgY - top) * 100 / (180 - top);
            hpPercent = clampMin(hpPercent, 10);
            super.graphics.drawImage(backgroundImage, 0, 0, 0x14);
            gameImageWrapper.draw(super.graphics,
                             84 - gameImageWrapper.width / 2,
                             msgY - gameImageWrapper.height);
            // scrolling credit lines with a magenta shadow
            if (frameCount < 204) {
                int base = 204 - frameCount;
                for (int i = 0; i < background.id.length; i++) {
                    if (base + i * 20 > 20 &&
                        base + i * 20 < 174) {
                        super.graphics.setColor(0xff00ff);
                        super.graphics.drawString(background.id[i],
                                                   15,
                                                   base +
                                                   i * 20 - 1,
                                                   0x14);
                        super.graphics.setColor(0xffffff);
                        super.graphics.drawString(background.id[i],
                                                   16,
                                                   base + i * 20, 0x14);
                    }
                }
            }
            break;
        case 51:
            super.model.setArgbColor(83886080);
            super.graphics.fillRect(0, 0, 176, 204);
            // The text shows only after 20 frames of the fill.
            if (frameCount > 20) {
                super.graphics.setColor(0xffffff);
                super.graphics.drawString("\u5927\u4fa0\uff0c\u91cd\u65b0\u6765\u8fc7\u5427!",
                                           88, 0x66,
                                           0x20 | 1);
            }
            break;
        case 98:
            background.paint(super.graphics);

            drawStatusScreen();
            break;
        case 99:
            drawSavePrompt();
            break;
        case 100:
            background.paint(super.graphics);
            // frameCount is zeroed on every paint, so tick() sees 1 only when a frame advance
            // happens after the paint. That fires the shutdown exactly once.
            frameCount = 0;
            showText("\u5b58\u50a8\u5b8c\u6bd5");
            break;
        default:
            break;
        }
    }

    private void drawRetreatPhase() {
        redraw();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].state != 3) {
                if (selected.slot == i) {
                    // The selected unit steps 0 then 15 px left on frames 0 and 1, then holds at
                    // -30 * facing.
                    if (frameCount <= 1) {
                        drawUnitSprite(enemies[i], 0, -15 * frameCount);
                    } else {
                        drawUnitSprite(enemies[i], 0, -30 * enemies[i].facing);
                    }
                } else {
                    drawUnitSprite(enemies[i], 0, 0);
                }
            }
        }
        drawUnits();
    }

    void drawMovingUnit(Unit unit) {
        // The offset grows by 15 px per frame along the facing and stops at 30 px from frame 2.
        int offset = Math.min(frameCount, 2) * ( -15 * unit.facing);
        drawUnitSprite(unit, unit.frameAt(frameCount), offset);
    }

    void setCounter(int sleepDelay) {
        this.sleepDelay = sleepDelay;
    }

    void skipToFrame(int frame) {
        // A frame count at or past the given frame jumps to 49. An earlier count is left alone.
        if (frameCount >= frame) {
            frameCount = 49;
        }
    }

    void enableAuto() {
        autoFlag = 1;
    }

    void disableAuto() {
        autoFlag = -1;
    }

    void initTurnOrder() {
        background.focusIndex = -1;
        roundCount = 1;
        initUnits();
        // heroes first, then allies
        enemies = new Unit[allies.length + heroes.length];
        int i = 0;
        int h = 0;
        for (; i < heroes.length; i++,h++) {
            enemies[i] = heroes[h];
        }
        int a = 0;
        for (; i < enemies.length; i++,a++) {
            enemies[i] = allies[a];
        }

        for (int k = 0; k < enemies.length; k++) {
            enemies[k].slot = (byte) k;
        }
        for (int k = 0; k < allies.length; k++) {
            allies[k].sideIndex = (byte) k;
        }
    }

    // builds a copy of the animation frames with the second value negated
    private void copyMapData() {
        // Byte loop counters limit each dimension to 127 entries. Each innermost entry needs at
        // least 3 values; only the first three are copied, with value 1 negated. A -128 stays -128
        // after negation.
        alphaFrames = new byte[animFrames.length][][][];
        for (byte b1 = 0; b1 < animFrames.length; b1++) {
            alphaFrames[b1] = new byte[animFrames[b1].length][][];
            for (byte b2 = 0; b2 < animFrames[b1].length; b2++) {
                alphaFrames[b1][b2] = new byte[animFrames[b1][
                        b2].length][];
                for (byte b3 = 0; b3 < animFrames[b1][b2].length; b3++) {
                    alphaFrames[b1][b2][b3] = new byte[3];
                    alphaFrames[b1][b2][b3][0] = animFrames[b1][b2][b3][0];
                    alphaFrames[b1][b2][b3][1] = (byte) -animFrames[b1][b2][b3][1];
                    alphaFrames[b1][b2][b3][2] = animFrames[b1][b2][b3][2];
                }
            }

        }
    }

    void collectPlayerUnits() {
        byte count = 0;
        // Counts joined members first so heroes is sized exactly. Every party slot must be
        // non-null. With nobody joined, heroes is empty.
        for (int i = 0; i < party.length; i++) {
            if (party[i].joined) {
                count++;
            }
        }
        heroes = null;
        heroes = new Unit[count];
        int k = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].joined) {
                heroes[k] = party[i];
                k++;
            }
        }
        // sideIndex is renumbered to the position among joined heroes, not the party slot.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].sideIndex = (byte) i;
        }
    }
}
