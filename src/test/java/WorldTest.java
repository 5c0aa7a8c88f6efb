import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The world on the map: walking, talking, doors, map scripts and random encounters. */
public class WorldTest {
    private static GameScene scene() {
        return Phone.game.scene;
    }

    private static boolean idle() {
        return Phone.game.screenState == 30 && Phone.game.mode == -10 && scene().mode == 0
                && scene().fadeTimer == -1 && scene().moveStep >= scene().moveDuration && Phone.game.messageTimer == 0;
    }

    /** Waits until the player stands still on the map with nothing running (a key would dismiss a message). */
    private static void waitIdle() throws Exception {
        Phone.waitFor("the player to stand still", () -> idle());
    }

    /**
     * Presses a direction the way a player taps it: held until the turn or step has begun (a few
     * frames when nothing can move), then released. Phone.press holds long enough to turn and step.
     */
    private static void hold(int code) throws Exception {
        String name = code == -1 ? "UP" : code == -2 ? "DOWN" : code == -3 ? "LEFT" : "RIGHT";
        Device device = DeviceFactory.getDevice();
        Vector buttons = device.getButtons();
        J2SEButton button = null;
        for (int i = 0; i < buttons.size(); i++) {
            if (((J2SEButton) buttons.elementAt(i)).getName().equals(name)) {
                button = (J2SEButton) buttons.elementAt(i);
            }
        }
        J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
        final int frame = Phone.game.frameCount;
        input.buttonPressed(button, '\0');
        Phone.waitFor("the key to act", () -> scene().moveStep < scene().moveDuration
                || Math.abs(Phone.game.frameCount - frame) >= 3);
        input.buttonReleased(button, '\0');
        Thread.sleep(60);
    }

    private static void tap(int code) throws Exception {
        hold(code);
        waitIdle();
    }

    /** Like tap, but a random battle may start instead. */
    private static void step(int code) throws Exception {
        hold(code);
        Phone.waitFor("the step", () -> idle() || Phone.game.mode != -10);
    }

    private static void walk(int... codes) throws Exception {
        for (int code : codes) {
            tap(code);
        }
    }

    private static void assertAt(int col, int row, int dir) {
        assertArrayEquals(new int[] {col, row, dir},
                new int[] {scene().playerPixelX / 16, scene().playerPixelY / 16, scene().playerDir});
    }

    /** A new game on map 22 at (2,3) facing down, once the intro text is over. */
    private static void newGame() throws Exception {
        Phone.newGame();
        waitIdle();
    }

    /** From the start, through door 0 of map 22 to map 0, arriving at (6,1). */
    private static void toTheWilds() throws Exception {
        walk(-2, -2, -4, -4, -4, -2, -2, -2);
        assertEquals(0, scene().mapId);
    }

    /** Presses the key until done, giving each press time to act before the next one. */
    private static void pressUntil(int code, Phone.Check done) throws Exception {
        for (int i = 0; i < 120 && !done.ok(); i++) {
            Phone.press(code);
            for (int wait = 0; wait < 20 && !done.ok(); wait++) {
                Thread.sleep(20);
            }
        }
        assertTrue(done.ok());
    }

    @Test
    public void firstPressTurnsNextStepsOneTile() throws Exception {
        newGame();
        assertAt(2, 3, 2);
        tap(-4);
        assertAt(2, 3, 4);
        tap(-4);
        assertAt(3, 3, 4);
    }

    @Test
    public void wallsObjectsAndTheMapEdgeBlockSteps() throws Exception {
        newGame();
        // the fence at (3,1) is on the front layer
        walk(-4, -4, -1, -1, -1);
        assertAt(3, 2, 1);
        // the rock at (4,4)
        walk(-2, -2, -4, -4, -2, -2);
        assertAt(4, 3, 2);
        // the elder at (6,2)
        walk(-4, -4, -4, -1, -1);
        assertAt(6, 3, 1);
        // (8,3) is door 1, still closed: a plain tile on the map edge
        walk(-4, -4, -4, -4);
        assertAt(8, 3, 4);
        assertEquals(22, scene().mapId);
    }

