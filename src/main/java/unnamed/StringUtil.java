package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;
import java.util.*;

import cn.uc.application.app.WebClient;

/**
 * Static helpers: font ids and text measuring, bit flags, strings and URLs, byte fields,
 * images, closing streams and the fling speed of a drag.
 *
 * A font id is a byte: bits 0-2 the lcdui style (bold 1, italic 2, underlined 4), bits 3-4 the
 * size (0 small, 1 medium, 2 large), bits 5-6 the face (0 system, 1 monospace, 2
 * proportional). Id 0 is the small plain system font; a negative id stands for
 * BrowserScreen.defaultFont.
 */
public class StringUtil {
    /** The image a loader hands out for "no image yet" (a 1 by 1 blank). */
    public static Image placeholder;

    /** Fling speed of the last drag in px/s; the sign is the finger's direction. */
    public static int velocityX;

    public static int velocityY;

    private static final Font[] fonts = new Font[128];

    private static boolean offline;

    /** Strings handed out as numbers by encodeValue (read back with decodeValue). */
    private static final Vector encodedValues = new Vector();

    /** Recent pointer samples for the fling speed: x, y, time. */
    private static final long[][] samples = new long[8][3];

    private static int sampleCount;

    /** fitChars: the last place where nothing was fitted, so a second try there must progress. */
    private static char[] deferredChars;

    private static int deferredFrom = -1;

    public static void init() {
        if (placeholder == null) {
            placeholder = Image.createImage(1, 1);
        }
        reset();
    }

    public static void setOfflineMode(boolean on) {
        offline = on;
    }

    public static boolean isOffline() {
        return offline;
    }

    /** True when the application property named key is "true", "yes", "on" or "1". */
    public static boolean isFlagSet(Object key) {
        if (key == null) {
            return false;
        }
        String value = null;
        MIDlet midlet = WebClient.instance;
        try {
            if (midlet != null) {
                value = midlet.getAppProperty(key.toString());
            }
            if (value == null) {
                value = System.getProperty(key.toString());
            }
        } catch (Exception e) {
        }
        if (value == null) {
            return false;
        }
        value = value.trim().toLowerCase();
        return value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1");
    }

    /** A flag checked once at start (the update flag): read as isFlagSet. */
    public static boolean checkFlag(Object key) {
        return isFlagSet(key);
    }

    // ---- fonts ----

    /** The font id of a style and size given with the lcdui constants (STYLE_*, SIZE_*). */
    public static byte makeFont(int style, int size) {
        return makeFont(Font.FACE_SYSTEM, style, size);
    }

    public static byte makeFont(int face, int style, int size) {
        int sizeCode = size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 2 : 1;
        int faceCode = face == Font.FACE_MONOSPACE ? 1 : face == Font.FACE_PROPORTIONAL ? 2 : 0;
        return (byte) ((style & 7) | sizeCode << 3 | faceCode << 5);
    }

    /** As makeFont(style, size). */
    public static byte getFont(int style, int size) {
        return makeFont(style, size);
    }

    /** The lcdui Font of a font id. */
    public static Object toFont(byte id) {
        return font(id);
    }

