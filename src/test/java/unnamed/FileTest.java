package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * The file manager, the file field's picker and the downloads, driven by keys into the shared
 * WebClient, on real files under the emulator's file root ("file:///c/" is TestHost.fsRoot/c/)
 * and a server on 127.0.0.1.
 */
public class FileTest {
    private static HttpServer server;
    private static String base;
    /**
     * Fixed download body of 70000 bytes, served for any non-page, non-PNG path and by /slow;
     * downloaded files are compared against it.
     */
    private static final byte[] BODY = new byte[70000];
    /**
     * Encoded bytes of the image made in start(); served for .png paths and compared with what the
     * image view holds.
     */
    private static byte[] png;
    /** GET requests for shot.png. */
    private static int pngGets;
    /** The Content-Type and body (as ISO-8859-1) of the last form sent to up2. */
    private static volatile String posted;
    /**
     * Set by screen(); openMenu, load and listed read it, so a test must call screen() before
     * using them.
     */
    private BrowserScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // The emulator host has to be ready before the browser, the file root or TestHost's
        // helpers are used.
        TestHost.setUp();
        // The fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(BODY);
        // A 12 x 9 PNG.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has every pixel at zero, so the PNG's content is the same on
        // each run.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(12, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default;
        // base reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request whose path starts with /files/ goes to serve(), so tests name resources by
        // appending to base.
        server.createContext("/files/", FileTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    /**
     * Chooses the answer from the path's ending; getPath() leaves out the query, so "named?id=3"
     * is matched as /named.
     */
    private static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = BODY;
        if (path.endsWith("/shot.png")) {
            // Counted before any branch, so each request for shot.png counts, whichever client
            // sent it.
            pngGets++;
        }
        // Reads the whole body one byte at a time up to -1. ISO-8859-1 maps each byte to exactly
        // one char, so binary bytes can be compared as text in the multipart test.
        if (path.endsWith("/up2")) {
            java.io.ByteArrayOutputStream in = new java.io.ByteArrayOutputStream();
            for (int c; (c = ex.getRequestBody().read()) != -1;) {
                in.write(c);
            }
            posted = ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(in.toByteArray(), "ISO-8859-1");
            TestHost.reply(ex, 200, "text/html", "<title>Sent</title>".getBytes("UTF-8"));
        } else if (path.endsWith("/moved")) {
            // The target carries a query; the download test expects the saved name to be pic.bin,
            // taken from the path alone.
            ex.getResponseHeaders().add("Location", "/files/pic.bin?x=1");
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(302, -1);
        } else if (path.endsWith("/missing")) {
            ex.sendResponseHeaders(404, -1);
        } else if (path.endsWith("/slow")) {
            // serveSlowly closes the exchange itself, so the return skips the close at the end.
            serveSlowly(ex);
            return;
        } else {
            if (path.endsWith(".html")) {
                // form.html gives a plain form with one file field, upload.html a multipart form
                // with a file field, a text field t = x1 and a submit button, and any other page a
                // single link to shot.png.
                String link = path.endsWith("form.html") ? "<form action=up method=post><input type=file name=f></form>"
                        : path.endsWith("upload.html") ? "<form action=up2 method=post enctype=multipart/form-data><input type=file name=f>"
                        + "<p><input type=text name=t value=x1><p><input type=submit></form>" : "<a href=\"shot.png\">shot</a>";
                body = ("<html><body>" + link + "</body></html>").getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", "text/html");
            } else {
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                // Any other path gets the raw body, including /named and /pic.bin.
                body = path.endsWith(".png") ? png : BODY;
            }
            // The header names a file other than the path, so a download that takes the server's
            // name saves as report.dat.
            if (path.endsWith("/named")) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.dat\"");
            }
            // The length is known up front, so the response goes out with a fixed Content-Length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** Sends BODY (from a "Range: bytes=N-" start with 206) in 2 KB pieces 20 ms apart. */
    private static void serveSlowly(HttpExchange ex) throws java.io.IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            // The start is the number between "bytes=" (6 chars) and the dash. "bytes=4096-" gives
            // 4096, Content-Range "bytes 4096-69999/70000" and 65904 bytes with 206.
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
            ex.sendResponseHeaders(206, BODY.length - from);
        } else {
            ex.sendResponseHeaders(200, BODY.length);
        }
        OutputStream out = ex.getResponseBody();
        // 70000 bytes make 34 full pieces of 2048 and a last piece of 368, about 0.7 s in all. A
        // write that fails when the client closes the connection, as on a pause, ends the loop,
        // and the exchange is still closed in finally.
        try {
            for (int at = from; at < BODY.length; at += 2048) {
                out.write(BODY, at, Math.min(2048, BODY.length - at));
                out.flush();
                Thread.sleep(20);
            }
        } catch (Exception stopped) {
            // The client went away.
        } finally {
            ex.close();
        }
    }

    /** Leaves no file manager, picker, image view or list open for the next test. */
    @After
    public void closeAll() throws Exception {
        // Goes back while any modal tab is open or the download list is showing, at most 20 times
        // so a view that will not close cannot hang the test. s is null if the browser never
        // started.
        BrowserScreen s = BrowserScreen.getInstance();
        for (int i = 0; s != null && i < 20 && (s.modalTabs.size() > 0 || isList(s.currentPage().getCurrentItem())); i++) {
            s.goBack();
        }
        // These statics outlive a test; tests change them, so they are put back to the root for
        // the next one.
        FileBrowser.rootPath = "/";
        DownloadManager.localDir = "/";
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * The download list is known by its page url, not by its title.
     */
    private static boolean isList(FormView page) {
        return page != null && DownloadManager.LIST_URL.equals(page.url);
    }

    private BrowserScreen screen() throws Exception {
        // Waits up to 10 s for both the browser instance and its first page before any key is
        // sent.
        TestHost.midlet();
        assertTrue("browser started", TestHost.waitFor(10000, () -> BrowserScreen.getInstance() != null
                && BrowserScreen.getInstance().currentPage() != null));
        // The first context menu of a first run is the settings menu (StartTest's subject).
        BrowserScreen.firstRun = false;
        return screen = BrowserScreen.getInstance();
    }

    /** A fresh folder under the c/ root; its path as the browser writes it is "/c/name/". */
    private static File folder(String name) throws Exception {
        // Lies under the emulator's c root; any leftover from an earlier run is deleted first, and
        // the mkdirs result is asserted.
        File dir = new File(new File(TestHost.fsRoot, "c"), name);
        deleteTree(dir);
        assertTrue(dir.mkdirs());
        return dir;
    }

    /** A fresh folder c/name that downloads go to. */
    private static File downloadFolder(String name) throws Exception {
        File dir = folder(name);
        // Written in the browser's path form, with the trailing slash, as the later path
        // assertions expect.
        DownloadManager.localDir = "/c/" + name + "/";
        return dir;
    }

    /**
     * Deletes children first, since File.delete fails on a directory that is not empty; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    private static void wait(String what, TestHost.Condition c) throws Exception {
        // Fails the test with what as its message if the condition is not true within 8 s.
        assertTrue(what, TestHost.waitFor(8000, c));
    }

    private static void key(int code) throws Exception {
        TestHost.key(code);
        // The short pause gives the UI time to handle the key before the next one is sent.
        Thread.sleep(30);
    }

    /**
     * Null while no menu is open; pick and the download tests wait on that.
     */
    private ListMenu openMenu() {
        return TestHost.openMenu(screen.currentPage());
    }

    /** Opens a menu with key (soft key 1, or -2003 for a panel's menu) and picks the entry id. */
    private void choose(int key, final int id) throws Exception {
        // Opens the menu with the given key, then picks entry id in it.
        key(key);
        pick(id);
    }

    /** Picks the entry id in the menu that is opening. */
    private void pick(final int id) throws Exception {
        wait("menu", () -> openMenu() != null);
        ListMenu menu = openMenu();
        // At most items.size() DOWN presses, stopping once the selected entry's id is the one
        // wanted; the assertion after the loop fails if that id never came up.
        for (int i = 0; i < menu.items.size() && ListMenu.getIndex(menu.getSelectedItem()) != id; i++) {
            key(TestHost.DOWN);
        }
        assertEquals(id, ListMenu.getIndex(menu.getSelectedItem()));
        key(TestHost.SELECT);
        // Waiting for the menu to close makes sure the next key reaches the page, not the menu.
        wait("menu closed", () -> openMenu() == null);
    }

    /** The file manager of the current tab, once it lists path. */
    private FileBrowser listed(final String path, final String firstRows) throws Exception {
        // The result of this wait is ignored; the assertion below checks the same thing again and
        // prints what was found. The added comma lets "...,note.txt," match whole row names:
        // "...,note.txt,shot.png" plus "," starts with it, while an empty firstRows matches any
        // listing.
        TestHost.waitFor(8000, () -> {
            BaseScreen sub = screen.currentPage().subTab;
            FormView form = sub == null ? null : sub.screenManager.getCurrentItem();
            return sub instanceof FileBrowser && form != null && path.equals(form.getTitle())
                    && (names(form) + ",").startsWith(firstRows);
        });
        BaseScreen sub = screen.currentPage().subTab;
        // Without a sub-tab, the page's own item is used only to fill the failure message.
        FormView form = sub == null ? screen.currentPage().getCurrentItem() : sub.screenManager.getCurrentItem();
        assertTrue("listed " + path + ": " + sub + " " + (form == null ? null : form.getTitle() + " " + form.url + " " + names(form)),
                sub instanceof FileBrowser && path.equals(form.getTitle()) && (names(form) + ",").startsWith(firstRows));
        return (FileBrowser) screen.currentPage().subTab;
    }

    /** The row names of a listing, in order. */
    private static String names(FormView form) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < form.records.size(); i++) {
            Object row = form.records.elementAt(i);
            // Only rows that are three-element arrays with a byte[] third element count; their
            // first element is the row's name, and any other record is skipped.
            if (row instanceof Object[] && ((Object[]) row).length == 3 && ((Object[]) row)[2] instanceof byte[]) {
                out.append(out.length() > 0 ? "," : "").append(((Object[]) row)[0]);
            }
        }
        return out.toString();
    }

    /** Moves the focus with the down key, from the top, to the row named name. */
    private static void select(FileBrowser fb, String name) throws Exception {
        // Two UP presses first, so the search starts at the top of the list.
        key(TestHost.UP);
        key(TestHost.UP);
        // At most 12 DOWN presses; the assertion then fails if the row was not reached.
        for (int i = 0; i < 12 && !name.equals(focused(fb)); i++) {
            key(TestHost.DOWN);
        }
        assertEquals(name, focused(fb));
    }

    private static String focused(FileBrowser fb) {
        // A RuntimeException here counts as nothing focused, returned as null.
        try {
            return fb.currentItemName();
        } catch (RuntimeException none) {
            return null;
        }
    }

    /** Selects the row name and presses FIRE on it. */
    private static void fire(FileBrowser fb, String name) throws Exception {
        select(fb, name);
        key(TestHost.SELECT);
    }

    private FormView load(String url) throws Exception {
        return TestHost.load(screen.currentPage(), url);
    }

    /** Presses down until the page focuses an item of type first..last (6 file field, 14 link, 55/56 download). */
    private static void focus(final FormView page, final int first, final int last) throws Exception {
        // Presses DOWN only on every tenth pass, 5 presses in all, leaving about 200 ms for the
        // focus to settle before the next one. The first value of getData() is the focused item's
        // type.
        for (int i = 0; i < 50 && !(page.getData() != null && page.getData()[0] >= first && page.getData()[0] <= last); i++) {
            if (i % 10 == 0) {
                key(TestHost.DOWN);
            }
            Thread.sleep(20);
        }
        assertTrue("focus on type " + first, page.getData() != null && page.getData()[0] >= first && page.getData()[0] <= last);
    }

    private static void waitFile(final File file, final boolean exists) throws Exception {
        // The message is the file's path with " made" or " gone" added.
        wait(file + (exists ? " made" : " gone"), () -> file.exists() == exists);
    }

    @Test(timeout = 60000)
    public void theFileManagerListsCreatesCopiesRenamesDeletesAndShowsAnImage() throws Exception {
        File dir = folder("fm");
        Files.write(new File(dir, "note.txt").toPath(), "hello".getBytes("UTF-8"));
        Files.write(new File(dir, "shot.png").toPath(), png);
        screen();
        // Menu, Files: the roots; FIRE enters c, then fm.
        choose(TestHost.SOFT1, BrowserScreen.ACTION_FILES);
        // An empty firstRows accepts any list of roots.
        FileBrowser fb = listed("/", "");
        fire(fb, "c");
        // The first row of a folder listing is "...", the way up.
        fire(listed("/c/", "..."), "fm");
        fb = listed("/c/fm/", "...,note.txt,");
        // The image sorts after note.txt, so it is the last row.
        assertTrue(names(fb.screenManager.getCurrentItem()).endsWith("shot.png"));

        // New folder: its form opens on the name field; select, type "made" (e twice on 3), OK.
        choose(-2003, 26);
        // SELECT on the focused name field starts the text editor.
        key(TestHost.SELECT);
        wait("editing", () -> TextEditor.getInstance().active);
        // On the keypad a single tap gives m on 6, a on 2 and d on 3, which the check below waits
        // for.
        for (int k : new int[] { '6', '2', '3' }) {
            key(k);
        }
        wait("typed", () -> "mad".equals(TextEditor.getInstance().getText()));
        Thread.sleep(1000); // the tap on 3 times out: the next 3 starts a letter
        // Two taps on 3 within the time limit give e, making "made".
        key('3');
        key('3');
        // The left soft key confirms the form.
        key(TestHost.SOFT1);
        waitFile(new File(dir, "made"), true);
        // The new folder sorts before note.txt in the listing.
        fb = listed("/c/fm/", "...,made,note.txt,");

        // Copy the file, FIRE on the new folder, paste there.
        select(fb, "note.txt");
        choose(-2003, 23);
        fire(fb, "made");
        listed("/c/fm/made/", "...");
        // Pasting into the folder now being listed copies the file chosen in /c/fm/.
        choose(-2003, 3);
        final File copy = new File(dir, "made/note.txt");
        // 5 is the byte length of "hello", so the copy is complete.
        wait("pasted", () -> copy.length() == 5);
        fb = listed("/c/fm/made/", "...,note.txt,");

        // Rename the copy: the form comes filled with the old name.
        select(fb, "note.txt");
        choose(-2003, 24);
        FormView form = screen.currentPage().getCurrentItem();
        // Row 0 of getControlValues holds the field names and row 1 their values.
        assertEquals("note.txt", form.handler.getControlValues()[1][0]);
        // The new name is set on field n directly instead of being typed on the keypad.
        form.handler.setField("n", "renamed.txt");
        key(TestHost.SOFT1);
        waitFile(new File(dir, "made/renamed.txt"), true);
        // Renaming moves the copy, so the old name no longer exists.
        assertFalse(copy.exists());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "made/renamed.txt").toPath()), "UTF-8"));

        // Up, then delete the folder: asked first, done on yes.
        fire(listed("/c/fm/made/", "...,renamed.txt,"), "...");
        fb = listed("/c/fm/", "...,made,");
        select(fb, "made");
        choose(-2003, 21);
        // Until the question is answered, the folder is still on disk.
        assertTrue(screen.isPopupActive());
        assertTrue(new File(dir, "made").exists());
        // The left soft key answers yes, and the folder with its contents is deleted.
        key(TestHost.SOFT1);
        waitFile(new File(dir, "made"), false);
        // Deleting the folder leaves the file beside it untouched.
        assertTrue(new File(dir, "note.txt").exists());

        // FIRE on the PNG shows it in the image view.
        fb = listed("/c/fm/", "...,note.txt,");
        // The file manager's tab is kept so the switch to the image view can be told apart.
        BrowserTab files = screen.currentPage();
        fire(fb, "shot.png");
        wait("image view", () -> screen.currentPage() != files);
        FormView view = screen.currentPage().getCurrentItem();
        assertEquals("shot.png", view.getTitle());
        // The image view holds the file's bytes under key 0, unchanged from disk.
        assertArrayEquals(png, (byte[]) view.pageFactory.imageData.get(new Integer(0)));
    }

    /** Main menu, Files, into c/name/: the file manager listing it. */
    private FileBrowser enter(String name, String firstRows) throws Exception {
        screen();
        choose(TestHost.SOFT1, BrowserScreen.ACTION_FILES);
        fire(listed("/", ""), "c");
        fire(listed("/c/", "..."), name);
        return listed("/c/" + name + "/", firstRows);
    }

    @Test(timeout = 30000)
    public void inAFolderTheLeftSoftKeyOpensTheFileManagersMenu() throws Exception {
        Files.write(new File(folder("fmenu"), "a.txt").toPath(), "a".getBytes("UTF-8"));
        select(enter("fmenu", "...,a.txt,"), "a.txt");
        // With a file focused, the left soft key opens the file manager's menu, from which entry
        // 25 is taken.
        choose(TestHost.SOFT1, 25);
        wait("attributes", () -> "ext:fls-attribute".equals(screen.currentPage().getCurrentItem().url));
    }

    @Test(timeout = 30000)
    public void theImageViewStepsToTheNextImageAndItsMenuGoesBackToTheList() throws Exception {
        File dir = folder("fimg");
        Files.write(new File(dir, "one.png").toPath(), png);
        Files.write(new File(dir, "two.png").toPath(), png);
        FileBrowser fb = enter("fimg", "...,");
        final BrowserTab files = screen.currentPage();
        fire(fb, "one.png");
        wait("image view", () -> screen.currentPage() != files);
        // In the image view the left soft key moves to the next image in the folder.
        key(TestHost.SOFT1);
        wait("next image", () -> "two.png".equals(screen.currentPage().getCurrentItem().getTitle()));
        key(TestHost.SOFT1);
        // From the last image it wraps around to the first one.
        wait("and round again", () -> "one.png".equals(screen.currentPage().getCurrentItem().getTitle()));
        choose(TestHost.SOFT2, BrowserScreen.ACTION_IMAGE_BACK);
        wait("back to the list", () -> screen.currentPage() == files);
    }

    /** Loads the page, selects its file field and picks file in /c/folder/ (listed as shown), FIRE on each. */
    private FormView pick(String pageName, String folder, String listing, String file) throws Exception {
        // Loads the page, waits for its file field (type 6) to be focused, and opens the picker
        // with SELECT.
        final FormView page = load(base + pageName);
        focus(page, 6, 6);
        // The picker opens at this folder, which the first listed() call expects.
        DownloadManager.localDir = "/c/";
        key(TestHost.SELECT);
        fire(listed("/c/", "..."), folder);
        fire(listed("/c/" + folder + "/", listing), file);
        // The page becomes the current item again once the picker has closed.
        wait("picker closed", () -> screen.currentPage().getCurrentItem() == page);
        return page;
    }

    @Test(timeout = 30000)
    public void theFileFieldGetsThePathPickedInTheFilePicker() throws Exception {
        File dir = folder("pick");
        Files.write(new File(dir, "doc.txt").toPath(), "text".getBytes("UTF-8"));
        screen();
        FormView page = pick("form.html", "pick", "...,doc.txt,", "doc.txt");
        String[][] fields = page.handler.getControlValues();
        assertEquals("f", fields[0][0]);
        // The field's value is the picked file in the browser's path form.
        assertEquals("/c/pick/doc.txt", fields[1][0]);
    }

    @Test(timeout = 30000)
    public void aMultipartFormSendsThePickedFilesBytesAndTheTextField() throws Exception {
        // Every byte value from 0 to 255, so any byte the upload changes shows in the comparison.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(new File(folder("upload"), "two.bin").toPath(), bytes);
        screen();
        FormView page = pick("upload.html", "upload", "...,two.bin,", "two.bin");
        // Cleared before submitting, so the wait sees only this form's post; the field is volatile
        // because the server thread writes it.
        posted = null;
        focus(page, 13, 13);
        key(TestHost.SELECT);
        wait("posted", () -> posted != null);
        String b = "--" + FormHandler.BOUNDARY;
        // Expected: the Content-Type line with the boundary, then the file part with its name and
        // octet-stream type, then the text part with x1, all in CRLF lines, and the closing
        // boundary with "--". The parts come in the order of the form's fields.
        assertEquals("multipart/form-data; boundary=" + FormHandler.BOUNDARY + "\n" + b
                + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"two.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + new String(bytes, "ISO-8859-1") + "\r\n" + b + "\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\nx1\r\n" + b + "--\r\n",
                posted);
    }

    @Test(timeout = 30000)
    public void theDownloadFolderPagesFolderPickerSetsTheFieldAndTheDownloadFolder() throws Exception {
        File dir = folder("dest");
        assertTrue(new File(dir, "sub").mkdir());
        // Set before the folder page opens, so its field starts with this folder.
        DownloadManager.localDir = "/c/dest/";
        final WebClient midlet = TestHost.midlet();
        screen();
        // A fresh start may still show a dialog over the browser.
        wait("browser shown", () -> midlet.display.getCurrent() == screen);
        // Menu, Downloads; the list's menu, Download folder.
        choose(TestHost.SOFT1, BrowserScreen.ACTION_DOWNLOADS);
        wait("list", () -> isList(screen.currentPage().getCurrentItem()));
        choose(TestHost.SOFT1, DownloadManager.CMD_FOLDER);
        // The download list's menu opens the folder page.
        wait("folder page", () -> BrowserScreen.FOLDER_URL.equals(screen.currentPage().getCurrentItem().url));
        final FormView page = screen.currentPage().getCurrentItem();
        // The page's field starts with the current download folder.
        assertEquals("/c/dest/", page.handler.getControlValues()[1][0]);
        focus(page, 6, 6);
        key(TestHost.SELECT);
        // The picker opens in the field's folder. "...,sub" has no trailing comma because sub is
        // the last row.
        fire(listed("/c/dest/", "...,sub"), "sub");
        listed("/c/dest/sub/", "...");
        // The picker's menu: Save here.
        choose(TestHost.SOFT1, 100);
        wait("picker closed", () -> screen.currentPage().getCurrentItem() == page);
        assertEquals("/c/dest/sub/", page.handler.getControlValues()[1][0]);
        // Choosing the folder updates both the page's field and the download manager's folder.
        assertEquals("/c/dest/sub/", DownloadManager.localDir);
    }

    @Test(timeout = 30000)
    public void aLinkToAFileDownloadsItAndTheListOpensIt() throws Exception {
        File dir = downloadFolder("dl");
        screen();
        // Reset so that only this test's requests for the image are counted.
        pngGets = 0;
        // Focuses the page's only link (type 14); following it to a file starts a download and
        // shows the list.
        focus(load(base + "links.html"), 14, 14);
        key(TestHost.SELECT);
        wait("list shown", () -> isList(screen.currentPage().getCurrentItem()));
        // The manager's current task is the download the link started.
        final DownloadTask task = DownloadManager.manager.current();
        wait("finished", () -> task.isFinished());
        // Saved in the download folder under the name taken from the link's path.
        assertEquals("/c/dl/shot.png", task.path);
        assertArrayEquals(png, Files.readAllBytes(new File(dir, "shot.png").toPath()));
        // The page load's answer is the download's: the file is fetched once.
        assertEquals(1, pngGets);
        // The list's row shows the task; FIRE on it opens the image.
        FormView list = screen.currentPage().getCurrentItem();
        assertTrue(list.records.contains(task));
        // Download rows have type 55 or 56.
        focus(list, 55, 56);
        key(TestHost.SELECT);
        // FIRE on a finished row opens the file as a modal image view.
        wait("image view", () -> screen.modalTabs.size() > 0);
        assertArrayEquals(png, (byte[]) screen.currentPage().getCurrentItem().pageFactory.imageData.get(new Integer(0)));
        screen.goBack();
        screen.goBack();
        // Menu, Downloads shows the list again; its menu's Delete takes the task off the list,
        // and the file stays as it is finished.
        choose(TestHost.SOFT1, BrowserScreen.ACTION_DOWNLOADS);
        // The list opens again as a modal tab.
        wait("list again", () -> screen.modalTabs.size() > 0 && isList(screen.currentPage().getCurrentItem()));
        focus(screen.currentPage().getCurrentItem(), 55, 56);
        // A finished task's menu has no Pause.
        key(TestHost.SOFT1);
        wait("list menu", () -> openMenu() != null);
        // Each entry of the menu is checked to make sure none is Pause.
        for (int i = 0; i < openMenu().items.size(); i++) {
            assertTrue(ListMenu.getIndex(openMenu().getItem(i)) != DownloadManager.CMD_PAUSE);
        }
        // The menu is already open, so only the pick is needed.
        pick(DownloadManager.CMD_DELETE);
        assertFalse(DownloadManager.manager.tasks().contains(task));
        assertFalse(screen.currentPage().getCurrentItem().records.contains(task));
        // Deleting the finished task from the list leaves its file on disk.
        assertTrue(new File(dir, "shot.png").exists());
    }

    private static DownloadTask waitDone(final DownloadTask task) throws Exception {
        // A task still WAITING is not yet active, so it must not be taken as ended.
        wait("download ended", () -> !task.isActive() && task.status != DownloadTask.WAITING);
        return task;
    }

    @Test
    public void downloadFollowsARedirectTakesTheServersNameAndKeepsAnExistingFile() throws Exception {
        File dir = downloadFolder("dl2");
        // The 302 is followed to pic.bin?x=1, and the body is saved as pic.bin in the download
        // folder.
        DownloadTask moved = waitDone(DownloadManager.manager.download(base + "moved"));
        assertEquals(DownloadTask.DONE, moved.status);
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "pic.bin").toPath()));
        // The Content-Disposition name is used instead of the name from the path.
        DownloadTask named = waitDone(DownloadManager.manager.download(base + "named?id=3"));
        assertEquals("/c/dl2/report.dat", named.path);
        // pic.bin already exists, so the new file is saved under "pic (2).bin" and the first one
        // is kept.
        DownloadTask again = waitDone(DownloadManager.manager.download(base + "pic.bin"));
        assertEquals("/c/dl2/pic (2).bin", again.path);
        // Read back through the browser path the task reports.
        assertArrayEquals(BODY, DownloadManager.readFile(again.path));
    }

    @Test(timeout = 30000)
    public void aDownloadPausedFromItsRowResumesFromTheListMenuWhereItStopped() throws Exception {
        File dir = downloadFolder("dl4");
        screen();
        // The slow download starts before the list is shown, so it is already running there.
        final DownloadTask task = DownloadManager.manager.download(base + "slow");
        choose(TestHost.SOFT1, BrowserScreen.ACTION_DOWNLOADS);
        wait("list", () -> isList(screen.currentPage().getCurrentItem()));
        focus(screen.currentPage().getCurrentItem(), 55, 56);
        // More than two 2 KB pieces have been received, so the pause lands partway through the
        // file.
        wait("some bytes", () -> task.progress() > 4096);
        // FIRE on a row still going opens the row's menu (-115): Pause.
        choose(TestHost.SELECT, DownloadManager.CMD_PAUSE);
        waitDone(task);
        assertEquals(DownloadTask.PAUSED, task.status);
        // The partial file's length equals the task's progress, so a resume can start its range at
        // kept.
        long kept = new File(dir, "slow").length();
        assertTrue(kept > 0 && kept < BODY.length);
        assertEquals(kept, task.progress());
        // The list's menu (-122): Resume.
        choose(TestHost.SOFT1, DownloadManager.CMD_RESUME);
        wait("resumed", () -> task.isFinished());
        // Equality with the whole body shows the resumed bytes were appended at the right offset.
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "slow").toPath()));
    }

    @Test
    public void aMissingTargetOrFolderFailsAndWritesNothing() throws Exception {
        File dir = downloadFolder("dl3");
        // The 404 ends as an HTTP error with no path, so no file was made.
        DownloadTask task = waitDone(DownloadManager.manager.download(base + "missing"));
        assertEquals(DownloadTask.HTTP_ERROR, task.status);
        assertNull(task.path);
        // This folder does not exist, so saving fails with a file error.
        DownloadManager.localDir = "/c/dl3/gone/";
        DownloadTask lost = waitDone(DownloadManager.manager.download(base + "pic.bin"));
        assertEquals(DownloadTask.FILE_ERROR, lost.status);
        // Neither attempt left a file in the download folder.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void renameAndDeleteKeepTheDownloadsListInStep() throws Exception {
        File dir = downloadFolder("dl5");
        DownloadTask task = waitDone(DownloadManager.manager.download(base + "pic.bin"));
        // appendToFile is given the full path and the new name, and afterwards the file is under
        // kept.bin; renameEntry then updates the index so the task's path follows.
        assertTrue(FileBrowser.appendToFile("/c/dl5/pic.bin", "kept.bin"));
        DownloadManager.fileIndex.renameEntry("/c/dl5/pic.bin", "kept.bin");
        assertEquals("/c/dl5/kept.bin", task.path);
        assertArrayEquals(BODY, DownloadManager.readFile(task.path));
        // Deleting the whole folder and removing its entry from the index drops the tasks saved
        // under it from the list.
        assertTrue(FileBrowser.deleteFile("/c/dl5"));
        DownloadManager.fileIndex.removeEntry("/c/dl5");
        assertFalse(dir.exists());
        assertFalse(DownloadManager.manager.tasks().contains(task));
    }
}