    @Test
    public void cameraFollowsOnlyInsideItsBand() throws Exception {
        newGame();
        toTheWilds();
        assertAt(6, 1, 2);
        // no random battle on this walk
        scene().gaugeMax = 127;
        int scrollX = scene().scrollX;
        walk(-2, -2, -2, -2);
        assertEquals(0, scene().scrollY);
        walk(-2, -2, -2, -2, -2);
        assertAt(6, 10, 2);
        // the map's bottom edge (14 rows) stays on the 204-px screen's bottom
        assertEquals(204 - 14 * 16, scene().scrollY);
        assertEquals(scrollX, scene().scrollX);
        walk(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
        assertAt(6, 1, 1);
        assertEquals(0, scene().scrollY);
    }

    @Test
    public void talkingToTheSignShowsItsTextInPagesOf16() throws Exception {
        newGame();
        walk(-2, -2);
        assertAt(2, 5, 2);
        Phone.press(53);
        Phone.waitFor("the text box", () -> scene().mode == 1 && scene().textPage == 0);
        assertEquals("院子东南角似有古怪，不妨过去看看", scene().textLines[0]);
        assertEquals("吧。", scene().textLines[1]);
        Phone.waitFor("the first page", () -> scene().textCharCount == 16);
        // the player does not walk away while the box is open
        Phone.press(-3);
        assertAt(2, 5, 2);
        Phone.press(53);
        assertEquals(1, scene().textPage);
        Phone.waitFor("the second page", () -> scene().textCharCount == 2);
        Phone.press(-6);
        assertEquals(-1, scene().textPage);
        waitIdle();
        tap(-3);
        assertAt(2, 5, 3);
    }

    @Test
    public void doorLeadsToTheWildsAndTheBackDoorReturns() throws Exception {
        newGame();
        walk(-2, -2, -4, -4, -4, -2, -2);
        assertEquals(0, Phone.game.bannerTimer);
        hold(-2);
        // the map name shows on arrival
        Phone.waitFor("map 0", () -> scene().mapId == 0 && Phone.game.bannerTimer > 0);
        waitIdle();
        // on the entry door (6,0), facing away from it, one step out
        assertAt(6, 1, 2);
        // the door there has no target of its own: it goes back where the player came from
        tap(-1);
        hold(-1);
        Phone.waitFor("map 22", () -> scene().mapId == 22 && Phone.game.bannerTimer > 0);
        waitIdle();
        assertAt(4, 6, 1);
    }

    @Test
    public void walkingInTheWildsFillsTheGaugeUntilABattle() throws Exception {
        newGame();
        toTheWilds();
        int gauge = scene().gaugeValue;
        step(-2);
        assertTrue(scene().gaugeValue > gauge);
        // up and down the path until the gauge is full
        for (int i = 0; i < 60 && Phone.game.mode == -10; i++) {
            int row = scene().playerPixelY / 16;
            step(row == 2 ? -2 : row == 6 ? -1 : -scene().playerDir);
        }
        Phone.waitFor("the battle", () -> Phone.game.mode != -10);
        // escape allowed, 1 to 3 monsters from map 0's list
        assertEquals(1, Phone.game.battleKind);
        assertTrue(Phone.game.monsterPlan.length >= 1 && Phone.game.monsterPlan.length <= 3);
        for (int i = 0; i < Phone.game.monsterPlan.length; i++) {
            int monster = Phone.game.monsterPlan[i][0];
            assertTrue(monster == 8 || monster == 10 || monster == 11);
        }
        assertEquals(0, scene().gaugeValue);
        assertTrue(scene().gaugeMax >= 7 && scene().gaugeMax <= 13);
    }

    @Test
    public void theTigerWaitsForTheTextAndTheMenuThenFollowsTheChoice() throws Exception {
        newGame();
        toTheWilds();
        scene().gaugeMax = 127;
        walk(-2, -2, -2, -4, -4, -4, -4, -4, -4, -2, -2, -2, -2, -2, -2, -4);
        assertAt(11, 9, 4);
        Phone.press(53);
        // "吼——！" waits at the text command for the key
        Phone.waitFor("the text box", () -> scene().textPage == 0);
        int textPc = scene().scriptPc[0];
        Thread.sleep(500);
        assertEquals(textPc, scene().scriptPc[0]);
        Phone.waitFor("the text", () -> scene().textCharCount == 4);
        Phone.press(53);
        // the menu 挑战 / 离开 waits too
        Phone.waitFor("the menu", () -> Phone.game.confirmChoice == 0);
        assertEquals("离开", Phone.game.menuLabels[1]);
        int menuPc = scene().scriptPc[0];
        Phone.press(-2);
        assertEquals(1, Phone.game.confirmChoice);
        assertEquals(menuPc, scene().scriptPc[0]);
        // 离开 loops back to waiting for a talk: no battle
        Phone.press(53);
        waitIdle();
        assertEquals(-1, Phone.game.confirmChoice);
        assertEquals(0, scene().scriptPc[0]);
        // 挑战 starts the tiger's battle, with no escape
        Phone.press(53);
        Phone.waitFor("the text", () -> scene().textCharCount == 4);
        Phone.press(53);
        Phone.waitFor("the menu", () -> Phone.game.confirmChoice == 0);
        Phone.press(53);
        Phone.waitFor("the battle", () -> Phone.game.mode != -10);
        assertEquals(9, Phone.game.monsterPlan[0][0]);
        assertEquals(-1, Phone.game.battleKind);
    }

    @Test
    public void theEldersStoryGivesRewardsOpensTheMarketAndSavesWhatItFinished() throws Exception {
        newGame();
        walk(-4, -4, -4, -4, -4, -1);
        assertAt(6, 3, 1);
        // texts, the battle against the wild dog, gifts, the join message: up to the save prompt
        pressUntil(53, () -> scene().choiceResult == 1);
        assertTrue(Phone.game.coins >= 200);
        assertEquals(2, Phone.game.getCount(25));
        assertEquals(1, Phone.game.getCount(43));
        assertTrue(Phone.game.party[0].inParty);
        assertEquals(2, Phone.game.heroes.length);
        assertEquals(1, scene().doorData[1][6]);
        assertEquals(1, Phone.game.specialAllowed);
        int coins = Phone.game.coins;
        // 是 saves
        Phone.press(53);
        Phone.waitMode(-10);
        Phone.restart();
        Phone.title();
        Phone.pick(1);
        Phone.waitMode(-10);
        // the intro and the story do not run again; what they gave is back
        assertNull(scene().scripts[0]);
        assertNull(scene().scripts[1]);
        assertAt(6, 3, 1);
        assertEquals(coins, Phone.game.coins);
        assertEquals(1, Phone.game.getCount(43));
        assertEquals(2, Phone.game.heroes.length);
        assertEquals(1, scene().doorData[1][6]);
    }

    /** Continues a saved game on map 22 at (6,4) facing down, with or without the monster book. */
    private static void continueAbove(int books) throws Exception {
        if (Phone.game != null) {
            Phone.restart();
        }
        BattleScreen game = Phone.title();
        // a fresh store: deleted, then opened and seeded (a write cannot be the first access)
        game.accessSave(0, null, 3);
        game.accessSave(0, null, 0);
        game.accessSave(2, new byte[] {22, 6, 4, 2, 0, 1, 2, 0, 0, 0, 0, 0, 0, 1, 20}, 2);
        byte[] noScriptsRun = new byte[26];
        noScriptsRun[0] = 25;
        game.accessSave(3, noScriptsRun, 2);
        // items 0, 7 and 13 worn (-1), book 43
        byte[] items = new byte[47];
        items[0] = items[7] = items[13] = -1;
        items[43] = (byte) books;
        game.accessSave(4, items, 2);
        Phone.pick(1);
        Phone.waitMode(-10);
        Phone.waitFor("the intro to end", () -> scene().scripts[0] == null);
        waitIdle();
    }

    @Test
    public void theCutsceneNeedsTheBookThenRunsToTheEnd() throws Exception {
        continueAbove(0);
        tap(-2);
        assertAt(6, 5, 2);
        // without the book the script goes back to its start and nothing happens
        Thread.sleep(500);
        assertEquals(0, scene().scriptPc[3]);
        assertEquals(0, scene().mode);
        continueAbove(1);
        assertEquals(1, Phone.game.getCount(43));
        hold(-2);
        Phone.waitFor("the elder's text", () -> scene().textPage == 0);
        Phone.waitFor("the whole line", () -> scene().textCharCount == 8);
        Phone.press(53);
        // the subtitle plays before the scroll text takes the screen
        Phone.waitFor("the subtitle", () -> scene().subTextTimer > 0 && "宝箱出现了".equals(scene().currentText));
        Phone.waitFor("the scroll text", () -> scene().textRevealCount > 0);
        Phone.press(53);
        // it ends with a teleport, which reloads the map and its scripts
        Phone.waitFor("the end of the cutscene", () -> scene().scripts != null && scene().scripts[3] == null);
        waitIdle();
        // the elder walked back, the player was put back, the chest is out, the sign's script is gone
        assertEquals(6, scene().objectData[0][0]);
        assertEquals(2, scene().objectData[0][1]);
        assertAt(6, 5, 2);
        assertEquals(1, scene().objectData[3][4]);
        assertEquals(24224, scene().scriptPc[5]);
        Phone.press(53);
        Phone.waitFor("the chest's gifts", () -> scene().scripts[4] == null);
        assertEquals(1, Phone.game.getCount(20));
        assertEquals(0, scene().objectData[3][4]);
    }

    @Test
    public void aScriptKilledOnAnotherMapCountsAsFinished() throws Exception {
        newGame();
        // in place of the finished intro: kill script 0 of map 0, then wait until it has finished
        scene().scriptPc[0] = 0;
        scene().scripts[0] = new byte[] {16, 2, 0, 0, 2, 2, 0, 0};
        Phone.waitFor("the wait to go on", () -> scene().scripts[0] == null);
        assertEquals(1, scene().mapFlags[1]);
    }
}
