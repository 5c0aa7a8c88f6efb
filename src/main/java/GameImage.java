import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture drawn at a percentage of its size (the ending figures shrink as they walk away).
 * Pixels of ImageUtil's key colour (the blank fill of the buffer) become transparent.
 */
public class GameImage {
    // Current drawn size.
    int width;
    int height;

    private int srcWidth;
    private int srcHeight;
    // Source pixels as ARGB, key colour already transparent.
    private int[] pixels;
    private int percent;
    private Image scaled;

    GameImage(Image src) {
        srcWidth = src.getWidth();
        srcHeight = src.getHeight();
        pixels = new int[srcWidth * srcHeight];
        src.getRGB(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == ImageUtil.KEY_COLOR) {
                pixels[i] = 0;
            }
        }
        // Full size until the first setPercent.
        percent = -1;
        setPercent(100);
    }

    // Resizes to p percent of the source (nearest neighbour), at least 1 x 1.
    void setPercent(int p) {
        if (p == percent) {
            return;
        }
        percent = p;
        int w = srcWidth * p / 100;
        int h = srcHeight * p / 100;
        if (w < 1) {
            w = 1;
        }
        if (h < 1) {
            h = 1;
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = (y * srcHeight / h) * srcWidth;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = pixels[row + x * srcWidth / w];
            }
        }
        scaled = Image.createRGBImage(out, w, h, true);
        width = w;
        height = h;
    }

    // Draws the current size with its top-left corner at (x, y).
    void draw(Graphics g, int x, int y) {
        g.drawImage(scaled, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
