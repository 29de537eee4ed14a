package unnamed;

public class NaviManager {
    public static String localPrefix;

    public static int mode;

    public static void init() {
    }
}
