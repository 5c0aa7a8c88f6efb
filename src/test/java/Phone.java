import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts MainMidlet in MicroEmulator headless (once per JVM; surefire forks a JVM per
 * test class) and presses the phone's buttons the way a player does.
 */
final class Phone {
    static BattleScreen game;

    static BattleScreen start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--device", "phone/device.xml", "MainMidlet"});
            waitFor("the canvas", new Check() {
                public boolean ok() {
                    return MainMidlet.getInstance() != null && MainMidlet.getInstance().canvas != null;
                }
            });
            game = MainMidlet.getInstance().canvas;
        }
        return game;
    }

    /**
     * Ends the running game (its loop then calls destroyApp) and starts the MIDlet again in the
     * same emulator, whose record store is kept.
     */
    static BattleScreen restart() throws Exception {
        final BattleScreen old = start();
        old.browserOpened = true;
        waitDestroyed();
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        ((Common) f.get(null)).initMIDlet(true);
        waitFor("a new canvas", new Check() {
            public boolean ok() {
                return MainMidlet.getInstance().canvas != null && MainMidlet.getInstance().canvas != old;
            }
        });
        game = MainMidlet.getInstance().canvas;
        return game;
    }

    /** Waits until the MIDlet has been destroyed (notifyDestroyed reached the emulator). */
    static void waitDestroyed() throws Exception {
        waitFor("the MIDlet to be destroyed", new Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(MainMidlet.getInstance()) == null;
            }
        });
    }

    /** Starts the game and waits for the title menu, skipping the cover animation. */
    static BattleScreen title() throws Exception {
        start();
        waitFor("the title menu", new Check() {
            public boolean ok() {
                return game.screenState == 60 && game.iconImages != null
                        && ((Integer) get("subState")).intValue() == 0;
            }
        });
        // the confirm key skips the cover animation, unless the menu shows up before it lands
        if (!((Boolean) get("menuReady")).booleanValue() && game.frameCount < 40) {
            press(-6);
        }
        waitFor("the menu", new Check() {
            public boolean ok() {
                return ((Boolean) get("menuReady")).booleanValue();
            }
        });
        return game;
    }

    /** Starts a new game from the title (restarting the MIDlet first when one ran); returns on map 22 once the intro has run. */
    static BattleScreen newGame() throws Exception {
        if (game != null) {
            restart();
        }
        title();
        pick(2);
        press(-4);
        press(-6);
        waitMode(-10);
        waitFor("the intro to end", new Check() {
            public boolean ok() {
                return (game.scene.mapFlags[45] & 1) != 0 && game.scene.mode == 0;
            }
        });
        return game;
    }

    /** Puts the player on the tile (col, row), facing dir (1 up, 2 down, 3 left, 4 right). */
    static void stand(int col, int row, int dir) {
        game.scene.playerPixelX = col * 16;
        game.scene.playerPixelY = row * 16;
        game.scene.playerDir = (byte) dir;
    }

    /** Waits for the game screen (screen state 30) in the given mode (-10 is the map). */
    static void waitMode(final int mode) throws Exception {
        waitFor("mode " + mode, new Check() {
            public boolean ok() {
                return game.screenState == 30 && game.mode == mode;
            }
        });
    }

    /** From the title menu, moves to entry n (0 more games … 6 exit) and picks it. */
    static void pick(int n) throws Exception {
        while (game.category != n) {
            press(game.category < n ? -4 : -3);
        }
        press(-6);
    }

    /** Presses and releases the button that sends the game's code: -1..-4 arrows, -6/-7 soft keys, digits. */
    static void press(int code) throws Exception {
        String name;
        switch (code) {
            case -1: name = "UP"; break;
            case -2: name = "DOWN"; break;
            case -3: name = "LEFT"; break;
            case -4: name = "RIGHT"; break;
            case -6: name = "SOFT2"; break;
            case -7: name = "SOFT1"; break;
            default: name = String.valueOf((char) code); break;
        }
        Device device = DeviceFactory.getDevice();
        Vector buttons = device.getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equals(name)) {
                J2SEInputMethod im = (J2SEInputMethod) device.getInputMethod();
                final int mapped = game.mapKeyCode(code);
                BattleScreen.keyCode = 0;
                im.buttonPressed(b, '\0');
                waitFor("key " + code + " pressed", new Check() {
                    public boolean ok() {
                        return BattleScreen.keyCode == mapped;
                    }
                });
                // handled once the game thread clears keyDown; on the map a held direction keeps it
                long end = System.currentTimeMillis() + 150;
                while (BattleScreen.keyDown && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
                im.buttonReleased(b, '\0');
                // a slow frame takes the key after the release: wait for it (not forever: an exit blocks the loop)
                end = System.currentTimeMillis() + 3000;
                while (BattleScreen.keyPending && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Presses once no message is showing (a message swallows the next key). */
    static void pressAfterMessage(int code) throws Exception {
        waitFor("the message to close", new Check() {
            public boolean ok() {
                return game.messageTimer == 0;
            }
        });
        press(code);
    }

    /** Reads a field of the game, private ones included. */
    static Object get(String name) {
        try {
            Field f = BattleScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
