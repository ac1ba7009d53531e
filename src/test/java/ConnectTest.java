import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ConnectTest {
    RelayStandIn standIn;

    @After
    public void stop() {
        Harness.finish(standIn);
    }

    @Test
    public void startShowsTheMainScreen() {
        Harness.home();
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Harness.current();
        assertEquals(3, form.size());
        for (int i = 0; i < 3; ++i) assertTrue(form.get(i) instanceof javax.microedition.lcdui.TextField);
        // The command list is read through Harness.call, which invokes Displayable's non-public
        // getCommands by reflection.
        assertEquals(4, ((java.util.Vector<?>) Harness.call(form, "getCommands")).size());
    }

    @Test
    public void connectShowsTheDesktop() throws Exception {
        standIn = Harness.standIn(16100);
        Harness.relay("127.0.0.1:16100", "ann", "pw");
        Harness.connect("123-456", "ann", "pw");
        RemoteCanvas canvas = Harness.waitForDesktop();
        assertSame(canvas, Harness.current());
        int w = canvas.screenImage.getWidth();
        int h = canvas.screenImage.getHeight();
        assertEquals(0xff0000, Harness.pixel(canvas, 1, h / 2));
        assertEquals(0x00ff00, Harness.pixel(canvas, w - 2, h / 2));
        assertEquals(0x3366cc, Harness.pixel(canvas, w / 2, h / 2 + 20));
        // receivedText holds everything the phone sent, so this fragment only has to appear
        // somewhere in it.
        assertTrue(standIn.receivedText().contains("i MIDP 1.0.0 "));
    }

    @Test
    public void wrongPasswordEndsWithTheLoginMessage() throws Exception {
        standIn = Harness.standIn(16101);
        Harness.relay("127.0.0.1:16101", "ann", "pw");
        Harness.connect("123456", "ann", "wrong");
        // E12 is a key into the string table, looked up so the check follows the current language.
        assertTrue(Harness.alertSays(main.strings.getStringOrDefault("E12")));
    }

    @Test
    public void wrongRelayPasswordEndsWithTheRelayLoginMessage() throws Exception {
        standIn = Harness.standIn(16102);
        Harness.relay("127.0.0.1:16102", "ann", "wrong");
        Harness.connect("123456", "ann", "pw");
        assertTrue(Harness.alertSays(main.strings.getStringOrDefault("E5")));
    }

    @Test
    public void unknownComputerEndsWithTheRelaysText() throws Exception {
        standIn = Harness.standIn(16103);
        Harness.relay("127.0.0.1:16103", "ann", "pw");
        Harness.connect("999", "ann", "pw");
        assertTrue(Harness.alertSays("Computer 999 is not known to this relay."));
    }

    @Test
    public void stoppedRelayGivesTheCannotConnectMessage() {
        Harness.relay("127.0.0.1:16104", "ann", "pw");
        Harness.connect("123456", "ann", "pw");
        assertTrue(Harness.alertSays("Cannot reach the relay 127.0.0.1:16104."));
    }
}
