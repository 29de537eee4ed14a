package unnamed;

import javax.microedition.lcdui.*;

public class FormHandler {
    public static Object findField(Object p0, byte[] p1, int p2) {
        return null;
    }

    public String[][] getClearOptions() {
        return null;
    }

    public Image loadImage(String p0) {
        return null;
    }

    public void prepareContext(byte[] p0) {
    }

    public void select(LayoutNode p0, int p1, int p2) {
    }

    public void setField(String p0, String p1) {
    }

    public void submit(byte[] p0) {
    }
}