    static Font font(int id) {
        if (id < 0) {
            id = BrowserScreen.defaultFont >= 0 ? BrowserScreen.defaultFont : 8;
        }
        id &= 127;
        Font f = fonts[id];
        if (f == null) {
            int sizeCode = (id >> 3) & 3;
            int faceCode = (id >> 5) & 3;
            f = Font.getFont(faceCode == 1 ? Font.FACE_MONOSPACE : faceCode == 2 ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM,
                    id & 7, sizeCode == 0 ? Font.SIZE_SMALL : sizeCode == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
            fonts[id] = f;
        }
        return f;
    }

    /** Pixel height of a font id. */
    public static int fontHeight(int id) {
        return font(id).getHeight();
    }

    /**
     * The font id of an lcdui Font. ListMenu hands the result on to stringWidth and lineHeight,
     * which take font ids.
     */
    public static int fontHeight(Font f) {
        if (f == null) {
            return 0;
        }
        return makeFont(f.getFace(), f.getStyle(), f.getSize());
    }

    /** Height of one text line in a font id. */
    public static int lineHeight(int id) {
        return font(id).getHeight();
    }

    /** Width of a string in a font id; null is 0 wide. */
    public static int stringWidth(int id, String s) {
        return s == null ? 0 : font(id).stringWidth(s);
    }

    public static int charWidth(int id, char c) {
        return font(id).charWidth(c);
    }

    public static int charsWidth(int id, char[] chars) {
        return chars == null ? 0 : font(id).charsWidth(chars, 0, chars.length);
    }

    public static int charsWidth(int id, char[] chars, int offset, int length) {
        return chars == null || length <= 0 ? 0 : font(id).charsWidth(chars, offset, length);
    }

    /** The width up to which a box's text counts toward its minimum width: eight 'M's. */
    public static int minWidth(int id) {
        return font(id).charWidth('M') * 8;
    }

    /**
     * Fits text from chars[from] into maxWidth for one line. Breaks after the last space that
     * fits (the space ends the line but is not counted in the width); a word that does not fit is moved to the next line (the call returns from), but a
     * second call at the same place cuts the word so a line always progresses. out[2] gets the
     * fitted width. Returns the new end offset, or -1 when nothing is left.
     */
    public static int fitChars(char[] chars, int from, int maxWidth, int id, int[] out) {
        if (chars == null || from >= chars.length) {
            return -1;
        }
        Font f = font(id);
        int width = 0;
        int end = from;
        while (end < chars.length) {
            int cw = f.charWidth(chars[end]);
            if (width + cw > maxWidth) {
                break;
            }
            width += cw;
            end++;
        }
        if (end < chars.length) {
            int space = -1;
            for (int i = end; i > from; i--) {
                if (chars[i] == ' ') {
                    space = i;
                    break;
                }
            }
            if (space > from) {
                // the line ends with the space; the space itself is not counted in the width
                width = f.charsWidth(chars, from, space - from);
                end = space + 1;
            } else if (chars != deferredChars || from != deferredFrom) {
                deferredChars = chars;
                deferredFrom = from;
                return from;
            } else {
                if (end == from) {
                    end = from + 1;
                }
                width = f.charsWidth(chars, from, end - from);
            }
        }
        deferredChars = null;
        deferredFrom = -1;
        if (out != null && out.length > 2) {
            out[2] = width;
        }
        return end;
    }

    /**
     * Splits chars[offset .. offset + length) into lines no wider than width, breaking after
     * spaces where it can and at '\n'. Each element is an int[] {start, length}.
     */
    public static Vector wrapLines(Font f, char[] chars, int offset, int length, int width) {
        Vector lines = new Vector();
        int end = offset + length;
        int start = offset;
        while (start < end) {
            int w = 0;
            int i = start;
            int lastSpace = -1;
            while (i < end && chars[i] != '\n') {
                int cw = f.charWidth(chars[i]);
                if (w + cw > width && i > start) {
                    break;
                }
                if (chars[i] == ' ') {
                    lastSpace = i;
                }
                w += cw;
                i++;
            }
            int lineEnd = i;
            int next = i;
            if (i < end && (chars[i] == '\n' || chars[i] == ' ')) {
                next = i + 1;
            } else if (i < end && lastSpace >= start) {
                lineEnd = lastSpace;
                next = lastSpace + 1;
            }
            lines.addElement(new int[] {start, lineEnd - start});
            start = next;
        }
        return lines;
    }

    /** Lines of text wrapped to width in a font id (keep is unused and may be null); never empty. */
    public static Object[] wrapText(String text, int width, Object keep, byte id) {
        if (text == null || text.length() == 0) {
            return new String[] {""};
        }
        char[] chars = text.toCharArray();
        Vector lines = wrapLines(font(id), chars, 0, chars.length, width);
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            int[] line = (int[]) lines.elementAt(i);
            result[i] = new String(chars, line[0], line[1]);
        }
        return result;
    }

