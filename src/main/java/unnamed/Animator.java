package unnamed;

public class Animator {
    public static Object[] createTask(byte p0, Object[] p1) {
        return null;
    }

    public static Animator getInstance() {
        return null;
    }

    public boolean isAnimating(LayoutNode p0, int p1) {
        return false;
    }

    public void schedule(Object[] p0, short p1) {
    }
}
