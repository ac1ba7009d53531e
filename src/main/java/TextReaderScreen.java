import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows a text with a Back command that returns to the screen it was opened from. While it is
 * shown it is main.viewer, so text from the computer lands in it.
 */
public class TextReaderScreen extends Form implements CommandListener {

    private Displayable previous;
    private StringItem body;

    public TextReaderScreen(String text, String title, int top) {
        super(main.strings.getStringOrDefault(title));
        // The screen shown before this one is kept, and Back returns to it.
        this.previous = main.display.getCurrent();
        this.body = new StringItem(null, "");
        append(this.body);
        CommandBinder.createCommand(this, main.backLabel, Command.BACK, 1);
        setCommandListener(this);
        showFrom(text, top);
        // Set only after the body is filled. Back clears it again.
        main.viewer = this;
        main.showScreen(this, null);
    }

    public void showText(String text) {
        this.body.setText(text);
    }

    public void handleData(int top, String title, byte[] data) {
        setTitle(title);
        showFrom(new String(data), top);
    }

    private void showFrom(String text, int top) {
        // top is a character offset into text. At or past the end the body is empty.
        showText(top < text.length() ? text.substring(top) : "");
    }

    public void commandAction(Command c, Displayable d) {
        main.viewer = null;
        main.showScreen(this.previous, null);
    }
}
