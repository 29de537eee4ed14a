package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** The address bar, its suggestions and a page's text field, through keys into the running WebClient. */
public class AddressBarTest {
    /** The characters of key 1, in tap order. */
    private static final String KEY1 = "./:";

    private BrowserScreen screen;
    private HttpServer server;
    private String host;
    private BrowserTab window;
    private final Vector queries = new Vector();
    /** The editor's input mode as the keys left it: 1 abc, 2 123, 0 ABC ('#' cycles 1, 2, 0). */
    private int mode;
    /** The key of the last multi-tap letter. */
    private int lastKey;

    @Before
    public void start() throws Exception {
        screen = TestHost.browser();
        server = TestHost.serve(ex -> {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String html;
            if (path.equals("/form")) {
                html = "<html><head><title>Form page</title></head><body><form action=\"/sent\">"
                        + "<input type=\"text\" name=\"q\" value=\"\"><br><input type=\"submit\" value=\"Send\"></form></body></html>";
            } else if (path.equals("/long")) {
                html = "<html><head><title>Long field</title></head><body><form action=\"/sent\">"
                        + "<input type=\"text\" name=\"q\" maxlength=\"3\" value=\"abcdef\"></form></body></html>";
            } else {
                if (query != null) {
                    queries.addElement(query);
                }
                html = "<html><head><title>Page " + path + "</title></head><body><p>Hello</p></body></html>";
            }
            byte[] body = html.getBytes("UTF-8");
            TestHost.reply(ex, 200, "text/html; charset=utf-8", body);
        });
        host = "127.0.0.1:" + server.getAddress().getPort();
        // A window of our own, with the home page and no history.
        window = screen.openWindow(null);
        assertNotNull(window);
    }

    @After
    public void stop() throws Exception {
        if (screen.inputBar.isShown()) {
            screen.inputBar.setShown(false);
        } else if (TextEditor.getInstance().active) {
            TextEditor.getInstance().close();
        }
        screen.closeWindow(screen.tabs.indexOf(window));
        server.stop(0);
    }

