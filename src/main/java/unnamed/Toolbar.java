package unnamed;

/**
 * The soft-key bar as touched while no menu is open: a release on it presses the soft key under
 * it.
 */
public class Toolbar {
    public boolean contains(short x, short y) {
        return BrowserScreen.getInstance().softKeyBar.contains(x, y);
    }

    public boolean handlePointer(int action, short x, short y) {
        return BrowserScreen.getInstance().softKeyBar.touch(action, x, y);
    }

    public boolean isVisible() {
        return true;
    }
}
