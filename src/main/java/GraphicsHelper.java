import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing calls on the current Graphics that the plain Graphics methods do not give directly.
 */
public class GraphicsHelper {
    Graphics g;

    // Draws the whole image with a Sprite transform.
    void drawTransformed(Image img, int x, int y, int anchor, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // Colour for the next fill. MIDP cannot blend a fillRect, so the alpha is dropped and the
    // fill is opaque.
    void setArgbColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }
}
