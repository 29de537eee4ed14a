package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/** Sets up MicroEmulator in-process (once per JVM) and starts WebClient as the emulator does. */
public final class TestHost {
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static NoUiDisplayComponent display;
    private static Common common;
    public static java.io.File fsRoot;

    private TestHost() {
    }

    public static synchronized void setUp() throws Exception {
        if (common != null) {
            return;
        }
        display = new NoUiDisplayComponent();
        final EmulatorContext[] ctx = new EmulatorContext[1];
        ctx[0] = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TestHost.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(ctx[0]) {
            public void notifyDestroyed(MIDletContext context) {
                notifyImplementationMIDletDestroyed();
            }
        };
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(ctx[0], TestHost.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        fsRoot = java.nio.file.Files.createTempDirectory("fsroot").toFile();
        new java.io.File(fsRoot, "c").mkdirs();
        Map params = new HashMap();
        params.put("fsRoot", fsRoot.getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", params, true);
    }

    /** Creates and starts a WebClient as the emulator does; it becomes the current MIDlet. */
    public static WebClient startMidlet() throws Exception {
        setUp();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        WebClient midlet;
        try {
            midlet = new WebClient();
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        return midlet;
    }

    private static WebClient shared;

    /** The one WebClient that the tests share (started on first use). */
    public static synchronized WebClient midlet() throws Exception {
        if (shared == null) {
            shared = startMidlet();
            // Keys sent while the first screen is still up would be lost: wait for the browser.
            final WebClient midlet = shared;
            waitFor(15000, () -> WebClient.engine != null && midlet.display.getCurrent() == WebClient.engine);
        }
        return shared;
    }

    public static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
    }

    public static void key(int code) {
        access().getDisplayAccess().keyPressed(code);
        access().getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases the pointer at x, y (screen coordinates). */
    public static void tap(int x, int y) {
        access().getDisplayAccess().pointerPressed(x, y);
        access().getDisplayAccess().pointerReleased(x, y);
    }

    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** Waits up to ms milliseconds for the condition; returns whether it held. */
    public static boolean waitFor(long ms, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    /** The shared WebClient's screen, once the program shows it. */
    public static BrowserScreen browser() throws Exception {
        final WebClient midlet = midlet();
        if (!waitFor(15000, () -> WebClient.engine != null && midlet.display.getCurrent() == WebClient.engine)) {
            throw new AssertionError("the browser screen is not shown");
        }
        return BrowserScreen.getInstance();
    }

    /** A server on 127.0.0.1 (a free port) that gives every request to handler; started. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Answers the request with code, a Content-Type of type and body (no body when it is empty). */
    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Loads url into tab and waits until the tab shows the page it gives. */
    public static FormView load(final BrowserTab tab, String url) throws Exception {
        final Loader loader = Loader.open(tab, url, null);
        if (!waitFor(10000, () -> !loader.isRunning() && tab.getCurrentItem() == loader.document)) {
            throw new AssertionError("the page did not load: " + url);
        }
        return loader.document;
    }

    /** The open menu of tab (a popup such as a dialog's menu first), or null. */
    public static ListMenu openMenu(BrowserTab tab) {
        ListMenu menu = tab.dialogMenu;
        if (menu == null || !menu.dirty) {
            menu = tab.currentMenu();
        }
        return menu != null && menu.dirty ? menu : null;
    }

    /** A bookmark record: id, parent folder id, flags, name and address. */
    public static Resource bookmark(int id, int parent, int flags, String name, String url) {
        Resource r = new Resource();
        r.id = (short) id;
        r.parentId = (short) parent;
        r.flags = (byte) flags;
        r.name = name;
        r.url = url;
        return r;
    }

    /** A copy of the clipboard, for restoreClipboard. */
    public static Vector saveClipboard() {
        return (Vector) Resources.suggestions.clone();
    }

    /** Puts back the clipboard saved by saveClipboard. */
    public static void restoreClipboard(Vector saved) {
        Resources.suggestions.removeAllElements();
        for (int i = 0; i < saved.size(); i++) {
            Resources.suggestions.addElement(saved.elementAt(i));
        }
    }

    public interface Condition {
        boolean holds();
    }
}
