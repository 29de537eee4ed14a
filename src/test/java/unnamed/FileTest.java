package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The file manager's jobs on real files under the emulator's file root ("file:///c/" is
 * TestHost.fsRoot/c/), and downloads from a server on 127.0.0.1.
 */
public class FileTest {
    private static HttpServer server;
    private static String base;
    private static final byte[] BODY = new byte[70000];

    @BeforeClass
    public static void start() throws Exception {
        TestHost.setUp();
        new Random(7).nextBytes(BODY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                if (path.endsWith("/moved")) {
                    ex.getResponseHeaders().add("Location", "/files/pic.bin?x=1");
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                }
                if (path.endsWith("/missing")) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                if (path.endsWith("/slow")) {
                    serveSlowly(ex);
                    return;
                }
                if (path.endsWith(".png")) {
                    byte[] image;
                    try {
                        image = png();
                    } catch (Exception e) {
                        throw new java.io.IOException(e.toString());
                    }
                    ex.getResponseHeaders().add("Content-Type", "image/png");
                    ex.sendResponseHeaders(200, image.length);
                    ex.getResponseBody().write(image);
                    ex.close();
                    return;
                }
                if (path.endsWith("/form.html")) {
                    byte[] page = "<html><body><form action=/up method=post><input type=file name=f></form></body></html>".getBytes("UTF-8");
                    ex.getResponseHeaders().add("Content-Type", "text/html");
                    ex.sendResponseHeaders(200, page.length);
                    ex.getResponseBody().write(page);
                    ex.close();
                    return;
                }
                if (path.endsWith(".zip")) {
                    ex.getResponseHeaders().add("Content-Type", "application/zip");
                }
                if (path.endsWith("/named")) {
                    ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.dat\"");
                }
                ex.sendResponseHeaders(200, BODY.length);
                OutputStream out = ex.getResponseBody();
                out.write(BODY);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    /** Sends BODY (from a "Range: bytes=N-" start with 206) in 2 KB pieces 20 ms apart. */
    private static void serveSlowly(HttpExchange ex) throws java.io.IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
            ex.sendResponseHeaders(206, BODY.length - from);
        } else {
            ex.sendResponseHeaders(200, BODY.length);
        }
        OutputStream out = ex.getResponseBody();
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

