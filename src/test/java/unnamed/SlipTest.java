package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * Slips mended in the browser's own code, one test per file. Each test fails on
 * the old line and passes on the mended one.
 */
public class SlipTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * BrowserTab: the zoom transition ends with zoomAlpha at limit. limit (view/content width in
     * 1/256) lies in 128..255 when the content is less than twice the view width; the old
     * (byte) cast stored it negative, and without smooth scrolling zoomAlpha was never set.
     */
    @Test
    public void zoomTransitionEndsAtTheWidthRatio() throws Exception {
        Method step = BrowserTab.class.getDeclaredMethod("stepTransition", new Class[] {FormView.class});
        step.setAccessible(true);
        boolean smooth = Resources.smoothScroll;
        try {
            FormView page = new FormView();
            page.viewWidth = 240;
            page.contentWidth = 300;
            Resources.smoothScroll = true;
            page.zoomState = 1;
            page.zoomAlpha = 250;
            step.invoke(null, new Object[] {page});
            assertEquals(0, page.zoomState);
            assertEquals(256 * 240 / 300, page.zoomAlpha);

            Resources.smoothScroll = false;
            page.zoomState = 2;
            page.zoomAlpha = 255;
            step.invoke(null, new Object[] {page});
            assertEquals(0, page.zoomState);
            assertEquals(204, page.zoomAlpha);
        } finally {
            Resources.smoothScroll = smooth;
        }
    }

    /**
     * TextEditor: TextField constraints are an enumeration, so an e-mail field (1) is not a digit
     * field, while NUMERIC (2) and PHONENUMBER (3) are, also with the PASSWORD modifier.
     */
    @Test
    public void onlyNumberFieldsStartInDigitMode() {
        TextEditor editor = new TextEditor();
        editor.configure((byte) 0, "me@example.org", TextField.EMAILADDR, 64, false);
        assertFalse(editor.isNumeric());
        editor.configure((byte) 0, "1.5", TextField.DECIMAL, 64, false);
        assertFalse(editor.isNumeric());
        editor.configure((byte) 0, "5551234", TextField.PHONENUMBER, 64, false);
        assertTrue(editor.isNumeric());
        editor.configure((byte) 0, "1234", TextField.NUMERIC | TextField.PASSWORD, 64, false);
        assertTrue(editor.isNumeric());
    }

    /**
     * TextEditor: a value that a NUMERIC TextBox rejects is retried with its digits only (the old
     * filter kept the characters 30..39, i.e. dropped every digit).
     */
    @Test(timeout = 30000)
    public void rejectedNumericValueKeepsItsDigits() throws Exception {
        final WebClient midlet = TestHost.midlet();
        TestHost.browser();
        Displayable before = midlet.display.getCurrent();
        try {
            new TextEditor().open((byte) 0, (byte) 0, "12a-3", 10, TextField.NUMERIC);
            assertTrue(TestHost.waitFor(5000, () -> midlet.display.getCurrent() instanceof TextBox));
            assertEquals("123", ((TextBox) midlet.display.getCurrent()).getString());
        } finally {
            midlet.display.setCurrent(before);
            TestHost.waitFor(5000, () -> midlet.display.getCurrent() == before);
        }
    }

    private static Resource byId(int id) {
        Vector list = BookmarkManager.bookmarks;
        for (int i = 1; i < list.size(); i++) {
            if (((Resource) list.elementAt(i)).id == id) {
                return (Resource) list.elementAt(i);
            }
        }
        return null;
    }

    /**
     * BookmarkManager: moving an entry into a folder that holds one of the same name replaces
     * that one, and the replacement is stored: after a reload the old entry stays gone (the old
     * code saved before removing it).
     */
    @Test(timeout = 30000)
    public void replacedBookmarkStaysGoneAfterAReload() throws Exception {
        final BrowserScreen screen = TestHost.browser();
        Vector list = new Vector();
        list.addElement(new Resource());
        list.addElement(TestHost.bookmark(1, -1, 1, "Folder", ""));
        list.addElement(TestHost.bookmark(2, 1, 0, "Same", "http://127.0.0.1/old"));
        list.addElement(TestHost.bookmark(3, -1, 0, "Same", "http://127.0.0.1/new"));
        BookmarkManager.persist(list, 4);
        BookmarkManager.reloadBookmarks();
        screen.openBookmarks();
        try {
            BookmarkManager manager = (BookmarkManager) screen.currentPage().subTab;
            manager.runCommandWithData((byte) 34, new Resource[] {byId(2), byId(3)});
            // The question "replace?" is answered yes.
            assertTrue(TestHost.waitFor(5000, () -> screen.isPopupActive()));
            screen.popup.close(0);

            BookmarkManager.bookmarks.removeAllElements();
            BookmarkManager.reloadBookmarks();
            assertEquals(3, BookmarkManager.bookmarks.size());
            assertEquals(null, byId(2));
            assertEquals(1, byId(3).parentId);
        } finally {
            screen.closeBookmarks();
            Resources.deleteStore("bmk");
            BookmarkManager.reloadBookmarks();
        }
    }

    /** Focuses the file list row named name, as the keys would; false while it is not listed. */
    private static boolean select(FormView form, LayoutNode node, String name) {
        for (int i = 0; form != null && form.records != null && node != null && i < node.childCount; i++) {
            Object child = node.children[i];
            byte[] data = child instanceof byte[] ? (byte[]) child : child instanceof LayoutNode ? ((LayoutNode) child).data : null;
            if (data != null && data[0] == 57) {
                Object[] row = (Object[]) form.records.elementAt(LayoutNode.findFieldOffset(data, BrowserTab.tagBytes, 0));
                if (name.equals(row[0])) {
                    form.selNode = node;
                    form.selIndex = i;
                    return true;
                }
            }
            if (child instanceof LayoutNode && select(form, (LayoutNode) child, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * FileBrowser: action 1 (open) enters the selected folder, as FIRE does (the old code passed
     * a key state that the key handler ignores).
     */
    @Test(timeout = 30000)
    public void openActionEntersTheSelectedFolder() throws Exception {
        final BrowserScreen screen = TestHost.browser();
        new File(TestHost.fsRoot, "c/slipfb/inner").mkdirs();
        String savedRoot = FileBrowser.rootPath;
        FileBrowser.rootPath = "/c/slipfb/";
        screen.openFiles();
        try {
            final FileBrowser files = (FileBrowser) screen.currentPage().subTab;
            assertTrue(TestHost.waitFor(5000, () -> {
                FormView list = files.screenManager.getCurrentItem();
                return list != null && select(list, list.root, "inner");
            }));
            files.runAction((byte) 1);
            assertTrue(TestHost.waitFor(5000, () -> "/c/slipfb/inner/".equals(FileBrowser.rootPath)));
        } finally {
            screen.dismissPopup();
            FileBrowser.rootPath = savedRoot;
        }
    }

    /** Counts the clips pushed and not yet popped. */
    private static final class ClipCount extends Graphics2 {
        int depth;

        ClipCount(Graphics g) {
            super(g);
        }

        public void pushClip() {
            depth++;
            super.pushClip();
        }

        public void popClip() {
            depth--;
            super.popClip();
        }
    }

    /**
     * SuggestBox: painting the box with its suggestion rows pops exactly the clips it pushes, so
     * the caller's clip is left alone (the old code popped once per row and once more at the
     * end).
     */
    @Test(timeout = 30000)
    public void suggestionPaintLeavesTheCallersClip() throws Exception {
        TestHost.browser();
        String[] words = {"slipone", "sliptwo", "slipthree"};
        for (int i = 0; i < words.length; i++) {
            Resources.allSuggestions.addElement(words[i]);
        }
        SuggestBox box = SuggestBox.getInstance();
        boolean effects = Resources.effects;
        try {
            Resources.effects = false;
            box.open(true, "slip");
            ClipCount g = new ClipCount(Image.createImage(240, 320).getGraphics());
            g.pushClip();
            g.setClip(0, 0, 100, 100);
            box.paint(g, false);
            assertEquals(1, g.depth);
            box.paint(g, true);
            assertEquals(1, g.depth);
        } finally {
            for (int i = 0; i < words.length; i++) {
                Resources.allSuggestions.removeElement(words[i]);
            }
            box.close();
            Resources.effects = effects;
        }
    }

    /**
     * LayoutNode: a table row that holds a stray item beside its cells is still placed (the old
     * code hid the whole row), and the table is as tall as its top padding plus its rows (the
     * old code added the top padding twice).
     */
    @Test
    public void tableRowWithAStrayItemIsPlacedBelowTheTopPadding() {
        FormView doc = FormView.create();
        CellStyle padded = new CellStyle();
        padded.set(38, 6000, (byte) 9);
        doc.setStyle(padded);
        doc.beginBlock(19, 0);
        doc.beginBlock(20, 0);
        doc.addText("stray");
        doc.beginBlock(21, 1);
        doc.addText("cell");
        doc.endBlock();
        doc.endBlock();
        doc.endBlock();
        doc.endContent();

        LayoutNode table = (LayoutNode) doc.root.children[0];
        LayoutNode row = (LayoutNode) table.children[0];
        LayoutNode cell = (LayoutNode) row.children[1];
        assertEquals(19, table.data[0]);
        assertEquals(0, LayoutNode.parentX(row));
        assertEquals(6, LayoutNode.parentY(row));
        assertTrue(LayoutNode.parentHeight(cell, doc) > 0);
        assertEquals(6 + LayoutNode.parentHeight(row, doc), LayoutNode.parentHeight(table, doc));
    }

    /**
     * BrowserTab: the menu's Back (12) is enabled when the window has a previous page and Forward
     * (11) when it has a next one; the old rules tested the opposite.
     */
    @Test(timeout = 30000)
    public void menuBackAndForwardFollowTheWindowsHistory() throws Exception {
        final BrowserScreen screen = TestHost.browser();
        com.sun.net.httpserver.HttpServer server = TestHost.serve(exchange -> TestHost.reply(exchange, 200,
                "text/html", ("<title>P" + exchange.getRequestURI().getPath() + "</title>x").getBytes("UTF-8")));
        BrowserTab window = screen.openWindow(null);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            TestHost.load(window, base + "/a");
            TestHost.load(window, base + "/b");
            assertTrue(menuEntryEnabled(screen, window, BrowserScreen.ACTION_BACK));
            assertFalse(menuEntryEnabled(screen, window, BrowserScreen.ACTION_FORWARD));
            screen.executeAction(BrowserScreen.ACTION_BACK);
            assertTrue(TestHost.waitFor(5000, () -> "P/a".equals(window.getCurrentItem().getTitle())));
            assertTrue(menuEntryEnabled(screen, window, BrowserScreen.ACTION_FORWARD));
        } finally {
            screen.closeWindow(screen.tabs.indexOf(window));
            server.stop(0);
        }
    }

    private static boolean menuEntryEnabled(BrowserScreen screen, BrowserTab window, int id) throws Exception {
        TestHost.key(TestHost.SOFT1);
        assertTrue(TestHost.waitFor(5000, () -> window.currentMenu() == screen.mainMenu && screen.mainMenu.dirty));
        try {
            for (int i = 0; i < screen.mainMenu.items.size(); i++) {
                Object entry = screen.mainMenu.getItem(i);
                if (ListMenu.getIndex(entry) == id) {
                    return ListMenu.isActive(entry);
                }
            }
            throw new AssertionError("no menu entry " + id);
        } finally {
            TestHost.key(TestHost.SOFT2);
            assertTrue(TestHost.waitFor(5000, () -> !window.isMenuVisible()));
        }
    }
}
