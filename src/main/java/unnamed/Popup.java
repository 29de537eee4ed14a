package unnamed;

/**
 * The yes/no box that BrowserScreen.confirm shows over the page. Its two commands sit on the soft
 * keys while it is open; close(0) answers yes and close(2) answers no.
 */
public class Popup {
    public BrowserCommand cancelCommand;

    public BrowserCommand confirmCommand;

    /**
     * Lines of the question.
     */
    public String[] lines;

    public boolean shown;

    /**
     * The menu type, command and data that asked; a yes runs the command again.
     */
    public byte type;

    public int command;

    public Object data;

    /**
     * The sub-screen that asked (a BookmarkManager or FileBrowser), or null for the screen itself.
     */
    public BaseScreen owner;

    public Popup(BrowserCommand confirm, BrowserCommand cancel) {
        confirmCommand = confirm;
        cancelCommand = cancel;
    }

    public void open(String[] lines, byte type, int command, Object data, BaseScreen owner) {
        this.lines = lines;
        this.type = type;
        this.command = command;
        this.data = data;
        this.owner = owner;
        shown = true;
    }

    /**
     * Closes the box: 0 = yes (the command runs again), 2 = no.
     */
    public void close(int result) {
        if (!shown) {
            return;
        }
        shown = false;
        BrowserScreen.getInstance().onPopupClosed(this, result == 0);
    }

    public void paint(Graphics2 g, int screenW, int screenH) {
        if (!shown) {
            return;
        }
        // One empty row under the question.
        Dialog.paintBox(g, lines, 1, screenW, screenH, null);
    }
}
