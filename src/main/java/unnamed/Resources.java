package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.rms.*;
import java.io.*;
import java.util.*;

/**
 * Settings and stored data. Everything is kept in RMS record stores, one blob per store in
 * record 1: "cfg" the settings, "bmk" the bookmark list in BookmarkManager's format, "inp" the
 * input history (typed hosts and search terms). The defaults below are used until load() finds
 * a saved configuration.
 */
public class Resources {
    private static final String CONFIG_STORE = "cfg";
    private static final String BOOKMARK_STORE = "bmk";
    private static final String INPUT_STORE = "inp";
    private static final int CONFIG_VERSION = 1;
    /** Most entries kept in each input-history list. */
    static final int MAX_HISTORY = 50;

    /** Search terms typed into the search box (SuggestBox mode 1), newest first. */
    public static Vector allSuggestions = new Vector();

    /**
     * The kinds of data the clear-private-data page offers, in BrowserTab's order: page cache,
     * input history, access history, flow rate, cookies, form passwords, clipboard, navigation
     * data, system data. The last choice is kept.
     */
    public static boolean[] clearFlags = new boolean[9];

    /** The colour table, read by index (141 is the page text colour). */
    public static int[] colors;

    /** Colour scheme passed to BrowserScreen.applyColor at start: 0 day, 1 night. */
    public static int defaultMode;

    /** URLs of the stored bookmarks (folders left out), updated on every save and load. */
    public static Vector favorites = new Vector();

    public static int fileTipCount;

    /** 0 small, 1 medium page font. */
    public static int fontMode;

    public static boolean fullScreen;

    /** 0 images off, otherwise images are loaded and shown. */
    public static int imageMode;

    public static int lockStage;

    /** Opening a bookmark from the list loads it (BookmarkManager.openSelectedItem). */
    public static boolean openEnabled;

    /** The documents shown in the open windows, for the address suggestions. */
    public static Vector pages = new Vector();

    /** Set at start from Strings.platformName; not stored. */
    public static boolean platformFlag;

    /** True once the input history has been read, so SuggestBox may use the lists. */
    public static boolean ready;

    public static boolean smoothScroll;

    /** Copied texts, newest first (paste takes the first). Not stored. */
    public static Vector suggestions = new Vector();

    public static int tapCount;

    /** Hosts typed into the address bar, newest first. */
    public static Vector typedHosts = new Vector();

    /**
     * The app property (JAD or manifest) that starts the program on the full-screen start form;
     * WebClient reads it with StringUtil.isFlagSet.
     */
    public static Object useFullscreen = "Fullscreen";

    /** 0 normal, 1 fit to screen, 2 text only (menu commands 58, 57, 56). */
    public static int viewMode;

    /** Page zoom step 0-4 (menu commands 75-79); 2 is 100%. */
    public static int zoomMode;

    /** Page transitions and other animated effects. */
    public static boolean effects;

    /** Page-cache mode (CacheManager.getMode): 0 off, 1 on. */
    public static int cacheMode;

    /** One-time hints for main-menu actions are shown. */
    public static boolean showHints;

    private static boolean configFound;
    private static Image[] skinImages;

