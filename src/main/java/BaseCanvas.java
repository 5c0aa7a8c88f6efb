import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas the game screen is built on. Holds the Graphics of the last paint (the
 * game also draws through it outside paint), its drawing helper and the text font.
 */
public abstract class BaseCanvas extends Canvas {
    Graphics graphics;
    GraphicsHelper graphicsHelper;
    Font font;

    BaseCanvas() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    // Device key code to game key code: digits 2/8/4/6 become up/down/left/right (-1..-4) and
    // SELECT (-5) becomes 53 (key 5). Soft keys already send -6 (right) and -7 (left).
    int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return -1;
            case KEY_NUM8:
                return -2;
            case KEY_NUM4:
                return -3;
            case KEY_NUM6:
                return -4;
            case -5:
                return KEY_NUM5;
            default:
                return keyCode;
        }
    }
}
