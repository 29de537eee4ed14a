package unnamed;

/**
 * Marks the text runs of the page that contain a searched word (find in page): a run that
 * contains it gets a highlight background before its text is painted.
 */
public class Highlighter {
    /** The highlight behind a matching run. */
    public static final int COLOR = 0xFFFF66;

    private final String term;

    public Highlighter(String term) {
        this.term = term == null ? "" : term.toLowerCase();
    }

    /** Fills the box of run slot of node when its text contains the term (ignoring case). */
    public void paint(LayoutNode node, int slot, Graphics2 g) {
        if (term.length() == 0 || node == null || slot < 0 || slot >= node.childCount
                || !(node.children[slot] instanceof byte[])) {
            return;
        }
        BrowserScreen screen = BrowserScreen.getInstance();
        BrowserTab tab;
        FormView doc;
        if (screen == null || (tab = screen.currentPage()) == null || (doc = tab.getCurrentItem()) == null) {
            return;
        }
        String text = LayoutNode.textOf((byte[]) node.children[slot], doc);
        if (text != null && text.toLowerCase().indexOf(term) >= 0) {
            g.setColor(COLOR);
            g.fillRect(node.xs[slot], node.ys[slot], node.widths[slot], node.heights[slot]);
        }
    }
}
