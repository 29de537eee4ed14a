package unnamed;

import java.io.*;
import java.util.*;

import javax.microedition.lcdui.*;

/**
 * Shortcut keys: the keys 1 to 9 can each hold one page (a title and a URL). A page is bound to
 * a key from the browser (BrowserTab's bind and unbind commands), and pressing the key opens it
 * again. The table is kept in the RMS record store "key".
 *
 * The shortcut list page shows one type-54 record per key (data: the Integer slot index); the
 * home page may show type-53 records (same data) as a compact key strip.
 */
public class ShortcutKeys {
    /** Number of keys, '1' to '9'. */
    public static final int SLOTS = 9;

    private static final String STORE = "key";

    /** Bound, slot empty, as getType reports them. */
    public static final int TYPE_PAGE = 0;
    public static final int TYPE_EMPTY = 2;

    private static ShortcutKeys instance;

    private final String[] names = new String[SLOTS];
    private final String[] urls = new String[SLOTS];

    /** The slot picked on the shortcut list; bindKey fills it first when it is free. */
    private int selected = -1;

    private ShortcutKeys() {
        load();
    }

    public static ShortcutKeys getInstance() {
        if (instance == null) {
            instance = new ShortcutKeys();
        }
        return instance;
    }

    /**
     * Reads the table from RMS once: making the instance reads it, an existing instance rereads
     * it (a second start).
     */
    public static void reload() {
        if (instance == null) {
            instance = new ShortcutKeys();
        } else {
            instance.load();
        }
    }

