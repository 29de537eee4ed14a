package unnamed;

public class LayoutUtil {
    public static LayoutUtil getInstance() {
        return null;
    }

    public static int keywordValue(int p0) {
        return 0;
    }

    public static int lineHeightFor(int p0) {
        return 0;
    }
}
