package unnamed;

import java.util.*;

public class Options {
    public Vector entries;

    public void deselect(int p0) {
    }

    public int getSelectedIndex() {
        return 0;
    }
}
