package unnamed;

public class ScrollBar {
    public static void draw(Graphics2 p0, int p1, int p2, int p3, int p4, short p5, byte p6, int p7, int p8, int p9) {
    }
}
