package unnamed;

public class SoftKeyBar {
    public int getBarHeight() {
        return 0;
    }
}
