package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The form side of a page (doc.handler): the named controls and their values, focus
 * selection, submission of a form and opening of link targets.
 */
public class FormHandler {
    private final FormView doc;

    public FormHandler(FormView doc) {
        this.doc = doc;
    }

    /**
     * The control entry of record data in a page's control list (doc.formData), or null.
     */
    public static Object findField(Object formData, byte[] data, int kind) {
        if (!(formData instanceof Vector) || data == null) {
            return null;
        }
        Vector controls = (Vector) formData;
        for (int i = 0; i < controls.size(); i++) {
            Object[] control = (Object[]) controls.elementAt(i);
            if (control[FormView.CTL_RECORD] == data) {
                return control;
            }
        }
        return null;
    }

    /**
     * Names and values of every named control, in page order: {names, values}. An unchecked
     * checkbox or radio gives "", a select the values of its chosen options.
     */
    public String[][] getControlValues() {
        return valuesOf(-2);
    }

    /** Names and values of the controls of form formIndex, or of all controls for -2. */
    String[][] valuesOf(int formIndex) {
        Vector controls = doc.controls;
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < controls.size(); i++) {
            Object[] control = (Object[]) controls.elementAt(i);
            String name = (String) control[FormView.CTL_NAME];
            if (name == null || formIndex != -2 && ((Integer) control[FormView.CTL_FORM]).intValue() != formIndex) {
                continue;
            }
            names.addElement(name);
            values.addElement(doc.valueOf(control));
        }
        String[][] result = new String[2][names.size()];
        names.copyInto(result[0]);
        values.copyInto(result[1]);
        return result;
    }

    /**
     * Focuses item index of node. When that item cannot take focus (or node is null) the first
     * focusable item from there on gets it, or from the top of the page. The view scrolls only
     * when the focused item is out of sight. mode (0 after building, 1 after a relayout, 2 a
     * picker's first row) does not change the rule.
     */
    public void select(LayoutNode node, int index, int mode) {
        if (doc.root == null) {
            return;
        }
        doc.layoutIfDirty();
        LayoutNode[] n = {node};
        int[] i = {index};
        byte[] item = FormView.tokenAt(node, index);
        if (item == null || !FormView.inMask(FormView.FOCUS_MASK, item[0]) || PageFactory.isHidden(node, index)) {
            if (node == null || index < -1 || index >= node.childCount) {
                n[0] = doc.root;
                i[0] = -1;
            }
            if (doc.pageFactory.next(doc.root, FormView.FOCUS_MASK, null, n, i, 1) == null) {
                // Nothing after the given item: the first focusable item of the page, if any. A
                // failed walk leaves n and i as they were, so a walk that began at the top has
                // found none already.
                boolean fromTop = n[0] == doc.root && i[0] == -1;
                n[0] = doc.root;
                i[0] = -1;
                if (fromTop || doc.pageFactory.next(doc.root, FormView.FOCUS_MASK, null, n, i, 1) == null) {
                    n[0] = null;
                    i[0] = -1;
                }
            }
        }
        doc.setFocus(n[0], i[0]);
        if (n[0] != null) {
            doc.scrollIntoView(doc.boundsOf(n[0], i[0]));
        }
    }

    /** Sets the value of every control named name. */
    public void setField(String name, String value) {
        Vector controls = doc.controls;
        for (int i = 0; i < controls.size(); i++) {
            Object[] control = (Object[]) controls.elementAt(i);
            if (name != null && name.equals(control[FormView.CTL_NAME])) {
                doc.setControlValue(control, value == null ? new char[0] : value.toCharArray());
            }
        }
        doc.version++;
    }

    /** The boundary between the parts of a multipart/form-data body. */
    static final String BOUNDARY = "----WebClientFormBoundary7MA4YWxk";

    /**
     * Submits the form that record data belongs to: the form's action URL with the form's
     * name=value pairs added as a query, opened like a link. A POST form is sent with the pairs
     * as its body, urlencoded, or as multipart/form-data when its action's encoding is 1 (the
     * page's enctype), where a file field's part is the picked file. Only an action record (a
     * button, an action link or image: 13, 14, 17) sends it; for a field, as the picker passes
     * after a select's option changed, nothing is sent.
     */
    public void submit(byte[] data) {
        if (data == null || data[0] != 13 && data[0] != 14 && data[0] != 17) {
            return;
        }
        int formIndex = doc.formOf(data);
        if (formIndex < 0 || formIndex >= doc.actions.size()) {
            return;
        }
        Object[] action = (Object[]) doc.actions.elementAt(formIndex);
        String url = (String) action[0];
        String[][] fields = valuesOf(((Integer) action[5]).intValue());
        StringBuffer query = new StringBuffer();
        Vector parts = ((Integer) action[1]).intValue() == 2 && ((Integer) action[2]).intValue() == 1 ? new Vector() : null;
        for (int i = 0; i < fields[0].length; i++) {
            Object[] control = doc.controlNamed(fields[0][i], formIndex);
            int kind = control == null ? 0 : ((Integer) control[FormView.CTL_KIND]).intValue();
            // Unchecked boxes and buttons are not sent.
            if ((kind == 4 || kind == 5) && fields[1][i].length() == 0 || kind == 13) {
                continue;
            }
            addPair(query, parts, fields[0][i], fields[1][i], kind == 6);
        }
        // The pressed submit button's own name and value go last.
        if (action[3] instanceof String && data != null && data[0] == 13) {
            addPair(query, parts, (String) action[3], action[4] instanceof String ? (String) action[4] : "", false);
        }
        if (parts != null) {
            parts.addElement(StringUtil.toBytes(query.append("--").append(BOUNDARY).append("--\r\n").toString()));
        }
        if (((Integer) action[1]).intValue() == 2) {
            post(url, query.toString(), parts);
            return;
        }
        if (query.length() > 0) {
            url = url + (url.indexOf('?') >= 0 ? '&' : '?') + query.toString();
        }
        open(url);
    }

    /**
     * Adds name=value to the urlencoded query, or with parts a part to the multipart body in
     * query; a file field's part header and the file's path value then go to parts, and query
     * starts again after them.
     */
    private static void addPair(StringBuffer query, Vector parts, String name, String value, boolean file) {
        if (parts == null) {
            query.append(query.length() > 0 ? "&" : "").append(encode(name)).append('=').append(encode(value));
            return;
        }
        query.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"');
        if (file) {
            query.append("; filename=\"").append(value.substring(value.lastIndexOf('/') + 1))
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            parts.addElement(StringUtil.toBytes(query.toString()));
            parts.addElement(value);
            query.setLength(0);
        } else {
            query.append("\r\n\r\n").append(value);
        }
        query.append("\r\n");
    }

    /**
     * Sends a form by POST: url with body as its urlencoded content, or with parts (byte[] and
     * file paths, see Loader.post) as multipart/form-data, loaded into the page's tab.
     */
    protected void post(String url, String body, Vector parts) {
        BrowserTab tab = doc.ownerTab;
        BrowserScreen screen = BrowserScreen.getInstance();
        if (tab == null && screen != null) {
            tab = screen.currentPage();
        }
        if (tab == null) {
            return;
        }
        if (parts != null) {
            Loader.post(tab, url, parts);
            return;
        }
        Loader.open(tab, url, StringUtil.toBytes(body));
    }

    /** Opens a link target of this page, resolved against its base URL. */
    protected void open(String url) {
        if (url == null) {
            return;
        }
        String target = url;
        if (doc.baseUrl != null && url.indexOf(':') < 0) {
            String resolved = StringUtil.resolveUrl(doc.baseUrl, url);
            if (resolved != null) {
                target = resolved;
            }
        }
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen != null) {
            screen.openUrl(target, 1);
        }
    }

    /** The image of an "ext:li:N" (built-in image N) or other local image source. */
    public Image loadImage(String source) {
        if (source == null) {
            return null;
        }
        Image image = ImageCache.getInstance().get(source);
        if (image != null) {
            return image;
        }
        try {
            int colon = source.lastIndexOf(':');
            image = Strings.getImage(Integer.parseInt(source.substring(colon + 1)));
        } catch (Exception e) {
            image = null;
        }
        ImageCache.getInstance().put(source, image);
        return image;
    }

    /** Remembers the record a context menu was opened on. */
    public void prepareContext(byte[] record) {
        doc.contextRecord = record;
    }

    static String encode(String s) {
        StringBuffer out = new StringBuffer();
        byte[] bytes = StringUtil.toBytes(s);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }
}
