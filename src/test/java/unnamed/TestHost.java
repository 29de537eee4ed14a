package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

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

    public interface Condition {
        boolean holds();
    }
}
