import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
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
        Form form = Harness.settings();
        ((TextField) form.get(0)).setString("relay.example");
        ((TextField) form.get(2)).setString("secret");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(3, true);
        ((TextField) form.get(5)).setString("700");
        form = page("Page");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        Harness.choose("Save");
        Harness.screen(Form.class);
        // a new start reads the record store anew
        main.settings = new Logger("settings", 0);
        assertEquals(24, main.settings.getInt(main.colorDepthKey));
        form = Harness.settings();
        assertEquals("relay.example", ((TextField) form.get(0)).getString());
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
        assertEquals(700 * 3, client.pollInterval);
    }

    HelpCanvas binding(String labelKey) {
        Form form = Harness.settings();
        if (form.size() == 6) page("Page");
        Harness.choose(labelKey);
        return (HelpCanvas) Harness.screen(HelpCanvas.class);
    }

    @Test
    public void keyBindingRefusesDirectionAndTakenKeys() {
        Harness.midlet();
        main.settings.putInt(main.KEY_RIGHT_SOFT, -7);
        HelpCanvas help = binding(main.KEY_LEFT_SOFT);
        help.keyPressed(help.getKeyCode(Canvas.UP));
        help.keyPressed(-7);
        assertSame(help, Harness.current());
        assertEquals(0, main.settings.getInt(main.KEY_LEFT_SOFT));
        help.keyPressed(-6);
        assertEquals(-6, main.settings.getInt(main.KEY_LEFT_SOFT));
        Harness.screen(Form.class);
        assertEquals(-6, main.menuKey);
        help = binding(main.KEY_RIGHT_SOFT);
        help.keyPressed(Canvas.KEY_NUM0);
        Harness.screen(Form.class);
        assertEquals(-7, main.altMenuKey);
    }

    @Test
    public void drawnMenuChoosesDisconnect() throws Exception {
        Harness.midlet();
        main.settings.putInt(main.KEY_LEFT_SOFT, -6);
        main.settings.putInt(main.KEY_RIGHT_SOFT, -7);
        main.settings.putInt(main.KEY_DISPLAY_MODE, 1);
        main.settings.putInt(main.rotationKey, 0);
        main.settings.putInt(main.sentTotalKey, 0);
        standIn = Harness.standIn(16140);
        RemoteCanvas canvas = Harness.desktop(16140);
        assertTrue(canvas.menuMode);
        Harness.settle(standIn);
        canvas.keyPressed(-6);
        assertTrue(canvas.menuOpen);
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP)); // Help, the last entry
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP)); // Disconnect
        canvas.keyPressed(-7);
        Harness.screen(Form.class);
        assertNull(main.connection);
        assertTrue(main.settings.getInt(main.sentTotalKey) > 0);
        main.settings.putInt(main.KEY_DISPLAY_MODE, 0);
    }
}
