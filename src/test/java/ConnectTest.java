import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ConnectTest {
    RelayStandIn standIn;

    @After
    public void stop() {
        if (standIn != null) standIn.stop();
    }

    @Test
    public void connectShowsTheDesktop() throws Exception {
        standIn = RelayStandIn.start("--port", "16100", "--http-port", "0", "--id", "123 456", "--login", "ann", "--password", "pw");
        Harness.connect(16100, "123-456", "ann", "pw");
        RemoteCanvas canvas = Harness.waitForDesktop();
        if (Harness.current() instanceof javax.microedition.lcdui.Alert) System.out.println("ALERT " + ((javax.microedition.lcdui.Alert) Harness.current()).getString());
        assertSame(canvas, Harness.current());
        int w = canvas.screenImage.getWidth();
        int h = canvas.screenImage.getHeight();
        assertEquals(0xff0000, Harness.pixel(canvas, 1, h / 2));
        assertEquals(0x00ff00, Harness.pixel(canvas, w - 2, h / 2));
        assertEquals(0x3366cc, Harness.pixel(canvas, w / 2, h / 2 + 20));
    }
}
