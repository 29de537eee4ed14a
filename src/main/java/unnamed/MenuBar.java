package unnamed;

public class MenuBar {
    public int mode;

    public int state;

    public boolean contains(short p0, short p1) {
        return false;
    }

    public boolean handle(int p0, short p1, short p2) {
        return false;
    }
}
