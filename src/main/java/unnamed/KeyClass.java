package unnamed;

public class KeyClass {
    public KeyConfig config;

    public FormView form;

    public BrowserScreen screen;

    public int selectedId;

    public Integer selectedIndex;

    public BrowserTab tab;

    public static KeyClass getInstance() {
        return null;
    }

    public static boolean isClearKey(int p0) {
        return false;
    }

    public static boolean isDigitKey(int p0) {
        return false;
    }

    public static boolean isDirectional(int p0) {
        return false;
    }

    public static boolean isHorizontalKey(int p0) {
        return false;
    }

    public static boolean isMenuKey(int p0) {
        return false;
    }

    public static boolean isNavigationKey(int p0) {
        return false;
    }

    public static boolean isNumeric(int p0) {
        return false;
    }

    public static boolean isRightSoftKey(int p0) {
        return false;
    }

    public static boolean isSoftKey(int p0) {
        return false;
    }

    public static boolean isVerticalKey(int p0) {
        return false;
    }

    public void apply() {
    }

    public void close() {
    }

    public void commit() {
    }
}
