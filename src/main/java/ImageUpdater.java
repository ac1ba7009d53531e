/*
 * Keeps an off-screen copy of the remote screen that tiles are drawn into, and produces scaled
 * pixel views of it by nearest-pixel sampling. init must succeed before addTile is called; render
 * and renderOverview return without drawing while no image exists. The changed flag is set by
 * addTile and refresh and cleared by render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the whole remote screen on the phone and scales it there.
 */
public class ImageUpdater {

    public boolean changed = false;
    private Image image;
    private int width;
    private int height;

    public boolean init(int width, int height) {
        try {
            this.image = Image.createImage(width, height);
            this.width = width;
            this.height = height;
            return true;
        }
        catch (Throwable t) {
            this.image = null;
            return false;
        }
    }

    public void addTile(Image tile, int x, int y) {
        this.image.getGraphics().drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
        this.changed = true;
    }

    public void refresh() {
        this.changed = true;
    }

    /**
     * Scale -1 stretches the whole screen over the rectangle; otherwise the part from (viewX,
     * viewY) is shrunk scale times.
     */
    public boolean render(Image target, int viewX, int viewY, int x, int y, int width, int height, int scale, boolean unused) {
        if (this.image == null) {
            return false;
        }
        this.changed = false;
        int[] pixels = new int[width * height];
        sample(pixels, width, height, viewX, viewY, scale);
        target.getGraphics().drawRGB(pixels, 0, width, x, y, width, height, false);
        return true;
    }

    public void renderOverview(int[] argb, int width, int height) {
        if (this.image != null) {
            sample(argb, width, height, 0, 0, -1);
        }
    }

    private void sample(int[] pixels, int width, int height, int viewX, int viewY, int scale) {
        int[] row = new int[this.width];
        int lastY = -1;
        for (int ty = 0; ty < height; ++ty) {
            // With scale -1, target row ty maps to ty * this.height / height; for example 600
            // source rows shown in 200 give rows 0, 3, 6 and so on. Otherwise every scale-th row
            // is taken, starting at viewY.
            int sy = (scale == -1) ? ty * this.height / height : viewY + ty * scale;
            if (sy != lastY && sy < this.height) {
                this.image.getRGB(row, 0, this.width, 0, sy, this.width, 1);
                lastY = sy;
            }
            for (int tx = 0; tx < width; ++tx) {
                int sx = (scale == -1) ? tx * this.width / width : viewX + tx * scale;
                // Any pixel outside the source image becomes opaque black.
                pixels[ty * width + tx] = (sx < this.width && sy < this.height) ? row[sx] : 0xff000000;
            }
        }
    }
}
