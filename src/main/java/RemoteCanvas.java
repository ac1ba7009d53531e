/*
 * Runs the client side of a remote desktop session on a MIDP canvas. It turns frames from
 * main.connection into pictures in the off-screen screenImage, or hands them to an ImageUpdater in
 * image mode, and paints them with overlays: cursor, modifier box, special-key bar and overview
 * thumbnail. Keys, commands, paints and pointer events all go through the synchronized
 * dispatchEvent, so they never run at the same time. sendInput turns user actions into text
 * messages ("K", "M", "S", "D O", "C ...") queued on the connection. A worker thread in run wakes
 * every 250 ms to handle timeouts and to render image-mode updates. currentState selects which
 * Displayable switchState builds and how handleCommand reads the next command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import crypto.Checksum;
import crypto.MD5;
import crypto.TripleDES;

/**
 * Extends MenuCanvas, which supplies the soft-key menu helpers (addMenuCommand, handleKeyAction,
 * menuOpen) and the rotation-aware draw helpers. run is the body of the worker thread started at
 * the end of the constructor.
 */
public class RemoteCanvas extends MenuCanvas implements CommandListener, Runnable {
    /**
     * Screen states compared by value in switchState and handleCommand. STATE_SPECIAL has no
     * branch in either method, so switching to it shows nothing new.
     */
    public static int STATE_MAIN = 0;
    public static int STATE_MOUSE_MENU = 1;
    public static int STATE_ZOOM_MENU = 2;
    public static int STATE_TEXT_INPUT = 3;
    public static int STATE_KEY_LIST = 4;
    public static int STATE_FKEY_LIST = 5;
    public static int STATE_SPECIAL = 6;
    public static int STATE_SHORTCUTS = 7;
    /**
     * Local pixel size of screenImage and of the drawable remote area, taken from
     * main.screenWidth/screenHeight. Cursor positions and tile positions are clamped against
     * these.
     */
    public int remoteWidth;
    public int remoteHeight;
    /**
     * Top-left corner of the remote area being shown, in remote desktop pixels. It is set from
     * each frame header and moved by scroll requests in sendInput.
     */
    public int viewX;
    public int viewY;
    /**
     * Full remote desktop size reported in the frame header. Scrolling and zoom regions are
     * clamped so they never pass it.
     */
    public int remoteMaxX;
    public int remoteMaxY;
    /**
     * Size in remote pixels of the area being shown. When it equals remoteMaxX/remoteMaxY the
     * whole desktop is visible and fitToScreen is set.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Local pixel size that the shown area is drawn at. A cursor is mapped to the remote desktop
     * as viewX + cursorX * viewWidth / scaledWidth; for example, viewWidth 1280 over scaledWidth
     * 240 puts cursorX 120 at viewX + 640.
     */
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Logical overlay size: it starts equal to the remote sizes and is swapped with them when
     * rotation is non-zero, so that the menu bar and boxes lay out along the rotated axes.
     */
    public int displayWidth;
    public int displayHeight;
    /**
     * Holds one of the STATE_ values. It starts at -1 and is updated only at the end of
     * switchState, after the new Displayable has been built.
     */
    private volatile int currentState;
    private volatile int pendingState;
    /**
     * Scratch buffer for tiles rebuilt as PNG in handleFrame. It is reused between frames and
     * replaced only when a bigger one is needed.
     */
    private byte[] frameBuffer;
    private main owner;
    /**
     * Off-screen copy of the visible remote area, drawn at 0,0 in drawScreen. It is replaced when
     * the canvas size changes and on each local scroll shift.
     */
    public volatile Image screenImage;
    /**
     * When true, the key and F-key lists insert tokens into inputText at caretPos and return to
     * the text box. Only in this case does the key list also offer Shift, Ctrl and Alt.
     */
    public boolean keysIntoText;
    public boolean shortcutIntoText;
    /**
     * Labels for the special-key list and the key bar. A non-empty keyCodes entry at the same
     * index replaces the label in the sent token: "Escape" goes out as "#Esc" and "Backspace" as
     * "#vk08", while "Shift" goes out as "#Shift". Index keyNames.length - 4 is "F 1-12", which
     * opens the F-key list.
     */
    public static final String[] keyNames = {"Shift","Ctrl","Alt","Escape","Backspace","Enter","Tab","Up","Down","Left","Right","PageUp","PageDown","Home","End","Space","Delete","F 1-12","Windows+","Windows","Menu"};
    private String[] keyCodes = new String[]     {""     ,""    ,""   ,"Esc"   ,"vk08"     ,""     ,""   ,""  ,""    ,""    ,""     ,"PgUp"  ,"PgDn"    ,""    ,""   ,"Sp"    ,"Del"   ,""       ,"RWin"     ,"LWin"   ,"App"  };
    /**
     * Text kept between visits to the text box. Key tokens can be inserted into it, and priority 2
     * sends it as keys.
     */
    public String inputText;
    /**
     * Text appended to inputText, and copied into an open text box, when dispatchEvent gets event
     * 30.
     */
    public String pendingKey;
    /**
     * Cursor mode: -1 none, 0 zoom-selection box, 1 pointer arrow, 2 scroll mode (arrows move the
     * view), 3 direct keyboard mode (keys are sent as text). drawScreen, processKey and
     * pointerEvent branch on it.
     */
    public volatile int cursorMode;
    public volatile int cursorX;
    public volatile int cursorY;
    /**
     * Pixels the cursor moves per arrow press. processKey grows it while presses come less than
     * 500 ms apart and resets it to 1 on a pause or a change of direction.
     */
    public volatile int moveStep;
    /**
     * Remote pixels per local pixel for the current zoom; 1 while fitting. It is copied from
     * zoomLevel when a zoom is applied.
     */
    public volatile int scale;
    /**
     * Zoom factor picked by setZoom. It becomes scale only when the zoom is confirmed through
     * sendInput(1) or the image-mode KEY_NUM8 path.
     */
    public volatile int zoomLevel;
    /**
     * Number of relative scroll requests sent but not yet answered. It goes up in sendInput, down
     * on a type-2 frame, and back to 0 on a header. Scrolling is allowed only while it is under 1
     * in direct mode or under 3 otherwise.
     */
    public volatile int pendingUpdates;
    /**
     * Size in local pixels of the zoom-selection box, computed in setZoom from the zoom factor and
     * capped at the scaled area.
     */
    public volatile int cursorBoxWidth;
    public volatile int cursorBoxHeight;
    /**
     * Right and bottom limits for the zoom box: the scaled size, but no larger than the local
     * canvas.
     */
    public volatile int maxCursorX;
    public volatile int maxCursorY;
    private long lastKeyTime;
    /**
     * Time of a first fire press in pointer mode. A second press within 500 ms becomes a KEY_NUM2
     * ("D" action); otherwise run sends a single "C" once 500 ms have passed.
     */
    private long doubleTapTime;
    public Command cmdZoomIn;
    public Command cmdFit;
    public Command cmdFullView;
    public Command cmdKeys;
    public Command cmdSoftKeys;
    /**
     * Prefix put before every special-key name to form a key token, such as "#Tab".
     */
    private String separator;
    /**
     * Insertion point in inputText for key tokens, read from the text box. A caret of 0 or less is
     * taken as the end of the text.
     */
    public int caretPos;
    /**
     * Scale that was in force when the last header arrived. Tiles are mapped into local pixels
     * with this value, so a zoom request still in flight does not distort tiles of the old view.
     */
    public int pixelScale;
    /**
     * Set by the first header. switchState adds the main menu commands only after this, and stylus
     * events are ignored until scaledWidth is known.
     */
    public volatile boolean sessionReady;
    public volatile boolean menuPopulated;
    /**
     * True from a screen or zoom request until the next header arrives. Meanwhile key events are
     * dropped, tiles are not decoded, and only commands 13 to 16 are handled.
     */
    public volatile boolean waitingFrame;
    public volatile boolean needsClear;
    /**
     * While true, arrow keys are sent to the remote side as key tokens instead of moving the
     * cursor, and an indicator image is drawn. Pressing 1, 2, 3, 5, 6 or * clears it.
     */
    public volatile boolean overlayActive;
    /**
     * Set when the device has no keypad. Only then does dispatchEvent pass pointer events to a
     * Stylus.
     */
    public volatile boolean stylusMode;
    public boolean showCorner;
    /**
     * Read from the "E21" setting. In direct mode only one scroll request may be pending at a
     * time, and keyPressed drops keys while anything is pending or an event is being handled.
     */
    public boolean directMode;
    /**
     * Decrypted resource bytes loaded on the first tile that needs wrapping. handleFrame copies
     * its leading bytes, a format-specific block and a trailing block around the raw tile data.
     */
    private byte[] headerTemplate;
    /**
     * Bit-depth byte from the header, with 32 stored as 24. At 24 the tile bytes go straight to
     * Image.createImage; other values that do not start with the PNG signature are wrapped first.
     */
    private byte pixelFormat;
    private Checksum checksum;
    /**
     * True while dispatchEvent runs. keyPressed checks it in direct mode to drop keys that arrive
     * during another event.
     */
    public volatile boolean inEvent;
    private Displayable currentDisplayable;
    /**
     * Screen rotation from settings: 0 is none, and 1 and 2 swap the axes in opposite directions.
     * Coordinates going out in sendInput and coming in through handleFrame are remapped to match.
     */
    public int rotation;
    /**
     * Shift subtracted from the cursor position when the pointer image is drawn under rotation 1
     * (x) or 2 (y).
     */
    public int imageOffsetX;
    public int imageOffsetY;
    /**
     * Stays false until the first type-1 header. Until then every frame is ignored, because view
     * sizes and pixelFormat are not yet known.
     */
    public boolean headerReceived;
    /**
     * When true, the mouse and zoom menus are built as canvas menu commands (priorities 100 to 104
     * and 200 to 204) instead of List screens, and keys go to the canvas menu first.
     */
    public boolean legacyMenus;
    /**
     * Zoom factor used by KEY_NUM7. Each press steps it down through 3, 2 and 1, wrapping around.
     */
    public int zoomCycle;
    /**
     * Set by pressKey so that processKey skips soft-key, key-bar and fire-key remapping for
     * synthetic presses. It is cleared before the main key switch runs.
     */
    private int suppressRepeat;
    private int fireKeyCode;
    private int menuKeyCode;
    /**
     * run keeps looping only while this thread is the current one, so setting this field to
     * another value ends the loop after its next sleep.
     */
    public Thread workerThread;
    public boolean idle;
    /**
     * When set, view origins and scroll steps are rounded down to multiples of 8, and zoom choices
     * are forced to factor 1 outside image mode.
     */
    public boolean alignTo8;
    /**
     * Set after an image-mode tile is handed to imageUpdater, so run starts rendering. A null
     * command is treated as a frame delivery only while this is false.
     */
    public boolean framePending;
    /**
     * ARGB thumbnail of the whole desktop, drawn at the top right in image mode while zoomed and
     * overviewTicks is positive. If allocation fails, overviewEnabled is turned off.
     */
    public int[] overviewPixels;
    public boolean overviewEnabled;
    /**
     * Seconds left to show the overview: set to 4 on zoom or scroll, and lowered by one each
     * second in run. lastOverviewTicks stops run from re-rendering an unchanged thumbnail.
     */
    public int overviewTicks;
    public int lastOverviewTicks;
    public int overviewWidth;
    public int overviewHeight;
    /**
     * Game action of the previous arrow press. A different action resets moveStep to 1.
     */
    public int lastAction;
    public long overviewTime;
    /**
     * Image shown centred once the unregistered time limit in run has passed; null until then.
     */
    private Object splashImage;
    private int splashWidth;
    private int splashHeight;
    /**
     * Delay in milliseconds before the splash image appears. run rescales the constructor value
     * using the low bits of main.startTime.
     */
    protected int pollInterval;
    /**
     * Two key codes from settings: the first sends "#Enter" and the second "#vk08", each with the
     * current modifiers, outside menus and synthetic presses.
     */
    int[] softKeyCodes;
    /**
     * Time of the last key-bar interaction. run closes the bar after 3 s without one.
     */
    private long menuTimestamp;
    /**
     * Set when a zoom is chosen from scroll mode, so that sendInput and updateViewport return to
     * scroll mode (2) instead of pointer mode (1) after the new view.
     */
    private boolean fitPending;
    /**
     * True while the special-key bar is shown at the bottom. The # key opens and closes it.
     */
    public boolean keyMenuOpen;
    /**
     * True when the whole desktop is shown. It blocks drags, hides the soft-key toggle and the
     * overview, and makes image mode render at scale -1.
     */
    public boolean fitToScreen;
    private Command cmdDirect;
    /**
     * Labels on the key bar, null while the bar is closed. Drawing wraps circularly from
     * menuOffset.
     */
    private Vector menuItems;
    /**
     * Index of the first visible bar item. menuSelection is the highlighted item's position
     * counted from it, and menuPage is 0 for keys and 1 for F keys.
     */
    public int menuOffset;
    public int menuSelection;
    public int menuPage;
    /**
     * When non-zero, every label on page 0 is drawn bold.
     */
    private int menuSection;
    private Font normalFont;
    private Font boldFont;
    private Font italicFont;
    private int fontHeight;
    /**
     * Pending modifiers as tokens, such as "#Ctrl#Alt". They are prefixed to the next key sent and
     * then cleared, and drawScreen shows them as "Ctrl+Alt+".
     */
    private String modifierText;
    /**
     * Bar labels with their own actions. Index 0 enters direct mode, 1 leaves it, 2 to 5 add a
     * modifier, and 6 opens the F-key page.
     */
    private String[] toggleKeys;
    /**
     * Starting content of the key bar. processKey removes "Direct OFF" or "Direct ON" depending on
     * whether direct mode is on.
     */
    private String[] menuLabels;
    private Stylus stylus;
    public static final String STYLUS_SETTING = "STYLUS";
    public boolean cursorHidden;
    /**
     * When menuAllowed is set and menuActive is not yet set, the first switch to STATE_MAIN opens
     * the reading session instead of the remote view.
     */
    public boolean menuAllowed;
    public boolean menuActive;
    /**
     * Helper shown for STATE_SHORTCUTS through show(1). Its returnToCanvas flag is set first.
     */
    private ClientConnection shortcuts;
    /**
     * Image mode's store of received desktop tiles. It renders the current view and the overview
     * into local pixel arrays, so zoom and pan need no new request.
     */
    private ImageUpdater imageUpdater;
    /**
     * Turned on by the first header that reports a 2x2 scaled size while the scaled-mode setting
     * is 0, provided imageUpdater.init accepts the desktop size.
     */
    public boolean imageMode;
    Image iconImage;
    private boolean layoutPending;
    /**
     * The first kind-2 request sends "S 0 0 0 0 2 2 8" instead of a real screen request. The
     * header that answers it is what switches image mode on in handleFrame.
     */
    private boolean needsScreenCheck;
    /**
     * In image mode, only the first kind-2 request sends a full-desktop "S" message; later ones
     * just refresh locally.
     */
    private boolean updatePending;
    /**
     * Draws a small black-and-white square at markX,markY on top of everything else in paint.
     */
    boolean showMark;
    boolean markDefault;
    int markX;
    int markY;
    /**
     * While true, sendInput uses dragDx/dragDy as the scroll amounts instead of 30% steps, and
     * moves the cursor the other way.
     */
    private boolean dragActive;
    private short dragDx;
    private short dragDy;
    /**
     * Records which label the soft-key toggle shows, so updateSoftKeys can tell when it must be
     * swapped.
     */
    private boolean softKeyIsKeys;
    /**
     * Scale last applied by updateViewport: -2 means never, -1 means fit, otherwise the zoom
     * factor. An unchanged value makes updateViewport return at once.
     */
    public int lastScale;
    /**
     * View size saved on the first updateViewport call, and restored whenever image mode goes back
     * to fit.
     */
    public int savedWidth;
    public int savedHeight;
    /**
     * FIFO of frame copies. The first add creates it along with a FrameWorker.
     */
    private Vector bufferQueueItems;
    public boolean hideBase;
    public boolean cursorVisible;
    public boolean panelEnabled;
    public boolean keyboardMode;

