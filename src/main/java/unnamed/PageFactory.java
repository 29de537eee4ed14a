package unnamed;

import java.util.*;

public class PageFactory {
    public static String joinText(Object p0, Vector p1, byte[] p2) {
        return null;
    }

    public static char[] readBytesChars(Object p0, byte[] p1) {
        return null;
    }

    public static int readRef(byte[] p0) {
        return 0;
    }

    public static String readTextOf(Object p0, byte[] p1) {
        return null;
    }

    public Vector collectItems(byte[] p0) {
        return null;
    }

    public byte[] lookup(int p0) {
        return null;
    }

    public Object nextItem(LayoutNode[] p0, int[] p1) {
        return null;
    }

    public Object previousItem(LayoutNode[] p0, int[] p1) {
        return null;
    }

    public void setText(int p0, char[] p1) {
    }

    public Object findHit(LayoutNode p0, long p1, int[] p2, LayoutNode[] p3, int[] p4, int p5) {
        return null;
    }

    public byte[] next(LayoutNode p0, long p1, int[] p2, LayoutNode[] p3, int[] p4, int p5) {
        return null;
    }
}
