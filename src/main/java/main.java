/*
 * The MIDlet that owns the program's shared static state (display, string table, settings store,
 * canvas, active client and connection) and routes between screens. startApp sets this state up
 * once. The main form's Connect creates a ClientBase, and that client's progress then arrives
 * through showStatus levels: 0 shows a cancellable wait form, 1 makes the connection live on a new
 * RemoteCanvas, 2 ends it with an alert, and others forward frames or keys to the canvas. Settings
 * are two pages of a table describing each field, read into a form and written back to the store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import crypto.MD5;

/**
 * The MIDlet: the main screen (computer ID, login, password), the settings, the wait and text
 * screens, and the status reports of the session's client thread.
 */
public class main extends MIDlet implements CommandListener {

    // screens
    public static final int mainScreen = 0;
    public static final int settingsScreen = 1;
    public static final int remoteScreen = 2;
    /**
     * showScreen(int) has no branch for readingScreen, so that id falls through to the main form.
     */
    public static final int readingScreen = 3;
    public static final int actionScreen = 4;

    // setting keys (Logger stores "key value", so no spaces)
    public static final String keyServer = "srv";
    /**
     * These suffixes are appended to keyServer, giving "srvU" and "srvP", the keys of page 0's
     * user and password fields.
     */
    public static final String keyUserSuffix = "U";
    public static final String keyPasswordSuffix = "P";
    public static final String keyConnectionMode = "conn";
    public static final String keyPollMode = "poll";
    public static final String keyPollInterval = "pollms";
    public static final String KEY_DISPLAY_MODE = "display";
    public static final String rotationKey = "rotation";
    public static final String colorDepthKey = "depth";
    public static final String jpegQualityKey = "jpeg";
    public static final String scaledModeKey = "scaling";
    public static final String hideKeysKey = "hidekeys";
    /**
     * It equals KEY_DISPLAY_MODE, so both names read and write the same "display" setting.
     */
    public static final String legacyMenuKey = KEY_DISPLAY_MODE;
    public static final String sentTotalKey = "sent";
    public static final String receivedTotalKey = "received";
    // key bindings: setting keys and string keys alike
    public static final String KEY_LEFT_SOFT = "LSK";
    public static final String KEY_RIGHT_SOFT = "RSK";
    public static final String KEY_PREFIX = "KEY";

    // string keys
    public static final String KEY_HELP_HINT = "KeyHint";
    public static final String KEY_SOFT_KEYS = "SoftKeys";
    public static final String KEY_ERROR = "Error";
    public static final String disconnectLabel = "Disconnect";
    public static final String helpLabel = "Help";
    public static final String helpTitle = "HelpTitle";
    public static final String zoomInLabel = "ZoomIn";
    public static final String zoomLabel = "Zoom";
    public static final String fitLabel = "Fit";
    public static final String mouseLabel = "Mouse";
    public static final String keyboardLabel = "Keyboard";
    public static final String directLabel = "Direct";
    public static final String settingsLabel = "Settings";
    public static final String readerLabel = "Reader";
    public static final String keysLabel = "Keys";
    public static final String backLabel = "Back";
    public static final String cancelLabel = "Cancel";
    public static final String sendLabel = "Send";
    public static final String specialKeysLabel = "SpecialKeys";
    public static final String getClipboardLabel = "GetClipboard";
    public static final String setClipboardLabel = "SetClipboard";
    public static final String clearLabel = "Clear";
    public static final String keyListTitle = "KeyList";
    public static final String cursorModeLabel = "CursorMode";
    public static final String scrollModeLabel = "ScrollMode";
    public static final String typeTextTitle = "TypeText";
    public static final String waitMessageKey = "msgPicture";
    public static final String msgConnecting = "msgConnecting";
    public static final String msgVia = "msgVia";
    public static final String msgWait = "msgWait";
    public static final String msgConnected = "msgConnected";
    public static final String msgServerVersion = "msgServerVersion";
    public static final String msgHostName = "msgHostName";
    public static final String msgNoFiles = "msgNoFiles";

    public static String language = "";
    public static int lineEndingType = 0;
    public static int platform = 0;
    public static String accountSeparator = "/";
    public static String clientVersion = "1.0.0";
    public static String versionString = "1.0.0";
    public static boolean registered = false;
    public static String keySeed;
    public static boolean useProxy = false;

