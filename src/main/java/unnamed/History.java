package unnamed;

import java.io.*;
import java.util.*;

/**
 * URLs visited, newest last. They are kept in the record store "his" (through Resources), so
 * the address bar suggests them again after a restart.
 */
public class History {
    private static final String STORE = "his";

    private static final int MAX_URLS = 50;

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
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                urls.addElement(in.readUTF());
            }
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
            out.writeShort(urls.size());
            for (int i = 0; i < urls.size(); i++) {
                out.writeUTF((String) urls.elementAt(i));
            }
            Resources.writeRecord(STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }
}
