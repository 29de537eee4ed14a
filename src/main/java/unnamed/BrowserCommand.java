package unnamed;

public class BrowserCommand {
    public BrowserCommand(String p0, short p1) {
    }

    public int action;
}
