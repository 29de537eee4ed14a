package unnamed;

public class StyleTable {
    public int getKind(int p0, int p1) {
        return 0;
    }

    public int getValue(int p0, int p1) {
        return 0;
    }

    public int getValueOr(int p0, int p1, int p2) {
        return 0;
    }
}
