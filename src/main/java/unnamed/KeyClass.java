package unnamed;

/**
 * Two roles. Statics classify the key codes the tabs use (after BrowserScreen.mapKey): game
 * actions 1 up, 2 left, 5 right, 6 down, 8 fire, the app arrows -2031 up, -2032 down,
 * -2033 left, -2034 right, soft keys -6 / -7, clear -8, and the ASCII codes of '0'-'9', '*', '#'.
 * The instance (getInstance) is the key-option popup: a page (form, shown in tab) of option
 * cells (records 49) and option rows (records 50) with the chosen row in config.
 */
public class KeyClass {
    public static final int UP = 1;

    public static final int LEFT = 2;

    public static final int RIGHT = 5;

    public static final int DOWN = 6;

    public static final int FIRE = 8;

    public static final int SOFT_LEFT = -6;

    public static final int SOFT_RIGHT = -7;

    public static final int CLEAR = -8;

    private static KeyClass instance;

    public KeyConfig config = new KeyConfig();

    public FormView form;

    public BrowserScreen screen;

    /** The option cell or row under the pointer, -1 for none. */
    public int selectedId = -1;

    public BrowserTab tab;

    public static synchronized KeyClass getInstance() {
        if (instance == null) {
            instance = new KeyClass();
        }
        return instance;
    }

    public static boolean isVerticalKey(int key) {
        return key == UP || key == DOWN || key == -2031 || key == -2032;
    }

    public static boolean isHorizontalKey(int key) {
        return key == LEFT || key == RIGHT || key == -2033 || key == -2034;
    }

    /** The four arrows. */
    public static boolean isDirectional(int key) {
        return isVerticalKey(key) || isHorizontalKey(key);
    }

    public static boolean isNavigationKey(int key) {
        return isDirectional(key);
    }

    public static boolean isSoftKey(int key) {
        return key == SOFT_LEFT || key == SOFT_RIGHT;
    }

    public static boolean isRightSoftKey(int key) {
        return key == SOFT_RIGHT;
    }

    /** The left soft key opens the menu. */
    public static boolean isMenuKey(int key) {
        return key == SOFT_LEFT;
    }

    public static boolean isClearKey(int key) {
        return key == CLEAR;
    }

    public static boolean isDigitKey(int key) {
        return key >= '0' && key <= '9';
    }

    /** The keys of the phone pad: digits, '*' and '#'. */
    public static boolean isNumeric(int key) {
        return isDigitKey(key) || key == '*' || key == '#';
    }

    /** Takes the option chosen in config and repaints; the popup stays open. */
    public void apply() {
        if (screen != null) {
            screen.applyOption(config.currentId);
            screen.requestRepaint(2359418);
        }
    }

    /** Closes the popup: nothing is under the pointer any more and the screen is repainted. */
    public void close() {
        selectedId = -1;
        if (form != null) {
            form.hoverNode = null;
            form.hoverIndex = -1;
        }
        if (screen != null) {
            screen.requestRepaint(2359418);
        }
    }

    /** A release outside the popup's page: the current choice is taken and the popup closed. */
    public void commit() {
        apply();
        close();
    }
}
