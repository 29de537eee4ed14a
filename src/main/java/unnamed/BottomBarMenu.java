package unnamed;

/**
 * Where the bottom bar sits, for things placed just above it (the text editor).
 */
public class BottomBarMenu {
    public int getHeight() {
        return BrowserScreen.getInstance().softKeyBar.getBarHeight();
    }

    public int getTop() {
        BrowserScreen screen = BrowserScreen.getInstance();
        return screen.getHeight() - screen.softKeyBar.getBarHeight();
    }
}
