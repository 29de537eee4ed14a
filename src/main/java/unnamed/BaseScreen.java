package unnamed;

/**
 * A sub-screen that takes over a tab's keys and soft commands (the bookmark manager, the file
 * browser). BrowserTab hands it every key (handleKey) and command (handleCommand) while it is
 * the tab's subTab or the page's screen; the soft keys shown are its leftCommand and
 * rightCommand, and its options menu is menu.
 */
public class BaseScreen {
    public BaseScreen(BrowserScreen navigator, BrowserTab screenManager) {
        this.navigator = navigator;
        this.screenManager = screenManager;
    }

    public BrowserCommand backCommand;

    /**
     * The page this screen lives in, when it is attached to one (the bookmark picker).
     */
    public FormView document;

    /**
     * Tab state set when the screen is attached to a tab.
     */
    public int initialState;

    public BrowserCommand leftCommand;

    public ListMenu menu;

    public BrowserCommand menuCommand;

    public BrowserScreen navigator;

    public BrowserCommand rightCommand;

    /**
     * The tab this screen shows its pages in.
     */
    public BrowserTab screenManager;

    /**
     * Set once the screen's tab has been closed.
     */
    public boolean closed;

    /**
     * Runs a soft command; by default the tab handles it as it would without a sub-screen.
     */
    public void handleCommand(BrowserCommand cmd) {
        if (screenManager != null) {
            screenManager.handleCommandEvent(cmd);
        }
    }

    /**
     * Takes a key; by default the tab's page moves focus or scrolls as it would without a
     * sub-screen.
     */
    public void handleKey(int key, int keyState, int[] flags) {
        if (screenManager != null) {
            screenManager.dispatchCommand(key, keyState, flags);
        }
    }

    public boolean hasMenu() {
        return menu != null;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Switches the screen's mode; plain screens have one mode.
     */
    public void setMode(byte mode) {
    }

    public void showMenu() {
        BrowserTab tab = screenManager != null ? screenManager : navigator.currentPage();
        if (tab != null && menu != null) {
            tab.presentMenu(menu);
        }
    }
}
