package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The running load of a tab. It fetches a URL over HTTP on its own thread (GET, or POST with a
 * form body), follows redirects, keeps and sends cookies, decodes the page in its charset, has
 * HtmlParser build the FormView and appends that page to the tab's history. The tab's title box
 * shows the bytes received so far ("NNNk"); cancel() stops the load and leaves the tab as it was.
 */
public class Loader implements Runnable {

    private static final int MAX_REDIRECTS = 8;

    private static final int MAX_PAGE_BYTES = 1 << 20;

    private static final int MAX_IMAGE_BYTES = 256 << 10;

    private static final int IMAGE_CACHE_BYTES = 1 << 20;

    /**
     * The page that lists the visited URLs.
     */
    static final String HISTORY_URL = "ext:lp:lp_history";

    /**
     * Milliseconds a load may wait for the server without receiving anything before it gives up
     * with the error page.
     */
    static int timeoutMs = 30000;

    private static Timer watchdog;

    /**
     * The most images one page fetches; the rest show their alternative text.
     */
    private static final int MAX_IMAGES = 24;

    private int imagesFetched = 0;

    private static final String USER_AGENT = "WebClient/1.0 (MIDP-2.0; CLDC-1.1)";

    /**
     * Stored cookies, each {domain, path, name, value, hostOnly ("1" or "0")}.
     */
    private static final Vector cookies = new Vector();

    /**
     * Image bytes by absolute URL, shared by all loads until the total passes IMAGE_CACHE_BYTES.
     */
    private static final Hashtable imageCache = new Hashtable();

    private static int imageCacheSize = 0;

    private final BrowserTab tab;

    private final String requestUrl;

    private final byte[] postData;

    /** The parts of a multipart/form-data body (see post), or null for a urlencoded one. */
    private Vector parts;

    private volatile boolean running;

    /**
     * Share of the page received, 0-100, for the status band; 0 while the length is unknown.
     */
    private int percent;

    /**
     * When the server last sent something (or the request went out).
     */
    private volatile long lastActivity;

    /**
     * Set when the watchdog closed the connection because the server did not answer.
     */
    private volatile boolean timedOut;

    private HttpConnection connection;

    /**
     * The page this load built (the result page or the error page), null until it is done.
     */
    public FormView document;

    /** The page a refresh loads again (reload), replaced by the new copy; null for a new page. */
    private FormView replaced;

    private Loader(BrowserTab tab, String url, byte[] postData) {
        this.tab = tab;
        this.requestUrl = url;
        this.postData = postData;
    }

    /**
     * Starts loading url into tab; postData, when not null, is sent as an
     * application/x-www-form-urlencoded POST body. The new loader replaces (and cancels) the
     * tab's running one.
     */
    public static Loader open(BrowserTab tab, String url, byte[] postData) {
        return start(new Loader(tab, normalizeUrl(url), postData));
    }

    /**
     * Starts a multipart/form-data POST of url into tab. Its body is parts in order: each byte[]
     * as it is, each String (every second part) the file at that path, written by
     * FileBrowser.streamFileTo, which shows the bytes sent.
     */
    public static Loader post(BrowserTab tab, String url, Vector parts) {
        Loader loader = new Loader(tab, normalizeUrl(url), new byte[0]);
        loader.parts = parts;
        return start(loader);
    }

    private static Loader start(Loader loader) {
        BrowserTab tab = loader.tab;
        loader.running = true;
        tab.setScroller(loader);
        tab.setState(1);
        loader.setProgress("0k");
        Thread worker = new Thread(loader);
        worker.start();
        return loader;
    }

