/*
 * Runs the shared WebClient against a local HTTP server that is started once for the class. Its
 * one handler routes by path to fixed pages, a redirect, cookies that are set and expired, pages
 * in other charsets, slow and hanging answers and a 404, and it records every request in seen.
 * Before each test, start() takes the engine's current tab and clears seen. Each test then loads
 * pages through Loader.open or the engine and inspects the resulting FormView: records() flattens
 * the LayoutNode tree in document order, and text(), first() and colourOf() read those records by
 * their leading type byte. seenFor() finds the request a test caused by its prefix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/** Web pages over HTTP from a server on 127.0.0.1: load, links, forms, cookies, errors. */
public class WebPageTest {
    /**
     * Static, so one server and one address serve every test in the class.
     */
    private static HttpServer server;
    private static String base;
    /** Each request the server saw: "METHOD path|Cookie header|body". */
    private static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Bytes of an 8 × 6 PNG served at /img.png; the first test checks that the page's image is 8
     * wide.
     */
    private static byte[] png;
    /** The text the page /changing shows; a test changes it between two loads. */
    private static volatile String version = "Old text";

    /**
     * The page at /: the first test checks its title, text, style rules and element records, and
     * the form test checks the POST body built from its fields. The entities &amp; are decoded,
     * giving the title "First & Best" and the hidden value "1&2".
     */
    private static final String FIRST = "<!DOCTYPE html><html><head><title>First &amp; Best</title>"
            + "<style>.note { color: #ff0000; font-weight: bold } #foot b { color: #00ff00 } a:hover { color: #0000ff }</style>"
            + "</head><body>"
            + "<h1>Welcome</h1><p>Hello <b>bold</b>   world.<br>Next line <a href=\"second?x=1\">Second page</a></p>"
            + "<p class=note>Red note</p><div id=foot><b>Foot</b></div><script>document.write('no')</script>"
            + "<table border=1><tr><th>A</th><th>B</th></tr><tr><td>1</td><td>2</td></tr></table>"
            + "<ul><li>one<li>two</ul><img src=\"/img.png\" alt=\"pic\">"
            + "<form method=\"post\" action=\"/submit\">"
            + "<input name=\"user\" value=\"ann\"><input type=\"password\" name=\"pw\" value=\"x y\">"
            + "<input type=\"hidden\" name=\"h\" value=\"1&amp;2\">"
            + "<input type=\"checkbox\" name=\"c\" value=\"yes\" checked><input type=\"checkbox\" name=\"d\" value=\"no\">"
            + "<input type=\"radio\" name=\"r\" value=\"r1\"><input type=\"radio\" name=\"r\" value=\"r2\" checked>"
            + "<select name=\"s\"><option value=\"a\">A<option value=\"b\" selected>B</select>"
            + "<textarea name=\"t\">hi there</textarea><input type=\"file\" name=\"f\">"
            + "<input type=\"submit\" value=\"Go\"></form></body></html>";

