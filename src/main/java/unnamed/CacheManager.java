package unnamed;

/**
 * Small device and preference queries the menus and the text editor make: the page-cache mode,
 * the key labels beside menu commands (there are none), the keyboard kind and the one-time hints.
 */
public class CacheManager {
    private static final boolean qwerty = false;

    /** The key label drawn beside a menu command: none is registered, so always null. */
    public static String getLabel(int command) {
        return null;
    }

    /** Page-cache mode chosen in the settings: 0 off, 1 on. */
    public static int getMode() {
        return Resources.cacheMode;
    }

    /**
     * The device has a full (QWERTY) keyboard, so the editor puts printable keys in as they are.
     * The emulated device is a keypad phone: its text fields take letters by multi-tap, '#'
     * switches the mode and '*' opens the native TextBox. A letter code from the PC keyboard does
     * not make the keypad a full keyboard, or every later field would take digits as digits.
     */
    public static boolean hasQwertyKeyboard() {
        return qwerty;
    }

    /** The one-time hints for main-menu actions are off in the settings. */
    public static boolean isHintsDisabled() {
        return !Resources.showHints;
    }

    /** Touch devices have the shorter main menu. */
    public static boolean isSimple() {
        return Platform.isTouch();
    }
}
