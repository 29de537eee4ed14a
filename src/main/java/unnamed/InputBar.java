package unnamed;

import java.util.*;

/**
 * The address bar: opened with the text editor on the pending URL (SuggestBox mode 0), closed by
 * the editor or by the select key. It also starts the editor on a page's text field.
 */
public class InputBar {
    private boolean shown;

    /**
     * The window and the menu it had before the editor put its own menu there (TextEditor.open);
     * restoreMenu puts that menu back once the editor has closed.
     */
    private BrowserTab editedTab;
    private ListMenu menuBeforeEdit;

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
        // The documents of the open windows are offered as suggestions.
        Resources.pages.removeAllElements();
        for (int i = 0; i < screen.tabs.size(); i++) {
            FormView doc = ((BrowserTab) screen.tabs.elementAt(i)).getCurrentItem();
            if (doc != null && doc.url != null && !StringUtil.isInternal(doc.url)) {
                Resources.pages.addElement(doc);
            }
        }
        shown = true;
        rememberMenu(tab);
        SuggestBox.getInstance().initialize(true, (byte) 0);
        screen.requestRepaint(2359418);
    }

    public void setShown(boolean value) {
        boolean close = shown && !value;
        // Cleared first, so text events still on their way no longer reach the closing box.
        shown = value;
        if (close) {
            SuggestBox.getInstance().close();
        }
        BrowserScreen.getInstance().requestRepaint(2359418);
    }

    public void toggle() {
        if (shown) {
            setShown(false);
        } else {
            open();
        }
    }

    /**
     * OK in the address bar: an address is loaded (without a scheme it gets http://), other text
     * is searched for with the chosen engine. target 0 is the current window, 1 a new one.
     */
    public void submit(String text, int target) {
        String typed = text == null ? "" : text.trim();
        if (typed.length() > 0) {
            BrowserScreen screen = BrowserScreen.getInstance();
            String search = isAddress(typed) ? null : screen.getOptions().searchUrl(typed);
            if (search == null) {
                SuggestBox.getInstance().navigate(typed, target);
            } else {
                if (!BrowserScreen.isPrivateMode()) {
                    BrowserScreen.rememberUrl(typed, Resources.allSuggestions);
                }
                screen.loadUrl(search, 0, 0, target == 1 ? screen.newPage() : screen.currentPage());
            }
        }
        // Closed after the load, so the host it remembered is stored with the typed hosts.
        setShown(false);
    }

    /**
     * Whether typed text is an address rather than words to search for: a scheme, or no space
     * and a dot, colon or slash (or localhost).
     */
    static boolean isAddress(String text) {
        if (text.indexOf("://") > 0 || text.startsWith("ext:")) {
            return true;
        }
        if (text.indexOf(' ') >= 0) {
            return false;
        }
        return text.indexOf('.') > 0 || text.indexOf(':') > 0 || text.indexOf('/') > 0 || text.equals("localhost");
    }

    /**
     * Edits the focused text field of the current page in place: the editor sits over the field
     * and OK puts its text into the document (BrowserScreen.postEvent).
     */
    public void editField(String value, int maxLength, int flags) {
        BrowserScreen screen = BrowserScreen.getInstance();
        BrowserTab tab = screen.currentPage();
        FormView page = tab == null ? null : tab.getCurrentItem();
        if (page == null) {
            return;
        }
        int[] position = screen.getFieldPosition(page);
        int height = StringUtil.fontHeight(BrowserScreen.defaultFont) + 4;
        int width = screen.getWidth() / 2;
        Vector rects = page.getFocusRects();
        if (rects != null && rects.size() > 0) {
            int[] rect = (int[]) ((Object[]) rects.elementAt(0))[1];
            width = Math.max(rect[2], 40);
            height = Math.max(rect[3], height);
        }
        width = Math.min(width, screen.getWidth() - Math.max(position[0], 0));
        TextEditor editor = TextEditor.getInstance();
        rememberMenu(tab);
        editor.setBounds((short) position[0], (short) position[1], (short) width, (short) height);
        editor.open((byte) 0, (byte) 1, value, maxLength, flags);
        screen.requestRepaint(2359418);
    }

    private void rememberMenu(BrowserTab tab) {
        if (!TextEditor.getInstance().active && tab != null) {
            editedTab = tab;
            menuBeforeEdit = tab.currentMenu();
        }
    }

    /**
     * Called as the screen refreshes its commands: once the editor is closed, its window gets
     * back the menu it had before, which the editor's menu replaced.
     */
    public void restoreMenu() {
        if (editedTab != null && !TextEditor.getInstance().active) {
            if (editedTab.currentMenu() != menuBeforeEdit) {
                editedTab.setDefaultMenu(menuBeforeEdit);
            }
            editedTab = null;
            menuBeforeEdit = null;
        }
    }
}
