package unnamed;

public class Stats {
    public static Stats getInstance() {
        return null;
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean isVisible() {
        return false;
    }

    public boolean handlePointer(short p0, short p1, int p2) {
        return false;
    }

    public void hide() {
    }

    public void setHasText(boolean p0) {
    }

    public void setInputMode(byte p0) {
    }

    public void setLabel(int p0, String p1) {
    }

    public void show() {
    }
}