    /**
     * Builds the canvas from main's screen size and settings, prepares screenImage and the basic
     * menu commands, then starts the worker thread.
     */
    public RemoteCanvas(main midlet) {
        this.currentState = -1;
        this.frameBuffer = null;
        this.cursorMode = -1;
        this.scale = 1;
        this.zoomLevel = -1;
        this.lastKeyTime = 0;
        this.doubleTapTime = 0;
        this.cmdZoomIn = null;
        this.cmdFit = null;
        this.cmdKeys = null;
        this.cmdSoftKeys = null;
        this.separator = "#";
        this.pixelScale = 1;
        this.sessionReady = false;
        this.menuPopulated = false;
        this.waitingFrame = false;
        this.needsClear = true;
        this.overlayActive = false;
        this.stylusMode = false;
        this.directMode = false;
        this.headerTemplate = null;
        this.inEvent = false;
        this.currentDisplayable = null;
        this.imageOffsetX = 0;
        this.imageOffsetY = 0;
        this.headerReceived = false;
        this.legacyMenus = false;
        this.zoomCycle = 3;
        this.suppressRepeat = 0;
        this.fireKeyCode = 0;
        this.menuKeyCode = 0;
        this.idle = false;
        this.alignTo8 = false;
        this.framePending = false;
        this.overviewPixels = null;
        this.overviewEnabled = true;
        this.overviewTicks = 0;
        this.lastOverviewTicks = 0;
        this.splashImage = null;
        this.pollInterval = 75304;
        this.softKeyCodes = new int[2];
        this.fitPending = false;
        this.keyMenuOpen = false;
        this.fitToScreen = true;
        this.cmdDirect = null;
        this.menuSection = 0;
        this.modifierText = "";
        this.toggleKeys = new String[]{ "Direct ON", "Direct OFF", "Ctrl", "Alt", "Shift", "Win", "F 1-12" };
        this.menuLabels = new String[] { "Direct ON", "Direct OFF", "#", "Tab", "PageUp", "PageDown", "Home", "End", "Delete", "Windows", "Menu", "Win", "Ctrl", "Alt", "Shift", "F 1-12" };
        this.stylus = null;
        this.cursorHidden = false;
        this.menuAllowed = false;
        this.menuActive = false;
        this.imageUpdater = null;
        this.imageMode = false;
        this.iconImage = null;
        this.layoutPending = true;
        this.needsScreenCheck = true;
        this.updatePending = true;
        this.showMark = false;
        this.markDefault = this.showMark;
        this.markX = 150;
        this.markY = 150;
        this.dragActive = false;
        this.lastScale = -2;
        this.bufferQueueItems = null;
        viewX = 0;
        viewY = 0;
        remoteMaxX = 0;
        viewWidth = 0;
        viewHeight = 0;
        // Fills main.screenWidth and screenHeight, which are copied into the local sizes below.
        main.updateScreenSize(this);
        // Settings are loaded here only when a menu key is known. The legacy-menu flag is read
        // only in that case.
        if (main.menuKey != 0) {
            main.loadSettings();
            if (main.settings.getInt(main.legacyMenuKey) == 1) {
                this.legacyMenus = true;
            }
        }
        this.fireKeyCode = main.fireKey;
        this.menuKeyCode = main.menuKey;
        this.remoteWidth = (this.displayWidth = main.screenWidth);
        this.remoteHeight = (this.displayHeight = main.screenHeight);
        // screenImage starts as a solid-coloured placeholder until the first tile arrives.
        this.screenImage = Image.createImage(this.remoteWidth, main.screenHeight);
        final Graphics g = this.screenImage.getGraphics();
        g.setColor(0);
        g.setColor(10066329);
        g.fillRect(0, 0, this.remoteWidth, main.screenHeight);
        this.owner = midlet;
        // Disconnect (15) and Help (16) are among the priorities handleCommand accepts even while
        // waitingFrame is set.
        this.addMenuCommand(this, main.disconnectLabel, Command.ITEM, 15);
        this.addMenuCommand(this, main.helpLabel, Command.HELP, 16);
        this.checksum = new Checksum();
        this.rotation = main.settings.getInt(main.rotationKey);
        // Any rotation swaps the overlay layout size, and rotations 1 and 2 each add an offset for
        // the pointer image.
        if (this.rotation != 0) {
            this.displayWidth = this.remoteHeight;
            this.displayHeight = this.remoteWidth;
        }
        if (this.rotation == 1) {
            this.imageOffsetX = 13;
        }
        if (this.rotation == 2) {
            this.imageOffsetY = 8;
        }
        super.setOrientation(this.rotation);
        if (main.settings.getInt("E21") != 0) {
            this.directMode = true;
        }
        // Devices without a keypad get stylus handling. A Stylus object is made now only when the
        // STYLUS setting already says so; otherwise it is made on the first pointer event.
        if (!main.hasKeypad()) {
            this.stylusMode = true;
        }
        this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        this.fontHeight = this.normalFont.getHeight();
        if (this.stylusMode && main.settings.getInt("STYLUS") != 0 && main.platform != 2) {
            this.stylus = new Stylus(midlet, this);
            this.stylus.armed = false;
        }
        (this.shortcuts = new ClientConnection(midlet, this)).init();
        // Soft-key codes are stored under main.KEY_PREFIX followed by 0 and 1.
        for (byte index = 0; index < 2; ++index) {
            this.softKeyCodes[index] = main.settings.getInt(main.KEY_PREFIX + index);
        }
        // If the thread cannot start, the exception is ignored. The canvas still works, but
        // without the timeouts and image-mode rendering run provides.
        try {
            this.workerThread = new Thread(this);
            this.workerThread.start();
        }
        catch (Exception ex) {}
        // run uses imageUpdater only once imageMode is true, which requires a header processed
        // after this point.
        this.imageUpdater = new ImageUpdater();
    }

    /**
     * Painting goes through the synchronized dispatchEvent, so it cannot run while a command or
     * key is changing shared state. The MenuCanvas menu and the mark are then drawn over the
     * result.
     */
    protected void paint(final Graphics graphics) {
        this.dispatchEvent(1, null, null, graphics, 0, 0);
        super.paint(graphics);
        if (this.showMark) {
            graphics.setColor(0);
            graphics.fillRect(this.markX, this.markY, 7, 7);
            graphics.setColor(16777215);
            graphics.fillRect(this.markX + 2, this.markY + 2, 3, 3);
        }
    }