    /** Opens the address bar with the right soft key and clears it with the Clear soft key. */
    private void openAddressBar() throws Exception {
        assertTrue(screen.getSoftCommand(3) == screen.inputBarCommand);
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> screen.inputBar.isShown() && TextEditor.getInstance().active));
        // The suggestion box computes its list on its first paint after opening: let that paint
        // happen before typing, or it resets the selection that a typed key has just made.
        TestHost.access().getDisplayAccess().serviceRepaints();
        clearBar();
    }

    private void clearBar() throws Exception {
        // Keys arrive on the event thread: each press waits for its character to go.
        for (int i = 0; i < 300 && TextEditor.getInstance().getText().length() > 0; i++) {
            final int length = TextEditor.getInstance().getText().length();
            TestHost.key(TestHost.SOFT2);
            assertTrue(TestHost.waitFor(2000, () -> TextEditor.getInstance().getText().length() < length));
        }
        assertEquals("", TextEditor.getInstance().getText());
        mode = 1;
        lastKey = 0;
    }

    private void setMode(int wanted) {
        while (mode != wanted) {
            TestHost.key('#');
            mode = mode == 1 ? 2 : mode == 2 ? 0 : 1;
        }
    }

    /** Types text with the phone keys: digits in 123 mode, letters and . : / by multi-tap in abc mode. */
    private void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            final int length = TextEditor.getInstance().getText().length();
            if (c >= '0' && c <= '9') {
                setMode(2);
                TestHost.key(c);
                lastKey = 0;
            } else {
                setMode(1);
                int key;
                int taps;
                if (KEY1.indexOf(c) >= 0) {
                    key = '1';
                    taps = KEY1.indexOf(c) + 1;
                } else {
                    String[] rows = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
                    key = 0;
                    taps = 0;
                    for (int k = 0; k < rows.length; k++) {
                        if (rows[k].indexOf(c) >= 0) {
                            key = '2' + k;
                            taps = rows[k].indexOf(c) + 1;
                        }
                    }
                }
                if (key == lastKey) {
                    // Another letter on the same key: the pending one is let go by the pause.
                    Thread.sleep(1200);
                }
                lastKey = key;
                for (int t = 0; t < taps; t++) {
                    TestHost.key(key);
                }
            }
            assertTrue(TextEditor.getInstance().getText() + " + " + c,
                    TestHost.waitFor(2000, () -> TextEditor.getInstance().getText().length() == length + 1));
        }
    }

    /** Presses key (at most 5 times) until the condition holds. */
    private static boolean pressUntil(int key, TestHost.Condition condition) throws Exception {
        for (int i = 0; i < 5 && !condition.holds(); i++) {
            TestHost.key(key);
            TestHost.waitFor(500, condition);
        }
        return condition.holds();
    }

    private boolean titled(final String title) {
        FormView page = window.getCurrentItem();
        return page != null && title.equals(page.getTitle());
    }

    @Test(timeout = 30000)
    public void typedAddressLoadsWithOk() throws Exception {
        openAddressBar();
        // Empty, the right soft key is Close.
        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> !screen.inputBar.isShown() && !TextEditor.getInstance().active));
        openAddressBar();
        type(host + "/typed");
        assertEquals(host + "/typed", TextEditor.getInstance().getText());
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(10000, () -> titled("Page /typed")));
        assertTrue(!screen.inputBar.isShown() && !TextEditor.getInstance().active);
        // The address got its scheme, and the typed host is remembered.
        assertTrue(screen.history.urls.contains("http://" + host + "/typed"));
        assertEquals(host + "/typed", Resources.typedHosts.firstElement());
    }

    @Test(timeout = 30000)
    public void starGoesToTheNativeBoxAndBackAndWordsAreSearched() throws Exception {
        Options options = screen.getOptions();
        options.add("Local", "http://" + host + "/find?q=", 0);
        options.deselect(options.entries.size() - 1);
        try {
            openAddressBar();
            type("be");
            TestHost.key('*');
            assertTrue(TestHost.waitFor(5000, () -> TestHost.access().getDisplayAccess().getCurrent() instanceof TextBox));
            TextBox box = (TextBox) TestHost.access().getDisplayAccess().getCurrent();
            assertEquals("be", box.getString());
            box.setString("be ok");
            TestHost.access().getDisplayAccess().commandAction(screen.cmdOk, box);
            assertTrue(TestHost.waitFor(5000, () -> TestHost.access().getDisplayAccess().getCurrent() == screen));
            assertEquals("be ok", TextEditor.getInstance().getText());
            // Words, not an address: OK searches with the chosen engine.
            TestHost.key(TestHost.SELECT);
            assertTrue(TestHost.waitFor(10000, () -> titled("Page /find")));
            assertEquals("q=be+ok", queries.lastElement());
            assertEquals("be ok", Resources.allSuggestions.firstElement());
        } finally {
            options.entries.removeElementAt(options.entries.size() - 1);
            options.deselect(0);
        }
    }

    @Test(timeout = 30000)
    public void firstLettersOfAVisitedUrlSuggestIt() throws Exception {
        // Addresses of earlier servers may have had this port: only this test's visit may match.
        screen.history.clear();
        Resources.typedHosts.removeAllElements();
        screen.loadUrl("http://" + host + "/visited", 0, 0, window);
        assertTrue(TestHost.waitFor(10000, () -> titled("Page /visited")));
        // Back on the home page, the right soft key opens the address bar.
        window.focusPrevious();
        // Only this page's URL starts with this host and port. The bar is closed and opened again
        // at once: the editor's worker of the first opening must not report the text as well.
        openAddressBar();
        final boolean[] reopened = {false};
        screen.display.callSerially(() -> {
            screen.inputBar.setShown(false);
            screen.inputBar.open();
            reopened[0] = true;
        });
        assertTrue(TestHost.waitFor(5000, () -> reopened[0]));
        clearBar();
        type(host);
        assertTrue(TestHost.waitFor(5000, () -> "/visited".equals(TextEditor.getInstance().composing)));
        Thread.sleep(300);
        assertEquals("/visited", TextEditor.getInstance().composing);
        // Right takes the suggestion into the bar, OK loads it.
        TestHost.key(TestHost.RIGHT);
        assertTrue(TestHost.waitFor(5000, () -> (host + "/visited").equals(TextEditor.getInstance().getText())));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(10000, () -> titled("Page /visited")));
    }

    @Test(timeout = 30000)
    public void textFieldTakesTypedTextThatTheSubmitSends() throws Exception {
        screen.loadUrl("http://" + host + "/form", 0, 0, window);
        assertTrue(TestHost.waitFor(10000, () -> titled("Form page")));
        assertTrue(pressUntil(TestHost.DOWN, () -> window.getCurrentItem().hasFocusedInput()));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> TextEditor.getInstance().active && TextEditor.getInstance().type == 0));
        mode = 1;
        lastKey = 0;
        // b is two taps on 2, e two taps on 3; then 42 in digit mode.
        type("be42");
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> !TextEditor.getInstance().active));
        // Down to the submit button, which sends the field.
        assertTrue(pressUntil(TestHost.DOWN, () -> !window.getCurrentItem().hasFocusedInput()));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(10000, () -> titled("Page /sent")));
        assertEquals("q=be42", queries.lastElement());
    }

    @Test(timeout = 30000)
    public void aPresetValueLongerThanItsMaxlengthGoesWholeToTheNativeBox() throws Exception {
        screen.loadUrl("http://" + host + "/long", 0, 0, window);
        assertTrue(TestHost.waitFor(10000, () -> titled("Long field")));
        assertTrue(pressUntil(TestHost.DOWN, () -> window.getCurrentItem().hasFocusedInput()));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> TextEditor.getInstance().active));
        // The editor menu's entry for the native box ('*' is not let through over maxlength).
        screen.display.callSerially(() -> TextEditor.getInstance().handleCommand(4));
        assertTrue(TestHost.waitFor(5000, () -> TestHost.access().getDisplayAccess().getCurrent() instanceof TextBox));
        TextBox box = (TextBox) TestHost.access().getDisplayAccess().getCurrent();
        assertEquals("abcdef", box.getString());
        TestHost.access().getDisplayAccess().commandAction(screen.cmdOk, box);
        assertTrue(TestHost.waitFor(5000, () -> TestHost.access().getDisplayAccess().getCurrent() == screen));
    }

    @Test(timeout = 30000)
    public void historyAndTypedHostsComeBackAfterRestart() throws Exception {
        screen.loadUrl("http://" + host + "/kept", 0, 0, window);
        assertTrue(TestHost.waitFor(10000, () -> titled("Page /kept")));
        BrowserScreen.rememberUrl(host + "/kept", Resources.typedHosts);
        screen.pauseApp();
        // What a new start reads.
        assertTrue(new History().urls.contains("http://" + host + "/kept"));
        Resources.typedHosts.removeAllElements();
        Resources.load();
        assertTrue(Resources.typedHosts.contains(host + "/kept"));
    }

    @Test(timeout = 30000)
    public void aPlainTextFieldTakesLettersByMultiTapEvenAfterPcLetters() throws Exception {
        // A letter from the PC keyboard outside any field does not turn the keypad into a full one.
        TestHost.key('q');
        screen.loadUrl("http://" + host + "/form", 0, 0, window);
        assertTrue(TestHost.waitFor(10000, () -> titled("Form page")));
        assertTrue(pressUntil(TestHost.DOWN, () -> window.getCurrentItem().hasFocusedInput()));
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(5000, () -> TextEditor.getInstance().active));
        TestHost.key('4');
        assertTrue(TestHost.waitFor(2000, () -> "g".equals(TextEditor.getInstance().getText())));
        TestHost.key('*');
        assertTrue(TestHost.waitFor(5000, () -> TestHost.access().getDisplayAccess().getCurrent() instanceof TextBox));
        TestHost.access().getDisplayAccess().commandAction(screen.cmdOk, TestHost.access().getDisplayAccess().getCurrent());
        assertTrue(TestHost.waitFor(5000, () -> TestHost.access().getDisplayAccess().getCurrent() == screen));
    }
}
