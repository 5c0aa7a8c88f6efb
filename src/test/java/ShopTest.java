import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The merchant of map 21 (map opcode 18): buying (mode 18) and selling (mode 17). */
public class ShopTest {
    private static BattleScreen game;

    /**
     * Continues a save standing before the merchant at (2,3), facing up, with the given coins and
     * bag counts (ids 25 and up: bag[id]), and talks to him: his menu opens.
     */
    private static void talkToMerchant(int coins, byte[] bag) throws Exception {
        if (Phone.game != null) {
            Phone.restart();
        }
        game = Phone.title();
        game.accessSave(2, new byte[] {21, 2, 3, 1, 3, 22, 1, (byte) coins, (byte) (coins >> 8), 0, 0, 0, 0, 1, 20}, 2);
        byte[] noScriptsRun = new byte[26];
        noScriptsRun[0] = 25;
        game.accessSave(3, noScriptsRun, 2);
        game.accessSave(4, bag, 2);
        Phone.pick(1);
        Phone.waitMode(-10);
        Phone.waitFor("the fade-in to end", new Phone.Check() {
            public boolean ok() {
                return game.scene.mode == 0;
            }
        });
        Phone.pressAfterMessage(53);
        Phone.waitFor("the merchant's menu", new Phone.Check() {
            public boolean ok() {
                return game.confirmChoice == 0;
            }
        });
    }

    /** Picks row n of the merchant's menu (买装备 买道具 卖装备 卖道具 短信 离开). */
    private static void choose(int n) throws Exception {
        while (game.confirmChoice != n) {
            Phone.pressAfterMessage(-2);
        }
        Phone.pressAfterMessage(-6);
    }

    private static byte[] bag(int id, int count) {
        byte[] bag = new byte[47];
        bag[id] = (byte) count;
        bag[43] = 1;
        return bag;
    }

    @Test
    public void buyThenSell() throws Exception {
        talkToMerchant(200, bag(25, 1));
        choose(1);
        assertEquals(18, game.mode);
        // row 0 is 草药 at 25; two of them
        assertEquals(25, game.shopStock[0][0]);
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-4);
        assertEquals(2, game.lineCount);
        Phone.pressAfterMessage(-6);
        assertEquals(150, game.coins);
        assertEquals(3, game.getCount(25));
        Phone.pressAfterMessage(-7);
        Phone.waitMode(-10);
        Phone.pressAfterMessage(53);
        choose(3);
        assertEquals(17, game.mode);
        // 草药 sells at 5; two of the three
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-4);
        Phone.pressAfterMessage(-6);
        assertEquals(160, game.coins);
        assertEquals(1, game.getCount(25));
        // the monster book has no sell price
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-6);
        assertEquals("任务物品，无法卖出", game.noticeMessage);
        assertEquals(160, game.coins);
        assertEquals(1, game.getCount(43));
        Phone.pressAfterMessage(-7);
        Phone.waitMode(-10);
    }

    @Test
    public void buyingStopsAtTheCoinsAndAt99() throws Exception {
        talkToMerchant(60, bag(25, 99));
        choose(1);
        Phone.pressAfterMessage(-6);
        assertEquals("物品栏已满", game.noticeMessage);
        assertEquals(0, game.tradeStep);
        // 伤药 costs 80
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-6);
        assertEquals("你的现金不足", game.noticeMessage);
        assertEquals(0, game.tradeStep);
        // 60 coins buy two 草药 at most, and 97 owned leave room for two
        game.itemCounts[1][0] = 0;
        Phone.pressAfterMessage(-1);
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-4);
        Phone.pressAfterMessage(-4);
        assertEquals(2, game.lineCount);
        Phone.pressAfterMessage(-7);
        game.coins = 1000;
        game.itemCounts[1][0] = 97;
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-4);
        Phone.pressAfterMessage(-4);
        assertEquals(2, game.lineCount);
        Phone.pressAfterMessage(-6);
        assertEquals(99, game.getCount(25));
        assertEquals(1000 - 50, game.coins);
    }
}
