package unnamed;

import java.util.*;

/**
 * URLs visited in this session, newest last.
 */
public class History {
    public Vector urls = new Vector();

    public void add(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        urls.removeElement(url);
        urls.addElement(url);
        if (urls.size() > 50) {
            urls.removeElementAt(0);
        }
    }
}
