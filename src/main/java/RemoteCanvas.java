import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import crypto.Checksum;
import crypto.MD5;
import crypto.TripleDES;

public class RemoteCanvas extends MenuCanvas implements CommandListener, Runnable {
    public static int STATE_MAIN = 0;
    public static int STATE_MENU_ONE = 1;
    public static int STATE_MENU_TWO = 2;
    public static int STATE_TEXT_INPUT = 3;
    public static int STATE_KEY_LIST = 4;
    public static int STATE_FKEY_LIST = 5;
    public static int STATE_SPECIAL = 6;
    public static int STATE_SETTINGS = 7;
    public int remoteWidth;
    public int remoteHeight;
    public int viewX;
    public int viewY;
    public int remoteMaxX;
    public int remoteMaxY;
    public int viewWidth;
    public int viewHeight;
    public int scaledWidth;
    public int scaledHeight;
    public int displayWidth;
    public int displayHeight;
    private volatile int currentState;
    private volatile int pendingState;
    private byte[] frameBuffer;
    private main owner;
    public volatile Image screenImage;
    public boolean shiftHeld;
    public boolean escapeHeld;
    public static final String[] keyNames = {"Shift","Ctrl","Alt","Escape","Backspace","Enter","Tab","Up","Down","Left","Right","PageUp","PageDown","Home","End","Space","Delete","F 1-12","Windows+","Windows","Menu"};
    private String[] keyCodes = new String[]     {""     ,""    ,""   ,"Esc"   ,"vk08"     ,""     ,""   ,""  ,""    ,""    ,""     ,"PgUp"  ,"PgDn"    ,""    ,""   ,"Sp"    ,"Del"   ,""       ,"RWin"     ,"LWin"   ,"App"  };
    public String inputText;
    public String pendingKey;
    public volatile int cursorMode;
    public volatile int cursorX;
    public volatile int cursorY;
    public volatile int moveStep;
    public volatile int scale;
    public volatile int zoomLevel;
    public volatile int pendingUpdates;
    public volatile int cursorBoxWidth;
    public volatile int cursorBoxHeight;
    public volatile int maxCursorX;
    public volatile int maxCursorY;
    private long lastKeyTime;
    private long doubleTapTime;
    public Command cmdZoomIn;
    public Command cmdFit;
    public Command cmdFullView;
    public Command cmdKeys;
    public Command cmdSoftKeys;
    private String separator;
    public int caretPos;
    public int pixelScale;
    public volatile boolean sessionReady;
    public volatile boolean menuPopulated;
    public volatile boolean waitingFrame;
    public volatile boolean needsClear;
    public volatile boolean overlayActive;
    public volatile boolean stylusMode;
    public boolean showCorner;
    public boolean directMode;
    private byte[] compressedHeader;
    private byte pixelFormat;
    private Checksum checksum;
    public volatile boolean inEvent;
    private Displayable currentDisplayable;
    public int rotation;
    public int imageOffsetX;
    public int imageOffsetY;
    public boolean headerReceived;
    public boolean legacyMenus;
    public int repeatCount;
    private int suppressRepeat;
    private int keyRepeatCode;
    private int menuKeyCode;
    public Thread workerThread;
    public boolean idle;
    public boolean alignTo8;
    public boolean framePending;
    public int[] overviewPixels;
    public boolean overviewEnabled;
    public int overviewTicks;
    public int lastOverviewTicks;
    public int overviewWidth;
    public int overviewHeight;
    public int lastAction;
    public long overviewTime;
    private Object splashImage;
    private int splashWidth;
    private int splashHeight;
    protected int pollInterval;
    int[] softKeyCodes;
    private long menuTimestamp;
    private boolean fitPending;
    public boolean menuOpen2;
    public boolean fitToScreen;
    private Command cmdMenuItem;
    private Vector menuItems;
    public int menuOffset;
    public int menuSelection;
    public int menuPage;
    private int menuSection;
    private Font normalFont;
    private Font boldFont;
    private Font italicFont;
    private int fontHeight;
    private String modifierText;
    private String[] toggleKeys;
    private String[] menuLabels;
    private Stylus modifierOverlay;
    public static final String STATE_FKEY_LIST_TAG = "STYLUS";
    public boolean cursorHidden;
    public boolean menuAllowed;
    public boolean menuActive;
    private ClientConnection connection;
    private ImageUpdater imageUpdater;
    public boolean imageMode;
    Image iconImage;
    private boolean layoutPending;
    private boolean needsScreenCheck;
    private boolean updatePending;
    boolean showMark;
    boolean markDefault;
    int markX;
    int markY;
    private boolean dragActive;
    private short dragDx;
    private short dragDy;
    private boolean softKeyIsKeys;
    public int lastScale;
    public int savedWidth;
    public int savedHeight;
    private Vector bufferQueueItems;
    public boolean hideBase;
    public boolean cursorVisible;
    public boolean panelEnabled;
    public boolean keyboardMode;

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
        this.compressedHeader = null;
        this.inEvent = false;
        this.currentDisplayable = null;
        this.imageOffsetX = 0;
        this.imageOffsetY = 0;
        this.headerReceived = false;
        this.legacyMenus = false;
        this.repeatCount = 3;
        this.suppressRepeat = 0;
        this.keyRepeatCode = 0;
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
        this.menuOpen2 = false;
        this.fitToScreen = true;
        this.cmdMenuItem = null;
        this.menuSection = 0;
        this.modifierText = "";
        this.toggleKeys = new String[]{ "Direct ON", "Direct OFF", "Ctrl", "Alt", "Shift", "Win", "F 1-12" };
        this.menuLabels = new String[] { "Direct ON", "Direct OFF", "#", "Tab", "PageUp", "PageDown", "Home", "End", "Delete", "Windows", "Menu", "Win", "Ctrl", "Alt", "Shift", "F 1-12" };
        this.modifierOverlay = null;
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
        main.updateScreenSize(this);
        if (main.menuKey != 0) {
            main.loadSettings();
            if (main.settings.getInt(main.legacyMenuKey) == 1) {
                this.legacyMenus = true;
            }
        }
        this.keyRepeatCode = main.fireKey;
        this.menuKeyCode = main.menuKey;
        this.remoteWidth = (this.displayWidth = main.screenWidth);
        this.remoteHeight = (this.displayHeight = main.screenHeight);
        this.screenImage = Image.createImage(this.remoteWidth, main.screenHeight);
        final Graphics g = this.screenImage.getGraphics();
        g.setColor(0);
        g.setColor(10066329);
        g.fillRect(0, 0, this.remoteWidth, main.screenHeight);
        this.owner = midlet;
        this.addMenuCommand(this, main.disconnectLabel, 8, 15);
        this.addMenuCommand(this, main.helpLabel, 5, 16);
        this.checksum = new Checksum();
        this.rotation = main.settings.getInt(main.rotationKey);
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
        if (!main.hasKeypad()) {
            this.stylusMode = true;
        }
        this.normalFont = Font.getFont(0, 0, 8);
        this.boldFont = Font.getFont(0, 1, 8);
        this.italicFont = Font.getFont(0, 2, 8);
        this.fontHeight = this.normalFont.getHeight();
        if (this.stylusMode && main.settings.getInt("STYLUS") != 0 && main.platform != 2) {
            this.modifierOverlay = new Stylus(midlet, this);
            this.modifierOverlay.armed = false;
        }
        (this.connection = new ClientConnection(midlet, this)).init();
        for (byte index = 0; index < 2; ++index) {
            this.softKeyCodes[index] = main.settings.getInt(main.KEY_PREFIX + index);
        }
        try {
            this.workerThread = new Thread(this);
            this.workerThread.start();
        }
        catch (Exception ex) {}
        this.imageUpdater = new ImageUpdater();
    }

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

    protected void drawScreen(final Graphics g) {
        try {
            if (this.useFullScreen) {
                this.setFullScreenMode(true);
                this.useFullScreen = false;
            }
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
            if (this.modifierText.length() > 0) {
                g.setFont(this.normalFont);
                g.setColor(16777215);
                final String s = this.modifierText.substring(1).replace('#', '+') + '+';
                final int n = this.normalFont.stringWidth(s) + 6;
                this.fillLogicalRect(g, (this.displayWidth - n) / 2, 0, n, this.fontHeight + 4);
                g.setColor(0);
                this.drawLogicalString(g, s, this.displayWidth / 2, 3);
                this.drawLogicalRect(g, (this.displayWidth - n) / 2, 0, n, this.fontHeight + 4);
            }
            if (this.menuOpen2) {
                g.setFont(this.normalFont);
                final int n2 = this.displayHeight - this.fontHeight - 4;
                int n3 = 0;
                if (this.menuSelection > 0) {
                    if (this.menuSelection >= this.menuItems.size()) {
                        ++this.menuOffset;
                        if (this.menuOffset >= this.menuItems.size()) {
                            this.menuOffset = 0;
                        }
                        this.menuSelection = this.menuItems.size() - 1;
                    }
                    // Walk back from the selection to see whether it still fits on the bar
                    int offset = 1;
                    int n4 = this.menuOffset + this.menuSelection;
                    if (n4 >= this.menuItems.size()) {
                        n4 -= this.menuItems.size();
                    }
                    do {
                        final String s2 = (String)this.menuItems.elementAt(n4);
                        if (this.menuPage == 0) {
                            if (this.menuSection != 0) {
                                offset += this.boldFont.stringWidth(s2);
                            }
                            else if (n4 == 0) {
                                offset += this.boldFont.stringWidth(s2);
                            }
                            else if (n4 >= this.menuItems.size() - 5 && n4 < this.menuItems.size() - 1 && this.menuPage == 0) {
                                offset += this.italicFont.stringWidth(s2);
                            }
                            else {
                                offset += this.normalFont.stringWidth(s2);
                            }
                        }
                        if (this.menuPage == 1) {
                            offset += this.normalFont.stringWidth(s2);
                        }
                        offset += 6;
                        ++n3;
                        if (--n4 == -1) {
                            n4 = this.menuItems.size() - 1;
                        }
                    } while (offset < this.displayWidth && n3 - 1 != this.menuSelection && n3 < this.menuItems.size());
                    if (offset >= this.displayWidth) {
                        n3 -= 2;
                        this.menuOffset += this.menuSelection - n3;
                        if (this.menuOffset >= this.menuItems.size()) {
                            this.menuOffset -= this.menuItems.size();
                        }
                        this.menuSelection -= this.menuSelection - n3;
                    }
                }
                if (this.menuSelection < 0) {
                    this.menuOffset += this.menuSelection;
                    if (this.menuOffset < 0) {
                        this.menuOffset = this.menuItems.size() + this.menuOffset;
                    }
                    this.menuSelection = 0;
                }
                int n5 = this.menuOffset;
                int offset = 1;
                int offset2 = 0;
                g.setFont(this.normalFont);
                if (this.modifierOverlay != null) {
                    this.modifierOverlay.resetRegions();
                }
                do {
                    if (this.menuPage == 0) {
                        if (this.menuSection != 0) {
                            g.setFont(this.boldFont);
                        }
                        else if (n5 == 0) {
                            g.setFont(this.boldFont);
                        }
                        else if (n5 >= this.menuItems.size() - 5 && n5 < this.menuItems.size() - 1 && this.menuPage == 0) {
                            g.setFont(this.italicFont);
                        }
                    }
                    final String s3 = (String)this.menuItems.elementAt(n5);
                    final int stringWidth = g.getFont().stringWidth(s3);
                    if (offset2 == this.menuSelection) {
                        g.setColor(0);
                    }
                    else {
                        g.setColor(16777215);
                    }
                    this.fillLogicalRect(g, offset, n2, stringWidth + 6, this.displayHeight - n2);
                    if (this.modifierOverlay != null) {
                        this.modifierOverlay.addRegion(offset, n2, stringWidth + 6, this.displayHeight - n2);
                    }
                    if (offset2 == this.menuSelection) {
                        g.setColor(16777215);
                    }
                    else {
                        g.setColor(0);
                    }
                    this.drawLogicalString(g, s3, offset + 2 + stringWidth / 2, n2 + 3);
                    g.setColor(0);
                    if (n5 == 0) {
                        g.setFont(this.normalFont);
                    }
                    if (n5 >= this.menuItems.size() - 5 && n5 < this.menuItems.size() - 1 && this.menuPage == 0) {
                        g.setFont(this.normalFont);
                    }
                    this.drawLogicalLine(g, offset - 1, n2, offset - 1, this.displayHeight);
                    offset += stringWidth + 6;
                    if (++n5 >= this.menuItems.size()) {
                        n5 = 0;
                    }
                    ++offset2;
                } while (offset < this.displayWidth && offset2 < this.menuItems.size());
                g.setColor(0);
                this.drawLogicalLine(g, offset, n2, offset, this.displayHeight);
                this.drawLogicalLine(g, 0, n2, offset, n2);
                this.drawLogicalLine(g, 0, this.displayHeight - 1, offset, this.displayHeight - 1);
            }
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
            if (this.overlayActive) {
                this.drawLogicalImage(g, CommonUtils.getImage(16), 20, 5);
            }
            else {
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
            if (main.canvasHeight != this.remoteHeight) {
                g.setColor(0);
                g.fillRect(0, this.remoteHeight, this.remoteWidth, main.canvasHeight - this.remoteHeight);
            }
            if (this.imageMode && this.overviewPixels != null && !this.fitToScreen && this.overviewTicks > 0) {
                g.drawRGB(this.overviewPixels, 0, this.overviewWidth, this.remoteWidth - this.overviewWidth - 1, 1, this.overviewWidth, this.overviewHeight, true);
                g.setColor(-1073741824);
                g.drawRect(this.remoteWidth - this.overviewWidth + this.viewX * this.overviewWidth / this.remoteMaxX - 1, this.viewY * this.overviewHeight / this.remoteMaxY + 1, this.viewWidth * this.overviewWidth / this.remoteMaxX + 1, this.viewHeight * this.overviewHeight / this.remoteMaxY + 1);
                g.drawRect(this.remoteWidth - this.overviewWidth - 2, 0, this.overviewWidth + 1, this.overviewHeight + 1);
                g.setColor(-1056964609);
                g.drawRect(this.remoteWidth - this.overviewWidth + this.viewX * this.overviewWidth / this.remoteMaxX, this.viewY * this.overviewHeight / this.remoteMaxY + 2, this.viewWidth * this.overviewWidth / this.remoteMaxX - 1, this.viewHeight * this.overviewHeight / this.remoteMaxY - 1);
            }
            if (this.modifierOverlay != null && this.cursorMode != 3) {
                this.modifierOverlay.paint(g);
            }
        }
        catch (Exception ex) {}
    }

    public void switchState(final int currentState) {
        this.currentDisplayable = null;
        if (main.connection != null) {
            main.connection.fastPoll = false;
        }
        if (currentState == RemoteCanvas.STATE_MAIN) {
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
            if (!this.imageMode && (this.viewWidth > this.scaledWidth || this.viewHeight > this.scaledHeight) && this.cmdZoomIn == null) {
                this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, 8, 6);
            }
            if (this.sessionReady && !this.menuPopulated) {
                this.menuPopulated = true;
                this.addMenuCommand(this, main.mouseLabel, 8, 4);
                if (this.cmdFullView == null && this.scaledWidth * 2 <= this.viewWidth && this.scaledHeight * 2 <= this.viewHeight) {
                    this.cmdFullView = this.addMenuCommand(this, main.zoomLabel, 8, 5);
                }
                this.addMenuCommand(this, main.keyboardLabel, 8, 8);
                this.addMenuCommand(this, "SendSC", 8, 10);
                if (this.cmdMenuItem == null) {
                    this.cmdMenuItem = this.addMenuCommand(this, main.directLabel, 8, 12);
                }
                this.addMenuCommand(this, main.settingsLabel, 8, 13);
                this.addMenuCommand(this, main.readerLabel, 8, 14);
            }
            if (main.settings.getInt(main.hideKeysKey) == 0) {
                if (this.cmdKeys == null) {
                    this.cmdKeys = this.addMenuCommand(this, main.keysLabel, 8, 11);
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
        if (currentState == RemoteCanvas.STATE_MENU_ONE) {
            if (this.legacyMenus) {
                this.toggleMenu();
                int index;
                for (index = 0; index < 4; ++index) {
                    this.addMenuCommand(this, main.strings.getStringOrDefault("M_" + index), 8, 100 + index);
                }
                this.addMenuCommand(this, main.backLabel, main.commandType(3), 100 + index);
                this.currentDisplayable = this;
                if (main.connection != null) {
                    main.connection.fastPoll = true;
                }
                return;
            }
            final List list = new List(main.strings.getStringOrDefault(main.mouseLabel), 3);
            for (int i = 0; i < 4; ++i) {
                list.append(main.strings.getStringOrDefault("M_" + i), null);
            }
            this.currentDisplayable = list;
            CommandBinder.createCommand(this.currentDisplayable, main.backLabel, 3, 9);
        }
        if (currentState == RemoteCanvas.STATE_MENU_TWO) {
            final List list2 = new List(main.strings.getStringOrDefault(main.zoomLabel), 3);
            for (int j = this.imageMode ? 2 : 3; j > 0; --j) {
                if (this.scaledWidth * j < this.viewWidth && this.scaledHeight * j < this.viewHeight) {
                    list2.append("1 x " + CommonUtils.intToString(j), null);
                }
            }
            if (list2.size() == 1) {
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
            if (this.legacyMenus) {
                this.toggleMenu();
                for (int k = this.imageMode ? 2 : 3; k > 0; --k) {
                    if (this.scaledWidth * k < this.viewWidth && this.scaledHeight * k < this.viewHeight) {
                        this.addMenuCommand(this, "1 x " + CommonUtils.intToString(k), 8, 200 + k);
                    }
                }
                this.addMenuCommand(this, main.backLabel, main.commandType(3), 204);
                this.currentDisplayable = this;
                if (main.connection != null) {
                    main.connection.fastPoll = true;
                }
                return;
            }
            this.currentDisplayable = list2;
            CommandBinder.createCommand(this.currentDisplayable, main.backLabel, 3, 9);
        }
        if (currentState == RemoteCanvas.STATE_TEXT_INPUT) {
            final TextBox textBox = new TextBox(main.strings.getStringOrDefault(main.keyboardLabel), this.inputText, 1024, 0);
            this.currentDisplayable = textBox;
            CommandBinder.createCommand(this.currentDisplayable, main.cancelLabel, 2, 9);
            CommandBinder.createCommand(this.currentDisplayable, main.sendLabel, 8, 2);
            CommandBinder.createCommand(this.currentDisplayable, main.specialKeysLabel, 8, 3);
            CommandBinder.createCommand(this.currentDisplayable, "InsertSC", 8, 4);
            CommandBinder.createCommand(this.currentDisplayable, main.getClipboardLabel, 8, 5);
            CommandBinder.createCommand(this.currentDisplayable, main.setClipboardLabel, 8, 6);
            CommandBinder.createCommand(this.currentDisplayable, main.clearLabel, 8, 7);
        }
        if (currentState == RemoteCanvas.STATE_KEY_LIST) {
            final List list3 = new List(main.strings.getStringOrDefault(main.keyListTitle), 3);
            this.currentDisplayable = list3;
            if (this.shiftHeld) {
                for (int l = 0; l < 3; ++l) {
                    list3.append(keyNames[l], null);
                }
            }
            for (int n = 3; n < keyNames.length; ++n) {
                list3.append(keyNames[n], null);
            }
            CommandBinder.createCommand(this.currentDisplayable, main.cancelLabel, 2, 9);
        }
        if (currentState == RemoteCanvas.STATE_FKEY_LIST) {
            final List list4 = new List(keyNames[keyNames.length - 4], 3);
            this.currentDisplayable = list4;
            for (int n2 = 1; n2 < 13; ++n2) {
                list4.append("F " + CommonUtils.intToString(n2), null);
            }
            CommandBinder.createCommand(this.currentDisplayable, main.cancelLabel, 2, 9);
        }
        if (currentState == RemoteCanvas.STATE_SETTINGS) {
            this.connection.returnToCanvas = true;
            this.connection.show(1);
        }
        this.currentState = currentState;
        if (this.currentDisplayable != null) {
            main.showScreen(this.currentDisplayable, null);
            CommonUtils.attachListener(this.currentDisplayable, this);
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (!CommandBinder.handle(this, command, displayable)) {
            this.dispatchEvent(0, command, displayable, null, 0, 0);
        }
    }

    public synchronized void dispatchEvent(final int n, final Command command, final Displayable displayable, final Graphics graphics, final int n2, final int n3) {
        this.inEvent = true;
        if (n == 0) {
            this.handleCommand(command, displayable);
        }
        if (n == 1) {
            this.drawScreen(graphics);
        }
        if (n == 2 && !this.waitingFrame) {
            this.processKey(n2);
        }
        if (n == 30) {
            this.inputText += this.pendingKey;
            if (this.currentState == RemoteCanvas.STATE_TEXT_INPUT && this.currentDisplayable instanceof TextBox) {
                ((TextBox)this.currentDisplayable).setMaxSize(this.inputText.length() + 1024);
                ((TextBox)this.currentDisplayable).setString(this.inputText);
            }
        }
        if (this.stylusMode && n >= 300 && n < 600 && this.scaledWidth != 0 && main.platform != 2 && n > 100) {
            final int n4 = n / 100;
            if (this.modifierOverlay == null) {
                this.modifierOverlay = new Stylus(this.owner, this);
                main.settings.putInt("STYLUS", 1);
            }
            this.modifierOverlay.onPointer(n4, n2, n3);
        }
        this.inEvent = false;
    }

    public void handleCommand(final Command command, final Displayable displayable) {
        int priority = -1;
        try {
            String s3 = "";
            int selectedIndex = -1;
            if (command == null && displayable == null && !this.framePending) {
                if (main.connection != null) {
                    this.handleFrame(main.connection.payloadBuffer, main.connection.payloadLength);
                }
                return;
            }
            priority = command.getPriority();
            if (this.owner.handlePriority(priority, this)) {
                return;
            }
            if (displayable instanceof List) {
                selectedIndex = ((List)displayable).getSelectedIndex();
            }
            if (this.waitingFrame && this.currentState == RemoteCanvas.STATE_MAIN && priority != 13 && priority != 14 && priority != 15 && priority != 16) {
                return;
            }
            if (this.currentState == RemoteCanvas.STATE_MAIN) {
                if (priority == 4) {
                    if (this.cursorMode == 1 && !this.overlayActive) {
                        this.switchState(RemoteCanvas.STATE_MENU_ONE);
                    }
                    else {
                        this.pressKey(49);
                    }
                }
                if (priority == 5) {
                    this.overlayActive = false;
                    this.repaint();
                    this.switchState(RemoteCanvas.STATE_MENU_TWO);
                }
                if (priority == 6) {
                    this.pressKey(56);
                }
                if (priority == 7) {
                    this.pressKey(57);
                }
                if (priority == 8) {
                    this.pressKey(48);
                }
                if (priority == 10) {
                    this.pressKey(52);
                }
                if (priority == 11) {
                    this.pressKey(42);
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
                if (priority == 15) {
                    if (this.menuOpen2) {
                        this.menuSection = 0;
                        this.modifierText = "";
                        this.menuOpen2 = false;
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
                if (priority == 100) {
                    this.pressKey(49);
                }
                if (priority == 101) {
                    this.pressKey(50);
                }
                if (priority == 102) {
                    this.pressKey(51);
                }
                if (priority == 103) {
                    this.sendInput(0, "B1");
                }
                if (priority == 104) {
                    this.pressKey(main.menuKey);
                }
                if (priority >= 200 && priority < 204) {
                    this.setZoom(priority - 200);
                }
                if (priority == 204) {
                    this.pressKey(main.menuKey);
                }
            }
            else if (this.currentState == RemoteCanvas.STATE_MENU_ONE) {
                if (priority != 9) {
                    if (selectedIndex == 0) {
                        this.pressKey(49);
                    }
                    if (selectedIndex == 1) {
                        this.pressKey(50);
                    }
                    if (selectedIndex == 2) {
                        this.pressKey(51);
                    }
                    if (selectedIndex == 3) {
                        this.sendInput(0, "B1");
                    }
                }
                this.switchState(RemoteCanvas.STATE_MAIN);
            }
            else if (this.currentState == RemoteCanvas.STATE_MENU_TWO) {
                if (priority != 9 && selectedIndex != -1) {
                    this.setZoom(((List)displayable).size() - selectedIndex);
                }
                this.switchState(RemoteCanvas.STATE_MAIN);
            }
            else if (this.currentState == RemoteCanvas.STATE_TEXT_INPUT) {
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
                    this.shiftHeld = true;
                    this.switchState(RemoteCanvas.STATE_KEY_LIST);
                }
                if (priority == 4) {
                    this.escapeHeld = true;
                    this.switchState(RemoteCanvas.STATE_SETTINGS);
                }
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
                    final int n = this.shiftHeld ? 0 : 3;
                    if (selectedIndex == RemoteCanvas.keyNames.length - n - 4) {
                        this.switchState(RemoteCanvas.STATE_FKEY_LIST);
                        return;
                    }
                    final String s2 = (this.keyCodes[selectedIndex + n].length() == 0) ? RemoteCanvas.keyNames[selectedIndex + n] : this.keyCodes[selectedIndex + n];
                    final String string = this.separator + s2;
                    if (this.shiftHeld) {
                        this.inputText = this.inputText.substring(0, this.caretPos) + string + this.inputText.substring(this.caretPos);
                    }
                    else {
                        this.sendInput(4, string);
                    }
                }
                if (this.shiftHeld) {
                    this.switchState(RemoteCanvas.STATE_TEXT_INPUT);
                }
                else {
                    this.switchState(RemoteCanvas.STATE_MAIN);
                }
            }
            else if (this.currentState == RemoteCanvas.STATE_FKEY_LIST) {
                if (priority != 9 && selectedIndex >= 0) {
                    s3 = this.separator + 'F';
                    if (selectedIndex < 9) {
                        s3 += '0';
                    }
                    s3 += CommonUtils.intToString(selectedIndex + 1);
                }
                if (this.shiftHeld) {
                    this.inputText = this.inputText.substring(0, this.caretPos) + s3 + this.inputText.substring(this.caretPos);
                    this.switchState(RemoteCanvas.STATE_TEXT_INPUT);
                }
                else {
                    this.sendInput(4, s3);
                    this.switchState(RemoteCanvas.STATE_MAIN);
                }
            }
            else if (this.currentState == RemoteCanvas.STATE_SETTINGS) {}
        }
        catch (Exception ex) {
            CommonUtils.logException("sc" + this.currentState + ':' + priority + ':' + 0, this, ex);
        }
    }

    // Little-endian 16-bit value
    int readUnsignedShort(final byte[] array, final int n) {
        return (array[n] & 0xFF) + (array[n + 1] & 0xFF) * 256;
    }

    public void sendInput(final int n, final String s) {
        int n2 = this.viewX;
        int n3 = this.viewY;
        int n4 = this.viewWidth;
        int n5 = this.viewHeight;
        int remoteWidth = this.remoteWidth;
        int remoteHeight = this.remoteHeight;
        if (n == 2 && this.needsScreenCheck && main.settings.getInt(main.scaledModeKey) == 0) {
            this.drawMessage();
            if (main.connection != null) {
                main.connection.queueMessage("S 0 0 0 0 2 2 8", false, null);
            }
            this.needsScreenCheck = false;
            return;
        }
        if (this.imageMode) {
            if (n == 2 && !this.updatePending) {
                this.imageUpdater.refresh();
                return;
            }
            if (n == 1) {
                this.pressKey(56);
                return;
            }
            n4 = this.screenImage.getWidth() * this.scale;
            n5 = this.screenImage.getHeight() * this.scale;
        }
        boolean b = false;
        String str = "";
        if (n == 4 || n == 44) {
            String s2 = CommonUtils.replaceAll(s, "#Alt#Ctrl#Del", "#CtrlAltDel");
            s2 = CommonUtils.replaceAll(s2, "#Ctrl#Alt#Del", "#CtrlAltDel");
            if (this.modifierOverlay != null && n == 4) {
                s2 += this.modifierOverlay.collectModifierKeys();
            }
            str = "K " + s2;
        }
        String s3 = s;
        if (n == 0) {
            int n8 = this.viewX + this.cursorX * this.viewWidth / this.scaledWidth;
            int n9 = this.viewY + this.cursorY * this.viewHeight / this.scaledHeight;
            if (this.rotation == 2) {
                n8 = this.remoteMaxY - this.viewY - this.cursorY * this.viewHeight / this.scaledHeight;
                n9 = this.viewX + this.cursorX * this.viewWidth / this.scaledWidth;
            }
            if (this.rotation == 1) {
                n9 = this.remoteMaxX - this.viewX - this.cursorX * this.viewWidth / this.scaledWidth;
                n8 = this.viewY + this.cursorY * this.viewHeight / this.scaledHeight;
            }
            if (this.imageMode && this.fitToScreen) {
                if (this.rotation == 2) {
                    n8 = this.remoteMaxY - this.viewY - this.cursorY * this.viewWidth / this.scaledHeight;
                    n9 = this.viewX + this.cursorX * this.viewHeight / this.scaledWidth;
                }
                if (this.rotation == 1) {
                    n9 = this.remoteMaxX - this.viewX - this.cursorX * this.viewHeight / this.scaledWidth;
                    n8 = this.viewY + this.cursorY * this.viewWidth / this.scaledHeight;
                }
            }
            String s4 = CommonUtils.intToString(n8) + " " + CommonUtils.intToString(n9);
            if (s3.charAt(0) == 'D') {
                s4 = "0000" + CommonUtils.intToHexBytes(n8) + CommonUtils.intToHexBytes(n9) + "010002000100020001000200";
                s3 = "B";
                b = true;
            }
            else if (s3.charAt(0) == 'B') {
                s4 = "0000" + CommonUtils.intToHexBytes(n8) + CommonUtils.intToHexBytes(n9);
                if (s3.charAt(1) != '0') {
                    s4 = s4 + "0" + s3.charAt(1) + "00";
                }
                s3 = "B";
                b = true;
            }
            str = "M " + s3 + " " + s4;
        }
        if (n == 1 || n == 2) {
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
            if (n == 1) {
                this.scale = this.zoomLevel;
                int n12 = this.viewX + this.cursorX * this.viewWidth / this.scaledWidth;
                int n11 = this.viewY + this.cursorY * this.viewHeight / this.scaledHeight;
                if (n12 + this.remoteWidth * this.scale > this.remoteMaxX) {
                    n12 = this.remoteMaxX - this.remoteWidth * this.scale;
                }
                if (n11 + this.remoteHeight * this.scale > this.remoteMaxY) {
                    n11 = this.remoteMaxY - this.remoteHeight * this.scale;
                }
                n3 = n11 / this.scale * this.scale;
                n2 = n12 / this.scale * this.scale;
                n4 = this.remoteWidth * this.scale;
                n5 = this.remoteHeight * this.scale;
                if (this.alignTo8) {
                    n3 = n3 / 8 * 8;
                    n2 = n2 / 8 * 8;
                }
            }
            if (n == 2) {
                n5 = 0;
                n4 = 0;
                n3 = 0;
                n2 = 0;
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
            if (this.rotation != 0) {
                final int n21 = remoteWidth;
                remoteWidth = remoteHeight;
                remoteHeight = n21;
                final int n22 = n4;
                n4 = n5;
                n5 = n22;
                if (this.rotation == 2) {
                    final int n23 = n3;
                    n3 = n2;
                    n2 = this.remoteMaxY - (n23 + n4);
                }
                else {
                    final int n23 = n2;
                    n2 = n3;
                    n3 = this.remoteMaxX - (n23 + n5);
                }
            }
            if (this.imageMode) {
                this.updatePending = false;
                if (main.connection != null) {
                    main.connection.queueMessage("S 0 0 0 0 " + ((this.rotation == 0) ? this.remoteMaxX : this.remoteMaxY) + " " + ((this.rotation == 0) ? this.remoteMaxY : this.remoteMaxX) + " " + main.settings.getInt(main.colorDepthKey), false, null);
                }
                return;
            }
            this.repaint();
            str = "S " + CommonUtils.intToString(n2) + " " + CommonUtils.intToString(n3) + " " + CommonUtils.intToString(n4) + " " + CommonUtils.intToString(n5) + " " + CommonUtils.intToString(remoteWidth) + " " + CommonUtils.intToString(remoteHeight) + " " + main.settings.getValue(main.colorDepthKey);
        }
        if (n == 3) {
            if (main.connection != null) {
                main.connection.flags = 1;
            }
            return;
        }
        if (!this.waitingFrame && n >= 10 && this.pendingUpdates < (this.directMode ? 1 : 3)) {
            final int n25 = 30;
            int dragDx = 0;
            int dragDy = 0;
            if (this.dragActive) {
                dragDx = this.dragDx;
            }
            else {
                if (n == 10) {
                    dragDx = -(n4 * n25) / 100;
                }
                if (n == 11) {
                    dragDx = n4 * n25 / 100;
                }
            }
            if (dragDx != 0) {
                if (this.viewX + dragDx + n4 > this.remoteMaxX) {
                    dragDx = this.remoteMaxX - this.viewX - n4;
                }
                if (this.viewX + dragDx < 0) {
                    dragDx = -this.viewX;
                }
                int n26;
                if (dragDx > 0) {
                    n26 = dragDx - this.scale;
                }
                else {
                    n26 = dragDx + this.scale;
                }
                if (n26 < this.scale && n26 > -this.scale) {
                    dragDx = 0;
                }
                else {
                    dragDx = n26 / this.scale * this.scale - this.scale;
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
                if (n == 12) {
                    dragDy = -(n5 * n25) / 100;
                }
                if (n == 13) {
                    dragDy = n5 * n25 / 100;
                }
            }
            if (dragDy != 0) {
                if (this.viewY + dragDy + n5 > this.remoteMaxY) {
                    dragDy = this.remoteMaxY - this.viewY - n5;
                }
                if (this.viewY + dragDy < 0) {
                    dragDy = -this.viewY;
                }
                int n27;
                if (dragDy > 0) {
                    n27 = dragDy - this.scale;
                }
                else {
                    n27 = dragDy + this.scale;
                }
                if (n27 < this.scale && n27 > -this.scale) {
                    dragDy = 0;
                }
                else {
                    dragDy = n27 / this.scale * this.scale - this.scale;
                    if (!this.imageMode && this.alignTo8) {
                        dragDy = dragDy / 8 * 8;
                    }
                    this.viewY += dragDy;
                }
            }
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
                if (this.rotation == 2) {
                    final int n28 = dragDy;
                    dragDy = dragDx;
                    dragDx = -n28;
                }
                if (this.rotation == 1) {
                    final int n29 = dragDx;
                    dragDx = dragDy;
                    dragDy = -n29;
                }
                str = "S " + CommonUtils.intToString(dragDx) + " " + CommonUtils.intToString(dragDy) + " 0 0 0 0 0";
                ++this.pendingUpdates;
            }
        }
        if (main.connection != null && str.length() > 0) {
            main.connection.queueMessage(str, b, null);
        }
    }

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
            final String substring = message.substring(0, message.indexOf(" "));
            final String substring2 = message.substring(substring.length() + 1);
            graphics.setColor(16777215);
            int stringWidth = graphics.getFont().stringWidth(substring2);
            if (stringWidth < graphics.getFont().stringWidth(substring)) {
                stringWidth = graphics.getFont().stringWidth(substring);
            }
            this.fillLogicalRect(graphics, (width - stringWidth) / 2 - 2, (height - graphics.getFont().getHeight()) / 2 - 2, stringWidth + 4, graphics.getFont().getHeight() * 2 + 4);
            graphics.setColor(0);
            this.drawLogicalString(graphics, substring, width / 2, (height - graphics.getFont().getHeight()) / 2);
            this.drawLogicalString(graphics, substring2, width / 2, (height + graphics.getFont().getHeight()) / 2);
        }
    }

    protected void keyPressed(final int n) {
        if (this.directMode && (this.pendingUpdates != 0 || this.inEvent)) {
            return;
        }
        if (this.legacyMenus && (super.menuOpen || n == main.menuKey)) {
            final Command handleKeyAction = this.handleKeyAction(n);
            if (handleKeyAction != null) {
                this.commandAction(handleKeyAction, this);
            }
            this.repaint();
            return;
        }
        this.dispatchEvent(2, null, null, null, n, 0);
    }

    protected void sendText(final String s, final boolean b) {
        this.sendInput(4, s);
    }

    protected void pressKey(final int n) {
        this.suppressRepeat = 1;
        this.processKey(n);
    }

    protected void processKey(int n) {
        int stage = 0;
        String string = "";
        try {
            ++stage;
            if (this.suppressRepeat == 0 && !super.menuOpen && !this.menuOpen2) {
                for (int i = 0; i < this.softKeyCodes.length; ++i) {
                    if (this.softKeyCodes[i] != 0 && this.softKeyCodes[i] == n) {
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
                if (n == 35 && !super.menuOpen) {
                    if (!this.menuOpen2) {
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
                        this.menuOpen2 = true;
                        this.menuTimestamp = System.currentTimeMillis();
                    }
                    else {
                        this.modifierText = "";
                        this.menuPage = (this.menuSection = 0);
                        this.menuOpen2 = false;
                        this.modifierText = "";
                        this.menuItems = null;
                    }
                    this.repaint();
                    return;
                }
                if (this.menuOpen2) {
                    this.menuTimestamp = System.currentTimeMillis();
                    if (n == this.menuKeyCode) {
                        this.processKey(35);
                        return;
                    }
                    if (n == 53 || n == 10 || n == this.keyRepeatCode) {
                        int index = this.menuOffset + this.menuSelection;
                        if (index >= this.menuItems.size()) {
                            index -= this.menuItems.size();
                        }
                        final String s = (String)this.menuItems.elementAt(index);
                        if (this.menuPage == 0) {
                            int k;
                            for (k = 0; k < this.toggleKeys.length && this.toggleKeys[k] != s; ++k) {}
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
                                    case 6: {
                                        this.menuItems = new Vector();
                                        for (int l = 0; l < 12; ++l) {
                                            this.menuItems.addElement("F " + (l + 1));
                                        }
                                        this.menuSelection = (this.menuOffset = 0);
                                        this.menuPage = 1;
                                        this.repaint();
                                        return;
                                    }
                                    default: {
                                        if (this.modifierText.indexOf("#" + s) == -1) {
                                            this.modifierText = this.modifierText + "#" + s;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            else {
                                for (k = 0; k < RemoteCanvas.keyNames.length && RemoteCanvas.keyNames[k] != s; ++k) {}
                                if (k < RemoteCanvas.keyNames.length && this.keyCodes[k].length() > 0) {
                                    this.sendInput(4, this.modifierText + "#" + this.keyCodes[k]);
                                }
                                else {
                                    this.sendInput(4, this.modifierText + "#" + s);
                                }
                                this.modifierText = "";
                            }
                        }
                        if (this.menuPage == 1) {
                            ++index;
                            this.sendText(this.modifierText + "#F" + ((index < 10) ? ("0" + index) : ("" + index)), false);
                            this.modifierText = "";
                        }
                        this.menuPage = (this.menuSection = 0);
                        this.menuOpen2 = false;
                        this.menuItems = null;
                        this.repaint();
                        return;
                    }
                    int menuAction;
                    try {
                        menuAction = this.mapKeyToAction(n);
                    }
                    catch (Exception ex) {
                        return;
                    }
                    switch (menuAction) {
                        case 2:
                        case 1: {
                            --this.menuSelection;
                            break;
                        }
                        case 5:
                        case 6: {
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
                    if (n == this.menuKeyCode) {
                        this.cancelMenu();
                        return;
                    }
                    if (n == this.keyRepeatCode) {
                        this.sendText(this.modifierText + new String(new byte[]{ 10 }), false);
                        this.modifierText = "";
                        return;
                    }
                    if (n > 7 && n < 256) {
                        this.sendText(this.modifierText + new String(new byte[]{ (byte)n }), false);
                        this.modifierText = "";
                        return;
                    }
                    int action;
                    try {
                        action = main.getKeyAction(n);
                        if (action == 0) {
                            action = this.mapKeyToAction(n);
                        }
                    }
                    catch (Exception ex3) {
                        return;
                    }
                    String s2 = "#";
                    switch (action) {
                        case 1: {
                            s2 += "Up";
                            break;
                        }
                        case 2: {
                            s2 += "Left";
                            break;
                        }
                        case 6: {
                            s2 += "Down";
                            break;
                        }
                        case 5: {
                            s2 += "Right";
                            break;
                        }
                    }
                    if (s2.length() > 1) {
                        this.sendText(this.modifierText + s2, false);
                    }
                    return;
                }
                else {
                    if (this.legacyMenus) {
                        final Command handleKeyAction3 = super.handleKeyAction(n);
                        if (handleKeyAction3 != null) {
                            this.handleCommand(handleKeyAction3, this);
                            return;
                        }
                        if (super.menuOpen) {
                            return;
                        }
                    }
                    if (this.keyRepeatCode != 0 && (this.keyRepeatCode == n || n == 10)) {
                        if (this.cursorMode == 1) {
                            if (this.doubleTapTime != 0L) {
                                this.doubleTapTime = 0L;
                                n = 50;
                            }
                            else {
                                this.doubleTapTime = System.currentTimeMillis();
                            }
                        }
                        if (this.cursorMode == 0 || this.cursorMode == 2) {
                            if (this.cmdZoomIn != null) {
                                n = 56;
                            }
                            else {
                                n = 57;
                            }
                        }
                    }
                }
            }
            boolean b = false;
            ++stage;
            this.suppressRepeat = 0;
            if (this.overlayActive && (n == 49 || n == 50 || n == 51 || n == 54 || n == 53 || n == 42)) {
                this.overlayActive = false;
                if (this.cursorMode == 0 && n != 42) {
                    this.cursorMode = -1;
                    this.updateSoftKeys();
                }
                this.repaint();
                if (n == 42 && this.cursorMode == 2) {
                    return;
                }
            }
            switch (n) {
                default: {
                    b = true;
                    break;
                }
                case 35:
                case 53: {
                    break;
                }
                case 42: {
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
                case 48: {
                    this.switchState(RemoteCanvas.STATE_TEXT_INPUT);
                    break;
                }
                case 49: {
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
                case 50: {
                    if (this.cursorMode != 1) {
                        this.pressKey(49);
                        break;
                    }
                    this.sendInput(0, "D");
                    break;
                }
                case 51: {
                    if (this.cursorMode != 1) {
                        this.pressKey(49);
                        break;
                    }
                    this.sendInput(0, "R");
                    break;
                }
                case 52: {
                    this.escapeHeld = false;
                    this.switchState(RemoteCanvas.STATE_SETTINGS);
                    break;
                }
                case 54: {
                    if (this.cursorMode != 1) {
                        this.pressKey(49);
                        break;
                    }
                    this.sendInput(0, "B1");
                    break;
                }
                case 55: {
                    // Step to the next zoom factor that is smaller than the remote view
                    int tries = 0;
                    do {
                        --this.repeatCount;
                        if (this.repeatCount < 1) {
                            this.repeatCount = 3;
                        }
                    } while (++tries < 4 && (this.scaledWidth * this.repeatCount >= this.viewWidth || this.scaledHeight * this.repeatCount >= this.viewHeight));
                    if (tries != 4) {
                        this.setZoom(this.repeatCount);
                    }
                    break;
                }
                case 56: {
                    if (this.imageMode) {
                        this.overviewTicks = 4;
                        this.overviewTime = System.currentTimeMillis();
                    }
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
                    for (int n2 = 2; n2 > 0; --n2) {
                        if (this.scaledWidth * n2 < this.viewWidth && this.scaledHeight * n2 < this.viewHeight) {
                            if (this.cursorMode == 2) {
                                this.fitPending = true;
                            }
                            if (this.alignTo8 && !this.imageMode) {
                                n2 = 1;
                            }
                            this.setZoom(n2);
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
                case 57: {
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
            if (!b) {
                return;
            }
            stage = 20;
            ++stage;
            int gameAction;
            try {
                gameAction = main.getKeyAction(n);
                if (gameAction == 0) {
                    gameAction = this.getGameAction(n);
                }
            }
            catch (Exception ex2) {
                return;
            }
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
            boolean b2 = false;
            if (this.viewWidth != 0 && this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY && this.cursorMode == 1) {
                b2 = true;
            }
            ++stage;
            switch (gameAction) {
                case 1: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Up", false);
                        return;
                    }
                    if (this.cursorMode < 2) {
                        this.cursorY -= this.moveStep;
                        if (this.cursorY < 0) {
                            this.cursorY = 0;
                            if (b2) {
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
                case 2: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Left", false);
                        return;
                    }
                    if (this.cursorMode < 2) {
                        this.cursorX -= this.moveStep;
                        if (this.cursorX < 0) {
                            this.cursorX = 0;
                            if (b2) {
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
                case 5: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Right", false);
                        return;
                    }
                    this.cursorX += this.moveStep;
                    if (this.cursorMode == 1 && this.cursorX > this.scaledWidth) {
                        this.cursorX = this.scaledWidth - 1;
                        if (b2) {
                            if (!this.imageMode) {
                                this.cursorX = this.viewWidth * 30 / 100;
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
                case 6: {
                    if (this.overlayActive) {
                        this.sendText(this.modifierText + "#Down", false);
                        return;
                    }
                    this.cursorY += this.moveStep;
                    if (this.cursorMode == 1 && this.cursorY > this.scaledHeight) {
                        this.cursorY = this.scaledHeight - 1;
                        if (b2) {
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
            CommonUtils.logException("sk" + n + ':' + "" + stage, this, ex4);
        }
    }

    protected void keyRepeated(final int n) {
        this.keyPressed(n);
    }

    private void setZoom(final int n) {
        this.zoomLevel = n;
        if (this.cmdZoomIn == null) {
            this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, 8, 6);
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

    public void run() {
        try {
            this.pollInterval = (this.pollInterval / 1000 * 3 + ((byte)(int)main.startTime & 0xF) * 4) * 1000;
            while (Thread.currentThread() == this.workerThread) {
                if (this.menuOpen2 && this.menuTimestamp + 3000L < System.currentTimeMillis()) {
                    this.menuOpen2 = false;
                    this.repaint();
                }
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
                            if (changed && this.imageUpdater.render(this.screenImage, this.viewX, this.viewY, 0, 0, this.screenImage.getWidth(), this.screenImage.getHeight(), this.fitToScreen ? -1 : this.scale, false)) {
                                this.repaint();
                            }
                            if (this.overviewEnabled && !this.fitToScreen && this.overviewTicks > 0 && (this.overviewTicks != this.lastOverviewTicks || changed)) {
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

    public void cancelMenu() {
        if (this.cursorMode == 3) {
            this.modifierText = "";
            this.menuOpen2 = false;
            this.menuItems = null;
            this.menuSection = 0;
            this.cursorMode = -1;
            this.updateSoftKeys();
        }
    }

    protected void pointerPressed(final int n, final int n2) {
        this.dispatchEvent(300, null, null, null, n, n2);
    }

    protected void pointerDragged(final int n, final int n2) {
        this.dispatchEvent(400, null, null, null, n, n2);
    }

    protected void pointerReleased(final int n, final int n2) {
        this.dispatchEvent(500, null, null, null, n, n2);
    }

    public void pointerEvent(final int n, int cursorX, int cursorY) {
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
            if (n != -1) {
                this.sendInput(0, "B" + n);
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

    public synchronized void handleDrag(int n, int stepX, int stepY) {
        if (this.fitToScreen) {
            return;
        }
        if (this.rotation == 1) {
            switch (n) {
                case 1: {
                    n = 4;
                    break;
                }
                case 2: {
                    n = 3;
                    break;
                }
                case 3: {
                    n = 1;
                    break;
                }
                case 4: {
                    n = 2;
                    break;
                }
            }
        }
        if (this.rotation == 2) {
            switch (n) {
                case 1: {
                    n = 3;
                    break;
                }
                case 2: {
                    n = 4;
                    break;
                }
                case 3: {
                    n = 2;
                    break;
                }
                case 4: {
                    n = 1;
                    break;
                }
            }
        }
        switch (n) {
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
        if (n != -1) {
            return;
        }
        final int n2 = 10;
        if (stepX < n2 && stepX > -n2 && stepY < n2 && stepY > -n2) {
            return;
        }
        this.dragActive = true;
        stepX *= this.scale;
        stepY *= this.scale;
        int n3 = stepX;
        int n4 = stepY;
        if (stepX < 0) {
            n3 *= -1;
        }
        if (stepY < 0) {
            n4 *= -1;
        }
        final int n7 = this.displayWidth * this.scale * 2 / 3;
        if (n3 > n7) {
            if (stepX < 0) {
                stepX = -n7;
            }
            else {
                stepX = n7;
            }
        }
        final int n8 = this.displayHeight * this.scale * 2 / 3;
        if (n4 > n8) {
            if (stepY < 0) {
                stepY = -n8;
            }
            else {
                stepY = n8;
            }
        }
        if (n3 >= n4) {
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
                this.cmdSoftKeys = this.addMenuCommand(this, main.cursorModeLabel, 8, 11);
                this.softKeyIsKeys = false;
            }
            else {
                this.cmdSoftKeys = this.addMenuCommand(this, main.scrollModeLabel, 8, 11);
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
            this.cmdFit = this.addMenuCommand(this, main.fitLabel, 8, 7);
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
                this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, 8, 6);
            }
        }
        else {
            if (this.cmdFullView != null) {
                this.removeMenuCommand(this.cmdFullView);
            }
            this.cmdFullView = null;
            if (this.viewWidth > this.scaledWidth && this.viewHeight > this.scaledHeight && this.cmdZoomIn == null) {
                this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, 8, 6);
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
        if (this.lastScale != -2) {
            this.imageUpdater.refresh();
        }
        this.lastScale = scale;
    }

    public void handleFrame(final byte[] array, final int n) {
        int n2 = 0;
        int n4 = 0;
        try {
            ++n2;
            if (array[0] == 1) {
                this.headerReceived = true;
                ++n2;
                ++n4;
                final int readUnsignedShort = this.readUnsignedShort(array, n4);
                n4 += 2;
                final int n6 = this.readUnsignedShort(array, n4);
                n4 += 2;
                if ((this.rotation == 0 && (this.readUnsignedShort(array, n4) != this.viewWidth || this.readUnsignedShort(array, n4 + 2) != this.viewHeight)) || (this.rotation != 0 && (this.readUnsignedShort(array, n4) != this.viewHeight || this.readUnsignedShort(array, n4 + 2) != this.viewWidth))) {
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
                n2 = 10;
                if (this.rotation == 0) {
                    this.viewWidth = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.viewHeight = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.remoteMaxX = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.remoteMaxY = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.scaledWidth = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.scaledHeight = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.viewX = readUnsignedShort;
                    this.viewY = n6;
                }
                if (this.rotation != 0) {
                    this.viewHeight = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.viewWidth = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.remoteMaxY = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.remoteMaxX = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.scaledHeight = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    this.scaledWidth = this.readUnsignedShort(array, n4);
                    n4 += 2;
                    if (this.rotation == 2) {
                        this.viewX = n6;
                        this.viewY = this.remoteMaxY - (readUnsignedShort + this.viewHeight);
                    }
                    else {
                        this.viewY = readUnsignedShort;
                        this.viewX = this.remoteMaxX - (n6 + this.viewWidth);
                    }
                }
                this.pixelFormat = array[n4];
                ++n4;
                if (this.pixelFormat == 32) {
                    this.pixelFormat = 24;
                }
                if (this.scaledWidth == 2 && this.scaledHeight == 2 && main.settings.getInt(main.scaledModeKey) == 0) {
                    this.imageMode = this.imageUpdater.init(this.remoteMaxX, this.remoteMaxY);
                    this.sendInput(2, null);
                    return;
                }
                if (!this.imageMode && (this.viewWidth != this.remoteMaxX || this.viewHeight != this.remoteMaxY) && this.cmdFit == null) {
                    this.cmdFit = this.addMenuCommand(this, main.fitLabel, 8, 7);
                }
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
                            this.cmdFullView = this.addMenuCommand(this, main.zoomLabel, 8, 5);
                        }
                        if (this.cmdZoomIn == null) {
                            this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, 8, 6);
                        }
                    }
                    else {
                        if (this.cmdFullView != null) {
                            this.removeMenuCommand(this.cmdFullView);
                        }
                        this.cmdFullView = null;
                        if (this.viewWidth > this.scaledWidth && this.viewHeight > this.scaledHeight && this.cmdZoomIn == null) {
                            this.cmdZoomIn = this.addMenuCommand(this, main.zoomInLabel, 8, 6);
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
                if (!this.sessionReady) {
                    this.sessionReady = true;
                    this.cursorMode = 1;
                    if (this.owner.currentScreen == main.remoteScreen) {
                        this.switchState(RemoteCanvas.STATE_MAIN);
                    }
                    this.updateSoftKeys();
                }
                n2 = 100;
                this.pendingUpdates = 0;
                this.pixelScale = this.scale;
                this.waitingFrame = false;
            }
            if (!this.headerReceived) {
                return;
            }
            if (array[0] == 2) {
                n2 = 1000;
                ++n4;
                --this.pendingUpdates;
                if (this.pendingUpdates < 0) {
                    this.pendingUpdates = 0;
                }
            }
            ++n2;
            int tileX = this.readUnsignedShort(array, n4);
            int tileY = this.readUnsignedShort(array, n4 + 2);
            int originX = tileX;
            int originY = tileY;
            Image image = null;
            if (!this.waitingFrame) {
                byte[] array2 = array;
                int n9 = n - (n4 + 8);
                int offset = n4 + 8;
                ++n2;
                if (this.pixelFormat != 24 && ((array2[offset] & 0xFF) != 137 || array2[offset + 1] != 80 || array2[offset + 2] != 78 || array2[offset + 3] != 71)) {
                    // Not a PNG yet: wrap the raw data into a PNG built from the stored header template
                    n2 = 50;
                    ++n2;
                    if (this.compressedHeader == null) {
                        final TripleDES cipher = new TripleDES();
                        ++n2;
                        this.compressedHeader = CommonUtils.loadResource("p", 896);
                        ++n2;
                        final MD5 md5 = new MD5();
                        md5.updateString(main.keySeed);
                        cipher.setKey(md5.finish());
                        ++n2;
                        this.compressedHeader = cipher.decrypt(this.compressedHeader, 0, this.compressedHeader.length);
                        ++n2;
                    }
                    int length = 18;
                    int n10 = 28;
                    if (this.pixelFormat == 4) {
                        length = 60;
                        n10 = 46;
                    }
                    ++n2;
                    if (this.pixelFormat == 8) {
                        length = 780;
                        n10 = 106;
                    }
                    n2 = 80;
                    final int n11 = 33 + length + n9 + 12;
                    if (this.frameBuffer == null || n11 > this.frameBuffer.length) {
                        this.frameBuffer = new byte[n11];
                    }
                    System.arraycopy(this.compressedHeader, 0, this.frameBuffer, 0, 16);
                    ++n2;
                    System.arraycopy(CommonUtils.longToBytesBE((long)this.readUnsignedShort(array, n4 + 4)), 0, this.frameBuffer, 16, 4);
                    ++n2;
                    System.arraycopy(CommonUtils.longToBytesBE((long)this.readUnsignedShort(array, n4 + 6)), 0, this.frameBuffer, 20, 4);
                    ++n2;
                    this.frameBuffer[24] = this.pixelFormat;
                    ++n2;
                    System.arraycopy(CommonUtils.longToBytesLE(3L), 0, this.frameBuffer, 25, 4);
                    ++n2;
                    this.checksum.reset();
                    this.checksum.update(this.frameBuffer, 12, 17);
                    ++n2;
                    System.arraycopy(CommonUtils.longToBytesBE(this.checksum.getValue()), 0, this.frameBuffer, 29, 4);
                    ++n2;
                    System.arraycopy(this.compressedHeader, n10, this.frameBuffer, 33, length);
                    ++n2;
                    System.arraycopy(array, offset, this.frameBuffer, 33 + length, n9);
                    ++n2;
                    System.arraycopy(this.compressedHeader, 16, this.frameBuffer, n11 - 12, 12);
                    n9 = n11;
                    array2 = this.frameBuffer;
                    offset = 0;
                }
                n2 = -1;
                try {
                    image = Image.createImage(array2, offset, n9);
                }
                catch (Exception ex) {
                    CommonUtils.logException("sc_-1" + offset + " " + n9, this, ex);
                }
                n2 = -2;
            }
            ++n2;
            if (image != null) {
                if (this.rotation == 2) {
                    final int n16 = tileX;
                    tileX = tileY;
                    if (this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY) {
                        tileY = this.remoteMaxY - (n16 + image.getHeight() * this.pixelScale);
                    }
                    else {
                        tileY = this.scaledHeight - (n16 + image.getHeight());
                    }
                }
                if (this.rotation == 1) {
                    final int n17 = tileY;
                    tileY = tileX;
                    if (this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY) {
                        tileX = this.remoteMaxX - (n17 + image.getWidth() * this.pixelScale);
                    }
                    else {
                        tileX = this.scaledWidth - (n17 + image.getWidth());
                    }
                }
                if (this.viewWidth != this.remoteMaxX && this.viewHeight != this.remoteMaxY) {
                    tileX = (tileX - this.viewX) / this.pixelScale;
                    tileY = (tileY - this.viewY) / this.pixelScale;
                }
            }
            this.updateViewport();
            ++n2;
            if (this.imageMode || (!this.waitingFrame && tileX < this.remoteWidth && tileY < this.remoteHeight)) {
                if (image != null) {
                    try {
                        if (this.imageMode) {
                            if (this.rotation == 2) {
                                final int n24 = originX;
                                originX = originY;
                                originY = this.remoteMaxY - (n24 + image.getHeight());
                            }
                            if (this.rotation == 1) {
                                final int n25 = originY;
                                originY = originX;
                                originX = this.remoteMaxX - (n25 + image.getWidth());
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
            CommonUtils.logException("sd" + n2, this, ex3);
        }
    }

    public synchronized byte[] bufferQueue(final boolean b) {
        if (b) {
            if (this.bufferQueueItems == null) {
                this.bufferQueueItems = new Vector();
                new FrameWorker(this);
            }
            final byte[] array = new byte[main.connection.payloadLength];
            System.arraycopy(main.connection.payloadBuffer, 0, array, 0, main.connection.payloadLength);
            this.bufferQueueItems.addElement(array);
            return null;
        }
        if (this.bufferQueueItems.size() > 0) {
            final byte[] array2 = (byte[])this.bufferQueueItems.elementAt(0);
            this.bufferQueueItems.removeElementAt(0);
            return array2;
        }
        return null;
    }

}
