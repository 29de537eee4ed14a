package unnamed;

public class OtherClass {
    public static int findIndex(FormView p0) {
        return 0;
    }

    public static OtherClass getInstance() {
        return null;
    }

    public static int openShortcut(FormView p0, Object p1) {
        return 0;
    }

    public static boolean paintShortcut(Graphics2 p0, int[] p1, Object p2) {
        return false;
    }

    public int bindKey(FormView p0, int p1) {
        return 0;
    }

    public String getName(int p0) {
        return null;
    }

    public int getType(int p0) {
        return 0;
    }

    public void open(int p0) {
    }

    public boolean paintRow(Graphics2 p0, int[] p1, Object p2) {
        return false;
    }

    public int select(Object p0) {
        return 0;
    }
}
