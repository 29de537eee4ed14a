package unnamed;

/**
 * A vertical scroll bar: a track and a thumb sized by the visible share of the rows.
 */
public class ScrollBar {
    /**
     * Draws the bar in x, y, w, h for total rows of which visible show, starting at row offset.
     * The thumb takes thumbColor; style 0 also draws the track.
     */
    public static void draw(Graphics2 g, int x, int y, int w, int h, short total, byte visible, int offset, int thumbColor, int style) {
        if (h <= 0 || total <= 0 || visible >= total) {
            return;
        }
        if (style == 0) {
            g.setColor(BrowserScreen.color(0xE0E0E0));
            g.fillRect(x, y, w, h);
        }
        int thumbH = Math.max(h * visible / total, 6);
        int range = total - visible;
        int thumbY = y + (h - thumbH) * Math.max(0, Math.min(offset, range)) / range;
        g.setColor(thumbColor);
        g.fillRect(x, thumbY, w, thumbH);
    }
}