    /**
     * The text as it fits in width: unchanged when it fits, else cut and ended with ellipsis
     * (or cut alone when not even the ellipsis fits).
     */
    public static String ellipsize(Font f, String s, int width, String ellipsis) {
        if (s == null || f.stringWidth(s) <= width) {
            return s;
        }
        if (ellipsis == null) {
            ellipsis = "";
        }
        int room = width - f.stringWidth(ellipsis);
        if (room < 0) {
            room = width;
            ellipsis = "";
        }
        // the longest prefix no wider than room (prefix widths only grow with the length)
        int n = 0;
        int tooLong = s.length() + 1;
        while (tooLong - n > 1) {
            int mid = (n + tooLong) >>> 1;
            if (f.substringWidth(s, 0, mid) <= room) {
                n = mid;
            } else {
                tooLong = mid;
            }
        }
        return s.substring(0, n) + ellipsis;
    }

    // ---- flags ----

    /** True when value has any bit of mask. */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int addFlag(int value, int mask) {
        return value | mask;
    }

    public static int removeFlag(int value, int mask) {
        return value & ~mask;
    }

    // ---- geometry ----

    /** True when (px, py) lies in the rectangle x, y, w, h. */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** True when the two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Copies the int[4] rectangles of src (as new arrays) onto the end of dst. */
    public static void copyRects(Vector src, Vector dst) {
        if (src == null || dst == null) {
            return;
        }
        for (int i = 0; i < src.size(); i++) {
            int[] r = (int[]) src.elementAt(i);
            int[] copy = new int[r.length];
            System.arraycopy(r, 0, copy, 0, r.length);
            dst.addElement(copy);
        }
    }

    /** cur + dir when that is an index of v; with wrap it goes round, else -1. */
    public static int nextIndex(Vector v, int cur, int dir, boolean wrap) {
        int size = v == null ? 0 : v.size();
        if (size == 0) {
            return -1;
        }
        int next = cur + dir;
        if (next >= 0 && next < size) {
            return next;
        }
        if (!wrap) {
            return -1;
        }
        next %= size;
        return next < 0 ? next + size : next;
    }

    /** The most pages kept in one tab's history. */
    public static int maxTabs() {
        return Platform.isLowMemory() ? 3 : 5;
    }

    /** Arrays: fill a short[] or int[] with one value. */
    public static void fill(Object array, int value) {
        if (array instanceof short[]) {
            short[] a = (short[]) array;
            for (int i = 0; i < a.length; i++) {
                a[i] = (short) value;
            }
        } else if (array instanceof int[]) {
            int[] a = (int[]) array;
            for (int i = 0; i < a.length; i++) {
                a[i] = value;
            }
        } else if (array instanceof byte[]) {
            byte[] a = (byte[]) array;
            for (int i = 0; i < a.length; i++) {
                a[i] = (byte) value;
            }
        }
    }

    // ---- drag speed ----

    /** Forgets the recorded pointer samples. */
    public static void reset() {
        sampleCount = 0;
    }

    /** Records a pointer position at time (ms); the last eight are kept. */
    public static void recordPoint(short x, short y, long time) {
        if (sampleCount == samples.length) {
            for (int i = 1; i < samples.length; i++) {
                long[] t = samples[i - 1];
                samples[i - 1] = samples[i];
                samples[i] = t;
            }
            sampleCount--;
        }
        samples[sampleCount][0] = x;
        samples[sampleCount][1] = y;
        samples[sampleCount][2] = time;
        sampleCount++;
    }

