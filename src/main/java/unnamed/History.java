package unnamed;

import java.io.*;
import java.util.*;

/**
 * URLs visited, newest last. They are kept in the record store "his" (through Resources), so
 * the address bar suggests them again after a restart.
 */
public class History {
    private static final String STORE = "his";

    /** The most entries Resources.writeList stores. */
    private static final int MAX_URLS = Resources.MAX_HISTORY;

    public Vector urls = new Vector();

    public History() {
        load();
    }

    /** Reads the stored URLs; a missing or broken record leaves what was read. */
    public void load() {
        urls.removeAllElements();
        byte[] data = Resources.readRecord(STORE);
        if (data == null) {
            return;
        }
        try {
            Resources.readList(new DataInputStream(new ByteArrayInputStream(data)), urls);
        } catch (IOException e) {
        }
    }

    public void add(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        urls.removeElement(url);
        urls.addElement(url);
        if (urls.size() > MAX_URLS) {
            urls.removeElementAt(0);
        }
        save();
    }

    public void clear() {
        urls.removeAllElements();
        Resources.deleteStore(STORE);
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            Resources.writeList(out, urls);
            Resources.writeRecord(STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }
}
