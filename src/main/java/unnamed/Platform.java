package unnamed;

public class Platform {
    public static void collectGarbage() {
    }

    public static long freeMemory() {
        return 0;
    }

    public static void gc() {
    }

    public static Platform getInstance() {
        return null;
    }

    public static Platform getPlatform() {
        return null;
    }

    public static String getProperty(String p0, byte[] p1) {
        return null;
    }

    public static boolean hasFastCopy() {
        return false;
    }

    public static boolean hasFileAccess() {
        return false;
    }

    public static boolean hasFileConnection() {
        return false;
    }

    public static boolean hidesKeyHints() {
        return false;
    }

    public static void init() {
    }

    public static boolean isEnhanced() {
        return false;
    }

    public static boolean isLocked() {
        return false;
    }

    public static boolean isLowMemory() {
        return false;
    }

    public static boolean isMemoryLow() {
        return false;
    }

    public static boolean isNandDevice() {
        return false;
    }

    public static boolean isOldFirmware() {
        return false;
    }

    public static boolean isSlowBlit() {
        return false;
    }

    public static boolean isTouch() {
        return false;
    }

    public static boolean supportsAlpha() {
        return false;
    }

    public static boolean supportsFrameCache() {
        return false;
    }

    public static boolean useImageTabs() {
        return false;
    }

    public boolean canContinue(int p0) {
        return false;
    }

    public int getLimit(int p0) {
        return 0;
    }

    public void log(int p0) {
    }
}
