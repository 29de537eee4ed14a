package unnamed;

/**
 * One style declaration for the page builder: FormView.setStyle hands it to the next element
 * created. Keys are the style table keys LayoutNode reads (0 background, 4 colour, 5 display,
 * 7 font, 12 line height, 16 text-align, 17 decoration, 22-25 margins, 26-29 border colours,
 * 30-33 border widths, 34-37 border styles, 38-41 paddings, 42 width, 43 height, 48/49
 * background position, 50 repeat, 51 background image, 60 vertical-align).
 */
public class CellStyle {
    public static final int KEYS = 64;

    /** Values by key; kinds 1 (%), 3 (em) and 9 (px) are given times 1000. */
    public int[] values;

    /** Unit kind by key; 0 = not set. 1 %, 3 em, 9 px, 16 keyword, 17 colour. */
    public byte[] kinds;

    public CellStyle() {
        values = new int[KEYS];
        kinds = new byte[KEYS];
    }

    public void set(int key, int value, byte kind) {
        if (key < 0 || key >= KEYS) {
            return;
        }
        values[key] = value;
        kinds[key] = kind;
    }
}
