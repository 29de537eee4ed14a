package unnamed;

public class BaseScreen {
    public BaseScreen(BrowserScreen p0, BrowserTab p1) {
    }

    public BrowserCommand backCommand;

    public String currentPath;

    public FormView document;

    public short folderId;

    public int initialState;

    public BrowserCommand leftCommand;

    public ListMenu menu;

    public BrowserCommand menuCommand;

    public BrowserScreen navigator;

    public String path;

    public BrowserCommand rightCommand;

    public int savedScroll;

    public BrowserScreen screen;

    public BrowserTab screenManager;

    public int selectedHash;

    public BrowserTab tab;

    public void handleCommand(BrowserCommand p0) {
    }

    public void handleCommand(int p0, int p1, int[] p2) {
    }

    public void handleKey(int p0, int p1, int[] p2) {
    }

    public boolean hasMenu() {
        return false;
    }

    public boolean isClosed() {
        return false;
    }

    public void setMode(byte p0) {
    }

    public void showMenu() {
    }
}
