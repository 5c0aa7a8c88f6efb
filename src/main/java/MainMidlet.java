import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas once; the canvas starts the game thread itself.
 */
public class MainMidlet extends MIDlet {
    private static MainMidlet instance;

    // The game canvas (read by other classes through getInstance()).
    BattleScreen canvas;
    private boolean destroyed;

    public MainMidlet() {
        instance = this;
    }

    static MainMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new BattleScreen(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    // Nothing to do: the canvas pauses the game and the sound in hideNotify.
    protected void pauseApp() {
    }

    // Closes the save records and ends the MIDlet; later calls do nothing.
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (canvas != null) {
            canvas.closeRecords();
        }
        notifyDestroyed();
    }
}
