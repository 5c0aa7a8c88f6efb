import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements GameConstants, Runnable
{
    byte mode = 1;
    byte tradeStep = 0;
    public static boolean busy;
    public static int keyCode;
    short frameCount;
    byte pageTimer;
    int columnX;
    int firstColumnX;
    int countA;
    int countB;
    RecordStore recordStore;
    Background background;
    byte battleFlag = 0;
    byte category;
    byte itemIndex2;
    byte lineCount;
    byte scrollOffset;
    byte autoFlag;
    int idleTimer;
    int coins;
    public Unit[] party = new Unit[3];
    public Unit[] enemies;
    public Unit[] heroes;
    public Unit[] allies;
    Unit selected;
    Unit focusUnit;
    Image[] cachedImages;
    Image[] iconImages;
    String[] menuLabels;
    short[][] frameTable;
    short[][] itemTable;
    byte[][] itemCounts;
    byte[] listItems;
    byte confirmChoice = -1;
    MenuCursor battleCursor = new MenuCursor(3, 2, true, true);
    MenuCursor itemPanel = new MenuCursor(1, 7, true, true);
    MenuCursor skillMenu = new MenuCursor(1, 4, true, true);
    MenuCursor cursorPanel = new MenuCursor(1, 1, true, true);
    MenuCursor shopCursor = new MenuCursor(1, 3, true, true);
    byte selectedIndex = 0;
    String[][] itemData;
    String[] statNames = {"\u653b", "\u9632", "\u901f", "\u547d", "\u5fc3"};
    byte selectableCount;
    byte selectedPosition;
    byte difficulty = 0;
    boolean dirty2 = false;
    boolean[][] disabledSlots;

    private void drawStatComparison(int currentItem, int newItem, int y)
    {
        int cntC = 22;
        columnX = 35;
        firstColumnX = 51;
        countB = y + 6;
        super.graphics.setColor(14540253);
        for (int stat = 0; stat < 5; stat++)
        {
            // A better stat draws iconImages[10], a worse one draws iconImages[9], and an equal
            // one draws nothing. Columns are 22 pixels apart, so stat 2 has its label at x 79 and
            // its arrow at x 95, six pixels below the label. Anchor 20 is TOP|LEFT.
            if (getLevelValue(newItem, stat) > getLevelValue(currentItem, stat))
            {
                super.graphics.drawImage(iconImages[10], firstColumnX + stat * cntC, countB, 20);
            } else if (getLevelValue(newItem, stat) < getLevelValue(currentItem, stat))
            {
                super.graphics.drawImage(iconImages[9], firstColumnX + stat * cntC, countB, 20);
            }
            super.graphics.drawString(statNames[stat], columnX + stat * cntC, y, 20);
        }
    }

    void handleTrade()
    {
        if (tradeStep == 0)
        {
            if (keyCode != -6 && keyCode != 53)
            {
                if (keyCode == -7)
                {
                    returnToTitle();
                }
                else
                {
                    moveSellCursor();
                }
            }
            else if (itemTable[toItemId(category, itemIndex2)][1] == 0)
            {
                // Reached on confirm when the item's sell price, itemTable[id][1], is 0, so such
                // items cannot be sold.
                showMessage("\u4efb\u52a1\u7269\u54c1\uff0c\u65e0\u6cd5\u5356\u51fa", 0);
            }
            else if (getCount(toItemId(category, itemIndex2)) > 0)
            {
                tradeStep = 11;
                lineCount = 1;
                confirmChoice = 3;
                showSellPrices();
            }
        }
        else if (keyCode == -4)
        {
            // The quantity stays between 1 and the owned count.
            if (lineCount < itemCounts[category][itemIndex2])
            {
                lineCount++;
                showSellPrices();
            }
        }
        else if (keyCode == -3)
        {
            if (lineCount > 1)
            {
                lineCount--;
                showSellPrices();
            }
        }
        else if (keyCode != -6 && keyCode != 53)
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
            // For example, selling 3 items at price 12 adds 36 coins. The stock is reduced
            // afterwards, and selectCategory then moves the cursor to the first owned item, since
            // this one may now be at 0.
            coins += lineCount * itemTable[toItemId(category, itemIndex2)][1];
            itemCounts[category][itemIndex2] -= lineCount;
            showMessage(new StringBuffer().append("\u5356\u51fa").append(getItemName(toItemId(category, itemIndex2))).append(lineCount).append("\u4e2a").toString(), 0);
            selectCategory(category);
            lineCount = 0;
            tradeStep = 0;
            confirmChoice = -1;
        }
    }

    private void showBuyPrices()
    {
        menuLabels = new String[3];
        int owned = getCount(frameTable[itemIndex2][0]);
        if (category == 0)
        {
            // equipment worn by the heroes counts as owned too
            int group = getRankGroup(frameTable[itemIndex2][0]);
            for (int index = 0; index < heroes.length; index++)
            {
                if (heroes[index].equip[group] == frameTable[itemIndex2][0])
                {
                    owned++;
                }
            }
        }
        // The cost shown is price times quantity.
        menuLabels[0] = new StringBuffer().append("\u82b1\u8d39 ").append(frameTable[itemIndex2][1] * lineCount).toString();
        menuLabels[1] = new StringBuffer().append("\u73b0\u6709 ").append(owned).toString();
        menuLabels[2] = "\u4e70\u5165 ";
    }

    private void showSellPrices()
    {
        menuLabels = new String[3];
        menuLabels[0] = new StringBuffer().append("\u91d1\u94b1 ").append(itemTable[toItemId(category, itemIndex2)][1] * lineCount).toString();
        menuLabels[1] = new StringBuffer().append("\u73b0\u6709 ").append(itemCounts[category][itemIndex2]).toString();
        menuLabels[2] = "\u5356\u51fa ";
    }

    private void resetIdleTimer()
    {
        idleTimer = 88;
    }

    private void moveSellCursor()
    {
        resetIdleTimer();
        if (keyCode == -2)
        {
            // Moves to the next owned item below the cursor. If there is none, the cursor stays
            // put.
            for (byte index = (byte) (itemIndex2 + 1); index < itemCounts[category].length; index++)
            {
                if (itemCounts[category][index] > 0)
                {
                    itemIndex2 = index;
                    break;
                }
            }
            // scroll once more than four owned items lie above the cursor
            int visible = 0;
            for (int index = scrollOffset; index < itemIndex2; index++)
            {
                if (itemCounts[category][index] > 0)
                {
                    visible++;
                }
            }
            // For example, with items 0 to 4 owned and scrollOffset 0, moving the cursor to 4 puts
            // four owned items above it, so scrollOffset moves to 1.
            if (visible >= 4)
            {
                for (byte index = (byte) (scrollOffset + 1); index < itemIndex2; index++)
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
            for (byte index = (byte) (itemIndex2 - 1); index >= 0; index--)
            {
                if (itemCounts[category][index] > 0)
                {
                    itemIndex2 = index;
                    break;
                }
            }
            // Moving above the window pulls its top row up to the cursor.
            if (itemIndex2 < scrollOffset)
            {
                scrollOffset = itemIndex2;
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
                if (itemIndex2 == index)
                {
                    selectedPosition = selectableCount;
                }
                selectableCount++;
            }
        }
        // This leaves the owned count minus one, which is the last selectable position, or -1 when
        // nothing is owned. selectedPosition is the cursor's rank among owned items and keeps its
        // old value when itemIndex2 is not owned.
        selectableCount--;
    }

    void equipItem(Unit unit, int item)
    {
        // Item 19 can only be worn by a unit whose role is 1.
        if (unit.role != 1 && item == 19)
        {
            showMessage("\u65e0\u6cd5\u88c5\u5907", 0);
            return;
        }
        int group = getRankGroup(item);
        byte current = unit.equip[group];
        // The old item's five bonuses are removed and it goes back to inventory before the new one
        // applies, so no bonus is counted twice. A negative slot value means the slot is empty and
        // skips this step.
        if (current >= 0)
        {
            unit.attack -= getLevelValue(current, 0);
            unit.defense -= getLevelValue(current, 1);
            unit.speed -= getLevelValue(current, 2);
            unit.maxHp -= getLevelValue(current, 3);
            unit.maxMp -= getLevelValue(current, 4);
            itemCounts[0][current]++;
        }
        unit.equip[group] = (byte) item;
        unit.attack += getLevelValue(item, 0);
        unit.defense += getLevelValue(item, 1);
        unit.speed += getLevelValue(item, 2);
        unit.maxHp += getLevelValue(item, 3);
        unit.maxMp += getLevelValue(item, 4);
        // hp and mp are passed through clampValue against the new maxima, because the swap can
        // lower those maxima.
        unit.mp = (short) clampValue(unit.mp, unit.maxMp);
        unit.hp = (short) clampValue(unit.hp, unit.maxHp);
        // The new item leaves inventory. Stat indices 0 to 4 are attack, defense, speed, maxHp and
        // maxMp, in the same order as statNames.
        itemCounts[0][item]--;
    }

    void enterBattleMenu()
    {
        // Picks the first hero that is not kind 3. If every hero is kind 3, selected keeps its
        // previous value, which setDisabledSlots then reads.
        for (byte index = 0; index < heroes.length; index++)
        {
            if (heroes[index].kind != 3)
            {
                selectedIndex = index;
                selected = heroes[selectedIndex];
                break;
            }
        }
        mode = -70;
        menuLabels = new String[] {
            "\u653b", "\u9632", "\u5fc3", "\u7269", "\u62db", "\u9003"
        };
        setDisabledSlots();
        enterPhase(3);
        if (focusUnit == null)
        {
            focusUnit = heroes[0];
        }
    }

    private void setDisabledSlots()
    {
        // Every slot starts true, and a true entry is what lets processInput act on confirm for
        // that slot.
        disabledSlots = new boolean[][] { new boolean[] {
                    true, true, true
                }, new boolean[] {
                    true, true, true
                }
            };
        if (selected.job[0] == 2)
        {
            disabledSlots[0][0] = false;
            disabledSlots[0][2] = false;
            disabledSlots[1][1] = false;
            disabledSlots[1][2] = false;
        }
        else if (selected.job[0] == 1)
        {
            disabledSlots[0][1] = false;
            disabledSlots[0][2] = false;
            disabledSlots[1][0] = false;
            disabledSlots[1][1] = false;
            disabledSlots[1][2] = false;
        }
        else if (selected.job[0] == 3)
        {
            disabledSlots[0][2] = false;
        }
        // These two checks always decide [1][2] and [1][1], whatever the job branches above have
        // set.
        if (autoFlag == 1)
        {
            disabledSlots[1][2] = true;
        }
        else
        {
            disabledSlots[1][2] = false;
        }
        if (selected.name.equals("\u5b81\u5f69\u81e3") && difficulty == 1 && !dirty2 && selected.mp == selected.maxMp)
        {
            disabledSlots[1][1] = true;
        }
        else
        {
            disabledSlots[1][1] = false;
        }
    }

    private void selectCategory(int cat)
    {
        category = (byte)cat;
        itemIndex2 = 0;
        scrollOffset = 0;
        // The first owned item becomes both the cursor and the top row. If nothing is owned, both
        // stay 0.
        for (int index = 0; index < itemCounts[category].length; index++)
        {
            if (itemCounts[category][index] > 0)
            {
                scrollOffset = itemIndex2 = (byte)index;
                break;
            }
        }

        countSelectable();
    }

    void moveSubCursor(int key)
    {
        // Stays within 0 and menuLabels.length - 1, with no wrap.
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
        // Confirm and back both return to the item menu, and other keys switch the selected unit
        // left or right.
        if (keyCode == 53 || keyCode == -6)
        {
            openItemMenu();
        }
        else if (keyCode == -7)
        {
            openItemMenu();
        }
        else
        {
            shiftActiveUnit(keyCode, 0);
        }
    }

    void resetItemIndex(int resetMode)
    {
        if (resetMode == 0)
        {
            itemIndex2 = 0;
        }
    }

    // flags: 0x10 allows moving between categories, 1 allows moving within a category
    byte moveCursor(int categoryCount, int itemCount, int flags, int wrap, int resetMode)
    {
        // Categories wrap only when wrap is 1, and a resetMode of 0 returns itemIndex2 to 0 on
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
            if (itemIndex2 > 0)
            {
                itemIndex2--;
            }
        }
        else
        {
            if (keyCode != -2 || (flags & 1) <= 0)
            {
                // -1 means the key was not handled. 0 is returned even when the cursor was already
                // at an edge and did not move.
                return -1;
            }
            if (itemIndex2 < itemCount - 1)
            {
                itemIndex2++;
            }
        }
        return 0;
    }

    void clearBusy()
    {
        busy = false;
    }

    public void processInput()
    {
        switch (mode)
        {
            case -83:
                if (keyCode != 53 && keyCode != -6)
                {
                    if (keyCode == -7)
                    {
                        moveSelection(0);
                        break;
                    }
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
                            // Searches from the current target's partyIndex in the step direction,
                            // skipping kind 3 entries. If the search runs off the end of allies,
                            // the target stays unchanged.
                            int index = enemies[selected.target].partyIndex + step;
                            while (true)
                            {
                                if (index >= allies.length || index < 0)
                                {
                                    break;
                                }
                                if (allies[index].kind != 3)
                                {
                                    selected.target = allies[index].slot;
                                    break;
                                }
                                index += step;
                            }
                            break;
                        }
                        case 1:
                            if (step != 0)
                            {
                                // The target only moves on up or down, using the same search over
                                // heroes.
                                for (int index = enemies[selected.target].partyIndex + step; index < heroes.length && index >= 0; index += step)
                                {
                                    if (heroes[index].kind != 3)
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
            case -80:
                if (keyCode != 53 && keyCode != -6)
                {
                    if (keyCode == -7)
                    {
                        if (battleFlag == 1)
                        {
                            moveSelection(0);
                            break;
                        }
                        openItemMenu();
                        break;
                    }
                    // chooseSkill is repeated until the current skill list is non-empty. At least
                    // one list in skills must hold an entry, or this loop never ends.
                    do
                    {
                        selected.chooseSkill(keyCode);
                    }
                    while (selected.skills[selected.skillIndex].length <= 0);
                    break;
                }
                if (battleFlag == 1)
                {
                    // The unit needs at least the MP that getUnitValue returns for this skill at
                    // its level.
                    if (selected.mp >= getUnitValue(selected.skillId(), selected.level))
                    {
                        selected.action = selected.skillId();
                        chooseAction2();
                        break;
                    }
                    showMessage("\u5fc3\u6cd5\u4e0d\u591f", 0);
                }
                break;
            case -70:
                // Keys are ignored until frameCount passes 18.
                if (frameCount > 18)
                {
                    if (keyCode != 53 && keyCode != -6 || !disabledSlots[battleCursor.index][battleCursor.column])
                    {
                        if (keyCode == -7)
                        {
                            moveSelection(-1);
                            break;
                        }
                        battleCursor.onKey(keyCode);
                        break;
                    }
                    if (battleCursor.isAt(0, 0))
                    {
                        selected.action = 26;
                        chooseAction2();
                        break;
                    }
                    if (battleCursor.isAt(1, 0))
                    {
                        selected.action = 27;
                        // Defend halves defense with integer division, so a defense of 45 gives
                        // 22. params[1] is set to 2 and the unit targets itself.
                        selected.params[0] = (short)(selected.defense / 2);
                        selected.params[1] = 2;
                        selected.target = selected.slot;
                        moveSelection(1);
                        break;
                    }
                    if (battleCursor.isAt(2, 0))
                    {
                        startAction(1);
                        break;
                    }
                    if (battleCursor.isAt(0, 1))
                    {
                        selected.action = 29;
                        enterSlotMode(1, 1);
                        break;
                    }
                    if (battleCursor.isAt(1, 1))
                    {
                        selected.action = 28;
                        moveSelection(1);
                        break;
                    }
                    if (battleCursor.isAt(2, 1))
                    {
                        if (autoFlag == 1)
                        {
                            onBattleEnd();
                            break;
                        }
                        showMessage("\u65e0\u6cd5\u9003\u8dd1", 0);
                    }
                }
                break;
            case -25:
                handleKey();
                break;
            case -16:
                if (keyCode == -7)
                {
                    // Backing out of this page during battle restores the same menu state that
                    // enterBattleMenu sets up.
                    if (battleFlag == 1)
                    {
                        mode = -70;
                        setDisabledSlots();
                        menuLabels = new String[] {
                            "\u653b", "\u9632", "\u5fc3", "\u7269", "\u62db", "\u9003"
                        };
                        break;
                    }
                    openItemMenu();
                    break;
                }
                cachedImages = null;
                // Pages wrap across 13 entries, 0 to 12, so pressing left on 0 gives 12.
                if (keyCode == -3)
                {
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
                splitText(itemData[category][1], 9);
                break;
            case -15:
                if (frameCount > 3)
                {
                    // Each key press after frameCount passes 3 advances five lines. Here
                    // itemIndex2 is the first line shown, and passing lineCount ends the screen.
                    itemIndex2 += 5;
                    pageTimer = 0;
                    if (itemIndex2 >= lineCount)
                    {
                        onBattleEnd();
                    }
                }
                break;
            case -10:
                background.handleKey(keyCode);
                break;
            case 17:
                handleTrade();
                break;
            case 18:
                handleShop();
                break;
            case 19:
                processInput2();
                break;
            case 20:
                handleEquipInput();
                break;
            case 50:
                if (keyCode == -6)
                {
                    openMainMenu();
                }
                break;
            case 51:
                openMainMenu();
                break;
            case 98:
                handleSubMenu();
                break;
            case 99:
                handleMainMenu();
                break;
            default:
                break;
        }
    }

    private void handleSubMenu()
    {
        if (confirmChoice == -1)
        {
            if (keyCode == 53 || keyCode == -6)
            {
                switch (shopCursor.index)
                {
                    case 0:
                        switchToMenu();
                        return;
                    case 1:
                        enterSlotMode(1, 0);
                        return;
                    case 2:
                        startAction(0);
                        break;
                }
                return;
            }
            if (keyCode == -7)
            {
                returnToTitle();
                return;
            }
            shiftActiveUnit(keyCode, 0);
            shopCursor.onKey(keyCode);
            return;
        }
        if (keyCode == 53 || keyCode == -6)
        {
            if (confirmChoice == 0)
            {
                confirmChoice = -1;
                enterGameState();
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
            // XOR with 1 flips the answer between 0 and 1, so left and right both toggle it.
            confirmChoice = (byte)(confirmChoice ^ 0x1);
        }
    }

    private void switchToMenu()
    {
        mode = 19;
    }

    private void buildEquipList(int group)
    {
        mode = 20;
        // The buffer is sized to the whole table, so the filter can never overrun it. It is then
        // trimmed to the matching count.
        byte[] buf = new byte[itemCounts[0].length];
        byte count = 0;
        for (int index = 0; index < itemCounts[0].length; index++)
        {
            if (itemCounts[0][index] > 0 && getRankGroup(index) == group)
            {
                buf[count] = (byte)index;
                count++;
            }
        }

        listItems = new byte[count];
        System.arraycopy(buf, 0, listItems, 0, listItems.length);
        cursorPanel.index = 0;
        cursorPanel.count = (byte)listItems.length;
        cursorPanel.offset = 0;
        // Four rows per page, matching the window drawn in drawEquipScreen.
        cursorPanel.pageSize = 4;
    }

    private void drawEquipScreen()
    {
        columnX = 30;
        countA = 48;
        countB = 48;

        drawFrame2(88, 12, 150, 150);
        super.graphics.drawImage(iconImages[6], 88, 42, 17);

        super.graphics.drawImage(iconImages[6], 88, 133, 17);

        drawProgressBar(142, 50, 3, 80, cursorPanel.index, cursorPanel.count - 1);
        super.graphics.setColor(3745824);
        // Draws at most four rows, starting at cursorPanel.offset.
        byte end = (byte)(cursorPanel.offset + 4);
        for (int offset = cursorPanel.offset, i = 0; offset < cursorPanel.count && offset < end; offset++, i++)
        {
            drawListItem(listItems[offset], columnX, countB + i * 22, 4, cursorPanel.index == offset);
            super.graphics.drawString(String.valueOf(getCount(listItems[offset])), columnX + 90, countB + i * 22, 20);
        }

        // The list may be empty, and indexing it then would throw, so the comparison and item info
        // are drawn only when something is listed.
        if (listItems.length > 0)
        {
            // Compares the equipment in the slot picked by skillMenu against the highlighted item.
            drawStatComparison(selected.equip[skillMenu.index], listItems[cursorPanel.index], 20);
            super.graphics.setColor(3745824);
            drawItemInfo(listItems[cursorPanel.index], 156, 34);
        }
    }

    private void handleEquipInput()
    {
        if (keyCode == 53 || keyCode == -6)
        {
            if (listItems.length > 0)
            {
                equipItem(selected, listItems[cursorPanel.index]);
                switchToMenu();
            }
        }
        else if (keyCode == -7)
        {
            switchToMenu();
            return;
        }
        else
        {
            resetIdleTimer();
            cursorPanel.onKey(keyCode);
            cursorPanel.reset();
            return;
        }
    }

    private void shiftActiveUnit(int key, int axis)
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
            // Adding heroes.length before the modulo keeps the index non-negative. For example,
            // partyIndex 0 with shift -1 and three heroes gives 2.
            int nextIndex = (shift + selected.partyIndex + heroes.length) % heroes.length;
            selected = heroes[nextIndex];
        }
    }

    private void handleMainMenu()
    {
        // confirmChoice -1 means no dialog is open. Values 0 and 1 are the two answers, and only 0
        // calls enterGameState.
        if (confirmChoice == -1)
        {
            if (keyCode == 53 || keyCode == -6)
            {
                switch (itemPanel.index)
                {
                    case 0:
                        selectItem(-1);
                        return;
                    case 1:
                        returnToTitle();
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
                        resetFlags();
                        return;
                    case 6:
                        // Opens the dialog with answer 1 preselected, so an immediate confirm just
                        // closes it.
                        confirmChoice = 1;
                        return;
                }
                return;
            }
            else if (keyCode == -7)
            {
                returnToTitle();
                return;
            }
            itemPanel.onKey(keyCode);
            return;
        }
        else if (keyCode == 53 || keyCode == -6)
        {
            if (confirmChoice == 0)
            {
                confirmChoice = -1;
                enterGameState();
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

    public void resetFlags()
    {
        mode = 100;
        frameCount = 0;
    }

    private void handleShop()
    {
        if (tradeStep == 0)
        {
            if (keyCode == 53 || keyCode == -6)
            {
                // A shop row cannot be bought once 99 or more are owned.
                if (getCount(itemIndex2) >= 99)
                {
                    showMessage("\u7269\u54c1\u680f\u5df2\u6ee1", 0);
                    return;
                }
                // Entering the quantity step requires enough coins for at least one item.
                if (coins >= frameTable[itemIndex2][1])
                {
                    tradeStep = 11;
                    lineCount = 1;
                    confirmChoice = 3;
                    showBuyPrices();
                    return;
                }
                showMessage("\u4f60\u7684\u73b0\u91d1\u4e0d\u8db3", 0);
                return;
            }
            else if (keyCode == -7)
            {
                returnToTitle();
                return;
            }
            else
            {
                resetIdleTimer();
                if (keyCode == -1)
                {
                    if (itemIndex2 > 0)
                    {
                        itemIndex2--;
                    }
                    if (itemIndex2 < scrollOffset)
                    {
                        scrollOffset--;
                        return;
                    }
                }
                else if (keyCode == -2)
                {
                    if (itemIndex2 < frameTable.length - 1)
                    {
                        itemIndex2++;
                    }
                    // Keeps a four-row window, so the cursor reaching row 4 with scrollOffset 0
                    // moves the offset to 1.
                    if (itemIndex2 - scrollOffset >= 4)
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
            // The buy quantity grows only while the total owned stays under 99 and the coins cover
            // one more. With price 30 and 100 coins it stops at 3, since 4 would cost 120.
            if (lineCount + getCount(itemIndex2) < 99 && (lineCount + 1) * frameTable[itemIndex2][1] <= coins)
            {
                lineCount++;
                showBuyPrices();
                return;
            }
            return;
        }
        else if (keyCode == -3)
        {
            if (lineCount > 1)
            {
                lineCount--;
                showBuyPrices();
                return;
            }
            return;
        }
        else if (keyCode == 53 || keyCode == -6)
        {
            coins -= lineCount * frameTable[itemIndex2][1];
            addItemCount(frameTable[itemIndex2][0], lineCount);
            showMessage(new StringBuffer().append("\u4e70\u5165").append(lineCount).append("\u4e2a").append(getItemName(frameTable[itemIndex2][0])).toString(), 0);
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
    byte[] accessSave(int recordId, byte[] data, int mode)
    {
        try
        {
            // Mode 4 closes the store without opening it. Every other mode opens the store first
            // if it is not already open.
            if (mode == 4)
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }

            if (recordStore == null)
            {
                recordStore = RecordStore.openRecordStore("a", true);
            }
            // A fresh store is seeded with 32 records of 46 bytes each, with the first byte set to
            // -1. This means record ids 1 to 32 exist before any getRecord or setRecord call
            // reaches them.
            if (recordStore.getNumRecords() == 0)
            {
                data = new byte[46];
                data[0] = -1;
                for (int i = 0; i < 32; i++)
                {
                    recordStore.addRecord(data, 0, data.length);
                }
            }

            // Mode 0 only makes sure the store is open and seeded.
            if (mode == 0)
            {
                return null;
            }

            if (mode == 1)
            {
                return recordStore.getRecord(recordId);
            }

            if (mode == 2)
            {
                recordStore.setRecord(recordId, data, 0, data.length);
                return null;
            }

            if (mode == 3)
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                // RMS refuses to delete a store that is still open, so the store is closed first.
                RecordStore.deleteRecordStore("a");
                return null;
            }

            if (mode != 5 || recordStore == null)
            {
                return null;
            }

            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any RMS failure closes the store through mode 4, so the next call opens it again.
            // The caller gets null in that case.
            accessSave(0, null, 4);
        }
        return null;
    }

    public void saveGame()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Each member takes 26 bytes plus one byte per learned entry, in exactly this field
            // order. A loader must read the same order and widths. The three party members give 78
            // bytes before counting learned entries.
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
                out.writeShort(party[member].morale);
                out.writeByte(party[member].kind);
                out.writeBoolean(party[member].alive);
                out.writeByte(party[member].equip[0]);
                out.writeByte(party[member].equip[1]);
                out.writeByte(party[member].equip[2]);
                out.writeByte(party[member].equip[3]);
                for (int skill = 0; skill < party[member].learned.length; skill++)
                {
                    // Each learned entry is narrowed to a single byte.
                    out.writeByte((byte) party[member].learned[skill]);
                }

            }

            byte[] saveData = buffer.toByteArray();
            // The third argument selects the write, and the first is the record id. This
            // overwrites record 5 with the whole buffer.
            accessSave(5, saveData, 2);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
