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
        int fontH = Math.max(StringUtil.fontHeight(BrowserScreen.defaultFont), 12);
        int count = lines == null ? 0 : lines.length;
        int w = screenW - 20;
        int h = count * (fontH + 2) + 8;
        bounds[0] = 10;
        bounds[1] = (screenH - h) / 2;
        bounds[2] = w;
        bounds[3] = h;
        g.save();
        g.setFont(BrowserScreen.defaultFont);
        g.setColor(BrowserScreen.color(0xF4F4F4));
        g.fillRect(bounds[0], bounds[1], w, h);
        g.setColor(BrowserScreen.color(0x3060A0));
        g.drawRect(bounds[0], bounds[1], w - 1, h - 1);
        g.setColor(BrowserScreen.color(0x000000));
        int lineY = bounds[1] + 4;
        for (int i = 0; i < count; i++) {
            if (lines[i] != null) {
                g.drawString(lines[i], bounds[0] + 4, lineY, w - 8, fontH + 2, 2, 2);
            }
            lineY += fontH + 2;
        }
        g.restore();
    }
}
