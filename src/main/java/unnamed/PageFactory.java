package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a page's items in document order and holds the stores the records point into: the
 * control values (doc.docBytes, a Vector of char[] by value ref), the option lists of selects
 * and the bytes of images given inline. One instance per page, reachable as doc.pageFactory,
 * doc.reader and doc.layoutEngine.
 */
public class PageFactory {
    private final FormView doc;

    /** Option lists of selects, by list ref (header key 3). Rows are {label, null, int[]{checked}, value}. */
    final Vector optionLists = new Vector();

    /** Image bytes by image id (Integer). */
    final Hashtable imageData = new Hashtable();

    public PageFactory(FormView doc) {
        this.doc = doc;
    }

    /** The value ref (header key 2) of a control record, or -1. */
    public static int readRef(byte[] item) {
        if (item == null) {
            return -1;
        }
        return FormView.headerAt(item, 2);
    }

    /**
     * The control's current value; never null for a record with a value ref. A checkbox or radio
     * holds "1" or "0", a select the indices of its chosen options.
     */
    public static char[] readBytesChars(Object store, byte[] item) {
        int ref = readRef(item);
        if (ref < 0 || !(store instanceof Vector) || ref >= ((Vector) store).size()) {
            return new char[0];
        }
        char[] value = (char[]) ((Vector) store).elementAt(ref);
        return value == null ? new char[0] : value;
    }

    /** The value as a String (a button's label), or null when the record has none. */
    public static String readTextOf(Object store, byte[] item) {
        if (readRef(item) < 0) {
            return null;
        }
        return new String(readBytesChars(store, item));
    }

    /** The labels of the chosen options, joined with ", ". */
    public static String joinText(Object store, Vector options, byte[] item) {
        if (options == null) {
            return null;
        }
        char[] chosen = readBytesChars(store, item);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < chosen.length; i++) {
            int index = chosen[i];
            if (index >= 0 && index < options.size()) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append((String) ((Object[]) options.elementAt(index))[0]);
            }
        }
        return text.toString();
    }

    /** The option rows of a select record (shaped like BrowserTab.showPicker's rows). */
    public Vector collectItems(byte[] select) {
        int ref = select == null ? -1 : FormView.headerAt(select, 3);
        if (ref < 0 || ref >= optionLists.size()) {
            return null;
        }
        return (Vector) optionLists.elementAt(ref);
    }

    /** Image bytes given for an image id, or null. */
    public byte[] lookup(int imageId) {
        return (byte[]) imageData.get(new Integer(imageId));
    }

    public void setText(int ref, char[] value) {
        Vector store = (Vector) doc.docBytes;
        if (ref >= 0 && ref < store.size()) {
            store.setElementAt(value, ref);
        }
    }

    /** Moves the cursor to the previous item in document order and returns its record. */
    public Object previousItem(LayoutNode[] node, int[] slot) {
        if (!step(null, node, slot, -1)) {
            return null;
        }
        return FormView.tokenAt(node[0], slot[0]);
    }

    /** Moves the cursor to the next item in document order and returns its record. */
    public Object nextItem(LayoutNode[] node, int[] slot) {
        if (!step(null, node, slot, 1)) {
            return null;
        }
        return FormView.tokenAt(node[0], slot[0]);
    }

    /**
     * The item under rect's top-left point whose type is in typeMask (bit n = type n). A link
     * (type 14) is hit anywhere on its text. node[0] and index[0] receive it.
     */
    public Object findHit(LayoutNode root, long typeMask, int[] rect, LayoutNode[] node, int[] index, int dir) {
        // A 1x1 rect meets a box exactly when the box contains the point.
        LayoutNode[] n = {root};
        int[] i = {-1};
        byte[] item = next(root, typeMask, new int[]{rect[0], rect[1], 1, 1}, n, i, 1);
        if (item != null) {
            node[0] = n[0];
            index[0] = i[0];
        }
        return item;
    }

    /**
     * Steps the cursor (node[0], index[0]) in direction dir to the next item whose type is in
     * typeMask and, when rect is given, whose box meets rect. A cursor index of -1 (forward) or
     * childCount (backward) starts at that end of the node.
     */
    public byte[] next(LayoutNode root, long typeMask, int[] rect, LayoutNode[] node, int[] index, int dir) {
        LayoutNode[] n = {node[0] == null ? root : node[0]};
        int[] i = {node[0] == null ? (dir > 0 ? -1 : root.childCount) : index[0]};
        while (step(root, n, i, dir)) {
            byte[] item = FormView.tokenAt(n[0], i[0]);
            if (item == null || !FormView.inMask(typeMask, item[0]) || isHidden(n[0], i[0])) {
                continue;
            }
            if (rect != null) {
                Vector rects = doc.getRects(n[0], i[0]);
                boolean meets = false;
                for (int k = 0; rects != null && k < rects.size() && !meets; k++) {
                    int[] r = (int[]) ((Object[]) rects.elementAt(k))[1];
                    meets = StringUtil.intersects(r[0], r[1], r[2], r[3], rect[0], rect[1], rect[2], rect[3]);
                }
                if (!meets) {
                    continue;
                }
            }
            node[0] = n[0];
            index[0] = i[0];
            return item;
        }
        return null;
    }

    /** True when the item lies inside a collapsed section (a type-25 node with its flag set). */
    static boolean isHidden(LayoutNode node, int index) {
        Object child = node.children[index];
        if (child instanceof LayoutNode && LayoutNode.isFlagSet(((LayoutNode) child).data)) {
            return true;
        }
        for (LayoutNode n = node; n != null; n = n.parent) {
            if (n.data != null && LayoutNode.isFlagSet(n.data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One step in document order. A nested node is an item itself and is followed by its
     * children. Returns false at either end of root (or of the whole tree when root is null).
     */
    static boolean step(LayoutNode root, LayoutNode[] node, int[] index, int dir) {
        LayoutNode n = node[0];
        int i = index[0];
        if (n == null) {
            return false;
        }
        if (dir > 0) {
            if (i >= 0 && i < n.childCount && n.children[i] instanceof LayoutNode && ((LayoutNode) n.children[i]).childCount > 0) {
                node[0] = (LayoutNode) n.children[i];
                index[0] = 0;
                return true;
            }
            i++;
            while (i >= n.childCount) {
                if (n == root || n.parent == null) {
                    return false;
                }
                i = n.parent.indexOfChild(n) + 1;
                n = n.parent;
            }
        } else {
            i--;
            if (i < 0) {
                if (n == root || n.parent == null) {
                    return false;
                }
                index[0] = n.parent.indexOfChild(n);
                node[0] = n.parent;
                return true;
            }
            while (n.children[i] instanceof LayoutNode && ((LayoutNode) n.children[i]).childCount > 0) {
                n = (LayoutNode) n.children[i];
                i = n.childCount - 1;
            }
        }
        node[0] = n;
        index[0] = i;
        return true;
    }
}
