package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** Keys into the running WebClient: the main menu, windows, confirmations. */
public class ScreenTest {
    private BrowserScreen screen;

    @Before
    public void start() throws Exception {
        screen = TestHost.browser();
        // Back to one window with nothing open over it.
        if (screen.inputBar.isShown()) {
            screen.inputBar.setShown(false);
        }
        // One key per state, waiting for it to take effect: keys sent while an earlier one is
        // still queued would reach the screen after it is idle and open something else.
        for (int i = 0; i < 20 && !idle(); i++) {
            if (screen.popup.shown || screen.currentPage().isMenuVisible()) {
                TestHost.key(TestHost.SOFT2);
                TestHost.waitFor(1000, () -> !screen.popup.shown && !screen.currentPage().isMenuVisible());
            } else {
                screen.dismissPopup();
                if (screen.tabs.size() > 1) {
                    screen.closeWindow(screen.tabs.size() - 1);
                }
            }
        }
        assertTrue(idle());
        assertEquals(1, screen.tabs.size());
    }

    private boolean idle() {
        return !screen.popup.shown && !screen.currentPage().isMenuVisible() && screen.modalTabs.isEmpty()
                && screen.tabs.size() == 1;
    }

    private boolean mainMenuOpen() {
        ListMenu menu = screen.currentPage().currentMenu();
        return menu == screen.mainMenu && menu.dirty;
    }

