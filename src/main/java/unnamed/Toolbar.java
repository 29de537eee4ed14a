package unnamed;

/**
 * The soft-key bar as touched while no menu is open: a release on it presses the soft key under
 * it.
 */
public class Toolbar {
    public boolean contains(short x, short y) {
        BrowserScreen screen = BrowserScreen.getInstance();
        return screen.softKeyBar.slotAt(x, y, screen.getWidth(), screen.getHeight()) != 0;
    }

    public boolean handlePointer(int action, short x, short y) {
        BrowserScreen screen = BrowserScreen.getInstance();
        int slot = screen.softKeyBar.slotAt(x, y, screen.getWidth(), screen.getHeight());
        if (slot == 0) {
            return false;
        }
        if (action == 2) {
            screen.pressSoftKey(slot);
        }
        return true;
    }

    public boolean isVisible() {
        return true;
    }
}