    /**
     * The single colours that palette sets per theme, three ints a slot: index, dark colour,
     * light colour. (Declared before the static block, which builds the palette.)
     */
    private static final int[] THEMED = {
        // 0-25: screen and chrome.
        3, 0x203040, 0x2A6DB5, 4, 0xD0D0D0, 0xFFFFFF, 5, 0x2A2A2A, 0xE6E6E6,
        7, 0x404040, 0xC8C8C8, 18, 0x2D6AA8, 0x3C8DDE,
        // 26-56: menus. Focused / unfocused pairs: 26/30 fill, 27/37 inner frame, 28/38 outer
        // frame, 33/34 text and arrows, 31/39 disabled text and separators, 32/52 selected text.
        26, 0x2C2C2C, 0xFFFFFF, 30, 0x262626, 0xF2F2F2, 27, 0x3C4A58, 0xD6E4F2,
        37, 0x383838, 0xDDDDDD, 28, 0x6A8AAA, 0x4A76A8, 38, 0x505050, 0x9A9A9A,
        34, 0x909090, 0x666666, 31, 0x606060, 0xAAAAAA, 39, 0x585858, 0xBBBBBB,
        52, 0xC0C0C0, 0xEEEEEE,
        // Shortcut tags: 43-45 normal, 46-48 selected, 49-51 disabled (fill, top line, text).
        43, 0x3A3A3A, 0xEEEEEE, 44, 0x4A4A4A, 0xFFFFFF, 45, 0xB0B0B0, 0x555555,
        46, 0x1C3E65, 0x1F5FA8, 47, 0x2B5C8A, 0x4A86C8, 49, 0x303030, 0xF5F5F5,
        50, 0x383838, 0xFFFFFF, 51, 0x5A5A5A, 0xBBBBBB, 57, 0x5A6A7A, 0x8899AA,
        // 62-66: tab bar marker lines and fills, arrows.
        62, 0x6A8AAA, 0x4A76A8, 63, 0x3C4A58, 0xCFE0F2, 64, 0x2B4A6A, 0x9EC3EA,
        65, 0x2D6AA8, 0x3C8DDE, 66, 0xB0B0B0, 0x333333,
        // 133-148: page content.
        133, 0x2A2A2A, 0xF2F2F2, 139, 0x606060, 0x999999, 140, 0xA0A0A0, 0x666666,
        142, 0x6FA8DC, 0x0000CC, 147, 0x2A2A2A, 0xFFFFFF, 148, 0x606060, 0x7F9DB9,
        // 151-189: address box (152-161 gradient, 162-166 frame lines) and text editor.
        151, 0x000000, 0x808080, 162, 0x505050, 0xFFFFFF, 163, 0x404040, 0xE0E0E0,
        164, 0x303030, 0xC8C8C8, 165, 0x404040, 0xB0B0B0, 166, 0x505050, 0x909090,
        // 167-169: field border (outer, inner, highlight).
        167, 0x606060, 0x7F9DB9, 168, 0x404040, 0xC9D6E4, 169, 0x303030, 0xF0F4F8,
        172, 0x2A2A2A, 0xFFFFFF, 173, 0x2B5C8A, 0x3C8DDE, 175, 0xFFFFFF, 0xFFFFFF,
        176, 0x2A2A2A, 0xFFFFFF, 184, 0xA0A0A0, 0x404040, 185, 0x606060, 0x7F9DB9,
        187, 0x3A3A3A, 0xFFF8DC, 189, 0x2B5C8A, 0xA8C8EE,
        // 222-245: list rows and form controls (226-235 select box, 236-242 buttons).
        226, 0x2A2A2A, 0xFFFFFF, 227, 0x606060, 0x7F9DB9, 232, 0x606060, 0x9A9A9A,
        233, 0xC0C0C0, 0x333333, 235, 0x808080, 0x999999, 240, 0x505050, 0xFFFFFF,
        241, 0x707070, 0x8A8A8A,
        // 250-309: file rows, group headers (251-267, gradient 253-259), frames (269-278
        // gradient, 279/291 lines), status rows (293-298), image frames (299-301), bookmark
        // rows (308/309 alternate).
        251, 0x505050, 0xFFFFFF, 252, 0x101010, 0xC0C0C0, 279, 0x505050, 0xFFFFFF,
        291, 0x101010, 0xB0B0B0, 294, 0x2A2A2A, 0xF7F7F7, 295, 0x505050, 0xC0C0C0,
        296, 0x404040, 0xE0E0E0, 297, 0x303030, 0xFFFFFF, 299, 0x606060, 0xB4B4B4,
        300, 0xA0A0A0, 0x666666, 301, 0x2A2A2A, 0xEEEEEE, 308, 0x242424, 0xFFFFFF,
        309, 0x2C2C2C, 0xF2F6FA,
        // 367: field hint.
        367, 0x707070, 0x999999,
        // 429-444: check rows, status rows, search options, selection counter.
        432, 0x505050, 0xFFFFFF, 434, 0x2B5C8A, 0xD6E4F2, 435, 0x6A8AAA, 0x4A76A8,
        436, 0x2A2A2A, 0xFFFFFF, 439, 0x909090, 0x666666, 441, 0x303030, 0xF0F0F0,
        442, 0x404040, 0xFFFFFF, 444, 0x2B5C8A, 0x3C8DDE,
    };

    static {
        setDefaults();
    }

    /** The settings as a first start has them. */
    private static void setDefaults() {
        zoomMode = 2;
        fontMode = 0;
        viewMode = 0;
        imageMode = 1;
        smoothScroll = true;
        fullScreen = false;
        effects = true;
        openEnabled = true;
        cacheMode = 1;
        showHints = true;
        lockStage = 0;
        tapCount = 0;
        fileTipCount = 0;
        for (int i = 0; i < clearFlags.length; i++) {
            // Page cache, input history and access history are checked at first.
            clearFlags[i] = i < 3;
        }
        setTheme(0);
    }

