/*
 * Drives the purchase pages reached from the game menu. With no replacement SmsSender, each of the
 * three rows ends in buy state 2 and leaves coins, multiplier and level cap unchanged. With a
 * sender whose sendPayload returns true, the first page ends in state 3, grants 5000 coins and two
 * of item lastPhase, and saves the coins.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The SMS purchase shop (screen 888) opened from the game menu's 购买道具. */
public class SmsShopTest {
    private static BattleScreen game;

    /** A new game once the intro has run, with the purchase menu open. */
    private static void openPurchaseMenu() throws Exception {
        game = Phone.newGame();
        // The first confirm opens the game menu; the second takes its entry 0, 购买道具.
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-6);
        assertEquals(BattleScreen.SHOP_STATE, game.screenState);
        // No page is open yet, only the row list.
        assertEquals(-1, game.itemIndex);
    }

    /** Buys on the open page and waits for the stand-in's answer: 2 failed, 3 paid. */
    private static void buy(final int answer) throws Exception {
        // The answer comes later, so buyState is polled rather than read at once.
        Phone.pressAfterMessage(-6);
        Phone.waitFor("the purchase answer", new Phone.Check() {
            public boolean ok() {
                return game.buyState == answer;
            }
        });
    }

    @Test
    public void everyPurchaseFails() throws Exception {
        openPurchaseMenu();
        // 购买游戏币 → page 0, 购买多倍经验 → page 2, 购买等级上限 → page 4
        int[] pages = {0, 2, 4};
        // The cursor starts at row 0 each time, so row n takes n downs: row 2 gives two downs and
        // page 4.
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < row; i++) {
                Phone.pressAfterMessage(-2);
            }
            Phone.pressAfterMessage(-6);
            assertEquals(pages[row], game.itemIndex);
            buy(2);
            assertEquals(0, game.coins);
            assertEquals(1, game.bonusMultiplier);
            assertEquals(20, game.levelCap);
            // back leaves to the game menu
            Phone.pressAfterMessage(-7);
            assertEquals(99, game.mode);
            assertEquals(30, game.screenState);
            // Confirm reopens the purchase menu from the game menu.
            Phone.pressAfterMessage(-6);
            assertEquals(BattleScreen.SHOP_STATE, game.screenState);
        }
        Phone.pressAfterMessage(-7);
        assertEquals(99, game.mode);
        assertEquals(30, game.screenState);
    }

    @Test
    public void aPaidPurchaseGivesCoinsAndItemsAndSaves() throws Exception {
        // sendPayload answers true here; the finally block puts the static instance back to null.
        Field instance = SmsSender.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new SmsSender() {
            boolean sendPayload(String id) {
                return true;
            }
        });
        try {
            openPurchaseMenu();
            // Opens page 0, the 购买游戏币 page.
            Phone.pressAfterMessage(-6);
            buy(3);
            assertEquals(5000, game.coins);
            assertEquals(2, game.getCount(game.lastPhase));
            Phone.pressAfterMessage(-7);
            Phone.waitMode(-10);
            byte[] header = game.accessSave(2, null, 1);
            // Coins are stored low byte at 7 and high byte at 8: 5000 is 19 * 256 + 136.
            assertEquals(5000, (header[8] & 255) << 8 | header[7] & 255);
        } finally {
            instance.set(null, null);
        }
    }
}
