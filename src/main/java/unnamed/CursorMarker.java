package unnamed;

public class CursorMarker {
    public short x;

    public short y;

    public static CursorMarker getInstance() {
        return null;
    }

    public void show(FormView p0, int p1) {
    }
}
