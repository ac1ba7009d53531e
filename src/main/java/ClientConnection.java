/*
 * Shows a list screen of shortcut labels, read from a string table under consecutive numeric keys
 * starting at a chosen number, and acts on the one picked. Its key text, stored under the label's
 * key plus "p", is either spliced into the canvas's text at the caret or sent to the canvas as
 * input of kind 4. init must run before show, because show reads the table that init loads.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The shortcut list (resource r/c.txt, "label=keys" lines). A chosen shortcut is sent to the
 * computer, or inserted into the text box when it was opened from there.
 */
public class ClientConnection implements CommandListener {

    public boolean returnToCanvas = false;
    private RemoteCanvas canvas;
    private StringTable shortcuts;
    private int first;

    public ClientConnection(main owner, RemoteCanvas canvas) {
        this.canvas = canvas;
    }

    public void init() {
        this.shortcuts = new StringTable("c", true);
    }

    public void show(int first) {
        this.first = first;
        List list = new List(main.strings.getStringOrDefault("SendSC"), List.IMPLICIT);
        // The loop stops at the first missing key, so a gap in the numbering ends the list; list
        // position i maps back to key first + i in commandAction.
        for (int i = first; this.shortcuts.getString(CommonUtils.intToString(i)) != null; ++i) {
            list.append(this.shortcuts.getString(CommonUtils.intToString(i)), null);
        }
        CommandBinder.createCommand(list, main.cancelLabel, Command.CANCEL, 9);
        list.setCommandListener(this);
        main.showScreen(list, null);
    }

    public void commandAction(Command c, Displayable d) {
        int index = ((List)d).getSelectedIndex();
        if (c.getCommandType() != Command.CANCEL && index >= 0) {
            String keys = this.shortcuts.getStringOrDefault(CommonUtils.intToString(this.first + index) + "p");
            if (this.canvas.shortcutIntoText) {
                // The keys are inserted before caretPos, and caretPos itself is left unchanged.
                this.canvas.inputText = this.canvas.inputText.substring(0, this.canvas.caretPos) + keys + this.canvas.inputText.substring(this.canvas.caretPos);
            }
            else {
                this.canvas.sendInput(4, keys);
            }
        }
        // Cancel comes here too, so the canvas state is restored after a choice or a cancel, but
        // only when returnToCanvas is set.
        if (this.returnToCanvas) {
            this.canvas.switchState(this.canvas.shortcutIntoText ? RemoteCanvas.STATE_TEXT_INPUT : RemoteCanvas.STATE_MAIN);
        }
    }
}