    /**
     * Refresh: loads page (the tab's current page) again and puts the new copy in its place in
     * the history, at the scroll position page had (BrowserTab.rememberPos/restorePos; a
     * page with a source keeps a position). Only a web page or the history page is loaded again.
     */
    public static Loader reload(BrowserTab tab, FormView page) {
        String url = page.url;
        if (url == null || !url.startsWith("http://") && !url.startsWith("https://") && !HISTORY_URL.equals(url)) {
            return null;
        }
        page.source = url;
        BrowserTab.rememberPos(page);
        Loader loader = new Loader(tab, url, null);
        loader.replaced = page;
        return start(loader);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the load; the tab keeps its current page.
     */
    public void cancel() {
        boolean wasRunning;
        synchronized (this) {
            wasRunning = running;
            running = false;
        }
        // The tab leaves its loading state (setState(0) calls cancel again, which then does
        // nothing).
        if (wasRunning && tab.loader == this) {
            tab.setTitle(null, 0);
            tab.setState(0);
            tab.repaintHost();
        }
        StringUtil.closeQuietly(connection);
    }

    /**
     * Shows text (the received size, e.g. "12k") in the tab's title box while the load runs.
     */
    public void setProgress(String text) {
        if (!running || tab.loader != this) {
            return;
        }
        tab.setTitle(text, percent);
        tab.repaintHost();
    }

    /**
     * Forgets every stored cookie (the clear-data choice "cookies").
     */
    public static void clearCookies() {
        synchronized (cookies) {
            cookies.removeAllElements();
        }
    }

    public void run() {
        FormView page;
        lastActivity = System.currentTimeMillis();
        TimerTask check = new TimerTask() {
            public void run() {
                HttpConnection open = connection;
                if (running && open != null && System.currentTimeMillis() - lastActivity > timeoutMs) {
                    timedOut = true;
                    StringUtil.closeQuietly(open);
                }
            }
        };
        synchronized (Loader.class) {
            if (watchdog == null) {
                watchdog = new Timer();
            }
            watchdog.schedule(check, 500, 500);
        }
        try {
            page = fetchPage();
        } catch (Throwable e) {
            if (!running) {
                return;
            }
            String reason = timedOut ? "The server did not answer" : e.getMessage() != null ? e.getMessage() : e.toString();
            page = HtmlParser.errorPage(requestUrl, reason);
        } finally {
            check.cancel();
        }
        synchronized (this) {
            if (!running || page == null) {
                return;
            }
            document = page;
            running = false;
        }
        // The page goes into the tab on the event thread, between two paints.
        Runnable show = new Runnable() {
            public void run() {
                showPage();
            }
        };
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen != null && screen.display != null) {
            screen.display.callSerially(show);
        } else {
            show.run();
        }
    }

    /**
     * Ends the tab's loading state and appends the page to the tab's history.
     */
    private void showPage() {
        if (tab.items == null) {
            // The tab was closed meanwhile.
            return;
        }
        if (tab.loader == this) {
            tab.setState(0);
            tab.loader = null;
        }
        if (!tab.hasScroller()) {
            tab.setTitle(null, 0);
        }
        if (replaced != null && tab.getCurrentItem() == replaced) {
            document.source = replaced.source;
            document.savedScrollX = replaced.savedScrollX;
            document.savedScrollY = replaced.savedScrollY;
            tab.showItem(document);
            document.layoutIfDirty();
            tab.restorePos(document);
        } else {
            tab.append(document);
        }
        tab.repaintHost();
    }

    private FormView fetchPage() throws IOException {
        String url = requestUrl;
        if (HISTORY_URL.equals(url)) {
            BrowserScreen screen = BrowserScreen.getInstance();
            return HtmlParser.historyPage(url, screen != null && screen.history != null ? screen.history.urls : null);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return HtmlParser.errorPage(url, "Unsupported address");
        }
        byte[] body = postData;
        for (int hops = 0;; hops++) {
            HttpConnection c = connect(url, body, "text/html, text/plain, image/*, */*;q=0.5");
            try {
                int code = c.getResponseCode();
                storeCookies(c, url);
                if (code >= 300 && code < 400 && code != 304) {
                    String location = c.getHeaderField("Location");
                    if (location == null || hops >= MAX_REDIRECTS) {
                        return HtmlParser.errorPage(url, location == null ? "HTTP " + code + " without a new address"
                                : "Too many redirects");
                    }
                    url = StringUtil.resolveUrl(url, location.trim());
                    // 307 and 308 repeat the request as it was; the others turn it into a GET.
                    if (code != 307 && code != 308) {
                        body = null;
                    }
                    continue;
                }
                if (code >= 400) {
                    String message = c.getResponseMessage();
                    return HtmlParser.errorPage(url, "HTTP " + code + (message != null ? " " + message : ""));
                }
                String type = c.getType();
                if (DownloadManager.isDownloadType(type) && DownloadManager.manager.download(url, c) != null) {
                    // The download reads this answer itself, so the file is fetched once.
                    connection = null;
                    c = null;
                    return DownloadManager.manager.buildList();
                }
                byte[] data = readAll(c, MAX_PAGE_BYTES, true);
                if (data == null) {
                    return null;
                }
                String mime = type == null ? "text/html" : type.toLowerCase();
                if (mime.startsWith("image/")) {
                    storeImage(url, data);
                    return HtmlParser.imagePage(url, data);
                }
                String charset = charsetOf(type);
                if (charset == null) {
                    charset = HtmlParser.sniffCharset(data);
                }
                String text = decode(data, charset);
                if (mime.startsWith("text/plain")) {
                    return HtmlParser.textPage(url, text);
                }
                return new HtmlParser(this, url).parse(text);
            } finally {
                if (c != null) {
                    close(c);
                }
            }
        }
    }