    @BeforeClass
    public static void startServer() throws Exception {
        // A new TYPE_INT_RGB image has all pixels zero; only its size matters here.
        BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
        ImageIO.write(img, "png", pngOut);
        png = pngOut.toByteArray();
        // Port 0 lets the system choose a free port; base is built from the bound port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // The body is read for every request, so a GET is recorded with an empty body at the
            // end of its line.
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            // getFirst gives null when there is no Cookie header, and the concatenation below
            // writes "null". The cookie-clearing check looks for "|null|".
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // For example, the link test's request is recorded as "GET /second?x=1|sid=abc123|".
            seen.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + "|" + cookie + "|" + body);
            if (path.equals("/")) {
                // Every load of / sets sid, which the browser must send back on later requests.
                exchange.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
                TestHost.reply(exchange, 200, "text/html; charset=UTF-8", FIRST.getBytes("UTF-8"));
            } else if (path.equals("/second")) {
                TestHost.reply(exchange, 200, "text/html", "<title>Second Page</title><p>This is the second page".getBytes("UTF-8"));
            } else if (path.equals("/submit")) {
                TestHost.reply(exchange, 200, "text/html", ("<title>Thanks</title><p>Got " + exchange.getRequestMethod()).getBytes("UTF-8"));
            } else if (path.equals("/go")) {
                // A 302 with a cookie: the redirect test checks that hop=1 goes with the follow-up
                // request to /second. reply sends no body because the array is empty.
                exchange.getResponseHeaders().add("Set-Cookie", "hop=1");
                exchange.getResponseHeaders().add("Location", "/second");
                TestHost.reply(exchange, 302, "text/html", new byte[0]);
            } else if (path.equals("/logout")) {
                // Setting hop again with an expiry in the past must make the client drop it.
                exchange.getResponseHeaders().add("Set-Cookie", "hop=gone; Expires=Thu, 01-Jan-1970 00:00:01 GMT");
                TestHost.reply(exchange, 200, "text/html", "<title>Out</title>".getBytes("UTF-8"));
            } else if (path.equals("/latin")) {
                // The bytes are encoded in the charset the header names, so the page decodes
                // correctly only if that header is honoured.
                TestHost.reply(exchange, 200, "text/html; charset=ISO-8859-1",
                        "<title>Caf\u00e9</title><p>cr\u00e8me".getBytes("ISO-8859-1"));
            } else if (path.equals("/slow")) {
                // 5 KB at once, then nothing for a while: the load is still running.
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // A length of 0 makes HttpServer send the body chunked with no declared size, so
                // the client cannot know when it ends.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // 5 KB of zero bytes arrive first; the progress test waits for the title to read
                // "5k".
                out.write(new byte[5 * 1024]);
                out.flush();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                // The client may have cancelled and closed the connection by now, so a failed
                // write is ignored.
                try {
                    out.write("<title>Slow</title>".getBytes("UTF-8"));
                    out.close();
                } catch (IOException e) {
                }
            } else if (path.equals("/hang")) {
                // Accepts the request and does not answer for longer than the load waits.
                try {
                    // Four seconds, more than the 1000 ms timeout the error test sets while it
                    // loads /hang.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }
                try {
                    TestHost.reply(exchange, 200, "text/html", "<title>Late</title>".getBytes("UTF-8"));
                } catch (IOException e) {
                }
            } else if (path.equals("/meta")) {
                // The header has no charset; only the meta tag names ISO-8859-1, in which the
                // bytes are encoded.
                TestHost.reply(exchange, 200, "text/html", ("<html><head><meta http-equiv=\"Content-Type\" "
                        + "content=\"text/html; charset=iso-8859-1\"><title>Na\u00efve</title></head>").getBytes("ISO-8859-1"));
            } else if (path.equals("/pick")) {
                // A GET form whose action is /picked; the picking test checks that choosing an
                // option never requests /picked.
                TestHost.reply(exchange, 200, "text/html", ("<title>Pick</title><form action=\"/picked\"><input name=\"n\" value=\"v\">"
                        + "<input type=\"checkbox\" name=\"k\" value=\"1\"><select name=\"color\"><option value=\"red\">Red"
                        + "<option value=\"green\">Green</select><input type=\"submit\" value=\"Send\"></form>").getBytes("UTF-8"));
            } else if (path.equals("/changing")) {
                // version is read on each request, so a reload after the refresh test changes it
                // shows the new text. The 60 extra lines make the page tall enough to scroll.
                StringBuilder page = new StringBuilder("<title>Changing</title><p>" + version + "</p>");
                for (int i = 0; i < 60; i++) {
                    page.append("<p>Line ").append(i).append("</p>");
                }
                TestHost.reply(exchange, 200, "text/html", page.toString().getBytes("UTF-8"));
            } else if (path.equals("/img.png")) {
                TestHost.reply(exchange, 200, "image/png", png);
            } else {
                TestHost.reply(exchange, 404, "text/html", "<title>Missing</title>".getBytes("UTF-8"));
            }
        });
        // Without an executor, the server handles exchanges on a single thread, and a handler
        // sleeping in /slow or /hang would hold up every later request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // server stays null if startServer failed before creating it.
        if (server != null) {
            server.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until read returns -1 at the end of the stream; an empty body gives an empty
        // array.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private BrowserTab tab;

    @Before
    public void start() throws Exception {
        // Starts the shared MIDlet on first use, then waits until the engine has a current tab.
        TestHost.midlet();
        assertTrue(TestHost.waitFor(15000, () -> WebClient.engine != null && WebClient.engine.currentPage() != null));
        tab = WebClient.engine.currentPage();
        // Cleared so seenFor and seen.size() see only this test's requests.
        seen.clear();
    }

    /** Loads url into the tab and waits for the page it gives. */
    private FormView load(String url, byte[] post) throws Exception {
        // Waits in three steps: the loader stops, it produced a document, and the tab shows that
        // document.
        final Loader loader = Loader.open(tab, url, post);
        assertTrue("load finished", TestHost.waitFor(10000, () -> !loader.isRunning()));
        assertNotNull(loader.document);
        assertTrue(TestHost.waitFor(2000, () -> tab.getCurrentItem() == loader.document));
        return loader.document;
    }

    /**
     * Used after actions such as a link or a menu choice, where the test holds no Loader to wait
     * on.
     */
    private FormView waitForTitle(final String title) throws Exception {
        assertTrue("page " + title, TestHost.waitFor(10000, () -> {
            FormView doc = tab.getCurrentItem();
            return doc != null && title.equals(doc.getTitle());
        }));
        return tab.getCurrentItem();
    }

    /** Every record of the page in document order, with its node and index. */
    private static void collect(LayoutNode node, List<Object[]> out) {
        // A child is either a nested LayoutNode, whose own record is its data, or a record itself.
        // Each entry is {record, parent node, index in parent}, and a nested node's record comes
        // before its children's. For example, children [node c, record r] give c.data, then c's
        // records, then r.
        for (int i = 0; i < node.childCount; i++) {
            Object child = node.children[i];
            if (child instanceof LayoutNode) {
                out.add(new Object[] {((LayoutNode) child).data, node, i});
                collect((LayoutNode) child, out);
            } else {
                out.add(new Object[] {child, node, i});
            }
        }
    }

    private static List<Object[]> records(FormView doc) {
        List<Object[]> out = new ArrayList<Object[]>();
        collect(doc.root, out);
        return out;
    }

    private static String text(FormView doc) {
        StringBuilder sb = new StringBuilder();
        for (Object[] r : records(doc)) {
            byte[] rec = (byte[]) r[0];
            // Records of types 0 and 32 are joined with '|', and type 2 adds '\n'. For example,
            // the first page yields "Hello |bold| world.|\nNext line |Second page|".
            if (rec[0] == 0 || rec[0] == 32) {
                sb.append(LayoutNode.textOf(rec, doc)).append('|');
            } else if (rec[0] == 2) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first record, in document order, whose type byte equals type, or null.
     */
    private static Object[] first(FormView doc, int type) {
        for (Object[] r : records(doc)) {
            if (((byte[]) r[0])[0] == type) {
                return r;
            }
        }
        return null;
    }

    /** The text colour of the text record that reads text (0: none set). */
    private static int colourOf(FormView doc, String text) {
        for (Object[] r : records(doc)) {
            byte[] rec = (byte[]) r[0];
            // Only records of type 0 are matched. The colour is value 4 of the record's entry in
            // the page's attribute table.
            if (rec[0] == 0 && text.equals(LayoutNode.textOf(rec, doc))) {
                return doc.attrs.getValue(LayoutNode.attrIndexOf(rec), 4);
            }
        }
        throw new AssertionError("no text " + text);
    }

    private String seenFor(String prefix) {
        // Server threads add to seen concurrently, and a synchronizedList must be locked by hand
        // while it is iterated.
        synchronized (seen) {
            for (String s : seen) {
                if (s.startsWith(prefix)) {
                    return s;
                }
            }
        }
        return null;
    }

    @Test(timeout = 30000)
    public void theFirstPageShowsItsTitleTextTableImageAndForm() throws Exception {
        FormView doc = load(base + "/", null);
        assertEquals(text(doc), "First & Best", doc.getTitle());
        String text = text(doc);
        assertTrue(text, text.contains("Welcome|"));
        // White space collapses; the bold word is its own run; <br> ends the line.
        assertTrue(text, text.contains("Hello |bold| world.|\nNext line |Second page|"));
        assertTrue(text, text.contains("Red note|"));
        assertTrue(text, !text.contains("document.write"));
        assertTrue(text, text.contains("\u2022 one|") && text.contains("\u2022 two|"));
        assertNotNull("table", first(doc, 19));
        assertNotNull("cell", first(doc, 21));
        Object[] image = first(doc, 3);
        assertNotNull("image", image);
        // Looks up the image's field 0 in the page factory; a width of 8 matches the served PNG.
        assertEquals(8, StringUtil.imageSize(doc.pageFactory.lookup(LayoutNode.findFieldOffset((byte[]) image[0], FormView.imageArgs, 0)))[0]);
        assertNotNull("text field", first(doc, 7));
        assertNotNull("checkbox", first(doc, 4));
        assertNotNull("radio", first(doc, 5));
        assertNotNull("select", first(doc, 9));
        assertNotNull("file field", first(doc, 6));
        assertNotNull("button", first(doc, 13));
        // The rules of the <style> element: by class, and by descendant (only the b inside #foot).
        assertEquals(0xff0000, colourOf(doc, "Red note"));
        assertEquals(0x00ff00, colourOf(doc, "Foot"));
        // Neither "bold" (a b outside #foot) nor the link text is coloured: no class or descendant
        // rule matches them, and a:hover does not colour the link here.
        assertEquals(0, colourOf(doc, "bold"));
        assertEquals(0, colourOf(doc, "Second page"));
        assertTrue(doc.contentHeight > 0);
    }

    @Test(timeout = 30000)
    public void followingALinkLoadsTheSecondPageAndSendsTheCookie() throws Exception {
        FormView doc = load(base + "/", null);
        // Record type 14 is the first link, the one to second?x=1.
        Object[] link = first(doc, 14);
        assertNotNull(link);
        // select takes the record's parent node and index from the entry built by collect. The
        // relative href resolves against base + "/".
        doc.handler.select((LayoutNode) link[1], ((Integer) link[2]).intValue(), 0);
        assertEquals(base + "/second?x=1", doc.getLinkUrl());
        doc.activate();
        FormView second = waitForTitle("Second Page");
        assertTrue(text(second).contains("This is the second page"));
        String request = seenFor("GET /second?x=1");
        assertNotNull(String.valueOf(seen), request);
        // The sid cookie set by / went with the link's request.
        assertTrue(request, request.contains("|sid=abc123|"));
        // The first page is still in the tab's history, before the second.
        int at = tab.indexOfItem(second);
        assertTrue(at > 0 && tab.items.elementAt(at - 1) == doc);
        // Back (action 12) and Forward (11) move between the two pages without loading again.
        int requests = seen.size();
        WebClient.engine.executeAction((byte) 12);
        assertTrue(TestHost.waitFor(3000, () -> tab.getCurrentItem() == doc));
        WebClient.engine.executeAction((byte) 11);
        assertTrue(TestHost.waitFor(3000, () -> tab.getCurrentItem() == second));
        // An unchanged count shows that neither move loaded a page.
        assertEquals(requests, seen.size());
    }

    @Test(timeout = 30000)
    public void submittingTheFormPostsItsFields() throws Exception {
        FormView doc = load(base + "/", null);
        // Type 13 is the submit button; selecting it and calling activate submits the form.
        Object[] button = first(doc, 13);
        doc.handler.select((LayoutNode) button[1], ((Integer) button[2]).intValue(), 0);
        doc.activate();
        waitForTitle("Thanks");
        String request = seenFor("POST /submit");
        assertNotNull(String.valueOf(seen), request);
        // Fields appear in document order, with a space as +, & as %26, the unchecked d left out,
        // the checked radio and the selected option only, and an empty f= for the file field; the
        // submit button adds nothing.
        assertTrue(request, request.endsWith("|user=ann&pw=x+y&h=1%262&c=yes&r=r2&s=b&t=hi+there&f="));
        assertTrue(text(tab.getCurrentItem()).contains("Got POST"));
    }

    @Test(timeout = 30000)
    public void aRedirectIsFollowedAndItsCookieKept() throws Exception {
        // The loader's document is the redirect target's, and its url is the final address.
        FormView doc = load(base + "/go", null);
        assertEquals("Second Page", doc.getTitle());
        assertEquals(base + "/second", doc.url);
        String request = seenFor("GET /second");
        assertNotNull(String.valueOf(seen), request);
        assertTrue(request, request.contains("hop=1"));
        // A cookie set again with an expiry date in the past is dropped.
        load(base + "/logout", null);
        // Cleared so that seenFor finds this load's request rather than the earlier one.
        seen.clear();
        load(base + "/second", null);
        assertTrue(String.valueOf(seen), !seenFor("GET /second").contains("hop="));
        // Clearing the cookies (the clear-data choice) stops sending any.
        load(base + "/", null);
        Loader.clearCookies();
        seen.clear();
        load(base + "/second", null);
        // "null" in the cookie slot means the request carried no Cookie header at all.
        assertTrue(String.valueOf(seen), seenFor("GET /second|null|") != null);
    }

    @Test(timeout = 30000)
    public void thePageIsDecodedInItsCharset() throws Exception {
        FormView doc = load(base + "/latin", null);
        assertEquals("Caf\u00e9", doc.getTitle());
        assertTrue(text(doc).contains("cr\u00e8me"));
        // No charset in the header: the page's own meta tag names it.
        assertEquals("Na\u00efve", load(base + "/meta", null).getTitle());
    }

    @Test(timeout = 30000)
    public void anAddressThatDoesNotAnswerGivesTheErrorPage() throws Exception {
        int port;
        // Binds a free port and closes it before the load, so nothing listens there and the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        FormView doc = load("http://127.0.0.1:" + port + "/", null);
        assertEquals("Error", doc.getTitle());
        assertTrue(text(doc).contains("Page could not be opened"));
        // The tab's state is back to 0 after the error page.
        assertEquals(0, tab.state);
        // timeoutMs is static and shared, so it is restored in finally even if an assertion fails.
        int timeout = Loader.timeoutMs;
        Loader.timeoutMs = 1000;
        try {
            FormView late = load(base + "/hang", null);
            assertEquals("Error", late.getTitle());
            assertTrue(text(late).contains("did not answer"));
        } finally {
            Loader.timeoutMs = timeout;
        }
        // Any unknown path falls through to the handler's 404 branch.
        FormView missing = load(base + "/nothing", null);
        assertEquals("Error", missing.getTitle());
        assertTrue(text(missing).contains("HTTP 404"));
    }

    @Test(timeout = 30000)
    public void progressShowsTheKilobytesAndCancelKeepsThePage() throws Exception {
        // A page loaded first, so that cancelling the slow load has a page to keep.
        FormView doc = load(base + "/second", null);
        final Loader loader = Loader.open(tab, base + "/slow", null);
        assertTrue(tab.hasScroller());
        // The tab title shows the kilobytes received so far: the 5 KB sent at once gives "5k".
        assertTrue(TestHost.waitFor(5000, () -> "5k".equals(tab.titleText)));
        assertTrue(tab.isActiveState());
        loader.cancel();
        assertTrue(!loader.isRunning() && !tab.hasScroller());
        assertEquals(0, tab.state);
        // Sleeps past the server's 3 s pause, so the late bytes have been sent before the checks
        // that nothing replaced the page.
        Thread.sleep(3500);
        assertTrue(tab.getCurrentItem() == doc);
        assertTrue(loader.document == null);
    }

    @Test(timeout = 30000)
    public void theHistoryPageListsTheVisitedAddressesAsLinks() throws Exception {
        // Goes through the engine rather than Loader.open, so the visits reach the history page
        // ext:lp:lp_history.
        WebClient.engine.loadUrl(base + "/latin", 0, 0, tab);
        waitForTitle("Caf\u00e9");
        WebClient.engine.loadUrl(base + "/second", 0, 0, tab);
        waitForTitle("Second Page");
        WebClient.engine.loadUrl("ext:lp:lp_history", 0, 0, tab);
        FormView history = waitForTitle("History");
        // Newest first.
        int second = history.links.indexOf(base + "/second");
        int latin = history.links.indexOf(base + "/latin");
        // /second was visited after /latin, so newest-first order puts it at the lower index.
        assertTrue(String.valueOf(history.links), second >= 0 && latin > second);
    }

    /** Presses key and waits a moment, as a user would, for the event to be handled. */
    private static void press(int key) throws Exception {
        TestHost.key(key);
        // The 50 ms pause gives the MIDlet time to handle each key before the next one.
        Thread.sleep(50);
    }

    @Test(timeout = 30000)
    public void pickingAnOptionChangesOnlyTheSelect() throws Exception {
        final FormView doc = load(base + "/pick", null);
        Object[] select = first(doc, 9);
        doc.handler.select((LayoutNode) select[1], ((Integer) select[2]).intValue(), 0);
        press(TestHost.SELECT);
        // Done once the picker shows, either as another item in the tab or as another current page
        // of the engine.
        assertTrue("picker", TestHost.waitFor(3000, () -> tab.getCurrentItem() != doc || WebClient.engine.currentPage() != tab));
        // DOWN moves from Red to Green, and SELECT picks it and closes the picker.
        press(TestHost.DOWN);
        press(TestHost.SELECT);
        assertTrue("picker closed", TestHost.waitFor(3000, () -> WebClient.engine.currentPage() == tab));
        // Leaves time for any request a submit would cause, so that the check below that /picked
        // was not requested means something.
        Thread.sleep(500);
        assertTrue(String.valueOf(seen), seenFor("GET /picked") == null);
        assertTrue(tab.getCurrentItem() == doc);
        assertEquals("green", doc.handler.getControlValues()[1][2]);
    }

    @Test(timeout = 30000)
    public void refreshLoadsThePageAgainAtItsScrollPosition() throws Exception {
        // version is static, so it is set again here in case an earlier run left "New text".
        version = "Old text";
        FormView old = load(base + "/changing", null);
        int at = tab.indexOfItem(old);
        // Scrolled to y = 100 before the refresh; the fresh page must open at the same position.
        old.scrollTo(0, 100);
        version = "New text";
        seen.clear();
        press(TestHost.SOFT1);
        assertTrue("menu", TestHost.waitFor(5000, () -> TestHost.openMenu(tab) != null));
        ListMenu menu = TestHost.openMenu(tab);
        // Bounded by the number of entries, so a menu without Refresh cannot loop forever.
        for (int i = 0; i < menu.items.size() && ListMenu.getIndex(menu.getSelectedItem()) != BrowserScreen.ACTION_REFRESH; i++) {
            press(TestHost.DOWN);
        }
        assertEquals(BrowserScreen.ACTION_REFRESH, ListMenu.getIndex(menu.getSelectedItem()));
        press(TestHost.SELECT);
        // Waits for a new FormView that has finished loading.
        assertTrue("reloaded", TestHost.waitFor(10000, () -> tab.getCurrentItem() != old && !tab.isActiveState()));
        FormView fresh = tab.getCurrentItem();
        assertNotNull(String.valueOf(seen), seenFor("GET /changing"));
        assertTrue(text(fresh), text(fresh).contains("New text|"));
        // In the old page's place in the history, where the old page was scrolled to.
        assertEquals(at, tab.indexOfItem(fresh));
        // -1: the old page is gone from the history, replaced in place rather than followed.
        assertEquals(-1, tab.indexOfItem(old));
        assertEquals(100, fresh.scrollY);
    }

    /**
     * No timeout: escapeUrl is called directly, with no server or page load.
     */
    @Test
    public void addressesGoOnTheWireEncoded() {
        // On the wire: no fragment, spaces and non-ASCII characters percent-encoded as UTF-8.
        assertEquals("http://h.test/a%20b?q=%C3%A9", Loader.escapeUrl("http://h.test/a b?q=\u00e9#frag"));
    }
}
