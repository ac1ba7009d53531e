/*
 * Shows a centered help text that asks the user to press a key, then stores that key's code as the
 * binding named by settingKey. The constructor puts the canvas on screen at once. paint builds the
 * lines from localized strings and describeKey. keyPressed checks the pressed key against the
 * other three bindings before saving it. The 0 key and a successful binding both set main's state
 * to 3 and show main.mainScreen; a direction key or a duplicate returns early and leaves this
 * screen up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen that asks the user to press a key and binds it to the setting named by settingKey. The 0
 * key leaves without changing the binding.
 */
public class HelpCanvas extends Canvas {

    private String settingKey;

    // settingKey is KEY_LEFT_SOFT, KEY_RIGHT_SOFT, or KEY_PREFIX + softKey.
    public HelpCanvas(String settingKey) {
        // Full-screen mode is requested only when the screen is not small and
        // Platform.supportsFullScreen() returns false.
        if (!main.isSmallScreen()) {
            if (!Platform.supportsFullScreen()) {
                setFullScreenMode(true);
            }
        }
        this.settingKey = settingKey;
        // Shows this canvas as soon as it is built, so callers only need to construct it.
        main.showScreen(this, null);
    }

    protected void paint(Graphics g) {
        try {
            int width = main.screenWidth;
            int height = main.screenHeight;

            g.setColor(0xffffe9);
            g.fillRect(0, 0, width, height);
            g.setColor(0x000000);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
            g.setFont(font);
            int lineHeight = font.getHeight();
            String[] strings;
            String otherHint = "";
            // A nonzero stored code means the key is already bound, which adds the hint and the
            // current code in hex: nine lines instead of eight.
            if (main.settings.getInt(this.settingKey) != 0) {
                strings = new String[9];
                otherHint = main.strings.getString(
                    main.KEY_HELP_HINT);
            }
            else {
                strings = new String[8];
            }
            int index = 0;
            strings[index++] = main.strings.getString("A1") + " " +
                describeKey(settingKey);
            if (otherHint.length() > 0) {
                strings[index++] = otherHint;
                strings[index++] = "(" + main.strings.getString(
                    "A2") + " " + CommonUtils.toHex(main.settings.getInt(
                    settingKey)) + ")";
            }
            else {
                strings[index++] = main.strings.getString(
                    main.KEY_SOFT_KEYS);
            }
            strings[index++] = "";
            strings[index++] = main.strings.getString("A0");
            strings[index++] = main.strings.getString("A3");
            strings[index++] = describeKey(settingKey);
            strings[index++] = "";
            strings[index++] = main.strings.getString("A4");
            
            // Centers the block vertically, clamped to the top when it is taller than the screen;
            // e.g. height 320, line height 16 and 9 lines give y = (320 - 144) / 2 = 88.
            int totalHeight = strings.length * lineHeight;
            int y = (height - totalHeight) / 2;
            if (y < 0) {
                y = 0;
            }
            for (int i = 0; i < strings.length; ++i) {
                // Each line is centered horizontally by its own pixel width.
                g.drawString(strings[i], (width -
                    font.stringWidth(strings[i])) / 2, y + (i * lineHeight),
                    0);
            }
        }
        catch (Exception e) {}
    }

    protected void keyPressed(int key) {
        // The 0 key returns to the main screen without changing the binding.
        if (key != KEY_NUM0) {
            int action = 0;
            try {
                // getGameAction may throw, so keep it in try/catch; such a key has no game action
                // and can still be bound.
                action = getGameAction(key);
            }
            catch (Exception e) {
            }
            // If pressing a direction key, cancel.
            if (action == Canvas.RIGHT || action == Canvas.LEFT ||
                    action == Canvas.DOWN || action == Canvas.UP) {
                // Returning here keeps this screen up, so the user can press another key.
                return;
            }
            // Check that the key isn't also pressed by another item.
            String otherKeys = ",";
            // The list holds the codes bound to the other three settings (both soft keys,
            // KEY_PREFIX + 0 and KEY_PREFIX + 1, minus settingKey itself), each wrapped in commas
            // so one indexOf matches whole numbers only; e.g. ",-6,-7,10," when editing KEY_PREFIX
            // + 1 rejects -7 but not -70.
            if (!settingKey.equals(main.KEY_LEFT_SOFT)) {
                otherKeys += main.settings.getInt(
                    main.KEY_LEFT_SOFT) + ",";
            }
            if (!settingKey.equals(main.KEY_RIGHT_SOFT)) {
                otherKeys += main.settings.getInt(
                    main.KEY_RIGHT_SOFT) + ",";
            }
            for (int i = 0; i < 2; ++i) {
                if (!settingKey.equals(main.KEY_PREFIX + i)) {
                    otherKeys += main.settings.getInt(
                        main.KEY_PREFIX + i) + ",";
                }
            }
            // If pressing a key already used by another key, cancel.
            if (otherKeys.indexOf("," + CommonUtils.intToString(key) + ",") != -1) {
                // A duplicate leaves the binding unchanged and the screen up.
                return;
            }
            // Only reached for a key that is not a direction and is not bound to any other
            // setting.
            main.settings.putInt(settingKey, key);
        }

        // Both the 0 key and a successful binding end here.
        main.getInstance().state = 3;
        main.getInstance().showScreen(main.mainScreen);
    }

    /**
     * Returns the localized name for the two soft-key settings. For KEY_PREFIX + n it returns a
     * quoted name: 0 gives "Enter", 1 gives "Backspace" and any other number gives empty quotes.
     * Any other name gives an empty string.
     */
    public static String describeKey(String settingKey) {
        if (settingKey.equals(main.KEY_RIGHT_SOFT)) {
            return main.strings.getString(main.KEY_RIGHT_SOFT);
        }
        else if (settingKey.equals(main.KEY_LEFT_SOFT)) {
            return main.strings.getString(main.KEY_LEFT_SOFT);
        }
        else {
            // Needs at least one character after KEY_PREFIX; e.g. KEY_PREFIX + "1" parses to 1 and
            // yields "Backspace" in quotes.
            if (settingKey.length() > main.KEY_PREFIX.length() &&
                    main.KEY_PREFIX.equals(settingKey.substring(
                    0, main.KEY_PREFIX.length()))) {
                String keyDescription = "";
                switch(CommonUtils.parseIntSafe(settingKey.substring(
                        main.KEY_PREFIX.length()))) {
                    case 0:
                        keyDescription = "Enter";
                        break;
                    case 1:
                        keyDescription = "Backspace";
                        break;
                }
                return "\"" + keyDescription + "\"";
            }
        }
        return "";
    }
}
