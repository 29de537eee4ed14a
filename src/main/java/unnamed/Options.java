package unnamed;

import java.util.*;

/**
 * The search engines offered in the address bar: entries of Object[]{label, url prefix, icon}
 * and the one last chosen.
 */
public class Options {
    public Vector entries = new Vector();

    private int selected = -1;

    /**
     * Called when the address bar closes, with the entry that was chosen; it is kept as the
     * selection for next time.
     */
    public void deselect(int index) {
        if (index >= 0 && index < entries.size()) {
            selected = index;
        }
    }

    public int getSelectedIndex() {
        return selected;
    }
}
