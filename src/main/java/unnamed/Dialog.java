package unnamed;

public class Dialog {
    public void close() {
    }

    public void onPointer(short p0, int p1) {
    }
}