    /** Reads the settings and the input history from RMS. Called once at start. */
    public static void load() {
        setDefaults();
        byte[] data = readRecord(CONFIG_STORE);
        configFound = data != null;
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                if (in.readInt() == CONFIG_VERSION) {
                    zoomMode = in.readByte();
                    fontMode = in.readByte();
                    viewMode = in.readByte();
                    imageMode = in.readByte();
                    defaultMode = in.readByte();
                    smoothScroll = in.readBoolean();
                    fullScreen = in.readBoolean();
                    effects = in.readBoolean();
                    openEnabled = in.readBoolean();
                    lockStage = in.readByte();
                    tapCount = in.readInt();
                    fileTipCount = in.readInt();
                    cacheMode = in.readByte();
                    showHints = in.readBoolean();
                    int count = in.readByte();
                    for (int i = 0; i < count; i++) {
                        boolean flag = in.readBoolean();
                        if (i < clearFlags.length) {
                            clearFlags[i] = flag;
                        }
                    }
                }
            } catch (IOException e) {
                // A short or older record leaves the remaining settings at their defaults.
            }
        }
        setTheme(defaultMode);
        loadInputHistory();
    }

    private static void loadInputHistory() {
        typedHosts.removeAllElements();
        allSuggestions.removeAllElements();
        byte[] data = readRecord(INPUT_STORE);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                readList(in, typedHosts);
                readList(in, allSuggestions);
            } catch (IOException e) {
                // Entries read before the fault are kept.
            }
        }
        ready = true;
    }

    static void readList(DataInputStream in, Vector list) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            list.addElement(in.readUTF());
        }
    }

    static void writeList(DataOutputStream out, Vector list) throws IOException {
        int count = Math.min(list.size(), MAX_HISTORY);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF((String) list.elementAt(i));
        }
    }

    /** Whether a configuration was saved by an earlier run (or by flush in this one). */
    public static boolean hasConfig() {
        return configFound;
    }

    /** Saves the settings and the input history. */
    public static void flush() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(CONFIG_VERSION);
            out.writeByte(zoomMode);
            out.writeByte(fontMode);
            out.writeByte(viewMode);
            out.writeByte(imageMode);
            out.writeByte(defaultMode);
            out.writeBoolean(smoothScroll);
            out.writeBoolean(fullScreen);
            out.writeBoolean(effects);
            out.writeBoolean(openEnabled);
            out.writeByte(lockStage);
            out.writeInt(tapCount);
            out.writeInt(fileTipCount);
            out.writeByte(cacheMode);
            out.writeBoolean(showHints);
            out.writeByte(clearFlags.length);
            for (int i = 0; i < clearFlags.length; i++) {
                out.writeBoolean(clearFlags[i]);
            }
            if (writeRecord(CONFIG_STORE, bytes.toByteArray())) {
                configFound = true;
            }
        } catch (IOException e) {
        }
        reset();
    }

    /**
     * Stores the typed hosts and search terms, so the suggestions come back after a restart.
     * SuggestBox calls it when the address or search box closes; flush calls it too.
     */
    public static void reset() {
        if (!ready) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeList(out, typedHosts);
            writeList(out, allSuggestions);
            writeRecord(INPUT_STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Clears the stored kinds of data among the chosen ones (indices as in clearFlags): 1 input
     * history, 6 clipboard, 7 navigation data (the shortcut keys), 8 system data (the settings go
     * back to their defaults). The page cache, access history, flow count, cookies and form
     * passwords (0, 2-5) belong to the code that keeps them.
     */
    public static void clearData(boolean[] kinds) {
        if (kinds[1]) {
            typedHosts.removeAllElements();
            allSuggestions.removeAllElements();
            deleteStore(INPUT_STORE);
        }
        if (kinds[6]) {
            suggestions.removeAllElements();
        }
        if (kinds[7]) {
            ShortcutKeys.getInstance().clear();
        }
        if (kinds[8]) {
            boolean[] chosen = new boolean[clearFlags.length];
            System.arraycopy(clearFlags, 0, chosen, 0, chosen.length);
            setDefaults();
            System.arraycopy(chosen, 0, clearFlags, 0, chosen.length);
        }
        // The choices themselves are kept for the next time.
        flush();
    }

    /** The names of the kinds in clearFlags, as the clear-private-data page's check boxes carry them. */
    public static final String[] CLEAR_KINDS = {"ext:page_cache", "ext:input_history", "ext:access_history",
            "ext:access_flow_rate", "ext:cookies", "ext:form_password", "ext:clipboard_data", "ext:my_nav_data",
            "ext:system_data"};

    private static final String[] CLEAR_LABELS = {"Page cache", "Input history", "Access history", "Traffic count",
            "Cookies", "Form passwords", "Clipboard", "My navigation data", "System data"};

    /**
     * Shows the clear-private-data page over the current window: one check box per kind, named
     * as in CLEAR_KINDS and checked as last chosen. Its Clear soft key (clearDataCommand) makes
     * BrowserTab read the boxes through getControlValues into clearFlags and call applyClearData.
     */
    public static void openClearPage() {
        BrowserScreen screen = BrowserScreen.getInstance();
        FormView doc = FormView.create();
        doc.font = BrowserScreen.defaultFont;
        doc.setUrl("ext:clear_data");
        doc.setTitle(Strings.get(184));
        doc.beginContent();
        for (int i = 0; i < CLEAR_KINDS.length; i++) {
            doc.addInput(4, CLEAR_KINDS[i], null, "1", null, BrowserScreen.defaultFont, 0, 0, 0, 0, 0, clearFlags[i]);
            doc.addText(" " + CLEAR_LABELS[i]);
            doc.newLine();
        }
        doc.endContent();
        screen.openForm(doc, screen.clearDataCommand, screen.backCommand);
    }

    /**
     * Runs a view-setting command of the page menus and saves the choice: 58/57/56 view mode
     * 0/1/2, 67/68 font 0/1, 75-79 zoom step 0-4 (BrowserTab disables the command of the
     * current choice). Returns false for any other command.
     */
    public static boolean applySetting(int command) {
        if (command >= 56 && command <= 58) {
            viewMode = 58 - command;
        } else if (command == 67 || command == 68) {
            fontMode = command - 67;
        } else if (command >= 75 && command <= 79) {
            zoomMode = command - 75;
        } else {
            return false;
        }
        flush();
        return true;
    }

    /** Selects the day (0) or night (1) palette; the choice is saved by the next flush. */
    public static void setTheme(int mode) {
        defaultMode = mode == 1 ? 1 : 0;
        colors = palette(defaultMode == 1);
        skinImages = null;
    }

    public static boolean isDarkTheme() {
        return defaultMode == 1;
    }

    public static boolean hasEffects() {
        return effects;
    }

    /** No skin images are shipped, so the plain colours are used. */
    public static boolean hasSkin() {
        return false;
    }

    /**
     * Skin images by number. Without a skin these are transparent placeholders of the size the
     * callers lay out with (37 and 11 are the title and tab bar tiles, 59/61 the key icons, 62 the
     * current-choice mark); the corner pieces 39-41 do not exist.
     */
    public static Image image(int id) {
        int w;
        int h;
        switch (id) {
            case 11:
            case 37:
                w = 1;
                h = 1;
                break;
            case 59:
            case 61:
                w = 16;
                h = 16;
                break;
            case 62:
                w = 10;
                h = 10;
                break;
            default:
                return null;
        }
        if (skinImages == null) {
            skinImages = new Image[64];
        }
        if (skinImages[id] == null) {
            int[] argb = new int[w * h];
            if (id == 62) {
                // A small tick, so the current choice is visible.
                for (int i = 0; i < 4; i++) {
                    argb[(5 + i) * w + 1 + i] = 0xFF000000 | colors[141];
                    argb[(8 - i * 2) * w + 5 + i] = 0xFF000000 | colors[141];
                }
            }
            skinImages[id] = Image.createRGBImage(argb, w, h, true);
        }
        return skinImages[id];
    }

    /** The stored bookmark blob, or null when none was ever stored. */
    public static byte[] loadBookmarkData() {
        byte[] data = readRecord(BOOKMARK_STORE);
        if (data == null && !seeding) {
            // First start: the defaults (app property "bk", else the /data resource) are stored.
            seeding = true;
            try {
                Vector entries = new Vector();
                short next = BookmarkManager.loadDefaults(entries, (short) 1);
                BookmarkManager.persist(entries, next - 1);
            } catch (Exception e) {
            } finally {
                seeding = false;
            }
            data = readRecord(BOOKMARK_STORE);
        }
        readFavorites(data);
        return data;
    }

    private static boolean seeding;

    /** Stores the bookmark blob; false when the record store refuses it. */
    public static boolean saveBookmarkData(byte[] data) {
        if (!writeRecord(BOOKMARK_STORE, data)) {
            return false;
        }
        readFavorites(data);
        return true;
    }

    /** The sync page's export and import links. */
    static final String SYNC_EXPORT = "ext:bsc:export";
    static final String SYNC_IMPORT = "ext:bsc:import";

    /**
     * The bookmark sync page (ext:u:bsc, the list's sync button and menu entry): links that export
     * the list in BookmarkManager's text form to bookmarks.txt in the download folder and import
     * it back. Opened through one of the links, it runs it first and shows the result on top.
     */
    public static FormView bookmarkSyncPage(String url) {
        String folder = DownloadManager.downloadFolder();
        String path = folder == null ? null : folder + "bookmarks.txt";
        String result = null;
        if (path == null) {
            result = Strings.get(78);
        } else if (SYNC_EXPORT.equals(url)) {
            result = syncBookmarks(path, true) ? "Exported to " + path : "Export failed";
        } else if (SYNC_IMPORT.equals(url)) {
            result = syncBookmarks(path, false) ? "Imported from " + path : "Nothing to import from " + path;
        }
        FormView doc = FormView.create();
        doc.font = BrowserScreen.defaultFont;
        doc.setUrl(url);
        doc.setTitle(Strings.get(27));
        doc.beginContent();
        if (result != null) {
            doc.addText(result);
            doc.newLine();
        }
        if (path != null) {
            doc.beginLink(SYNC_EXPORT, null);
            doc.addText("Export the bookmarks");
            doc.endLink();
            doc.newLine();
            doc.beginLink(SYNC_IMPORT, null);
            doc.addText("Import the bookmarks (replaces the list)");
            doc.endLink();
            doc.newLine();
        }
        doc.endContent();
        return doc;
    }

    /** Writes the export text to the file, or reads the file through the import. */
    private static boolean syncBookmarks(String path, boolean export) {
        FileHandle file = null;
        try {
            if (export) {
                file = FileHandle.open(path, 2);
                String[] chunks = BookmarkManager.exportBookmarks();
                OutputStream out = file.openOutput();
                for (int i = 0; i < chunks.length; i++) {
                    out.write(chunks[i].getBytes("UTF-8"));
                }
                out.close();
                return true;
            }
            byte[] data = DownloadManager.readFile(path);
            if (data == null) {
                return false;
            }
            // The import takes its text base64-encoded, as a sync server sends it.
            BookmarkManager.importString(base64(data));
            if (!BookmarkManager.flushImport()) {
                return false;
            }
            BookmarkManager.reloadBookmarks();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            StringUtil.closeHandle(file);
        }
    }

    private static String base64(byte[] data) {
        String digits = StringUtil.BASE64;
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0)
                    | (i + 2 < data.length ? data[i + 2] & 0xFF : 0);
            out.append(digits.charAt(n >> 18 & 63)).append(digits.charAt(n >> 12 & 63));
            out.append(i + 1 < data.length ? digits.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? digits.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    /** Collects the bookmark URLs of a blob in BookmarkManager's format. */
    private static void readFavorites(byte[] data) {
        favorites.removeAllElements();
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int count = in.readInt();
            in.readShort();
            for (int i = 0; i < count; i++) {
                in.readShort();
                in.readShort();
                byte flags = in.readByte();
                in.readUTF();
                String url = in.readUTF();
                if ((flags & 1) == 0) {
                    favorites.addElement(url);
                }
            }
        } catch (IOException e) {
        }
    }

    /** Record 1 (the first record) of a store, or null when the store or record is missing. */
    static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            return store.getRecord(firstRecordId(store));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Replaces the first record of a store (creating both as needed). */
    static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(firstRecordId(store), data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static int firstRecordId(RecordStore store) throws RecordStoreException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            int id = Integer.MAX_VALUE;
            while (records.hasNextElement()) {
                id = Math.min(id, records.nextRecordId());
            }
            return id;
        } finally {
            records.destroy();
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the colour table. Index groups, as the painting code reads them: 0-25 chrome (3/4
     * title bar, 18 progress band), 26-56 menus, 57 suggestion scroll bar, 62-66 tab bar, 133-148
     * page content (141 text, 142 links, 146-148 input fields), 151-189 address box and text
     * editor, 222-245 lists and form controls, 250-309 rows, frames and panels, 325-334 option
     * rows, 367 field hint, 429-444 check rows, search options and the selection counter.
     */
    static int[] palette(boolean dark) {
        int[] p = new int[512];
        int background = dark ? 0x1E1E1E : 0xFFFFFF;
        int text = dark ? 0xD0D0D0 : 0x000000;
        int line = dark ? 0x505050 : 0xB4B4B4;
        int[] selection = dark
                ? new int[]{0x2B5C8A, 0x285683, 0x25507B, 0x224A74, 0x1F446C, 0x1C3E65, 0x19385D, 0x163256, 0x132C4E, 0x102647}
                : new int[]{0x6AAAE8, 0x5FA2E4, 0x549AE0, 0x4992DC, 0x3E8AD8, 0x3582D2, 0x2E7ACA, 0x2772C2, 0x206ABA, 0x1A62B2};
        int[] panel = dark
                ? new int[]{0x3A3A3A, 0x373737, 0x343434, 0x313131, 0x2E2E2E, 0x2B2B2B, 0x282828, 0x262626, 0x242424, 0x222222}
                : new int[]{0xFDFDFD, 0xF8F8F8, 0xF3F3F3, 0xEEEEEE, 0xE9E9E9, 0xE4E4E4, 0xDFDFDF, 0xDADADA, 0xD5D5D5, 0xD0D0D0};
        for (int i = 0; i < p.length; i++) {
            p[i] = text;
        }
        for (int i = 0; i < THEMED.length; i += 3) {
            p[THEMED[i]] = THEMED[dark ? i + 1 : i + 2];
        }
        // 0-25: screen and chrome.
        p[0] = background;
        p[1] = text;
        p[2] = line;
        p[6] = text;
        // 26-56: menus. Focused / unfocused pairs: 26/30 fill, 27/37 inner frame, 28/38 outer
        // frame, 33/34 text and arrows, 31/39 disabled text and separators, 32/52 selected text.
        p[33] = text;
        p[32] = 0xFFFFFF;
        p[29] = selection[0];
        p[53] = selection[2];
        p[54] = selection[4];
        p[55] = selection[6];
        p[56] = selection[8];
        // Shortcut tags: 43-45 normal, 46-48 selected, 49-51 disabled (fill, top line, text).
        p[48] = 0xFFFFFF;
        // 133-148: page content.
        p[134] = line;
        p[135] = panel[0];
        p[136] = panel[2];
        p[137] = panel[4];
        p[138] = panel[6];
        p[141] = text;
        p[146] = text;
        // 151-189: address box (152-161 gradient, 162-166 frame lines) and text editor.
        System.arraycopy(panel, 0, p, 152, 10);
        p[170] = text;
        p[171] = 0xFFFFFF;
        p[174] = text;
        System.arraycopy(selection, 1, p, 177, 7);
        p[186] = text;
        p[188] = text;
        // 222-245: list rows and form controls (226-235 select box, 236-242 buttons).
        p[222] = text;
        p[228] = panel[0];
        p[229] = panel[3];
        p[230] = panel[6];
        p[231] = panel[9];
        p[234] = text;
        p[236] = panel[0];
        p[237] = panel[3];
        p[238] = panel[6];
        p[239] = panel[9];
        p[242] = text;
        p[245] = text;
        // 250-309: file rows, group headers (251-267, gradient 253-259), frames (269-278
        // gradient, 279/291 lines), status rows (293-298), image frames (299-301), bookmark
        // rows (308/309 alternate).
        p[250] = text;
        System.arraycopy(panel, 1, p, 253, 7);
        p[267] = text;
        System.arraycopy(panel, 0, p, 269, 10);
        p[293] = text;
        // 325-334: option rows (text, selected text, 327-334 selection gradient).
        p[325] = text;
        p[326] = 0xFFFFFF;
        for (int i = 0; i < 8; i++) {
            p[327 + i] = selection[i + 1];
        }
        // 429-444: check rows, status rows, search options, selection counter.
        p[429] = line;
        p[430] = panel[0];
        p[431] = panel[5];
        p[433] = text;
        p[437] = line;
        p[438] = text;
        p[440] = line;
        p[443] = 0xFFFFFF;
        return p;
    }
}
