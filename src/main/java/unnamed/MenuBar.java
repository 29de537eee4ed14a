package unnamed;

/**
 * The soft-key bar as touched while a menu is open. mode is 1 while a menu is shown, 0 otherwise;
 * state is the last menu state set on the screen (0 shown, 3 hidden).
 */
public class MenuBar {
    public int mode;

    public int state = 3;

    public boolean contains(short x, short y) {
        return BrowserScreen.getInstance().softKeyBar.contains(x, y);
    }

    /**
     * A release on the bar presses the soft key under it.
     */
    public boolean handle(int action, short x, short y) {
        return BrowserScreen.getInstance().softKeyBar.touch(action, x, y);
    }
}
