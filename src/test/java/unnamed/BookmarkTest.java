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
        Resources.deleteStore("bmk");
    }

    @After
    public void tearDown() {
        Resources.deleteStore("bmk");
        BookmarkManager.reloadBookmarks();
    }

    private static Resource entry(int id, int parent, int flags, String name, String url) {
        Resource r = new Resource();
        r.id = (short) id;
        r.parentId = (short) parent;
        r.flags = (byte) flags;
        r.name = name;
        r.url = url;
        return r;
    }

    private static Resource find(Vector list, String name) {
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
        list.addElement(entry(1, -1, 5, "Folder", ""));
        list.addElement(entry(2, 1, 4, "In folder", "http://127.0.0.1/a|b"));
        list.addElement(entry(3, -1, 0x14, "Direct", "http://127.0.0.1/direct"));
        return list;
    }

    @Test
    public void savedBookmarksComeBackAfterAReload() {
        BookmarkManager.persist(sample(), 3);
        BookmarkManager.bookmarks.removeAllElements();

        BookmarkManager.reloadBookmarks();
        Vector list = BookmarkManager.bookmarks;
        assertEquals(4, list.size());
        assertEquals(" .. ", ((Resource) list.elementAt(0)).name);
        Resource inFolder = find(list, "In folder");
        assertEquals(1, inFolder.parentId);
        assertEquals("http://127.0.0.1/a|b", inFolder.url);
        assertEquals(0x14, find(list, "Direct").flags);
        assertEquals(1, find(list, "Folder").flags & 1);
        // The stored URLs, folders left out.
        assertEquals(2, Resources.favorites.size());
    }

    @Test
    public void exportedTextImportsBackToTheSameList() throws Exception {
        BookmarkManager.persist(sample(), 3);
        String[] chunks = BookmarkManager.exportBookmarks();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < chunks.length; i++) {
            text.append(chunks[i]);
        }
        assertTrue(text.toString().indexOf("%7C") != -1);

        Resources.deleteStore("bmk");
        BookmarkManager.importString(java.util.Base64.getEncoder().encodeToString(text.toString().getBytes("UTF-8")));
        assertTrue(BookmarkManager.flushImport());

        BookmarkManager.reloadBookmarks(); // from RMS: the import was stored
        Vector list = BookmarkManager.bookmarks;
        assertEquals(4, list.size());
        assertEquals(1, find(list, "In folder").parentId);
        assertEquals(-1, find(list, "Folder").parentId);
        assertEquals(1, find(list, "Folder").flags & 1);
        assertEquals(0x10, find(list, "Direct").flags & 0x10);
    }

    private static BrowserScreen startedScreen() throws Exception {
        final cn.uc.application.app.WebClient midlet = TestHost.midlet();
        assertTrue(TestHost.waitFor(15000, () -> cn.uc.application.app.WebClient.engine != null
                && midlet.display.getCurrent() == cn.uc.application.app.WebClient.engine));
        return BrowserScreen.getInstance();
    }

    @Test(timeout = 30000)
    public void theBookmarksAddedInTheManagerAreThereAfterARestart() throws Exception {
        BrowserScreen screen = startedScreen();
        BookmarkManager.reloadBookmarks();
        int before = BookmarkManager.bookmarks.size();
        FormView page = screen.currentPage().getCurrentItem();

        // "Add bookmark" from the menu: the manager opens on the add form filled from the page.
        screen.executeAction((byte) 13);
        BookmarkManager manager = (BookmarkManager) screen.currentPage().subTab;
        manager.handleCommand(manager.leftCommand); // save
        assertEquals(before + 1, BookmarkManager.bookmarks.size());

        // New folder from the manager's menu (command 22), named in its form.
        BookmarkManager folders = (BookmarkManager) screen.currentPage().subTab;
        folders.runCommand((byte) 22);
        screen.currentPage().getCurrentItem().handler.setField("n", "Kept folder");
        folders.handleCommand(folders.leftCommand);
        screen.closeBookmarks();

        // A restart reads the list back from RMS.
        BookmarkManager.bookmarks.removeAllElements();
        BookmarkManager.reloadBookmarks();
        Vector list = BookmarkManager.bookmarks;
        assertEquals(before + 2, list.size());
        Resource added = null;
        for (int i = 1; i < list.size(); i++) {
            Resource r = (Resource) list.elementAt(i);
            if (page.url.equals(r.url)) {
                added = r;
            }
        }
        assertNotNull("the page's bookmark", added);
        assertEquals(page.getTitle(), added.name);
        Resource folder = find(list, "Kept folder");
        assertEquals(1, folder.flags & 1);
        assertEquals(-1, folder.parentId);
    }

    @Test(timeout = 30000)
    public void anAddFormWithAnEmptyNameAddsNothing() throws Exception {
        BrowserScreen screen = startedScreen();
        BookmarkManager.reloadBookmarks();
        int before = BookmarkManager.bookmarks.size();
        screen.executeAction((byte) 13);
        BookmarkManager manager = (BookmarkManager) screen.currentPage().subTab;
        screen.currentPage().getCurrentItem().handler.setField("n", "");
        manager.handleCommand(manager.leftCommand);
        screen.closeBookmarks();
        assertEquals(before, BookmarkManager.bookmarks.size());
        BookmarkManager.reloadBookmarks();
        assertEquals(before, BookmarkManager.bookmarks.size());
    }

    @Test
    public void anEmptyStoreIsSeededWithTheDefaultsAtTheRoot() {
        BookmarkManager.reloadBookmarks();
        Vector list = BookmarkManager.bookmarks;
        assertTrue("slot 0 is there", list.size() >= 1);
        assertNotNull("the defaults were stored", Resources.readRecord("bmk"));
        for (int i = 1; i < list.size(); i++) {
            assertEquals(-1, ((Resource) list.elementAt(i)).parentId);
        }
    }

    @Test
    public void theDefaultsIncludeTheDataResourceOfTheJar() throws Exception {
        TestHost.midlet();
        Vector list = new Vector();
        short next = BookmarkManager.loadDefaults(list, (short) 1);
        Resource example = find(list, "Example Net");
        assertNotNull("entry from /data", example);
        assertEquals("http://www.example.net/", example.url);
        assertEquals(list.size(), next);
    }
}
