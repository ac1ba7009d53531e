import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/** Runs the MIDlet headless in this JVM (MicroEmulator) and drives it as a user would. */
public class Harness {

    /**
     * MicroEmulator starts once per JVM. Later calls and tests reuse the running instance with its
     * settings and screens. The first start waits up to 10 s for a Form.
     */
    public static main midlet() {
        if (main.getInstance() == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--impl",
                "org.microemu.cldc.file.FileSystem", "main" });
            waitFor(new Check() {
                public boolean ok() {
                    return current() instanceof Form;
                }
            }, 10000);
        }
        return main.getInstance();
    }

    public static Displayable current() {
        // Null until the MIDlet exists.
        return main.getInstance() == null ? null : Display.getDisplay(main.getInstance()).getCurrent();
    }

    public interface Check {
        boolean ok();
    }

    /**
     * Polls every 50 ms and checks once more after the deadline, so a condition met during the
     * last sleep still counts. An interrupt ends the wait with false.
     */
    public static boolean waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return check.ok();
    }

    /** Chooses the command with this label key on the current screen, as its soft key would. */
    public static void choose(String labelKey) {
        Displayable d = current();
        String label = main.strings.getStringOrDefault(labelKey);
        // The command list and listener are read by reflection (see call). Labels are compared
        // after lookup in the strings, and the first command with that text wins.
        for (Object c : (java.util.Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Selects a line of the current list. */
    public static void select(int index) {
        List list = (List) screen(List.class);
        // Sets the line, then sends SELECT_COMMAND as an implicit list does on selection.
        list.setSelectedIndex(index, true);
        ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Looks the no-argument method up on Displayable itself, so it serves any screen. An exception
     * thrown inside the method is rethrown with that exception as cause.
     */
    static Object call(Object target, String method) {
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the stand-in has received nothing new for a second. */
    public static void settle(final RelayStandIn standIn) {
        // One-element arrays because the anonymous Check can only read final locals. It gives up
        // after 10 s without a result.
        final String[] last = { "" };
        final long[] since = { System.currentTimeMillis() };
        waitFor(new Check() {
            public boolean ok() {
                String now = standIn.receivedText();
                if (!now.equals(last[0])) {
                    last[0] = now;
                    since[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - since[0] > 1000;
            }
        }, 10000);
    }

    /** Ends the session as the user does (back to the remote screen, Disconnect), then stops the stand-in. */
    public static void finish(RelayStandIn standIn) {
        // The canvas handles the command, so the remote screen is shown first. The canvas command
        // is picked by priority (15) with an empty label, as the tests do.
        if (main.connection != null) {
            main.getInstance().showScreen(main.remoteScreen);
            main.canvas.commandAction(new Command("", Command.SCREEN, 15), main.canvas);
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Waits until the stand-in received a text holding this. */
    public static boolean received(final RelayStandIn standIn, final String text) {
        return waitFor(new Check() {
            public boolean ok() {
                return standIn.receivedText().contains(text);
            }
        }, 10000);
    }

    /** Waits until the current screen is of this class. */
    public static Displayable screen(final Class<?> type) {
        waitFor(new Check() {
            public boolean ok() {
                return type.isInstance(current());
            }
        }, 10000);
        return current();
    }

    /** Starts the stand-in on the port with computer ID 123 456, login ann, password pw. */
    public static RelayStandIn standIn(int port, String... more) throws java.io.IOException {
        String[] args = { "--port", "" + port, "--http-port", "0", "--id", "123 456", "--login", "ann", "--password", "pw" };
        // Extra arguments come after the defaults.
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return RelayStandIn.start(all);
    }

    /** Settings: the relay address, login and password, over a socket. */
    public static void relay(String address, String login, String password) {
        midlet();
        main.settings.putInt(main.keyConnectionMode, 0);
        main.settings.setValue(main.keyServer, address);
        main.settings.setValue(main.keyServer + main.keyUserSuffix, login);
        // The password is stored as the hex MD5 of the text, not the text.
        main.settings.setValue(main.keyServer + main.keyPasswordSuffix, crypto.MD5.toHex(RelayStandIn.md5(password)));
    }

    /** Goes to the main screen. */
    public static void home() {
        midlet();
        // an earlier session's end may still report itself: back to the main screen until it stays
        waitFor(new Check() {
            public boolean ok() {
                main.getInstance().showScreen(main.mainScreen);
                waitFor(new Check() {
                    public boolean ok() {
                        return current() instanceof Form;
                    }
                }, 500);
                return titled("AppTitle");
            }
        }, 5000);
    }

    /** Whether the current screen has this title. */
    public static boolean titled(String titleKey) {
        // False when no screen is current.
        return current() != null && main.strings.getStringOrDefault(titleKey).equals(current().getTitle());
    }

    /** Opens the settings from the main screen. */
    public static Form settings() {
        home();
        choose(main.settingsLabel);
        waitFor(new Check() {
            public boolean ok() {
                return titled(main.settingsLabel);
            }
        }, 5000);
        return (Form) current();
    }

    /** Fills the main screen and chooses Connect. */
    public static void connect(String id, String login, String password) {
        midlet();
        home();
        // Fields 0, 1 and 2 are the computer ID, login and password.
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(id);
        ((TextField) form.get(1)).setString(login);
        ((TextField) form.get(2)).setString(password);
        choose("Connect");
    }

    /** Connects through the stand-in on the port to its computer and waits for the desktop. */
    public static RemoteCanvas desktop(int port) {
        relay("127.0.0.1:" + port, "ann", "pw");
        connect("123456", "ann", "pw");
        return waitForDesktop();
    }

    /** Waits for an alert holding the text; true when it came and the main screen is next. */
    public static boolean alertSays(final String text) {
        // An alert alone is not enough: the session must also have ended, with the main screen
        // next and no connection.
        return waitFor(new Check() {
            public boolean ok() {
                return current() instanceof javax.microedition.lcdui.Alert
                    && ((javax.microedition.lcdui.Alert) current()).getString().indexOf(text) != -1;
            }
        }, 20000) && main.getInstance().currentScreen == main.mainScreen && main.connection == null;
    }

    /** Waits until the remote screen shows a picture of the desktop (its red left edge). */
    public static RemoteCanvas waitForDesktop() {
        waitFor(new Check() {
            public boolean ok() {
                RemoteCanvas c = main.canvas;
                // Sampled at x 2, half height, and the canvas must also be the current screen.
                return c != null && current() == c && reddish(pixel(c, 2, c.screenImage.getHeight() / 2));
            }
        }, 20000);
        // Returned even when the wait timed out, so it may be null or not yet show the desktop.
        // The callers' asserts catch that.
        return main.canvas;
    }

    static boolean reddish(int rgb) {
        // Needs the 24-bit value from pixel, so >> 16 yields red alone. For 0xff0000, 0xff > 0xe0
        // and 0x0000 < 0x2020 give true.
        return (rgb >> 16) > 0xe0 && (rgb & 0xffff) < 0x2020;
    }

    public static int pixel(RemoteCanvas canvas, int x, int y) {
        int[] rgb = new int[1];
        canvas.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }
}
