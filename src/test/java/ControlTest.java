import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Mouse, keyboard, clipboard and shortcuts on the remote screen, as the stand-in receives them. */
public class ControlTest {
    RelayStandIn standIn;
    RemoteCanvas canvas;

    @After
    public void stop() {
        Harness.finish(standIn);
    }

    /**
     * Harness.desktop sets the relay address, connects with ID 123456 and waits up to 20 seconds
     * for the desktop's red left edge, so keys pressed afterwards go to a live session.
     */
    void connect(int port) throws Exception {
        standIn = Harness.standIn(port);
        canvas = Harness.desktop(port);
    }

    void key(int code) {
        canvas.keyPressed(code);
    }

    TextBox textBox(String text) {
        key(Canvas.KEY_NUM0);
        // The text box may appear only after the key is handled, so Harness.screen polls for it
        // before the text is set.
        TextBox box = (TextBox) Harness.screen(TextBox.class);
        box.setString(text);
        return box;
    }

    // Chooses an entry of the # bar: opens it, steps right to the entry, chooses it with 5.
    void bar(int index) {
        key(Canvas.KEY_POUND);
        for (int i = 0; i < index; ++i) key(canvas.getKeyCode(Canvas.RIGHT));
        key(Canvas.KEY_NUM5);
    }

    @Test
    public void mouseKeysClickWhereTheCursorIs() throws Exception {
        connect(16110);
        key(Canvas.KEY_NUM1);
        assertTrue(Harness.received(standIn, "M C 320 "));
        key(Canvas.KEY_NUM3);
        assertTrue(Harness.received(standIn, "M R 320 "));
        key(Canvas.KEY_NUM2);
        assertTrue(Harness.received(standIn, "M B 00004001"));
        key(Canvas.KEY_NUM6);
        assertTrue(Harness.received(standIn, "0100"));
        for (int i = 0; i < 3; ++i) key(canvas.getKeyCode(Canvas.RIGHT));
        key(Canvas.KEY_NUM1);
        assertTrue(Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return standIn.clickX > 320 && standIn.mouse.endsWith("click");
            }
        }, 5000));
        // The mouse log must begin with the actions in the order of keys 1, 3, 2 and 6; the
        // failure message shows the whole log.
        assertTrue(standIn.mouse, standIn.mouse.startsWith("click, right click, button down, button up"));
    }

    @Test
    public void keyboardSendsTextSpecialKeysAndModifiers() throws Exception {
        Harness.midlet();
        // Stores a negative key code (42 - 100 = -58) in the first user key slot before
        // connecting; pressing that same code later must send Enter.
        main.settings.putInt(main.KEY_PREFIX + "0", Canvas.KEY_STAR - 100);
        connect(16111);
        textBox("hello");
        Harness.choose(main.sendLabel);
        assertTrue(Harness.received(standIn, "K hello"));
        textBox("abc");
        Harness.choose(main.specialKeysLabel);
        Harness.select(4); // Backspace, after Shift, Ctrl, Alt, Escape
        Harness.screen(TextBox.class);
        Harness.choose(main.sendLabel);
        assertTrue(Harness.received(standIn, "K abc#vk08"));
        key(Canvas.KEY_STAR - 100); // bound to Enter
        assertTrue(Harness.received(standIn, "K #Enter"));
        bar(11); // Ctrl
        bar(12); // Alt
        bar(7); // Delete
        // Ctrl and Alt chosen from the bar are held until Delete, and the three go out together as
        // one fragment.
        assertTrue(Harness.received(standIn, "K #CtrlAltDel"));
        bar(14); // F 1-12
        // In the F 1-12 picker opened by bar(14), three steps right move from F1 to F4, and 5
        // sends it.
        key(canvas.getKeyCode(Canvas.RIGHT));
        key(canvas.getKeyCode(Canvas.RIGHT));
        key(canvas.getKeyCode(Canvas.RIGHT));
        key(Canvas.KEY_NUM5);
        assertTrue(Harness.received(standIn, "K #F04"));
        bar(0); // Direct ON: keys go as typed
        key('x');
        assertTrue(Harness.received(standIn, "K x"));
        bar(0); // Direct OFF
        key(Canvas.KEY_NUM1); // the cursor comes back
        key(Canvas.KEY_NUM1);
        assertTrue(Harness.received(standIn, "M C "));
        assertEquals("helloab|[CtrlAltDel][F04]x", standIn.typed);
    }

    @Test
    public void clipboardIsSetAndFetched() throws Exception {
        connect(16112);
        textBox("copy me");
        Harness.choose(main.setClipboardLabel);
        assertTrue(Harness.received(standIn, "C S copy me"));
        // After the clipboard is set, the same canvas object must be current again.
        assertSame(canvas, Harness.screen(RemoteCanvas.class));
        final TextBox box = textBox("");
        Harness.choose(main.getClipboardLabel);
        assertTrue(Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return box.getString().equals("copy me");
            }
        }, 10000));
    }

    @Test
    public void shortcutsAreSentOrInserted() throws Exception {
        connect(16113);
        key(Canvas.KEY_NUM4);
        // Key 4 opens the shortcut list, whose first line is Ctrl+Alt+Del; selecting a line there
        // sends it at once.
        assertEquals("Ctrl+Alt+Del", ((List) Harness.screen(List.class)).getString(0));
        Harness.select(0);
        assertTrue(Harness.received(standIn, "K #CtrlAltDel"));
        assertSame(canvas, Harness.screen(RemoteCanvas.class));
        textBox("x");
        // Chosen from a text box, the same list appends the shortcut to the box text instead of
        // sending it. Here that yields "x#Alt#F04".
        Harness.choose("InsertSC");
        Harness.screen(List.class);
        Harness.select(2); // Alt+F4
        assertEquals("x#Alt#F04", ((TextBox) Harness.screen(TextBox.class)).getString());
        Harness.choose(main.sendLabel);
        assertTrue(Harness.received(standIn, "K x#Alt#F04"));
    }
}
