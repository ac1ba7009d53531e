/**
 * A tappable rectangle of the canvas's key bar.
 */
public class HitRegion {
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean active;

    /**
     * Stores every argument unchanged, with no range check, so callers decide what id means and
     * keep the rectangle in bounds.
     */
    public HitRegion(int id, int x, int y, int width, int height, boolean active) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.active = active;
    }
}
