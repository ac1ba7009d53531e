import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class CommonUtils {
    private static int imageStyle = 0;
    private static Image[] imageCache = null;

    public static int selectedIndex = 0;
    public static Displayable currentScreen = null;
    public static boolean dirty = false;
    private static final String[] messages;

    public static void logException(final String str, final Object obj, final Exception exception) {
        String str2 = "null";
        if (obj != null) {
            str2 = obj.getClass().getName();
        }
        String stringBuffer = new StringBuffer().append(str).append(":").append(str2).append(":").toString();
        if (exception != null) {
            stringBuffer = new StringBuffer().append(stringBuffer).append(exception.getMessage()).append(":").append(exception.toString()).toString();
        }
        main.getInstance();
        // The new text is added to setting "E" with "_" after it, so the entries pile up across
        // calls.
        if (main.settings != null) {
            main.getInstance().settings.setValue("E", new StringBuffer().append(main.getInstance().settings.getValue("E")).append(stringBuffer).append("_").toString());
        }
        // Calls tagged "aa" are recorded without showing an alert.
        if (!str.equals("aa")) {
            main.getInstance();
            main.showAlert(main.db, new StringBuffer().append("Crash ").append(stringBuffer).toString(), null);
        }
        System.out.println(stringBuffer);
        if (main.getInstance().logEntries != null) {
            main.getInstance().logEntries.addElement(new LogEntry(2, stringBuffer));
        }
    }

    public static void logMessage(final String str) {
        System.out.println(str);
        // logEntries must not be null here, unlike in logException.
        main.getInstance().logEntries.addElement(new LogEntry(2, str));
    }

    public static void printLine(final String str) {
        System.out.println(str);
    }

    public static int parseIntSafe(final String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static int parseHexSafe(final String s) {
        try {
            return Integer.parseInt(s, 16);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static String intToString(final int i) {
        return Integer.toString(i);
    }

    public static String padTwoDigits(final int i) {
        if (i < 10) {
            return new StringBuffer().append("0").append(intToString(i)).toString();
        }
        return intToString(i);
    }

    public static String toHex(final int i) {
        return Integer.toHexString(i);
    }

    public static String prefixWithLength(final String s, final String s2) {
        return new StringBuffer().append(s2).append(toHex(s.length())).append(" ").append(s).toString();
    }

    // Fields are stored as "<hex length> <value>" one after another
    public static String getToken(final int n, final String s) {
        try {
            int n2 = 0;
            int n3 = 0;
            int n4;
            // Each pass reads the hex length before a space and jumps past that many characters
            // plus the space, so "3 abc2 hi" holds "abc" at index 0 and "hi" at index 1.
            while ((n4 = s.indexOf(" ", n2)) != -1) {
                // A malformed length makes parseHexSafe return -1, and the substring calls that
                // follow then throw into the catch, so bad input yields "".
                n2 = n4 + parseHexSafe(s.substring(n2, n4)) + 1;
                if (n3 == n) {
                    return s.substring(n4 + 1, n2);
                }
                ++n3;
            }
        } catch (Exception ex) {}
        return "";
    }

    public static String formatTime(final int n) {
        final Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        instance.setTime(new Date(1000L * n));
        // Calendar field 11 is HOUR_OF_DAY, a 24-hour clock; fields 1, 2, 5 and 12 are year,
        // zero-based month, day and minute.
        return new StringBuffer().append(intToString(instance.get(1))).append(".").append(padTwoDigits(1 + instance.get(2))).append(".").append(padTwoDigits(instance.get(5))).append(" ").append(padTwoDigits(instance.get(11))).append(":").append(padTwoDigits(instance.get(12))).toString();
    }

    public static byte[] longToBytesLE(final long n) {
        final byte[] array = new byte[4];
        // Little-endian: the low byte goes first, so 0x01020304 gives {04, 03, 02, 01}.
        array[0] = (byte)(int)n;
        array[1] = (byte)(int)(n >>> 8);
        array[2] = (byte)(int)(n >>> 16);
        array[3] = (byte)(int)(n >>> 24);
        return array;
    }

    public static byte[] longToBytesBE(final long n) {
        final byte[] array = new byte[4];
        // Big-endian: 0x01020304 gives {01, 02, 03, 04}.
        array[3] = (byte)n;
        array[2] = (byte)(n >>> 8);
        array[1] = (byte)(n >>> 16);
        array[0] = (byte)(n >>> 24);
        return array;
    }

    public static long bytesToLong(final byte[] array, final int n) {
        // Reads four bytes at offset n in little-endian order, which reverses longToBytesLE; the
        // result stays in 0..4294967295.
        return (long)(0xFF & array[n + 3]) << 24 | (0xFF & array[n + 2]) << 16 | (0xFF & array[n + 1]) << 8 | 0xFF & array[n];
    }

    public static String intToHexBytes(final int n) {
        // The result is the low byte then the high byte, each as two hex digits, so 0x1234 gives
        // "3412".
        final int n2 = n / 256;
        String str;
        if ((n - (n2 << 8) & 0xFF) < 16) {
            str = new StringBuffer().append("0").append("").toString();
        } else {
            str = "";
        }
        String str2;
        if ((n2 & 0xFF) < 16) {
            str2 = new StringBuffer().append(str).append(Long.toString(n - (n2 << 8) & 0xFF, 16)).append("0").toString();
        } else {
            str2 = new StringBuffer().append(str).append(Long.toString(n - (n2 << 8) & 0xFF, 16)).toString();
        }
        return new StringBuffer().append(str2).append(Long.toString(n2 & 0xFF, 16)).toString();
    }

    public static String bytesToHex(final byte[] array) {
        // Each byte is followed by a space, so the result is three characters per byte and ends in
        // a space.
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

    public static byte[] hexToBytes(final String s) {
        // An odd trailing character is ignored, and bytes after the first bad pair are left as
        // zero.
        final int n = s.length() / 2;
        final byte[] array = new byte[n];
        try {
            for (int i = 0; i < n; ++i) {
                array[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (Exception ex) {}
        return array;
    }

    public static boolean regionEquals(final byte[] array, final byte[] array2, final int n, final int n2) {
        // array must match the n2 bytes of array2 that start at offset n, and its length must
        // equal n2.
        if (array.length != n2 || n + n2 > array2.length) {
            return false;
        }
        int n3;
        for (n3 = 0; n3 < array.length && array[n3] == array2[n3 + n]; ++n3) {}
        return n3 >= array.length;
    }

    public static String replaceAll(final String s, final String s2, final String s3) {
        if (s2 != null && s2.length() != 0) {
            int i = 0;
            String s4 = "";
            int index;
            // An empty pattern returns s unchanged, since searching for "" would never move
            // forward.
            while (i < s.length() && (index = s.indexOf(s2, i)) != -1) {
                s4 = new StringBuffer().append(new StringBuffer().append(s4).append(s.substring(i, index)).toString()).append(s3).toString();
                i = index + s2.length();
            }
            if (i < s.length()) {
                s4 = new StringBuffer().append(s4).append(s.substring(i, s.length())).toString();
            }
            return s4;
        }
        return s;
    }

    // Returns the text of the n-th section enclosed by c and c2, or null
    public static String substringBetween(final String s, final int n, final char c, final char c2) {
        int indexOf = 0;
        int count = 0;
        int indexOf2;
        // The count check comes last, so when count reaches n both indexes still mark the n-th
        // pair and the loop ends without moving past it.
        while ((indexOf2 = s.indexOf(c, indexOf)) != -1 && (indexOf = s.indexOf(c2, indexOf2 + 1)) != -1 && count != n) {
            ++count;
        }
        // If the string runs out of delimiters before the n-th pair, one of the indexes is -1 and
        // the result is null.
        if (indexOf2 != -1 && indexOf != -1 && count == n) {
            return s.substring(indexOf2 + 1, indexOf);
        }
        return null;
    }

    public static String getLocalizedString(String s) {
        if (main.language.length() > 0) {
            s = new StringBuffer().append(s).append("_").append(main.language).toString();
        }
        final byte[] resource = loadResource(s, 10000);
        String s2 = "";
        if (resource != null) {
            if (main.language.length() > 0) {
                // Localized resources are UTF-16LE with a two-byte header
                final StringBuffer sb = new StringBuffer();
                int n = 2;
                while (n < resource.length) {
                    // An odd-length resource makes resource[n + 1] throw on the last byte, and
                    // that exception propagates to the caller.
                    sb.append((char)((0xFF & resource[n]) | (0xFF & resource[n + 1]) << 8));
                    n += 2;
                }
                s2 = sb.toString();
            }
            else {
                s2 = new String(resource);
            }
        }
        return s2;
    }

    public static byte[] loadResource(final String str, final int n) {
        byte[] array = null;
        try {
            final String stringBuffer = new StringBuffer().append("/r/").append(str).append(".c").toString();
            InputStream resourceAsStream;
            if (stringBuffer.indexOf(new StringBuffer().append("_").append(main.language).toString()) == -1) {
                resourceAsStream = main.getInstance().getClass().getResourceAsStream(stringBuffer);
            }
            else {
                resourceAsStream = main.getInstance().getClass().getResourceAsStream(new StringBuffer().append("/rdm_locale").append(stringBuffer).toString());
            }
            if (resourceAsStream == null) {
                return null;
            }
            final byte[] b = new byte[n];
            int i = 0;
            int n2 = 0;
            // The first read may fill the whole buffer, and later reads ask for at most 64 bytes
            // each, never past the end of b.
            while (i != -1 && n2 < n) {
                if (n2 == 0) {
                    i = resourceAsStream.read(b);
                }
                else {
                    i = resourceAsStream.read(b, n2, Math.min(64, n - n2));
                }
                if (i > 0) {
                    n2 += i;
                }
            }
            final int n3 = -1;
            int n4;
            if (n2 > 0) {
                n4 = n2;
            }
            else {
                n4 = n3;
            }
            // An empty or unreadable stream gives null, not a zero-length array.
            if (n4 == -1) {
                array = null;
            }
            else {
                final byte[] array2 = new byte[n4];
                System.arraycopy(b, 0, array2, 0, n4);
                array = array2;
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {}
        return array;
    }

    public static Image loadImage(final String str) {
        try {
            return Image.createImage(str);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static Image getImage(final int n) {
        return getCachedImage(n, 0);
    }

    public static Image getCachedImage(final int n, final int imageStyle) {
        // A change of style throws away every cached image, because the cache holds only images of
        // one style.
        if (imageCache == null || imageStyle != CommonUtils.imageStyle) {
            imageCache = new Image[35];
        }
        if (imageCache[n] == null) {
            imageCache[n] = loadImage(new StringBuffer().append("/r/").append(intToString(n)).append(".png").toString());
            if (imageStyle != 0 && imageCache[n] != null) {
                int n2;
                if (imageStyle == 1) {
                    n2 = 5;
                }
                else if (imageStyle == 2) {
                    n2 = 6;
                }
                else {
                    n2 = 5;
                }
                // The last argument is the MIDP Sprite transform: 5 is TRANS_ROT90 and 6 is
                // TRANS_ROT270.
                imageCache[n] = Image.createImage(imageCache[n], 0, 0, imageCache[n].getWidth(), imageCache[n].getHeight(), n2);
            }
        }
        CommonUtils.imageStyle = imageStyle;
        return imageCache[n];
    }

    public static void attachListener(final Displayable d, final CommandListener commandListener) {
        d.setCommandListener(commandListener);
        CommonUtils.dirty = false;
        CommonUtils.selectedIndex = 0;
        CommonUtils.currentScreen = null;
    }

    // Decodes "\\" and "\\uXXXX" escapes from a byte range
    public static String unescapeString(final byte[] array, final int n, final int n2) {
        final StringBuffer sb = new StringBuffer(n2);
        boolean b = true;
        for (int i = 0; i < n2; ++i) {
            char c = (char)array[i + n];
            if (!b && c == 'u' && i + 5 <= n2) {
                c = (char)parseHexSafe(new String(array, i + n + 1, 4));
                i += 4;
                b = true;
            }
            // A pair of backslashes toggles b twice and keeps one backslash; a lone backslash is
            // dropped.
            if (c == '\\') {
                b = (!b);
            }
            if (b) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeUnicode(final String s) {
        if (s == null) {
            return null;
        }
        final int length = s.length();
        final StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            if (char1 > '\u007f') {
                String upperCase = Integer.toHexString(char1).toUpperCase();
                while (upperCase.length() < 4) {
                    upperCase = new StringBuffer().append('0').append(upperCase).toString();
                }
                sb.append(new StringBuffer().append("\\u").append(upperCase).toString());
            }
            else {
                if (char1 == '\\') {
                    sb.append(char1);
                }
                sb.append(char1);
            }
        }
        return sb.toString();
    }

    public static String buildEmailAddress(final String s, final boolean b) {
        final String s2 = "";
        int n;
        String token;
        // In the first form the local part is at token 4, in the second it is at token 0 with
        // anything from accountSeparator on removed; the domain is the next token in both cases.
        if (b) {
            n = 4;
            token = getToken(n, s);
        }
        else {
            n = 0;
            token = getToken(n, s);
            final int index = token.indexOf(main.accountSeparator);
            String substring = token;
            if (index != -1) {
                substring = token.substring(0, index);
            }
            token = substring;
        }
        return new StringBuffer().append(token).append('@').append(getToken(n + 1, s)).toString();
    }

    public static String getWord(final String s, final int n) {
        final String s2 = "";
        final String string = new StringBuffer().append(s).append(" ").toString();
        int n2 = -1;
        int n3 = 0;
        int n4 = -1;
        int n5;
        // Spaces that follow each other are skipped, so "a  b" has word 1 = "b"; a word index past
        // the end gives "".
        while ((n5 = string.indexOf(" ", n4 + 1)) != -1) {
            if (n2 + 1 != n5) {
                if (n3 == n) {
                    return string.substring(n2 + 1, n5);
                }
                ++n3;
            }
            n2 = n5;
            n4 = n5;
        }
        return s2;
    }

    public static int hasFileConnection() {
        try {
            final String property = System.getProperty("microedition.io.file.FileConnection.version");
            // Needs both a non-trivial version property and a loadable class; returns 1 or -1, not
            // a boolean.
            if (property != null && property.length() > 1 && classExists("javax.microedition.io.file.FileConnection")) {
                return 1;
            }
        }
        catch (Exception ex) {}
        return -1;
    }

    public static boolean classExists(final String name) {
        try {
            Class.forName(name);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static String formatSize(final int n) {
        final String s = "Kb";
        final String s2 = "Mb";
        String stringBuffer;
        if (n < 100) {
            stringBuffer = new StringBuffer().append(n).append(" Bytes").toString();
        }
        else if (n < 1048576) {
            // The number is shown in tenths of 100 bytes, so 1536 gives "1.5 Kb" and 150 gives
            // "0.1 Kb".
            String intToString = intToString(n / 100);
            if (intToString.length() == 1) {
                intToString = new StringBuffer().append("0").append(intToString).toString();
            }
            stringBuffer = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(intToString.substring(0, intToString.length() - 1)).append(".").toString()).append(intToString.substring(intToString.length() - 1)).toString()).append(" ").toString()).append(s).toString();
        }
        else {
            // 102400 is a tenth of a megabyte, so 2097152 gives "2.0 Mb".
            String intToString2 = intToString(n / 102400);
            if (intToString2.length() == 1) {
                intToString2 = new StringBuffer().append("0").append(intToString2).toString();
            }
            stringBuffer = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(intToString2.substring(0, intToString2.length() - 1)).append(".").toString()).append(intToString2.substring(intToString2.length() - 1)).toString()).append(" ").toString()).append(s2).toString();
        }
        return stringBuffer;
    }

    public static String removeChars(final String s, final String s2) {
        String replaceAll = s;
        for (int i = 0; i < s2.length(); i += 1) {
            replaceAll = replaceAll(replaceAll, s2.substring(i, i + 1), "");
        }
        return replaceAll;
    }

    public static byte[] stringToBytes(final String s) {
        final byte[] array = new byte[2 * s.length()];
        for (int i = 0; i < s.length(); ++i) {
            // Every char takes two bytes, low byte first, the same layout bytesToString and
            // getLocalizedString read.
            array[i * 2] = (byte)((s.charAt(i) & 0xFF));
            array[i * 2 + 1] = (byte)(s.charAt(i) >> 8);
        }
        return array;
    }

    public static String bytesToString(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        // An odd trailing byte is ignored.
        for (int i = 0; i < array.length / 2; ++i) {
            sb.append((char)((0xFF & array[i * 2]) | (0xFF & array[i * 2 + 1]) << 8));
        }
        return sb.toString();
    }

    public static String escapeUrlChars(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            // The range '-' to ':' covers - . / 0-9 and :, so those pass through unchanged.
            if ((char1 >= 'a' && char1 <= 'z') || (char1 >= 'A' && char1 <= 'Z') || (char1 >= '-' && char1 <= ':') || char1 == '=' || char1 == '?' || char1 == '&' || char1 == '%') {
                sb.append(char1);
            }
            else {
                // Chars above 0xFF produce more than two hex digits after the '%'.
                sb.append(new StringBuffer().append('%').append((char1 < '\u0010') ? "0" : "").append(toHex(char1)).toString());
            }
        }
        return sb.toString();
    }

    public static String getSupportMessage(final int n) {
        String s = main.strings.getStringOrDefault(new StringBuffer().append("RR").append(n).toString());
        // getText returns its key when no text exists, so a missing "RR"+n falls back to "RR-2".
        if (s.equals(new StringBuffer().append("RR").append(n).toString())) {
            s = main.strings.getStringOrDefault("RR-2");
        }
        return replaceAll(replaceAll(s, "[]", intToString(n)), "<>", "support@helpdesk.example");
    }

    public static String getMessage(final int n) {
        // Any out-of-range index gets the first message.
        if (n >= 0 && n < CommonUtils.messages.length) {
            return CommonUtils.messages[n];
        }
        return CommonUtils.messages[0];
    }

    /**
     * The prefixed field is "<hex length> <value>"; "3 abcde" gives "abc" here and "de" from
     * getPrefixedRest.
     */
    public static String getPrefixedFirst(final String s) {
        final String s2 = "";
        final int index = s.indexOf(" ");
        if (index != -1 && index <= s.length()) {
            final int n = parseHexSafe(s.substring(0, index));
            if (n >= 0 && index + 1 + n <= s.length()) {
                return s.substring(index + 1, index + 1 + n);
            }
        }
        return s2;
    }

    public static String getPrefixedRest(final String s) {
        final String s2 = "";
        final int index = s.indexOf(" ");
        if (index != -1 && index <= s.length()) {
            final int n = parseHexSafe(s.substring(0, index));
            if (index + 1 + n <= s.length()) {
                return s.substring(index + 1 + n);
            }
        }
        return s2;
    }

    public static String getLineSeparator() {
        // 3 means LF and 2 means CR; any other value gives CRLF.
        if (main.lineEndingType == 3) {
            return "\n";
        }
        if (main.lineEndingType == 2) {
            return "\r";
        }
        return "\r\n";
    }

    public static String urlEncode(final String s) {
        if (s == null) {
            return null;
        }
        try {
            final byte[] bytes = s.getBytes();
            final StringBuffer sb = new StringBuffer(s.length() * 2);
            for (int i = 0; i < bytes.length; ++i) {
                // Bytes above 0x7F are negative, so ch becomes a large char; dividing by 16 and
                // taking % 16 still gives two hex digits, and for 0xC3 this works out to "%C3".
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
            return s;
        }
    }

    public static boolean isVersionSupported(final String str, final String str2) {
        final String string = new StringBuffer().append(str).append(".").toString();
        final String string2 = new StringBuffer().append(str2).append(".").toString();
        // The installed version needs at least two dot-separated parts; the trailing "." added
        // above makes "2.1" parse too. isVersionAtLeast then asks whether it reaches the required one.
        final int index = string.indexOf('.');
        final int index2 = string.indexOf('.', index + 1);
        if (index == -1 || index2 == -1) {
            return false;
        }
        return isVersionAtLeast(string2, parseIntSafe(string.substring(0, index)), parseIntSafe(string.substring(index + 1, index2)));
    }

    public static boolean isVersionAtLeast(final String s, final int n, final int n2) {
        final int index = s.indexOf('.');
        final int index2 = s.indexOf('.', index + 1);
        if (index == -1 || index2 == -1) {
            return false;
        }
        final int intSafe = parseIntSafe(s.substring(0, index));
        final int intSafe2 = parseIntSafe(s.substring(index + 1, index2));
        // A higher major number always passes; the minor number is compared only when the major
        // numbers are equal.
        return n > intSafe || (n >= intSafe && n2 >= intSafe2);
    }

    static {
        messages = new String[] { "Registration Key", "Digest", "Error Code", "Notice", "Commercial", "Incopmlet data", "Time of trial has expired" };
    }
}
