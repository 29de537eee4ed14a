package unnamed;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;

/**
 * For tests on pages of the shared WebClient's current window: before each test the screen and
 * its current tab, after it the clipboard as it was before.
 */
public abstract class PageFixture {
    protected BrowserScreen screen;
    protected BrowserTab tab;
    private Vector clipboard;

    @Before
    public void start() throws Exception {
        screen = TestHost.browser();
        tab = screen.currentPage();
        clipboard = TestHost.saveClipboard();
    }

    @After
    public void restoreClipboard() {
        TestHost.restoreClipboard(clipboard);
    }

    /** The first text record of doc whose text starts with prefix, at node[0], index[0]; or null. */
    protected static byte[] findText(FormView doc, String prefix, LayoutNode[] node, int[] index) {
        node[0] = doc.root;
        index[0] = -1;
        byte[] t;
        while ((t = doc.reader.next(doc.root, -1L, null, node, index, 1)) != null
                && !(FormView.isText(t[0]) && LayoutNode.textOf(t, doc).startsWith(prefix))) {
        }
        return t;
    }

    /** Loads url into the tab and waits until it shows the page. */
    protected FormView load(String url) throws Exception {
        return TestHost.load(tab, url);
    }
}
