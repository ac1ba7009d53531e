import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import org.junit.Test;
public class ScratchTest {
    @Test
    public void t() throws Exception {
        RelayStandIn standIn = Harness.standIn(16190);
        RemoteCanvas canvas = Harness.desktop(16190);
        canvas.commandAction(new Command("", Command.SCREEN, 14), canvas);
        Harness.screen(List.class);
        Harness.choose(main.backLabel);
        System.out.println("AFTER BACK " + Harness.current());
        Harness.screen(RemoteCanvas.class);
        System.out.println("AFTER WAIT " + Harness.current());
        canvas.commandAction(new Command("", Command.SCREEN, 16), canvas);
        Harness.screen(TextReaderScreen.class);
        Harness.choose(main.backLabel);
        Thread.sleep(500);
        System.out.println("AFTER HELP BACK " + Harness.current());
        Harness.finish(standIn);
    }
}
