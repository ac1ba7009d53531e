import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Makes commands with translated labels and handles those that need no screen of their own.
 */
public class CommandBinder {

    /**
     * The label is looked up by labelKey in main.strings. With a null d the command is only made
     * and returned.
     */
    public static Command createCommand(Displayable d, String labelKey, int type, int priority) {
        Command command = new Command(main.strings.getStringOrDefault(labelKey), type, priority);
        if (d != null) {
            d.addCommand(command);
        }
        return command;
    }

    // The canvas handles all of its own commands.
    public static boolean handle(RemoteCanvas canvas, Command command, Displayable d) {
        // Always false.
        return false;
    }
}
