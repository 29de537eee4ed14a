package unnamed;

public class Popup {
    public BrowserCommand cancelCommand;

    public BrowserCommand confirmCommand;

    public void close(int p0) {
    }
}
