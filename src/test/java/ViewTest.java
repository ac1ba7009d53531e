import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Fit, zoom, scroll and rotation of the remote screen, checked on its pixels. */
public class ViewTest {
    static final int RED = 0xff0000;
    static final int GREEN = 0x00ff00;
    static final int BLUE = 0x3366cc;
    RelayStandIn standIn;
    RemoteCanvas canvas;

    @After
    public void stop() {
        Harness.finish(standIn);
    }

    void connect(int port, int scaling, int rotation) throws Exception {
        Harness.midlet();
        main.settings.putInt(main.scaledModeKey, scaling);
        main.settings.putInt(main.rotationKey, rotation);
        standIn = Harness.standIn(port);
        canvas = Harness.desktop(port);
    }

    void key(int code) {
        // the next key once the picture asked for by the last one has come
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return canvas.pendingUpdates == 0 && !canvas.waitingFrame;
            }
        }, 5000);
        canvas.keyPressed(code);
    }

    /**
     * Polls for up to 5000 ms, since the frame may still be on its way; gives false if the colour
     * never shows.
     */
    boolean shows(final int x, final int y, final int color) {
        return Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return Harness.pixel(canvas, x, y) == color;
            }
        }, 5000);
    }

    // Fit shows both edges; 8 twice zooms to full size; scroll mode and the arrows bring each edge.
    void fitZoomAndScroll() {
        int w = canvas.screenImage.getWidth();
        // The middle row crosses only the coloured bands, clear of the text near the top and the
        // yellow strip at the bottom.
        int y = canvas.screenImage.getHeight() / 2;
        assertTrue(shows(1, y, RED));
        assertTrue(shows(w - 2, y, GREEN));
        // At fit, 640 pixels squeeze into about 176, so the red band shrinks to about 40*176/640 =
        // 11 pixels and x=30 already falls on blue.
        assertTrue(shows(30, y, BLUE));
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_STAR);
        for (int i = 0; i < 12; ++i) key(canvas.getKeyCode(Canvas.LEFT));
        // At full size x=30 lies inside the 40-pixel red band and x=45 just past it.
        assertTrue(shows(30, y, RED));
        assertTrue(shows(45, y, BLUE));
        for (int i = 0; i < 12; ++i) key(canvas.getKeyCode(Canvas.RIGHT));
        assertTrue(shows(w - 30, y, GREEN));
        assertTrue(shows(w - 45, y, BLUE));
        key(Canvas.KEY_NUM9);
        assertTrue(shows(1, y, RED));
        assertTrue(shows(w - 2, y, GREEN));
    }

    @Test
    public void phoneScales() throws Exception {
        connect(16120, 0, 0);
        assertTrue(standIn.receivedText().contains("S 0 0 0 0 2 2 8\n"));
        fitZoomAndScroll();
        assertTrue(canvas.imageMode);
    }

    @Test
    public void computerScales() throws Exception {
        connect(16121, 1, 0);
        fitZoomAndScroll();
        assertFalse(canvas.imageMode);
        // Computer-side scaling moves the view with S commands whose width, height and scaled
        // width are zero; a step of -52 in x is expected among them.
        assertTrue(standIn.receivedText().contains("S -52 0 0 0 0 0 0"));
    }

    @Test
    public void colourDepth24ChecksJpegAndGetsJpegPictures() throws Exception {
        Harness.midlet();
        main.settings.putInt(main.colorDepthKey, 24);
        main.settings.putInt(main.jpegQualityKey, 2);
        connect(16124, 1, 0);
        // Quality setting 2 is expected to reach the computer as JPEG quality 90.
        assertTrue(standIn.receivedText().contains("C C JPG 90"));
        assertTrue(standIn.receivedText().contains("S 0 0 0 0 176 "));
        // JPEG is lossy, so the pixel is only checked as reddish, not as exactly RED.
        assertTrue(Harness.reddish(Harness.pixel(canvas, 2, 20)));
        // Puts the depth back, so later tests that share main.settings get 8-bit pictures.
        main.settings.putInt(main.colorDepthKey, 8);
    }

    /**
     * Searches a 5x5 box, so a cross shifted a pixel or two by scaling is still found.
     */
    boolean whiteNear(int x, int y) {
        for (int dx = -2; dx <= 2; ++dx) {
            for (int dy = -2; dy <= 2; ++dy) {
                if (Harness.pixel(canvas, x + dx, y + dy) == 0xffffff) return true;
            }
        }
        return false;
    }

    // The stand-in marks a click with a white cross: it must show under the cursor.
    void clickShowsUnderTheCursor() {
        final int x = canvas.cursorX;
        final int y = canvas.cursorY;
        // No click has been made yet, so no cross may show at the cursor.
        assertFalse(whiteNear(x, y));
        key(Canvas.KEY_NUM1);
        assertTrue(Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return whiteNear(x, y);
            }
        }, 5000));
    }

    @Test
    public void clickAfterZoomLandsUnderTheCursor() throws Exception {
        connect(16122, 0, 0);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        clickShowsUnderTheCursor();
    }

    @Test
    public void rotatedDesktopShowsTurnedAndClicksLandRight() throws Exception {
        connect(16123, 0, 1);
        // Rotation 1 is expected to go out as "D O 2", which tile() turns clockwise: the red left
        // band ends up on top and the green right band at the bottom.
        assertTrue(standIn.receivedText().contains("D O 2"));
        int w = canvas.screenImage.getWidth();
        int h = canvas.screenImage.getHeight();
        assertTrue(shows(w / 2, 1, RED));
        assertTrue(shows(w / 2, h - 2, GREEN));
        clickShowsUnderTheCursor();
        // The click is expected near the desktop centre (320, 240), within 8 pixels, so the turn
        // must be undone for clicks.
        assertEquals(320, standIn.clickX, 8);
        assertEquals(240, standIn.clickY, 8);
    }
}
