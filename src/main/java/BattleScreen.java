import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleScreen extends BaseCanvas implements GameConstants, Runnable {
    int frameTimer = 0;
    Image overlayImage = null;
    Image bufferImage = null;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    MM midlet;
    public int screenState;
    private int subState;
    byte mode = 1;
    byte selectIndex = 0;
    boolean browserOpened = false;
    public static boolean busy;
    public static boolean repaintRequested;
    public static int keyCode;
    short frameCount;
    boolean menuReady;
    byte statusFlag;
    int sleepDelay;
    int hpPercent;
    int animTick;
    int animFrame;
    int msgY;
    int posX;
    int posY;
    int targetX;
    int targetY;
    int offsetX;
    int offsetY;
    int scrollX;
    int scrollY;
    StringBuffer textBuffer;
    long frameStartTime = 0L;
    long frameElapsed = 0L;
    byte savedState = -1;
    boolean dirty3 = false;
    byte hudState;
    byte heroIndex;
    RecordStore recordStore;
    GameScene background;
    byte battleFlag = 0;
    byte category;
    byte itemIndex2;
    byte pageIndex;
    byte scrollOffset;
    byte slotIndex;
    int selectedValue;
    byte tabIndex;
    byte flagE;
    int stepCount;
    public Hero[] party = new Hero[3];
    public Hero[] enemies;
    public Hero[] heroes;
    public Hero[] npcs;
    public Hero leader;
    byte[] itemCounts;
    byte listSize;
    Hero selected;
    Hero target;
    byte[][] skillTable;
    boolean shopOpen = false;
    byte shopIndex = 0;
    Image[] coverImages;
    Image[] faceImages;
    Image[] gameWinImages;
    Image[] backgroundImages;
    Image[] iconImages;
    Image[] effectImages;
    Image[] numberImages;
    Image frameImage;
    Image[] soundIcons;
    Image[][] bigHeadImages = new Image[3][3];
    String[] menuLabels;
    String[] statNames = {"命", "心", "攻", "防", "速"};
    String[][] dialogLines;
    short[][] mapData;
    short[][] eventData;
    short[][] tileData;
    byte[][] itemData;
    byte[] levelData;
    /**
     * Three slot anchors per side, 45 px apart vertically. The right column is 110 px to the right
     * of the left one.
     */
    final short[][] leftSlotPos = {{30, 70}, {30, 115}, {30, 160}};
    final short[][] rightSlotPos = {{140, 70}, {140, 115}, {140, 160}};
    final byte[] menuOrder = {0, 1, 2, 3, 10, 11, 12, 4, 5, 6, 7, 8, 9};
    int selectedItem;
    byte confirmChoice = -1;
    GridMenu heroGrid = new GridMenu(3, 2, true, true);
    GridMenu itemPanel = new GridMenu(1, 7, true, true);
    GridMenu equipPanel = new GridMenu(1, 4, true, true);
    GridMenu singlePanel = new GridMenu(1, 1, true, true);
    GridMenu magicPanel = new GridMenu(1, 4, true, true);
    GridMenu optionPanel = new GridMenu(1, 3, true, true);
    GridMenu shopPanel = new GridMenu(1, 10, false, true);
    byte shopPage = 0;
    byte shopCursor;
    String[][] itemTexts;
    Image backgroundImage;
    short[][] itemPrices;
    byte[][] itemEffects;
    /**
     * Same labels as statNames but in another order. An index belongs only to the array it was
     * taken from.
     */
    String[] attrNames = {"攻", "防", "速", "命", "心"};
    byte attrIndex;
    byte equipIndex;
    int equipValue;
    int bonusValue;
    String[] equipSlotNames = {"剑", "衣", "鞋", "饰"};
    short[][] equipStats;
    byte[][] equipOwned;
    byte magicIndex = 0;
    boolean magicMode = false;
    boolean[][] unlockFlags;
    int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    int barValue = 0;
    int barMax = 0;
    short[][] magicData;
    byte bannerTimer;
    String[] magicNames;
    byte idleTicks;
    String messageText;
    String titleText;
    String promptText;
    static int[] bitOrder = {0, 6, 3, 5, 2, 7, 1, 4};
    byte[][] questFlags;
    String[][] questTexts;
    byte[][] npcData;
    String[] npcNames;
    byte[][] dropTable;
    private byte lastKey = -1;
    private byte lastAction = -1;
    static Random random = new Random();
    int focusIndex = -1;
    int scrollPos = 0;
    int scrollStep = 1;
    byte pendingAction = -1;
    byte[][][][] sceneScripts;
    byte[][][][] animFrames;
    byte[][][] animSets;
    byte[][] spawnPoints = {{0, 0, 8}};
    short[][] spriteRects;
    byte spriteIndex = 0;
    GameImage gameImageWrapper;
    /**
     * Same value as the literal 888 cases in run, paint, hideNotify and handleKeyInput; change
     * them together.
     */
    public static final int SHOP_STATE = 888;
    byte fadeStep = 0;
    byte fadeDir = 0;
    byte flashCount;
    boolean flashOn = false;
    byte weatherType;
    byte weatherStep;
    byte weatherSpeed = 20;

    public BattleScreen(MM midlet) {
        this.midlet = midlet;
        new Thread(this).start();
    }

    private final void prepareScreen() {
        loadCommonResources();
        initLayout();
        loadStage(0);
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void closeRecords() {
        if (recordStore != null) {
            // Save op 4 is requested only while a store is open.
            accessSave(0, null, 4);
        }
    }

    public final void run() {
        try {
            while (!browserOpened) {
                frameStartTime = System.currentTimeMillis();
                if (soundPlayer!=null) {
                    soundPlayer.update();
                }
                switch (screenState) {
                    case 10:
                        // Cover images are dropped before play data loads. State 11 then calls
                        // reset(7) every frame.
                        coverImages = null;
                        loadDifficulty();
                        initIconOffsets();
                        frameCount = 0;
                        screenState = 11;
                        break;
                    case 11:
                        reset(7);
                        break;
                    case 30:
                        tick();
                        break;
                    case 40:
                        // The loading screen is repainted at 1, 30, 60, 80 and 100 between the
                        // stages below.
                        repaintWith(1);
                        accessSave(1, null, 5);
                        coverImages = null;
                        background = null;
                        repaintWith(30);
                        background = new GameScene(this);
                        repaintWith(60);
                        initGame();
                        repaintWith(80);
                        bannerTimer = 3;
                        background.flags = new byte[10];
                        onEnter();
                        repaintWith(100);
                        // Loading ends on screen 30, with mode -10 set by returnToTitle.
                        returnToTitle();
                        background.showFade(0);
                        break;
                    case 888:
                        checkPurchase();
                        break;
                    default:
                        break;
                }
                // Input is handled on the game thread, once per frame, before painting.
                if (busy || repaintRequested) {
                    handleKeyInput();
                }
                repaintRequested = false;
                // Busy is kept only in mode -10 for keys other than -6, -7 and 53. There a held
                // direction key repeats every frame. Every other key, and every other mode, is
                // handled once per press.
                if (mode != -10 || (mode == -10 && keyCode == -6) || keyCode == -7 || keyCode == 53) {
                    clearBusy();
                }
                repaint();
                serviceRepaints();
                frameCount++;
                // Wraps far below the short limit of 32767. Anything using frameCount % n jumps
                // once at the wrap.
                if (frameCount > 10000) {
                    frameCount = 0;
                }
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                // a requested delay replaces the normal pacing of about 80 ms per frame
                if (sleepDelay>0) {
                    Thread.sleep((long) sleepDelay);
                    sleepDelay = 0;
                }else if (frameElapsed<80L){
                    Thread.sleep(80L - frameElapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            repaint();
            serviceRepaints();
            // After an exception the last frame is painted once. The app closes only after key
            // code 48 has been recorded by keyPressed.
            while (keyCode != 48) {
            }
        }
        midlet.destroyApp(true);
    }

    protected final void paint(Graphics g) {
        // Kept on the base class because handleKeyInput also draws through it, outside paint.
        super.g = g;
        super.graphicsWrapper = DrawUtil.wrap(g);
        setClip();
        g.setFont(super.currentFont);
        int x;
        int y;
        int font;
        int i2 = 0;
        switch (screenState) {
            case 0:
                fillBackground(0);
                g.setColor(0xFFFFFF);
                g.drawString("载入中...", 88, 102, Graphics.HCENTER | Graphics.TOP);
                // Switching to 10 here, rather than in run, makes the loading in run start only
                // after the loading text has been drawn once.
                screenState = 10;
                break;
            case 20:
                x = 6;
                y = 140;
                font = y + 30;
                drawPanel(x, y, 168, 55, 0);
                g.drawString("这将清空以前的记录", x + 8, y + 8, Graphics.LEFT | Graphics.TOP);
                // font holds the button row, 30 px below the panel top.
                drawButton("是", x + 110, font, 1, this.confirmChoice == (byte) 1);
                drawButton("否", x + 140, font, 1, this.confirmChoice == (byte) 0);
                break;
            case 30:
                render();
                break;
            case 40:
                fillBackground(0);
                drawBar(23, 120, frameCount, 100, 0, 130);
                break;
            case 60:
                switch (subState) {
                    case 0:
                        // At 6 px per frame, 68 frames give exactly 408, so the menu first appears
                        // on frame 69. At 80 ms a frame that is about 5.5 s.
                        if (frameCount * 6>408){
                            menuReady = true;
                        }
                        if (coverImages != null) {
                            g.drawImage(coverImages[0], 0, 0, Graphics.LEFT|Graphics.TOP);
                            g.setClip(0,11,176,182);
                            // Two copies 50 px apart scroll down 6 px per frame inside the clip.
                            g.drawImage(coverImages[1], 19, frameCount*6+50, Graphics.LEFT|Graphics.TOP);
                            g.drawImage(coverImages[1], 19, frameCount*6, Graphics.LEFT|Graphics.TOP);
                        }
                        setClip();
                        if (menuReady) {
                            // Half the label width plus a pulse of 0..3 px that changes every 2
                            // frames.
                            i2 = (super.currentFont.stringWidth(menuLabels[category]) >> 1) + frameCount / 2 % 4;
                            drawSymmetricPair(115, 190, i2);
                            // The label is drawn twice, the darker copy 1 px up and left, to give
                            // it a shadow.
                            g.setColor(0x08143A);
                            g.drawString(menuLabels[category], 114, 179, Graphics.TOP|Graphics.HCENTER);
                            g.setColor(0x8593C0);
                            g.drawString(menuLabels[category], 115, 180, Graphics.TOP|Graphics.HCENTER);
                        }
                        break;
                    case 2:
                        drawBackground();
                        byte[][] fades = {new byte[]{65, 70}, new byte[]{60, 64}, new byte[]{55, 58}, new byte[]{52, 52}, new byte[]{46, 45}, new byte[]{41, 41}};
                        byte[] rhythms = new byte[]{-4, -2, 0, 1, 3, 5, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3};
                        // trackIndex must stay within 0..5, the rows of fades. Track 0 has no
                        // wobble.
                        byte b = rhythms[frameCount % rhythms.length];
                        g.drawImage(soundIcons[0], 57, 27, Graphics.LEFT | Graphics.TOP);
                        if (soundPlayer.trackIndex == 0) {
                            b = 0;
                        }
                        g.drawImage(soundIcons[1], fades[soundPlayer.trackIndex][0] + b, fades[soundPlayer.trackIndex][1] - b, Graphics.LEFT | Graphics.TOP);
                        drawLeftCap(0, 204, 176);
                        break;
                    case 3:
                        if (null == menuLabels) {
                            if (category == (byte) 0) {
                                splitText("聊斋-聂小倩唯美伤感的爱情故事+奇幻恐怖的鬼魂世界+新写实派的中国画风，星河游戏在小说原著基础上的发挥和想象，给你从未经历过的新聊斋。 ", 9);
                            } else if (category == (byte) 1) {
                                splitText("右软键确定和选择，左软键返回，数字键5进行对话，   2/上：向上移动，4/左：向左移动，6/右：向右移动，8/下：向下移动。", 9);
                            }
                        }
                        drawBackground();
                        g.setColor(0x392820);
                        // This loop needs menuLabels filled by splitText. Only categories 0 and 1
                        // have text above, and the page toggle keeps category within those two.
                        while (i2 < menuLabels.length) {
                            g.drawString(menuLabels[i2], 14, (i2 * 22) + 10, Graphics.LEFT | Graphics.TOP);
                            i2++;
                        }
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
            case 888:
                drawShopPage();
                break;
            default:
                break;
        }
        updateMessage();
    }

    private void drawAbout() {
        drawBackground();
        super.g.setColor(0x392820);
        String[] bs = new String[]{"游戏名：", "聊斋-聂小倩","开发商：星河游戏","发行商:","远帆传媒","客服电话：","000-00000000","客服邮箱：","service@publisher.example"};
        for (int j = 0; j < bs.length; j++) {
            // Lines are 20 px apart and centred in 204 px. The shift binds after the subtraction,
            // so with 9 lines the top is (204 - 180) >> 1 = 12, and lines run from y 12 to y 172.
            super.g.drawString(bs[j], 88, 20*j+(204-20*bs.length>>1), Graphics.HCENTER|Graphics.TOP);
        }
        drawLeftCap(0, 204, 176);
    }

    protected void hideNotify() {
        clearBusy();
        // Screen 11 and the shop screen are never paused.
        if (screenState != 11 && screenState != 888) {
            // Already paused, savedState is left alone so that resuming goes back to the real
            // screen, not to 100.
            if (screenState != 100) {
                savedState = (byte) screenState;
            }
            screenState = 100;
            soundPlayer.refresh();
            soundPlayer.active = false;
        }
        dirty3 = true;
    }

    protected void showNotify() {
        soundPlayer.refresh();
    }

    private void resumeFromPause() {
        // -1 means no screen was saved, so the resume key does nothing.
        if (savedState != -1) {
            screenState = savedState;
            frameCount = 0;
            soundPlayer.active = true;
            soundPlayer.update();
        }
    }

    protected final void keyPressed(int keyCode) {
        busy = true;
        repaintRequested = true;
        // The key is only recorded here. Handling happens on the run thread, in handleKeyInput.
        BattleScreen.keyCode = mapKeyCode(keyCode);
    }

    private final void handleKeyInput() {
        // Six or more idle ticks swallow the pending key and reset the counter.
        if (idleTicks>=6) {
            idleTicks = (byte) 0;
            clearBusy();
            return;
        }
        switch (screenState) {
            case 12:
                if (keyCode == -7) {
                    reset(7);
                    break;
                }
                break;
            case 20:
                // Choice 0 with a select key, or the -7 key at any choice, leaves the prompt
                // without calling accessSave.
                if (this.confirmChoice == (byte) 0 && (keyCode == -6 || keyCode == 53) || keyCode == -7) {
                    confirmChoice = (byte) -1;
                    openMainMenu();
                    break;
                }
                // Choice 1 goes through startGameFromMenu, which requests save op 3 before loading
                // starts.
                if (this.confirmChoice == (byte) 1 && (keyCode == -6 || keyCode == 53)) {
                    confirmChoice = (byte) -1;
                    startGameFromMenu();
                    break;
                }
                if (keyCode == -3 || keyCode == -4) {
                    // XOR only flips between 0 and 1; a choice of -1 would become -2. The prompt
                    // must therefore be opened with 0 or 1, as the category 2 case does with 0.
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
                            if ((keyCode == -6) || (keyCode == 53)) {
                                switch (category){
                                    case 0:
                                        openWebsite();
                                        break;
                                    case 1:
                                        this.enterGameState();
                                        break;
                                    case 2:
                                        this.screenState = 20;
                                        this.menuLabels = new String[]{"否", "是"};
                                        this.confirmChoice = (byte) 0;
                                        break;
                                    case 3:
                                        this.openSoundSettings(0);
                                        break;
                                    case 4:
                                        this.openHelp(0);
                                        break;
                                    case 5:
                                        this.openCredits();
                                        break;
                                    case 6:
                                        // This ends the run loop, which then calls destroyApp.
                                        browserOpened = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                moveCursor(7, 0, 16, 1, 0);
                            }
                        } else if (keyCode == -6 || keyCode == 53) {
                            menuReady = true;
                        }
                        break;
                    case 2:
                        if (keyCode == -7) {
                            soundIcons = null;
                            // battleFlag 1 means the screen was opened from the in-game menu, so
                            // the game menu is shown again.
                            if (battleFlag == (byte) 1) {
                                background.paint(g);
                                openGameMenu();
                            } else {
                                openMainMenu();
                            }
                            saveDifficulty();
                            break;
                        }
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
                            if (battleFlag == (byte) 1) {
                                background.paint(g);
                                openGameMenu();
                            } else {
                                openMainMenu();
                            }
                            break;
                        }
                        if (keyCode == -3 || keyCode == -1
                                || keyCode == -4 || keyCode == -2) {
                            // Any direction flips between the two help pages. Clearing menuLabels
                            // makes paint split the new page's text.
                            this.menuLabels = (String[]) null;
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
            case 888:
                handleKey2();
                break;
            default:
                break;
        }
    }

    /**
     * Releasing any key stops the repeat that mode -10 keeps alive.
     */
    protected final void keyReleased(int i) {
        clearBusy();
    }

    void openMainMenu() {
        screenState = 60;
        subState = 0;
        this.menuReady = false;
        frameCount = 0;
        category = 0;
        itemIndex2 = 0;
        menuLabels = null;
        // Indexes 0..6 match the category cases handled on the main menu in handleKeyInput.
        menuLabels = new String[]{"更多游戏", "旧的回忆", "新的历程", "设  置", "帮  助",  "关  于", "退  出"};
        releaseDialog();
        background = null;
        heroes = null;
        backgroundImage = null;
        gameImageWrapper = (GameImage)null;
        coverImages = null;
        coverImages = new Image[2];
        gameWinImages = (Image[])null;
        // Index 1 is the strip scrolled by the cover animation. Index 0 is drawn fixed behind it.
        coverImages[1] = loadImageFromPath("/pic/fengmian1.png");
        coverImages[0] = loadImageFromPath("/pic/fengmian0.png");
        soundPlayer.setMusic(1);
    }

    void openHelp(int i) {
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        battleFlag = (byte) i;
        screenState = 60;
        subState = 3;
        category = (byte) 0;
        menuLabels = null;
    }

    void openSoundSettings(int i) {
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        soundIcons = new Image[2];
        int i2 = 0;
        while (i2 < soundIcons.length) {
            soundIcons[i2] = loadImageFromPath("/pic/sound/" + i2 + ".png");
            i2++;
        }
        battleFlag = (byte) i;
        screenState = 60;
        subState = 2;
        soundPlayer.setMusic(1);
    }

    void openCredits() {
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        battleFlag = (byte) screenState;
        screenState = 60;
        subState = 4;
    }

    void startNewGame(int i) {
        battleFlag = (byte) i;
        mode = -16;
        category = 0;
        iconImages[0] = null;
        iconImages[0] = loadImageFromPath("/pic/interface1/12.png");
        splitText(itemTexts[category][1], 9);
    }


    void openGameMenu() {
        soundPlayer.setMusic(0);
        idleTicks = 0;
        itemIndex2 = 0;
        category = 0;
        battleFlag = 0;
        selectIndex = 0;
        this.menuLabels = new String[]{"购买道具", "继续游戏", "帮    助", "设    置", "回主菜单", "保    存", "读    取"};
        mode = 99;
        screenState = 30;
    }

    void openItemMenu() {
        bigHeadImages = (Image[][]) null;
        iconImages[0] = null;
        // Collecting here, between dropping the old head and icon images and loading the new icon,
        // keeps both from being held at once.
        System.gc();
        iconImages[0] = loadImageFromPath("/pic/interface1/0.png");
        idleTicks = 0;
        menuLabels = new String[]{"装备", "道具", "魔法"};
        // Coming from mode -10, or with nothing selected, the first hero is shown.
        if (mode == -10 || selected == null) {
            selected = heroes[0];
        }
        mode = 98;
    }

    void returnToTitle() {
        menuLabels = null;
        itemIndex2 = 0;
        category = 0;
        scrollOffset = 0;
        selectIndex = 0;
        battleFlag = 0;
        screenState = 30;
        mode = -10;
        flagE = 0;
        releaseBattleImages();
        bigHeadImages = (Image[][]) null;
        itemPanel.reset();
        soundPlayer.setMusic(4);
    }

    void prepareConfirm() {
        frameCount = 0;
        confirmChoice = (byte) -1;
        mode = -11;
    }

    void enterSlotMode(int i, int i2) {
        battleFlag = (byte) i2;
        selectCategory(i);
        mode = -25;
        confirmChoice = (byte) -1;
        loadBigHeads();
    }

    void enterMode(int i) {
        selectIndex = (byte) 0;
        selectCategory(i);
        mode = 17;
        confirmChoice = (byte) -1;
    }

    public void loadGameWindow(int gameWindowId) {
        try {
            soundPlayer.setMusic(1);
            mode = 50;
            gameWinImages = (Image[])null;
            background.releaseAll();
            clearData();
            Image[] tmpImages = new Image[3];
            for (int k = 0; k<3; k++){
                tmpImages[k] = loadImageFromPath("/pic/gamewin/" + k + ".png");
            }
            // Each row holds the background file suffix, then the width and height of the composed
            // buffer.
            short[][] compObj = new short[][]{{2, 22, 40}, {1, 48, 40}, {1, 58, 44}};
            // Each entry is {gamewin image index, x, y} drawn into the buffer. For id 2, image 0
            // goes at (0, 1) and image 1 at (20, 1) on a 48 x 40 buffer, with /pic/gamewin/01.png
            // as background.
            byte[][][] tmpPosArray = new byte[][][]{{{0, 0, 0}}, {{0, 0, 1}, {1, 20, 1}}, {new byte[]{2, 19, 0}, {0, 0, 2}, {1, 40, 2}, new byte[]{2, 19, 0}}};
            // Ids 1..3 pick row id - 1 of compObj and tmpPosArray. Any other id throws on
            // indexing, and the catch only logs it. By then mode, images and data have already
            // been released.
            int k = gameWindowId - 1;
            backgroundImage = loadImageFromPath("/pic/gamewin/0" + compObj[k][0] + ".png");
            Image buffer = DrawUtil.createImage(compObj[k][1], compObj[k][2], 0 );
            Graphics bg = buffer.getGraphics();
            // This clip is larger than any buffer built here, so no piece is cut off.
            bg.setClip(0, 0, 300, 300);
            for (int g = 0; g<tmpPosArray[k].length; g++){
                bg.drawImage(tmpImages[tmpPosArray[k][g][0]], tmpPosArray[k][g][1], tmpPosArray[k][g][2], Graphics.LEFT|Graphics.TOP);
            }
            gameImageWrapper = new GameImage(buffer);
            if (gameWindowId == 3) {
                background.splitText("宁采臣自此放弃了仕途之梦，和二位女子隐居山林，过着清幽的生活。", 9);
            }else if (gameWindowId == 2) {
                background.splitText("怀着对小倩的无限思念，宁采臣携小青游荡世间，执着地寻找着转世投胎的小倩。没有人知道他们凭借什么在找寻，又有没有找到..", 9);
            }else if (gameWindowId == 1) {
                background.splitText("孑然一身的宁采臣继续踏上了他的上京之路，等待他的是无尽的思念，还是不可逆转的遗忘。", 9);
            }
            frameCount = 0;
            hpPercent = 100;
            msgY = 180;
            animTick = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void releaseDialog(){
        if (background!=null){
            background.releaseAll();
        }
        backgroundImages = null;
        System.gc();

    }
    void startGameFromMenu() {
        accessSave(0, null, 3);
        enterGameState();
    }

    void enterGameState() {
        screenState = 40;
        frameCount = 0;
    }

    void shutdownGame(){
        this.background.saveAll();
        saveGame();
        saveUnlockFlags();
    }

}
