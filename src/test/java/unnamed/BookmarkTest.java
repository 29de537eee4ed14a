/*
 * Checks bookmark storage and the bookmark screens. BookmarkManager.persist and reloadBookmarks
 * carry a list through the "bmk" record store, and exportBookmarks, importString and flushImport
 * carry it through text; the UI tests drive the running browser with keys to add, file, rename,
 * delete, open and sync bookmarks. A list given to persist holds an unstored placeholder in slot
 * 0, which reload rebuilds as the " .. " row. setUp and tearDown both delete the store, and
 * tearDown reloads so that the static BookmarkManager.bookmarks list no longer holds this test's
 * entries.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bookmark list kept in RMS in BookmarkManager's format. */
public class BookmarkTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Each test starts from an empty store, so defaults or bookmarks left by another test
        // cannot leak in.
        Resources.deleteStore("bmk");
    }

    @After
    public void tearDown() {
        Resources.deleteStore("bmk");
        // Reloading from the emptied store resets the shared static list for the tests that
        // follow.
        BookmarkManager.reloadBookmarks();
    }

    private static Resource find(Vector list, String name) {
        // The search starts at 1 so the up row in slot 0 is never matched; it returns the first
        // entry of that name, or null.
        for (int i = 1; i < list.size(); i++) {
            Resource r = (Resource) list.elementAt(i);
            if (name.equals(r.name)) {
                return r;
            }
        }
        return null;
    }

    private static Vector sample() {
        Vector list = new Vector();
        list.addElement(new Resource()); // slot 0, the up row, is never stored
        list.addElement(TestHost.bookmark(1, -1, 5, "Folder", ""));
        // The '|' in this URL tests escaping: the export writes it as %7C.
        list.addElement(TestHost.bookmark(2, 1, 4, "In folder", "http://127.0.0.1/a|b"));
        // The flags are stored as given; the tests check single bits of them after each round
        // trip.
        list.addElement(TestHost.bookmark(3, -1, 0x14, "Direct", "http://127.0.0.1/direct"));
        return list;
    }

    @Test
    public void savedBookmarksComeBackAfterAReload() {
        BookmarkManager.persist(sample(), 3);
        // Emptying the in-memory list means that whatever reload returns must come from the store.
        BookmarkManager.bookmarks.removeAllElements();

        BookmarkManager.reloadBookmarks();
        Vector list = BookmarkManager.bookmarks;
        // Four entries: the rebuilt up row plus the three that were stored.
        assertEquals(4, list.size());
        assertEquals(" .. ", ((Resource) list.elementAt(0)).name);
        Resource inFolder = find(list, "In folder");
        assertEquals(1, inFolder.parentId);
        // Through the record store the '|' comes back unescaped.
        assertEquals("http://127.0.0.1/a|b", inFolder.url);
        assertEquals(0x14, find(list, "Direct").flags);
        // Only bit 1 of the folder's stored 5 is checked.
        assertEquals(1, find(list, "Folder").flags & 1);
        // The stored URLs, folders left out.
        assertEquals(2, Resources.favorites.size());
    }

    @Test
    public void exportedTextImportsBackToTheSameList() throws Exception {
        BookmarkManager.persist(sample(), 3);
        // The export comes as chunks, and only their joined text is meaningful.
        String[] chunks = BookmarkManager.exportBookmarks();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < chunks.length; i++) {
            text.append(chunks[i]);
        }
        assertTrue(text.toString().indexOf("%7C") != -1);

        // With the store gone, the import is the only source of the list read back below.
        Resources.deleteStore("bmk");
        // importString takes the exported text as Base64 of its UTF-8 bytes.
        BookmarkManager.importString(java.util.Base64.getEncoder().encodeToString(text.toString().getBytes("UTF-8")));
        // flushImport reports true once the imported list has been written.
        assertTrue(BookmarkManager.flushImport());

        BookmarkManager.reloadBookmarks(); // from RMS: the import was stored
        Vector list = BookmarkManager.bookmarks;
        assertEquals(4, list.size());
        assertEquals(1, find(list, "In folder").parentId);
        assertEquals(-1, find(list, "Folder").parentId);
        assertEquals(1, find(list, "Folder").flags & 1);
        // Only the 0x10 bit of Direct's stored 0x14 is checked after the text round trip.
        assertEquals(0x10, find(list, "Direct").flags & 0x10);
    }

    @Test(timeout = 30000)
    public void anAddFormWithAnEmptyNameAddsNothing() throws Exception {
        BrowserScreen screen = TestHost.browser();
        BookmarkManager.reloadBookmarks();
        int before = BookmarkManager.bookmarks.size();
        // This action opens a form whose tab's subTab is a BookmarkManager; its name field "n" is
        // then set to empty and the left command submits the form.
        screen.executeAction((byte) 13);
        BookmarkManager manager = (BookmarkManager) screen.currentPage().subTab;
        screen.currentPage().getCurrentItem().handler.setField("n", "");
        manager.handleCommand(manager.leftCommand);
        screen.closeBookmarks();
        assertEquals(before, BookmarkManager.bookmarks.size());
        BookmarkManager.reloadBookmarks();
        // The count is unchanged both in memory and after a reload, so nothing was stored either.
        assertEquals(before, BookmarkManager.bookmarks.size());
    }

    @Test
    public void anEmptyStoreIsSeededWithTheDefaultsAtTheRoot() {
        // Reloading an empty store seeds it with the defaults and writes them, which readRecord
        // then finds.
        BookmarkManager.reloadBookmarks();
        Vector list = BookmarkManager.bookmarks;
        assertTrue("slot 0 is there", list.size() >= 1);
        assertNotNull("the defaults were stored", Resources.readRecord("bmk"));
        for (int i = 1; i < list.size(); i++) {
            // Every seeded default lies at the root, parentId -1.
            assertEquals(-1, ((Resource) list.elementAt(i)).parentId);
        }
    }

    @Test
    public void theDefaultsIncludeTheDataResourceOfTheJar() throws Exception {
        // The midlet is started first; the entry checked here comes from the jar's /data resource.
        TestHost.midlet();
        Vector list = new Vector();
        // Defaults are numbered from 1 here, and the id returned must equal the list's size
        // afterwards.
        short next = BookmarkManager.loadDefaults(list, (short) 1);
        Resource example = find(list, "Example Net");
        assertNotNull("entry from /data", example);
        assertEquals("http://www.example.net/", example.url);
        assertEquals(list.size(), next);
    }

    /** Sends a key and waits until the window has taken it in. */
    private static void press(int code, TestHost.Condition after) throws Exception {
        TestHost.key(code);
        // Fails with the key code in the message if the condition does not hold within 5 s.
        assertTrue("after key " + code, TestHost.waitFor(5000, after));
    }

    /** Moves the focus down the list (wrapping) to the row of that name. */
    private static void focusRow(BookmarkManager manager, String name) throws Exception {
        // At most 12 presses of down, so the list wraps to the start if needed; the 50 ms pause
        // lets the event thread move the focus before the next check.
        for (int i = 0; i < 12 && (manager.getSelected() == null || !name.equals(manager.getSelected().name)); i++) {
            TestHost.key(TestHost.DOWN);
            Thread.sleep(50);
        }
        assertEquals(name, manager.getSelected().name);
    }

    private static String docUrl(BrowserScreen screen) {
        FormView doc = screen.currentPage().getCurrentItem();
        // Null while the tab has no current item.
        return doc == null ? null : doc.url;
    }

    @Test(timeout = 60000)
    public void theListIsKeptInOrderByKeysFromTheMenuAndABookmarkOpensItsPage() throws Exception {
        // Each page's title is "Page " plus its path, so the test can tell which address is
        // loaded.
        com.sun.net.httpserver.HttpServer server = TestHost.serve(exchange -> {
            byte[] body = ("<title>Page " + exchange.getRequestURI().getPath().substring(1) + "</title><p>x").getBytes("UTF-8");
            TestHost.reply(exchange, 200, "text/html", body);
        });
        final BrowserScreen screen = TestHost.browser();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            final BrowserTab window = screen.currentPage();
            screen.loadUrl(base + "a", 0, -1, window);
            assertTrue(TestHost.waitFor(10000, () -> "Page a".equals(window.getCurrentItem().getTitle())));

            // Menu, 6 = add bookmark: the form is filled from the page; Save stores it and goes
            // back to the page.
            press(TestHost.SOFT1, () -> window.currentMenu() != null && window.currentMenu().dirty);
            press('6', () -> "ext:bmk-add-bookmark".equals(docUrl(screen)));
            // Save goes back to the same window, whose page is still /a.
            press(TestHost.SOFT1, () -> screen.currentPage() == window);
            assertEquals("Page a", window.getCurrentItem().getTitle());
            // Reloading from the store proves that the new bookmark was written, not just kept in
            // memory.
            BookmarkManager.reloadBookmarks();
            assertNotNull(find(BookmarkManager.bookmarks, "Page a"));
            // Menu, 5 = bookmarks: the list.
            press(TestHost.SOFT1, () -> window.currentMenu() != null && window.currentMenu().dirty);
            press('5', () -> "ext:bmk".equals(docUrl(screen)));
            // The manager is the subTab of the list's tab and is kept for every later selection on
            // this list.
            final BookmarkManager manager = (BookmarkManager) screen.currentPage().subTab;

            // Its menu, 7 = new folder.
            press(TestHost.SOFT1, () -> screen.currentPage().currentMenu().dirty);
            press('7', () -> "ext:bmk-add-catalog".equals(docUrl(screen)));
            screen.currentPage().getCurrentItem().handler.setField("n", "Fold");
            press(TestHost.SOFT1, () -> "ext:bmk".equals(docUrl(screen)));
            // The folder's id is needed below to check the move.
            final Resource folder = find(BookmarkManager.bookmarks, "Fold");

            // 3 = move to folder: the folder's radio button is checked with the select key.
            focusRow(manager, "Page a");
            press(TestHost.SOFT1, () -> screen.currentPage().currentMenu().dirty);
            // '3' opens the folder picker, a form of radio buttons.
            press('3', () -> "ext:bmk-list-catalog".equals(docUrl(screen)));
            TestHost.key(TestHost.DOWN);
            // After one down and select, the form's "catalog" value must be the folder's id, read
            // from its control names and values.
            press(TestHost.SELECT, () -> String.valueOf(folder.id).equals(FormParser.getValue(
                    screen.currentPage().getCurrentItem().handler.getControlValues()[0],
                    screen.currentPage().getCurrentItem().handler.getControlValues()[1], "catalog")));
            press(TestHost.SOFT1, () -> "ext:bmk".equals(docUrl(screen)));
            // The bookmark's parentId is now the folder's id.
            assertEquals("the folder is shown", folder.id, find(BookmarkManager.bookmarks, "Page a").parentId);

            // 4 = edit, inside the folder: rename.
            focusRow(manager, "Page a");
            press(TestHost.SOFT1, () -> screen.currentPage().currentMenu().dirty);
            press('4', () -> "ext:bmk-mod-bookmark".equals(docUrl(screen)));
            screen.currentPage().getCurrentItem().handler.setField("n", "Renamed");
            press(TestHost.SOFT1, () -> "ext:bmk".equals(docUrl(screen)));

            // Back to the root; 5 = delete another, asked first.
            press(TestHost.SOFT2, () -> manager.getSelected() == null || manager.getSelected().parentId == -1);
            // Element 1 is the first row after the up row, used as the bookmark to delete.
            String other = ((Resource) BookmarkManager.bookmarks.elementAt(1)).name;
            focusRow(manager, other);
            press(TestHost.SOFT1, () -> screen.currentPage().currentMenu().dirty);
            // '5' asks for confirmation first: a popup shows and the entry stays until it is
            // answered.
            press('5', () -> screen.popup.shown);
            assertNotNull("kept until yes", find(BookmarkManager.bookmarks, other));
            // The left soft key answers yes: the popup closes and the entry is gone.
            press(TestHost.SOFT1, () -> !screen.popup.shown && find(BookmarkManager.bookmarks, other) == null);
            // The right soft key closes the bookmark screen, leaving no modal tab open.
            press(TestHost.SOFT2, () -> screen.modalTabs.isEmpty());

            // A restart reads it all back.
            BookmarkManager.bookmarks.removeAllElements();
            // Read back from the store as a fresh start would: the rename, the move and the
            // deletion must all have been written.
            BookmarkManager.reloadBookmarks();
            Resource renamed = find(BookmarkManager.bookmarks, "Renamed");
            assertEquals(base + "a", renamed.url);
            assertEquals(find(BookmarkManager.bookmarks, "Fold").id, renamed.parentId);
            assertNull(find(BookmarkManager.bookmarks, other));

            // Menu, 5 = bookmarks: select opens the folder, then the bookmark loads its page.
            screen.loadUrl(base + "b", 0, -1, window);
            assertTrue(TestHost.waitFor(10000, () -> "Page b".equals(window.getCurrentItem().getTitle())));
            press(TestHost.SOFT1, () -> window.currentMenu() != null && window.currentMenu().dirty);
            press('5', () -> "ext:bmk".equals(docUrl(screen)));
            final BookmarkManager list = (BookmarkManager) screen.currentPage().subTab;
            focusRow(list, "Fold");
            // Selecting the folder enters it, so the selected row now has a parent.
            press(TestHost.SELECT, () -> list.getSelected() != null && list.getSelected().parentId != -1);
            focusRow(list, "Renamed");
            // Selecting a bookmark closes the list and loads its address in the window.
            press(TestHost.SELECT, () -> screen.modalTabs.isEmpty());
            assertTrue(TestHost.waitFor(10000, () -> "Page a".equals(window.getCurrentItem().getTitle())));
        } finally {
            server.stop(0);
            // Popups are dismissed until no modal tab is left, so the next test starts on the
            // plain window.
            while (!screen.modalTabs.isEmpty()) {
                screen.dismissPopup();
            }
        }
    }

    @Test(timeout = 30000)
    public void theFavouritesPageFromTheMenuListsTheBookmarksAndOpensOne() throws Exception {
        final BrowserScreen screen = TestHost.browser();
        Vector list = new Vector();
        list.addElement(new Resource());
        list.addElement(TestHost.bookmark(1, -1, 4, "Local", "ext:lp:lp_history"));
        // One bookmark pointing at a browser page, so opening it needs no server.
        BookmarkManager.persist(list, 1);
        BookmarkManager.reloadBookmarks();
        final BrowserTab window = screen.currentPage();

        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, () -> window.currentMenu() != null && window.currentMenu().dirty));
        ListMenu menu = window.currentMenu();
        // Moves down, at most once per menu item, until the selected item is the favourites
        // action.
        for (int i = 0; i < menu.items.size() && ListMenu.getIndex(menu.getSelectedItem()) != BrowserScreen.ACTION_FAVORITES; i++) {
            TestHost.key(TestHost.DOWN);
            Thread.sleep(30);
        }
        press(TestHost.SELECT, () -> "ext:lp:lp_favor".equals(docUrl(screen)));
        // The favourites page's item has a BookmarkManager as its screen, and that manager is the
        // picker.
        final BookmarkManager picker = (BookmarkManager) window.getCurrentItem().screen;
        // The left soft command is the picker's own menu command.
        assertTrue("its menu is the bookmark menu", screen.getSoftCommand(1) == picker.menuCommand);
        focusRow(picker, "Local");
        press(TestHost.SELECT, () -> "ext:lp:lp_history".equals(docUrl(screen)));
        // The picker ran inside the window, so no modal tab is left after it.
        assertTrue(screen.modalTabs.isEmpty());
    }

    @Test(timeout = 30000)
    public void theSyncPageExportsTheListToAFileAndImportsItBack() throws Exception {
        final BrowserScreen screen = TestHost.browser();
        BookmarkManager.persist(sample(), 3);
        BookmarkManager.reloadBookmarks();
        final BrowserTab window = screen.currentPage();

        // Menu, 5 = bookmarks; its menu, 8 = bookmark sync: the sync page in the window.
        press(TestHost.SOFT1, () -> window.currentMenu() != null && window.currentMenu().dirty);
        press('5', () -> "ext:bmk".equals(docUrl(screen)));
        press(TestHost.SOFT1, () -> screen.currentPage().currentMenu().dirty);
        // '8' replaces the list with the sync page, whose address ends in "u:bsc".
        press('8', () -> docUrl(screen) != null && docUrl(screen).endsWith("u:bsc"));
        // The sync page opens in the window itself, not as a modal tab.
        assertTrue(screen.modalTabs.isEmpty());

        // Down to the export link, select: the text form is written to the file.
        press(TestHost.DOWN, () -> Resources.SYNC_EXPORT.equals(window.getCurrentItem().getLinkUrl()));
        press(TestHost.SELECT, () -> Resources.SYNC_EXPORT.equals(docUrl(screen)));
        // The export file lies under the test file-system root; "In folder|" shows the name
        // followed by the field separator.
        java.io.File file = new java.io.File(TestHost.fsRoot, "c/bookmarks.txt");
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").indexOf("In folder|") != -1);

        // The list changes; import brings back what was exported.
        Resources.deleteStore("bmk");
        // The store is rewritten with an empty list, and the reload confirms that the bookmark is
        // gone before the import.
        BookmarkManager.persist(new Vector(), 0);
        BookmarkManager.reloadBookmarks();
        assertNull(find(BookmarkManager.bookmarks, "In folder"));
        press(TestHost.DOWN, () -> Resources.SYNC_EXPORT.equals(window.getCurrentItem().getLinkUrl()));
        press(TestHost.DOWN, () -> Resources.SYNC_IMPORT.equals(window.getCurrentItem().getLinkUrl()));
        // The import reads the same file back into the store.
        press(TestHost.SELECT, () -> Resources.SYNC_IMPORT.equals(docUrl(screen)));
        BookmarkManager.reloadBookmarks();
        // The folder link survives the export and import.
        assertEquals(1, find(BookmarkManager.bookmarks, "In folder").parentId);
        // The export escapes '|'; the import keeps the escape, which names the same address.
        assertEquals("http://127.0.0.1/a%7Cb", find(BookmarkManager.bookmarks, "In folder").url);
        // Deleting the file keeps the next run from importing leftovers.
        file.delete();
    }

    @Test(timeout = 30000)
    public void afterAFieldOfTheEditFormIsEditedTheListKeepsItsOwnMenu() throws Exception {
        final BrowserScreen screen = TestHost.browser();
        Vector list = new Vector();
        list.addElement(new Resource());
        list.addElement(TestHost.bookmark(1, -1, 0, "Edited", "http://127.0.0.1/"));
        BookmarkManager.persist(list, 1);
        BookmarkManager.reloadBookmarks();
        screen.openBookmarks();
        try {
            final BookmarkManager manager = (BookmarkManager) screen.currentPage().subTab;
            // The list's own menu is captured before editing so that it can be compared by
            // identity afterwards.
            final ListMenu own = screen.currentPage().currentMenu();
            focusRow(manager, "Edited");
            press(TestHost.SOFT1, () -> screen.currentPage().currentMenu().dirty);
            press('4', () -> "ext:bmk-mod-bookmark".equals(docUrl(screen)));
            // The name field, edited in place with key 2 (an "a") and OK.
            for (int i = 0; i < 5 && !screen.currentPage().getCurrentItem().hasFocusedInput(); i++) {
                // The condition is always true: the key is only sent, and the loop checks the
                // focus.
                press(TestHost.DOWN, () -> true);
            }
            press(TestHost.SELECT, () -> TextEditor.getInstance().active);
            // In the editor, one press of '2' types "a".
            press('2', () -> TextEditor.getInstance().getText().endsWith("a"));
            // Select commits the text and closes the editor.
            press(TestHost.SELECT, () -> !TextEditor.getInstance().active);
            // The left soft key saves the form and returns to the list.
            press(TestHost.SOFT1, () -> "ext:bmk".equals(docUrl(screen)));
            press(TestHost.SOFT1, () -> screen.currentPage().currentMenu().dirty);
            // The menu must be the same object as before the edit, not one left behind by the
            // editor.
            assertTrue("the bookmark menu, not the editor's", screen.currentPage().currentMenu() == own);
            // The right soft key closes the menu again.
            press(TestHost.SOFT2, () -> !screen.currentPage().currentMenu().dirty);
        } finally {
            while (!screen.modalTabs.isEmpty()) {
                screen.dismissPopup();
            }
        }
    }

    @Test(timeout = 30000)
    public void deleteWithTheFocusOffTheRowsDeletesNothing() throws Exception {
        BrowserScreen screen = TestHost.browser();
        BookmarkManager.persist(sample(), 3);
        BookmarkManager.reloadBookmarks();
        screen.openBookmarks();
        BookmarkManager manager = (BookmarkManager) screen.currentPage().subTab;
        try {
            // Down from the first row to the history link below the rows.
            for (int i = 0; i < 8 && manager.getSelected() != null; i++) {
                TestHost.key(TestHost.DOWN);
                Thread.sleep(50);
            }
            // The focus is on the link below the rows, so nothing is selected.
            assertNull(manager.getSelected());
            // Command 12 is run directly with no data and no selection: it must neither ask (no
            // popup) nor remove any of the four entries.
            manager.runCommandWithData((byte) 12, null);
            assertFalse(screen.popup.shown);
            assertEquals(4, BookmarkManager.bookmarks.size());
        } finally {
            // The list is closed even if an assertion failed, so later tests start on the plain
            // window.
            screen.closeBookmarks();
        }
    }
}
