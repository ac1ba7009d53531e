/*
 * Draws a Canvas that, in menu mode, keeps its own priority-sorted list of Commands and shows them
 * as a centered pop-up menu instead of soft keys. Menu mode is on only when main.menuKey is
 * nonzero and the display mode setting is 1; otherwise addMenuCommand and removeMenuCommand work
 * with ordinary Commands. Callers pass key codes to handleKeyAction or taps to selectAt and get
 * back the chosen Command. paint redoes the layout whenever maxLabelWidth is -1. All drawing goes
 * through the logical-coordinate helpers, which rotate shapes and text for orientations 1 and 2 so
 * the menu reads correctly on a turned screen.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuCanvas extends Canvas {

    /**
     * menuOpen is whether the pop-up is shown; menuPending is set by each toggle key and cleared
     * by toggleMenu, and decides when a stashed command list is restored.
     */
    public boolean menuMode,menuOpen,menuPending;
    /**
     * Kept in ascending priority. The entry at the last index is drawn as a separator line and
     * skipped by UP and DOWN. The "-" command added at priority 65536 sorts there, after any
     * lower-priority command.
     */
    private Vector commands;
    /**
     * List stashed by toggleMenu, put back after a selection or a later toggle.
     */
    private Vector savedCommands = null;
    /**
     * Sizes are in logical pixels. focusRow is the highlighted row within the visible window and
     * topIndex the command in its first row, so the focused command is (topIndex + focusRow)
     * modulo commands.size(). A maxLabelWidth of -1 asks paint to recompute the layout.
     */
    private int maxLabelWidth,rowHeight,logicalWidth,logicalHeight,focusRow,visibleRows,topIndex;
    /**
     * Inset in pixels around the rows; the menu width adds two to four paddings to the widest
     * label.
     */
    private int padding = 10;
    private int orientation;
    private Font font;
    public boolean useFullScreen = false;
    private int menuX,menuY,menuWidth,menuHeight;
    /**
     * Rotated label images, keyed by label text followed by the decimal color value, so the same
     * label in highlight and normal colors is cached twice.
     */
    private Hashtable labelImageCache = new Hashtable();
    
    // Initialize menu variables.
    public MenuCanvas() {
        menuOpen = menuPending = menuMode = false;
        // Menu mode needs both a menu key and display mode 1.
        if (main.menuKey != 0) {
            if (main.settings.getInt(main.KEY_DISPLAY_MODE) == 1) {
                menuMode = true;
            }
        }
        if (menuMode) {
            menuOpen = false;
            maxLabelWidth = -1;
            // Full-screen mode is requested on the Canvas only when Platform.supportsFullScreen()
            // is false; otherwise only useFullScreen is set.
            if (!Platform.supportsFullScreen()) {
                setFullScreenMode(true);
            }
            else {
                useFullScreen = true;
            }
            commands = new Vector();
            // Seeds the list with the separator command.
            addMenuCommand(null, "-", Command.ITEM, 65536);
            font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
            // Give 1 pixel between each label.
            rowHeight = font.getHeight() + 1;
        }
        // The initial logical size assumes orientation 0; setOrientation and paint swap it for the
        // other orientations.
        logicalWidth = getWidth();
        logicalHeight = getHeight();
    }
    
    /**
     * Orientations 1 and 2 swap width and height, so the logical width is the physical height.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (orientation == 0) {
            logicalWidth = getWidth();
            logicalHeight = getHeight();
        }
        else {
            logicalWidth = getHeight();
            logicalHeight = getWidth();
        }
    }
        
    /**
     * Flips menuOpen, stashes the current list in savedCommands and swaps in a fresh list holding
     * only the separator. Clearing menuPending makes the first toggle key afterwards keep the new
     * list; only a toggle after that, or a selection, restores the stash.
     */
    public void toggleMenu() {
        menuOpen = (menuOpen ? false : true);
        savedCommands = commands;
        commands = new Vector();
        menuPending = false;
        maxLabelWidth = -1;
        addMenuCommand(null, "-", Command.ITEM, 65536);
        repaint();
    }
    

    /*
        GRAPHIC OPERATIONS
    */
    public void fillLogicalRect(Graphics graphics, int x, int y, int w, int h) {
        // Orientation 1 maps logical (x, y) to physical (logicalHeight - y, x) and swaps width and
        // height; e.g. with logicalHeight 240 the rect (10, 20, 30, 5) is filled at (215, 10) as 5
        // by 30. Orientation 2 maps to (y, logicalWidth - x).
        if (orientation == 0) {
            graphics.fillRect(x,y,w,h);
        }
        else if (orientation == 1) {
            graphics.fillRect(logicalHeight - y - h, x, h, w);
        }
        else {
            graphics.fillRect(y, logicalWidth - x - w, h, w);
        }
    }
    
    public void drawLogicalRect(Graphics graphics, int x, int y, int w, int h) {
        if (orientation == 0) {
            graphics.drawRect(x,y,w,h);
        }
        else if (orientation == 1) {
            graphics.drawRect(logicalHeight - y - h, x, h, w);
        }
        else {
            graphics.drawRect(y, logicalWidth - x - w, h, w);
        }
    }
    
    public void drawLogicalImage(Graphics graphics, Image image, int x, int y) {
        if (orientation == 0) {
            graphics.drawImage(image, x, y, 0);
        }
        else if (orientation == 1) {
            graphics.drawImage(image, logicalHeight - y - image.getWidth(), x, 0);
        }
        else {
            graphics.drawImage(image, y, logicalWidth - x - image.getHeight(), 0);
        }
    }
    
    public void drawLogicalLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        if (orientation == 0) {
            graphics.drawLine(x1,y1,x2,y2);
        }
        else if (orientation == 1) {
            // Line ends are single pixels, so the mirrored coordinate subtracts 1 instead of a
            // size: the last logical row y = logicalHeight - 1 lands on physical x = 0.
            graphics.drawLine(logicalHeight - y1 - 1, x1, logicalHeight - y2 - 1,
                x2);
        }
        else {
            graphics.drawLine(y1, logicalWidth - x1 - 1, y2, logicalWidth - x2 -
                1);
        }
    }
    
    /** Draws a string at the given x,y, centered. */
    public void drawLogicalString(Graphics graphics, String label, int x, int y) {
        if (orientation == 0) {
            graphics.drawString(label, x, y, Graphics.HCENTER|Graphics.TOP);
        }
        else {
            // We need to create an image with the label drawn on it, then
            // draw the rotated image.
            Image image = (Image)labelImageCache.get(label + graphics.getColor());
            // A cache hit skips rendering; the key joins label and current color, e.g. "Open"
            // drawn in white looks up "Open16777215".
            if (image == null) {
                // This also replaces the font field with the Graphics font, which handleKeyAction
                // later resets to bold medium.
                font = graphics.getFont();
                int width = font.stringWidth(label),height = font.getHeight();
                Image cachedImage = Image.createImage(width,height);
                Graphics cg = cachedImage.getGraphics();
                // The background is the opposite of the text color: white behind black text and
                // black behind any other color, matching the menu fill and the highlight bar.
                if (graphics.getColor() == 0) {
                    cg.setColor(0xffffff);
                }
                else {
                    cg.setColor(0);
                }
                cg.fillRect(0,0,width,height);
                cg.setColor(graphics.getColor());
                cg.setFont(font);
                cg.drawString(label,0,0,0);
                if (orientation == 1) {
                    image = Image.createImage(cachedImage, 0, 0, width, height,
                        Sprite.TRANS_ROT90);
                }
                // Otherwise orientation 2...
                else {
                    image = Image.createImage(cachedImage, 0, 0, width, height,
                        Sprite.TRANS_ROT270);
                }
                labelImageCache.put(label + graphics.getColor(),image);
            }

            if (orientation == 1) {
                // After rotation the image height equals the text width, so subtracting half of it
                // centers the label on logical x, as HCENTER does for orientation 0.
                graphics.drawImage(image, logicalHeight - y - image.getWidth(), x -
                    (image.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
            // Otherwise orientation 2...
            else {
                graphics.drawImage(image, y, logicalWidth - x - (image.getHeight() /
                    2), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    protected void paint(Graphics graphics) {
        try {
            // The logical size is recomputed on every paint, so a screen size change is picked up.
            if (orientation == 0) {
                logicalWidth = getWidth();
                logicalHeight = getHeight();
            }
            else {
                logicalWidth = getHeight();
                logicalHeight = getWidth();
            }
            // A closed menu resets the scroll position, so the next opening starts on the first
            // command.
            if (menuMode && !menuOpen) {
                focusRow = topIndex = 0;
            }
            if (menuMode && menuOpen) {
                // Draw the menu over the input control.
                graphics.setFont(font);
                // Find menu dimensions
                if (maxLabelWidth == -1) {
                    focusRow = topIndex = 0;
                    for (int i = 0; i < commands.size(); ++i) {
                        int labelWidth = font.stringWidth(((Command)
                            (commands.elementAt(i))).getLabel());
                        if (labelWidth > maxLabelWidth) {
                            maxLabelWidth = labelWidth;
                        }
                    }
                    // Rows fit between the top and bottom padding and are capped at size - 1, so
                    // the separator row only appears once the list scrolls. E.g. logicalHeight
                    // 320, padding 10 and rowHeight 17 fit 300 / 17 = 17 rows, capped to 5 with
                    // five commands plus the separator.
                    visibleRows = (logicalHeight - (padding * 2)) / rowHeight;
                    if (visibleRows > commands.size() - 1) {
                        visibleRows = commands.size() - 1;
                    }
                }
                // The height is rebuilt each paint from the cached row count and clipped to the
                // screen.
                menuHeight = (visibleRows * rowHeight) + (padding * 2);
                if (menuHeight > logicalHeight) {
                    menuHeight = logicalHeight;
                }
                menuWidth = maxLabelWidth + (padding * 4);
                int separatorIndent = padding;
                boolean oneColumn = false;
                // When too wide, it first tries two paddings with a separator indent of 5, then
                // one padding with indent 2. Failing both, it fills the width and sets oneColumn,
                // which highlights the full width and drops the side borders. E.g. maxLabelWidth
                // 200 on a 230-pixel screen: 240 is too wide, 220 fits, so menuX = (230 - 220) / 2
                // = 5.
                if (menuWidth > logicalWidth) {
                    if (maxLabelWidth + (padding * 2) <= logicalWidth) {
                        menuWidth = maxLabelWidth + (padding * 2);
                        separatorIndent /= 2;
                    }
                    else if (maxLabelWidth + padding <= logicalWidth) {
                        menuWidth = maxLabelWidth + (padding);
                        separatorIndent /= 4;
                    }
                    else {
                        menuWidth = logicalWidth;
                        oneColumn = true;
                    }
                }
                menuX = (logicalWidth - menuWidth) / 2;
                menuY = (logicalHeight - menuHeight) / 2;
                graphics.setColor(0xffffff);
                fillLogicalRect(graphics, menuX, menuY, menuWidth, menuHeight);
                graphics.setColor(0x000000);
                // Rows show commands from topIndex onward and wrap to index 0 after the last, so
                // the list scrolls as a ring.
                int commandIndex = topIndex;
                int rowY = menuY + padding + 1;
                for (int row = 0; row < visibleRows; row++) {
                    // The focused row gets a black bar and white text; the color goes back to
                    // black after the row.
                    if (row == focusRow) {
                        // Highlight row.
                        graphics.setColor(0x000000);
                        if (!oneColumn) {
                            fillLogicalRect(graphics, menuX + separatorIndent, rowY - 1, menuWidth 
                                - (separatorIndent * 2), rowHeight + 1);
                        }
                        else {
                            fillLogicalRect(graphics, 0, rowY - 1, menuWidth, rowHeight + 1);
                        }
                        graphics.setColor(0xffffff);
                    }
                    if (commandIndex != commands.size() - 1) {
                        drawLogicalString(graphics, ((Command)(commands.elementAt(commandIndex))).getLabel(),
                            logicalWidth / 2, rowY);
                    }
                    else {
                        // Draw separator line.
                        drawLogicalLine(graphics, menuX + (padding * 2) + 1, rowY + (rowHeight / 2) - 1, menuX 
                            + menuWidth - (padding * 2) - 1, rowY + (rowHeight / 2) - 1);
                        drawLogicalLine(graphics, menuX + (padding * 2), rowY + (rowHeight / 2), menuX 
                            + menuWidth - (padding * 2), rowY + (rowHeight / 2));
                        drawLogicalLine(graphics, menuX + (padding * 2) + 1, rowY + (rowHeight / 2) + 1, menuX 
                            + menuWidth - (padding * 2) - 1, rowY + (rowHeight / 2) + 1);
                    }
                    if (row == focusRow) {
                        graphics.setColor(0x000000);
                    }
                    rowY += rowHeight;
                    ++commandIndex;
                    if (commandIndex >= commands.size()) {
                        commandIndex = 0;
                    }
                }
                // Draw box.
                drawLogicalLine(graphics, menuX, menuY, menuX + menuWidth, menuY);
                // Two nested outlines 3 pixels apart; the vertical edges are left out in oneColumn
                // mode, where the menu spans the whole width.
                drawLogicalLine(graphics, menuX, menuY + menuHeight, menuX + menuWidth, menuY + menuHeight);
                drawLogicalLine(graphics, menuX + 3, menuY + 3, menuX + menuWidth - 3, menuY + 3);
                drawLogicalLine(graphics, menuX + 3, menuY + menuHeight - 3, menuX + menuWidth - 3, menuY + menuHeight - 3);
                if (!oneColumn) {
                    drawLogicalLine(graphics, menuX, menuY, menuX, menuY + menuHeight);
                    drawLogicalLine(graphics, menuX + menuWidth, menuY, menuX + menuWidth, menuY + menuHeight);
                    drawLogicalLine(graphics, menuX + 3, menuY + 3, menuX + 3, menuY + menuHeight - 3);
                    drawLogicalLine(graphics, menuX + menuWidth - 3, menuY + 3, menuX + menuWidth - 3, menuY + menuHeight - 3);
                }
                // Draw scroll arrows, if applicable.
                if (visibleRows < commands.size() - 1 || visibleRows == commands.size() - 1 && topIndex != 0) {
                    for (int i = 0; i < 4; ++i) {
                        drawLogicalLine(graphics, logicalWidth / 2 - i, menuY + 5 + i, logicalWidth / 2 + i, 
                            menuY + 5 + i);
                    }
                    for (int i = 0; i < 4; ++i) {
                        drawLogicalLine(graphics, logicalWidth / 2 - i, menuY + menuHeight - 5 - i, logicalWidth / 2 + i, 
                            menuY + menuHeight - 5 - i);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure while painting is logged instead of leaving paint.
            CommonUtils.logException("mp", this, e);
        }
    }
    
    // Adds a new menu entry. If menu mode is off, the command is created
    // for the given displayable as a regular soft key.

    public Command addMenuCommand(Displayable displayable, String label, int commandType, int priority) {
        // In menu mode the command is created with no displayable and kept only in the local list.
        if (menuMode) {
            displayable = null;
        }
        Command cmd = CommandBinder.createCommand(displayable, label, commandType, priority);
        if (menuMode) {
            // Insert in sorted priority order.
            int i = 0;
            // Scans for the first entry with a higher priority, so equal priorities keep insertion
            // order; e.g. with priorities 1, 1, 3, 65536 a new priority-1 command goes to index 2.
            while (i < commands.size()) {
                // Inserted before the first entry of higher priority, so entries with the same
                // priority keep the order they were added in.
                if (((Command)commands.elementAt(i)).getPriority() > priority) {
                    break;
                }
                ++i;
            }
            commands.insertElementAt(cmd, i);
            // Makes paint remeasure the labels and reset focus and scroll.
            maxLabelWidth = -1;
        }
        return cmd;
    }
    
    public void removeMenuCommand(Command cmd) {
        // A null command is ignored; outside menu mode the Command is removed from this Canvas.
        if (cmd != null) {
            if (menuMode) {
                commands.removeElement(cmd);
                maxLabelWidth = -1;
            }
            else {
                removeCommand(cmd);
            }
        }
    }
    
    // Handles a key press. Key code 27, the 5 key and the menu key toggle the
    // menu; other keys move through or select from the open menu.
    // Returns the Command if the user selected a menu item, otherwise null.
    public Command handleKeyAction(int key) {
        if (27 == key || KEY_NUM5 == key ||
                (main.menuKey != 0 && main.menuKey == key)) {
            // Restores the bold medium font, since drawLogicalString may have replaced the font
            // field.
            font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
            menuOpen = (menuOpen ? false : true);
            repaint();
            // menuPending is false only right after toggleMenu, so the first toggle afterwards
            // keeps the new list and a later toggle puts the stashed one back.
            if (savedCommands != null && menuPending) {
                commands = savedCommands;
                logicalWidth = 0;
                maxLabelWidth = -1;
                savedCommands = null;
            }
            menuPending = true;
        }
        else {
            // Keys other than toggle keys do nothing while the menu is closed.
            if (!menuOpen) {
                return null;
            }
            boolean alt = false;
            if (main.altMenuKey != 0 && main.altMenuKey == key) {
                alt = true;
            }
            int action;
            // getGameAction can throw for codes that are not valid keys; such a key is ignored.
            try {
                action = mapKeyToAction(key);
            }
            catch (Exception e) {
                return null;
            }
            // Map the number keys to directions.
            switch (key) {
                // These number keys replace the action from mapKeyToAction, so they are not
                // rotated with the screen.
                case KEY_NUM2:
                    action = Canvas.UP;
                    break;
                case KEY_NUM4:
                    action = Canvas.LEFT;
                    break;
                case KEY_NUM6:
                    action = Canvas.RIGHT;
                    break;
                case KEY_NUM8:
                    action = Canvas.DOWN;
                    break;
            }
            switch (action) {
                case Canvas.UP:
                    // Moves focus up, scrolling at the first row and wrapping from the top of the
                    // list to size - 2, the entry just before the separator. The loop repeats
                    // while focus rests on the last index, and stops at once if the list holds
                    // only that entry.
                    do {
                        --focusRow;
                        if (focusRow < 0) {
                            focusRow = 0;
                            if (topIndex != 0) {
                                --topIndex;
                            }
                            else {
                                topIndex = commands.size() - 2;
                            }
                        }
                        int index = focusRow + topIndex;
                        if (index >= commands.size()) {
                            index -= commands.size();
                        }
                        if (index != commands.size() - 1 || commands.size() <= 1) {
                            break;
                        }
                    } while (true);
                    break;
                case Canvas.DOWN:
                    do {
                        ++focusRow;
                        // Moves focus down, scrolling at the last visible row and wrapping
                        // topIndex to 0; landing on the last index repeats the step. E.g. five
                        // entries, 4 rows, focusRow 3, topIndex 0: the first step reaches index 4,
                        // the separator, so a second step sets topIndex 2 and focuses index (3 +
                        // 2) - 5 = 0.
                        if (focusRow >= visibleRows) {
                            focusRow = visibleRows - 1;
                            ++topIndex;
                        }
                        if (topIndex >= commands.size()) {
                            topIndex = 0;
                        }
                        int index = focusRow + topIndex;
                        if (index >= commands.size()) {
                            index -= commands.size();
                        }
                        if (index != commands.size() - 1 || commands.size() <= 1) {
                            break;
                        }
                    } while (true);
                    break;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    // LEFT and RIGHT select the focused entry, as the alternate menu key does.
                    alt = true;
                    break;
                default:
                    break;
            }
            repaint();

            // If the user pressed the action key, invoke the command.
            if (alt) {
                // Selecting closes the menu and restores any stashed list before returning the
                // chosen Command.
                int index = focusRow + topIndex;
                if (index >= commands.size()) {
                    index -= commands.size();
                }
                menuOpen = false;
                Command cmd = (Command)(commands.elementAt(index));
                if (savedCommands != null) {
                    commands = savedCommands;
                    logicalWidth = 0;
                    maxLabelWidth = -1;
                    savedCommands = null;
                }
                return cmd;
            }
        }
        return null;
    }
    
    // Toggles the menu, as the 5 key does.
    public void dismissMenu() {
        // KEY_NUM5 is a toggle key, so this closes an open menu but also opens a closed one.
        handleKeyAction(KEY_NUM5);
    }
    
    // If the user clicked on a menu item, select it and return true. Otherwise
    // cancel the menu and return false.
    public boolean selectAt(int x,int y) {
        // Convert the absolute coords to logical coords, since the rest of
        // the code uses logical coords.
        if (orientation != 0) {
            // Rotated screens swap the coordinates; orientation 1 also mirrors y against
            // logicalHeight.
            int temp = x;
            if (orientation == 1) {
                x = y;
                y = logicalHeight - temp;
            }
            else {
                x = y;
                y = temp;
            }
        }
        // Tapping up arrow region works.
        int rowY = menuY + padding + 1 - rowHeight;
        // Hit boxes are inset by padding on both sides and span rowY - 1 up to the next row. The
        // first box, one row above the first menu row, scrolls up like the 2 key; e.g. menuY 50,
        // padding 10 and rowHeight 17 put it at y 43 to 60.
        if (menuX + padding <= x && rowY - 1 <= y && menuX + menuWidth - padding > x && rowY + rowHeight > y) {
            handleKeyAction(KEY_NUM2);
            return false;
        }
        rowY += rowHeight;
        int row = 0;
        for (; row < visibleRows; ++row, rowY += rowHeight) {
            if (menuX + padding <= x && rowY - 1 <= y && menuX + menuWidth
                    - padding > x && rowY + rowHeight > y) {
                break;
            }
        }
        // No row matched: the box just below the last row scrolls down like the 8 key, and a tap
        // anywhere else closes the menu.
        if (row == visibleRows) {
            // Tap bottom region works.
            if (menuX + padding <= x && rowY - 1 <= y && menuX + menuWidth
                    - padding > x && rowY + rowHeight > y) {
                handleKeyAction(KEY_NUM8);
            }
            else {
                dismissMenu();
            }
            return false;
        }
        // Highlight the tapped row.
        focusRow = row;
        // Only moves the highlight and returns true, with no repaint or selection here.
        return true;
    }
    
    public int mapKeyToAction(int key) {
        // A nonzero action from main.getKeyAction is used as is; only the game-action fallback is
        // rotated.
        int action = main.getKeyAction(key);
        if (action == 0) {
            action = getGameAction(key);
            // Orientation 1 turns UP, LEFT, DOWN, RIGHT into LEFT, DOWN, RIGHT, UP; orientation 2
            // turns them into RIGHT, UP, LEFT, DOWN.
            if (orientation == 1) {
                // Rotate the direction to match the screen.
                switch (action) {
                    case Canvas.UP:
                        action = Canvas.LEFT;
                        break;
                    case Canvas.LEFT:
                        action = Canvas.DOWN;
                        break;
                    case Canvas.RIGHT:
                        action = Canvas.UP;
                        break;
                    case Canvas.DOWN:
                        action = Canvas.RIGHT;
                        break;
                }
            }
            if (orientation == 2) {
                // Rotate the direction to match the screen.
                switch (action) {
                    case Canvas.UP:
                        action = Canvas.RIGHT;
                        break;
                    case Canvas.LEFT:
                        action = Canvas.UP;
                        break;
                    case Canvas.RIGHT:
                        action = Canvas.DOWN;
                        break;
                    case Canvas.DOWN:
                        action = Canvas.LEFT;
                        break;
                }
            }
        }
        return action;
    }

}
