package unnamed;

public class Toolbar {
    public boolean contains(short p0, short p1) {
        return false;
    }

    public boolean handlePointer(int p0, short p1, short p2) {
        return false;
    }

    public boolean isVisible() {
        return false;
    }
}
