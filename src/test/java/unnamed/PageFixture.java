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

    /** Loads url into the tab and waits until it shows the page. */
    protected FormView load(String url) throws Exception {
        return TestHost.load(tab, url);
    }
}
