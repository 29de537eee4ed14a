package unnamed;

public class MenuAction {
    public static MenuAction getInstance() {
        return null;
    }

    public void perform() {
    }
}
