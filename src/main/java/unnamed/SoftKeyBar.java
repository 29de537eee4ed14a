package unnamed;

/**
 * The bar at the bottom of the screen with the left, middle and right soft-key labels.
 */
public class SoftKeyBar {
    public int getBarHeight() {
        return BrowserScreen.chromeFontHeight() + 6;
    }

    /**
     * The soft key under a point: 1 left, 2 middle, 3 right, 0 outside the bar.
     */
    public int slotAt(int x, int y, int screenW, int screenH) {
        if (y < screenH - getBarHeight() || y >= screenH) {
            return 0;
        }
        if (x < screenW / 3) {
            return 1;
        }
        if (x >= screenW - screenW / 3) {
            return 3;
        }
        return 2;
    }

    /**
     * A touch at a screen point: true when it is on the bar; a release (action 2) presses the
     * soft key under it.
     */
    boolean touch(int action, int x, int y) {
        BrowserScreen screen = BrowserScreen.getInstance();
        int slot = slotAt(x, y, screen.getWidth(), screen.getHeight());
        if (slot != 0 && action == 2) {
            screen.pressSoftKey(slot);
        }
        return slot != 0;
    }

    /** Whether a screen point is on the bar. */
    boolean contains(int x, int y) {
        BrowserScreen screen = BrowserScreen.getInstance();
        return slotAt(x, y, screen.getWidth(), screen.getHeight()) != 0;
    }

    public void paint(Graphics2 g, BrowserCommand left, BrowserCommand middle, BrowserCommand right, int screenW, int screenH) {
        int h = getBarHeight();
        int y = screenH - h;
        g.setColor(BrowserScreen.color(0x203858));
        g.fillRect(0, y, screenW, h);
        g.setColor(BrowserScreen.color(0xFFFFFF));
        g.setFont(BrowserScreen.defaultFont);
        int third = screenW / 3;
        if (left != null && left.label != null) {
            g.drawStringEllipsis(left.label, 3, y, third, h, 1, 2, "...", true, 0);
        }
        if (middle != null && middle.label != null) {
            g.drawStringEllipsis(middle.label, third, y, screenW - 2 * third, h, 2, 2, "...", true, 0);
        }
        if (right != null && right.label != null) {
            g.drawStringEllipsis(right.label, screenW - third - 3, y, third, h, 3, 2, "...", true, 0);
        }
    }
}