    /** Leaves no file manager or image view open for the next test. */
    @After
    public void closeModals() {
        BrowserScreen screen = BrowserScreen.getInstance();
        for (int i = 0; screen != null && i < 20 && screen.modalTabs.size() > 0; i++) {
            screen.goBack();
        }
        FileBrowser.rootPath = "/";
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop(0);
        }
        DownloadManager.localDir = "/";
    }

    /** A fresh folder under the c/ root; its path as the browser writes it is "/c/name/". */
    private static File folder(String name) throws Exception {
        File dir = new File(new File(TestHost.fsRoot, "c"), name);
        if (dir.exists()) {
            deleteTree(dir);
        }
        assertTrue(dir.mkdirs());
        return dir;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    private static DownloadTask waitDone(final DownloadTask task) throws Exception {
        assertTrue("download ended", TestHost.waitFor(10000, new TestHost.Condition() {
            public boolean holds() {
                return !task.isActive() && task.status != DownloadTask.WAITING;
            }
        }));
        return task;
    }

    // ---- the file manager -------------------------------------------------------------

    private static BrowserScreen screen() throws Exception {
        TestHost.midlet();
        assertTrue("browser started", TestHost.waitFor(10000, new TestHost.Condition() {
            public boolean holds() {
                return BrowserScreen.getInstance() != null && BrowserScreen.getInstance().currentPage() != null;
            }
        }));
        BrowserScreen screen = BrowserScreen.getInstance();
        for (int i = 0; i < 20 && screen.modalTabs.size() > 0; i++) {
            screen.goBack();
        }
        return screen;
    }

    /** Opens the file manager as the menu does, on the folder it remembers (path). */
    private static FileBrowser openFiles(String path) throws Exception {
        BrowserScreen screen = screen();
        FileBrowser.rootPath = path;
        screen.openFiles();
        FileBrowser fb = (FileBrowser) screen.currentPage().subTab;
        waitListed(fb, path);
        return fb;
    }

    /** Waits for the listing of path to show in the file manager's tab. */
    private static FormView waitListed(final FileBrowser fb, final String path) throws Exception {
        return waitListed(fb, path, "");
    }

    /** As waitListed, until the rows read rows (or start with it, ending in ","). */
    private static FormView waitListed(final FileBrowser fb, final String path, final String rows) throws Exception {
        assertTrue("listed " + path + " " + rows, TestHost.waitFor(5000, new TestHost.Condition() {
            public boolean holds() {
                FormView form = fb.screenManager.getCurrentItem();
                return form != null && path.equals(form.getTitle()) && names(form).length() > 0
                        && (names(form) + ",").startsWith(rows);
            }
        }));
        return fb.screenManager.getCurrentItem();
    }

    private static Object get(Object target, String field) throws Exception {
        Field f = FileBrowser.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The form the file manager opened (new folder, rename), with field n set to value. */
    private static void fill(String value) throws Exception {
        FormView form = BrowserScreen.getInstance().currentPage().getCurrentItem();
        form.handler.setField("n", value);
    }

    /** Runs job 20 on path into a fresh form and shows the form in the browser's tab. */
    private static FormView list(FileBrowser fb, String path) throws Exception {
        FormView form = FormView.create();
        new BackgroundWorker(20, new Object[] {fb, form, path}).run();
        fb.screenManager.append(form);
        return form;
    }

    private static void waitFor(final File file, final boolean exists) throws Exception {
        assertTrue(file + (exists ? " made" : " gone"), TestHost.waitFor(5000, new TestHost.Condition() {
            public boolean holds() {
                return file.exists() == exists;
            }
        }));
    }

    /** The row names of a listing, in order. */
    private static String names(FormView form) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < form.records.size(); i++) {
            Object row = form.records.elementAt(i);
            if (row instanceof Object[] && ((Object[]) row).length == 3 && ((Object[]) row)[2] instanceof byte[]) {
                if (out.length() > 0) {
                    out.append(',');
                }
                out.append(((Object[]) row)[0]);
            }
        }
        return out.toString();
    }

    /** Focuses the row named name, as the keys would. */
    private static void select(FormView form, String name) {
        assertTrue("row " + name, select(form, form.root, name));
    }

    private static boolean select(FormView form, LayoutNode node, String name) {
        for (int i = 0; node != null && i < node.childCount; i++) {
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

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void listingShowsTheUpLinkThenFoldersThenFiles() throws Exception {
        File dir = folder("fm1");
        write(new File(dir, "b.txt"), "b");
        write(new File(dir, "a.png"), "a");
        new File(dir, "photos").mkdir();
        FileBrowser fb = openFiles("/c/fm1/");
        String rows = names(fb.screenManager.getCurrentItem());
        assertTrue(rows, rows.equals("...,photos,b.txt,a.png") || rows.equals("...,photos,a.png,b.txt"));
        // Entering a folder and going up again, as FIRE on the rows does.
        select(fb.screenManager.getCurrentItem(), "photos");
        fb.runAction((byte) 104);
        FormView photos = waitListed(fb, "/c/fm1/photos/");
        assertEquals("...", names(photos));
        select(photos, "...");
        fb.runAction((byte) 104);
        waitListed(fb, "/c/fm1/");
        // A folder that is not there shows the roots instead.
        FormView roots = list(fb, "/c/nothing-here/");
        assertTrue(names(roots), ("," + names(roots) + ",").indexOf(",c,") >= 0);
    }

    @Test
    public void newFolderRenameCopyPasteAndDeleteChangeTheDisk() throws Exception {
        File dir = folder("fm2");
        write(new File(dir, "note.txt"), "hello");
        FileBrowser fb = openFiles("/c/fm2/");
        BrowserScreen screen = BrowserScreen.getInstance();

        // New folder: the form, its name, OK.
        fb.runAction((byte) 26);
        fill("made");
        fb.handleCommand((BrowserCommand) get(fb, "createCommand"));
        waitFor(new File(dir, "made"), true);
        assertTrue(new File(dir, "made").isDirectory());
        FormView form = waitListed(fb, "/c/fm2/", "...,made,note.txt,");

        // Copy the file, enter the new folder, paste.
        select(form, "note.txt");
        fb.runAction((byte) 23);
        assertEquals("note.txt", get(fb, "clipboardName"));
        select(form, "made");
        fb.runAction((byte) 104);
        waitListed(fb, "/c/fm2/made/");
        fb.runAction((byte) 3);
        waitFor(new File(dir, "made/note.txt"), true);
        assertTrue(TestHost.waitFor(5000, new TestHost.Condition() {
            public boolean holds() {
                return new File(dir(), "made/note.txt").length() == 5;
            }
        }));
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "made/note.txt").toPath()), "UTF-8"));
        waitListed(fb, "/c/fm2/made/", "...,note.txt,");

        // Rename the copy: the form comes filled with the old name.
        select(fb.screenManager.getCurrentItem(), "note.txt");
        fb.runAction((byte) 24);
        assertEquals("note.txt", screen.currentPage().getCurrentItem().handler.getClearOptions()[1][0]);
        fill("renamed.txt");
        fb.handleCommand((BrowserCommand) get(fb, "renameCommand"));
        waitFor(new File(dir, "made/renamed.txt"), true);
        assertFalse(new File(dir, "made/note.txt").exists());
        waitListed(fb, "/c/fm2/made/", "...,renamed.txt,");

        // Delete the folder: asked first, done on yes.
        select(fb.screenManager.getCurrentItem(), "...");
        fb.runAction((byte) 104);
        form = waitListed(fb, "/c/fm2/");
        select(form, "made");
        fb.runAction((byte) 21);
        Thread.sleep(200);
        assertTrue(new File(dir, "made").exists());
        screen.onPopupClosed(screen.popup, true);
        waitFor(new File(dir, "made"), false);
        assertTrue(new File(dir, "note.txt").exists());
    }

    /** A 12 x 9 PNG. */
    private static byte[] png() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(12, 9, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void anImageOpensInTheImageViewAndAFakeOneDoesNot() throws Exception {
        File dir = folder("fm3");
        Files.write(new File(dir, "shot.png").toPath(), png());
        write(new File(dir, "fake.png"), "not an image");
        FileBrowser fb = openFiles("/c/fm3/");
        BrowserScreen screen = BrowserScreen.getInstance();
        BrowserTab files = screen.currentPage();

        select(fb.screenManager.getCurrentItem(), "fake.png");
        fb.runAction((byte) 117);
        assertEquals(files, screen.currentPage());

        // Attributes of the file open on a page of their own; Back returns to the list.
        select(fb.screenManager.getCurrentItem(), "shot.png");
        fb.runAction((byte) 25);
        assertEquals("ext:fls-attribute", screen.currentPage().getCurrentItem().url);
        screen.goBack();
        assertEquals(files, screen.currentPage());

        fb.runAction((byte) 117);
        assertTrue(screen.currentPage() != files);
        FormView view = screen.currentPage().getCurrentItem();
        assertEquals(12, view.contentWidth);
        assertEquals("shot.png", view.getTitle());
    }

    @Test
    public void aDownloadedImageOpensFromTheDownloads() throws Exception {
        folder("dl6");
        DownloadManager.localDir = "/c/dl6/";
        BrowserScreen screen = screen();
        DownloadTask task = waitDone(DownloadManager.manager.download(base + "shot.png"));
        assertEquals(DownloadTask.DONE, task.status);
        assertArrayEquals(png(), DownloadManager.readFile("/c/dl6/shot.png"));
        BrowserTab before = screen.currentPage();
        assertTrue(DownloadManager.manager.openTask(task));
        assertTrue(screen.currentPage() != before);
        assertEquals(12, screen.currentPage().getCurrentItem().contentWidth);
    }

    @Test
    public void followingALinkToAFileDownloadsItAndShowsTheList() throws Exception {
        File dir = folder("dl7");
        DownloadManager.localDir = "/c/dl7/";
        screen();
        final BrowserTab tab = BrowserScreen.getInstance().currentPage();
        final Loader loader = Loader.open(tab, base + "pack.zip", null);
        assertTrue("load finished", TestHost.waitFor(10000, new TestHost.Condition() {
            public boolean holds() {
                return !loader.isRunning();
            }
        }));
        assertEquals(DownloadManager.LIST_URL, loader.document.url);
        DownloadTask task = waitDone(DownloadManager.manager.current());
        assertEquals("/c/dl7/pack.zip", task.path);
        assertEquals(DownloadTask.DONE, task.status);
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "pack.zip").toPath()));
        // The list has the task's row.
        boolean listed = false;
        for (int i = 0; i < loader.document.records.size(); i++) {
            listed |= loader.document.records.elementAt(i) == task;
        }
        assertTrue(listed);
    }

    @Test
    public void theFilePickerPutsThePickedPathIntoTheFileField() throws Exception {
        File dir = folder("fm4");
        write(new File(dir, "doc.txt"), "text");
        BrowserScreen screen = screen();
        final BrowserTab tab = screen.currentPage();
        final Loader loader = Loader.open(tab, base + "form.html", null);
        assertTrue(TestHost.waitFor(10000, new TestHost.Condition() {
            public boolean holds() {
                return !loader.isRunning() && tab.getCurrentItem() == loader.document;
            }
        }));
        FormView page = tab.getCurrentItem();
        page.moveFocus(0, 1);
        // The picker: a file browser of kind 2 in a tab over the page, starting at localDir.
        DownloadManager.localDir = "/c/fm4/";
        BrowserTab picker = screen.openForm(null, null, null);
        FileBrowser fb = new FileBrowser(screen, picker, 2, 0);
        picker.setSubTab(fb);
        fb.reloadDisplay(null);
        FormView list = waitListed(fb, "/c/fm4/", "...,doc.txt,");
        select(list, "doc.txt");
        fb.runAction((byte) 102);
        String[][] fields = page.handler.getClearOptions();
        assertEquals("f", fields[0][0]);
        assertEquals("/c/fm4/doc.txt", fields[1][0]);
    }

    private static File dir() {
        return new File(new File(TestHost.fsRoot, "c"), "fm2");
    }

    @Test
    public void renameAndDeleteKeepTheDownloadsListInStep() throws Exception {
        File dir = folder("dl5");
        DownloadManager.localDir = "/c/dl5/";
        DownloadTask task = waitDone(DownloadManager.manager.download(base + "pic.bin"));
        assertTrue(FileBrowser.appendToFile("/c/dl5/pic.bin", "kept.bin"));
        DownloadManager.fileIndex.renameEntry("/c/dl5/pic.bin", "kept.bin");
        assertEquals("/c/dl5/kept.bin", task.path);
        assertArrayEquals(BODY, DownloadManager.readFile(task.path));
        assertTrue(DownloadManager.manager.tasks().contains(task));
        // Deleting the folder takes the file and its entry.
        assertTrue(FileBrowser.deleteFile("/c/dl5"));
        DownloadManager.fileIndex.removeEntry("/c/dl5");
        assertFalse(dir.exists());
        assertFalse(DownloadManager.manager.tasks().contains(task));
        assertNull(DownloadManager.readFile("/c/dl5/kept.bin"));
    }

    @Test
    public void downloadWritesTheSameBytesIntoTheDownloadFolder() throws Exception {
        File dir = folder("dl1");
        DownloadManager.localDir = "/c/dl1/";
        DownloadTask task = waitDone(DownloadManager.manager.download(base + "pic.bin"));
        assertEquals(DownloadTask.DONE, task.status);
        assertEquals("/c/dl1/pic.bin", task.path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "pic.bin").toPath()));
        assertEquals(BODY.length, task.progress());
        assertEquals(100, task.percent());
        assertTrue(DownloadManager.hasState(DownloadManager.stateFlag));
        // Its row on the downloads list shows a full bar.
        javax.microedition.lcdui.Image row = javax.microedition.lcdui.Image.createImage(200, 40);
        DownloadManager.paintRow(new Graphics2(row.getGraphics()), null, null, new int[] {0, 0, 200, 40}, task);
        int[] pixel = new int[1];
        row.getRGB(pixel, 0, 1, 110, 31, 1, 1);
        assertEquals(0x3C8CDC, pixel[0] & 0xFFFFFF);
        // A second download of the same name keeps the first file.
        DownloadTask again = waitDone(DownloadManager.manager.download(base + "pic.bin"));
        assertEquals("/c/dl1/pic (2).bin", again.path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "pic (2).bin").toPath()));
    }

    @Test
    public void downloadFollowsARedirectAndTakesTheServersName() throws Exception {
        File dir = folder("dl2");
        DownloadManager.localDir = "/c/dl2/";
        DownloadTask moved = waitDone(DownloadManager.manager.download(base + "moved"));
        assertEquals(DownloadTask.DONE, moved.status);
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "pic.bin").toPath()));
        DownloadTask named = waitDone(DownloadManager.manager.download(base + "named?id=3"));
        assertEquals("/c/dl2/report.dat", named.path);
        assertArrayEquals(BODY, DownloadManager.readFile(named.path));
    }

    @Test
    public void aStoppedDownloadResumesWhereItStopped() throws Exception {
        File dir = folder("dl4");
        DownloadManager.localDir = "/c/dl4/";
        final DownloadTask task = DownloadManager.manager.download(base + "slow");
        assertTrue(TestHost.waitFor(5000, new TestHost.Condition() {
            public boolean holds() {
                return task.progress() > 4096;
            }
        }));
        DownloadManager.manager.stop(task);
        waitDone(task);
        assertEquals(DownloadTask.PAUSED, task.status);
        long kept = new File(dir, "slow").length();
        assertTrue(kept > 0 && kept < BODY.length);
        assertEquals(kept, task.progress());
        DownloadManager.manager.resume(task);
        waitDone(task);
        assertEquals(DownloadTask.DONE, task.status);
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "slow").toPath()));
    }

    @Test
    public void aMissingTargetFailsAndWritesNothing() throws Exception {
        File dir = folder("dl3");
        DownloadManager.localDir = "/c/dl3/";
        DownloadTask task = waitDone(DownloadManager.manager.download(base + "missing"));
        assertEquals(DownloadTask.HTTP_ERROR, task.status);
        assertNull(task.path);
        assertEquals(0, dir.list().length);
        // A download folder that has gone away is a file error.
        DownloadManager.localDir = "/c/dl3/gone/";
        DownloadTask lost = waitDone(DownloadManager.manager.download(base + "pic.bin"));
        assertEquals(DownloadTask.FILE_ERROR, lost.status);
        assertEquals(0, dir.list().length);
    }
}
