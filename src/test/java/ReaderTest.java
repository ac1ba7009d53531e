import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Help, the file reader, text from the computer, fetching a page and the error log. */
public class ReaderTest {
    RelayStandIn standIn;

    @BeforeClass
    public static void phoneFiles() throws Exception {
        // MicroEmulator keeps the phone's file roots under user.home
        File home = new File("target/phone-home").getAbsoluteFile();
        File docs = new File(home, ".microemulator/filesystem/c/docs");
        docs.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(docs, "note.txt"));
        // "Hello from the phone" is 20 bytes, the size the file list shows below as "note.txt  20
        // Bytes".
        out.write("Hello from the phone".getBytes());
        out.close();
        // The emulator finds its file roots from this property, so the folder prepared above
        // becomes the phone's storage.
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void stop() {
        Harness.finish(standIn);
    }

    static String text(Object screen) {
        // The reader keeps its whole text in the StringItem at index 0; the cast fails if the
        // screen is not a TextReaderScreen.
        return ((StringItem) ((TextReaderScreen) screen).get(0)).getText();
    }

    @Test
    public void helpShowsTheKeyMapAndGoesBack() {
        Harness.home();
        Harness.choose(main.helpLabel);
        // Help opens the reader on the key map text; after Back, main.viewer must be cleared.
        assertTrue(text(Harness.screen(TextReaderScreen.class)).contains("8: zoom in"));
        Harness.choose(main.backLabel);
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return Harness.titled("AppTitle");
            }
        }, 5000);
        assertNull(main.viewer);
    }

    /**
     * Polls until the current screen is a List whose first line matches. Each folder opens
     * asynchronously, and the previous List would otherwise be returned. The result may still be
     * the old screen after 5 seconds, in which case the caller's asserts fail.
     */
    List list(final String line) {
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return Harness.current() instanceof List && ((List) Harness.current()).getString(0).equals(line);
            }
        }, 5000);
        return (List) Harness.current();
    }

    @Test
    public void readerOpensFoldersAndFilesAndGoesBack() throws Exception {
        standIn = Harness.standIn(16150);
        RemoteCanvas canvas = Harness.desktop(16150);
        // The canvas answers its SCREEN command of priority 14 by listing the roots, beginning
        // with c/.
        canvas.commandAction(new Command("", Command.SCREEN, 14), canvas);
        list("c/");
        Harness.select(0);
        list("docs/");
        Harness.select(0);
        // A file line is its name, two spaces and its size in bytes.
        assertEquals("note.txt  20 Bytes", list("note.txt  20 Bytes").getString(0));
        Harness.select(0);
        assertEquals("Hello from the phone", text(Harness.screen(TextReaderScreen.class)));
        Harness.choose(main.backLabel);
        // Back from the text returns to the folder, each further Back goes up one level, and Back
        // from the roots returns to the very same canvas.
        list("note.txt  20 Bytes");
        Harness.choose(main.backLabel);
        list("docs/");
        Harness.choose(main.backLabel);
        list("c/");
        Harness.choose(main.backLabel);
        assertSame(canvas, Harness.screen(RemoteCanvas.class));
        // a phone without file access says so
        String version = System.getProperty("microedition.io.file.FileConnection.version");
        // Without this property the app treats the phone as having no file access and shows
        // msgNoFiles instead of the roots.
        System.clearProperty("microedition.io.file.FileConnection.version");
        canvas.commandAction(new Command("", Command.SCREEN, 14), canvas);
        assertEquals(main.strings.getStringOrDefault(main.msgNoFiles), ((Alert) Harness.screen(Alert.class)).getString());
        System.setProperty("microedition.io.file.FileConnection.version", version);
    }

    @Test
    public void textFromTheComputerReachesTheOpenViewer() throws Exception {
        standIn = Harness.standIn(16151);
        RemoteCanvas canvas = Harness.desktop(16151);
        // Priority 16 opens an empty viewer, which must be the one held in main.viewer, since text
        // from the computer is delivered there.
        canvas.commandAction(new Command("", Command.SCREEN, 16), canvas);
        final Object viewer = Harness.screen(TextReaderScreen.class);
        assertSame(main.viewer, viewer);
        // Message kind 4 replaces the viewer's text with the sent string.
        standIn.send(4, "Text from the computer");
        assertTrue(Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return text(viewer).equals("Text from the computer");
            }
        }, 5000));
        String skipped = "";
        while (skipped.length() < 100) skipped += "-";
        // For kind 5 the first 100 characters are dropped: 100 dashes followed by "data" leave
        // only "data".
        standIn.send(5, skipped + "data");
        assertTrue(Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return text(viewer).equals("data");
            }
        }, 5000));
    }

    @Test
    public void fetchShowsThePageOrTheError() throws Exception {
        Harness.home();
        // Port 0 lets the system pick a free port, read back after start; 5 is the backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        server.createContext("/page", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "A page served here".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        // The fetcher is called directly with the URL and the MIDlet, without going through a
        // screen.
        new HttpFetcher().handleCommand("http://127.0.0.1:" + port + "/page", main.getInstance());
        assertEquals("A page served here", text(Harness.screen(TextReaderScreen.class)));
        Harness.choose(main.backLabel);
        server.stop(0);
        // With the server stopped the same URL fails, and the alert text must begin with the
        // localized error word and ": ".
        new HttpFetcher().handleCommand("http://127.0.0.1:" + port + "/page", main.getInstance());
        assertTrue(((Alert) Harness.screen(Alert.class)).getString().startsWith(main.strings.getStringOrDefault(main.KEY_ERROR) + ": "));
    }

    @Test
    public void errorsAreLoggedAndShownButForTagAa() {
        Harness.home();
        int entries = main.getInstance().logEntries.size();
        // Tag "aa" is logged without an alert, so the main screen keeps its title; "t1" below
        // brings up a crash alert.
        CommonUtils.logException("aa", this, new Exception("quiet"));
        assertTrue(Harness.titled("AppTitle"));
        CommonUtils.logException("t1", this, new Exception("boom"));
        assertTrue(((Alert) Harness.screen(Alert.class)).getString().startsWith("Crash t1:ReaderTest:boom"));
        // Setting "E" stores each entry as tag, class name, message and exception text joined by
        // ":" and ended by "_", newest last. endsWith allows for entries written earlier.
        assertTrue(main.settings.getValue("E").endsWith("aa:ReaderTest:quiet:java.lang.Exception: quiet_t1:ReaderTest:boom:java.lang.Exception: boom_"));
        // Both calls count, whether or not an alert was shown.
        assertEquals(entries + 2, main.getInstance().logEntries.size());
    }
}
