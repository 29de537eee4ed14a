package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * The clipboard is Resources.suggestions, newest first (cleared with the "clipboard_data" kind).
 * Copy in the text selection puts the selected text on it; in a text field the editor's menu
 * entry 2 lists it (this List), and the picked entry is pasted at the end of the field.
 */
public final class Clipboard extends List implements CommandListener {
    /** Menu actions of the text selection (PredictiveTextInput's menu). */
    public static final byte ACTION_COPY = 94;
    public static final byte ACTION_SEARCH = 5;
    public static final byte ACTION_CANCEL = 96;

    private final BrowserScreen screen;

    private Clipboard(BrowserScreen screen) {
        super(Strings.get(341), List.IMPLICIT);
        this.screen = screen;
        for (int i = 0; i < Resources.suggestions.size(); i++) {
            append((String) Resources.suggestions.elementAt(i), null);
        }
        addCommand(screen.cmdBack);
        setCommandListener(this);
    }

    /** Puts text on the clipboard as its newest entry; an equal older entry is dropped. */
    public static void put(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        Resources.suggestions.removeElement(text);
        Resources.suggestions.insertElementAt(text, 0);
    }

    /** The newest entry, or null when the clipboard is empty. */
    public static String get() {
        return Resources.suggestions.size() == 0 ? null : (String) Resources.suggestions.firstElement();
    }

    /**
     * Runs an entry of the selection menu: Copy puts the selected text on the clipboard, Search
     * opens the chosen engine's address for it in the current window, Cancel ends the selection.
     * Returns false for other ids or when no text is being selected.
     */
    public static boolean runSelectionAction(BrowserScreen screen, int id) {
        PredictiveTextInput selection = PredictiveTextInput.getInstance();
        if (!selection.isActive() || id != ACTION_COPY && id != ACTION_SEARCH && id != ACTION_CANCEL) {
            return false;
        }
        if (id == ACTION_CANCEL) {
            selection.stopInput();
            return true;
        }
        // getSelectedText also ends the selection.
        String text = selection.getSelectedText();
        if (text == null || text.length() == 0) {
            return true;
        }
        if (id == ACTION_COPY) {
            put(text);
            screen.showMessage(Strings.get(596));
        } else {
            screen.loadUrl(screen.getOptions().searchUrl(text), 0, 0, screen.currentPage());
        }
        return true;
    }

    /**
     * Shows the clipboard's entries over the screen that is current now (the native text box or
     * the canvas, kept on navStack). Returns false when the clipboard is empty.
     */
    public static boolean showList(BrowserScreen screen) {
        if (Resources.suggestions.size() == 0 || screen.display == null) {
            return false;
        }
        screen.display.setCurrent(new Clipboard(screen));
        return true;
    }

    public void commandAction(Command command, Displayable displayable) {
        TextEditor editor = TextEditor.getInstance();
        if (command == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
            // The picked entry becomes the newest; the editor's paste command appends the newest.
            put(getString(getSelectedIndex()));
            editor.handleCommand(10);
        }
        Displayable back = screen.navStack.isEmpty() ? screen : (Displayable) screen.navStack.pop();
        if (back instanceof TextBox && editor.getText() != null) {
            try {
                ((TextBox) back).setString(editor.getText());
            } catch (IllegalArgumentException tooLong) {
            }
        }
        // The list answers the press of select; its release then reaches the screen and must
        // not also submit the field.
        screen.swallowedKey = BrowserScreen.FIRE;
        screen.display.setCurrent(back);
        screen.requestRepaint(2359418);
    }
}
