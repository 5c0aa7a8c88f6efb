import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The endings (map opcode 39): the elder offers them once his story is over. */
public class EndingTest {
    private static BattleScreen game;

    /** Like Phone.waitFor, with room for slow frames. */
    private static void waitLong(String what, Phone.Check check) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static void waitStill() throws Exception {
        Phone.waitFor("the map at rest", new Phone.Check() {
            public boolean ok() {
                GameScene map = game.scene;
                return game.screenState == 30 && game.mode == -10 && map.mode == 0 && map.moveStep >= map.moveDuration;
            }
        });
    }

    /** From the start, plays the elder's story (his battle included) and saves at its end. */
    private static void playTheElderStory() throws Exception {
        game = Phone.newGame();
        waitStill();
        // below the elder, facing him
        Phone.stand(6, 3, 1);
        // the story's last command, the save prompt, marks the story (script 1) finished
        waitLong("the end of the story", new Phone.Check() {
            public boolean ok() throws Exception {
                if ((game.scene.mapFlags[45] & 2) != 0) {
                    return true;
                }
                if (game.mode == -10 || game.mode == -15) {
                    Phone.pressAfterMessage(53);
                } else if (game.mode == -70 || game.mode == -83) {
                    Phone.pressAfterMessage(-6);
                }
                return false;
            }
        });
        if (game.scene.choiceResult != -1) {
            Phone.pressAfterMessage(53);
        }
        Phone.waitMode(-10);
    }

    /** Talks to the elder and picks ending n (0..2) from his menu. */
    private static void chooseEnding(final int n) throws Exception {
        Phone.waitFor("the map at rest", new Phone.Check() {
            public boolean ok() {
                return game.screenState == 30 && game.mode == -10 && game.scene.mode == 0;
            }
        });
        Phone.pressAfterMessage(53);
        // his question, then his menu
        Phone.waitFor("the ending menu", new Phone.Check() {
            public boolean ok() throws Exception {
                if (game.scene.mode == 1) {
                    Phone.pressAfterMessage(53);
                }
                return game.confirmChoice == 0;
            }
        });
        while (game.confirmChoice != n) {
            Phone.pressAfterMessage(-2);
        }
        Phone.pressAfterMessage(53);
        Phone.waitMode(50);
        // mode 50 is set before the ending's picture and text are loaded
        Phone.waitFor("the ending text", new Phone.Check() {
            public boolean ok() {
                return game.scene.textLines != null;
            }
        });
    }

    @Test
    public void endingRollsThenTheTitleComes() throws Exception {
        playTheElderStory();
        chooseEnding(0);
        assertTrue(game.scene.textLines[0].startsWith("孑然一身"));
        final int width = game.gameImageWrapper.width;
        Phone.waitFor("the picture to rise and shrink", new Phone.Check() {
            public boolean ok() {
                return game.msgY < 170 && game.gameImageWrapper.width < width;
            }
        });
        // the title comes by itself after the roll
        waitLong("the title", new Phone.Check() {
            public boolean ok() {
                return game.screenState == 60;
            }
        });
        // the confirm key cuts the roll short
        Phone.title();
        Phone.pick(1);
        Phone.waitMode(-10);
        chooseEnding(2);
        assertTrue(game.scene.textLines[0].startsWith("宁采臣自此"));
        Phone.pressAfterMessage(-6);
        assertEquals(60, game.screenState);
    }
}
