package unnamed;

import javax.microedition.lcdui.*;

public class ImageLoadThread {
    public static Object computeSize(FormView p0, byte[] p1, int p2, int p3, int p4) {
        return null;
    }

    public static Object createCacheEntry(FormView p0, int p1, Object p2) {
        return null;
    }

    public static void flush() {
    }

    public static ImageLoadThread getInstance() {
        return null;
    }

    public static void wake() {
    }

    public Image getImage(FormView p0, LayoutNode p1, int p2, int p3, int p4, int[] p5, boolean p6) {
        return null;
    }
}
