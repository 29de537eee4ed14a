package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Text selection from the menu: cursors by keys, Copy to the clipboard, paste, Search. */
public class SelectionTest extends PageFixture {
    private static final String PARAGRAPH = "Alpha beta gamma";
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.serve(ex -> {
            String path = ex.getRequestURI().toString();
            String html = path.startsWith("/find")
                    ? "<html><head><title>Found</title></head><body><p>" + path + "</p></body></html>"
                    : "<html><head><title>Para</title></head><body><p>Top</p><p>Alpha <b>beta</b> gamma</p><p>Next</p></body></html>";
            byte[] body = html.getBytes("UTF-8");
            TestHost.reply(ex, 200, "text/html; charset=utf-8", body);
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** The open menu of the tab (a popup such as the selection's menu first), or null. */
    private ListMenu openMenu() {
        return TestHost.openMenu(screen.currentPage());
    }

    /** Moves the open menu's highlight to the entry of action id with the keys and chooses it. */
    private void choose(final int id) throws Exception {
        assertTrue(TestHost.waitFor(5000, () -> openMenu() != null));
        final ListMenu menu = openMenu();
        for (int i = 0; i < menu.items.size() && ListMenu.getIndex(menu.getSelectedItem()) != id; i++) {
            final int at = menu.selectedIndex;
            TestHost.key(TestHost.DOWN);
            TestHost.waitFor(2000, () -> menu.selectedIndex != at);
        }
        assertEquals(id, ListMenu.getIndex(menu.getSelectedItem()));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> openMenu() == null));
    }

    /**
     * Menu, "Select text"; select fixes the start before the paragraph, rights move the end over
     * its three runs to its last letter (entering a run is a step of its own).
     */
    private void selectParagraph() throws Exception {
        load(base + "/para");
        TestHost.key(TestHost.SOFT1);
        choose(BrowserScreen.ACTION_SELECT_TEXT);
        final PredictiveTextInput selection = PredictiveTextInput.getInstance();
        assertTrue(TestHost.waitFor(5000, () -> selection.isActive()));
        TestHost.key(TestHost.SELECT);
        for (int i = 0; i < 18; i++) {
            TestHost.key(TestHost.RIGHT);
        }
        assertTrue(TestHost.waitFor(5000, () -> selection.getTokenCount() == PARAGRAPH.length()));
        // Select again commits: the Copy / Search / Send / Cancel menu opens.
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> openMenu() != null && ListMenu.getIndex(openMenu().getItem(0)) == Clipboard.ACTION_COPY));
    }

    @Test(timeout = 30000)
    public void copyPutsTheSelectedTextOnTheClipboardAndPasteShowsItInTheAddressBar() throws Exception {
        selectParagraph();
        choose(Clipboard.ACTION_COPY);
        assertEquals(PARAGRAPH, Clipboard.get());
        assertFalse(PredictiveTextInput.getInstance().isActive());
        // In a new window the right soft key opens the address bar; its menu's Paste entry lists
        // the clipboard, and select pastes the newest entry.
        assertNotNull(screen.openWindow(null));
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> screen.inputBar.isShown() && TextEditor.getInstance().active));
        TextEditor.getInstance().setText("");
        try {
            TestHost.key(TestHost.SOFT1);
            choose(2);
            assertTrue(TestHost.waitFor(5000, () -> screen.display.getCurrent() instanceof Clipboard));
            TestHost.key(TestHost.SELECT);
            assertTrue(TestHost.waitFor(5000, () -> screen.display.getCurrent() == screen));
            assertEquals(PARAGRAPH, TextEditor.getInstance().getText());
            // The release of select stays with the list: the field is not submitted.
            Thread.sleep(200);
            assertTrue(screen.inputBar.isShown() && TextEditor.getInstance().active);
        } finally {
            screen.inputBar.setShown(false);
            screen.closeWindow(screen.tabs.size() - 1);
        }
    }

    @Test(timeout = 30000)
    public void theKeypadsMenuKeyOpensTheEditorsMenuForPasteAndGo() throws Exception {
        java.util.Vector saved = TestHost.saveClipboard();
        Clipboard.put(base + "/find?pasted");
        assertNotNull(screen.openWindow(null));
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> screen.inputBar.isShown() && TextEditor.getInstance().active));
        TextEditor.getInstance().setText("");
        // The keypad a touch screen's editor shows; its top left key opens the editor's menu.
        Stats.getInstance().show();
        int menuKeyY = screen.getHeight() - Stats.HEIGHT + 5;
        try {
            TestHost.tap(2, menuKeyY);
            choose(2);
            assertTrue(TestHost.waitFor(5000, () -> screen.display.getCurrent() instanceof Clipboard));
            TestHost.key(TestHost.SELECT);
            assertTrue(TestHost.waitFor(5000, () -> base.concat("/find?pasted").equals(TextEditor.getInstance().getText())));
            TestHost.tap(2, menuKeyY);
            choose(1);
            assertTrue(TestHost.waitFor(10000, () -> "Found".equals(screen.currentPage().getCurrentItem().getTitle())));
        } finally {
            Stats.getInstance().hide();
            TestHost.restoreClipboard(saved);
            screen.inputBar.setShown(false);
            screen.closeWindow(screen.tabs.size() - 1);
        }
    }

    @Test(timeout = 30000)
    public void searchOpensTheChosenEnginesAddressForTheSelectedText() throws Exception {
        Options options = screen.getOptions();
        int before = options.getSelectedIndex();
        Object[] engine = null;
        try {
            options.add("Local", base + "/find?q=", 0);
            engine = (Object[]) options.entries.lastElement();
            options.deselect(options.entries.size() - 1);
            selectParagraph();
            choose(Clipboard.ACTION_SEARCH);
            assertTrue(TestHost.waitFor(10000, () -> "Found".equals(tab.getCurrentItem().getTitle())));
            assertEquals(base + "/find?q=Alpha+beta+gamma", tab.getCurrentItem().url);
        } finally {
            options.entries.removeElement(engine);
            options.deselect(before < 0 ? 0 : before);
        }
    }

    @Test(timeout = 30000)
    public void theFirstStepShowsTheStartCursorAndItsOwnSoftKeys() throws Exception {
        load(base + "/para");
        TestHost.key(TestHost.SOFT1);
        choose(BrowserScreen.ACTION_SELECT_TEXT);
        final PredictiveTextInput selection = PredictiveTextInput.getInstance();
        try {
            // Select / Cancel, not the window's own keys, and the start cursor is painted.
            assertTrue(TestHost.waitFor(5000, () -> screen.getSoftCommand(1) == selection.currentCommand
                    && screen.getSoftCommand(3) == selection.defaultCommand && hasCursorPixel()));
            assertNotNull(selection.currentCommand);
            // The left soft key fixes the start, as select does.
            TestHost.key(TestHost.SOFT1);
            assertTrue(TestHost.waitFor(5000, () -> selection.getState() == 2));
            // The right soft key cancels.
            TestHost.key(TestHost.SOFT2);
            assertTrue(TestHost.waitFor(5000, () -> !selection.isActive()));
        } finally {
            selection.stopInput();
        }
    }

    @Test(timeout = 30000)
    public void aQuickDragSelectsFromThePressToTheRelease() throws Exception {
        final FormView doc = load(base + "/para");
        LayoutNode[] node = new LayoutNode[1];
        int[] index = new int[1];
        assertNotNull(findText(doc, "beta", node, index));
        int[] r = (int[]) ((Object[]) doc.getRects(node[0], index[0]).elementAt(0))[1];
        int[] from = screen.toScreen(doc, r[0] + 1, r[1] + r[3] / 2);
        int to = from[0] + r[2] - 3;
        final PredictiveTextInput selection = PredictiveTextInput.getInstance();
        screen.executeAction(BrowserScreen.ACTION_SELECT_TEXT);
        try {
            // One move, already near the release (a fast mouse), then the release.
            TestHost.access().getDisplayAccess().pointerPressed(from[0], from[1]);
            Thread.sleep(80);
            TestHost.access().getDisplayAccess().pointerDragged(to, from[1]);
            TestHost.access().getDisplayAccess().pointerReleased(to, from[1]);
            assertTrue(TestHost.waitFor(5000, () -> openMenu() != null));
            assertEquals(4, selection.getTokenCount());
            choose(Clipboard.ACTION_COPY);
            assertEquals("beta", Clipboard.get());
        } finally {
            if (openMenu() != null) {
                choose(Clipboard.ACTION_CANCEL);
            }
            selection.stopInput();
        }
    }

    /** Whether the screen shows the colour of the selection's cursor bar. */
    private static boolean hasCursorPixel() {
        java.awt.image.BufferedImage image = TestHost.screen();
        int color = Resources.isDarkTheme() ? 0x168AC5 : 0x9CE7;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test(timeout = 30000)
    public void cancelEndsTheSelectionAndLeavesTheClipboard() throws Exception {
        Clipboard.put("kept");
        selectParagraph();
        choose(Clipboard.ACTION_CANCEL);
        assertFalse(PredictiveTextInput.getInstance().isActive());
        assertEquals("kept", Clipboard.get());
    }
}
