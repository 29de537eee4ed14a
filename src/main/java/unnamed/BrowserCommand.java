package unnamed;

/**
 * A soft-key command: its label and the action it runs through BrowserScreen.executeAction
 * (-1 and -128 mean none; the command is then handled by whoever compares it).
 */
public class BrowserCommand {
    public String label;

    public int action;

    public BrowserCommand(String label, short action) {
        this.label = label;
        this.action = action;
    }

    public String toString() {
        return label;
    }
}