    public static Display display;
    public static StringTable strings;
    public static Logger settings;
    public static ReadingSession readingSession;
    public static TextReaderScreen viewer;
    public static RemoteCanvas canvas;
    public static ClientBase activeClient;
    public static ClientBase connection;
    public static boolean directPending;
    public static boolean directCancelled;
    public static long directStartTime;
    public static String directHost;
    public static String directPort;
    public static int bytesSent;
    public static int bytesReceived;
    public static int menuKey;
    public static int altMenuKey;
    public static int fireKey;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasHeight;
    public static long startTime;
    /**
     * instance is set once in startApp; the static helpers showAlert and showStatus read it, so
     * they depend on startApp having run.
     */
    private static main instance;
    /**
     * It starts true and is cleared in startApp when the canvas reports pointer events.
     */
    private static boolean keypad = true;

    public Vector logEntries;
    public String login = "";
    /**
     * After Connect this holds the MD5 hex digest of the typed password, not the text itself.
     */
    public String password = "";
    public String remoteId = "";
    public String remoteName = "";
    public String serverAddress = "";
    public String altServer = "";
    public String altLogin = "";
    public String altPassword = "";
    public int currentScreen;
    public int settingsPage;
    /**
     * The settingsItems row of the key binding last chosen; showSettings focuses the form item at
     * that position if the form has that many items.
     */
    public int settingsIndex;
    public int screenId;
    /**
     * The value 3 makes the next fall-through in showScreen(int) reopen the settings, once,
     * instead of showing the main form.
     */
    public int state;
    public String pendingText = "";
    public String inputText = "";

    private Form mainForm;
    private TextField idField;
    private TextField loginField;
    private TextField passwordField;
    private Form waitForm;
    private Form settingsForm;
    private TextBox actionBox;

    // settings of each page: key, label key, options ("" for a text field, "@" for a key binding,
    // which is a command that opens HelpCanvas)
    private static final String[][][] settingsItems = {
        { { keyServer, "S_server", "" }, { keyServer + keyUserSuffix, "S_user", "" },
          { keyServer + keyPasswordSuffix, "S_password", "" }, { keyConnectionMode, "S_conn", "Socket|HTTP" },
          { keyPollMode, "S_poll", "0.2 s|0.5 s|1 s|S_custom" }, { keyPollInterval, "S_pollms", "" } },
        { { KEY_DISPLAY_MODE, "S_display", "S_normal|S_full" }, { rotationKey, "S_rotation", "0|90|270" },
          { colorDepthKey, "S_depth", "8|24|4" }, { jpegQualityKey, "S_jpeg", "S_low|S_medium|S_high" },
          { scaledModeKey, "S_scaling", "S_phone|S_computer" }, { hideKeysKey, "S_hidekeys", "S_no|S_yes" },
          { KEY_LEFT_SOFT, KEY_LEFT_SOFT, "@" }, { KEY_RIGHT_SOFT, KEY_RIGHT_SOFT, "@" }, { KEY_PREFIX + "0", "S_enter", "@" }, { KEY_PREFIX + "1", "S_backspace", "@" } } };

    public static main getInstance() {
        return instance;
    }

