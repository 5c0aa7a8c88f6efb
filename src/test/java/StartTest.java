/*
 * Checks that a fresh start lands on the title menu: screen state 60, page 0 of subState, and the
 * cursor on 更多游戏.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTitleMenu() throws Exception {
        BattleScreen game = Phone.title();
        assertEquals(60, game.screenState);
        assertEquals(0, ((Integer) Phone.get("subState")).intValue());
        assertEquals("更多游戏", game.menuLabels[game.category]);
    }
}