    /**
     * Sets velocityX/velocityY (px/s) from the samples of the last 150 ms before the newest;
     * slow moves (under 100 px/s) count as 0.
     */
    public static void update() {
        velocityX = 0;
        velocityY = 0;
        if (sampleCount < 2) {
            return;
        }
        long[] last = samples[sampleCount - 1];
        int first = sampleCount - 2;
        while (first > 0 && last[2] - samples[first - 1][2] <= 150) {
            first--;
        }
        long dt = last[2] - samples[first][2];
        if (dt <= 0 || dt > 150) {
            return;
        }
        int vx = (int) ((last[0] - samples[first][0]) * 1000 / dt);
        int vy = (int) ((last[1] - samples[first][1]) * 1000 / dt);
        velocityX = Math.abs(vx) < 100 ? 0 : vx;
        velocityY = Math.abs(vy) < 100 ? 0 : vy;
    }

    /** True when two pointer positions are within 8 px of each other on both axes (a tap). */
    public static boolean isNear(short x1, short y1, short x2, short y2) {
        return Math.abs(x1 - x2) <= 8 && Math.abs(y1 - y2) <= 8;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---- strings ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null, an empty String or an empty StringBuffer / Vector / array. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).length() == 0;
        }
        if (o instanceof StringBuffer) {
            return ((StringBuffer) o).length() == 0;
        }
        if (o instanceof Vector) {
            return ((Vector) o).isEmpty();
        }
        if (o instanceof Object[]) {
            return ((Object[]) o).length == 0;
        }
        return false;
    }

    public static boolean notEmpty(String s) {
        return s != null && s.length() != 0;
    }

    /** Equal strings, null equal to null. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Equal ignoring case, both non-null. */
    public static boolean sameText(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /** True when text starts with prefix, ignoring case; an empty prefix matches everything. */
    public static boolean matchesPrefix(String text, String prefix) {
        if (text == null) {
            return false;
        }
        if (prefix == null || prefix.length() == 0) {
            return true;
        }
        return text.length() >= prefix.length() && text.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    public static String concat(String a, String b) {
        return new StringBuffer(a == null ? "" : a).append(b == null ? "" : b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer(a == null ? "" : a).append(b == null ? "" : b).append(c == null ? "" : c).toString();
    }

    /** The pattern with its first "%s" replaced by arg; without one, arg is appended. */
    public static String format(String pattern, String arg) {
        if (pattern == null) {
            return arg;
        }
        if (arg == null) {
            arg = "";
        }
        int at = pattern.indexOf("%s");
        if (at < 0) {
            return pattern + arg;
        }
        return pattern.substring(0, at) + arg + pattern.substring(at + 2);
    }

    /** Trimmed, with runs of white space (and control characters) made one space; null stays null. */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                space = sb.length() > 0;
            } else {
                if (space) {
                    sb.append(' ');
                    space = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The integer in s (trimmed); 0 when there is none. */
    public static int toInt(String s) {
        return toInt(s, 0);
    }

    /** The integer in s (trimmed); fallback when there is none. */
    public static int toInt(String s, int fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Splits at every separator, keeping empty fields ("a||b" gives three). Null gives none. */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int at;
        while (separator != null && separator.length() > 0 && (at = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** A copy of the array with the new length (cut, or padded with nulls). */
    public static String[] resize(String[] array, int length) {
        String[] result = new String[length];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, Math.min(length, array.length));
        }
        return result;
    }

    /** The index of token in a list separated by ',', ';', '|' or spaces, ignoring case; -1 if absent. */
    public static int indexOfToken(String list, String token, int from) {
        if (list == null || token == null) {
            return -1;
        }
        String l = list.toLowerCase();
        String t = token.toLowerCase();
        int at = l.indexOf(t, from);
        while (at >= 0) {
            int end = at + t.length();
            if ((at == 0 || isTokenSeparator(l.charAt(at - 1))) && (end == l.length() || isTokenSeparator(l.charAt(end)))) {
                return at;
            }
            at = l.indexOf(t, at + 1);
        }
        return -1;
    }

    private static boolean isTokenSeparator(char c) {
        return c == ',' || c == ';' || c == '|' || c == ' ' || c == '.' || c == '*';
    }

    /** "512B", "1.5K", "2.0M" */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return tenths(bytes * 10 / 1024) + "K";
        }
        return tenths(bytes * 10 / (1024 * 1024)) + "M";
    }

    private static String tenths(long value) {
        return (value / 10) + "." + (value % 10);
    }

    /** "yyyy-mm-dd hh:mm" of a time in ms; style -1 (the only one used) is date and time. */
    public static String formatDate(int style, long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer(16);
        sb.append(c.get(Calendar.YEAR)).append('-');
        twoDigits(sb, c.get(Calendar.MONTH) + 1).append('-');
        twoDigits(sb, c.get(Calendar.DAY_OF_MONTH));
        if (style == -1) {
            sb.append(' ');
            twoDigits(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            twoDigits(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    private static StringBuffer twoDigits(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        return sb.append(n);
    }

    /** A system property, or null. */
    public static String systemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /** Hands a string out as a number; decodeValue gives it back. */
    public static synchronized int encodeValue(String s) {
        int at = encodedValues.indexOf(s);
        if (at < 0) {
            encodedValues.addElement(s);
            at = encodedValues.size() - 1;
        }
        return at;
    }

    public static synchronized String decodeValue(int n) {
        return n >= 0 && n < encodedValues.size() ? (String) encodedValues.elementAt(n) : null;
    }

    // ---- URLs ----

    /** Pages of the program itself ("ext:..."). */
    public static boolean isInternal(String url) {
        return url != null && url.regionMatches(true, 0, "ext:", 0, 4);
    }

    /** Pages not fetched from the network: the program's own and file: ones. */
    public static boolean isLocal(String url) {
        return isInternal(url) || url != null && url.regionMatches(true, 0, "file:", 0, 5);
    }

    /** A URL typed into the address bar that is loaded as it is: a local one. */
    public static boolean isSpecialUrl(String url) {
        return isLocal(url);
    }

    /** Bookmark addresses that cannot be edited: the program's own pages. */
    public static boolean isReadOnly(String url) {
        return isInternal(url);
    }

    /** True for text with a scheme ("http://x", "ext:bmk") or starting with "www.". */
    public static boolean isUrl(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        if (s.regionMatches(true, 0, "www.", 0, 4)) {
            return true;
        }
        return hasScheme(s) && s.indexOf(':') + 1 < s.length();
    }

    /**
     * Resolves a link against a base URL as a browser does: a link with a scheme stays; "//host"
     * takes the base's scheme; "/path" the base's host; "?q" the base's path; "#f" and "" the base
     * without its fragment; anything else is relative to the base's directory, with "." and ".."
     * segments removed and the link's own query and fragment kept.
     */
    public static String resolveUrl(Object base, String link) {
        if (link == null) {
            return base == null ? null : base.toString();
        }
        link = link.trim();
        if (base == null || hasScheme(link)) {
            return link;
        }
        String b = base.toString();
        int schemeEnd = b.indexOf("://");
        if (schemeEnd < 0) {
            return link;
        }
        if (link.startsWith("//")) {
            return b.substring(0, schemeEnd + 1) + link;
        }
        int hash = b.indexOf('#');
        String page = hash < 0 ? b : b.substring(0, hash);
        if (link.length() == 0 || link.charAt(0) == '#') {
            return page + link;
        }
        int pathStart = schemeEnd + 3;
        while (pathStart < page.length() && page.charAt(pathStart) != '/' && page.charAt(pathStart) != '?') {
            pathStart++;
        }
        int query = page.indexOf('?', pathStart);
        String root = page.substring(0, pathStart);
        String path = page.substring(pathStart, query < 0 ? page.length() : query);
        if (path.length() == 0) {
            path = "/";
        }
        if (link.charAt(0) == '?') {
            return root + path + link;
        }
        int cut = firstOf(link, "?#");
        if (cut < 0) {
            cut = link.length();
        }
        String merged;
        if (link.charAt(0) == '/') {
            merged = link.substring(0, cut);
        } else {
            merged = path.substring(0, path.lastIndexOf('/') + 1) + link.substring(0, cut);
        }
        return root + removeDots(merged) + link.substring(cut);
    }

    /** True when s starts with a scheme and its colon ("http:", "ext:"). */
    static boolean hasScheme(String s) {
        int colon = s.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
                return false;
            }
        }
        return true;
    }

    private static int firstOf(String s, String chars) {
        int best = -1;
        for (int i = 0; i < chars.length(); i++) {
            int at = s.indexOf(chars.charAt(i));
            if (at >= 0 && (best < 0 || at < best)) {
                best = at;
            }
        }
        return best;
    }

    private static String removeDots(String path) {
        int cut = firstOf(path, "?#");
        String tail = cut < 0 ? "" : path.substring(cut);
        String[] parts = split(cut < 0 ? path : path.substring(0, cut), "/");
        Vector out = new Vector();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            boolean last = i == parts.length - 1;
            if (p.equals(".")) {
                if (last) {
                    out.addElement("");
                }
            } else if (p.equals("..")) {
                if (!out.isEmpty()) {
                    out.removeElementAt(out.size() - 1);
                }
                if (last) {
                    out.addElement("");
                }
            } else {
                out.addElement(p);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < out.size(); i++) {
            sb.append('/').append((String) out.elementAt(i));
        }
        if (sb.length() == 0) {
            sb.append('/');
        }
        return sb.append(tail).toString();
    }

    // ---- bytes ----

    /** UTF-8 bytes of a string (null gives none). */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** The unsigned two-byte big-endian length stored at offset. */
    public static int readLength(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || offset + 1 >= bytes.length) {
            return 0;
        }
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    /** The string stored at offset as a two-byte length and UTF-8 bytes; "" when there is none. */
    public static String readString(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || offset + 1 >= bytes.length) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        decodeInto(bytes, offset + 2, readLength(bytes, offset), sb);
        return sb.toString();
    }

    /** Decodes length UTF-8 bytes from offset onto out; a stray byte is taken as Latin-1. */
    public static void decodeInto(byte[] bytes, int offset, int length, StringBuffer out) {
        if (bytes == null || offset < 0) {
            return;
        }
        int end = Math.min(bytes.length, offset + length);
        int i = offset;
        while (i < end) {
            int b = bytes[i] & 0xFF;
            if (b < 0x80) {
                out.append((char) b);
                i++;
            } else if ((b & 0xE0) == 0xC0 && i + 1 < end && (bytes[i + 1] & 0xC0) == 0x80) {
                out.append((char) ((b & 0x1F) << 6 | bytes[i + 1] & 0x3F));
                i += 2;
            } else if ((b & 0xF0) == 0xE0 && i + 2 < end && (bytes[i + 1] & 0xC0) == 0x80 && (bytes[i + 2] & 0xC0) == 0x80) {
                out.append((char) ((b & 0x0F) << 12 | (bytes[i + 1] & 0x3F) << 6 | bytes[i + 2] & 0x3F));
                i += 3;
            } else {
                out.append((char) b);
                i++;
            }
        }
    }

    /** As decodeInto. */
    public static void appendText(byte[] bytes, int offset, int length, StringBuffer out) {
        decodeInto(bytes, offset, length, out);
    }

    static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Base64 decoding; characters outside the alphabet (line breaks, '=') are skipped. */
    public static byte[] decode(char[] chars) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(chars == null ? 0 : chars.length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; chars != null && i < chars.length; i++) {
            char c = chars[i];
            int v = c == '-' ? 62 : c == '_' ? 63 : BASE64.indexOf(c);
            if (v < 0) {
                continue;
            }
            bits = bits << 6 | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write(bits >> count & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** Reads a stream to its end (length -1) or length bytes, chunk bytes at a time. */
    public static byte[] readFully(InputReader in, int length, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk > 0 ? chunk : 512);
        byte[] buffer = new byte[chunk > 0 ? chunk : 512];
        int left = length;
        while (length < 0 || left > 0) {
            int n = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(left, buffer.length));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    /** A resource of the jar as bytes, or null. */
    public static byte[] readResource(String path, BrowserScreen screen) {
        InputStream in = null;
        try {
            in = StringUtil.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeInput(in);
        }
    }

    // ---- closing ----

    public static void closeQuietly(Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof javax.microedition.io.Connection) {
                ((javax.microedition.io.Connection) o).close();
            } else if (o instanceof FileHandle) {
                ((FileHandle) o).close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeInput(InputStream in) {
        closeQuietly(in);
    }

    public static void closeOutput(OutputStream out) {
        closeQuietly(out);
    }

    public static void closeHandle(FileHandle handle) {
        closeQuietly(handle);
    }

    // ---- images ----

    /** Width and height of PNG, GIF, JPEG or BMP data; {0, 0} when not an image. */
    public static int[] imageSize(byte[] d) {
        int[] size = new int[2];
        if (d == null || d.length < 10) {
            return size;
        }
        if ((d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G' && d.length >= 24) {
            size[0] = readInt(d, 16);
            size[1] = readInt(d, 20);
        } else if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            size[0] = (d[6] & 0xFF) | (d[7] & 0xFF) << 8;
            size[1] = (d[8] & 0xFF) | (d[9] & 0xFF) << 8;
        } else if (d[0] == 'B' && d[1] == 'M' && d.length >= 26) {
            size[0] = (d[18] & 0xFF) | (d[19] & 0xFF) << 8 | (d[20] & 0xFF) << 16 | (d[21] & 0xFF) << 24;
            size[1] = Math.abs((d[22] & 0xFF) | (d[23] & 0xFF) << 8 | (d[24] & 0xFF) << 16 | (d[25] & 0xFF) << 24);
        } else if ((d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            int i = 2;
            while (i + 9 < d.length) {
                if ((d[i] & 0xFF) != 0xFF) {
                    i++;
                    continue;
                }
                int marker = d[i + 1] & 0xFF;
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    size[1] = (d[i + 5] & 0xFF) << 8 | d[i + 6] & 0xFF;
                    size[0] = (d[i + 7] & 0xFF) << 8 | d[i + 8] & 0xFF;
                    break;
                }
                if (marker == 0xD8 || marker == 0x01 || marker >= 0xD0 && marker <= 0xD7 || marker == 0xFF) {
                    i += marker == 0xFF ? 1 : 2;
                    continue;
                }
                i += 2 + ((d[i + 2] & 0xFF) << 8 | d[i + 3] & 0xFF);
            }
        }
        return size;
    }

    private static int readInt(byte[] d, int at) {
        return (d[at] & 0xFF) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | d[at + 3] & 0xFF;
    }

    /**
     * The size kept for an image: image data gives its own size; otherwise the bytes are two
     * big-endian shorts, width then height. Null or short data gives {0, 0}.
     */
    public static int[] decodeSize(byte[] data) {
        if (data == null || data.length < 4) {
            return new int[2];
        }
        int[] size = imageSize(data);
        if (size[0] > 0 && size[1] > 0) {
            return size;
        }
        size[0] = (short) ((data[0] & 0xFF) << 8 | data[1] & 0xFF);
        size[1] = (short) ((data[2] & 0xFF) << 8 | data[3] & 0xFF);
        return size;
    }

    /** A copy of the image with every pixel's opacity scaled by alpha / 255. */
    public static Image withAlpha(int alpha, Image img) {
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int a = (rgb[i] >>> 24) * alpha / 255;
            rgb[i] = a << 24 | rgb[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** The image resized to width by height (nearest pixel); the same image when already so. */
    public static Image scaleImage(Image img, int width, short height) {
        if (img == null || width <= 0 || height <= 0) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        if (w == width && h == height) {
            return img;
        }
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = y * h / height;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[sy * w + x * w / width];
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }
}
