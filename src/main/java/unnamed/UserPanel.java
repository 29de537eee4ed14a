package unnamed;

import javax.microedition.lcdui.*;

public class UserPanel {
    public String account;

    public Image getAvatar() {
        return null;
    }

    public int handleRow(FormView p0, byte[] p1, Object p2) {
        return 0;
    }

    public boolean paintRow(Graphics2 p0, FormView p1, byte[] p2, int[] p3, Object p4) {
        return false;
    }
}
