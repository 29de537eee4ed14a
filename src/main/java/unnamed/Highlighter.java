package unnamed;

public class Highlighter {
    public void paint(LayoutNode p0, int p1, Graphics2 p2) {
    }
}
