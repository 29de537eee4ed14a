package unnamed;

public class BottomBarMenu {
    public int getHeight() {
        return 0;
    }

    public int getTop() {
        return 0;
    }
}
