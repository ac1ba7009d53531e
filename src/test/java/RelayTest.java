import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** HTTP mode, the fallback to HTTP, the direct connection and a new relay address. */
public class RelayTest {
    RelayStandIn standIn;

    @After
    public void stop() {
        Harness.finish(standIn);
    }

    @Test
    public void httpModeShowsTheDesktop() throws Exception {
        // Unlike Harness.standIn, no --http-port is passed here.
        standIn = RelayStandIn.start("--port", "0", "--id", "123456", "--login", "ann", "--password", "pw");
        Harness.relay("127.0.0.1:16160", "ann", "pw");
        // Harness.relay has just written mode 0, so mode 1 is set after it.
        main.settings.putInt(main.keyConnectionMode, 1);
        Harness.connect("123456", "ann", "pw");
        assertNotNull(Harness.waitForDesktop());
        assertFalse(main.connection.useSocket);
    }

    @Test
    public void socketFailureFallsBackToHttp() throws Exception {
        standIn = RelayStandIn.start("--port", "0", "--id", "123456", "--login", "ann", "--password", "pw");
        Harness.relay("127.0.0.1:16161", "ann", "pw");
        Harness.connect("123456", "ann", "pw");
        assertNotNull(Harness.waitForDesktop());
        assertFalse(main.connection.useSocket);
        // The fallback is saved as mode 1 in the settings, polled because it may be written after
        // the desktop appears.
        assertTrue(Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return main.settings.getInt(main.keyConnectionMode) == 1;
            }
        }, 5000));
    }

    @Test
    public void relayOffersADirectConnection() throws Exception {
        standIn = Harness.standIn(16162, "--direct-port", "16163");
        RemoteCanvas canvas = Harness.desktop(16162);
        assertTrue(Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return "127.0.0.1:16163".equals(main.directHost);
            }
        }, 10000));
        assertSame(canvas, main.canvas);
        assertTrue(main.connection.redirected);
        assertSame(main.activeClient, main.connection);
        assertFalse(main.directPending);
        assertEquals(1, standIn.directSessions);
        // These static fields outlive the test, so they are cleared to keep later tests in this
        // JVM on the relay.
        main.directHost = null;
        main.directPort = null;
    }

    @Test
    public void relayNamesANewRelayAddress() throws Exception {
        standIn = Harness.standIn(16164, "--new-relay", "127.0.0.1:16165");
        Harness.relay("127.0.0.1:16164", "ann", "pw");
        Harness.connect("123456", "ann", "pw");
        // The new address ends the session with the alert for key E1, and the first field of the
        // settings form then shows it.
        assertTrue(Harness.alertSays(main.strings.getStringOrDefault("E1")));
        assertEquals("127.0.0.1:16165", ((TextField) Harness.settings().get(0)).getString());
    }
}
