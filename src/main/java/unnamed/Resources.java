package unnamed;

import javax.microedition.lcdui.*;
import java.util.*;

public class Resources {
    public static Vector allSuggestions;

    public static boolean[] clearFlags;

    public static int[] colors;

    public static int defaultMode;

    public static Vector favorites;

    public static int fileTipCount;

    public static int fontMode;

    public static boolean fullScreen;

    public static int imageMode;

    public static int lockStage;

    public static int mode;

    public static boolean openEnabled;

    public static Vector pages;

    public static int[] palette;

    public static boolean platformFlag;

    public static boolean ready;

    public static boolean smoothScroll;

    public static Vector suggestions;

    public static int tapCount;

    public static Vector typedHosts;

    public static Object useFullscreen;

    public static int viewMode;

    public static int zoomMode;

    public static void flush() {
    }

    public static boolean hasConfig() {
        return false;
    }

    public static boolean hasEffects() {
        return false;
    }

    public static boolean hasSkin() {
        return false;
    }

    public static Image image(int p0) {
        return null;
    }

    public static boolean isDarkTheme() {
        return false;
    }

    public static byte[] loadBookmarkData() {
        return null;
    }

    public static void reset() {
    }

    public static void save() {
    }

    public static void saveBookmarkData(byte[] p0) {
    }
}