    /**
     * Draws the frame: handles canvas resizes, then layers screenImage, mode indicators, the
     * modifier box, the key bar, the splash, cursor or overlay markers, filler, overview and
     * stylus. Any exception ends this paint quietly.
     */
    protected void drawScreen(final Graphics g) {
        try {
            // Full-screen mode is switched on once, at the first paint that sees useFullScreen.
            if (this.useFullScreen) {
                this.setFullScreenMode(true);
                this.useFullScreen = false;
            }
            // A changed canvas size rebuilds screenImage at the new size and re-arms the screen
            // check and the image-mode update. It then asks for a fresh screen, which also sets
            // waitingFrame.
            if (this.getWidth() != main.screenWidth || this.getHeight() != main.canvasHeight) {
                main.updateScreenSize(this);
                this.remoteWidth = (this.displayWidth = main.screenWidth);
                this.remoteHeight = (this.displayHeight = main.screenHeight);
                main.screenWidth = this.getWidth();
                main.canvasHeight = this.getHeight();
                this.needsClear = true;
                this.screenImage = Image.createImage(this.remoteWidth, main.screenHeight);
                this.needsScreenCheck = true;
                this.updatePending = true;
                this.sendInput(2, null);
            }
            if (this.needsClear) {
                g.setColor(0);
                g.fillRect(0, 0, this.remoteWidth, main.canvasHeight);
                this.needsClear = false;
            }
            if (this.screenImage != null) {
                g.drawImage(this.screenImage, 0, 0, 0);
            }
            if (this.cursorMode == 3) {
                this.drawLogicalImage(g, CommonUtils.getCachedImage(13, this.rotation), 20, 5);
            }
            // Turns "#Ctrl#Alt" into "Ctrl+Alt+" by dropping the first "#", replacing the rest
            // with "+" and adding a trailing "+". The box is centred at the top with 3 px padding
            // on each side.
            if (this.modifierText.length() > 0) {
                g.setFont(this.normalFont);
                g.setColor(16777215);
                final String modifiers = this.modifierText.substring(1).replace('#', '+') + '+';
                final int boxWidth = this.normalFont.stringWidth(modifiers) + 6;
                this.fillLogicalRect(g, (this.displayWidth - boxWidth) / 2, 0, boxWidth, this.fontHeight + 4);
                g.setColor(0);
                this.drawLogicalString(g, modifiers, this.displayWidth / 2, 3);
                this.drawLogicalRect(g, (this.displayWidth - boxWidth) / 2, 0, boxWidth, this.fontHeight + 4);
            }
            // Before drawing, the selection is corrected so the highlighted item is visible. An
            // index past the end rotates the start by one and clamps to the last item; the walk
            // below shifts menuOffset when the items from the start to the selection overflow the
            // bar.
            if (this.keyMenuOpen) {
                g.setFont(this.normalFont);
                final int barY = this.displayHeight - this.fontHeight - 4;
                int walked = 0;
                if (this.menuSelection > 0) {
                    // Selection moved past the last item: the bar rotates one step and the
                    // highlight stays on the last position.
                    if (this.menuSelection >= this.menuItems.size()) {
                        ++this.menuOffset;
                        if (this.menuOffset >= this.menuItems.size()) {
                            this.menuOffset = 0;
                        }
                        this.menuSelection = this.menuItems.size() - 1;
                    }
                    // Walk back from the selection to see whether it still fits on the bar
                    int offset = 1;
                    int index = this.menuOffset + this.menuSelection;
                    if (index >= this.menuItems.size()) {
                        index -= this.menuItems.size();
                    }
                    do {
                        final String label = (String)this.menuItems.elementAt(index);
                        // Fonts must match those used when drawing. On page 0 of the 15 items,
                        // index 0 is bold, and indices size-5 to size-2 (Win, Ctrl, Alt, Shift)
                        // are italic to mark them as modifiers.
                        if (this.menuPage == 0) {
                            if (this.menuSection != 0) {
                                offset += this.boldFont.stringWidth(label);
                            }
                            else if (index == 0) {
                                offset += this.boldFont.stringWidth(label);
                            }
                            else if (index >= this.menuItems.size() - 5 && index < this.menuItems.size() - 1 && this.menuPage == 0) {
                                offset += this.italicFont.stringWidth(label);
                            }
                            else {
                                offset += this.normalFont.stringWidth(label);
                            }
                        }
                        if (this.menuPage == 1) {
                            offset += this.normalFont.stringWidth(label);
                        }
                        offset += 6;
                        ++walked;
                        if (--index == -1) {
                            index = this.menuItems.size() - 1;
                        }
                    } while (offset < this.displayWidth && walked - 1 != this.menuSelection && walked < this.menuItems.size());
                    // The selection did not fit. The start moves forward so that the selected item
                    // is roughly the last one visible, and menuSelection shrinks by the same
                    // amount, so the highlighted label stays the same item.
                    if (offset >= this.displayWidth) {
                        walked -= 2;
                        this.menuOffset += this.menuSelection - walked;
                        if (this.menuOffset >= this.menuItems.size()) {
                            this.menuOffset -= this.menuItems.size();
                        }
                        this.menuSelection -= this.menuSelection - walked;
                    }
                }
                // A negative selection rotates the start backwards with wraparound. With 15 items,
                // offset 0 and selection -1, the bar then starts at item 14 with it selected.
                if (this.menuSelection < 0) {
                    this.menuOffset += this.menuSelection;
                    if (this.menuOffset < 0) {
                        this.menuOffset = this.menuItems.size() + this.menuOffset;
                    }
                    this.menuSelection = 0;
                }
                // Draws cells from menuOffset until the bar is full or every item has been drawn
                // once. The selected cell is drawn black with white text, the others the other way
                // round.
                int index = this.menuOffset;
                int offset = 1;
                int position = 0;
                g.setFont(this.normalFont);
                // Stylus regions are rebuilt in drawing order each paint, so they match what is on
                // screen now.
                if (this.stylus != null) {
                    this.stylus.resetRegions();
                }
                do {
                    if (this.menuPage == 0) {
                        if (this.menuSection != 0) {
                            g.setFont(this.boldFont);
                        }
                        else if (index == 0) {
                            g.setFont(this.boldFont);
                        }
                        else if (index >= this.menuItems.size() - 5 && index < this.menuItems.size() - 1 && this.menuPage == 0) {
                            g.setFont(this.italicFont);
                        }
                    }
                    final String label = (String)this.menuItems.elementAt(index);
                    final int stringWidth = g.getFont().stringWidth(label);
                    if (position == this.menuSelection) {
                        g.setColor(0);
                    }
                    else {
                        g.setColor(16777215);
                    }
                    this.fillLogicalRect(g, offset, barY, stringWidth + 6, this.displayHeight - barY);
                    if (this.stylus != null) {
                        this.stylus.addRegion(offset, barY, stringWidth + 6, this.displayHeight - barY);
                    }
                    if (position == this.menuSelection) {
                        g.setColor(16777215);
                    }
                    else {
                        g.setColor(0);
                    }
                    this.drawLogicalString(g, label, offset + 2 + stringWidth / 2, barY + 3);
                    g.setColor(0);
                    // The font goes back to normal after a bold or italic item, so the next cell
                    // does not inherit it.
                    if (index == 0) {
                        g.setFont(this.normalFont);
                    }
                    if (index >= this.menuItems.size() - 5 && index < this.menuItems.size() - 1 && this.menuPage == 0) {
                        g.setFont(this.normalFont);
                    }
                    this.drawLogicalLine(g, offset - 1, barY, offset - 1, this.displayHeight);
                    offset += stringWidth + 6;
                    if (++index >= this.menuItems.size()) {
                        index = 0;
                    }
                    ++position;
                } while (offset < this.displayWidth && position < this.menuItems.size());
                g.setColor(0);
                this.drawLogicalLine(g, offset, barY, offset, this.displayHeight);
                this.drawLogicalLine(g, 0, barY, offset, barY);
                this.drawLogicalLine(g, 0, this.displayHeight - 1, offset, this.displayHeight - 1);
            }
            // Centred with logical sizes, which run has already swapped for rotation.
            if (this.splashImage != null) {
                this.drawLogicalImage(g, (Image)this.splashImage, (this.displayWidth - this.splashWidth) / 2, (this.displayHeight - this.splashHeight) / 2);
            }
            if (this.showCorner) {
                int remoteWidth = this.remoteWidth;
                if (this.rotation != 0) {
                    remoteWidth = this.remoteHeight;
                }
                g.setColor(16777215);
                this.fillLogicalRect(g, remoteWidth / 2 - 6, 5, 12, 12);
                this.drawLogicalImage(g, CommonUtils.getCachedImage(6, this.rotation), remoteWidth / 2 - 6, 5);
            }
            // The overlay indicator replaces every cursor drawing while overlayActive is set.
            if (this.overlayActive) {
                this.drawLogicalImage(g, CommonUtils.getImage(16), 20, 5);
            }
            else {
                // The zoom box is drawn black with a white inner outline, so it stays visible on
                // any background.
                if (this.cursorMode == 0) {
                    g.setColor(0);
                    g.drawRect(this.cursorX, this.cursorY, this.cursorBoxWidth, this.cursorBoxHeight);
                    g.setColor(16777215);
                    g.drawRect(this.cursorX + 1, this.cursorY + 1, this.cursorBoxWidth - 2, this.cursorBoxHeight - 2);
                }
                if (this.cursorMode == 1 && !this.cursorHidden) {
                    g.drawImage(CommonUtils.getCachedImage(3, this.rotation), this.cursorX - this.imageOffsetX, this.cursorY - this.imageOffsetY, 0);
                }
                if (this.cursorMode == 2) {
                    this.drawLogicalImage(g, CommonUtils.getCachedImage(0, this.rotation), 20, 5);
                }
            }
            // When the canvas is taller than the remote area, the strip below it is filled black.
            if (main.canvasHeight != this.remoteHeight) {
                g.setColor(0);
                g.fillRect(0, this.remoteHeight, this.remoteWidth, main.canvasHeight - this.remoteHeight);
            }
            // The thumbnail sits at the top right. The view rectangle is scaled by
            // overviewWidth/remoteMaxX: with remoteMaxX 1280, overviewWidth 80 and viewX 640, it
            // starts 40 px into the thumbnail. Two outlines, one dark and one light, keep it
            // visible.
            if (this.imageMode && this.overviewPixels != null && !this.fitToScreen && this.overviewTicks > 0) {
                g.drawRGB(this.overviewPixels, 0, this.overviewWidth, this.remoteWidth - this.overviewWidth - 1, 1, this.overviewWidth, this.overviewHeight, true);
                g.setColor(-1073741824);
                g.drawRect(this.remoteWidth - this.overviewWidth + this.viewX * this.overviewWidth / this.remoteMaxX - 1, this.viewY * this.overviewHeight / this.remoteMaxY + 1, this.viewWidth * this.overviewWidth / this.remoteMaxX + 1, this.viewHeight * this.overviewHeight / this.remoteMaxY + 1);
                g.drawRect(this.remoteWidth - this.overviewWidth - 2, 0, this.overviewWidth + 1, this.overviewHeight + 1);
                g.setColor(-1056964609);
                g.drawRect(this.remoteWidth - this.overviewWidth + this.viewX * this.overviewWidth / this.remoteMaxX, this.viewY * this.overviewHeight / this.remoteMaxY + 2, this.viewWidth * this.overviewWidth / this.remoteMaxX - 1, this.viewHeight * this.overviewHeight / this.remoteMaxY - 1);
            }
            // The stylus paints last, except in direct mode (cursorMode 3).
            if (this.stylus != null && this.cursorMode != 3) {
                this.stylus.paint(g);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Builds the Displayable for the requested state, records the state, shows the Displayable and
     * makes this object its listener. Fast polling is switched off first and switched back on only
     * on paths that stay on the canvas. Some paths return early without updating currentState.
     */
    public void switchState(final int currentState) {
        this.currentDisplayable = null;
        if (main.connection != null) {
            main.connection.fastPoll = false;
        }
        if (currentState == RemoteCanvas.STATE_MAIN) {
            // The first entry into the main state with menuAllowed opens the reading session
            // instead, and returns with currentState unchanged.
            if (main.connection != null && this.menuAllowed && !this.menuActive) {
                this.menuActive = true;
                if (main.readingSession == null) {
                    (main.readingSession = new ReadingSession(this.owner)).reset();
                }
                this.owner.currentScreen = main.readingScreen;
                if (main.readingSession.filter != null) {
                    main.readingSession.filter = "";
                }
                main.readingSession.open(0);
                return;
            }
            this.inputText = "";
            if (main.connection != null) {
                main.connection.fastPoll = true;
            }
            // The first main entry after connecting resets the zoom, centres the pointer and marks
            // the connection started. The kind-2 request then asks for the initial screen and sets
            // waitingFrame.
            if (main.connection != null && !main.connection.started) {
                this.scale = (this.pixelScale = 1);
                this.waitingFrame = true;
                this.cursorMode = 1;
                this.cursorX = this.scaledWidth / 2;
                this.cursorY = this.scaledHeight / 2;
                if (this.cmdZoomIn != null) {
                    this.removeMenuCommand(this.cmdZoomIn);
                }
                this.cmdZoomIn = null;
                main.connection.started = true;
                this.updateSoftKeys();
                this.sendInput(2, null);
            }
            // Zoom-in is offered when the remote view is larger than the local area in either
            // direction.
            if (!this.imageMode && (this.viewWidth > this.scaledWidth || this.viewHeight > this.scaledHeight) && this.cmdZoomIn == null) {
                this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, Command.ITEM, 6);
            }
            // The main commands are added only once per canvas, after the first header has set
            // sessionReady.
            if (this.sessionReady && !this.menuPopulated) {
                this.menuPopulated = true;
                this.addMenuCommand(this, main.mouseLabel, Command.ITEM, 4);
                // "Zoom" is offered only when a factor of at least 2 fits in both directions.
                if (this.cmdFullView == null && this.scaledWidth * 2 <= this.viewWidth && this.scaledHeight * 2 <= this.viewHeight) {
                    this.cmdFullView = this.addMenuCommand(this, main.zoomLabel, Command.ITEM, 5);
                }
                this.addMenuCommand(this, main.keyboardLabel, Command.ITEM, 8);
                this.addMenuCommand(this, "SendSC", Command.ITEM, 10);
                if (this.cmdDirect == null) {
                    this.cmdDirect = this.addMenuCommand(this, main.directLabel, Command.ITEM, 12);
                }
                this.addMenuCommand(this, main.settingsLabel, Command.ITEM, 13);
                this.addMenuCommand(this, main.readerLabel, Command.ITEM, 14);
            }
            // The Keys command follows the hide-keys setting on every entry, so a changed setting
            // takes effect on the next return to the main state.
            if (main.settings.getInt(main.hideKeysKey) == 0) {
                if (this.cmdKeys == null) {
                    this.cmdKeys = this.addMenuCommand(this, main.keysLabel, Command.ITEM, 11);
                }
            }
            else {
                if (this.cmdKeys != null) {
                    this.removeMenuCommand(this.cmdKeys);
                }
                this.cmdKeys = null;
            }
            this.currentDisplayable = this;
        }
        if (currentState == RemoteCanvas.STATE_MOUSE_MENU) {
            // Legacy mode adds mouse actions M_0 to M_3 as canvas commands with priorities 100 to
            // 103 and Back as 104, which handleCommand reads while still in STATE_MAIN.
            if (this.legacyMenus) {
                this.toggleMenu();
                int index;
                for (index = 0; index < 4; ++index) {
                    this.addMenuCommand(this, main.strings.getStringOrDefault("M_" + index), Command.ITEM, 100 + index);
                }
                this.addMenuCommand(this, main.backLabel, main.commandType(Command.CANCEL), 100 + index);
                this.currentDisplayable = this;
                if (main.connection != null) {
                    main.connection.fastPoll = true;
                }
                return;
            }
            final List mouseList = new List(main.strings.getStringOrDefault(main.mouseLabel), List.IMPLICIT);
            for (int i = 0; i < 4; ++i) {
                mouseList.append(main.strings.getStringOrDefault("M_" + i), null);
            }
            this.currentDisplayable = mouseList;
            CommandBinder.createCommand(this.currentDisplayable, main.backLabel, Command.CANCEL, 9);
        }
        if (currentState == RemoteCanvas.STATE_ZOOM_MENU) {
            final List zoomList = new List(main.strings.getStringOrDefault(main.zoomLabel), List.IMPLICIT);
            // Lists factors from 3 (2 in image mode) down to 1 that stay smaller than the view.
            // For a 240x320 local area and a 1280x1024 view, 3x gives 720x960, so "1 x 3", "1 x 2"
            // and "1 x 1" are listed. handleCommand turns list index i back into size - i.
            for (int j = this.imageMode ? 2 : 3; j > 0; --j) {
                if (this.scaledWidth * j < this.viewWidth && this.scaledHeight * j < this.viewHeight) {
                    zoomList.append("1 x " + CommonUtils.intToString(j), null);
                }
            }
            // A list of one entry can only hold factor 1, so it is applied at once without showing
            // the list.
            if (zoomList.size() == 1) {
                this.setZoom(1);
                this.repaint();
                if (main.connection != null) {
                    main.connection.fastPoll = true;
                }
                return;
            }
            if (this.alignTo8 && !this.imageMode) {
                this.setZoom(1);
                this.repaint();
                if (main.connection != null) {
                    main.connection.fastPoll = true;
                }
                return;
            }
            // Legacy zoom commands use priority 200 + factor, with Back as 204.
            if (this.legacyMenus) {
                this.toggleMenu();
                for (int k = this.imageMode ? 2 : 3; k > 0; --k) {
                    if (this.scaledWidth * k < this.viewWidth && this.scaledHeight * k < this.viewHeight) {
                        this.addMenuCommand(this, "1 x " + CommonUtils.intToString(k), Command.ITEM, 200 + k);
                    }
                }
                this.addMenuCommand(this, main.backLabel, main.commandType(Command.CANCEL), 204);
                this.currentDisplayable = this;
                if (main.connection != null) {
                    main.connection.fastPoll = true;
                }
                return;
            }
            this.currentDisplayable = zoomList;
            CommandBinder.createCommand(this.currentDisplayable, main.backLabel, Command.CANCEL, 9);
        }
        if (currentState == RemoteCanvas.STATE_TEXT_INPUT) {
            // The text box allows up to 1024 characters. Its command priorities 2 to 7 and 9 are
            // read in the STATE_TEXT_INPUT branch of handleCommand.
            final TextBox textBox = new TextBox(main.strings.getStringOrDefault(main.keyboardLabel), this.inputText, 1024, TextField.ANY);
            this.currentDisplayable = textBox;
            CommandBinder.createCommand(this.currentDisplayable, main.cancelLabel, Command.BACK, 9);
            CommandBinder.createCommand(this.currentDisplayable, main.sendLabel, Command.ITEM, 2);
            CommandBinder.createCommand(this.currentDisplayable, main.specialKeysLabel, Command.ITEM, 3);
            CommandBinder.createCommand(this.currentDisplayable, "InsertSC", Command.ITEM, 4);
            CommandBinder.createCommand(this.currentDisplayable, main.getClipboardLabel, Command.ITEM, 5);
            CommandBinder.createCommand(this.currentDisplayable, main.setClipboardLabel, Command.ITEM, 6);
            CommandBinder.createCommand(this.currentDisplayable, main.clearLabel, Command.ITEM, 7);
        }
        if (currentState == RemoteCanvas.STATE_KEY_LIST) {
            final List keyList = new List(main.strings.getStringOrDefault(main.keyListTitle), List.IMPLICIT);
            this.currentDisplayable = keyList;
            // Shift, Ctrl and Alt, the first three names, appear only when inserting into text.
            // Otherwise list indices are offset by 3 in handleCommand.
            if (this.keysIntoText) {
                for (int i = 0; i < 3; ++i) {
                    keyList.append(keyNames[i], null);
                }
            }
            for (int i = 3; i < keyNames.length; ++i) {
                keyList.append(keyNames[i], null);
            }
            CommandBinder.createCommand(this.currentDisplayable, main.cancelLabel, Command.BACK, 9);
        }
        if (currentState == RemoteCanvas.STATE_FKEY_LIST) {
            final List fKeyList = new List(keyNames[keyNames.length - 4], List.IMPLICIT);
            this.currentDisplayable = fKeyList;
            for (int number = 1; number < 13; ++number) {
                fKeyList.append("F " + CommonUtils.intToString(number), null);
            }
            CommandBinder.createCommand(this.currentDisplayable, main.cancelLabel, Command.BACK, 9);
        }
        // The shortcut helper shows its own screen, so currentDisplayable stays null and nothing
        // is shown here.
        if (currentState == RemoteCanvas.STATE_SHORTCUTS) {
            this.shortcuts.returnToCanvas = true;
            this.shortcuts.show(1);
        }
        this.currentState = currentState;
        if (this.currentDisplayable != null) {
            main.showScreen(this.currentDisplayable, null);
            CommonUtils.attachListener(this.currentDisplayable, this);
        }
    }

    /**
     * CommandBinder gets the first chance at every command. Anything it does not handle goes
     * through the synchronized dispatcher.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (!CommandBinder.handle(this, command, displayable)) {
            this.dispatchEvent(0, command, displayable, null, 0, 0);
        }
    }

    /**
     * Event codes: 0 command, 1 paint, 2 key (dropped while waitingFrame), 30 append pendingKey,
     * and 300/400/500 pointer press/drag/release, which reach the stylus as 3/4/5. Being
     * synchronized, only one event runs at a time.
     */
    public synchronized void dispatchEvent(final int event, final Command command, final Displayable displayable, final Graphics graphics, final int keyOrX, final int y) {
        this.inEvent = true;
        if (event == 0) {
            this.handleCommand(command, displayable);
        }
        if (event == 1) {
            this.drawScreen(graphics);
        }
        if (event == 2 && !this.waitingFrame) {
            this.processKey(keyOrX);
        }
        if (event == 30) {
            this.inputText += this.pendingKey;
            if (this.currentState == RemoteCanvas.STATE_TEXT_INPUT && this.currentDisplayable instanceof TextBox) {
                ((TextBox)this.currentDisplayable).setMaxSize(this.inputText.length() + 1024);
                ((TextBox)this.currentDisplayable).setString(this.inputText);
            }
        }
        // Pointer events count only after the first header has given scaledWidth. The first such
        // event creates a Stylus and saves the setting, so later canvases create it at start.
        if (this.stylusMode && event >= 300 && event < 600 && this.scaledWidth != 0 && main.platform != 2 && event > 100) {
            final int stylusEvent = event / 100;
            if (this.stylus == null) {
                this.stylus = new Stylus(this.owner, this);
                main.settings.putInt("STYLUS", 1);
            }
            this.stylus.onPointer(stylusEvent, keyOrX, y);
        }
        this.inEvent = false;
    }

    /**
     * Maps a command to an action by its priority and the current state. List selections are read
     * from the displayable. Exceptions are logged with the state and priority.
     */
    public void handleCommand(final Command command, final Displayable displayable) {
        int priority = -1;
        try {
            String fKey = "";
            int selectedIndex = -1;
            // A call with no command and no displayable delivers the connection's current payload
            // as a frame, except while an image-mode frame is pending.
            if (command == null && displayable == null && !this.framePending) {
                if (main.connection != null) {
                    this.handleFrame(main.connection.payloadBuffer, main.connection.payloadLength);
                }
                return;
            }
            priority = command.getPriority();
            // The owner handles priorities it knows first. A true result ends processing here.
            if (this.owner.handlePriority(priority, this)) {
                return;
            }
            if (displayable instanceof List) {
                selectedIndex = ((List)displayable).getSelectedIndex();
            }
            // While the first screen is loading, only settings, reader, disconnect and help (13 to
            // 16) are handled in the main state.
            if (this.waitingFrame && this.currentState == RemoteCanvas.STATE_MAIN && priority != 13 && priority != 14 && priority != 15 && priority != 16) {
                return;
            }
            if (this.currentState == RemoteCanvas.STATE_MAIN) {
                // Most main commands reuse number-key actions through pressKey: 6 zoom in, 7 fit,
                // 8 text, 10 shortcuts and 11 scroll toggle. Priority 4 opens the mouse menu only
                // in pointer mode with no overlay.
                if (priority == 4) {
                    if (this.cursorMode == 1 && !this.overlayActive) {
                        this.switchState(RemoteCanvas.STATE_MOUSE_MENU);
                    }
                    else {
                        this.pressKey(KEY_NUM1);
                    }
                }
                if (priority == 5) {
                    this.overlayActive = false;
                    this.repaint();
                    this.switchState(RemoteCanvas.STATE_ZOOM_MENU);
                }
                if (priority == 6) {
                    this.pressKey(KEY_NUM8);
                }
                if (priority == 7) {
                    this.pressKey(KEY_NUM9);
                }
                if (priority == 8) {
                    this.pressKey(KEY_NUM0);
                }
                if (priority == 10) {
                    this.pressKey(KEY_NUM4);
                }
                if (priority == 11) {
                    this.pressKey(KEY_STAR);
                }
                if (priority == 12) {
                    this.cursorMode = 3;
                    this.updateSoftKeys();
                    this.repaint();
                    return;
                }
                if (priority == 13) {
                    if (main.connection != null) {
                        main.connection.fastPoll = false;
                    }
                    this.owner.settingsPage = 1;
                    this.owner.settingsIndex = 0;
                    this.owner.showScreen(main.settingsScreen);
                }
                if (priority == 14) {
                    if (main.connection != null) {
                        main.connection.fastPoll = false;
                    }
                    if (main.readingSession == null) {
                        (main.readingSession = new ReadingSession(this.owner)).reset();
                    }
                    this.owner.currentScreen = main.readingScreen;
                    if (main.readingSession.filter != null) {
                        main.readingSession.filter = "";
                    }
                    main.readingSession.open(0);
                }
                if (priority == 16) {
                    new TextReaderScreen(CommonUtils.getLocalizedString("d"), main.helpTitle, 0);
                }
                // Disconnect first closes the key bar if it is open. Otherwise it adds this
                // session's byte counters to the stored totals, stops and drops the connection,
                // and returns to the main screen.
                if (priority == 15) {
                    if (this.keyMenuOpen) {
                        this.menuSection = 0;
                        this.modifierText = "";
                        this.keyMenuOpen = false;
                        this.menuItems = null;
                        this.repaint();
                        return;
                    }
                    main.settings.putInt(main.receivedTotalKey, main.settings.getInt(main.receivedTotalKey) + main.bytesReceived);
                    main.settings.putInt(main.sentTotalKey, main.settings.getInt(main.sentTotalKey) + main.bytesSent);
                    if (main.connection != null) {
                        main.connection.stopped = true;
                    }
                    main.connection = null;
                    this.owner.state = 0;
                    if (main.readingSession != null) {
                        main.readingSession.reset();
                    }
                    this.owner.showScreen(main.mainScreen);
                }
                // Legacy mouse-menu commands 100 to 103 match list entries 0 to 3. 104 and 204
                // press the menu key.
                if (priority == 100) {
                    this.pressKey(KEY_NUM1);
                }
                if (priority == 101) {
                    this.pressKey(KEY_NUM2);
                }
                if (priority == 102) {
                    this.pressKey(KEY_NUM3);
                }
                if (priority == 103) {
                    this.sendInput(0, "B1");
                }
                if (priority == 104) {
                    this.pressKey(main.menuKey);
                }
                // Legacy zoom commands carry the factor in their priority: 202 zooms 2x.
                if (priority >= 200 && priority < 204) {
                    this.setZoom(priority - 200);
                }
                if (priority == 204) {
                    this.pressKey(main.menuKey);
                }
            }
            else if (this.currentState == RemoteCanvas.STATE_MOUSE_MENU) {
                if (priority != 9) {
                    if (selectedIndex == 0) {
                        this.pressKey(KEY_NUM1);
                    }
                    if (selectedIndex == 1) {
                        this.pressKey(KEY_NUM2);
                    }
                    if (selectedIndex == 2) {
                        this.pressKey(KEY_NUM3);
                    }
                    if (selectedIndex == 3) {
                        this.sendInput(0, "B1");
                    }
                }
                this.switchState(RemoteCanvas.STATE_MAIN);
            }
            else if (this.currentState == RemoteCanvas.STATE_ZOOM_MENU) {
                if (priority != 9 && selectedIndex != -1) {
                    // The list was built from the largest factor down, so index 0 of a 3-entry
                    // list is factor 3.
                    this.setZoom(((List)displayable).size() - selectedIndex);
                }
                this.switchState(RemoteCanvas.STATE_MAIN);
            }
            else if (this.currentState == RemoteCanvas.STATE_TEXT_INPUT) {
                // The text and caret are saved on every command, so a later key-list or shortcut
                // visit can insert at the caret.
                this.inputText = ((TextBox)displayable).getString();
                this.caretPos = ((TextBox)displayable).getCaretPosition();
                if (this.caretPos <= 0) {
                    this.caretPos = this.inputText.length();
                }
                if (priority == 9) {
                    this.switchState(RemoteCanvas.STATE_MAIN);
                }
                if (priority == 2) {
                    this.sendInput(4, this.inputText);
                    this.switchState(RemoteCanvas.STATE_MAIN);
                }
                if (priority == 3) {
                    this.keysIntoText = true;
                    this.switchState(RemoteCanvas.STATE_KEY_LIST);
                }
                if (priority == 4) {
                    this.shortcutIntoText = true;
                    this.switchState(RemoteCanvas.STATE_SHORTCUTS);
                }
                // "C G" asks the remote side for its clipboard, and "C S " followed by the text
                // sets it. Setting with empty text sends nothing.
                if (priority == 5 && main.connection != null) {
                    main.connection.enqueueText("C G");
                }
                if (priority == 6) {
                    if (main.connection != null && this.inputText.length() > 0) {
                        main.connection.enqueueText("C S " + this.inputText);
                    }
                    this.switchState(RemoteCanvas.STATE_MAIN);
                }
                if (priority == 7) {
                    this.inputText = "";
                    ((TextBox)displayable).setString("");
                }
            }
            else if (this.currentState == RemoteCanvas.STATE_KEY_LIST) {
                if (priority != 9 && selectedIndex >= 0) {
                    // The index of "F 1-12" in the list is keyNames.length - first - 4, which is
                    // 14 when the first three names are hidden and 17 when they are shown.
                    final int first = this.keysIntoText ? 0 : 3;
                    if (selectedIndex == RemoteCanvas.keyNames.length - first - 4) {
                        this.switchState(RemoteCanvas.STATE_FKEY_LIST);
                        return;
                    }
                    // The token uses the code when there is one, so "PageUp" becomes "#PgUp" and
                    // "Home" stays "#Home".
                    final String keyName = (this.keyCodes[selectedIndex + first].length() == 0) ? RemoteCanvas.keyNames[selectedIndex + first] : this.keyCodes[selectedIndex + first];
                    final String keyText = this.separator + keyName;
                    if (this.keysIntoText) {
                        this.inputText = this.inputText.substring(0, this.caretPos) + keyText + this.inputText.substring(this.caretPos);
                    }
                    else {
                        this.sendInput(4, keyText);
                    }
                }
                if (this.keysIntoText) {
                    this.switchState(RemoteCanvas.STATE_TEXT_INPUT);
                }
                else {
                    this.switchState(RemoteCanvas.STATE_MAIN);
                }
            }
            else if (this.currentState == RemoteCanvas.STATE_FKEY_LIST) {
                if (priority != 9 && selectedIndex >= 0) {
                    // Builds a two-digit token: index 0 gives "#F01" and index 11 gives "#F12". On
                    // cancel fKey stays empty.
                    fKey = this.separator + 'F';
                    if (selectedIndex < 9) {
                        fKey += '0';
                    }
                    fKey += CommonUtils.intToString(selectedIndex + 1);
                }
                if (this.keysIntoText) {
                    this.inputText = this.inputText.substring(0, this.caretPos) + fKey + this.inputText.substring(this.caretPos);
                    this.switchState(RemoteCanvas.STATE_TEXT_INPUT);
                }
                else {
                    this.sendInput(4, fKey);
                    this.switchState(RemoteCanvas.STATE_MAIN);
                }
            }
            else if (this.currentState == RemoteCanvas.STATE_SHORTCUTS) {}
        }
        catch (Exception ex) {
            CommonUtils.logException("sc" + this.currentState + ':' + priority + ':' + 0, this, ex);
        }
    }

    // Little-endian 16-bit value
    int readUnsignedShort(final byte[] data, final int offset) {
        // Bytes 0x34, 0x12 give 0x34 + 0x12 * 256 = 4660.
        return (data[offset] & 0xFF) + (data[offset + 1] & 0xFF) * 256;
    }

    /**
     * Builds and queues one message from a kind code: 0 mouse action at the cursor, 1 zoom to
     * zoomLevel around the cursor, 2 full screen, 3 set connection flags, 4 or 44 key text, 10 to
     * 13 scroll left, right, up or down. Zoom and full-screen requests also reset the cursor and
     * set waitingFrame.
     */
    public void sendInput(final int kind, final String text) {
        int x = this.viewX;
        int y = this.viewY;
        int width = this.viewWidth;
        int height = this.viewHeight;
        int remoteWidth = this.remoteWidth;
        int remoteHeight = this.remoteHeight;
        // The first screen request sends the 2x2 probe instead. Its header decides whether image
        // mode starts.
        if (kind == 2 && this.needsScreenCheck && main.settings.getInt(main.scaledModeKey) == 0) {
            this.drawMessage();
            if (main.connection != null) {
                main.connection.queueMessage("S 0 0 0 0 2 2 8", false, null);
            }
            this.needsScreenCheck = false;
            return;
        }
        // In image mode, zooms and repeated fits are done locally. Scroll sizes come from
        // screenImage times scale, not from the header's view size.
        if (this.imageMode) {
            if (kind == 2 && !this.updatePending) {
                this.imageUpdater.refresh();
                return;
            }
            if (kind == 1) {
                this.pressKey(KEY_NUM8);
                return;
            }
            width = this.screenImage.getWidth() * this.scale;
            height = this.screenImage.getHeight() * this.scale;
        }
        boolean merge = false;
        String message = "";
        // "#Alt#Ctrl#Del" and "#Ctrl#Alt#Del" are merged into the single "#CtrlAltDel" token.
        // Typed keys (kind 4) also get the stylus's modifier tokens added.
        if (kind == 4 || kind == 44) {
            String keys = CommonUtils.replaceAll(text, "#Alt#Ctrl#Del", "#CtrlAltDel");
            keys = CommonUtils.replaceAll(keys, "#Ctrl#Alt#Del", "#CtrlAltDel");
            if (this.stylus != null && kind == 4) {
                keys += this.stylus.collectModifierKeys();
            }
            message = "K " + keys;
        }
        String action = text;
        if (kind == 0) {
            // Maps the local cursor to the remote desktop: with viewX 100, cursorX 60, viewWidth
            // 960 and scaledWidth 240, remoteX is 100 + 60*960/240 = 340. Under rotation the axes
            // swap and one axis counts back from the desktop edge.
            int remoteX = this.viewX + this.cursorX * this.viewWidth / this.scaledWidth;
            int remoteY = this.viewY + this.cursorY * this.viewHeight / this.scaledHeight;
            if (this.rotation == 2) {
                remoteX = this.remoteMaxY - this.viewY - this.cursorY * this.viewHeight / this.scaledHeight;
                remoteY = this.viewX + this.cursorX * this.viewWidth / this.scaledWidth;
            }
            if (this.rotation == 1) {
                remoteY = this.remoteMaxX - this.viewX - this.cursorX * this.viewWidth / this.scaledWidth;
                remoteX = this.viewY + this.cursorY * this.viewHeight / this.scaledHeight;
            }
            // When image mode shows the whole desktop the ratios cross over too, because
            // viewWidth/viewHeight then hold the desktop size in rotated order.
            if (this.imageMode && this.fitToScreen) {
                if (this.rotation == 2) {
                    remoteX = this.remoteMaxY - this.viewY - this.cursorY * this.viewWidth / this.scaledHeight;
                    remoteY = this.viewX + this.cursorX * this.viewHeight / this.scaledWidth;
                }
                if (this.rotation == 1) {
                    remoteY = this.remoteMaxX - this.viewX - this.cursorX * this.viewHeight / this.scaledWidth;
                    remoteX = this.viewY + this.cursorY * this.viewWidth / this.scaledHeight;
                }
            }
            String arguments = CommonUtils.intToString(remoteX) + " " + CommonUtils.intToString(remoteY);
            // "D" becomes a button message with hex coordinates and a fixed suffix. "B" plus a
            // digit adds that digit unless it is '0', so "B1" appends "0100". Other actions such
            // as "C" or "R" send decimal coordinates, as in "M C 340 200".
            if (action.charAt(0) == 'D') {
                arguments = "0000" + CommonUtils.intToHexBytes(remoteX) + CommonUtils.intToHexBytes(remoteY) + "010002000100020001000200";
                action = "B";
                merge = true;
            }
            else if (action.charAt(0) == 'B') {
                arguments = "0000" + CommonUtils.intToHexBytes(remoteX) + CommonUtils.intToHexBytes(remoteY);
                if (action.charAt(1) != '0') {
                    arguments = arguments + "0" + action.charAt(1) + "00";
                }
                action = "B";
                merge = true;
            }
            message = "M " + action + " " + arguments;
        }
        if (kind == 1 || kind == 2) {
            // The orientation goes out once per connection. Local rotation 1 is sent as 2 and 2 as
            // 1.
            if (main.connection != null && !main.connection.orientationSent) {
                int rotation = this.rotation;
                if (this.rotation != 0) {
                    if (this.rotation == 1) {
                        rotation = 2;
                    }
                    else {
                        rotation = 1;
                    }
                }
                main.connection.queueMessage("D O " + rotation, false, null);
                main.connection.orientationSent = true;
            }
            if (kind == 1) {
                // The zoom area starts at the cursor's remote point, is clamped to fit in the
                // desktop, and is rounded down to a multiple of scale. With scale 2, remoteWidth
                // 240, remoteMaxX 1280 and x 1200, the area of 480 would overrun, so x becomes
                // 800.
                this.scale = this.zoomLevel;
                int cursorRemoteX = this.viewX + this.cursorX * this.viewWidth / this.scaledWidth;
                int cursorRemoteY = this.viewY + this.cursorY * this.viewHeight / this.scaledHeight;
                if (cursorRemoteX + this.remoteWidth * this.scale > this.remoteMaxX) {
                    cursorRemoteX = this.remoteMaxX - this.remoteWidth * this.scale;
                }
                if (cursorRemoteY + this.remoteHeight * this.scale > this.remoteMaxY) {
                    cursorRemoteY = this.remoteMaxY - this.remoteHeight * this.scale;
                }
                y = cursorRemoteY / this.scale * this.scale;
                x = cursorRemoteX / this.scale * this.scale;
                width = this.remoteWidth * this.scale;
                height = this.remoteHeight * this.scale;
                if (this.alignTo8) {
                    y = y / 8 * 8;
                    x = x / 8 * 8;
                }
            }
            if (kind == 2) {
                height = 0;
                width = 0;
                y = 0;
                x = 0;
                // At 24-bit depth, the first full request checks whether a bundled resource
                // decodes to an image 1 pixel wide, and if so asks for JPEG at quality
                // setting*25+40 (setting 2 gives 90). Failures are ignored, and the check runs
                // once per connection.
                if (main.settings.getInt(main.colorDepthKey) == 24 && main.connection.jpegCheckPending) {
                    try {
                        if (Image.createImage(CommonUtils.loadResource("t", 304), 0, 304).getWidth() == 1 && main.connection != null) {
                            main.connection.queueMessage("C C JPG " + (main.settings.getInt(main.jpegQualityKey) * 25 + 40), false, null);
                        }
                    }
                    catch (Throwable t) {}
                    main.connection.jpegCheckPending = false;
                }
            }
            // The wait message replaces the picture and the cursor returns to the centre, in
            // scroll mode if fitPending is set.
            super.repaint();
            this.drawMessage();
            if (this.fitPending) {
                this.cursorMode = 2;
            }
            else {
                this.cursorMode = 1;
            }
            this.updateSoftKeys();
            this.cursorX = this.scaledWidth / 2;
            this.cursorY = this.scaledHeight / 2;
            if (this.cmdZoomIn != null) {
                this.removeMenuCommand(this.cmdZoomIn);
            }
            this.cmdZoomIn = null;
            this.waitingFrame = true;
            // Converts the request from local axes to remote axes: sizes swap, and one origin is
            // measured back from the far desktop edge.
            if (this.rotation != 0) {
                final int oldRemoteWidth = remoteWidth;
                remoteWidth = remoteHeight;
                remoteHeight = oldRemoteWidth;
                final int oldWidth = width;
                width = height;
                height = oldWidth;
                if (this.rotation == 2) {
                    final int oldY = y;
                    y = x;
                    x = this.remoteMaxY - (oldY + width);
                }
                else {
                    final int oldX = x;
                    x = y;
                    y = this.remoteMaxX - (oldX + height);
                }
            }
            // Image mode asks once for the whole desktop at the configured colour depth and does
            // its own viewing after that.
            if (this.imageMode) {
                this.updatePending = false;
                if (main.connection != null) {
                    main.connection.queueMessage("S 0 0 0 0 " + ((this.rotation == 0) ? this.remoteMaxX : this.remoteMaxY) + " " + ((this.rotation == 0) ? this.remoteMaxY : this.remoteMaxX) + " " + main.settings.getInt(main.colorDepthKey), false, null);
                }
                return;
            }
            this.repaint();
            message = "S " + CommonUtils.intToString(x) + " " + CommonUtils.intToString(y) + " " + CommonUtils.intToString(width) + " " + CommonUtils.intToString(height) + " " + CommonUtils.intToString(remoteWidth) + " " + CommonUtils.intToString(remoteHeight) + " " + main.settings.getValue(main.colorDepthKey);
        }
        // Kind 3 only sets the connection's flags to 1 and sends nothing.
        if (kind == 3) {
            if (main.connection != null) {
                main.connection.flags = 1;
            }
            return;
        }
        // Scrolls are allowed only when no screen is loading and few enough requests are pending.
        // Each step is 30% of the view, unless a drag supplies its own amount.
        if (!this.waitingFrame && kind >= 10 && this.pendingUpdates < (this.directMode ? 1 : 3)) {
            final int scrollPercent = 30;
            int dragDx = 0;
            int dragDy = 0;
            if (this.dragActive) {
                dragDx = this.dragDx;
            }
            else {
                if (kind == 10) {
                    dragDx = -(width * scrollPercent) / 100;
                }
                if (kind == 11) {
                    dragDx = width * scrollPercent / 100;
                }
            }
            // The step is clamped to the desktop and then reduced to whole multiples of scale,
            // minus one scale. At scale 1, width 960, viewX 0 and remoteMaxX 1280, 288 becomes 287
            // and then 286. A step smaller than one scale is dropped.
            if (dragDx != 0) {
                if (this.viewX + dragDx + width > this.remoteMaxX) {
                    dragDx = this.remoteMaxX - this.viewX - width;
                }
                if (this.viewX + dragDx < 0) {
                    dragDx = -this.viewX;
                }
                int stepX;
                if (dragDx > 0) {
                    stepX = dragDx - this.scale;
                }
                else {
                    stepX = dragDx + this.scale;
                }
                if (stepX < this.scale && stepX > -this.scale) {
                    dragDx = 0;
                }
                else {
                    dragDx = stepX / this.scale * this.scale - this.scale;
                    if (!this.imageMode && this.alignTo8) {
                        dragDx = dragDx / 8 * 8;
                    }
                    this.viewX += dragDx;
                }
            }
            if (this.dragActive) {
                dragDy = this.dragDy;
            }
            else {
                if (kind == 12) {
                    dragDy = -(height * scrollPercent) / 100;
                }
                if (kind == 13) {
                    dragDy = height * scrollPercent / 100;
                }
            }
            if (dragDy != 0) {
                if (this.viewY + dragDy + height > this.remoteMaxY) {
                    dragDy = this.remoteMaxY - this.viewY - height;
                }
                if (this.viewY + dragDy < 0) {
                    dragDy = -this.viewY;
                }
                int stepY;
                if (dragDy > 0) {
                    stepY = dragDy - this.scale;
                }
                else {
                    stepY = dragDy + this.scale;
                }
                if (stepY < this.scale && stepY > -this.scale) {
                    dragDy = 0;
                }
                else {
                    dragDy = stepY / this.scale * this.scale - this.scale;
                    if (!this.imageMode && this.alignTo8) {
                        dragDy = dragDy / 8 * 8;
                    }
                    this.viewY += dragDy;
                }
            }
            // During a drag the cursor moves the other way by the same local amount, so it stays
            // over the same remote point. It is then clamped to the scaled area.
            if (dragDx != 0 || dragDy != 0) {
                if (this.dragActive) {
                    this.cursorX -= dragDx / this.scale;
                    this.cursorY -= dragDy / this.scale;
                    if (this.cursorX < 0) {
                        this.cursorX = 0;
                    }
                    if (this.cursorX > this.scaledWidth) {
                        this.cursorX = this.scaledWidth - 1;
                    }
                    if (this.cursorY < 0) {
                        this.cursorY = 0;
                    }
                    if (this.cursorY > this.scaledHeight) {
                        this.cursorY = this.scaledHeight - 1;
                    }
                }
                // Image mode redraws locally and shows the overview for 4 s instead of asking the
                // server.
                if (this.imageMode) {
                    this.imageUpdater.refresh();
                    this.overviewTicks = 4;
                    this.overviewTime = System.currentTimeMillis();
                    return;
                }
                // Shift the local copy so the screen looks right until the server sends the new area
                final Image screenImage = Image.createImage(this.remoteWidth, this.remoteHeight);
                final Graphics graphics = screenImage.getGraphics();
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.remoteWidth, this.remoteHeight);
                graphics.drawImage(this.screenImage, -dragDx / this.scale, -dragDy / this.scale, 0);
                this.screenImage = screenImage;
                // The delta is turned into remote axes before sending, the same way as zoom
                // origins.
                if (this.rotation == 2) {
                    final int oldDy = dragDy;
                    dragDy = dragDx;
                    dragDx = -oldDy;
                }
                if (this.rotation == 1) {
                    final int oldDx = dragDx;
                    dragDx = dragDy;
                    dragDy = -oldDx;
                }
                // Relative scroll request. The all-zero remaining fields separate it from the
                // absolute form built above.
                message = "S " + CommonUtils.intToString(dragDx) + " " + CommonUtils.intToString(dragDy) + " 0 0 0 0 0";
                ++this.pendingUpdates;
            }
        }
        if (main.connection != null && message.length() > 0) {
            main.connection.queueMessage(message, merge, null);
        }
    }

    /**
     * Clears screenImage to the background and shows the localized wait message with its dots
     * removed. The first word goes on one line and the rest on a second line, in a white box sized
     * to the wider line. A message with no space shows only the background.
     */
    public void drawMessage() {
        final Graphics graphics = this.screenImage.getGraphics();
        graphics.setColor(0);
        graphics.setColor(10066329);
        int width = this.screenImage.getWidth();
        int height = this.screenImage.getHeight();
        if (this.rotation != 0) {
            width = this.screenImage.getHeight();
            height = this.screenImage.getWidth();
        }
        this.fillLogicalRect(graphics, 0, 0, width, height);
        final String message = CommonUtils.removeChars(main.strings.getStringOrDefault(main.waitMessageKey), ".");
        if (message.indexOf(" ") != -1) {
            final String firstLine = message.substring(0, message.indexOf(" "));
            final String secondLine = message.substring(firstLine.length() + 1);
            graphics.setColor(16777215);
            int stringWidth = graphics.getFont().stringWidth(secondLine);
            if (stringWidth < graphics.getFont().stringWidth(firstLine)) {
                stringWidth = graphics.getFont().stringWidth(firstLine);
            }
            this.fillLogicalRect(graphics, (width - stringWidth) / 2 - 2, (height - graphics.getFont().getHeight()) / 2 - 2, stringWidth + 4, graphics.getFont().getHeight() * 2 + 4);
            graphics.setColor(0);
            this.drawLogicalString(graphics, firstLine, width / 2, (height - graphics.getFont().getHeight()) / 2);
            this.drawLogicalString(graphics, secondLine, width / 2, (height + graphics.getFont().getHeight()) / 2);
        }
    }

    protected void keyPressed(final int key) {
        // In direct mode keys are dropped while a scroll is pending or another event runs, so held
        // keys cannot pile up requests.
        if (this.directMode && (this.pendingUpdates != 0 || this.inEvent)) {
            return;
        }
        // With legacy menus, an open menu or the menu key sends the key to the canvas menu, and
        // any command it returns is handled at once.
        if (this.legacyMenus && (super.menuOpen || key == main.menuKey)) {
            final Command command = this.handleKeyAction(key);
            if (command != null) {
                this.commandAction(command, this);
            }
            this.repaint();
            return;
        }
        this.dispatchEvent(2, null, null, null, key, 0);
    }

    /**
     * The flag is ignored: every text goes out as typed keys (kind 4).
     */
    protected void sendText(final String text, final boolean b) {
        this.sendInput(4, text);
    }

    /**
     * Marks the press as synthetic, so processKey runs only the main key switch.
     */
    protected void pressKey(final int key) {
        this.suppressRepeat = 1;
        this.processKey(key);
    }

    /**
     * Handles a key in order: soft keys, the # bar toggle, key-bar navigation, direct-mode typing,
     * legacy menus and fire-key remapping. It then runs the number-key switch, and finally arrow
     * movement for any key that switch did not take. stage records how far processing got, for the
     * error log.
     */
    protected void processKey(int key) {
        int stage = 0;
        try {
            ++stage;
            // Soft keys act only on real presses with no menu or bar open. Current modifiers are
            // sent with them and then cleared.
            if (this.suppressRepeat == 0 && !super.menuOpen && !this.keyMenuOpen) {
                for (int i = 0; i < this.softKeyCodes.length; ++i) {
                    if (this.softKeyCodes[i] != 0 && this.softKeyCodes[i] == key) {
                        switch (i) {
                            case 0: {
                                this.sendInput(4, this.modifierText + "#Enter");
                                break;
                            }
                            case 1: {
                                this.sendInput(4, this.modifierText + "#vk08");
                                break;
                            }
                        }
                        this.modifierText = "";
                        this.repaint();
                        return;
                    }
                }
            }
            if (this.suppressRepeat == 0) {
                if (key == KEY_POUND && !super.menuOpen) {
                    if (!this.keyMenuOpen) {
                        // The bar is rebuilt from menuLabels on every opening. Only the
                        // direct-mode entry that is useful now is kept: "Direct ON" is removed
                        // when already in direct mode, and "Direct OFF" otherwise.
                        this.menuItems = new Vector();
                        for (int j = 0; j < this.menuLabels.length; ++j) {
                            this.menuItems.addElement(this.menuLabels[j]);
                        }
                        if (this.cursorMode == 3) {
                            this.menuItems.removeElementAt(0);
                        }
                        else {
                            this.menuItems.removeElementAt(1);
                        }
                        this.menuPage = (this.menuSelection = (this.menuOffset = (this.menuSection = 0)));
                        this.keyMenuOpen = true;
                        this.menuTimestamp = System.currentTimeMillis();
                    }
                    else {
                        this.modifierText = "";
                        this.menuPage = (this.menuSection = 0);
                        this.keyMenuOpen = false;
                        this.modifierText = "";
                        this.menuItems = null;
                    }
                    this.repaint();
                    return;
                }
                if (this.keyMenuOpen) {
                    this.menuTimestamp = System.currentTimeMillis();
                    // The menu key closes the bar through the same path as #.
                    if (key == this.menuKeyCode) {
                        this.processKey(KEY_POUND);
                        return;
                    }
                    // Key 5, key code 10 or the fire key activates the selected item. Its index
                    // wraps like the drawing does: offset 12 plus selection 5 of 15 items gives
                    // item 2.
                    if (key == KEY_NUM5 || key == 10 || key == this.fireKeyCode) {
                        int index = this.menuOffset + this.menuSelection;
                        if (index >= this.menuItems.size()) {
                            index -= this.menuItems.size();
                        }
                        final String label = (String)this.menuItems.elementAt(index);
                        if (this.menuPage == 0) {
                            int k;
                            // Labels are compared by reference. This matches because the bar holds
                            // the same string literals as toggleKeys and keyNames, and Java
                            // interns equal literals.
                            for (k = 0; k < this.toggleKeys.length && this.toggleKeys[k] != label; ++k) {}
                            if (k < this.toggleKeys.length) {
                                switch (k) {
                                    case 0: {
                                        this.cursorMode = 3;
                                        this.updateSoftKeys();
                                        this.repaint();
                                        break;
                                    }
                                    case 1: {
                                        this.cancelMenu();
                                        this.repaint();
                                        break;
                                    }
                                    // Opens page 1 with "F 1" to "F 12". The bar stays open, so a
                                    // second activation sends the key.
                                    case 6: {
                                        this.menuItems = new Vector();
                                        for (int i = 0; i < 12; ++i) {
                                            this.menuItems.addElement("F " + (i + 1));
                                        }
                                        this.menuSelection = (this.menuOffset = 0);
                                        this.menuPage = 1;
                                        this.repaint();
                                        return;
                                    }
                                    // A modifier is added once. Picking Ctrl twice still gives
                                    // "#Ctrl".
                                    default: {
                                        if (this.modifierText.indexOf("#" + label) == -1) {
                                            this.modifierText = this.modifierText + "#" + label;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            else {
                                // A plain key is sent as its code token when it has one, otherwise
                                // as "#" plus the label, and modifiers are cleared afterwards.
                                for (k = 0; k < RemoteCanvas.keyNames.length && RemoteCanvas.keyNames[k] != label; ++k) {}
                                if (k < RemoteCanvas.keyNames.length && this.keyCodes[k].length() > 0) {
                                    this.sendInput(4, this.modifierText + "#" + this.keyCodes[k]);
                                }
                                else {
                                    this.sendInput(4, this.modifierText + "#" + label);
                                }
                                this.modifierText = "";
                            }
                        }
                        // On page 1 the item index becomes the key number: item 0 sends "#F01" and
                        // item 11 sends "#F12".
                        if (this.menuPage == 1) {
                            ++index;
                            this.sendText(this.modifierText + "#F" + ((index < 10) ? ("0" + index) : ("" + index)), false);
                            this.modifierText = "";
                        }
                        this.menuPage = (this.menuSection = 0);
                        this.keyMenuOpen = false;
                        this.menuItems = null;
                        this.repaint();
                        return;
                    }
                    // Any other key moves the highlight. drawScreen wraps or scrolls the bar to
                    // keep it valid.
                    int menuAction;
                    try {
                        menuAction = this.mapKeyToAction(key);
                    }
                    catch (Exception ex) {
                        return;
                    }
                    switch (menuAction) {
                        case LEFT:
                        case UP: {
                            --this.menuSelection;
                            break;
                        }
                        case RIGHT:
                        case DOWN: {
                            ++this.menuSelection;
                            break;
                        }
                    }
                    this.repaint();
                    return;
                }
                else if (this.cursorMode == 3) {
                    if (this.modifierText.length() > 0) {
                        this.repaint();
                    }
                    if (key == this.menuKeyCode) {
                        this.cancelMenu();
                        return;
                    }
                    if (key == this.fireKeyCode) {
                        this.sendText(this.modifierText + new String(new byte[]{ 10 }), false);
                        this.modifierText = "";
                        return;
                    }
                    if (key > 7 && key < 256) {
                        this.sendText(this.modifierText + new String(new byte[]{ (byte)key }), false);
                        this.modifierText = "";
                        return;
                    }
                    int action;
                    try {
                        action = main.getKeyAction(key);
                        if (action == 0) {
                            action = this.mapKeyToAction(key);
                        }
                    }
                    catch (Exception ex3) {
                        return;
                    }
                    String keyName = "#";
                    switch (action) {
                        case UP: {
                            keyName += "Up";
                            break;
                        }
                        case LEFT: {
                            keyName += "Left";
                            break;
                        }
                        case DOWN: {
                            keyName += "Down";
                            break;
                        }
                        case RIGHT: {
                            keyName += "Right";
                            break;
                        }
                    }
                    if (keyName.length() > 1) {
                        this.sendText(this.modifierText + keyName, false);
                    }
                    return;
                }
                else {
                    if (this.legacyMenus) {
                        final Command command = super.handleKeyAction(key);
                        if (command != null) {
                            this.handleCommand(command, this);
                            return;
                        }
                        if (super.menuOpen) {
                            return;
                        }
                    }
                    // The fire key is remapped. In pointer mode a second press within 500 ms
                    // becomes a double action (KEY_NUM2), and the first press waits for run to
                    // send a click. In box or scroll mode it zooms in when zoom-in is available,
                    // otherwise it fits.
                    if (this.fireKeyCode != 0 && (this.fireKeyCode == key || key == 10)) {
                        if (this.cursorMode == 1) {
                            if (this.doubleTapTime != 0L) {
                                this.doubleTapTime = 0L;
                                key = KEY_NUM2;
                            }
                            else {
                                this.doubleTapTime = System.currentTimeMillis();
                            }
                        }
                        if (this.cursorMode == 0 || this.cursorMode == 2) {
                            if (this.cmdZoomIn != null) {
                                key = KEY_NUM8;
                            }
                            else {
                                key = KEY_NUM9;
                            }
                        }
                    }
                }
            }
            boolean gameKey = false;
            ++stage;
            this.suppressRepeat = 0;
            // Pressing 1, 2, 3, 5, 6 or * leaves the overlay. In zoom-box mode, any of these
            // except * also drops the box (cursorMode -1). Pressing * while scrolling only leaves
            // the overlay.
            if (this.overlayActive && (key == KEY_NUM1 || key == KEY_NUM2 || key == KEY_NUM3 || key == KEY_NUM6 || key == KEY_NUM5 || key == KEY_STAR)) {
                this.overlayActive = false;
                if (this.cursorMode == 0 && key != KEY_STAR) {
                    this.cursorMode = -1;
                    this.updateSoftKeys();
                }
                this.repaint();
                if (key == KEY_STAR && this.cursorMode == 2) {
                    return;
                }
            }
            // Keys not listed here fall to arrow handling below. KEY_POUND and KEY_NUM5 are listed
            // so that they do nothing.
            switch (key) {
                default: {
                    gameKey = true;
                    break;
                }
                case KEY_POUND:
                case KEY_NUM5: {
                    break;
                }
                case KEY_STAR: {
                    // Scroll mode is entered only when there is room to move: in image mode while
                    // zoomed, otherwise when the desktop is larger than the view in both
                    // directions.
                    if (this.cursorMode != 2) {
                        if (this.imageMode) {
                            if (!this.fitToScreen) {
                                this.cursorMode = 2;
                                this.repaint();
                            }
                        }
                        else if (this.remoteMaxX > this.viewWidth && this.remoteMaxY > this.viewHeight) {
                            this.cursorMode = 2;
                            this.repaint();
                        }
                    }
                    else {
                        this.cursorMode = 1;
                        this.repaint();
                    }
                    this.updateSoftKeys();
                    break;
                }
                case KEY_NUM0: {
                    this.switchState(RemoteCanvas.STATE_TEXT_INPUT);
                    break;
                }
                case KEY_NUM1: {
                    // In pointer mode 1 clicks. From the zoom box it puts the pointer at the box
                    // centre; from any other mode, at the screen centre.
                    if (this.cursorMode == 1) {
                        this.sendInput(0, "C");
                        break;
                    }
                    if (this.cursorMode == 0) {
                        this.cursorX += this.cursorBoxWidth / 2;
                        if (this.cursorX > this.scaledWidth) {
                            this.cursorX = this.scaledWidth - 1;
                        }
                        this.cursorY += this.cursorBoxHeight / 2;
                        if (this.cursorY > this.scaledHeight) {
                            this.cursorY = this.scaledHeight - 1;
                        }
                    }
                    else {
                        this.cursorX = this.scaledWidth / 2;
                        this.cursorY = this.scaledHeight / 2;
                    }
                    this.cursorMode = 1;
                    this.updateSoftKeys();
                    this.repaint();
                    break;
                }
                case KEY_NUM2: {
                    // Double action, right action and button 1 need pointer mode. In any other
                    // mode the key first switches to pointer mode.
                    if (this.cursorMode != 1) {
                        this.pressKey(KEY_NUM1);
                        break;
                    }
                    this.sendInput(0, "D");
                    break;
                }
                case KEY_NUM3: {
                    if (this.cursorMode != 1) {
                        this.pressKey(KEY_NUM1);
                        break;
                    }
                    this.sendInput(0, "R");
                    break;
                }
                case KEY_NUM4: {
                    this.shortcutIntoText = false;
                    this.switchState(RemoteCanvas.STATE_SHORTCUTS);
                    break;
                }
                case KEY_NUM6: {
                    if (this.cursorMode != 1) {
                        this.pressKey(KEY_NUM1);
                        break;
                    }
                    this.sendInput(0, "B1");
                    break;
                }
                // With a 240x320 area and a 1280x1024 view, starting at zoomCycle 3 the first
                // press tries 2 (480x640 fits) and selects it. If four tries find no factor,
                // nothing changes.
                case KEY_NUM7: {
                    // Step to the next zoom factor that is smaller than the remote view
                    int tries = 0;
                    do {
                        --this.zoomCycle;
                        if (this.zoomCycle < 1) {
                            this.zoomCycle = 3;
                        }
                    } while (++tries < 4 && (this.scaledWidth * this.zoomCycle >= this.viewWidth || this.scaledHeight * this.zoomCycle >= this.viewHeight));
                    if (tries != 4) {
                        this.setZoom(this.zoomCycle);
                    }
                    break;
                }
                case KEY_NUM8: {
                    if (this.imageMode) {
                        this.overviewTicks = 4;
                        this.overviewTime = System.currentTimeMillis();
                    }
                    // From the zoom box, the chosen factor is applied: locally in image mode, or
                    // by a zoom request to the server.
                    if (this.cursorMode == 0) {
                        if (this.imageMode) {
                            this.scale = this.zoomLevel;
                            this.fitToScreen = false;
                            this.updateViewport();
                        }
                        else {
                            this.sendInput(1, "");
                        }
                        return;
                    }
                    // Without a box, the largest of 2 or 1 that fits is applied at once.
                    // fitPending is set around the call so a zoom from scroll mode returns to
                    // scroll mode.
                    for (int factor = 2; factor > 0; --factor) {
                        if (this.scaledWidth * factor < this.viewWidth && this.scaledHeight * factor < this.viewHeight) {
                            if (this.cursorMode == 2) {
                                this.fitPending = true;
                            }
                            if (this.alignTo8 && !this.imageMode) {
                                factor = 1;
                            }
                            this.setZoom(factor);
                            if (this.imageMode) {
                                this.scale = this.zoomLevel;
                                this.fitToScreen = false;
                                this.updateViewport();
                            }
                            else {
                                this.sendInput(1, "");
                            }
                            this.fitPending = false;
                            return;
                        }
                    }
                    break;
                }
                // Fit shows the whole desktop again at scale 1, locally in image mode or by a full
                // request.
                case KEY_NUM9: {
                    if (this.imageMode) {
                        this.fitToScreen = true;
                        this.updateViewport();
                        this.scale = (this.pixelScale = 1);
                    }
                    else {
                        this.scale = (this.pixelScale = 1);
                        this.sendInput(2, "");
                    }
                    break;
                }
            }
            ++stage;
            if (!gameKey) {
                return;
            }
            stage = 20;
            ++stage;
            int gameAction;
            try {
                gameAction = main.getKeyAction(key);
                if (gameAction == 0) {
                    gameAction = this.getGameAction(key);
                }
            }
            catch (Exception ex2) {
                return;
            }
            // Presses less than 500 ms apart grow the step as (step + 1) * 2 while it is under 20:
            // 1, 4, 10, 22, then it stays at 22.
            final long currentTimeMillis = System.currentTimeMillis();
            if (this.lastKeyTime + 500L > currentTimeMillis) {
                if (this.moveStep < 20) {
                    ++this.moveStep;
                    this.moveStep *= 2;
                }
            }
            else {
                this.moveStep = 1;
            }
            this.lastKeyTime = currentTimeMillis;
            ++stage;
            if (gameAction != this.lastAction) {
                this.moveStep = 1;
            }
            this.lastAction = gameAction;
            boolean scrollAtEdge = false;
            // Reaching an edge in pointer mode scrolls the view, but only when the view is
            // narrower and shorter than the desktop.
            if (this.viewWidth != 0 && this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY && this.cursorMode == 1) {
                scrollAtEdge = true;
            }
            ++stage;
            switch (gameAction) {
                case UP: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Up", false);
                        return;
                    }
                    // At the top edge the pointer is moved down about 30% of the view, limited by
                    // how far the view can scroll, then converted to local pixels. This keeps it
                    // near the same remote point after the scroll up.
                    if (this.cursorMode < 2) {
                        this.cursorY -= this.moveStep;
                        if (this.cursorY < 0) {
                            this.cursorY = 0;
                            if (scrollAtEdge) {
                                if (!this.imageMode) {
                                    this.cursorY = this.viewHeight * 30 / 100;
                                    if (this.viewY - this.cursorY < 0) {
                                        this.cursorY = this.viewY;
                                    }
                                    this.cursorY /= this.scale;
                                }
                                this.sendInput(12, "");
                            }
                        }
                    }
                    if (this.cursorMode == 2) {
                        this.sendInput(12, "");
                        break;
                    }
                    break;
                }
                case LEFT: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Left", false);
                        return;
                    }
                    if (this.cursorMode < 2) {
                        this.cursorX -= this.moveStep;
                        if (this.cursorX < 0) {
                            this.cursorX = 0;
                            if (scrollAtEdge) {
                                if (!this.imageMode) {
                                    this.cursorX = this.viewWidth * 30 / 100;
                                    if (this.viewX - this.cursorX < 0) {
                                        this.cursorX = this.viewX;
                                    }
                                    this.cursorX /= this.scale;
                                }
                                this.sendInput(10, "");
                            }
                        }
                    }
                    if (this.cursorMode == 2) {
                        this.sendInput(10, "");
                        break;
                    }
                    break;
                }
                case RIGHT: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Right", false);
                        return;
                    }
                    // Right and down move the cursor in every mode. The pointer is wrapped at the
                    // far edge, and the box is clamped so its far side stays inside maxCursorX.
                    this.cursorX += this.moveStep;
                    if (this.cursorMode == 1 && this.cursorX > this.scaledWidth) {
                        this.cursorX = this.scaledWidth - 1;
                        if (scrollAtEdge) {
                            if (!this.imageMode) {
                                this.cursorX = this.viewWidth * 30 / 100;
                                // If a 30% scroll would pass the desktop edge, the pointer stays
                                // at the last column instead.
                                if (this.viewX + this.viewWidth + this.cursorX > this.remoteMaxX) {
                                    this.cursorX = 0;
                                }
                                this.cursorX /= this.scale;
                                this.cursorX = this.scaledWidth - this.cursorX - 1;
                            }
                            this.sendInput(11, "");
                        }
                    }
                    if (this.cursorMode == 0 && this.cursorX > this.maxCursorX - this.cursorBoxWidth) {
                        this.cursorX = this.maxCursorX - this.cursorBoxWidth;
                    }
                    if (this.cursorMode == 2) {
                        this.sendInput(11, "");
                        break;
                    }
                    break;
                }
                case DOWN: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Down", false);
                        return;
                    }
                    this.cursorY += this.moveStep;
                    if (this.cursorMode == 1 && this.cursorY > this.scaledHeight) {
                        this.cursorY = this.scaledHeight - 1;
                        if (scrollAtEdge) {
                            if (!this.imageMode) {
                                this.cursorY = this.viewHeight * 30 / 100;
                                if (this.viewY + this.viewHeight + this.cursorY > this.remoteMaxY) {
                                    this.cursorY = 0;
                                }
                                this.cursorY /= this.scale;
                                this.cursorY = this.scaledHeight - this.cursorY - 1;
                            }
                            this.sendInput(13, "");
                        }
                    }
                    if (this.cursorMode == 0 && this.cursorY > this.maxCursorY - this.cursorBoxHeight) {
                        this.cursorY = this.maxCursorY - this.cursorBoxHeight;
                    }
                    if (this.cursorMode == 2) {
                        this.sendInput(13, "");
                        break;
                    }
                    break;
                }
            }
            ++stage;
            this.repaint();
        }
        catch (Exception ex4) {
            // Errors are logged with the key and the stage reached.
            CommonUtils.logException("sk" + key + ':' + "" + stage, this, ex4);
        }
    }

    /**
     * Held keys repeat through keyPressed, so arrow acceleration and direct-mode throttling apply
     * to them too.
     */
    protected void keyRepeated(final int key) {
        this.keyPressed(key);
    }

    /**
     * Enters zoom-box mode for a factor. The box size is scaledWidth * remoteWidth * level /
     * viewWidth: 240*240*2/1280 gives a 90 px wide box. From another mode the box is centred on
     * the cursor and clamped; from box mode it is re-centred on the screen. Sizes are capped after
     * placement.
     */
    private void setZoom(final int level) {
        this.zoomLevel = level;
        if (this.cmdZoomIn == null) {
            this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, Command.ITEM, 6);
        }
        this.cursorBoxWidth = this.scaledWidth * this.remoteWidth * this.zoomLevel / this.viewWidth;
        this.cursorBoxHeight = this.scaledHeight * this.remoteHeight * this.zoomLevel / this.viewHeight;
        if (this.cursorMode != 0) {
            this.cursorX -= this.cursorBoxWidth / 2;
            this.cursorY -= this.cursorBoxHeight / 2;
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
            if (this.cursorY < 0) {
                this.cursorY = 0;
            }
            if (this.cursorX + this.cursorBoxWidth > this.scaledWidth) {
                this.cursorX = this.scaledWidth - this.cursorBoxWidth - 1;
            }
            if (this.cursorY + this.cursorBoxHeight > this.scaledHeight) {
                this.cursorY = this.scaledHeight - this.cursorBoxHeight - 1;
            }
        }
        else {
            this.cursorX = (this.scaledWidth - this.cursorBoxWidth) / 2;
            this.cursorY = (this.scaledHeight - this.cursorBoxHeight) / 2;
        }
        this.cursorMode = 0;
        this.updateSoftKeys();
        if (this.cursorBoxWidth > this.scaledWidth) {
            this.cursorBoxWidth = this.scaledWidth;
        }
        if (this.cursorBoxHeight > this.scaledHeight) {
            this.cursorBoxHeight = this.scaledHeight;
        }
        this.repaint();
    }

    /**
     * Worker loop, every 250 ms: closes an idle key bar after 3 s, shows the splash once the
     * unregistered time limit passes, sends a single click after a 500 ms tap timeout, counts down
     * the overview, and in image mode renders changed tiles. Any exception ends the loop and is
     * logged.
     */
    public void run() {
        try {
            // Turns the stored value into milliseconds between 225 and 285 seconds: 75304/1000*3
            // gives 225, plus 4 times the low four bits of the start time.
            this.pollInterval = (this.pollInterval / 1000 * 3 + ((byte)(int)main.startTime & 0xF) * 4) * 1000;
            while (Thread.currentThread() == this.workerThread) {
                if (this.keyMenuOpen && this.menuTimestamp + 3000L < System.currentTimeMillis()) {
                    this.keyMenuOpen = false;
                    this.repaint();
                }
                // If the splash image cannot be loaded, the connection is stopped instead.
                if (this.splashImage == null && !main.registered && main.startTime + this.pollInterval < System.currentTimeMillis()) {
                    this.splashImage = CommonUtils.getCachedImage(17, this.rotation);
                    if (this.splashImage != null) {
                        this.splashWidth = ((Image)this.splashImage).getWidth();
                        this.splashHeight = ((Image)this.splashImage).getHeight();
                        if (this.rotation != 0) {
                            final int splashHeight = this.splashHeight;
                            this.splashHeight = this.splashWidth;
                            this.splashWidth = splashHeight;
                        }
                    }
                    else {
                        main.connection.stopped = true;
                    }
                    this.repaint();
                }
                // No second press came within 500 ms, so the first fire press becomes a single
                // click.
                if (this.doubleTapTime != 0L && this.doubleTapTime + 500L < System.currentTimeMillis()) {
                    this.doubleTapTime = 0L;
                    this.sendInput(0, "C");
                }
                if (this.overviewTicks > 0 && this.overviewTime + 1000L < System.currentTimeMillis()) {
                    this.overviewTime = System.currentTimeMillis();
                    --this.overviewTicks;
                    if (this.overviewTicks == 0) {
                        this.repaint();
                    }
                }
                if (this.imageMode) {
                    try {
                        if (this.framePending) {
                            final boolean changed = this.imageUpdater.changed;
                            // Render requests pass scale -1 when fitting, so the updater draws the
                            // whole desktop into screenImage.
                            if (changed && this.imageUpdater.render(this.screenImage, this.viewX, this.viewY, 0, 0, this.screenImage.getWidth(), this.screenImage.getHeight(), this.fitToScreen ? -1 : this.scale, false)) {
                                this.repaint();
                            }
                            if (this.overviewEnabled && !this.fitToScreen && this.overviewTicks > 0 && (this.overviewTicks != this.lastOverviewTicks || changed)) {
                                // The thumbnail is a third of the local size along the longer
                                // side, with the desktop's aspect ratio. With 240x320 local and
                                // 1280x1024 remote, it is 106 high and 106*1280/1024 = 132 wide.
                                if (this.overviewPixels == null) {
                                    if (this.remoteWidth < this.remoteHeight) {
                                        this.overviewHeight = this.remoteHeight / 3;
                                        this.overviewWidth = this.overviewHeight * this.remoteMaxX / this.remoteMaxY;
                                    }
                                    else {
                                        this.overviewWidth = this.remoteWidth / 3;
                                        this.overviewHeight = this.overviewWidth * this.remoteMaxY / this.remoteMaxX;
                                    }
                                    try {
                                        this.overviewPixels = new int[this.overviewWidth * this.overviewHeight];
                                    }
                                    catch (Throwable t) {}
                                }
                                // If the pixel array could not be allocated, the overview is
                                // switched off for the rest of the session.
                                if (this.overviewPixels != null) {
                                    this.imageUpdater.renderOverview(this.overviewPixels, this.overviewWidth, this.overviewHeight);
                                }
                                else {
                                    this.overviewEnabled = false;
                                }
                                this.lastOverviewTicks = this.overviewTicks;
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
                Thread.currentThread();
                Thread.sleep(250L);
            }
        }
        catch (Exception ex2) {
            CommonUtils.logException("se", this, ex2);
        }
    }

    /**
     * Leaves direct keyboard mode and clears modifiers and the bar. It does nothing in other
     * modes.
     */
    public void cancelMenu() {
        if (this.cursorMode == 3) {
            this.modifierText = "";
            this.keyMenuOpen = false;
            this.menuItems = null;
            this.menuSection = 0;
            this.cursorMode = -1;
            this.updateSoftKeys();
        }
    }

    protected void pointerPressed(final int x, final int y) {
        this.dispatchEvent(300, null, null, null, x, y);
    }

    protected void pointerDragged(final int x, final int y) {
        this.dispatchEvent(400, null, null, null, x, y);
    }

    protected void pointerReleased(final int x, final int y) {
        this.dispatchEvent(500, null, null, null, x, y);
    }

    /**
     * Called by the stylus with local coordinates. In pointer mode the point is clamped to the
     * canvas and button -1 only moves. In box mode the box is centred on the point and kept inside
     * the canvas.
     */
    public void pointerEvent(final int button, int cursorX, int cursorY) {
        if (this.cursorMode == 1) {
            if (cursorX < 0) {
                cursorX = 0;
            }
            if (cursorY < 0) {
                cursorY = 0;
            }
            if (cursorX >= this.remoteWidth) {
                cursorX = this.remoteWidth - 1;
            }
            if (cursorY >= this.remoteHeight) {
                cursorY = this.remoteHeight - 1;
            }
            this.cursorX = cursorX;
            this.cursorY = cursorY;
            if (button != -1) {
                this.sendInput(0, "B" + button);
            }
        }
        if (this.cursorMode == 0) {
            cursorX -= this.cursorBoxWidth / 2;
            cursorY -= this.cursorBoxHeight / 2;
            if (cursorX < 0) {
                cursorX = 0;
            }
            if (cursorY < 0) {
                cursorY = 0;
            }
            if (cursorX + this.cursorBoxWidth >= this.remoteWidth) {
                cursorX = this.remoteWidth - 1 - this.cursorBoxWidth;
            }
            if (cursorY + this.cursorBoxHeight >= this.remoteHeight) {
                cursorY = this.remoteHeight - 1 - this.cursorBoxHeight;
            }
            this.cursorX = cursorX;
            this.cursorY = cursorY;
        }
        this.repaint();
    }

    /**
     * Scrolls the view from a stylus gesture. Directions 1 to 4 (up, down, left, right) are first
     * rotated to remote axes. Direction -1 is a free drag by stepX/stepY local pixels, ignored
     * within 10 px, scaled to remote pixels and capped at two-thirds of the display. Synchronized,
     * so it cannot interleave with dispatchEvent.
     */
    public synchronized void handleDrag(int direction, int stepX, int stepY) {
        if (this.fitToScreen) {
            return;
        }
        if (this.rotation == 1) {
            switch (direction) {
                case 1: {
                    direction = 4;
                    break;
                }
                case 2: {
                    direction = 3;
                    break;
                }
                case 3: {
                    direction = 1;
                    break;
                }
                case 4: {
                    direction = 2;
                    break;
                }
            }
        }
        if (this.rotation == 2) {
            switch (direction) {
                case 1: {
                    direction = 3;
                    break;
                }
                case 2: {
                    direction = 4;
                    break;
                }
                case 3: {
                    direction = 2;
                    break;
                }
                case 4: {
                    direction = 1;
                    break;
                }
            }
        }
        switch (direction) {
            case 1: {
                this.sendInput(12, "");
                break;
            }
            case 2: {
                this.sendInput(13, "");
                break;
            }
            case 3: {
                this.sendInput(10, "");
                break;
            }
            case 4: {
                this.sendInput(11, "");
                break;
            }
        }
        // Only the free-drag case continues past here.
        if (direction != -1) {
            return;
        }
        final int deadZone = 10;
        if (stepX < deadZone && stepX > -deadZone && stepY < deadZone && stepY > -deadZone) {
            return;
        }
        this.dragActive = true;
        stepX *= this.scale;
        stepY *= this.scale;
        int distanceX = stepX;
        int distanceY = stepY;
        if (stepX < 0) {
            distanceX *= -1;
        }
        if (stepY < 0) {
            distanceY *= -1;
        }
        final int maxStepX = this.displayWidth * this.scale * 2 / 3;
        if (distanceX > maxStepX) {
            if (stepX < 0) {
                stepX = -maxStepX;
            }
            else {
                stepX = maxStepX;
            }
        }
        final int maxStepY = this.displayHeight * this.scale * 2 / 3;
        if (distanceY > maxStepY) {
            if (stepY < 0) {
                stepY = -maxStepY;
            }
            else {
                stepY = maxStepY;
            }
        }
        // The larger axis is sent first, each axis as its own scroll with dragActive set. The
        // second is sent only if pendingUpdates is still under the limit. With scale 2 and a drag
        // of 30, -5 px, the horizontal 60 goes first, then the vertical -10.
        if (distanceX >= distanceY) {
            if (stepX != 0) {
                this.dragDx = (short)stepX;
                this.dragDy = 0;
                this.sendInput(10, "");
            }
            if (stepY != 0) {
                this.dragDx = 0;
                this.dragDy = (short)stepY;
                this.sendInput(12, "");
            }
        }
        else {
            if (stepY != 0) {
                this.dragDx = 0;
                this.dragDy = (short)stepY;
                this.sendInput(12, "");
            }
            if (stepX != 0) {
                this.dragDx = (short)stepX;
                this.dragDy = 0;
                this.sendInput(10, "");
            }
        }
        this.dragActive = false;
    }

    /**
     * Keeps one soft-key command (priority 11, which toggles scroll mode) labelled for the mode it
     * would switch to. It is removed while fitting, and rebuilt whenever the mode or overlay no
     * longer matches its label.
     */
    public void updateSoftKeys() {
        if (this.fitToScreen) {
            if (this.cmdSoftKeys != null) {
                this.removeMenuCommand(this.cmdSoftKeys);
            }
            this.cmdSoftKeys = null;
            return;
        }
        if (this.cmdSoftKeys != null && ((this.cursorMode == 2 && this.softKeyIsKeys) || (this.cursorMode != 2 && !this.softKeyIsKeys) || this.overlayActive)) {
            this.removeMenuCommand(this.cmdSoftKeys);
            this.cmdSoftKeys = null;
        }
        if (this.cmdSoftKeys == null) {
            if (this.cursorMode == 2 && !this.overlayActive) {
                this.cmdSoftKeys = this.addMenuCommand(this, main.cursorModeLabel, Command.ITEM, 11);
                this.softKeyIsKeys = false;
            }
            else {
                this.cmdSoftKeys = this.addMenuCommand(this, main.scrollModeLabel, Command.ITEM, 11);
                this.softKeyIsKeys = true;
            }
        }
    }

    // Whether the point lies on the remote screen area.
    public boolean hitTest(final int x, final int y) {
        return x >= 0 && y >= 0 && x < this.remoteWidth && y < this.remoteHeight;
    }

    public void requestRedraw() {
        this.repaint();
    }

    /**
     * Recomputes the image-mode view when the fit or zoom state changes. Zooming moves the view
     * origin to the cursor's remote point and resizes it to local size times scale, clamped to the
     * desktop. For example, cursorX 120 on a 240 px canvas over a 1280 view moves viewX by 640,
     * and scale 2 makes the view 480 wide. Menu commands are then updated to match.
     */
    public void updateViewport() {
        if (!this.imageMode) {
            return;
        }
        final int scale = this.fitToScreen ? -1 : this.scale;
        if (scale == this.lastScale) {
            return;
        }
        this.scaledWidth = this.remoteWidth;
        this.scaledHeight = this.remoteHeight;
        // The first call saves the header's view size, undoing the rotation swap, so fit can
        // restore it later.
        if (this.lastScale == -2) {
            if (this.rotation == 0) {
                this.savedWidth = this.viewWidth;
                this.savedHeight = this.viewHeight;
            }
            else {
                this.savedWidth = this.viewHeight;
                this.savedHeight = this.viewWidth;
            }
        }
        if (this.fitToScreen) {
            this.viewY = 0;
            this.viewX = 0;
            this.viewWidth = this.savedWidth;
            this.viewHeight = this.savedHeight;
            this.cursorX = this.scaledWidth / 2;
            this.cursorY = this.scaledHeight / 2;
        }
        else {
            this.viewX += this.cursorX * this.viewWidth / this.remoteWidth;
            this.viewY += this.cursorY * this.viewHeight / this.remoteHeight;
            this.viewWidth = this.remoteWidth * this.scale;
            this.viewHeight = this.remoteHeight * this.scale;
            if (this.viewX + this.viewWidth > this.remoteMaxX) {
                this.viewX = this.remoteMaxX - this.viewWidth;
            }
            if (this.viewY + this.viewHeight > this.remoteMaxY) {
                this.viewY = this.remoteMaxY - this.viewHeight;
            }
            if (this.viewX < 0) {
                this.viewX = 0;
            }
            if (this.viewY < 0) {
                this.viewY = 0;
            }
            this.cursorX = this.scaledWidth / 2;
            this.cursorY = this.scaledHeight / 2;
        }
        this.maxCursorX = this.scaledWidth;
        if (this.scaledWidth > this.remoteWidth) {
            this.maxCursorX = this.remoteWidth;
        }
        this.maxCursorY = this.scaledHeight;
        if (this.scaledHeight > this.remoteHeight) {
            this.maxCursorY = this.remoteHeight;
        }
        if ((this.viewWidth != this.remoteMaxX || this.viewHeight != this.remoteMaxY) && this.cmdFit == null) {
            this.cmdFit = this.addMenuCommand(this, main.fitLabel, Command.ITEM, 7);
        }
        if (this.viewWidth == this.remoteMaxX && this.viewHeight == this.remoteMaxY) {
            if (this.cmdFit != null) {
                this.removeMenuCommand(this.cmdFit);
                this.cmdFit = null;
            }
            this.cursorMode = 1;
            this.cursorX = this.scaledWidth / 2;
            this.cursorY = this.scaledHeight / 2;
        }
        this.updateSoftKeys();
        if (this.cmdZoomIn != null) {
            this.removeMenuCommand(this.cmdZoomIn);
        }
        this.cmdZoomIn = null;
        if (this.viewWidth >= this.scaledWidth * 2 && this.viewHeight >= this.scaledHeight * 2) {
            if (this.cmdZoomIn == null) {
                this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, Command.ITEM, 6);
            }
        }
        else {
            if (this.cmdFullView != null) {
                this.removeMenuCommand(this.cmdFullView);
            }
            this.cmdFullView = null;
            if (this.viewWidth > this.scaledWidth && this.viewHeight > this.scaledHeight && this.cmdZoomIn == null) {
                this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, Command.ITEM, 6);
            }
        }
        if (this.cursorMode == 0) {
            if (this.fitPending) {
                this.cursorMode = 2;
            }
            else {
                this.cursorMode = 1;
            }
        }
        // The first call only sets things up. Later changes ask the updater to redraw.
        if (this.lastScale != -2) {
            this.imageUpdater.refresh();
        }
        this.lastScale = scale;
    }

    /**
     * Parses one frame. Type 1 is a header with the view, desktop and scaled sizes and the pixel
     * format; a tile follows it. Type 2 answers a scroll; other types are a tile alone. A tile is
     * x, y, width, height (little-endian shorts) followed by image data, and is decoded, mapped
     * into local pixels and drawn or handed to the updater. Errors are logged with the stage
     * reached.
     */
    public void handleFrame(final byte[] frame, final int length) {
        int stage = 0;
        int pos = 0;
        try {
            ++stage;
            if (frame[0] == 1) {
                this.headerReceived = true;
                ++stage;
                ++pos;
                final int frameX = this.readUnsignedShort(frame, pos);
                pos += 2;
                final int frameY = this.readUnsignedShort(frame, pos);
                pos += 2;
                // A changed view size ends zoom-box mode and re-centres the pointer.
                if ((this.rotation == 0 && (this.readUnsignedShort(frame, pos) != this.viewWidth || this.readUnsignedShort(frame, pos + 2) != this.viewHeight)) || (this.rotation != 0 && (this.readUnsignedShort(frame, pos) != this.viewHeight || this.readUnsignedShort(frame, pos + 2) != this.viewWidth))) {
                    if (this.cursorMode == 0) {
                        this.cursorMode = 1;
                        if (this.cmdZoomIn != null) {
                            this.removeMenuCommand(this.cmdZoomIn);
                        }
                        this.cmdZoomIn = null;
                        this.updateSoftKeys();
                    }
                    this.cursorX = this.remoteWidth / 2;
                    this.cursorY = this.remoteHeight / 2;
                }
                stage = 10;
                if (this.rotation == 0) {
                    this.viewWidth = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.viewHeight = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.remoteMaxX = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.remoteMaxY = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.scaledWidth = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.scaledHeight = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.viewX = frameX;
                    this.viewY = frameY;
                }
                // Under rotation the header values are in remote axes, so pairs are read swapped
                // and the origin is measured back from the far desktop edge.
                if (this.rotation != 0) {
                    this.viewHeight = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.viewWidth = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.remoteMaxY = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.remoteMaxX = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.scaledHeight = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    this.scaledWidth = this.readUnsignedShort(frame, pos);
                    pos += 2;
                    if (this.rotation == 2) {
                        this.viewX = frameY;
                        this.viewY = this.remoteMaxY - (frameX + this.viewHeight);
                    }
                    else {
                        this.viewY = frameX;
                        this.viewX = this.remoteMaxX - (frameY + this.viewWidth);
                    }
                }
                this.pixelFormat = frame[pos];
                ++pos;
                if (this.pixelFormat == 32) {
                    this.pixelFormat = 24;
                }
                // A 2x2 scaled size answers the probe. If the updater accepts the desktop, image
                // mode starts and the real request is sent.
                if (this.scaledWidth == 2 && this.scaledHeight == 2 && main.settings.getInt(main.scaledModeKey) == 0) {
                    this.imageMode = this.imageUpdater.init(this.remoteMaxX, this.remoteMaxY);
                    this.sendInput(2, null);
                    return;
                }
                if (!this.imageMode && (this.viewWidth != this.remoteMaxX || this.viewHeight != this.remoteMaxY) && this.cmdFit == null) {
                    this.cmdFit = this.addMenuCommand(this, main.fitLabel, Command.ITEM, 7);
                }
                // Outside image mode a view equal to the whole desktop counts as fitting, and the
                // pointer is put in the centre.
                if (!this.imageMode) {
                    if (this.viewWidth == this.remoteMaxX && this.viewHeight == this.remoteMaxY) {
                        this.fitToScreen = true;
                        if (this.cmdFit != null) {
                            this.removeMenuCommand(this.cmdFit);
                            this.cmdFit = null;
                        }
                        this.cursorMode = 1;
                        this.cursorX = this.scaledWidth / 2;
                        this.cursorY = this.scaledHeight / 2;
                    }
                    else {
                        this.fitToScreen = false;
                    }
                }
                if (!this.imageMode) {
                    this.updateSoftKeys();
                }
                if (!this.imageMode) {
                    if (this.viewWidth >= this.scaledWidth * 2 && this.viewHeight >= this.scaledHeight * 2) {
                        if (this.cmdFullView == null) {
                            this.cmdFullView = this.addMenuCommand(this, main.zoomLabel, Command.ITEM, 5);
                        }
                        if (this.cmdZoomIn == null) {
                            this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, Command.ITEM, 6);
                        }
                    }
                    else {
                        if (this.cmdFullView != null) {
                            this.removeMenuCommand(this.cmdFullView);
                        }
                        this.cmdFullView = null;
                        if (this.viewWidth > this.scaledWidth && this.viewHeight > this.scaledHeight && this.cmdZoomIn == null) {
                            this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, Command.ITEM, 6);
                        }
                    }
                }
                if (!this.imageMode) {
                    this.maxCursorX = this.scaledWidth;
                    if (this.scaledWidth > this.remoteWidth) {
                        this.maxCursorX = this.remoteWidth;
                    }
                    this.maxCursorY = this.scaledHeight;
                    if (this.scaledHeight > this.remoteHeight) {
                        this.maxCursorY = this.remoteHeight;
                    }
                    if (this.cursorX > this.maxCursorX) {
                        this.cursorX = this.maxCursorX;
                    }
                    if (this.cursorY > this.maxCursorY) {
                        this.cursorY = this.maxCursorY;
                    }
                }
                // The first header completes the session start: pointer mode, and the main screen
                // if the remote screen is current.
                if (!this.sessionReady) {
                    this.sessionReady = true;
                    this.cursorMode = 1;
                    if (this.owner.currentScreen == main.remoteScreen) {
                        this.switchState(RemoteCanvas.STATE_MAIN);
                    }
                    this.updateSoftKeys();
                }
                stage = 100;
                // A header settles every pending request and fixes the scale that later tiles are
                // mapped with.
                this.pendingUpdates = 0;
                this.pixelScale = this.scale;
                this.waitingFrame = false;
            }
            if (!this.headerReceived) {
                return;
            }
            // A scroll reply lowers the pending count without going below 0.
            if (frame[0] == 2) {
                stage = 1000;
                ++pos;
                --this.pendingUpdates;
                if (this.pendingUpdates < 0) {
                    this.pendingUpdates = 0;
                }
            }
            ++stage;
            int tileX = this.readUnsignedShort(frame, pos);
            int tileY = this.readUnsignedShort(frame, pos + 2);
            int originX = tileX;
            int originY = tileY;
            Image image = null;
            // Tiles are decoded only when no newer request is pending. The picture data starts 8
            // bytes after the tile position.
            if (!this.waitingFrame) {
                byte[] data = frame;
                int dataLength = length - (pos + 8);
                int offset = pos + 8;
                ++stage;
                if (this.pixelFormat != 24 && ((data[offset] & 0xFF) != 137 || data[offset + 1] != 80 || data[offset + 2] != 78 || data[offset + 3] != 71)) {
                    // Not a PNG yet: wrap the raw data into a PNG built from the stored header template
                    stage = 50;
                    ++stage;
                    // The template is decrypted once, with a TripleDES key made from the MD5 of
                    // main.keySeed.
                    if (this.headerTemplate == null) {
                        final TripleDES cipher = new TripleDES();
                        ++stage;
                        this.headerTemplate = CommonUtils.loadResource("p", 896);
                        ++stage;
                        final MD5 md5 = new MD5();
                        md5.updateString(main.keySeed);
                        cipher.setKey(md5.finish());
                        ++stage;
                        this.headerTemplate = cipher.decrypt(this.headerTemplate, 0, this.headerTemplate.length);
                        ++stage;
                    }
                    // The size and template position of the extra block depend on pixelFormat,
                    // with one default for other values.
                    int chunkLength = 18;
                    int templateOffset = 28;
                    if (this.pixelFormat == 4) {
                        chunkLength = 60;
                        templateOffset = 46;
                    }
                    ++stage;
                    if (this.pixelFormat == 8) {
                        chunkLength = 780;
                        templateOffset = 106;
                    }
                    stage = 80;
                    // Buffer layout: 33 header bytes, the format block, the raw data, then 12
                    // trailing bytes. At pixelFormat 8 with 1000 data bytes that is 33+780+1000+12
                    // = 1825.
                    final int pngLength = 33 + chunkLength + dataLength + 12;
                    if (this.frameBuffer == null || pngLength > this.frameBuffer.length) {
                        this.frameBuffer = new byte[pngLength];
                    }
                    System.arraycopy(this.headerTemplate, 0, this.frameBuffer, 0, 16);
                    ++stage;
                    // Tile width and height go in as big-endian values at 16 and 20, then the
                    // format byte at 24 and four more bytes. The checksum of bytes 12 to 28 is
                    // stored at 29.
                    System.arraycopy(CommonUtils.longToBytesBE(this.readUnsignedShort(frame, pos + 4)), 0, this.frameBuffer, 16, 4);
                    ++stage;
                    System.arraycopy(CommonUtils.longToBytesBE(this.readUnsignedShort(frame, pos + 6)), 0, this.frameBuffer, 20, 4);
                    ++stage;
                    this.frameBuffer[24] = this.pixelFormat;
                    ++stage;
                    System.arraycopy(CommonUtils.longToBytesLE(3L), 0, this.frameBuffer, 25, 4);
                    ++stage;
                    this.checksum.reset();
                    this.checksum.update(this.frameBuffer, 12, 17);
                    ++stage;
                    System.arraycopy(CommonUtils.longToBytesBE(this.checksum.getValue()), 0, this.frameBuffer, 29, 4);
                    ++stage;
                    System.arraycopy(this.headerTemplate, templateOffset, this.frameBuffer, 33, chunkLength);
                    ++stage;
                    System.arraycopy(frame, offset, this.frameBuffer, 33 + chunkLength, dataLength);
                    ++stage;
                    System.arraycopy(this.headerTemplate, 16, this.frameBuffer, pngLength - 12, 12);
                    dataLength = pngLength;
                    data = this.frameBuffer;
                    offset = 0;
                }
                stage = -1;
                try {
                    // A decoding failure is logged and leaves image null. The frame is then
                    // skipped apart from the redraw.
                    image = Image.createImage(data, offset, dataLength);
                }
                catch (Exception ex) {
                    CommonUtils.logException("sc_-1" + offset + " " + dataLength, this, ex);
                }
                stage = -2;
            }
            ++stage;
            if (image != null) {
                // Under rotation the tile origin is turned into local axes. When the view differs
                // from the desktop in both directions, the flip uses the desktop size and
                // pixelScale; otherwise it uses the scaled size.
                if (this.rotation == 2) {
                    final int oldX = tileX;
                    tileX = tileY;
                    if (this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY) {
                        tileY = this.remoteMaxY - (oldX + image.getHeight() * this.pixelScale);
                    }
                    else {
                        tileY = this.scaledHeight - (oldX + image.getHeight());
                    }
                }
                if (this.rotation == 1) {
                    final int oldY = tileY;
                    tileY = tileX;
                    if (this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY) {
                        tileX = this.remoteMaxX - (oldY + image.getWidth() * this.pixelScale);
                    }
                    else {
                        tileX = this.scaledWidth - (oldY + image.getWidth());
                    }
                }
                // Converts a remote position to local pixels: tileX 400 with viewX 320 and
                // pixelScale 2 gives 40.
                if (this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY) {
                    tileX = (tileX - this.viewX) / this.pixelScale;
                    tileY = (tileY - this.viewY) / this.pixelScale;
                }
            }
            // This has an effect only in image mode when the fit or zoom state has changed since
            // the last call.
            this.updateViewport();
            ++stage;
            if (this.imageMode || (!this.waitingFrame && tileX < this.remoteWidth && tileY < this.remoteHeight)) {
                if (image != null) {
                    try {
                        // Image mode stores the tile in remote axes and returns without a redraw,
                        // because run renders once framePending is set.
                        if (this.imageMode) {
                            if (this.rotation == 2) {
                                final int oldX = originX;
                                originX = originY;
                                originY = this.remoteMaxY - (oldX + image.getHeight());
                            }
                            if (this.rotation == 1) {
                                final int oldY = originY;
                                originY = originX;
                                originX = this.remoteMaxX - (oldY + image.getWidth());
                            }
                            this.imageUpdater.addTile(image, originX, originY);
                            this.framePending = true;
                            return;
                        }
                        this.screenImage.getGraphics().drawImage(image, tileX, tileY, 0);
                    }
                    catch (Exception ex2) {
                        CommonUtils.logException("sc_-2" + tileX + " " + tileY, this, ex2);
                    }
                }
                else {
                    CommonUtils.logException("sc_ci", this, null);
                }
            }
            this.requestRedraw();
        }
        catch (Exception ex3) {
            CommonUtils.logException("sd" + stage, this, ex3);
        }
    }

    /**
     * Synchronized FIFO shared by the frame receiver and the FrameWorker. true copies the
     * connection's current payload into the queue and returns null; false takes and returns the
     * oldest copy, or null when empty.
     */
    public synchronized byte[] bufferQueue(final boolean add) {
        if (add) {
            if (this.bufferQueueItems == null) {
                this.bufferQueueItems = new Vector();
                // The worker is created together with the queue on the first add.
                new FrameWorker(this);
            }
            final byte[] frame = new byte[main.connection.payloadLength];
            System.arraycopy(main.connection.payloadBuffer, 0, frame, 0, main.connection.payloadLength);
            this.bufferQueueItems.addElement(frame);
            return null;
        }
        if (this.bufferQueueItems.size() > 0) {
            final byte[] frame = (byte[])this.bufferQueueItems.elementAt(0);
            this.bufferQueueItems.removeElementAt(0);
            return frame;
        }
        return null;
    }

}
