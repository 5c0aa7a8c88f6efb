import java.lang.reflect.Field;
import java.util.Vector;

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

    /** Starts the game and waits for the title menu, skipping the cover animation. */
    static BattleScreen title() throws Exception {
        start();
        waitFor("the title menu", new Check() {
            public boolean ok() {
                return game.screenState == 60 && game.iconImages != null;
            }
        });
        press(-6);
        waitFor("the menu", new Check() {
            public boolean ok() {
                return ((Boolean) get("menuReady")).booleanValue();
            }
        });
        return game;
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
                im.buttonPressed(b, '\0');
                waitFor("key " + code + " pressed", new Check() {
                    public boolean ok() {
                        return BattleScreen.busy;
                    }
                });
                // handled once the game thread clears busy; on the map a held direction keeps it
                long end = System.currentTimeMillis() + 150;
                while (BattleScreen.busy && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                im.buttonReleased(b, '\0');
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Holds a button for about one frame (a step on the map repeats while a direction is held). */
    static void tap(int code, int frames) throws Exception {
        press(code);
        Thread.sleep(80L * frames);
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
