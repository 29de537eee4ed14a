package unnamed;

public class CacheManager {
    public static String getLabel(int p0) {
        return null;
    }

    public static int getMode() {
        return 0;
    }

    public static boolean hasQwertyKeyboard() {
        return false;
    }

    public static boolean isHintsDisabled() {
        return false;
    }

    public static boolean isSimple() {
        return false;
    }
}
