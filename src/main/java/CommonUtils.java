/*
 * Static helpers used across the application: they parse and format numbers, times and sizes,
 * convert between bytes, hex and UTF-16LE strings, read length-prefixed field strings, escape
 * text, and load resources and images from the archive. Field strings are built by
 * prefixWithLength and read back by getToken, getPrefixedFirst and getPrefixedRest. Several
 * methods read shared state on main, such as the language, settings, string table, line ending
 * type and log list, so that state must be set before they are called. The class also keeps its
 * own static state: an image cache tied to the last requested style, and the public fields that
 * attachListener resets.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CommonUtils {
    /**
     * Style of the images now held in imageCache; a call to getCachedImage with a different style
     * empties the cache.
     */
    private static int imageStyle = 0;
    /**
     * Lazily filled slots indexed by image number, created with 35 entries.
     */
    private static Image[] imageCache = null;

    /**
     * Static and public, so every caller shares these; attachListener sets them back to 0, null
     * and false.
     */
    public static int selectedIndex = 0;
    public static Displayable currentScreen = null;
    public static boolean dirty = false;
    /**
     * Filled by the static block at the end of the class and read by getMessage.
     */
    private static final String[] messages;

    /**
     * Builds "tag:className:" plus the exception's message and toString, appends it to the "E"
     * setting with a "_" separator, shows a "Crash" alert, prints it and records it as a type 2
     * LogEntry. A null source gives "null" as the class name, and the settings and log list steps
     * are each skipped when those are absent.
     */
    public static void logException(final String tag, final Object source, final Exception exception) {
        String className = "null";
        if (source != null) {
            className = source.getClass().getName();
        }
        String text = new StringBuffer().append(tag).append(":").append(className).append(":").toString();
        if (exception != null) {
            text = new StringBuffer().append(text).append(exception.getMessage()).append(":").append(exception.toString()).toString();
        }
        if (main.settings != null) {
            main.settings.setValue("E", new StringBuffer().append(main.settings.getValue("E")).append(text).append("_").toString());
        }
        // The "aa" tag still saves, prints and logs, but shows no alert.
        if (!tag.equals("aa")) {
            main.showAlert(main.display, new StringBuffer().append("Crash ").append(text).toString(), null);
        }
        System.out.println(text);
        if (main.getInstance().logEntries != null) {
            main.getInstance().logEntries.addElement(new LogEntry(2, text));
        }
    }

    /**
     * Prints the text and records it as a type 2 entry; main.getInstance().logEntries must be
     * non-null here.
     */
    public static void logMessage(final String text) {
        System.out.println(text);
        main.getInstance().logEntries.addElement(new LogEntry(2, text));
    }

    public static void printLine(final String text) {
        System.out.println(text);
    }

    /**
     * Returns -1 for null or unparsable text, so a real -1 cannot be told apart from a failure.
     */
    public static int parseIntSafe(final String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Base 16 version of parseIntSafe: "1f" gives 31 and "zz" gives -1.
     */
    public static int parseHexSafe(final String text) {
        try {
            return Integer.parseInt(text, 16);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static String intToString(final int i) {
        return Integer.toString(i);
    }

    /**
     * Used for date parts: 7 gives "07" and 12 gives "12".
     */
    public static String padTwoDigits(final int i) {
        if (i < 10) {
            return new StringBuffer().append("0").append(intToString(i)).toString();
        }
        return intToString(i);
    }

    public static String toHex(final int i) {
        return Integer.toHexString(i);
    }

    /**
     * Builds one field in the form getToken reads, which is the value length in hex, a space, then
     * the value: "hello world" (11 characters) with an empty prefix gives "b hello world".
     */
    public static String prefixWithLength(final String value, final String prefix) {
        return new StringBuffer().append(prefix).append(toHex(value.length())).append(" ").append(value).toString();
    }

    // Fields are stored as "<hex length> <value>" one after another
    public static String getToken(final int index, final String fields) {
        try {
            int next = 0;
            int count = 0;
            int space;
            // Each pass reads the hex length before the space and jumps past the value. For "3
            // abc2 xy" and index 1, the first pass sets next to 5, and the second finds the space
            // at 6 and returns "xy". Past the last field, or when a length does not fit the
            // string, the result is "".
            while ((space = fields.indexOf(" ", next)) != -1) {
                next = space + parseHexSafe(fields.substring(next, space)) + 1;
                if (count == index) {
                    return fields.substring(space + 1, next);
                }
                ++count;
            }
        } catch (Exception ex) {}
        return "";
    }

    /**
     * Treats seconds as Unix time and formats it in the default time zone as year.month.day
     * hour:minute. The 1000L keeps the multiply in long, because 1000 * seconds in int would
     * overflow beyond about 2147483 seconds.
     */
    public static String formatTime(final int seconds) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(new Date(1000L * seconds));
        // MONTH counts from zero.
        return new StringBuffer().append(intToString(calendar.get(Calendar.YEAR))).append(".").append(padTwoDigits(1 + calendar.get(Calendar.MONTH))).append(".").append(padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append(" ").append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(":").append(padTwoDigits(calendar.get(Calendar.MINUTE))).toString();
    }

    /**
     * Keeps only the low 32 bits, low byte first: 0x01020304 gives bytes 04 03 02 01.
     */
    public static byte[] longToBytesLE(final long n) {
        final byte[] array = new byte[4];
        array[0] = (byte)n;
        array[1] = (byte)(n >>> 8);
        array[2] = (byte)(n >>> 16);
        array[3] = (byte)(n >>> 24);
        return array;
    }

    /**
     * The same 32 bits in big-endian order: 0x01020304 gives 01 02 03 04.
     */
    public static byte[] longToBytesBE(final long n) {
        final byte[] array = new byte[4];
        array[3] = (byte)n;
        array[2] = (byte)(n >>> 8);
        array[1] = (byte)(n >>> 16);
        array[0] = (byte)(n >>> 24);
        return array;
    }

    public static long bytesToLong(final byte[] bytes, final int offset) {
        // Reads four bytes at offset in little-endian order, which reverses longToBytesLE; the
        // result stays in 0..4294967295.
        return (long)(0xFF & bytes[offset + 3]) << 24 | (0xFF & bytes[offset + 2]) << 16 | (0xFF & bytes[offset + 1]) << 8 | 0xFF & bytes[offset];
    }

    /**
     * Writes bits 0..15 as two lowercase hex pairs, low byte first: 0x1234 gives "3412". For
     * 0x0105, lowPad supplies the "0" of "05", the "0" appended when the high byte is under 16
     * pads that pair, and appending "1" yields "0501".
     */
    public static String intToHexBytes(final int n) {
        final int high = n / 256;
        String lowPad;
        if ((n - (high << 8) & 0xFF) < 16) {
            lowPad = "0";
        } else {
            lowPad = "";
        }
        String hex;
        if ((high & 0xFF) < 16) {
            hex = new StringBuffer().append(lowPad).append(Long.toString(n - (high << 8) & 0xFF, 16)).append("0").toString();
        } else {
            hex = new StringBuffer().append(lowPad).append(Long.toString(n - (high << 8) & 0xFF, 16)).toString();
        }
        return new StringBuffer().append(hex).append(Long.toString(high & 0xFF, 16)).toString();
    }

    /**
     * Each byte becomes two lowercase hex digits followed by a space, the last included, so {0x0A,
     * 0xFF} gives "0a ff ". The & 0xFF maps negative bytes to 0..255 first.
     */
    public static String bytesToHex(final byte[] array) {
        final StringBuffer sb = new StringBuffer(2 * array.length);
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & 0xFF) < 16) {
                sb.append("0");
            }
            sb.append(Long.toString(array[i] & 0xFF, 16));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Reads plain digit pairs with no separators, so the spaced bytesToHex output is a different
     * format. A trailing odd digit is ignored ("ab1" gives {0xAB}), and a pair that fails to parse
     * stops the loop, leaving the remaining bytes zero.
     */
    public static byte[] hexToBytes(final String s) {
        final int n = s.length() / 2;
        final byte[] array = new byte[n];
        try {
            for (int i = 0; i < n; ++i) {
                array[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (Exception ex) {}
        return array;
    }

    public static boolean regionEquals(final byte[] expected, final byte[] data, final int offset, final int length) {
        // expected must match the length bytes of data that start at offset, and its length must
        // equal length.
        if (expected.length != length || offset + length > data.length) {
            return false;
        }
        int i;
        // The loop stops at the first mismatch, so i reaches expected.length only when every byte
        // matched.
        for (i = 0; i < expected.length && expected[i] == data[i + offset]; ++i) {}
        return i >= expected.length;
    }

    /**
     * Copies the text between matches and appends replacement in place of each match, resuming
     * after the match, so matches never overlap. ("a-b-c", "-", "+") gives "a+b+c", and ("aaa",
     * "aa", "b") gives "ba". A null pattern also returns text unchanged.
     */
    public static String replaceAll(final String text, final String pattern, final String replacement) {
        if (pattern != null && pattern.length() != 0) {
            int i = 0;
            String result = "";
            int index;
            // An empty pattern returns text unchanged, since searching for "" would never move
            // forward.
            while (i < text.length() && (index = text.indexOf(pattern, i)) != -1) {
                result = new StringBuffer().append(new StringBuffer().append(result).append(text.substring(i, index)).toString()).append(replacement).toString();
                i = index + pattern.length();
            }
            if (i < text.length()) {
                result = new StringBuffer().append(result).append(text.substring(i, text.length())).toString();
            }
            return result;
        }
        return text;
    }

    // Returns the text of the section at index enclosed by open and close, or null
    public static String substringBetween(final String text, final int index, final char open, final char close) {
        // For "[a][b]" with index 1 and square brackets as delimiters, the first pass counts pair
        // 0, the second stops on pair 1 at indexes 3 and 5, and "b" is returned.
        int closeIndex = 0;
        int count = 0;
        int openIndex;
        // The count check comes last, so when count reaches index both indexes still mark that
        // pair and the loop ends without moving past it.
        while ((openIndex = text.indexOf(open, closeIndex)) != -1 && (closeIndex = text.indexOf(close, openIndex + 1)) != -1 && count != index) {
            ++count;
        }
        // If the string runs out of delimiters before that pair, one of the indexes is -1 and
        // the result is null.
        if (openIndex != -1 && closeIndex != -1 && count == index) {
            return text.substring(openIndex + 1, closeIndex);
        }
        return null;
    }

    public static String getLocalizedString(String name) {
        // Appending "_" plus the language also makes loadResource look under /rdm_locale, and
        // longer resources are cut at 10000 bytes.
        if (main.language.length() > 0) {
            name = new StringBuffer().append(name).append("_").append(main.language).toString();
        }
        final byte[] resource = loadResource(name, 10000);
        String text = "";
        if (resource != null) {
            if (main.language.length() > 0) {
                // Localized resources are UTF-16LE with a two-byte header
                final StringBuffer sb = new StringBuffer();
                int i = 2;
                while (i < resource.length) {
                    // An odd-length resource makes resource[i + 1] throw on the last byte, and
                    // that exception propagates to the caller.
                    sb.append((char)((0xFF & resource[i]) | (0xFF & resource[i + 1]) << 8));
                    i += 2;
                }
                text = sb.toString();
            }
            else {
                // Unlocalized bytes are decoded with the platform default charset; a missing
                // resource leaves text as "".
                text = new String(resource);
            }
        }
        return text;
    }

    /**
     * Reads "/r/<name>.c" from the archive, or "/rdm_locale/r/<name>.c" when the path contains "_"
     * followed by the language; with an empty language, that test matches any underscore in the
     * name. It returns an exact-size copy of at most maxLength bytes. It returns null when the
     * resource is missing, when nothing is read, or when any exception occurs.
     */
    public static byte[] loadResource(final String name, final int maxLength) {
        byte[] result = null;
        try {
            final String path = new StringBuffer().append("/r/").append(name).append(".c").toString();
            InputStream stream;
            if (path.indexOf(new StringBuffer().append("_").append(main.language).toString()) == -1) {
                stream = main.getInstance().getClass().getResourceAsStream(path);
            }
            else {
                stream = main.getInstance().getClass().getResourceAsStream(new StringBuffer().append("/rdm_locale").append(path).toString());
            }
            if (stream == null) {
                return null;
            }
            final byte[] buffer = new byte[maxLength];
            int read = 0;
            int total = 0;
            // The first read may fill the whole buffer, and later reads ask for at most 64 bytes
            // each, never past the end of buffer.
            while (read != -1 && total < maxLength) {
                if (total == 0) {
                    read = stream.read(buffer);
                }
                else {
                    read = stream.read(buffer, total, Math.min(64, maxLength - total));
                }
                if (read > 0) {
                    total += read;
                }
            }
            // An empty stream yields null rather than a zero-length array.
            int length;
            if (total > 0) {
                length = total;
            }
            else {
                length = -1;
            }
            if (length == -1) {
                result = null;
            }
            else {
                // Trims the buffer to the bytes actually read.
                final byte[] copy = new byte[length];
                System.arraycopy(buffer, 0, copy, 0, length);
                result = copy;
            }
            stream.close();
        }
        catch (Exception ex) {}
        return result;
    }

    /**
     * Returns null instead of throwing when the image is missing or cannot be decoded.
     */
    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Image n without rotation, sharing one cache with getCachedImage.
     */
    public static Image getImage(final int n) {
        return getCachedImage(n, 0);
    }

    /**
     * Loads "/r/<index>.png" on first use into one of 35 slots, so index must be 0..34. Style 0
     * keeps the image as it is, 1 rotates it 90 degrees, 2 rotates it 270 degrees, and any other
     * nonzero style rotates it 90 degrees. A call with a style other than the last one discards
     * every cached image. A missing image stays null and is loaded again on the next call.
     */
    public static Image getCachedImage(final int index, final int imageStyle) {
        if (imageCache == null || imageStyle != CommonUtils.imageStyle) {
            imageCache = new Image[35];
        }
        if (imageCache[index] == null) {
            imageCache[index] = loadImage(new StringBuffer().append("/r/").append(intToString(index)).append(".png").toString());
            if (imageStyle != 0 && imageCache[index] != null) {
                int transform;
                if (imageStyle == 1) {
                    transform = Sprite.TRANS_ROT90;
                }
                else if (imageStyle == 2) {
                    transform = Sprite.TRANS_ROT270;
                }
                else {
                    transform = Sprite.TRANS_ROT90;
                }
                imageCache[index] = Image.createImage(imageCache[index], 0, 0, imageCache[index].getWidth(), imageCache[index].getHeight(), transform);
            }
        }
        // Recorded after loading, so the next call can tell whether the cached images match the
        // style it asks for.
        CommonUtils.imageStyle = imageStyle;
        return imageCache[index];
    }

    /**
     * Along with setting the listener, resets the shared static fields so nothing left from the
     * previous screen carries over.
     */
    public static void attachListener(final Displayable d, final CommandListener commandListener) {
        d.setCommandListener(commandListener);
        CommonUtils.dirty = false;
        CommonUtils.selectedIndex = 0;
        CommonUtils.currentScreen = null;
    }

    // Decodes "\\" and "\\uXXXX" escapes from a byte range
    public static String unescapeString(final byte[] bytes, final int offset, final int length) {
        final StringBuffer sb = new StringBuffer(length);
        boolean literal = true;
        for (int i = 0; i < length; ++i) {
            char c = (char)bytes[i + offset];
            if (!literal && c == 'u' && i + 5 <= length) {
                c = (char)parseHexSafe(new String(bytes, i + offset + 1, 4));
                i += 4;
                literal = true;
            }
            // A pair of backslashes toggles literal twice and keeps one backslash; a lone backslash
            // is dropped.
            if (c == '\\') {
                literal = (!literal);
            }
            if (literal) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeUnicode(final String text) {
        if (text == null) {
            return null;
        }
        final int length = text.length();
        final StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            if (ch > '\u007f') {
                String hex = Integer.toHexString(ch).toUpperCase();
                while (hex.length() < 4) {
                    hex = new StringBuffer().append('0').append(hex).toString();
                }
                sb.append(new StringBuffer().append("\\u").append(hex).toString());
            }
            else {
                if (ch == '\\') {
                    sb.append(ch);
                }
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Joins two tokens of a field string with '@'. When b is true these are tokens 4 and 5.
     * Otherwise they are token 0, cut before the first main.accountSeparator, and token 1. Missing
     * tokens come back empty, so the result can be just "@".
     */
    public static String buildEmailAddress(final String fields, final boolean b) {
        int tokenIndex;
        String token;
        if (b) {
            tokenIndex = 4;
            token = getToken(tokenIndex, fields);
        }
        else {
            tokenIndex = 0;
            token = getToken(tokenIndex, fields);
            final int index = token.indexOf(main.accountSeparator);
            String localPart = token;
            if (index != -1) {
                localPart = token.substring(0, index);
            }
            token = localPart;
        }
        return new StringBuffer().append(token).append('@').append(getToken(tokenIndex + 1, fields)).toString();
    }

    /**
     * Counts words separated by one or more spaces and skips the empty ones; the appended space
     * lets the last word end on a space. For "a  b c" and index 1, the space at 2 directly follows
     * the one at 1 and is skipped, and the space at 4 ends "b". An index past the last word gives
     * "".
     */
    public static String getWord(final String text, final int index) {
        final String padded = new StringBuffer().append(text).append(" ").toString();
        int previous = -1;
        int count = 0;
        int from = -1;
        int space;
        while ((space = padded.indexOf(" ", from + 1)) != -1) {
            if (previous + 1 != space) {
                if (count == index) {
                    return padded.substring(previous + 1, space);
                }
                ++count;
            }
            previous = space;
            from = space;
        }
        return "";
    }

    /**
     * Returns 1 when the FileConnection version property is longer than one character and the
     * class loads, otherwise -1, including when either lookup throws.
     */
    public static int hasFileConnection() {
        try {
            final String property = System.getProperty("microedition.io.file.FileConnection.version");
            if (property != null && property.length() > 1 && classExists("javax.microedition.io.file.FileConnection")) {
                return 1;
            }
        }
        catch (Exception ex) {}
        return -1;
    }

    /**
     * A ClassNotFoundException or any other Exception from Class.forName gives false.
     */
    public static boolean classExists(final String name) {
        try {
            Class.forName(name);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Below 100 the raw count is printed. Below 1048576, size / 100 is shown with one decimal as
     * Kb, so 1536 gives "1.5 Kb". Larger sizes use size / 102400, so 2097152 gives "2.0 Mb".
     */
    public static String formatSize(final int size) {
        String text;
        if (size < 100) {
            text = new StringBuffer().append(size).append(" Bytes").toString();
        }
        else if (size < 1048576) {
            String tenths = intToString(size / 100);
            // Padding to two digits leaves a digit before the decimal point: 150 gives "1", padded
            // to "01", shown as "0.1 Kb".
            if (tenths.length() == 1) {
                tenths = new StringBuffer().append("0").append(tenths).toString();
            }
            text = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(tenths.substring(0, tenths.length() - 1)).append(".").toString()).append(tenths.substring(tenths.length() - 1)).toString()).append(" ").toString()).append("Kb").toString();
        }
        else {
            String tenths = intToString(size / 102400);
            if (tenths.length() == 1) {
                tenths = new StringBuffer().append("0").append(tenths).toString();
            }
            text = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(tenths.substring(0, tenths.length() - 1)).append(".").toString()).append(tenths.substring(tenths.length() - 1)).toString()).append(" ").toString()).append("Mb").toString();
        }
        return text;
    }

    /**
     * Removes every occurrence of each char in chars: ("a-b c", "- ") gives "abc".
     */
    public static String removeChars(final String text, final String chars) {
        String result = text;
        for (int i = 0; i < chars.length(); i += 1) {
            result = replaceAll(result, chars.substring(i, i + 1), "");
        }
        return result;
    }

    /**
     * UTF-16LE with no header, two bytes per char: "A" gives 41 00.
     */
    public static byte[] stringToBytes(final String text) {
        final byte[] bytes = new byte[2 * text.length()];
        for (int i = 0; i < text.length(); ++i) {
            bytes[i * 2] = (byte)((text.charAt(i) & 0xFF));
            bytes[i * 2 + 1] = (byte)(text.charAt(i) >> 8);
        }
        return bytes;
    }

    /**
     * Reverses stringToBytes; an odd last byte is ignored.
     */
    public static String bytesToString(final byte[] bytes) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length / 2; ++i) {
            sb.append((char)((0xFF & bytes[i * 2]) | (0xFF & bytes[i * 2 + 1]) << 8));
        }
        return sb.toString();
    }

    /**
     * Keeps letters, the range '-' through ':' (which covers '-', '.', '/', the digits and ':'),
     * and '=', '?', '&' and '%'. Every other char becomes '%' plus its lowercase hex, padded to
     * two digits: space gives "%20" and tab gives "%09". Chars above 0xFF give more than two
     * digits.
     */
    public static String escapeUrlChars(final String text) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '-' && ch <= ':') || ch == '=' || ch == '?' || ch == '&' || ch == '%') {
                sb.append(ch);
            }
            else {
                sb.append(new StringBuffer().append('%').append((ch < '\u0010') ? "0" : "").append(toHex(ch)).toString());
            }
        }
        return sb.toString();
    }

    /**
     * Looks up "RR" plus the code and falls back to "RR-2" when only the key comes back. It then
     * puts the code in place of "[]" and the support address in place of "<>".
     */
    public static String getSupportMessage(final int code) {
        String message = main.strings.getStringOrDefault(new StringBuffer().append("RR").append(code).toString());
        // getText returns its key when no text exists, so a missing "RR"+code falls back to "RR-2".
        if (message.equals(new StringBuffer().append("RR").append(code).toString())) {
            message = main.strings.getStringOrDefault("RR-2");
        }
        return replaceAll(replaceAll(message, "[]", intToString(code)), "<>", "support@helpdesk.example");
    }

    /**
     * Any index outside the table, negative ones included, returns entry 0.
     */
    public static String getMessage(final int n) {
        if (n >= 0 && n < CommonUtils.messages.length) {
            return CommonUtils.messages[n];
        }
        return CommonUtils.messages[0];
    }

    /**
     * Reads only the first field of a prefixWithLength string, so "3 abc2 xy" gives "abc". A
     * missing space, an unparsable length or a value running past the end gives "".
     */
    public static String getPrefixedFirst(final String field) {
        final int index = field.indexOf(" ");
        if (index != -1 && index <= field.length()) {
            final int length = parseHexSafe(field.substring(0, index));
            if (length >= 0 && index + 1 + length <= field.length()) {
                return field.substring(index + 1, index + 1 + length);
            }
        }
        return "";
    }

    /**
     * Returns what follows the first field, so "3 abc2 xy" gives "2 xy"; with getPrefixedFirst
     * this walks a field string one field at a time.
     */
    public static String getPrefixedRest(final String field) {
        final int index = field.indexOf(" ");
        if (index != -1 && index <= field.length()) {
            final int length = parseHexSafe(field.substring(0, index));
            if (index + 1 + length <= field.length()) {
                return field.substring(index + 1 + length);
            }
        }
        return "";
    }

    /**
     * lineEndingType 3 gives LF, 2 gives CR, and any other value gives CRLF.
     */
    public static String getLineSeparator() {
        if (main.lineEndingType == 3) {
            return "\n";
        }
        if (main.lineEndingType == 2) {
            return "\r";
        }
        return "\r\n";
    }

    /**
     * Encodes the bytes of text in the platform default charset. Letters, digits and ". - * _ / ~"
     * stay, a space becomes '+', and every other byte becomes '%' plus two uppercase hex digits. A
     * byte such as 0xC3 sign-extends to char 0xFFC3; / 16 % 16 and % 16 keep only its low byte,
     * giving "%C3". Null input returns null, and any Throwable returns text unchanged.
     */
    public static String urlEncode(final String text) {
        if (text == null) {
            return null;
        }
        try {
            final byte[] bytes = text.getBytes();
            final StringBuffer sb = new StringBuffer(text.length() * 2);
            for (int i = 0; i < bytes.length; ++i) {
                final char ch = (char)bytes[i];
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == '*' || ch == '_' || ch == '/' || ch == '~') {
                    sb.append(ch);
                }
                else if (ch == ' ') {
                    sb.append('+');
                }
                else {
                    sb.append('%');
                    sb.append(Integer.toHexString(ch / '\u0010' % 16).toUpperCase());
                    sb.append(Integer.toHexString(ch % '\u0010').toUpperCase());
                }
            }
            return sb.toString();
        }
        catch (Throwable t) {
            return text;
        }
    }

    public static boolean isVersionSupported(final String installed, final String required) {
        final String installedParts = new StringBuffer().append(installed).append(".").toString();
        final String requiredParts = new StringBuffer().append(required).append(".").toString();
        // The installed version needs at least two dot-separated parts; the trailing "." added
        // above makes "2.1" parse too. isVersionAtLeast then asks whether it reaches the required one.
        final int firstDot = installedParts.indexOf('.');
        final int secondDot = installedParts.indexOf('.', firstDot + 1);
        if (firstDot == -1 || secondDot == -1) {
            return false;
        }
        return isVersionAtLeast(requiredParts, parseIntSafe(installedParts.substring(0, firstDot)), parseIntSafe(installedParts.substring(firstDot + 1, secondDot)));
    }

    /**
     * required must end with a dot so its minor part is closed, as isVersionSupported arranges;
     * only the major and minor parts are compared. Installed 2.1 against "1.5." passes on the
     * major part, and 1.4 against "1.5." fails on the minor part. A part that does not parse
     * counts as -1.
     */
    public static boolean isVersionAtLeast(final String required, final int major, final int minor) {
        final int firstDot = required.indexOf('.');
        final int secondDot = required.indexOf('.', firstDot + 1);
        if (firstDot == -1 || secondDot == -1) {
            return false;
        }
        final int requiredMajor = parseIntSafe(required.substring(0, firstDot));
        final int requiredMinor = parseIntSafe(required.substring(firstDot + 1, secondDot));
        return major > requiredMajor || (major >= requiredMajor && minor >= requiredMinor);
    }

    static {
        // Entry 0 doubles as the fallback that getMessage returns for an out-of-range index.
        messages = new String[] { "Registration Key", "Digest", "Error Code", "Notice", "Commercial", "Incopmlet data", "Time of trial has expired" };
    }
}
