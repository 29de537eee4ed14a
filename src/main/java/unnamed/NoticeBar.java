/*
 * Shows a one-line hint strip: open stores the text and marks it shown, close clears it and asks
 * the screen to repaint, and paint draws it only while open.
 */
package unnamed;

/**
 * A one-line notice under the title bar (hints). state 0 = open, 1 = closed.
 */
public class NoticeBar {
    public int state = 1;

    public String text;

    public void open(String text) {
        this.text = text;
        state = 0;
    }

    public void close() {
        // A second close does nothing, so a repaint is requested only when the bar was actually
        // open.
        if (state == 0) {
            state = 1;
            text = null;
            BrowserScreen.getInstance().requestRepaint(2359418);
        }
    }

    public int height() {
        return BrowserScreen.chromeFontHeight() + 4;
    }

    public void paint(Graphics2 g, int y, int w) {
        if (state != 0) {
            return;
        }
        int h = height();
        g.setColor(BrowserScreen.color(0xFFF8C0));
        g.fillRect(0, y, w, h);
        g.setColor(BrowserScreen.color(0x000000));
        g.setFont(BrowserScreen.defaultFont);
        if (text != null) {
            // The text starts 2 pixels in and gets w-4 pixels, so it ends with "..." when too
            // long.
            g.drawStringEllipsis(text, 2, y, w - 4, h, 1, 2, "...", true, 0);
        }
    }
}
