package unnamed;

import java.io.*;
import java.util.Hashtable;

import javax.microedition.lcdui.*;

/**
 * UI texts and images by number. The texts come from the jar resource /strings.txt ("n=text"
 * lines, UTF-8, "\n" for a line break). Images come from /img/n.png when the jar has one;
 * otherwise a placeholder of the size the painters expect is made (blank, or a plain glyph for
 * check boxes, radio buttons and the expand arrows).
 */
public class Strings {
    /** This build's id; compared with the stored version to show the first-run page. */
    public static String platformName = "MIDP2-1.0";

    private static Hashtable texts;

    private static final Hashtable images = new Hashtable();

    /** The text of number n; null for a number without text. */
    public static String get(int n) {
        if (texts == null) {
            load();
        }
        return (String) texts.get(new Integer(n));
    }

    /** The number of UI languages: this build has English only. */
    public static int languageCount() {
        return 1;
    }

    private static synchronized void load() {
        if (texts != null) {
            return;
        }
        Hashtable table = new Hashtable();
        InputStream in = null;
        try {
            in = Strings.class.getResourceAsStream("/strings.txt");
            if (in != null) {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        addLine(table, line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
            }
        } catch (IOException e) {
        } finally {
            StringUtil.closeInput(in);
        }
        texts = table;
    }

    private static void addLine(Hashtable table, String line) {
        int eq = line.indexOf('=');
        if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0) {
            return;
        }
        try {
            int n = Integer.parseInt(line.substring(0, eq).trim());
            StringBuffer text = new StringBuffer();
            for (int i = eq + 1; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                    text.append('\n');
                    i++;
                } else {
                    text.append(ch);
                }
            }
            table.put(new Integer(n), text.toString());
        } catch (NumberFormatException e) {
        }
    }

    /** Image number n: from the jar, or a placeholder; never null. */
    public static Image getImage(int n) {
        Integer key = new Integer(n);
        Image img = (Image) images.get(key);
        if (img == null) {
            try {
                img = Image.createImage("/img/" + n + ".png");
            } catch (Exception e) {
                img = placeholder(n);
            }
            images.put(key, img);
        }
        return img;
    }

    /**
     * Placeholder sizes follow their painters: 13/14 the tab marker (as wide as a marked cell,
     * 4 high), 15-18 radio and check boxes, 26-28 list icons (13 px rows in the file list),
     * 34/36 the expand arrows, 53 the selection handle, 55/56 suggestion icons (12 px).
     */
    private static Image placeholder(int n) {
        switch (n) {
            case 13:
            case 14:
                return blank(40, 4);
            case 15:
            case 16:
            case 17:
            case 18:
            case 34:
            case 36:
                return glyph(n, 12);
            case 19:
            case 26:
            case 27:
            case 28:
            case 55:
            case 56:
                return blank(12, 12);
            case 53:
                return blank(12, 16);
            default:
                return blank(16, 16);
        }
    }

    private static Image blank(int w, int h) {
        return Image.createRGBImage(new int[w * h], w, h, true);
    }

    /** A plain black glyph on a transparent square. */
    private static Image glyph(int n, int size) {
        int[] rgb = new int[size * size];
        int black = 0xFF000000;
        int last = size - 1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean on = false;
                int dx = 2 * x - last;
                int dy = 2 * y - last;
                int distanceSquared = dx * dx + dy * dy;
                switch (n) {
                    case 15:
                    case 16:
                        // radio: a ring, filled in the middle when on (16)
                        on = distanceSquared <= last * last && distanceSquared >= (last - 3) * (last - 3) || n == 16 && distanceSquared <= (last / 2) * (last / 2);
                        break;
                    case 17:
                    case 18:
                        // check box: a frame, with a cross when checked (18)
                        on = x == 0 || y == 0 || x == last || y == last || n == 18 && x > 2 && x < last - 2 && (x == y || x == last - y);
                        break;
                    case 34:
                        // expanded: a triangle pointing down
                        on = y >= 3 && y <= last - 3 && Math.abs(dx) <= 2 * (last - 3 - y);
                        break;
                    default:
                        // collapsed (36): a triangle pointing right
                        on = x >= 3 && x <= last - 3 && Math.abs(dy) <= 2 * (last - 3 - x);
                        break;
                }
                if (on) {
                    rgb[y * size + x] = black;
                }
            }
        }
        return Image.createRGBImage(rgb, size, size, true);
    }
}
