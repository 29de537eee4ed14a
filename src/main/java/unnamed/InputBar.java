package unnamed;

public class InputBar {
    public boolean isShown() {
        return false;
    }

    public void layout() {
    }

    public void open() {
    }

    public void setShown(boolean p0) {
    }

    public void toggle() {
    }
}
