/*
 * Saves settings, input history and shortcut keys to RMS, then runs the start code again to check
 * what comes back. Every test runs between two calls of clearStores, so it begins with none of the
 * "cfg", "inp" or "key" records. tearDown also reloads the settings and the shortcut table into
 * memory so other test classes see first-start state. Menu-driven tests go through choose, which
 * opens the main menu and steps to an entry by key presses. Page tests serve small HTML pages from
 * a local HttpServer.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Settings, input history and shortcut keys kept in RMS and read back by the start code. */
public class StorageTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Clearing before each test is what lets the first test assert that nothing is saved yet,
        // whatever an earlier class stored.
        clearStores();
    }

    @After
    public void tearDown() {
        clearStores();
        // Leave the in-memory settings as a first start has them, for other test classes.
        Resources.load();
        ShortcutKeys.reload();
    }

    /**
     * Only these three stores are deleted; others such as "his" are left to the code under test.
     */
    private static void clearStores() {
        Resources.deleteStore("cfg");
        Resources.deleteStore("inp");
        Resources.deleteStore("key");
    }

    @Test
    public void settingsChangedByTheProgramHoldAfterARestart() {
        NaviManager.init();
        assertFalse("nothing saved yet", Resources.hasConfig());
        assertFalse(Resources.isDarkTheme());

        Resources.viewMode = 1;
        Resources.zoomMode = 4;
        Resources.smoothScroll = false;
        Resources.clearFlags[4] = true;
        Resources.setTheme(1);
        // This is the test's only write; without it the later init would find no record and
        // hasConfig would stay false.
        Resources.flush();

        // What a second run finds before loading: the defaults.
        Resources.viewMode = 0;
        Resources.zoomMode = 2;
        Resources.smoothScroll = true;
        Resources.clearFlags[4] = false;
        Resources.setTheme(0);

        // init runs the start-up load over the defaults set above, so every value asserted next
        // can only have come from the stored record.
        NaviManager.init();
        assertTrue(Resources.hasConfig());
        assertEquals(1, Resources.viewMode);
        assertEquals(4, Resources.zoomMode);
        assertFalse(Resources.smoothScroll);
        assertTrue(Resources.clearFlags[4]);
        assertTrue(Resources.isDarkTheme());
        // Comparing one slot against the dark palette checks that the colour table was rebuilt
        // from the stored theme, not just the theme flag.
        assertEquals("dark palette after the restart", Resources.palette(true)[141], Resources.colors[141]);
        assertTrue(Resources.colors[141] != Resources.colors[0]);
    }

    @Test
    public void viewCommandsAreSavedAndOthersAreNotTaken() {
        NaviManager.init();
        // By the assertions below, command 57 sets viewMode 1, 68 sets fontMode 1 and 79 sets
        // zoomMode 4; 59 returns false and is not taken.
        assertTrue(Resources.applySetting(57));
        assertTrue(Resources.applySetting(68));
        assertTrue(Resources.applySetting(79));
        assertFalse(Resources.applySetting(59));
        Resources.viewMode = 0;
        Resources.fontMode = 0;
        Resources.zoomMode = 0;
        NaviManager.init();
        assertEquals(1, Resources.viewMode);
        assertEquals(1, Resources.fontMode);
        assertEquals(4, Resources.zoomMode);
    }

    /** Opens the window's main menu and runs the entry of that action id, moving to it by keys. */
    private static void choose(final BrowserScreen screen, int id) throws Exception {
        // Waiting for the menu to exist and be dirty keeps the DOWN presses from arriving before
        // the menu takes keys.
        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, () -> screen.currentPage().currentMenu() != null
                && screen.currentPage().currentMenu().dirty));
        ListMenu menu = screen.currentPage().currentMenu();
        // The loop presses DOWN at most once per item, so an id that is not listed ends at the
        // assertion below instead of looping forever; the 30 ms pause lets each key be handled.
        for (int i = 0; i < menu.items.size() && ListMenu.getIndex(menu.getSelectedItem()) != id; i++) {
            TestHost.key(TestHost.DOWN);
            Thread.sleep(30);
        }
        assertEquals(id, ListMenu.getIndex(menu.getSelectedItem()));
        TestHost.key(TestHost.SELECT);
    }

    /**
     * init after browser() resets the settings from the records that setUp has just deleted.
     */
    private static BrowserScreen startedScreen() throws Exception {
        BrowserScreen screen = TestHost.browser();
        NaviManager.init();
        return screen;
    }

    @Test(timeout = 30000)
    public void aViewSettingChosenFromTheMenuHoldsAfterARestart() throws Exception {
        final BrowserScreen screen = startedScreen();
        choose(screen, BrowserScreen.ACTION_VIEW);
        final ListMenu main = screen.currentPage().currentMenu();
        // The view submenu has focus once findFocused returns something other than the main menu.
        assertTrue(TestHost.waitFor(5000, () -> main.findFocused() != main));
        ListMenu view = main.findFocused();
        assertEquals("the view submenu", 58, ListMenu.getIndex(view.getItem(0)));
        assertFalse("the current choice is off", ListMenu.isActive(view.getItem(0)));
        TestHost.key('2'); // fit to screen
        // The wait also needs the "cfg" record, so the restart below cannot run before the choice
        // is saved.
        assertTrue(TestHost.waitFor(5000, () -> !screen.currentPage().isMenuVisible() && Resources.viewMode == 1
                && Resources.readRecord("cfg") != null));

        NaviManager.init(); // a restart: the defaults, then what is stored
        assertEquals(1, Resources.viewMode);
    }

    @Test(timeout = 40000)
    public void clearingAccessHistoryAndCookiesKeepsTheUncheckedKinds() throws Exception {
        // Holds the Cookie header of the latest request; each request overwrites it, so after the
        // reload it shows only what was sent after clearing.
        final String[] sent = new String[1];
        HttpServer server = TestHost.serve(exchange -> {
            sent[0] = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] body = "<title>Jar</title><p>x".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Set-Cookie", "id=42; Path=/");
            TestHost.reply(exchange, 200, "text/html", body);
        });
        final BrowserScreen screen = startedScreen();
        final BrowserTab tab = screen.currentPage();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/jar";
            screen.loadUrl(url, 0, -1, tab);
            waitForTitle(tab, "Jar");
            Resources.typedHosts.addElement("kept.example");
            // Setting every flag, not just two, clears any choice left by an earlier test, so only
            // access history (2) and cookies (4) are checked.
            for (int i = 0; i < Resources.clearFlags.length; i++) {
                Resources.clearFlags[i] = i == 2 || i == 4; // access history and cookies
            }

            // Menu, clear private data: the page shows the last choice; its Clear key runs it.
            choose(screen, BrowserScreen.ACTION_CLEAR_DATA);
            assertTrue(TestHost.waitFor(5000, () -> "ext:clear_data".equals(screen.currentPage().getCurrentItem().url)));
            TestHost.key(TestHost.SOFT1);
            // The wait ends only when the clear has run and emptied the in-memory history.
            assertTrue(TestHost.waitFor(5000, () -> screen.history.urls.isEmpty()));
            assertNull("and in RMS", Resources.readRecord("his"));
            assertEquals("input history unchecked, kept", 1, Resources.typedHosts.size());
            screen.dismissPopup();

            screen.loadUrl("ext:lp:lp_history", 0, -1, tab);
            waitForTitle(tab, "History");
            assertEquals(0, tab.getCurrentItem().links.size());
            screen.loadUrl(url, 0, -1, tab);
            // The check that the URL does not start with "ext:" keeps an internal page titled
            // "Jar" from passing for the served one.
            assertTrue(TestHost.waitFor(10000, () -> "Jar".equals(tab.getCurrentItem().getTitle())
                    && !tab.getCurrentItem().url.startsWith("ext:")));
            assertNull("no cookie is sent", sent[0]);
        } finally {
            server.stop(0);
            Resources.typedHosts.removeAllElements();
            Loader.clearCookies();
        }
    }

    /** Waits until the window shows a page of the given title. */
    private static void waitForTitle(final BrowserTab tab, final String title) throws Exception {
        assertTrue("page " + title, TestHost.waitFor(10000, () -> {
            FormView doc = tab.getCurrentItem();
            return doc != null && title.equals(doc.getTitle());
        }));
    }

    @Test(timeout = 40000)
    public void aBoundKeyOpensItsPageFromAnotherPageUntilUnbound() throws Exception {
        HttpServer server = TestHost.serve(exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = ("<title>Page " + name + "</title><p>" + name).getBytes("UTF-8");
            TestHost.reply(exchange, 200, "text/html", body);
        });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            BrowserScreen screen = startedScreen();
            BrowserTab tab = screen.currentPage();

            screen.loadUrl(base + "a", 0, -1, tab);
            waitForTitle(tab, "Page a");
            choose(screen, BrowserScreen.ACTION_BIND_KEY);
            // Binding takes the first free key, slot 0, which the title then shows as "1 ".
            assertTrue(TestHost.waitFor(5000, () -> ShortcutKeys.findIndex(tab.getCurrentItem()) == 0));
            assertEquals("the title shows the key", "1 Page a", tab.getTitle());

            screen.loadUrl(base + "b", 0, -1, tab);
            waitForTitle(tab, "Page b");
            TestHost.key('1');
            waitForTitle(tab, "Page a");

            // The shortcut keys picker from the menu opens the page of the chosen key.
            screen.loadUrl(base + "b", 0, -1, tab);
            waitForTitle(tab, "Page b");
            choose(screen, BrowserScreen.ACTION_SHORTCUTS);
            // The picker opens as one modal tab; SOFT1 closes it and opens the page of the
            // selected key.
            assertTrue(TestHost.waitFor(5000, () -> screen.modalTabs.size() == 1));
            TestHost.key(TestHost.SOFT1);
            assertTrue(TestHost.waitFor(5000, () -> screen.modalTabs.isEmpty()));
            waitForTitle(tab, "Page a");

            choose(screen, BrowserScreen.ACTION_UNBIND_KEY);
            // -1 from findIndex means the page no longer has a key.
            assertTrue(TestHost.waitFor(5000, () -> ShortcutKeys.findIndex(tab.getCurrentItem()) == -1));
            screen.loadUrl(base + "b", 0, -1, tab);
            waitForTitle(tab, "Page b");
            TestHost.key('1');
            // After unbinding, pressing '1' should change nothing, so there is no state to wait
            // for; the fixed pause gives a wrong load time to happen before the title is checked.
            Thread.sleep(500);
            assertEquals("Page b", tab.getCurrentItem().getTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 40000)
    public void aKeyPickedOnTheShortcutListIsBoundToTheWindowsPage() throws Exception {
        HttpServer server = TestHost.serve(exchange -> {
            byte[] body = "<title>Listed</title><p>x".getBytes("UTF-8");
            TestHost.reply(exchange, 200, "text/html", body);
        });
        try {
            final BrowserScreen screen = startedScreen();
            final BrowserTab tab = screen.currentPage();
            screen.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/", 0, -1, tab);
            waitForTitle(tab, "Listed");

            // Menu, the shortcut list: down to key 3, select picks it, Bind gives it the page.
            choose(screen, BrowserScreen.ACTION_SHORTCUT_LIST);
            assertTrue(TestHost.waitFor(5000, () -> screen.modalTabs.size() == 1));
            // Three DOWN presses then SELECT pick the row that the test expects to be slot 2, the
            // third key; SOFT1 then binds it and closes the list.
            for (int i = 0; i < 3; i++) {
                TestHost.key(TestHost.DOWN);
                Thread.sleep(30);
            }
            TestHost.key(TestHost.SELECT);
            Thread.sleep(100);
            TestHost.key(TestHost.SOFT1);
            assertTrue(TestHost.waitFor(5000, () -> screen.modalTabs.isEmpty()));
            assertEquals(2, ShortcutKeys.findIndex(tab.getCurrentItem()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aShortConfigRecordKeepsTheDefaultsForTheRest() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record holds a leading int and a single byte for zoomMode, then ends; the load must
        // stop there and keep the defaults for every later field.
        out.writeInt(1);
        out.writeByte(3); // zoomMode, then the record ends
        assertTrue(Resources.writeRecord("cfg", bytes.toByteArray()));

        NaviManager.init();
        assertEquals(3, Resources.zoomMode);
        // imageMode 1, smooth scrolling and the light theme are the defaults a missing field
        // leaves in place.
        assertEquals(1, Resources.imageMode);
        assertTrue(Resources.smoothScroll);
        assertFalse(Resources.isDarkTheme());
    }

    @Test
    public void typedHostsComeBackAndClearingInputHistoryRemovesThem() {
        NaviManager.init();
        Resources.typedHosts.addElement("example.com");
        Resources.allSuggestions.addElement("weather");
        // reset stores both lists; emptying them by hand afterwards means only the stored copy can
        // restore them.
        Resources.reset(); // what SuggestBox.close calls

        Resources.typedHosts.removeAllElements();
        Resources.allSuggestions.removeAllElements();
        NaviManager.init();
        assertTrue(Resources.ready);
        assertEquals("example.com", Resources.typedHosts.elementAt(0));
        assertEquals("weather", Resources.allSuggestions.elementAt(0));

        boolean[] kinds = new boolean[9];
        // Kind 1 alone is input history; both typed hosts and suggestions must be gone after the
        // next init.
        kinds[1] = true;
        Resources.clearData(kinds);
        NaviManager.init();
        assertEquals(0, Resources.typedHosts.size());
        assertEquals(0, Resources.allSuggestions.size());
    }

    @Test
    public void aPageBoundToAKeyIsFoundAgainAfterARestart() {
        NaviManager.init();
        ShortcutKeys keys = ShortcutKeys.getInstance();
        FormView page = FormView.create();
        page.url = "http://127.0.0.1/a.html";
        FormView other = FormView.create();
        other.url = "http://127.0.0.1/b.html";

        assertEquals(-1, ShortcutKeys.findIndex(page));
        // bindKey with 0 binds and returns 0; with 1 it unbinds and also returns 0 when the page
        // has no key.
        assertEquals(0, keys.bindKey(page, 0));
        int index = ShortcutKeys.findIndex(page);
        assertEquals("first free key is 1", 0, index);

        NaviManager.init(); // rereads the table from RMS
        assertEquals(index, ShortcutKeys.findIndex(page));
        assertEquals(-1, ShortcutKeys.findIndex(other));
        assertEquals(ShortcutKeys.TYPE_PAGE, keys.getType(index));
        // slotOfKey turns the key character into a slot number, so the stored URL is reached by
        // key as well as by index.
        assertEquals("http://127.0.0.1/a.html", keys.getUrl(ShortcutKeys.slotOfKey('1')));
        assertTrue(keys.getName(index).startsWith("1 "));

        // Unbinding frees the key; unbinding a page without a key changes nothing.
        assertEquals(0, keys.bindKey(page, 1));
        assertEquals(-1, ShortcutKeys.findIndex(page));
        assertEquals(0, keys.bindKey(page, 1));
        NaviManager.init();
        assertEquals(ShortcutKeys.TYPE_EMPTY, keys.getType(index));
    }

    @Test
    public void bindingIsRefusedForInternalPagesAndWhenEveryKeyIsTaken() {
        NaviManager.init();
        ShortcutKeys keys = ShortcutKeys.getInstance();
        FormView internal = FormView.create();
        internal.url = "ext:bmk";
        // -2 means refused for an internal "ext:" page.
        assertEquals(-2, keys.bindKey(internal, 0));

        for (int i = 0; i < ShortcutKeys.SLOTS; i++) {
            FormView page = FormView.create();
            page.url = "http://127.0.0.1/" + i;
            // Binding SLOTS distinct pages takes every key, so the extra page that follows gets -1
            // and stays unbound.
            assertEquals(0, keys.bindKey(page, 0));
        }
        FormView extra = FormView.create();
        extra.url = "http://127.0.0.1/extra";
        assertEquals(-1, keys.bindKey(extra, 0));
        assertEquals(-1, ShortcutKeys.findIndex(extra));

        // Clearing the navigation data frees every key, in RMS too.
        boolean[] kinds = new boolean[9];
        // Kind 7 is the navigation data, which covers the shortcut keys; init then rereads the
        // emptied table from RMS.
        kinds[7] = true;
        Resources.clearData(kinds);
        NaviManager.init();
        for (int i = 0; i < ShortcutKeys.SLOTS; i++) {
            assertEquals(ShortcutKeys.TYPE_EMPTY, keys.getType(i));
        }
    }
}
