import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game menu (confirm key on the map, mode 99): its entries, saving and loading. */
public class GameMenuTest {
    private static BattleScreen game;

    /** A new game once the intro has run: 宁采臣 on map 22 at (2,3), facing down. */
    private static void start() throws Exception {
        game = Phone.newGame();
    }

    /** Opens the game menu from the map and picks entry n (0 购买道具 … 6 读取). */
    private static void menu(int n) throws Exception {
        Phone.pressAfterMessage(-6);
        assertEquals(99, game.mode);
        while (game.gameMenuCursor.index != n) {
            Phone.pressAfterMessage(game.gameMenuCursor.index < n ? -2 : -1);
        }
        Phone.pressAfterMessage(-6);
    }

    private static void waitPage(final int screen, final int sub) throws Exception {
        Phone.waitFor("screen " + screen + "/" + sub, new Phone.Check() {
            public boolean ok() {
                return game.screenState == screen && ((Integer) Phone.get("subState")).intValue() == sub;
            }
        });
    }

    @Test
    public void entriesOpenTheirPagesAndComeBack() throws Exception {
        start();
        menu(1);
        assertEquals(-10, game.mode);
        // help and settings are the title's pages; back returns to the game menu
        menu(2);
        waitPage(60, 3);
        Phone.pressAfterMessage(-7);
        assertEquals(99, game.mode);
        assertEquals(30, game.screenState);
        Phone.pressAfterMessage(-7);
        menu(3);
        waitPage(60, 2);
        Phone.pressAfterMessage(-7);
        assertEquals(99, game.mode);
        assertEquals(30, game.screenState);
        Phone.pressAfterMessage(-7);
        assertEquals(-10, game.mode);
        // 购买道具 opens the purchase menu, back returns here
        menu(0);
        assertEquals(BattleScreen.SHOP_STATE, game.screenState);
        Phone.pressAfterMessage(-7);
        assertEquals(99, game.mode);
        Phone.pressAfterMessage(-7);
        menu(4);
        waitPage(60, 0);
    }

    @Test
    public void saveThenLoadRestoresPositionCoinsAndBag() throws Exception {
        start();
        // the starting sword is worn, so the bag record starts with item 0 at -1
        game.coins = 250;
        game.itemCounts[1][0] = 2;
        menu(5);
        Phone.waitMode(-10);
        assertEquals("存储完毕", game.noticeMessage);
        Phone.pressAfterMessage(-2);
        Phone.waitFor("a step down", new Phone.Check() {
            public boolean ok() {
                return game.scene.playerPixelY == 4 * 16;
            }
        });
        game.coins = 0;
        game.itemCounts[1][0] = 0;
        // 读取 asks first with 否 chosen: confirming that keeps playing
        menu(6);
        assertEquals(1, game.confirmChoice);
        Phone.pressAfterMessage(-6);
        assertEquals(-1, game.confirmChoice);
        assertEquals(99, game.mode);
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-3);
        assertEquals(0, game.confirmChoice);
        Phone.pressAfterMessage(-6);
        Phone.waitMode(-10);
        assertEquals(3 * 16, game.scene.playerPixelY);
        assertEquals(250, game.coins);
        assertEquals(2, game.itemCounts[1][0]);
        assertEquals(-1, game.itemCounts[0][0]);
    }
}