    public void startApp() {
        // This guard makes the setup run only on the first start; later calls after pauseApp
        // change nothing.
        if (instance == null) {
            instance = this;
            startTime = System.currentTimeMillis();
            display = Display.getDisplay(this);
            strings = new StringTable("s", false);
            logEntries = new Vector();
            settings = new Logger("settings", 0);
            MainClosure closure = new MainClosure(this);
            closure.enforceFullScreen();
            // The canvas is measured after enforceFullScreen has been called on it.
            updateScreenSize(closure);
            fireKey = closure.getKeyCode(Canvas.FIRE);
            keypad = !closure.hasPointerEvents();
            loadSettings();
            showScreen(mainScreen);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        if (activeClient != null) {
            // Setting stopped asks the client to end. Clearing connection also ends FrameWorker's
            // loop, which runs only while connection is non-null.
            activeClient.stopped = true;
        }
        activeClient = null;
        connection = null;
    }

    public static void loadSettings() {
        menuKey = settings.getInt(KEY_LEFT_SOFT);
        altMenuKey = settings.getInt(KEY_RIGHT_SOFT);
    }

    public static void updateScreenSize(Canvas c) {
        screenWidth = c.getWidth();
        screenHeight = c.getHeight();
        canvasHeight = c.getHeight();
    }

    public static boolean isSmallScreen() {
        // A side under 128 pixels counts as small: 128x160 is not small, while 120x160 is.
        return screenWidth < 128 || screenHeight < 128;
    }

    public static boolean hasKeypad() {
        return keypad;
    }

    // No custom key mapping is known: the platform's game actions apply.
    public static int getKeyAction(int key) {
        return 0;
    }

    public static int commandType(int type) {
        return type;
    }

    public String getClientInfo(boolean secure) {
        // Example: "MIDP 1.0.0 240x320".
        return "MIDP " + versionString + " " + screenWidth + "x" + screenHeight;
    }

    public void setOnlineService(String address) {
        settings.setValue(keyServer, address.trim());
    }

    public boolean handlePriority(int priority, RemoteCanvas canvas) {
        return false;
    }

    public void showMessage(int code, String text) {
        // Code 101 opens the text in a reader titled by the "Fetched" string; every other code
        // shows an alert over the current screen.
        if (code == 101) {
            new TextReaderScreen(text, "Fetched", 0);
        }
        else {
            showAlert(display, text, null);
        }
    }

    public static void showScreen(Displayable d, Alert a) {
        if (a != null) {
            // The alert is shown first, and d becomes current once the alert is dismissed.
            display.setCurrent(a, d);
        }
        else {
            display.setCurrent(d);
        }
    }

    public static void showAlert(Display display, String text, Displayable next) {
        Alert alert = new Alert(strings.getStringOrDefault("AppTitle"), text, null, null);
        alert.setTimeout(Alert.FOREVER);
        if (next == null) {
            // The screen after the alert falls back to the current screen, and then, if that is
            // missing or is itself an Alert, to the main form; MIDP rejects an Alert as the screen
            // after another alert. If the main form was never built, the alert is shown on its
            // own.
            next = display.getCurrent();
        }
        if (next == null || next instanceof Alert) {
            next = instance.mainForm;
        }
        if (next == null) {
            display.setCurrent(alert);
        }
        else {
            display.setCurrent(alert, next);
        }
    }

    public static void showStatus(int level, String text) {
        main app = getInstance();
        if (level == 0) {
            // Each level-0 report builds a new wait form; commandAction matches the form by
            // identity, so only the newest form's Cancel is handled.
            app.waitForm = new Form(strings.getStringOrDefault("AppTitle"));
            app.waitForm.append(text);
            CommandBinder.createCommand(app.waitForm, cancelLabel, Command.CANCEL, 1);
            app.waitForm.setCommandListener(app);
            display.setCurrent(app.waitForm);
        }
        if (level == 1) {
            // activeClient is promoted to connection, which FrameWorker's loop watches. The old
            // canvas's workerThread is cleared before that canvas is replaced.
            connection = activeClient;
            directPending = false;
            if (canvas != null) {
                canvas.workerThread = null;
            }
            canvas = new RemoteCanvas(app);
            app.showScreen(remoteScreen);
        }
        if (level == 2) {
            Displayable current = display.getCurrent();
            if (current instanceof Alert) {
                // Failure texts stack up: if an alert is still showing, its text is kept above the
                // new one, separated by a blank line.
                text = ((Alert)current).getString() + "\n\n" + text;
            }
            // Clearing connection ends FrameWorker's loop and makes later requests for
            // remoteScreen show the main form instead.
            connection = null;
            app.currentScreen = mainScreen;
            showAlert(display, text, app.mainForm);
        }
        if (level == 3 || level == 6 || level == 8) {
            showAlert(display, text, null);
        }
        // Level 5 acts only while both a canvas and a connection exist: it drains a pending frame
        // if there is one, and otherwise dispatches event 0.
        if (level == 5 && canvas != null && connection != null) {
            if (canvas.framePending) {
                canvas.bufferQueue(true);
            }
            else {
                canvas.dispatchEvent(0, null, null, null, 0, 0);
            }
        }
        if (level == 30 && canvas != null) {
            // Level 30 carries a key in text, which is stored on the canvas before event 30 is
            // dispatched.
            canvas.pendingKey = text;
            canvas.dispatchEvent(30, null, null, null, 0, 0);
        }
    }

    public void showScreen(int id) {
        currentScreen = id;
        // remoteScreen reaches the canvas only while connected; otherwise the request falls
        // through to the main form.
        if (id == remoteScreen && canvas != null && connection != null) {
            canvas.switchState(RemoteCanvas.STATE_MAIN);
            return;
        }
        if (id == settingsScreen) {
            showSettings();
            return;
        }
        if (id == actionScreen) {
            // The box uses pendingText as its title and inputText as its starting content, and is
            // limited to 1024 characters.
            actionBox = new TextBox(pendingText, inputText, 1024, TextField.ANY);
            CommandBinder.createCommand(actionBox, "OK", Command.OK, 1);
            CommandBinder.createCommand(actionBox, cancelLabel, Command.CANCEL, 2);
            actionBox.setCommandListener(this);
            display.setCurrent(actionBox);
            return;
        }
        // Every id not handled above ends here, including readingScreen and remoteScreen without a
        // connection.
        currentScreen = mainScreen;
        loadSettings();
        // state 3: back from key binding, to the settings page it was chosen from (once)
        if (state == 3) {
            state = 0;
            showScreen(settingsScreen);
            return;
        }
        // The main form is built once and then reused, so the typed ID, login and password stay in
        // place between visits.
        if (mainForm == null) {
            mainForm = new Form(strings.getStringOrDefault("AppTitle"));
            idField = new TextField(strings.getStringOrDefault("ComputerId"), "", 64, TextField.ANY);
            loginField = new TextField(strings.getStringOrDefault("Login"), "", 64, TextField.ANY);
            passwordField = new TextField(strings.getStringOrDefault("Password"), "", 64, TextField.PASSWORD);
            mainForm.append(idField);
            mainForm.append(loginField);
            mainForm.append(passwordField);
            CommandBinder.createCommand(mainForm, "Connect", Command.OK, 1);
            CommandBinder.createCommand(mainForm, settingsLabel, Command.SCREEN, 2);
            CommandBinder.createCommand(mainForm, helpLabel, Command.HELP, 3);
            CommandBinder.createCommand(mainForm, "Exit", Command.EXIT, 4);
            mainForm.setCommandListener(this);
        }
        display.setCurrent(mainForm);
    }

    private static String digest(String text) {
        MD5 md5 = new MD5();
        md5.reset();
        // The text is escaped before hashing, so non-ASCII characters enter MD5 in escaped form;
        // the result is a hex string.
        md5.updateString(CommonUtils.escapeUnicode(text));
        return md5.hexDigest();
    }

    private void showSettings() {
        settingsForm = new Form(strings.getStringOrDefault(settingsLabel));
        String[][] items = settingsItems[settingsPage];
        for (int i = 0; i < items.length; ++i) {
            String label = strings.getStringOrDefault(items[i][1]);
            String value = settings.getValue(items[i][0]);
            if (items[i][2].length() == 0) {
                // Rows of page 0 become text fields by their row index: index 2 (password) is
                // masked and index 5 (poll interval) is numeric. On page 1 those indices are
                // choice groups, so the masking never applies there.
                settingsForm.append(new TextField(label, value, 64, i == 2 ? TextField.PASSWORD : (i == 5 ? TextField.NUMERIC : TextField.ANY)));
            }
            else if (items[i][2].equals("@")) {
                // Key-binding rows become commands rather than form items; the priority carries
                // the row index so that commandAction can find the row.
                CommandBinder.createCommand(settingsForm, items[i][1], Command.ITEM, i);
            }
            else {
                ChoiceGroup group = new ChoiceGroup(label, ChoiceGroup.POPUP);
                // The trailing "|" lets the loop find the last option: "8|24|4|" yields 8, 24 and
                // 4.
                String options = items[i][2] + "|";
                for (int start = 0, end; (end = options.indexOf('|', start)) != -1; start = end + 1) {
                    String option = options.substring(start, end);
                    group.append(strings.getStringOrDefault(option), null);
                    // Colour depth stores the option's own number, so it is matched by its text;
                    // every other choice stores its index. For example, a stored depth of 24
                    // selects the second entry.
                    if (items[i][0].equals(colorDepthKey) ? option.equals(value) : group.size() - 1 == settings.getInt(items[i][0])) {
                        group.setSelectedIndex(group.size() - 1, true);
                    }
                }
                settingsForm.append(group);
            }
        }
        CommandBinder.createCommand(settingsForm, "Save", Command.OK, 1);
        CommandBinder.createCommand(settingsForm, "Page", Command.SCREEN, 2);
        CommandBinder.createCommand(settingsForm, cancelLabel, Command.CANCEL, 3);
        settingsForm.setCommandListener(this);
        display.setCurrent(settingsForm);
        // The check keeps get() within the form's item count.
        if (settingsIndex < settingsForm.size()) {
            display.setCurrentItem(settingsForm.get(settingsIndex));
        }
    }

    private void saveSettings() {
        String[][] items = settingsItems[settingsPage];
        // The form item at position i is read with settingsItems row i. Key-binding rows add no
        // item, but they come after all item rows on both pages, so items and rows stay aligned.
        for (int i = 0; i < settingsForm.size(); ++i) {
            Item item = settingsForm.get(i);
            if (item instanceof TextField) {
                String text = ((TextField)item).getString();
                // The password is hashed only when it differs from the stored value; an unchanged
                // field already holds a digest, so it is stored again as is. An empty field stays
                // empty.
                if (i == 2 && settingsPage == 0 && !text.equals(settings.getValue(items[i][0]))) {
                    text = (text.length() == 0) ? "" : digest(text);
                }
                settings.setValue(items[i][0], text);
            }
            if (item instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup)item;
                int index = group.getSelectedIndex();
                // For colour depth, the shown label of the chosen option is parsed as the number
                // to store.
                settings.putInt(items[i][0], items[i][0].equals(colorDepthKey) ? Integer.parseInt(group.getString(index)) : index);
            }
        }
        loadSettings();
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (d == mainForm) {
            // Commands are told apart by their translated labels; any label not matched here falls
            // to the last branch, which exits.
            if (label.equals(strings.getStringOrDefault("Connect"))) {
                remoteId = idField.getString().trim();
                login = loginField.getString().trim();
                // The ID and login are trimmed, but the password is not trimmed before it is
                // hashed.
                password = digest(passwordField.getString());
                bytesSent = bytesReceived = 0;
                // The new client is kept in activeClient; showStatus level 1 later makes it the
                // connection.
                activeClient = new ClientBase(false, directHost, directPort);
            }
            else if (label.equals(strings.getStringOrDefault(settingsLabel))) {
                settingsPage = 0;
                settingsIndex = 0;
                showScreen(settingsScreen);
            }
            else if (label.equals(strings.getStringOrDefault(helpLabel))) {
                new TextReaderScreen(CommonUtils.getLocalizedString("d"), helpTitle, 0);
            }
            else {
                destroyApp(true);
                notifyDestroyed();
            }
        }
        else if (d == waitForm) {
            // While a direct connection is pending, Cancel only sets a flag and the wait form
            // stays on screen.
            if (directPending) {
                directCancelled = true;
                return;
            }
            if (activeClient != null) {
                activeClient.stopped = true;
            }
            activeClient = null;
            showScreen(mainScreen);
        }
        else if (d == settingsForm) {
            // Every command other than Cancel saves the current page first, including Page and key
            // bindings, so edits survive a page switch.
            if (c.getCommandType() != Command.CANCEL) {
                saveSettings();
            }
            if (c.getCommandType() == Command.ITEM) {
                settingsIndex = c.getPriority();
                // HelpCanvas receives the setting key of the chosen binding row.
                new HelpCanvas(settingsItems[settingsPage][settingsIndex][0]);
                return;
            }
            if (c.getCommandType() == Command.SCREEN) {
                // With two pages, 1 - page switches between 0 and 1.
                settingsPage = 1 - settingsPage;
                settingsIndex = 0;
                showSettings();
                return;
            }
            // Save and Cancel both ask for remoteScreen, which shows the canvas only while
            // connected and otherwise the main form.
            showScreen(remoteScreen);
        }
        else if (d == actionBox) {
            // Only screen id 11 sends the typed text, as input kind 4, the same kind that
            // shortcuts use.
            if (c.getCommandType() == Command.OK && screenId == 11 && canvas != null) {
                canvas.sendInput(4, actionBox.getString());
            }
            showScreen(remoteScreen);
        }
    }
}
