package unnamed;

public class SystemActions {
    public static void launch() {
    }
}
