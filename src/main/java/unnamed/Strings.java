package unnamed;

import javax.microedition.lcdui.*;

public class Strings {
    public static Object platformName;

    public static String get(int p0) {
        return null;
    }

    public static Image getImage(int p0) {
        return null;
    }

    public static Image icon(int p0) {
        return null;
    }

    public static Image image(int p0) {
        return null;
    }

    public static int languageCount() {
        return 0;
    }
}
