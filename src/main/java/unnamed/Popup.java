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
        int fontH = Math.max(StringUtil.fontHeight(BrowserScreen.defaultFont), 12);
        int count = lines == null ? 0 : lines.length;
        int w = screenW - 20;
        int h = (count + 1) * (fontH + 2) + 8;
        int x = 10;
        int y = (screenH - h) / 2;
        g.save();
        g.setFont(BrowserScreen.defaultFont);
        g.setColor(BrowserScreen.color(0xF4F4F4));
        g.fillRect(x, y, w, h);
        g.setColor(BrowserScreen.color(0x3060A0));
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(BrowserScreen.color(0x000000));
        int lineY = y + 4;
        for (int i = 0; i < count; i++) {
            if (lines[i] != null) {
                g.drawString(lines[i], x + 4, lineY, w - 8, fontH + 2, 2, 2);
            }
            lineY += fontH + 2;
        }
        g.restore();
    }
}