    @Test(timeout = 30000)
    public void menuSoftKeyOpensAndClosesTheMainMenu() throws Exception {
        assertTrue(screen.getSoftCommand(1) == screen.menuCommand);
        TestHost.key(TestHost.SOFT1);
        // While the menu is open the soft keys select and cancel (set just after it opens).
        assertTrue(TestHost.waitFor(5000, () -> mainMenuOpen() && screen.getSoftCommand(1) == screen.menuSelectCommand));
        assertNull("New window has no submenu", screen.mainMenu.getChild(0));
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> !screen.currentPage().isMenuVisible()));
        assertTrue(screen.getSoftCommand(1) == screen.menuCommand);
    }

    @Test(timeout = 30000)
    public void tapsOnTheSoftKeyBarOpenAndCloseTheMenu() throws Exception {
        int bottom = screen.getHeight() - 3;
        TestHost.tap(3, bottom);
        assertTrue(TestHost.waitFor(5000, this::mainMenuOpen));
        TestHost.tap(screen.getWidth() - 3, bottom);
        assertTrue(TestHost.waitFor(5000, () -> !screen.currentPage().isMenuVisible()));
    }

    @Test(timeout = 30000)
    public void twoWindowsOpenSwitchAndClose() throws Exception {
        final BrowserTab first = screen.currentPage();
        // Menu, 1 = new window: a second window with the home page becomes current.
        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, this::mainMenuOpen));
        TestHost.key('1');
        assertTrue(TestHost.waitFor(5000, () -> screen.tabs.size() == 2 && screen.currentTabIndex == 1
                && screen.currentPage().getCurrentItem() != null));
        BrowserTab second = screen.currentPage();
        assertTrue(second != first);
        assertEquals(BrowserScreen.HOME_URL, second.getCurrentItem().url);
        // Menu, 2 = window list; 1 picks the first window.
        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, this::mainMenuOpen));
        TestHost.key('2');
        assertTrue(TestHost.waitFor(5000, () -> second.dialogMenu != null && second.dialogMenu.dirty));
        assertEquals(2, second.dialogMenu.items.size());
        TestHost.key('1');
        assertTrue(TestHost.waitFor(5000, () -> screen.currentTabIndex == 0 && screen.currentPage() == first));
        // Menu, 3 = close window: the first one goes, the second is left and current.
        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, this::mainMenuOpen));
        TestHost.key('3');
        // Its pages are released just after it leaves the list.
        assertTrue(TestHost.waitFor(5000, () -> screen.tabs.size() == 1 && screen.currentPage() == second && first.items == null));
    }

    @Test(timeout = 30000)
    public void theLastWindowIsNotClosed() throws Exception {
        BrowserTab only = screen.currentPage();
        assertFalse(screen.closeWindow(0));
        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, this::mainMenuOpen));
        // "Close window" is disabled with one window: its key leaves the menu open.
        TestHost.key('3');
        Thread.sleep(300);
        assertTrue(mainMenuOpen());
        assertEquals(1, screen.tabs.size());
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> !screen.currentPage().isMenuVisible()));
        assertTrue(screen.currentPage() == only);
    }

    @Test(timeout = 30000)
    public void windowsStopAtTheMaximum() throws Exception {
        for (int i = 1; i < BrowserScreen.maxWindows(); i++) {
            assertNotNull(screen.openWindow(null));
        }
        assertEquals(BrowserScreen.maxWindows(), screen.tabs.size());
        assertTrue(screen.openWindow(null) == null);
        assertEquals(BrowserScreen.maxWindows(), screen.tabs.size());
    }

    @Test(timeout = 30000)
    public void confirmActsOnlyOnYes() throws Exception {
        assertNotNull(screen.openWindow(null));
        assertEquals(2, screen.tabs.size());
        // The question is shown and the caller stops.
        assertTrue(screen.confirm((byte) 0, BrowserScreen.ACTION_CLOSE_WINDOW, null));
        assertTrue(screen.popup.shown);
        assertTrue(screen.getSoftCommand(1) == screen.popup.confirmCommand);
        // No: nothing happens.
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> !screen.popup.shown));
        assertEquals(2, screen.tabs.size());
        // Yes: the command runs again, now past its question.
        assertTrue(screen.confirm((byte) 0, BrowserScreen.ACTION_CLOSE_WINDOW, null));
        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, () -> !screen.popup.shown && screen.tabs.size() == 1));
        // The next confirm asks again.
        assertTrue(screen.confirm((byte) 0, BrowserScreen.ACTION_CLOSE_WINDOW, null));
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> !screen.popup.shown));
    }

    @Test(timeout = 30000)
    public void selectThatAnswersThePopupDoesNotAlsoActivateThePage() throws Exception {
        final BrowserTab tab = screen.openWindow(null);
        assertNotNull(tab);
        // Focus the home page's first link (Bookmarks).
        TestHost.key(TestHost.DOWN);
        assertTrue(TestHost.waitFor(5000, () -> tab.getCurrentItem().selIndex >= 0));
        // Action 5 (the account panel) does nothing here, so only the key itself could act.
        assertTrue(screen.confirm((byte) 0, 5, null));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> !screen.popup.shown));
        Thread.sleep(300);
        assertTrue(screen.modalTabs.isEmpty());
        // The same key with nothing over the page follows the link.
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> screen.modalTabs.size() == 1));
    }

    @Test(timeout = 30000)
    public void exitAsksFirstAndNoKeepsRunning() throws Exception {
        final WebClient midlet = TestHost.midlet();
        screen.executeAction(BrowserScreen.ACTION_EXIT);
        assertTrue(screen.popup.shown);
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> !screen.popup.shown));
        assertTrue(midlet.display.getCurrent() == screen);
        assertEquals(1, screen.tabs.size());
    }

    @Test(timeout = 30000)
    public void addressBarTakesKeysAndLoadsThePage() throws Exception {
        HttpServer server = TestHost.serve(ex -> {
            byte[] body = "<html><head><title>Served page</title></head><body><p>Hello</p></body></html>".getBytes("UTF-8");
            TestHost.reply(ex, 200, "text/html; charset=utf-8", body);
        });
        try {
            // A new window has the home page and no history.
            final BrowserTab tab = screen.openWindow(null);
            assertNotNull(tab);
            // On a page without history the right soft key opens the address bar.
            assertTrue(screen.getSoftCommand(3) == screen.inputBarCommand);
            TestHost.key(TestHost.SOFT2);
            assertTrue(TestHost.waitFor(5000, () -> screen.inputBar.isShown() && TextEditor.getInstance().active));
            // Keys now go to the editor: a digit is typed into the field.
            final int before = TextEditor.getInstance().getText().length();
            TestHost.key('1');
            assertTrue(TestHost.waitFor(5000, () -> {
                String text = TextEditor.getInstance().getText();
                return text != null && text.length() == before + 1;
            }));
            // A typed address without a scheme loads over http when select is pressed.
            TextEditor.getInstance().setText("127.0.0.1:" + server.getAddress().getPort() + "/");
            TestHost.key(TestHost.SELECT);
            assertTrue(TestHost.waitFor(10000, () -> "Served page".equals(tab.getCurrentItem().getTitle())));
            assertFalse(screen.inputBar.isShown());
            // The window's menu is the main menu again, and the right soft key goes back.
            assertTrue(screen.currentPage().currentMenu() == screen.mainMenu);
            assertTrue(screen.getSoftCommand(3) == screen.goCommand);
            TestHost.key(TestHost.SOFT2);
            assertTrue(TestHost.waitFor(5000, () -> BrowserScreen.HOME_URL.equals(tab.getCurrentItem().url)));
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 30000)
    public void theMainMenuOpensTheAddressBarOnAPageReachedByALink() throws Exception {
        HttpServer server = TestHost.serve(ex -> {
            String path = ex.getRequestURI().getPath();
            String body = path.equals("/") ? "<title>Links</title><p><a href=\"/next\">next</a></p>" : "<title>" + path + "</title>";
            TestHost.reply(ex, 200, "text/html", ("<html>" + body + "</html>").getBytes("UTF-8"));
        });
        try {
            final String base = "127.0.0.1:" + server.getAddress().getPort();
            final BrowserTab tab = screen.openWindow("http://" + base + "/");
            assertTrue(TestHost.waitFor(10000, () -> tab.getCurrentItem() != null && "Links".equals(tab.getCurrentItem().getTitle())));
            TestHost.key(TestHost.DOWN);
            assertTrue(TestHost.waitFor(5000, () -> tab.getCurrentItem().getLinkUrl() != null));
            TestHost.key(TestHost.SELECT);
            assertTrue(TestHost.waitFor(10000, () -> "/next".equals(tab.getCurrentItem().getTitle())));
            // The right soft key is Back now; the main menu's Address entry opens the bar.
            assertTrue(screen.getSoftCommand(3) == screen.goCommand);
            TestHost.key(TestHost.SOFT1);
            assertTrue(TestHost.waitFor(5000, this::mainMenuOpen));
            final ListMenu menu = screen.mainMenu;
            for (int i = 0; i < menu.items.size() && ListMenu.getIndex(menu.getSelectedItem()) != BrowserScreen.ACTION_ADDRESS_BAR; i++) {
                final Object before = menu.getSelectedItem();
                TestHost.key(TestHost.DOWN);
                TestHost.waitFor(1000, () -> menu.getSelectedItem() != before);
            }
            TestHost.key(TestHost.SELECT);
            assertTrue(TestHost.waitFor(5000, () -> screen.inputBar.isShown() && TextEditor.getInstance().active));
            TextEditor.getInstance().setText(base + "/typed");
            TestHost.key(TestHost.SELECT);
            assertTrue(TestHost.waitFor(10000, () -> "/typed".equals(tab.getCurrentItem().getTitle())));
            TestHost.key(TestHost.SOFT2);
            assertTrue(TestHost.waitFor(5000, () -> "/next".equals(tab.getCurrentItem().getTitle())));
        } finally {
            server.stop(0);
        }
    }

    /** Leaves one window with nothing over it, as the test found the program. */
    private void closeOpenedWindows() {
        while (screen.modalTabs.size() > 0) {
            screen.dismissPopup();
        }
        while (screen.tabs.size() > 1) {
            screen.closeWindow(screen.tabs.size() - 1);
        }
    }

    /** Opens the focused item's context menu with the menu key and picks action id in it. */
    private void chooseInContextMenu(BrowserTab tab, int id) throws Exception {
        BrowserScreen.firstRun = false;
        TestHost.key(-2003);
        assertTrue(TestHost.waitFor(5000, () -> TestHost.openMenu(tab) != null));
        final ListMenu menu = TestHost.openMenu(tab);
        for (int i = 0; i < menu.items.size() && ListMenu.getIndex(menu.getSelectedItem()) != id; i++) {
            final Object before = menu.getSelectedItem();
            TestHost.key(TestHost.DOWN);
            TestHost.waitFor(1000, () -> menu.getSelectedItem() != before);
        }
        assertEquals(id, ListMenu.getIndex(menu.getSelectedItem()));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> TestHost.openMenu(tab) == null));
    }

    @Test(timeout = 30000)
    public void aLinksContextMenuOpensItInANewWindowAndCopiesItsAddress() throws Exception {
        HttpServer server = TestHost.serve(ex -> {
            String body = ex.getRequestURI().getPath().equals("/next") ? "<title>Next</title>Next page"
                    : "<title>Links</title><p>Text <a href=\"/next\">next</a></p>";
            TestHost.reply(ex, 200, "text/html", ("<html>" + body + "</html>").getBytes("UTF-8"));
        });
        java.util.Vector clipboard = TestHost.saveClipboard();
        try {
            final String next = "http://127.0.0.1:" + server.getAddress().getPort() + "/next";
            final BrowserTab tab = screen.openWindow(next.substring(0, next.length() - 4) + "links");
            assertNotNull(tab);
            assertTrue(TestHost.waitFor(10000, () -> tab.getCurrentItem() != null && "Links".equals(tab.getCurrentItem().getTitle())));
            final FormView page = tab.getCurrentItem();
            for (int i = 0; i < 20 && !next.equals(page.getLinkUrl()); i++) {
                TestHost.key(TestHost.DOWN);
                TestHost.waitFor(500, () -> next.equals(page.getLinkUrl()));
            }
            assertEquals(next, page.getLinkUrl());
            // Copy link: the clipboard's newest entry is the link's address.
            chooseInContextMenu(tab, BrowserScreen.ACTION_COPY_LINK);
            assertEquals(next, Clipboard.get());
            // Open in new window: a third window shows the link's page.
            chooseInContextMenu(tab, BrowserScreen.ACTION_OPEN_IN_NEW);
            assertTrue(TestHost.waitFor(10000, () -> screen.tabs.size() == 3 && screen.currentTabIndex == 2
                    && screen.currentPage().getCurrentItem() != null
                    && "Next".equals(screen.currentPage().getCurrentItem().getTitle())));
            assertEquals(next, screen.currentPage().getCurrentItem().url);
        } finally {
            TestHost.restoreClipboard(clipboard);
            closeOpenedWindows();
            server.stop(0);
        }
    }

    /** The shortcut list's rows, focused one by one with down until its key slot is slot. */
    private FormView focusShortcutRow(final int slot) throws Exception {
        screen.executeAction(BrowserScreen.ACTION_SHORTCUT_LIST);
        assertTrue(TestHost.waitFor(5000, () -> screen.modalTabs.size() == 1));
        final FormView list = screen.currentPage().getCurrentItem();
        for (int i = 0; i < 30 && rowSlot(list) != slot; i++) {
            final int before = rowSlot(list);
            TestHost.key(TestHost.DOWN);
            TestHost.waitFor(1000, () -> rowSlot(list) != before);
        }
        assertEquals(slot, rowSlot(list));
        return list;
    }

    private static int rowSlot(FormView list) {
        byte[] row = list.getData();
        return row == null || row[0] != 54 ? -1
                : ((Integer) list.records.elementAt(LayoutNode.findFieldOffset(row, BrowserTab.tagBytes, 0))).intValue();
    }

    @Test(timeout = 30000)
    public void aShortcutRowsMenuBindsAFreeKeyAndOpensABoundOne() throws Exception {
        HttpServer server = TestHost.serve(ex -> {
            String title = ex.getRequestURI().getPath().substring(1);
            TestHost.reply(ex, 200, "text/html", ("<html><title>" + title + "</title>x</html>").getBytes("UTF-8"));
        });
        final ShortcutKeys keys = ShortcutKeys.getInstance();
        FormView keyed = null;
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            final BrowserTab tab = screen.openWindow(null);
            keyed = TestHost.load(tab, base + "keyed");
            int free = 0;
            while (keys.getType(free) != ShortcutKeys.TYPE_EMPTY) {
                free++;
            }
            // A free row offers only "Bind key here": the window's page gets that key.
            focusShortcutRow(free);
            chooseInContextMenu(screen.currentPage(), BrowserScreen.ACTION_BIND_HERE);
            assertEquals(base + "keyed", keys.getUrl(free));
            assertTrue(TestHost.waitFor(5000, () -> screen.modalTabs.isEmpty()));
            // From another page, the bound row's Open brings the window back to it.
            TestHost.load(tab, base + "other");
            focusShortcutRow(free);
            chooseInContextMenu(screen.currentPage(), BrowserScreen.ACTION_OPEN_SHORTCUT);
            assertTrue(TestHost.waitFor(10000, () -> screen.modalTabs.isEmpty() && tab.getCurrentItem() != null
                    && "keyed".equals(tab.getCurrentItem().getTitle())));
        } finally {
            keys.bindKey(keyed, 1);
            closeOpenedWindows();
            server.stop(0);
        }
    }

    @Test(timeout = 30000)
    public void anAppHotKeyRunsItsActionOnce() throws Exception {
        // -2036 is the new-window hot key; its press and release open one window, not two.
        TestHost.key(-2036);
        assertTrue(TestHost.waitFor(5000, () -> screen.tabs.size() == 2));
        Thread.sleep(300);
        assertEquals(2, screen.tabs.size());
        screen.closeWindow(1);
    }
}
