import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image helpers.
 */
public class ImageUtil {
    // Fill of blank images asked to be transparent (mutable images have no alpha); GameImage
    // turns it transparent again.
    static final int KEY_COLOR = 0xFF00FF;

    private static GraphicsHelper helper;

    // The drawing helper bound to g. One object is reused, as this runs on every paint.
    static GraphicsHelper createHelper(Graphics g) {
        if (helper == null) {
            helper = new GraphicsHelper();
        }
        helper.g = g;
        return helper;
    }

    // A mutable w x h image filled with argb; a transparent argb (alpha 0) gives the key colour.
    static Image createBlankImage(int w, int h, int argb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor((argb >>> 24) == 0 ? KEY_COLOR : argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return image;
    }
}
