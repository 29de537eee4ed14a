package unnamed;

import javax.microedition.lcdui.*;

import cn.uc.application.app.WebClient;

/**
 * What the device offers, found once (getPlatform) from the lcdui and system properties: touch,
 * JSR-75 file access, alpha blending, memory.
 */
public class Platform {
    private static Platform instance;

    /** Below this much heap the device counts as a low-memory one. */
    private static final long LOW_MEMORY = 1536 * 1024;

    private final boolean touch;

    private final boolean fileConnection;

    private final boolean alpha;

    private final boolean lowMemory;

    private int lastEvent;

    private int eventCount;

    private Platform() {
        boolean pointer = false;
        try {
            Canvas probe = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
            pointer = probe.hasPointerEvents();
        } catch (Throwable e) {
        }
        touch = pointer;
        fileConnection = System.getProperty("microedition.io.file.FileConnection.version") != null;
        boolean blend = true;
        try {
            if (WebClient.instance != null) {
                blend = Display.getDisplay(WebClient.instance).numAlphaLevels() > 2;
            }
        } catch (Throwable e) {
        }
        alpha = blend;
        lowMemory = Runtime.getRuntime().totalMemory() < LOW_MEMORY;
    }

    /** The device's Platform, found on the first call. */
    public static synchronized Platform getPlatform() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    public static void init() {
        getPlatform();
    }

    /** A touch screen: the Canvas gets pointer events. */
    public static boolean isTouch() {
        return getPlatform().touch;
    }

    /** Pointer input is the device's own (a touch screen): presses do not reset the screen. */
    public static boolean isLocked() {
        return isTouch();
    }

    /** JSR-75 FileConnection is there. */
    public static boolean hasFileConnection() {
        return getPlatform().fileConnection;
    }

    public static boolean hasFileAccess() {
        return hasFileConnection();
    }

    /** Devices whose memory card shows as "Nand/"; the emulator is none. */
    public static boolean isNandDevice() {
        return false;
    }

    /** Translucent images are blended (more than two alpha levels). */
    public static boolean supportsAlpha() {
        return getPlatform().alpha;
    }

    /** The night overlay over images needs blending. */
    public static boolean isEnhanced() {
        return supportsAlpha();
    }

    public static boolean isLowMemory() {
        return getPlatform().lowMemory;
    }

    public static boolean isMemoryLow() {
        return isLowMemory();
    }

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static void gc() {
        System.gc();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Graphics.copyArea works on the frame image, so scrolled pixels are moved in place. */
    public static boolean hasFastCopy() {
        return true;
    }

    public static boolean isSlowBlit() {
        return false;
    }

    public static boolean isOldFirmware() {
        return false;
    }

    /** The page frame is kept in an image between paints unless memory is short. */
    public static boolean supportsFrameCache() {
        return !isLowMemory();
    }

    /** Tab markers are drawn as coloured cells, not from images. */
    public static boolean useImageTabs() {
        return false;
    }

    /** The multi-tap letter row is shown. */
    public static boolean hidesKeyHints() {
        return false;
    }

    /**
     * The value of key in a properties blob ("key=value" or "key: value" lines, UTF-8); null when
     * absent.
     */
    public static String getProperty(String key, byte[] blob) {
        if (key == null || blob == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(blob.length);
        StringUtil.decodeInto(blob, 0, blob.length, sb);
        String text = sb.toString();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            String line = text.substring(start, end).trim();
            int sep = line.indexOf('=');
            int colon = line.indexOf(':');
            if (sep < 0 || colon >= 0 && colon < sep) {
                sep = colon;
            }
            if (sep > 0 && line.substring(0, sep).trim().equals(key)) {
                return line.substring(sep + 1).trim();
            }
            start = end + 1;
        }
        return null;
    }

    /**
     * Asked between the steps of freeing pages: true while less than needed bytes are free (a
     * need of 0 or less frees everything).
     */
    public boolean canContinue(int needed) {
        return needed <= 0 || freeMemory() < needed;
    }

    /** The longest text an input may hold; the device sets no lower limit than the default. */
    public int getLimit(int defaultLimit) {
        return defaultLimit;
    }

    /** Notes an input event code (kept as the last code and a count). */
    public void log(int event) {
        lastEvent = event;
        eventCount++;
    }
}
