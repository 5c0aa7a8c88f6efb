/*
 * Checks that the title's more-games entry (0) and exit entry (6) each end the MIDlet, and what
 * each leaves behind.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title entries that end the MIDlet: more games and exit. */
public class LeaveGameTest {
    @Test
    public void moreGamesOpensTheWebPageAndCloses() throws Exception {
        BattleScreen game = Phone.title();
        game.accessSave(0, null, 0);
        Phone.pick(0);
        Phone.waitDestroyed();
        assertTrue(game.browserOpened);
        assertNull(game.recordStore);
    }

    @Test
    public void exitEndsTheLoop() throws Exception {
        // Gives a running MIDlet whether or not the other test already destroyed one here.
        Phone.restart();
        BattleScreen game = Phone.title();
        Phone.pick(6);
        Phone.waitDestroyed();
        assertTrue(game.browserOpened);
    }
}
