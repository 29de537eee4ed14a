package unnamed;

/**
 * A message box over the page (alerts, success and failure notes). Any key or a tap closes it.
 */
public class Dialog {
    public String[] lines;

    /**
     * Screen area of the box, set when painted: x, y, w, h.
     */
    public int[] bounds = new int[4];

    public Dialog(String[] lines) {
        this.lines = lines;
    }

    public void close() {
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen.dialog == this) {
            screen.dialog = null;
            screen.refreshUi();
        }
    }

    /**
     * A release anywhere closes the box.
     */
    public void onPointer(short y, int action) {
        if (action == 2) {
            close();
        }
    }

    public void paint(Graphics2 g, int screenW, int screenH) {
        paintBox(g, lines, 0, screenW, screenH, bounds);
    }

    /**
     * Paints lines in a box across the screen, centred in height, with extraRows empty rows under
     * them; the box's x, y, w, h go into bounds when it is not null. Popup paints its box here too.
     */
    static void paintBox(Graphics2 g, String[] lines, int extraRows, int screenW, int screenH, int[] bounds) {
        int fontH = BrowserScreen.chromeFontHeight();
        int count = lines == null ? 0 : lines.length;
        int w = screenW - 20;
        int h = (count + extraRows) * (fontH + 2) + 8;
        int x = 10;
        int y = (screenH - h) / 2;
        if (bounds != null) {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = w;
            bounds[3] = h;
        }
        g.save();
        g.setFont(BrowserScreen.defaultFont);
        g.setColor(BrowserScreen.color(0xF4F4F4));
        g.fillRect(x, y, w, h);
        g.setColor(BrowserScreen.color(0x3060A0));
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(BrowserScreen.color(0x000000));
        int lineY = y + 4;
        for (int i = 0; i < count; i++) {
            if (lines[i] != null) {
                g.drawString(lines[i], x + 4, lineY, w - 8, fontH + 2, 2, 2);
            }
            lineY += fontH + 2;
        }
        g.restore();
    }
}
