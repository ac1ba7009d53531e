import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** The on-screen key pad of a touch screen, tapped through the canvas's pointer events. */
public class StylusTest {
    RelayStandIn standIn;
    RemoteCanvas canvas;
    int padX;
    int padY;

    @After
    public void stop() {
        Harness.finish(standIn);
    }

    void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    // Keys of the compact pad (a 176 wide screen): the base is 36x36 in the bottom-right corner,
    // its shift key at (3, 27) in it; once shifted the 128 wide strip of keys stands to its left.
    void key(int x, int y) {
        tap(padX + x, padY + y);
    }

    @Test
    public void padKeysSendWhatTheyName() throws Exception {
        standIn = Harness.standIn(16130);
        canvas = Harness.desktop(16130);
        assertFalse(main.hasKeypad());
        tap(20, 20);
        tap(20, 20);
        assertEquals("1", main.settings.getValue("STYLUS"));
        padX = canvas.remoteWidth - 36;
        padY = canvas.remoteHeight - 36;
        key(6, 31); // shift: the second pad
        padX -= 128;
        key(9, 6); // Esc
        assertTrue(Harness.received(standIn, "K #Esc"));
        key(94, 32); // Ctrl, held
        assertTrue(Harness.received(standIn, "K #vd11"));
        key(94, 14); // Enter, then Ctrl's key-up
        assertTrue(Harness.received(standIn, "K #Enter#vu11"));
        key(36, 24); // click
        assertTrue(Harness.received(standIn, "M C "));
        key(45, 14); // the keyboard key
        TextBox box = (TextBox) Harness.screen(TextBox.class);
        assertEquals(main.strings.getStringOrDefault(main.labelKey), box.getTitle());
        box.setString("typed");
        Harness.choose("OK");
        assertTrue(Harness.received(standIn, "K typed"));
        assertEquals("[Esc][vd11]|[vu11]typed", standIn.typed);
    }
}
