/*
 * Fills the settings pages, binds keys through HelpCanvas, measures traffic while different
 * screens are shown, and drives the drawn menu on the canvas. main.settings is a Logger over a
 * record store shared by every test in this JVM. Tests therefore set the values they rely on
 * before connecting and put back several they changed. page() chooses a command and waits for
 * another screen, because the form pages replace each other asynchronously.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** Settings, key binding and the drawn canvas menu. */
public class SettingsTest {
    RelayStandIn standIn;

    @After
    public void stop() {
        Harness.finish(standIn);
    }

    Form page(String pageCommand) {
        // Keeps the screen shown before the choice, so the wait ends only when a different screen
        // is current; the cast assumes that screen is a Form.
        final Object before = Harness.current();
        Harness.choose(pageCommand);
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return Harness.current() != before;
            }
        }, 5000);
        return (Form) Harness.current();
    }

    @Test
    public void savedSettingsSurviveARestart() {
        // On the first page, 0 is the relay address, 2 the password and 5 the poll value; the two
        // ChoiceGroups sit at 3 and 4.
        Form form = Harness.settings();
        ((TextField) form.get(0)).setString("relay.example");
        ((TextField) form.get(2)).setString("secret");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(3, true);
        ((TextField) form.get(5)).setString("700");
        // The second page's ChoiceGroup at 2 holds the colour depth; index 1 reads back as "24"
        // below.
        form = page("Page");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        Harness.choose("Save");
        // Save leads to a Form, awaited before the store is reread.
        Harness.screen(Form.class);
        // a new start reads the record store anew
        main.settings = new Logger("settings", 0);
        // A new Logger on the same store name reads only what Save wrote.
        assertEquals(24, main.settings.getInt(main.colorDepthKey));
        form = Harness.settings();
        assertEquals("relay.example", ((TextField) form.get(0)).getString());
        // The password comes back as 32 characters, not "secret": it is kept as a digest in hex,
        // the form Harness.relay also stores.
        assertEquals(32, ((TextField) form.get(2)).getString().length());
        assertEquals(1, ((ChoiceGroup) form.get(3)).getSelectedIndex());
        assertEquals(3, ((ChoiceGroup) form.get(4)).getSelectedIndex());
        assertEquals("700", ((TextField) form.get(5)).getString());
        form = page("Page");
        assertEquals(2, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        assertEquals("24", ((ChoiceGroup) form.get(2)).getString(((ChoiceGroup) form.get(2)).getSelectedIndex()));
        assertEquals(1, ((ChoiceGroup) form.get(4)).getSelectedIndex());
        Harness.choose(main.cancelLabel);
        // polling takes effect on the next connection
        main.getInstance().login = "ann";
        ClientBase client = new ClientBase(false, null, null);
        // A client built without connecting reads the poll setting at construction: 700 entered
        // gives a pollInterval of 2100, three times the value.
        assertEquals(700 * 3, client.pollInterval);
    }

    /**
     * The binding entry's label key is the settings key itself, so choosing KEY_LEFT_SOFT opens
     * the HelpCanvas that waits for that key.
     */
    HelpCanvas binding(String labelKey) {
        Harness.settings();
        page("Page");
        Harness.choose(labelKey);
        return (HelpCanvas) Harness.screen(HelpCanvas.class);
    }

    @Test
    public void keyBindingRefusesDirectionAndTakenKeys() {
        Harness.midlet();
        // The left soft key starts unbound and the right one holds -7, so -7 counts as taken.
        main.settings.putInt(main.KEY_LEFT_SOFT, 0);
        main.settings.putInt(main.KEY_RIGHT_SOFT, -7);
        HelpCanvas help = binding(main.KEY_LEFT_SOFT);
        // A direction key and the taken -7 are both refused: the canvas stays current and the
        // setting stays 0.
        help.keyPressed(help.getKeyCode(Canvas.UP));
        help.keyPressed(-7);
        assertSame(help, Harness.current());
        assertEquals(0, main.settings.getInt(main.KEY_LEFT_SOFT));
        // -6 is free, so it is stored, main.menuKey follows at once, and the page the binding came
        // from returns.
        help.keyPressed(-6);
        assertEquals(-6, main.settings.getInt(main.KEY_LEFT_SOFT));
        // back to the settings page the binding was chosen from, once: Save leads to the login form
        assertTrue(((Form) Harness.screen(Form.class)).get(0) instanceof ChoiceGroup);
        assertEquals(-6, main.menuKey);
        Harness.choose("Save");
        assertEquals(main.mainScreen, main.getInstance().currentScreen);
        help = binding(main.KEY_RIGHT_SOFT);
        help.keyPressed(Canvas.KEY_NUM0);
        assertTrue(((Form) Harness.screen(Form.class)).get(0) instanceof ChoiceGroup);
        assertEquals(-7, main.altMenuKey);
        // a device whose game action lookup throws for the key still binds it
        Harness.settings();
        // The anonymous subclass makes getGameAction throw for every key; -20 must still be stored
        // in the second user key slot.
        help = new HelpCanvas(main.KEY_PREFIX + "1") {
            public int getGameAction(int key) {
                throw new IllegalArgumentException();
            }
        };
        help.keyPressed(-20);
        assertEquals(-20, main.settings.getInt(main.KEY_PREFIX + "1"));
        // Putting the slot back to 0 keeps this binding out of later tests.
        main.settings.putInt(main.KEY_PREFIX + "1", 0);
    }

    int sentDuring(long millis) throws InterruptedException {
        // main.bytesSent keeps growing while the test thread sleeps, so the difference is the
        // traffic sent in that time.
        int before = main.bytesSent;
        Thread.sleep(millis);
        return main.bytesSent - before;
    }

    @Test
    public void pollingIsFastOnlyWhileTheRemoteScreenIsShown() throws Exception {
        Harness.midlet();
        // Poll mode 0 is written before connecting, since the poll setting is read when the client
        // is built.
        main.settings.putInt(main.keyPollMode, 0);
        standIn = Harness.standIn(16141);
        RemoteCanvas canvas = Harness.desktop(16141);
        // Waits for a second without new traffic, so the first screen's transfer does not inflate
        // the measurement.
        Harness.settle(standIn);
        int shown = sentDuring(2000);
        Harness.choose(main.settingsLabel);
        Harness.screen(Form.class);
        int settings = sentDuring(2000);
        // While the canvas is shown, two seconds must carry more than twice the bytes sent while
        // the Settings form is open.
        assertTrue(shown + " in view, " + settings + " in Settings", shown > 2 * settings);
        Harness.choose(main.cancelLabel);
        assertSame(canvas, Harness.screen(RemoteCanvas.class));
        Harness.choose(main.readerLabel);
        Harness.screen(List.class);
        int reader = sentDuring(2000);
        // The file list counts as leaving the remote screen as well.
        assertTrue(shown + " in view, " + reader + " in the Reader", shown > 2 * reader);
        Harness.choose(main.backLabel);
        Harness.screen(RemoteCanvas.class);
    }

    // A key on the canvas, drawn first as the phone draws it (the menu lays out its rows then).
    static void key(RemoteCanvas canvas, int code) {
        // Painting into an off-screen image of the canvas size first gives the menu its row layout
        // before the key is handled.
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        canvas.keyPressed(code);
    }

    @Test
    public void drawnMenuWithSubMenusAndDisconnect() throws Exception {
        Harness.midlet();
        main.settings.putInt(main.KEY_LEFT_SOFT, -6);
        main.settings.putInt(main.KEY_RIGHT_SOFT, -7);
        // Display mode 1 makes the canvas draw its own menu, opened with -6 and chosen with -7.
        // sentTotalKey is zeroed so that the check after Disconnect shows this session's traffic.
        main.settings.putInt(main.KEY_DISPLAY_MODE, 1);
        main.settings.putInt(main.rotationKey, 0);
        main.settings.putInt(main.scaledModeKey, 1);
        main.settings.putInt(main.sentTotalKey, 0);
        standIn = Harness.standIn(16140);
        RemoteCanvas canvas = Harness.desktop(16140);
        assertTrue(canvas.menuMode);
        Harness.settle(standIn);
        int down = canvas.getKeyCode(Canvas.DOWN);
        key(canvas, -6);
        assertTrue(canvas.menuOpen);
        key(canvas, -7); // Mouse, the first entry: a drawn sub-menu
        assertTrue(canvas.menuOpen);
        key(canvas, down);
        key(canvas, -7); // Double click
        assertTrue(Harness.received(standIn, "M B "));
        key(canvas, -6);
        key(canvas, down);
        key(canvas, -7); // Zoom: a drawn sub-menu of 1 x 1, 1 x 2
        assertTrue(canvas.menuOpen);
        key(canvas, down);
        key(canvas, -7);
        // The second row of the zoom sub-menu, 1 x 2, gives zoomLevel 2.
        assertEquals(2, canvas.zoomLevel);
        assertSame(canvas, Harness.current());
        key(canvas, -6);
        // Stepping up from the first entry wraps round to the last.
        key(canvas, canvas.getKeyCode(Canvas.UP)); // Help, the last entry
        key(canvas, canvas.getKeyCode(Canvas.UP)); // Disconnect
        key(canvas, -7);
        Harness.screen(Form.class);
        assertNull(main.connection);
        // Disconnecting adds this session's bytes to the total zeroed above.
        assertTrue(main.settings.getInt(main.sentTotalKey) > 0);
        // Display mode goes back to 0 so later tests get the plain canvas; an earlier failure
        // leaves it at 1.
        main.settings.putInt(main.KEY_DISPLAY_MODE, 0);
    }
}
