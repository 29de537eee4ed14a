package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/** Pointer events into the running WebClient: tap a link, drag, swipe back, long press. */
public class TouchTest extends PageFixture {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.serve(ex -> {
            String path = ex.getRequestURI().getPath();
            StringBuilder html = new StringBuilder("<html><head><title>");
            if (path.startsWith("/words")) {
                html.append("Words</title></head><body><p>Top</p><p>Alpha beta gamma delta</p>");
            } else if (path.startsWith("/later")) {
                html.append("Later</title></head><body>Alpha bravo<br>Second line golf<br>Third line<br>Fourth line");
            } else if (path.startsWith("/wrap")) {
                html.append("Wrap</title></head><body><p>Alpha bravo charlie delta echo foxtrot golf hotel india juliet</p>");
            } else if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            } else if (path.startsWith("/second")) {
                html.append("Second</title></head><body><p>The second page</p>");
            } else {
                html.append("Links</title></head><body><p>Top</p><p><a href=\"/second\">Second page link</a></p>");
                for (int i = 0; i < 40; i++) {
                    html.append("<p>Line ").append(i).append("</p>");
                }
            }
            byte[] body = html.append("</body></html>").toString().getBytes("UTF-8");
            TestHost.reply(ex, 200, "text/html; charset=utf-8", body);
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Screen centre of the first record of type whose text starts with prefix. */
    private int[] centreOf(FormView doc, String prefix) {
        LayoutNode[] nd = new LayoutNode[1];
        int[] ix = new int[1];
        if (findText(doc, prefix, nd, ix) == null) {
            return null;
        }
        int[] r = (int[]) ((Object[]) doc.getRects(nd[0], ix[0]).elementAt(0))[1];
        return screen.toScreen(doc, r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    private static void press(int x, int y) {
        TestHost.access().getDisplayAccess().pointerPressed(x, y);
    }

    private static void drag(int x, int y) throws InterruptedException {
        // Moves closer than 40 ms to the last one are dropped.
        Thread.sleep(80);
        TestHost.access().getDisplayAccess().pointerDragged(x, y);
    }

    /** Presses at (x, y) and drags along the line to end, a step of 4 px a move. */
    private static void dragAlong(int x, int y, int end) throws InterruptedException {
        press(x, y);
        for (int at = x + 4; at < end; at += 4) {
            drag(at, y);
        }
        drag(end, y);
    }

    private static void release(int x, int y) {
        TestHost.access().getDisplayAccess().pointerReleased(x, y);
    }

    /**
     * Starts Select text from the menu, drags along the line from (x, y) to end and releases;
     * the text selected when the selection's menu opens.
     */
    private String dragSelect(int x, int y, int end) throws Exception {
        PredictiveTextInput selection = PredictiveTextInput.getInstance();
        screen.executeAction(BrowserScreen.ACTION_SELECT_TEXT);
        try {
            dragAlong(x, y, end);
            release(end, y);
            assertTrue(TestHost.waitFor(5000, () -> openMenu() != null));
            return selection.getSelectedText();
        } finally {
            selection.stopInput();
            closeMenu();
        }
    }

    /** The tab's open popup menu, or null. */
    private ListMenu openMenu() {
        return TestHost.openMenu(tab);
    }

    /** A screen point on the menu's entry of action id, as last painted. */
    private int[] entryPoint(ListMenu menu, int id) throws Exception {
        // The menu's entry positions come from its paint.
        Thread.sleep(300);
        for (int y = 0; y < screen.getHeight(); y += 2) {
            for (int x = 0; x < screen.getWidth(); x += 4) {
                Object entry = menu.itemAt(x, y);
                if (entry instanceof Object[] && ListMenu.getIndex(entry) == id) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    private void closeMenu() throws Exception {
        if (openMenu() != null) {
            TestHost.key(TestHost.SOFT2);
        }
        assertTrue(TestHost.waitFor(5000, () -> openMenu() == null));
    }

    @Test(timeout = 30000)
    public void aTapOnALinkOpensIt() throws Exception {
        FormView doc = load(base + "/links");
        int[] link = centreOf(doc, "Second page");
        TestHost.tap(link[0], link[1]);
        assertTrue(TestHost.waitFor(10000, () -> "Second".equals(tab.getCurrentItem().getTitle())));
        assertEquals(base + "/second", tab.getCurrentItem().url);
    }

    @Test(timeout = 30000)
    public void aPressInAWindowWhoseFirstLoadWasStoppedIsTaken() throws Exception {
        final BrowserTab window = screen.openWindow(base + "/slow");
        try {
            TestHost.key(TestHost.SOFT2); // stop: the window has no page
            assertTrue(TestHost.waitFor(5000, () -> !window.isActiveState() && window.getCurrentItem() == null));
            InputController.getInstance().onTouch(0, 80, 120);
            InputController.getInstance().onTouch(2, 80, 120);
        } finally {
            screen.closeWindow(screen.tabs.indexOf(window));
        }
    }

    @Test(timeout = 30000)
    public void aDragScrollsThePageAndATapDoesNot() throws Exception {
        final FormView doc = load(base + "/links");
        int[] line = centreOf(doc, "Line 5");
        TestHost.tap(line[0], line[1]);
        Thread.sleep(200);
        assertEquals(0, doc.scrollY);
        press(80, 170);
        for (int y = 160; y >= 60; y -= 10) {
            drag(80, y);
        }
        release(80, 60);
        // The content follows the finger: 110 px up (a fling may add to it).
        assertTrue(TestHost.waitFor(3000, () -> doc.scrollY >= 90));
        assertTrue(tab.getCurrentItem() == doc);
    }

    @Test(timeout = 30000)
    public void aSwipeToTheRightGoesBackAndAShortOneDoesNot() throws Exception {
        final FormView first = load(base + "/links");
        final FormView second = load(base + "/second");
        // 30 px is less than a quarter of the width: no swipe.
        press(60, 100);
        drag(75, 100);
        drag(90, 100);
        release(90, 100);
        Thread.sleep(300);
        assertTrue(tab.getCurrentItem() == second);
        // More than a quarter of the width, level: back to the first page.
        press(20, 100);
        for (int x = 40; x <= 140; x += 20) {
            drag(x, 102);
        }
        release(140, 102);
        assertTrue(TestHost.waitFor(5000, () -> tab.getCurrentItem() == first));
    }

    @Test(timeout = 30000)
    public void aLongPressOpensTheContextMenuAndAMovedPressDoesNot() throws Exception {
        boolean firstRun = BrowserScreen.firstRun;
        BrowserScreen.firstRun = false;
        try {
            final FormView doc = load(base + "/links");
            // A press that moves more than 8 px is no long press.
            press(80, 120);
            drag(80, 140);
            Thread.sleep(1500);
            release(80, 140);
            Thread.sleep(200);
            assertTrue(openMenu() == null);
            // Held still: after about a second the page's context menu opens.
            press(80, 120);
            assertTrue(TestHost.waitFor(5000, () -> openMenu() != null));
            ListMenu menu = openMenu();
            assertEquals(BrowserScreen.ACTION_NEW_WINDOW, ListMenu.getIndex(menu.getItem(0)));
            // The release that ends the long press does nothing else.
            release(80, 120);
            Thread.sleep(300);
            assertTrue(openMenu() == menu);
            assertTrue(tab.getCurrentItem() == doc);
        } finally {
            BrowserScreen.firstRun = firstRun;
            closeMenu();
        }
    }

    @Test(timeout = 30000)
    public void aDragOverAWordInTextSelectionSelectsItForCopy() throws Exception {
        final FormView doc = load(base + "/words");
        LayoutNode[] node = new LayoutNode[1];
        int[] index = new int[1];
        assertNotNull(findText(doc, "Alpha", node, index));
        int[] r = (int[]) ((Object[]) doc.getRects(node[0], index[0]).elementAt(0))[1];
        int[] start = screen.toScreen(doc, r[0] + 1, r[1] + r[3] / 2);
        int end = start[0] + StringUtil.stringWidth(doc.font, "Alpha") - 3;
        final PredictiveTextInput selection = PredictiveTextInput.getInstance();
        screen.executeAction(BrowserScreen.ACTION_SELECT_TEXT);
        try {
            assertTrue(selection.isActive());
            // The drag places the start cursor at the press and draws the end cursor along.
            dragAlong(start[0], start[1], end);
            assertTrue(TestHost.waitFor(3000, () -> selection.getTokenCount() == 5));
            // The release opens the selection's menu; a tap on its Copy entry copies.
            release(end, start[1]);
            assertTrue(TestHost.waitFor(5000, () -> openMenu() != null));
            int[] copy = entryPoint(openMenu(), Clipboard.ACTION_COPY);
            assertNotNull(copy);
            TestHost.tap(copy[0], copy[1]);
            assertTrue(TestHost.waitFor(5000, () -> "Alpha".equals(Clipboard.get())));
            assertTrue(!selection.isActive() && openMenu() == null);
        } finally {
            selection.stopInput();
        }
    }

    @Test(timeout = 30000)
    public void aDragOnALaterLineSelectsExactlyTheDraggedWords() throws Exception {
        final FormView doc = load(base + "/later");
        int[] line = centreOf(doc, "Second");
        int x = screen.toScreen(doc, 1, 0)[0];
        int end = x + StringUtil.stringWidth(doc.font, "Second line") - 2;
        // Not started by the pointer, the selection puts its start cursor on the next line down.
        assertEquals("Second line", dragSelect(x, line[1], end));
    }

    /** A press on the first letter of a wrapped paragraph's second line starts the selection before it. */
    @Test(timeout = 30000)
    public void aDragFromTheFirstLetterOfAWrappedLineSelectsItsFirstWord() throws Exception {
        final FormView doc = load(base + "/wrap");
        LayoutNode[] node = new LayoutNode[1];
        int[] index = new int[1];
        byte[] item = findText(doc, "Alpha", node, index);
        assertEquals(32, item[0]);
        // The second line's box and the first word on it.
        int[] r = (int[]) ((Object[]) doc.getRects(node[0], index[0]).elementAt(1))[1];
        String text = LayoutNode.textOf(item, doc);
        int from = ((short[]) doc.segmentEnds.elementAt(LayoutNode.findFieldOffset(item, FormView.textArgs, 1)))[0];
        String word = text.substring(from, text.indexOf(' ', from));
        int[] start = screen.toScreen(doc, r[0] + 1, r[1] + r[3] / 2);
        int end = start[0] + StringUtil.stringWidth(doc.font, word) - 2;
        assertEquals(word, dragSelect(start[0], start[1], end));
    }

    @Test(timeout = 30000)
    public void aDragHeldAtTheBottomEdgeKeepsScrollingAndSelecting() throws Exception {
        final FormView doc = load(base + "/links");
        int[] line = centreOf(doc, "Line 2");
        final PredictiveTextInput selection = PredictiveTextInput.getInstance();
        screen.executeAction(BrowserScreen.ACTION_SELECT_TEXT);
        try {
            press(5, line[1]);
            drag(10, line[1]);
            int bottom = screen.toScreen(doc, 0, doc.scrollY + doc.viewHeight - 6)[1];
            for (int y = line[1] + 15; y < bottom; y += 15) {
                drag(20, y);
            }
            drag(20, bottom);
            final int count = selection.getTokenCount();
            final int scroll = doc.scrollY;
            // The finger rests in the bottom band: the end cursor moves on a line at a time and
            // the page follows it, well past what the finger reached.
            assertTrue(TestHost.waitFor(5000, () -> doc.scrollY > scroll + 60 && selection.getTokenCount() > count + 20));
            release(20, bottom);
            assertTrue(TestHost.waitFor(5000, () -> openMenu() != null));
        } finally {
            selection.stopInput();
            closeMenu();
        }
    }
}
