import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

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
        // Each tap is followed by a paint, as the phone would draw it, before the next tap.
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
        showPad(16130);
        assertFalse(main.hasKeypad());
        assertEquals("1", main.settings.getValue("STYLUS"));
        key(6, 31); // shift: the second pad
        // Once shifted, the 128-wide strip of keys lies to the left of the base, so key positions
        // are counted from there.
        padX -= 128;
        key(9, 6); // Esc
        assertTrue(Harness.received(standIn, "K #Esc"));
        key(94, 32); // Ctrl, held
        assertTrue(Harness.received(standIn, "K #vd11"));
        key(94, 14); // Enter, then Ctrl's key-up
        // Ctrl was sent as vd11 when pressed. The next key adds Enter and then Ctrl's key-up,
        // vu11.
        assertTrue(Harness.received(standIn, "K #Enter#vu11"));
        key(36, 24); // click
        assertTrue(Harness.received(standIn, "M C "));
        key(45, 14); // the keyboard key
        TextBox box = (TextBox) Harness.screen(TextBox.class);
        assertEquals(main.strings.getStringOrDefault(main.typeTextTitle), box.getTitle());
        box.setString("typed");
        Harness.choose("OK");
        assertTrue(Harness.received(standIn, "K typed"));
        // Esc and vd11 show by name, Enter shows as '|', then vu11, then the text typed in the
        // box.
        assertEquals("[Esc][vd11]|[vu11]typed", standIn.typed);
    }

    void showPad(int port) throws Exception {
        standIn = Harness.standIn(port);
        canvas = Harness.desktop(port);
        tap(20, 20);
        tap(20, 20);
        padX = canvas.remoteWidth - 36;
        padY = canvas.remoteHeight - 36;
    }

    @Test
    public void dragOnThePadOutsideItsKeysMovesThePad() throws Exception {
        showPad(16131);
        // Dragging from y + 3 to y − 57 moves the pad 60 pixels up.
        canvas.pointerPressed(padX + 33, padY + 3); // the base's top-right corner holds no key
        canvas.pointerDragged(padX + 33, padY - 57);
        canvas.pointerReleased(padX + 33, padY - 57);
        padY -= 60;
        key(6, 31); // shift, where the pad went
        padX -= 128;
        key(9, 6);
        assertTrue(Harness.received(standIn, "K #Esc"));
    }

    @Test
    public void padKeepsDrawingWhenTheScreenTurns() throws Exception {
        showPad(16132);
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle screen = display.getDisplayRectangle();
        Rectangle paintable = display.getDisplayPaintable();
        // The display size is device state shared by every test, so the finally block puts the old
        // size back.
        try {
            display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
            display.setDisplayPaintable(new Rectangle(0, 0, 320, 240));
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            tap(20, 20);
            assertEquals(320, canvas.displayWidth);
            key(6, 31); // shift: the pad is laid out anew for the wider screen
            assertEquals(-1, main.settings.getValue("E").indexOf("Stylus"));
            assertSame(canvas, Harness.current());
        } finally {
            display.setDisplayRectangle(screen);
            display.setDisplayPaintable(paintable);
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        }
    }
}