    /**
     * Opens a connection with the request headers, cookies and POST body set.
     */
    private HttpConnection connect(String url, byte[] body, String accept) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(escapeUrl(url), Connector.READ_WRITE, true);
        connection = c;
        lastActivity = System.currentTimeMillis();
        if (!running) {
            close(c);
            throw new IOException("cancelled");
        }
        c.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
        c.setRequestProperty("User-Agent", USER_AGENT);
        c.setRequestProperty("Accept", accept);
        String cookie = cookieHeader(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setRequestProperty("Content-Type", parts == null ? "application/x-www-form-urlencoded"
                    : "multipart/form-data; boundary=" + FormHandler.BOUNDARY);
            if (parts == null) {
                c.setRequestProperty("Content-Length", String.valueOf(body.length));
            }
            OutputStream out = c.openOutputStream();
            try {
                out.write(body);
                for (int i = 0; parts != null && i < parts.size(); i++) {
                    if (parts.elementAt(i) instanceof String) {
                        FileBrowser.streamFileTo((String) parts.elementAt(i), out, this, null, i / 2, parts.size() / 2, 0);
                    } else {
                        out.write((byte[]) parts.elementAt(i));
                    }
                }
                out.flush();
            } finally {
                out.close();
            }
        }
        return c;
    }

    private void close(HttpConnection c) {
        if (connection == c) {
            connection = null;
        }
        StringUtil.closeQuietly(c);
    }

    /**
     * Reads the response body, at most limit bytes; null when the load was cancelled. With
     * progress set, each kilobyte received updates the title box.
     */
    private byte[] readAll(HttpConnection c, int limit, boolean progress) throws IOException {
        long length = c.getLength();
        InputStream in = c.openInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < limit ? (int) length : 4096);
            byte[] buffer = new byte[2048];
            int total = 0;
            int shownKb = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (!running) {
                    return null;
                }
                out.write(buffer, 0, n);
                total += n;
                lastActivity = System.currentTimeMillis();
                if (progress && (total >> 10) != shownKb) {
                    shownKb = total >> 10;
                    percent = length > 0 ? (int) Math.min(100, total * 100L / length) : 0;
                    setProgress(shownKb + "k");
                }
                if (total >= limit) {
                    break;
                }
            }
            return running ? out.toByteArray() : null;
        } finally {
            in.close();
        }
    }

    /**
     * Returns the bytes of the image at url from the cache, or fetches them; null when the image
     * cannot be had.
     */
    public byte[] fetchImage(String url) {
        byte[] data = (byte[]) imageCache.get(url);
        if (data != null || !running) {
            return data;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://") || imagesFetched >= MAX_IMAGES) {
            return null;
        }
        imagesFetched++;
        HttpConnection c = null;
        try {
            String current = url;
            for (int hops = 0; hops <= MAX_REDIRECTS; hops++) {
                c = connect(current, null, "image/*");
                int code = c.getResponseCode();
                storeCookies(c, current);
                if (code >= 300 && code < 400) {
                    String location = c.getHeaderField("Location");
                    close(c);
                    c = null;
                    if (location == null) {
                        return null;
                    }
                    current = StringUtil.resolveUrl(current, location.trim());
                    continue;
                }
                if (code != HttpConnection.HTTP_OK) {
                    return null;
                }
                data = readAll(c, MAX_IMAGE_BYTES, false);
                if (data != null) {
                    storeImage(url, data);
                }
                return data;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                close(c);
            }
        }
        return null;
    }

    private static void storeImage(String url, byte[] data) {
        synchronized (imageCache) {
            if (imageCacheSize + data.length > IMAGE_CACHE_BYTES) {
                imageCache.clear();
                imageCacheSize = 0;
            }
            if (data.length <= IMAGE_CACHE_BYTES && imageCache.put(url, data) == null) {
                imageCacheSize += data.length;
            }
        }
    }

    /**
     * The charset parameter of a Content-Type value, or null.
     */
    static String charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        String lower = contentType.toLowerCase();
        int at = lower.indexOf("charset=");
        if (at < 0) {
            return null;
        }
        int start = at + 8;
        int end = start;
        while (end < lower.length() && lower.charAt(end) != ';' && lower.charAt(end) != ' ') {
            end++;
        }
        String name = contentType.substring(start, end).trim();
        if (name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '\'')) {
            name = name.substring(1, name.length() - 1);
        }
        return name.length() == 0 ? null : name;
    }

    /**
     * Decodes the page bytes; an unknown charset falls back to UTF-8, then ISO-8859-1.
     */
    static String decode(byte[] data, String charset) {
        String[] names = {charset, "UTF-8", "ISO-8859-1"};
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            try {
                return new String(data, names[i]);
            } catch (Exception e) {
            }
        }
        return new String(data);
    }

    // ---- cookies -------------------------------------------------------------------------------

    /**
     * Stores each Set-Cookie header of the response.
     */
    private static void storeCookies(HttpConnection c, String url) throws IOException {
        for (int i = 0;; i++) {
            String key = c.getHeaderFieldKey(i);
            String value = c.getHeaderField(i);
            if (key == null && value == null) {
                if (i == 0) {
                    continue;
                }
                break;
            }
            if (key != null && "set-cookie".equals(key.toLowerCase()) && value != null) {
                storeCookie(url, value);
            }
        }
    }

    /**
     * Parses one Set-Cookie value ("name=value; Path=/; Domain=host; Max-Age=0") and stores,
     * replaces or (for Max-Age 0 or less) removes the cookie.
     */
    static void storeCookie(String url, String header) {
        String[] parts = StringUtil.split(header, ";");
        String pair = parts[0];
        int eq = pair.indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        String host = hostOf(url);
        String domain = host;
        String hostOnly = "1";
        String path = null;
        boolean remove = false;
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            int aeq = attr.indexOf('=');
            String aname = (aeq < 0 ? attr : attr.substring(0, aeq)).trim().toLowerCase();
            String avalue = aeq < 0 ? "" : attr.substring(aeq + 1).trim();
            if ("domain".equals(aname) && avalue.length() > 0) {
                String d = avalue.toLowerCase();
                if (d.charAt(0) == '.') {
                    d = d.substring(1);
                }
                // A domain that does not cover the host is refused, as browsers do.
                if (!host.equals(d) && !host.endsWith("." + d)) {
                    return;
                }
                domain = d;
                hostOnly = "0";
            } else if ("path".equals(aname) && avalue.startsWith("/")) {
                path = avalue;
            } else if ("max-age".equals(aname)) {
                try {
                    remove = Integer.parseInt(avalue) <= 0;
                } catch (NumberFormatException e) {
                }
            } else if ("expires".equals(aname)) {
                long when = parseDate(avalue);
                if (when > 0 && when <= System.currentTimeMillis()) {
                    remove = true;
                }
            }
        }
        if (path == null) {
            // The default path is the request path up to its last '/'.
            String p = pathOf(url);
            int slash = p.lastIndexOf('/');
            path = slash <= 0 ? "/" : p.substring(0, slash);
        }
        synchronized (cookies) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                String[] c = (String[]) cookies.elementAt(i);
                if (c[0].equals(domain) && c[1].equals(path) && c[2].equals(name)) {
                    cookies.removeElementAt(i);
                }
            }
            if (!remove) {
                cookies.addElement(new String[] {domain, path, name, value, hostOnly});
            }
        }
    }

    /**
     * The time of an HTTP date ("Wed, 21 Oct 2015 07:28:00 GMT", also with dashes between day,
     * month and year), or 0 when it cannot be read.
     */
    static long parseDate(String date) {
        String months = "janfebmaraprmayjunjulaugsepoctnovdec";
        int day = -1;
        int month = -1;
        int year = -1;
        int[] hms = null;
        int i = 0;
        int n = date.length();
        while (i < n) {
            while (i < n && (date.charAt(i) == ' ' || date.charAt(i) == ',' || date.charAt(i) == '-')) {
                i++;
            }
            int start = i;
            while (i < n && date.charAt(i) != ' ' && date.charAt(i) != ',' && date.charAt(i) != '-') {
                i++;
            }
            String word = date.substring(start, i).toLowerCase();
            if (word.length() == 0) {
                continue;
            }
            if (word.indexOf(':') > 0) {
                String[] parts = StringUtil.split(word, ":");
                hms = new int[3];
                for (int k = 0; k < 3 && k < parts.length; k++) {
                    try {
                        hms[k] = Integer.parseInt(parts[k]);
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            } else if (Character.isDigit(word.charAt(0))) {
                int value;
                try {
                    value = Integer.parseInt(word);
                } catch (NumberFormatException e) {
                    return 0;
                }
                if (day < 0 && word.length() <= 2) {
                    day = value;
                } else {
                    year = value < 70 ? value + 2000 : value < 100 ? value + 1900 : value;
                }
            } else if (word.length() >= 3 && months.indexOf(word.substring(0, 3)) >= 0 && months.indexOf(word.substring(0, 3)) % 3 == 0) {
                month = months.indexOf(word.substring(0, 3)) / 3;
            }
        }
        if (day < 1 || month < 0 || year < 1970) {
            return 0;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hms != null ? hms[0] : 0);
        cal.set(Calendar.MINUTE, hms != null ? hms[1] : 0);
        cal.set(Calendar.SECOND, hms != null ? hms[2] : 0);
        cal.set(Calendar.MILLISECOND, 0);
        return Math.max(1, cal.getTime().getTime());
    }

    /**
     * The Cookie header for a request to url, or null when no stored cookie matches.
     */
    static String cookieHeader(String url) {
        String host = hostOf(url);
        String path = pathOf(url);
        StringBuffer sb = new StringBuffer();
        synchronized (cookies) {
            for (int i = 0; i < cookies.size(); i++) {
                String[] c = (String[]) cookies.elementAt(i);
                boolean domainOk = host.equals(c[0]) || "0".equals(c[4]) && host.endsWith("." + c[0]);
                boolean pathOk = path.equals(c[1]) || path.startsWith(c[1])
                        && (c[1].endsWith("/") || path.charAt(c[1].length()) == '/');
                if (domainOk && pathOk) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(c[2]).append('=').append(c[3]);
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // ---- URLs ----------------------------------------------------------------------------------

    /**
     * Adds "http://" to an address with no scheme and drops the "t:slp:" prefix that tab links
     * carry.
     */
    static String normalizeUrl(String url) {
        String u = url == null ? "" : url.trim();
        if (u.startsWith("t:slp:")) {
            u = u.substring(6);
        }
        if (u.indexOf("://") < 0 && !hasScheme(u)) {
            u = "http://" + u;
        }
        return u;
    }

    /**
     * True when url starts with "scheme:" not followed by a port number ("ext:lp", "mailto:x"),
     * so "localhost:8080/" and "127.0.0.1:80" count as addresses without a scheme.
     */
    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        return StringUtil.hasScheme(url) && !(colon + 1 < url.length() && Character.isDigit(url.charAt(colon + 1)));
    }

    /**
     * The URL as it goes on the wire: without its fragment, with spaces, quotes and non-ASCII
     * characters percent-encoded (as UTF-8).
     */
    static String escapeUrl(String url) {
        int hash = url.indexOf('#');
        String u = hash < 0 ? url : url.substring(0, hash);
        StringBuffer sb = null;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c > ' ' && c < 127 && c != '"' && c != '<' && c != '>' && c != '|' && c != '\\' && c != '^' && c != '`'
                    && c != '{' && c != '}') {
                if (sb != null) {
                    sb.append(c);
                }
                continue;
            }
            if (sb == null) {
                sb = new StringBuffer(u.length() + 16);
                sb.append(u.substring(0, i));
            }
            byte[] bytes = StringUtil.toBytes(String.valueOf(c));
            for (int k = 0; k < bytes.length; k++) {
                int b = bytes[k] & 0xff;
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb == null ? u : sb.toString();
    }

    /**
     * Index of the end of "scheme://authority" in url, or -1 when url has no authority.
     */
    private static int authorityEnd(String url) {
        int s = url.indexOf("://");
        if (s < 0) {
            return -1;
        }
        int end = s + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return end;
    }

    /**
     * The host of url in lower case, without port or user info.
     */
    static String hostOf(String url) {
        int end = authorityEnd(url);
        if (end < 0) {
            return "";
        }
        String auth = url.substring(url.indexOf("://") + 3, end);
        int at = auth.lastIndexOf('@');
        if (at >= 0) {
            auth = auth.substring(at + 1);
        }
        int colon = auth.indexOf(':');
        if (colon >= 0) {
            auth = auth.substring(0, colon);
        }
        return auth.toLowerCase();
    }

    /**
     * The path of url without query and fragment ("/" when empty).
     */
    static String pathOf(String url) {
        int end = authorityEnd(url);
        if (end < 0) {
            return "/";
        }
        int stop = end;
        while (stop < url.length() && url.charAt(stop) != '?' && url.charAt(stop) != '#') {
            stop++;
        }
        String path = url.substring(end, stop);
        return path.length() == 0 ? "/" : path;
    }

}
