package unnamed;

public class FormState {
    public int mode;

    public int placement;

    public short[] bounds(int p0) {
        return null;
    }

    public boolean contains(short p0, short p1) {
        return false;
    }

    public int getHeight() {
        return 0;
    }

    public void handle(int p0, short p1, short p2) {
    }

    public void reset() {
    }
}
