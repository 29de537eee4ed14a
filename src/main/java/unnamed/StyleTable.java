package unnamed;

import java.util.Vector;

/**
 * The page's style table (FormView.attrs). A record's header key 0 holds an index into it.
 * Lengths are stored as plain pixels or percents; em lengths stay in thousandths of an em and
 * are resolved against the style's font.
 */
public class StyleTable {
    private final FormView doc;
    private final Vector values;
    private final Vector kinds;

    public StyleTable(FormView doc) {
        this.doc = doc;
        this.values = new Vector();
        this.kinds = new Vector();
    }

    /**
     * Stores a copy of the declaration and returns its index. % and px values are divided by
     * 1000 here; a colour of 0 (black) becomes 1, since 0 means "no colour" to the painter.
     */
    public int add(CellStyle style) {
        int[] v = new int[CellStyle.KEYS];
        byte[] k = new byte[CellStyle.KEYS];
        for (int key = 0; key < CellStyle.KEYS; key++) {
            byte kind = style.kinds[key];
            int value = style.values[key];
            if (kind == 1 || kind == 9) {
                value /= 1000;
            } else if (kind == 17 && value == 0) {
                value = 1;
            }
            v[key] = value;
            k[key] = kind;
        }
        values.addElement(v);
        kinds.addElement(k);
        return values.size() - 1;
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        values.removeAllElements();
        kinds.removeAllElements();
    }

    public int getKind(int index, int key) {
        if (index < 0 || index >= kinds.size() || key < 0 || key >= CellStyle.KEYS) {
            return 0;
        }
        return ((byte[]) kinds.elementAt(index))[key];
    }

    /**
     * The stored value, or the key's default when unset: -1 for display (5), font (7),
     * background position (48, 49) and background image (51); 59 (left) for text-align (16);
     * 111 (baseline) for vertical-align (60); 0 otherwise.
     */
    public int getValue(int index, int key) {
        if (getKind(index, key) == 0) {
            switch (key) {
                case 5:
                case 7:
                case 48:
                case 49:
                case 51:
                    return -1;
                case 16:
                    return 59;
                case 60:
                    return 111;
                default:
                    return 0;
            }
        }
        return ((int[]) values.elementAt(index))[key];
    }

    /**
     * The value as pixels. base is the reference for percentages; an unset key gives 0.
     */
    public int getPixels(int index, int key, int base) {
        int kind = getKind(index, key);
        if (kind == 0) {
            return 0;
        }
        int value = ((int[]) values.elementAt(index))[key];
        switch (kind) {
            case 1:
                return value * base / 100;
            case 3: {
                int font = getValue(index, 7);
                if (font == -1) {
                    font = doc.font;
                }
                return value * StringUtil.fontHeight(font) / 1000;
            }
            case 16:
                return LayoutUtil.keywordValue(value);
            default:
                return value;
        }
    }
}
