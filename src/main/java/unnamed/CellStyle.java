package unnamed;

public class CellStyle {
    public CellStyle() {
    }

    public void set(int p0, int p1, byte p2) {
    }
}
