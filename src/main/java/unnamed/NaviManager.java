package unnamed;

/**
 * Start-up of the stored data: NaviManager.init is the first thing WebClient runs. It reads the
 * settings, the input history and the shortcut keys from RMS.
 */
public class NaviManager {
    /** Image addresses with this prefix are local images, shown by their alt text when missing. */
    public static String localPrefix = "ext:localimg:";

    /** 1 when the device has file access (JSR-75), so downloads can go to a folder; else 0. */
    public static int mode;

    public static void init() {
        mode = Platform.hasFileConnection() ? 1 : 0;
        Resources.load();
        ShortcutKeys.reload();
    }
}
