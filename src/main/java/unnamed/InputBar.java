package unnamed;

/**
 * The address bar: opened with the text editor on the pending URL (SuggestBox mode 0), closed by
 * the editor or by the select key.
 */
public class InputBar {
    private boolean shown;

    public boolean isShown() {
        return shown;
    }

    /**
     * Keeps the editor inside the page area after the screen layout changed.
     */
    public void layout() {
    }

    public void open() {
        BrowserScreen screen = BrowserScreen.getInstance();
        BrowserTab tab = screen.currentPage();
        FormView page = tab == null ? null : tab.getCurrentItem();
        if (page != null && page.url != null && !StringUtil.isInternal(page.url)) {
            BrowserScreen.pendingUrl = page.url;
        }
        shown = true;
        SuggestBox.getInstance().initialize(true, (byte) 0);
        screen.requestRepaint(2359418);
    }

    public void setShown(boolean value) {
        if (shown && !value) {
            SuggestBox.getInstance().close();
        }
        shown = value;
        BrowserScreen.getInstance().requestRepaint(2359418);
    }

    public void toggle() {
        if (shown) {
            setShown(false);
        } else {
            open();
        }
    }
}
