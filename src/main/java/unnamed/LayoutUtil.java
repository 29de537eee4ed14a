package unnamed;

/**
 * Layout measures shared by the page painters: the pixel values of length keywords (style kind
 * 16) and the height of a text line.
 */
public class LayoutUtil {
    /** Length keywords: margin "auto" and the border widths "thin", "medium", "thick". */
    public static final int AUTO = 1;

    public static final int THIN = 117;

    public static final int MEDIUM = 118;

    public static final int THICK = 119;

    private static LayoutUtil instance;

    public static synchronized LayoutUtil getInstance() {
        if (instance == null) {
            instance = new LayoutUtil();
        }
        return instance;
    }

    /** The pixels of a length keyword: thin 1, medium 2, thick 4; auto and the rest 0. */
    public static int keywordValue(int keyword) {
        switch (keyword) {
            case THIN:
                return 1;
            case MEDIUM:
                return 2;
            case THICK:
                return 4;
            default:
                return 0;
        }
    }

    /** The height of one line of text in a font id: the font's height. */
    public static int lineHeightFor(int font) {
        return StringUtil.fontHeight(font);
    }
}
