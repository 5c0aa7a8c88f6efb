/*
 * Drives the title screen (screenState 60) by key presses and reads which page is shown through
 * subState: 0 is the main list, and picks 3, 4 and 5 open pages 2, 3 and 4. Each test begins on
 * the title through Phone.title and returns there, and startAgain restarts any game left by an
 * earlier test. The tests also check that the sound level is stored and read back after a restart,
 * and that a new game asks before replacing a save. Continue must load the save, and hiding the
 * canvas must pause the game (state 100) until the back key is pressed.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The title menu's pages, the phone's keys, pause and resume. Each test starts and ends on the title. */
public class TitleMenuTest {
    /**
     * Runs before every test. The first test in a run finds no game and gets one from Phone.title,
     * and later tests restart the existing one.
     */
    @Before
    public void startAgain() throws Exception {
        if (Phone.game != null) {
            Phone.restart();
        }
    }

    /**
     * subState is read by name through Phone.get and comes back boxed as an Integer.
     */
    private static int subState() {
        return ((Integer) Phone.get("subState")).intValue();
    }

    /**
     * Polls because page changes land on later frames. It also requires screenState 60, so a page
     * number left over on another screen cannot pass.
     */
    private static void waitSubState(final int s) throws Exception {
        Phone.waitFor("page " + s, new Phone.Check() {
            public boolean ok() {
                return Phone.game.screenState == 60 && subState() == s;
            }
        });
    }

    @Test
    public void digitKeysMoveLikeArrows() throws Exception {
        BattleScreen game = Phone.title();
        // Digit 6 acts as right and digit 4 as left: the category goes 0 → 1 → 0.
        Phone.press('6');
        assertEquals(1, game.category);
        Phone.press('4');
        assertEquals(0, game.category);
        // the left soft key is back (-7): nothing to go back to here
        Phone.press(-7);
        assertEquals(0, subState());
    }

    @Test
    public void soundLevelIsSavedAndLoadedOnTheNextStart() throws Exception {
        Phone.title();
        // Pick 3 opens page 2, the sound settings.
        Phone.pick(3);
        waitSubState(2);
        int level = BattleScreen.soundPlayer.volumeLevel;
        // Left then up together add 2 to the level, capped at 5 (for example 2 → 4, or 4 → 5).
        // Right then takes one off.
        Phone.press(-3);
        Phone.press(-1);
        assertEquals(Math.min(5, level + 2), BattleScreen.soundPlayer.volumeLevel);
        Phone.press(-4);
        assertEquals(Math.min(5, level + 2) - 1, BattleScreen.soundPlayer.volumeLevel);
        int saved = BattleScreen.soundPlayer.volumeLevel;
        // Back returns to page 0, and the level at this point is what the restart below must find.
        Phone.press(-7);
        waitSubState(0);
        // a fresh VM starts with a fresh player; the level must come from record 6
        BattleScreen.soundPlayer = new AudioPlayer();
        BattleScreen.soundPlayer.volumeLevel = 0;
        Phone.restart();
        Phone.title();
        // Phone.title after the restart must load the stored level over the 0 set above.
        assertEquals(saved, BattleScreen.soundPlayer.volumeLevel);
    }

    @Test
    public void helpPagesFlipAndBackReturns() throws Exception {
        BattleScreen game = Phone.title();
        Phone.pick(4);
        // The help pages use category as the page number: down goes forward and left goes back.
        waitSubState(3);
        assertEquals(0, game.category);
        Phone.press(-2);
        assertEquals(1, game.category);
        Phone.press(-3);
        assertEquals(0, game.category);
        Phone.press(-7);
        waitSubState(0);
    }

    @Test
    public void aboutPageBackReturns() throws Exception {
        Phone.title();
        Phone.pick(5);
        waitSubState(4);
        // The pick key does nothing on the about page, and only back leaves it.
        Phone.press(-6);
        assertEquals(4, subState());
        Phone.press(-7);
        waitSubState(0);
    }

    @Test
    public void newGameWipesTheOldSave() throws Exception {
        final BattleScreen game = Phone.title();
        // an old save standing on map 0
        game.accessSave(2, new byte[] {0, 2, 1, 2, 0, 22, 0, 0, 0, 0, 0, 0, 0, 1, 20}, 2);
        // "no" and the back key keep it
        Phone.pick(2);
        // With a save present, the new-game pick asks first (screenState 20), and the pick key on
        // the default choice keeps the save.
        assertEquals(20, game.screenState);
        Phone.press(-6);
        Phone.title();
        Phone.pick(2);
        Phone.press(-7);
        Phone.title();
        // Reading record 2 back (mode 1) still gives the old save's first byte, 0.
        assertEquals(0, game.accessSave(2, null, 1)[0]);
        // "yes" deletes it: the new game starts on map 22
        Phone.pick(2);
        // Left moves the choice to 1, "yes", and the pick then deletes the save and starts a new
        // game.
        Phone.press(-3);
        assertEquals(1, game.confirmChoice);
        Phone.press(-6);
        // The map appears some frames later, so the test polls for screenState 30 and mode -10.
        Phone.waitFor("the map", new Phone.Check() {
            public boolean ok() {
                return game.screenState == 30 && game.mode == -10;
            }
        });
        assertEquals(22, game.scene.mapId);
    }

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        final BattleScreen game = Phone.title();
        // saved on map 0 at (2, 1) with 123 coins
        game.accessSave(2, new byte[] {0, 2, 1, 2, 0, 22, 0, 123, 0, 0, 0, 0, 0, 1, 20}, 2);
        // Record 3 is seeded as a 26-byte array with first byte 25, so the load has a record there
        // to read.
        byte[] noScriptsRun = new byte[26];
        noScriptsRun[0] = 25;
        game.accessSave(3, noScriptsRun, 2);
        Phone.pick(1);
        // The continue pick switches to screenState 40 at once, and the map follows later.
        assertEquals(40, game.screenState);
        Phone.waitFor("the map", new Phone.Check() {
            public boolean ok() {
                return game.screenState == 30 && game.mode == -10;
            }
        });
        assertEquals(0, game.scene.mapId);
        // The coin count comes from the saved bytes, so 123 shows that the save was really loaded.
        assertEquals(123, game.coins);
    }

    @Test
    public void pauseShowsPauseScreenAndBackResumes() throws Exception {
        final BattleScreen game = Phone.title();
        Phone.pick(4);
        waitSubState(3);
        Display display = Display.getDisplay(MainMidlet.getInstance());
        // Showing a Form hides the game canvas, which must bring up the pause screen (100) with
        // sound inactive.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause screen", new Phone.Check() {
            public boolean ok() {
                return game.screenState == 100;
            }
        });
        assertEquals(false, BattleScreen.soundPlayer.active);
        display.setCurrent(game);
        // Back on the canvas, the pick key leaves the game paused. Only back resumes it, on the
        // help page it left and with sound active again.
        Phone.press(-6);
        assertEquals(100, game.screenState);
        Phone.press(-7);
        waitSubState(3);
        assertEquals(true, BattleScreen.soundPlayer.active);
        Phone.press(-7);
        waitSubState(0);
    }
}