    /** Reads the table from RMS, clearing the slots first. */
    private void load() {
        for (int i = 0; i < SLOTS; i++) {
            names[i] = null;
            urls[i] = null;
        }
        byte[] data = Resources.readRecord(STORE);
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                String url = in.readUTF();
                if (i < SLOTS && url.length() > 0) {
                    names[i] = name;
                    urls[i] = url;
                }
            }
        } catch (IOException e) {
            // Slots read before the fault are kept.
        }
    }

    private boolean save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(SLOTS);
            for (int i = 0; i < SLOTS; i++) {
                out.writeUTF(names[i] == null ? "" : names[i]);
                out.writeUTF(urls[i] == null ? "" : urls[i]);
            }
        } catch (IOException e) {
            return false;
        }
        return Resources.writeRecord(STORE, bytes.toByteArray());
    }

    /** Empties every key (clear private data, "my navigation data"). */
    public void clear() {
        for (int i = 0; i < SLOTS; i++) {
            names[i] = null;
            urls[i] = null;
        }
        Resources.deleteStore(STORE);
    }

    /**
     * Binds (action 0) or unbinds (action 1) a page.
     *
     * @return 0 done (unbinding a page that holds no key is done at once), -1 no free key, -2
     *         the page has no address that can be bound (none, or an internal ext: page)
     */
    public int bindKey(FormView page, int action) {
        if (page == null || StringUtil.isEmpty(page.url) || page.url.startsWith("ext:")) {
            return -2;
        }
        int index = findIndex(page);
        if (action == 1) {
            if (index == -1) {
                return 0;
            }
            names[index] = null;
            urls[index] = null;
        } else {
            if (index != -1) {
                return 0;
            }
            if (selected >= 0 && selected < SLOTS && urls[selected] == null) {
                index = selected;
            } else {
                for (int i = 0; i < SLOTS && index == -1; i++) {
                    if (urls[i] == null) {
                        index = i;
                    }
                }
            }
            if (index == -1) {
                return -1;
            }
            String title = page.getTitle();
            names[index] = StringUtil.isEmpty(title) ? page.url : title;
            urls[index] = page.url;
        }
        selected = -1;
        save();
        return 0;
    }

    /** The key slot holding the page's address, or -1. */
    public static int findIndex(FormView page) {
        if (page == null || page.url == null) {
            return -1;
        }
        ShortcutKeys keys = getInstance();
        for (int i = 0; i < SLOTS; i++) {
            if (page.url.equals(keys.urls[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The slot of a key code ('1' to '9'), or -1. */
    public static int slotOfKey(int keyCode) {
        return keyCode >= '1' && keyCode <= '9' ? keyCode - '1' : -1;
    }

    /** A bound slot's title with its key in front, e.g. "3 Example". */
    public String getName(int index) {
        if (index < 0 || index >= SLOTS || urls[index] == null) {
            return null;
        }
        return (index + 1) + " " + names[index];
    }

    public String getUrl(int index) {
        return index < 0 || index >= SLOTS ? null : urls[index];
    }

    /** TYPE_PAGE for a bound slot, TYPE_EMPTY for a free one. */
    public int getType(int index) {
        return index >= 0 && index < SLOTS && urls[index] != null ? TYPE_PAGE : TYPE_EMPTY;
    }

    /** Opens the page of a slot in the current window; a free slot does nothing. */
    public void open(int index) {
        String url = getUrl(index);
        if (url == null) {
            return;
        }
        BrowserScreen screen = BrowserScreen.getInstance();
        screen.loadUrl(url, 0, -1, screen.currentPage());
    }

    /**
     * Opens the page bound to a key. Returns whether the key held a page.
     */
    public boolean openKey(int keyCode) {
        int index = slotOfKey(keyCode);
        if (index == -1 || urls[index] == null) {
            return false;
        }
        open(index);
        return true;
    }

    /**
     * Activation of a type-54 row: a bound key closes the list and opens its page in the window,
     * a free one is picked for binding.
     */
    public int select(Object data) {
        int index = ((Integer) data).intValue();
        if (urls[index] != null) {
            BrowserScreen.getInstance().dismissPopup();
            open(index);
        } else {
            selected = index;
        }
        return 2359418;
    }

    /** Activation of a type-53 key on the home page. */
    public static int openShortcut(FormView page, Object data) {
        getInstance().open(((Integer) data).intValue());
        return 2359418;
    }

    /** A type-54 row: the key in a box, then the title, or a dash for a free key. */
    public boolean paintRow(Graphics2 g, int[] rect, Object data) {
        int index = ((Integer) data).intValue();
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        g.save();
        g.setColor(Resources.colors[index % 2 == 0 ? 308 : 309]);
        g.fillRect(x, y, w, h);
        int box = Math.min(h - 4, 18);
        int boxY = y + (h - box >> 1);
        g.setColor(Resources.colors[index == selected ? 46 : 43]);
        g.fillRect(x + 3, boxY, box, box);
        g.setColor(Resources.colors[28]);
        g.drawRect(x + 3, boxY, box - 1, box - 1);
        g.setFont(BrowserScreen.defaultFont);
        g.setColor(Resources.colors[index == selected ? 48 : 45]);
        g.drawString(String.valueOf(index + 1), x + 3, y, box, h, 2, 2);
        String text = urls[index] == null ? "-" : names[index];
        g.setColor(Resources.colors[urls[index] == null ? 140 : 141]);
        g.drawStringEllipsis(text, x + box + 8, y, w - box - 10, h, 1, 2, "...", true, 0);
        g.setColor(Resources.colors[429]);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.restore();
        return true;
    }

    /** A type-53 key: its number, with the title below when bound. */
    public static boolean paintShortcut(Graphics2 g, int[] rect, Object data) {
        ShortcutKeys keys = getInstance();
        int index = ((Integer) data).intValue();
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        g.save();
        g.setColor(Resources.colors[keys.urls[index] == null ? 49 : 43]);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(Resources.colors[28]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(BrowserScreen.defaultFont);
        g.setColor(Resources.colors[45]);
        String label = String.valueOf(index + 1);
        if (keys.urls[index] != null) {
            label = label + " " + keys.names[index];
        }
        g.drawStringEllipsis(label, x + 2, y, w - 4, h, 2, 2, "..", true, 0);
        g.restore();
        return true;
    }

    /**
     * Shows the keys as a picker page (mode 16): one row per key in key order, so the chosen row
     * index is the slot that BrowserTab hands to open.
     */
    public void showPicker() {
        Vector rows = new Vector(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            String text = urls[i] == null ? (i + 1) + " -" : getName(i);
            rows.addElement(new Object[]{text, urls[i], new int[]{0}});
        }
        BrowserTab.showPicker(rows, 16);
        BrowserScreen.getInstance().currentPage().getCurrentItem().setTitle(BrowserScreen.actionLabel(BrowserScreen.ACTION_SHORTCUTS));
    }

    /** Fills a page with the type-54 row of every key (the shortcut list). */
    public void buildPage(FormView doc) {
        int width = BrowserScreen.getInstance().getWidth() - 10;
        int height = StringUtil.fontHeight(BrowserScreen.defaultFont) + 10;
        for (int i = 0; i < SLOTS; i++) {
            BrowserTab.addRecord(doc, 54, width, height, new Integer(i));
        }
    }
}
