import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleScreen extends BaseCanvas implements GameConstants, Runnable {

    MainMidlet midlet;
    public int screenState;
    byte mode = 1;
    boolean browserOpened = false;
    public static boolean busy;
    public static int keyCode;
    short frameCount;
    GameScene background;
    byte itemIndex2;
    int coins;
    public Unit[] party = new Unit[3];
    public Unit[] enemies;
    public Unit activeUnit;
    byte activeIndex;
    Image[] iconImages;
    String[] menuLabels;
    final short[][] initialPositions = {{30, 70}, {30, 115}, {30, 160}};
    final short[][] positionsB = {{140, 70}, {140, 115}, {140, 160}};
    int loaded;
    int selectedSlot = -1;
    int count = 1;
    byte direction = -1;
    byte[][][][] animFrames;
    byte[][][] effects;
    byte[][] defaultEntry = {{0, 0, 8}};
    short[][] drawQueue;
    byte count2 = 0;
    byte buyState = 0;
    byte itemIndex = 0;
    byte lastPhase;
    byte bonusMultiplier;
    byte levelCap = 20;

    void initSprite(int x, int y, int animIndex) {
        this.selectedSlot = 0;
        this.count = this.animFrames[animIndex].length;
        this.drawQueue = new short[1][];
        short[] sprite = {0, 0, (short) (x + 8 + this.background.scrollX), (short) (y + this.background.scrollY + 8), (short) animIndex};
        this.drawQueue[0] = sprite;
    }

    void nextStep() {
        this.drawQueuedEffect();
        this.selectedSlot++;
        if (this.selectedSlot > this.count) {
            this.selectedSlot = -1;
        }
    }

    void buildDrawList() {
        this.defaultEntry = this.effects[this.activeUnit.skillId];
        if (this.activeUnit.facing == 1) {
            this.direction = -1;
        } else {
            this.direction = 1;
        }
        if (getActionType(this.activeUnit.skillId) == 1 || getActionType(this.activeUnit.skillId) == -2) {
            this.direction = (byte) -this.direction;
        }
        this.count2 = 0;
        this.drawQueue = new short[20][5];
        for (int entryIndex = 0; entryIndex < this.defaultEntry.length; entryIndex++) {
            if (this.defaultEntry[entryIndex][1] == 1) {
                this.drawQueue[this.count2][0] = (short) this.defaultEntry[entryIndex][0];
                this.drawQueue[this.count2][1] = 0;
                if (this.direction == -1) {
                    this.drawQueue[this.count2][2] = this.initialPositions[0][0];
                } else {
                    this.drawQueue[this.count2][2] = this.positionsB[0][0];
                }
                this.drawQueue[this.count2][3] = this.initialPositions[1][1];
                this.drawQueue[this.count2][4] = (short) this.defaultEntry[entryIndex][2];
                this.count2++;
            } else {
                for (int enemyIndex = 0; enemyIndex < this.enemies.length; enemyIndex++) {
                    if (this.enemies[enemyIndex].state == 4 || this.enemies[enemyIndex].state == 5) {
                        this.drawQueue[this.count2][0] = (short) this.defaultEntry[entryIndex][0];
                        this.drawQueue[this.count2][1] = 0;
                        this.drawQueue[this.count2][2] = this.enemies[enemyIndex].posX;
                        this.drawQueue[this.count2][3] = (short) (this.enemies[enemyIndex].posY - this.enemies[enemyIndex].height);
                        this.drawQueue[this.count2][4] = (short) this.defaultEntry[entryIndex][2];
                        if (enemyIndex == this.activeUnit.targetIndex) {
                            if (this.activeUnit.facing == 1) {
                                this.drawQueue[this.count2][2] -= 30;
                            } else {
                                this.drawQueue[this.count2][2] += 30;
                            }
                        }
                        this.count2++;
                    }
                }
            }
        }
        this.count = 0;
        for (int entryIndex = 0; entryIndex < this.defaultEntry.length; entryIndex++) {
            this.count = max(this.count, this.defaultEntry[entryIndex][0] + this.animFrames[this.defaultEntry[entryIndex][2]].length);
        }
    }

    private void drawBackground() {
        if (this.iconImages[0] == null) {
            this.iconImages[0] = loadImageFromPath("/pic/interface1/0.png");
        }
        super.graphics.drawImage(this.iconImages[0], 0, 0, 20);
    }

    // Right halves are drawn as mirrored copies of the left halves.
    private void drawFrame2(int x, int y, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        super.graphics.setClip(x - halfWidth, y, halfWidth, halfHeight);
        super.graphics.drawImage(this.iconImages[3], x - halfWidth, y, 4 | 0x10);
        super.graphics.setClip(x, y + halfHeight - halfHeight, halfWidth, halfHeight);
        super.model.drawTransformed(this.iconImages[3], x + halfWidth, y, 8 | 0x10, 2);
        super.graphics.setClip(x - halfWidth, y + halfHeight, halfWidth, halfHeight);
        super.graphics.drawImage(this.iconImages[4], x - halfWidth, y + halfHeight + halfHeight, 4 | 0x20);
        super.graphics.setClip(x, y + halfHeight, halfWidth, halfHeight);
        super.model.drawTransformed(this.iconImages[4], x + halfWidth, y + halfHeight + halfHeight, 8 | 0x20, 2);
        if (this.mode != -70) {
            super.graphics.setClip(x - halfWidth, y + 45, halfWidth, halfHeight);
            super.graphics.drawImage(this.iconImages[3], x - halfWidth, y + 30, 4 | 0x10);
            super.graphics.setClip(x, y + halfHeight - halfHeight + 45, halfWidth, halfHeight);
            super.model.drawTransformed(this.iconImages[3], x + halfWidth, y + 30, 8 | 0x10, 2);
        }
        this.setClip();
    }

    public void drawBottomBar(int x, int y, int width) {
        y -= 7;
        super.graphics.drawImage(this.iconImages[2], x + 7, y, 4 | 0x20);
        super.graphics.drawImage(this.iconImages[1], x + width - 7, y, 8 | 0x20);
    }

    public void drawLeftCap(int x, int y, int width) {
        y -= 7;
        super.graphics.drawImage(this.iconImages[2], x + 7, y, 4 | 0x20);
    }

    public void drawButton(String text, int x, int y, int cells, boolean selected) {
        if (selected) {
            int startX = x - cells * 8 - 6;
            super.graphics.drawImage(this.iconImages[5], startX, y, 20);
            startX += 4;
            int cellIndex = 0;
            while (cellIndex < cells) {
                super.graphics.drawImage(this.iconImages[8], startX, y, 20);
                cellIndex++;
                startX += 16;
            }
            super.model.drawTransformed(this.iconImages[5], startX, y, 20, 2);
        }

        super.graphics.drawString(text, x, y - 2, 16 | 1);
    }

    public void drawLabel(String text, int x, int y, int cells, boolean selected) {
        if (selected) {
            super.graphics.drawImage(this.iconImages[5], x, y, 20);
            int startX = x + 4;
            int cellIndex = 0;
            while (cellIndex < cells) {
                super.graphics.drawImage(this.iconImages[8], startX, y, 20);
                cellIndex++;
                startX += 16;
            }
            super.model.drawTransformed(this.iconImages[5], startX, y, 20, 2);
        }

        super.graphics.drawString(text, x + 4, y, 16 | 4);
    }

    public void drawRoundBox(int x, int y, int width, boolean highlighted) {
        if (highlighted) {
            super.graphics.setColor(13869414);
        } else {
            super.graphics.setColor(8935440);
        }
        super.graphics.fillRoundRect(x, y, width, 18, 3, 3);
    }

    void repaintWith(int value) {
        this.frameCount = (short) (byte) value;
        this.repaint();
        this.serviceRepaints();
    }

    private final void drawProgressBar(int x, int y, int width, int height, int value, int max) {
        super.graphics.setColor(8935440);
        super.graphics.fillRect(x, y, width, height);
        if (max == 0) {
            max = 1;
        }
        int fillY = (height - 15) * value / max;
        super.graphics.setColor(13869414);
        super.graphics.fillRect(x, y + fillY, width, 15);
        super.graphics.setColor(0);
        super.graphics.drawLine(x, y + fillY, x + width - 1, y + fillY);
        super.graphics.drawLine(x, y + fillY + 14, x + width - 1, y + fillY + 14);
    }

    void splitText(String text, int lineLength) {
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
        String[] strings = new String[100 + data[loaded++]];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = readUtf16(data, loaded + 1, data[loaded]);
            loaded += 1 + data[loaded] * 2;
        }
        return strings;
    }

    String[][] readStringMatrix(byte[] data) {
        String[][] matrix = new String[100 + data[loaded++]][];
        for (int index = 0; index < matrix.length; index++) {
            matrix[index] = readStringArray(data);
        }
        return matrix;
    }

    byte[][][][] readFrameData(byte[] data) {
        byte[][][][] frames = new byte[100 + data[loaded++]][][][];
        for (int index = 0; index < frames.length; index++) {
            frames[index] = readByteCube(data);
        }
        return frames;
    }

    byte[][][] readByteCube(byte[] data) {
        byte[][][] cube = new byte[100 + data[loaded++]][][];
        for (int index = 0; index < cube.length; index++) {
            cube[index] = readByteMatrix(data);
        }
        return cube;
    }

    byte[][] readByteMatrix(byte[] data) {
        byte[][] matrix = new byte[100 + data[loaded++]][];
        for (int row = 0; row < matrix.length; row++) {
            matrix[row] = new byte[100 + data[loaded++]];
            for (int col = 0; col < matrix[row].length; col++) {
                matrix[row][col] = data[loaded++];
            }
        }
        return matrix;
    }

    // Shorts are stored little-endian.
    short[][] readShortMatrix(byte[] data) {
        short[][] matrix = new short[100 + data[loaded++]][];
        for (int row = 0; row < matrix.length; row++) {
            matrix[row] = new short[100 + data[loaded++]];
            for (int col = 0; col < matrix[row].length; col++) {
                matrix[row][col] = (short) (data[loaded++] & 0xFF | (data[loaded++] & 0xFF) << 8);
            }
        }
        return matrix;
    }

    private void reset(int slot) {
        this.resetGame();
        this.openMainMenu();
    }

    // Reads buffer.length bytes from "/<resourceId>.dat" starting at offset.
    void loadResource(byte[] buffer, int resourceId, int offset) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(resourceId).append(".dat").toString()));
            stream.skip(offset);
            stream.read(buffer);
            Object placeholder = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void drawPurchaseMenu() {
        this.drawBackground();
        super.graphics.setColor(3745824);
        this.drawButton("\u8d2d\u4e70\u6e38\u620f\u5e01", 88, 30, 6, 0 == this.itemIndex2);
        this.drawButton("\u8d2d\u4e70\u591a\u500d\u7ecf\u9a8c", 88, 50, 6, 1 == this.itemIndex2);
        if (this.levelCap < 60) {
            this.drawButton("\u8d2d\u4e70\u7b49\u7ea7\u4e0a\u9650", 88, 70, 6, 2 == this.itemIndex2);
        } else {
            this.drawButton("\u5df2\u8fbe\u5230\u6700\u9ad8\u4e0a\u9650", 88, 70, 6, 2 == this.itemIndex2);
        }
        this.drawSoftKeys("\u67e5\u770b", "\u9000\u51fa");
    }

    private void handleMenuKeys() {
        if (this.keyCode == -3 || this.keyCode == -1) {
            if (--this.itemIndex2 < 0) {
                this.itemIndex2 = 2;
            }
        } else if (this.keyCode == -4 || this.keyCode == -2) {
            if (++this.itemIndex2 > 2) {
                this.itemIndex2 = 0;
            }
        } else if (this.keyCode == -6) {
            if (this.itemIndex2 == 0) {
                this.selectItem(0);
            } else if (this.itemIndex2 == 1) {
                this.selectItem(2);
            } else if (this.itemIndex2 == 2 && this.levelCap < 60) {
                this.selectItem(4);
            }
        } else if (this.keyCode == -7) {
            this.openGameMenu();
            this.background.render(super.graphics);
        }
    }

    private void drawShopPage() {
        this.drawBackground();
        super.graphics.setColor(3745824);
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
                super.graphics.drawString(pages[this.itemIndex][lineIndex], 88, (204 - 16 * (pages[this.itemIndex].length + 1) >> 1) + lineIndex * 16, 1 | 0x10);
            }
            this.drawSoftKeys("\u8d2d\u4e70", "\u9000\u51fa");

        } else if (this.buyState == 1) {
            super.graphics.drawString("\u8d2d\u4e70\u4e2d....", 88, 70, 1 | 0x10);
            this.drawSoftKeys("", "\u9000\u51fa");
        } else if (this.buyState == 2) {
            super.graphics.drawString("\u8d2d\u4e70\u5931\u8d25", 88, 70, 1 | 0x10);
            this.drawSoftKeys("\u8d2d\u4e70", "\u9000\u51fa");
        } else if (this.buyState == 3) {
            super.graphics.drawString("\u8d2d\u4e70\u6210\u529f", 88, 70, 1 | 0x10);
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
            super.graphics.drawString(message, 88, 88, 1 | 0x10);
            this.drawSoftKeys("", "\u8fd4\u56de");
        }
    }

    private void drawSoftKeys(String firstLabel, String secondLabel) {
        int margin = 7;
        int inset = 7;
        super.graphics.drawString(secondLabel, margin, 204 - inset, 4 | 0x20);
        super.graphics.drawString(firstLabel, 176 - margin, 204 - inset, 8 | 0x20);
    }

    private void applyPurchase() {
        byte[] itemIds = {29, 28, 33, 34};
        this.lastPhase = itemIds[randomInt(itemIds.length)];
        if (this.itemIndex == 0) {
            this.coins += 5000;
            this.grantItem(this.lastPhase, 2);
        } else if (this.itemIndex == 1) {
            this.updateCharacters();
            this.grantItem(this.lastPhase, 2);
        } else if (this.itemIndex == 2) {
            this.bonusMultiplier++;
        } else if (this.itemIndex == 3) {
            this.background.objectData[2][4] = 0;
            this.tickUnit();
            this.tickUnit();
            this.addItemCount(2, 1);
            this.addItemCount(9, 1);
            this.addItemCount(15, 1);
            this.addItemCount(20, 1);
            this.addItemCount(29, 3);
            this.addItemCount(34, 3);
        } else if (this.itemIndex == 4 && this.levelCap < 60) {
            this.levelCap += 20;
        }
    }

    private void tickUnit() {
        Unit unit = this.party[1];
        unit.exp += this.getLevelCost(unit);
        unit.level = (byte) min(++unit.level, 60);
        unit.attack += unit.level % 2 == 0 ? 2 : 1;
        unit.defense += 2;
        unit.maxHp += 40;
        unit.maxMp += 20;
        unit.agility++;
        unit.recalcStats();
    }

    private void checkPurchase() {
        if (this.itemIndex != -1 && this.buyState == 1) {
            this.buyState = SmsSender.getInstance().sendPayload(((MIDlet) this.midlet).getAppProperty("ID")) ? (byte) 3 : (byte) 2;
            if (this.buyState == 3) {
                this.applyPurchase();
            }
        }
    }

    private void handleKey2() {
        busy = false;
        if (this.itemIndex == -1) {
            this.handleMenuKeys();
        } else if (this.keyCode == -6 && (this.buyState == 0 || this.buyState == 2)) {
            this.buyState = 1;
        } else if (this.buyState == 3 && this.keyCode == -7) {
            this.buyState = 0;
            if (this.itemIndex == 0 || this.itemIndex == 2 || this.itemIndex == 4) {
                this.openGameMenu();
                this.background.render(super.graphics);
                this.resetFlags();
            } else if (this.itemIndex == 1) {
                this.screenState = 30;
                this.advanceTurn(this.activeIndex);
            } else if (this.itemIndex == 3) {
                this.returnToTitle();
                this.resetFlags();
            }
        } else if (this.keyCode == -7) {
            this.buyState = 0;
            if (this.itemIndex == 0 || this.itemIndex == 2 || this.itemIndex == 4) {
                this.openGameMenu();
                this.background.render(super.graphics);
            } else if (this.itemIndex == 1) {
                this.screenState = 30;
                this.mode = 51;
                this.frameCount = 0;
            } else if (this.itemIndex == 3) {
                this.returnToTitle();
            }
        }
    }

    public void selectItem(int index) {
        this.screenState = 888;
        this.buyState = 0;
        this.itemIndex = (byte) index;
        this.iconImages[0] = null;
        System.gc();
        this.iconImages[0] = this.loadImageFromPath("/pic/interface1/12.png");
    }

    // Opens the "more games" page in the browser, then exits the MIDlet.
    void openWebsite() {
        try {
            ((MIDlet) MainMidlet.getInstance()).platformRequest("http://wap.games.example/moreGame/index.asp?app=YOUR_APP_ID&amp;sel=30&amp;pla=21");
            this.browserOpened = true;
            this.shutdown();
            ((MIDlet) MainMidlet.getInstance()).notifyDestroyed();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
