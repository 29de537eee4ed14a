package unnamed;

/**
 * Runs the select soft key on the open menu. current is the menu the key acts on; mode 0 means
 * it is live.
 */
public class PageIndicator {
    public Object current;

    public int mode;

    /**
     * Runs the selected entry of the given menu, as the left soft key does inside a menu.
     */
    public void activate(Object target) {
        BrowserTab tab = BrowserScreen.getInstance().currentPage();
        if (tab != null && target instanceof ListMenu) {
            tab.handleMenuEvent((ListMenu) target, KeyClass.SOFT_LEFT, 0);
        }
    }
}
