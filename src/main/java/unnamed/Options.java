package unnamed;

import java.util.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The search engines offered in the address bar: entries of Object[]{label, url prefix, icon}
 * and the one last chosen. Text typed into the address bar that is not an address is searched
 * for with the chosen engine.
 */
public class Options {
    public Vector entries = new Vector();

    private int selected = -1;

    public Options() {
        add("Google", "http://www.google.com/search?q=", 0x3366CC);
        add("Wikipedia", "http://en.wikipedia.org/wiki/Special:Search?search=", 0x606060);
    }

    /**
     * Adds an engine: the typed words are appended to prefix, URL-encoded. The icon is the
     * label's first letter on a square of the given colour.
     */
    public void add(String label, String prefix, int color) {
        Image icon = Image.createImage(16, 16);
        Graphics g = icon.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 16);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(label.substring(0, 1), 8, 1, Graphics.TOP | Graphics.HCENTER);
        entries.addElement(new Object[]{label, prefix, icon});
    }

    /**
     * Called when the address bar closes, with the entry that was chosen; it is kept as the
     * selection for next time.
     */
    public void deselect(int index) {
        if (index >= 0 && index < entries.size()) {
            selected = index;
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** The address that searches for text with the chosen engine (the first when none). */
    public String searchUrl(String text) {
        if (entries.size() == 0) {
            return null;
        }
        Object[] entry = (Object[]) entries.elementAt(selected >= 0 && selected < entries.size() ? selected : 0);
        return (String) entry[1] + FormHandler.encode(text);
    }
}
