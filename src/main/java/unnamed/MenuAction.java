package unnamed;

/**
 * The bookmark picker's popup item (command -35): copies the focused bookmark's address to the
 * clipboard (Resources.suggestions, newest first), where paste in a text field finds it.
 */
public class MenuAction {
    private static MenuAction instance;

    public static MenuAction getInstance() {
        if (instance == null) {
            instance = new MenuAction();
        }
        return instance;
    }

    public void perform() {
        BrowserTab tab = BrowserScreen.getInstance().currentPage();
        FormView page = tab == null ? null : tab.getCurrentItem();
        if (page == null || !(page.screen instanceof BookmarkManager)) {
            return;
        }
        Resource entry = ((BookmarkManager) page.screen).getSelected();
        if (entry != null) {
            // Clipboard.put skips an empty address.
            Clipboard.put(entry.url);
        }
    }
}
