package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One page (document): the tree of LayoutNodes and item records that LayoutNode lays out and
 * paints, the builder that makes it, and the view state BrowserTab drives (scroll, focus,
 * activation).
 *
 * Records: byte 0 type, bytes 1-2 header length, header entries (key + payload sized by
 * attrTypes), then the fields of the type's field table. Header keys: 0 style index into attrs
 * (short), 1 item flags (byte; images: 1 size known, 2 loaded), 2 value ref into docBytes
 * (short), 3 list ref (short; a select's option list).
 */
public class FormView {
    /** Payload kind by header key: 1 byte, 2 short, 3 three bytes, 4 int, 5 short length + bytes. */
    public static int[] attrTypes = {2, 1, 2, 2, 0, 0, 0, 0};

    /** Text (0 and 32): string-pool index, segmentEnds index (-1 while on one line). */
    public static byte[] textArgs = {2, 2};

    /** Image (3): image id, alt text. */
    public static byte[] imageArgs = {2, 5};

    /** Image link / image button (17): image id, alt text, action index. */
    public static byte[] imageLinkArgs = {2, 5, 2};

    /** File field (6): icon kind (16 = folder icon), 0, label. */
    public static byte[] fileFieldArgs = {1, 1, 5};

    /** Text input (7): name index, line mode (1 one line, 2 several), input kind (3 password), hint, max length. */
    public static byte[] inputArgs = {2, 1, 1, 5, 2};

    /** Button (13): kind, action index. */
    public static byte[] buttonArgs = {1, 2};

    /** Link start (14): href string index, action index, flags, state (-1 none). */
    public static byte[] linkArgs = {2, 2, 1, 1};

    /** Collapsible header (24): section node index, 0, flags (2 = arrow). */
    public static byte[] headerArgs = {2, 2, 1};

    /** Collapsible section (25): 0, collapsed. */
    public static byte[] flagArgs = {1, 1};

    /** Table cell (21): span (>0 columns, <0 rows as value & 0x7f). */
    public static byte[] cellArgs = {1};

    /** Types that take focus (bit n = type n): controls, links, image links, headers, records. */
    public static final long FOCUS_MASK = -2427720851889424L;

    /** Control entry fields (doc.controls). */
    static final int CTL_RECORD = 0;
    static final int CTL_NAME = 1;
    static final int CTL_REF = 2;
    static final int CTL_ON = 3;
    static final int CTL_FORM = 4;
    static final int CTL_KIND = 5;

    /** The page text pool. */
    public Vector strings;

    /** Named controls: Object[]{record (null when hidden), name, Integer value ref, on-value, Integer form, Integer kind}. */
    public Vector controls;

    /** Actions made by createAction: Object[]{url, Integer method, Integer encoding, name, value, Integer form}. */
    public Vector actions;

    /** Forms begun with beginElement("form", {action, method}). */
    public Vector forms;

    /** The record a context menu was last opened on. */
    public byte[] contextRecord;

    /** Set by setMode and setPageType. */
    public int mode;
    public int pageType;

    private String title;
    private CellStyle pendingStyle;
    private Vector inherited;
    private Hashtable textStyles;
    private int currentForm;
    private Object[] openSelect;
    private Vector openOptions;

    public KeyClass inputField;
    public StyleTable attrs;
    public Object baseUrl;
    public short clickX;
    public int clickY;
    public int contentHeight;
    public short contentWidth;
    public int cursorEndX;
    public int cursorEndY;
    public int cursorX;
    public int cursorY;
    public byte defaultFont;
    public int displayFlags;
    public Object docBytes;
    public byte firstVisibleTab;
    public int flags;
    public byte font;
    public FormHandler form;
    public Object formData;
    public FormHandler handler;
    public int hoverIndex;
    public LayoutNode hoverNode;
    public int id;
    public Vector imageSlots;
    public Vector images;
    public Vector intLists;
    public Vector items;
    public LayoutNode lastNode;
    public PageFactory layoutEngine;
    public int layoutFlags;
    public Vector layoutRuns;
    public int[] lineBounds;
    public int lineHeight;
    public Vector lineSegments;
    public Vector links;
    public int margin;
    public boolean needsPaint;
    public Object nextPage;
    public int offsetY;
    public int openCount;
    public int options;
    public BrowserTab ownerTab;
    public PageFactory pageFactory;
    public boolean painting;
    public short pendingX;
    public int pendingY;
    public Object prevPage;
    public byte pseudoMode;
    public PageFactory reader;
    public Object[] recordHeader;
    public Vector records;
    public int refCount;
    public LayoutNode root;
    public short savedScrollX;
    public int savedScrollY;
    public BaseScreen screen;
    public int scrollOffset;
    public short scrollX;
    public int scrollY;
    public Vector segmentEnds;
    public int selIndex;
    public LayoutNode selNode;
    public int selectedIndex;
    public byte selectedTab;
    public Vector shortLists;
    public int skipFlags;
    public Object source;
    public int stateFlags;
    public Vector stops;
    public int styleFlags;
    public int tabBarFocus;
    public int tabPressed;
    public Vector tabs;
    public int targetScrollY;
    public short targetX;
    public int targetY;
    public String url;
    public int version;
    public int viewFlags;
    public short viewHeight;
    public short viewWidth;
    public int viewY;
    public short zoomAlpha;
    public int zoomLevel;
    public byte zoomState;
    public short zoomX;
    public int zoomY;
    public int zoomYStart;
    public int zoomYTarget;

    /**
     * The zoomed-out overview is on (switchView). zoomAlpha is then its scale in 1/256 units,
     * zoomX/zoomY the page point at its top left, and scrollX/scrollY, the normal view's
     * position, the window it shows framed and zooms back into.
     */
    private boolean overview;

    /** The smallest scale the zoom steps reach (1/8). */
    private static final int MIN_SCALE = 32;

    /** The page whose scaled paint is under way (registerNode), for childBoundsOf. */
    private static FormView scaledDoc;

    // ---- records and tree -------------------------------------------------------------------

    public static byte[] tokenAt(LayoutNode node, int index) {
        if (node == null || index < 0 || index >= node.childCount) {
            return null;
        }
        Object child = node.children[index];
        if (child instanceof LayoutNode) {
            return ((LayoutNode) child).data;
        }
        return (byte[]) child;
    }

    public static int[] childBoundsOf(LayoutNode parent, LayoutNode child) {
        int x = LayoutNode.parentX(child);
        int y = LayoutNode.parentY(child);
        FormView doc = scaledDoc;
        if (doc != null && doc.isScaled()) {
            // paintNode translates a nested node by scrollX + scaleOffset(x - scrollX) (scaleSize
            // for y), and the translations of its parents add up: x and y are given so that this
            // comes to the node's scaled offset in its parent.
            x = doc.scrollX + doc.unscale(doc.scaleSize(x) - doc.scrollX);
            y = doc.scrollY + doc.unscale(doc.scaleSize(y) - doc.scrollY);
        }
        return new int[]{x, y};
    }

    static boolean inMask(long mask, int type) {
        return type >= 0 && type < 64 && (mask >> type & 1L) != 0;
    }

    /** The value of header key in a record, or -1. */
    static int headerAt(byte[] item, int key) {
        if (item == null || item.length <= 3) {
            return -1;
        }
        return LayoutNode.headerValue(item, key);
    }

    /** Offset of header key's payload, or -1. */
    private static int headerOffset(byte[] item, int key) {
        int end = readShort(item, 1) + 3;
        int pos = 3;
        while (pos < end) {
            int k = item[pos];
            if (k == key) {
                return pos + 1;
            }
            switch (attrTypes[k]) {
                case 1:
                    pos += 2;
                    break;
                case 2:
                    pos += 3;
                    break;
                case 3:
                    pos += 4;
                    break;
                case 4:
                    pos += 5;
                    break;
                case 5:
                    pos += readShort(item, pos + 1) + 3;
                    break;
                default:
                    return -1;
            }
        }
        return -1;
    }

    public static int getFlags(byte[] item) {
        int offset = headerOffset(item, 1);
        return offset < 0 ? 0 : item[offset] & 0xff;
    }

    public static void markLoaded(byte[] item) {
        int offset = headerOffset(item, 1);
        if (offset >= 0) {
            item[offset] |= 1;
        }
    }

    public static boolean isRenderable(byte type) {
        return type != 33;
    }

    public static boolean isPaintable(byte type) {
        switch (type) {
            case 0:
            case 32:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 12:
            case 13:
            case 17:
            case 22:
            case 24:
            case 28:
            case 31:
                return true;
            default:
                return type >= 45 && type <= 63;
        }
    }

    /** Text items: the runs that carry a font and a baseline. */
    public static boolean isText(byte type) {
        return type == 0 || type == 32;
    }

    /** Items applyItemSize leaves alone: text and zero-size markers. */
    public static boolean isFlowItem(byte type) {
        return type == 0 || type == 32 || type == 14 || type == 15 || type == 25;
    }

    public static boolean isImageItem(byte type) {
        return type == 3 || type == 17;
    }

    /** Form controls. */
    public static boolean isInputType(byte type) {
        return type == 4 || type == 5 || type == 6 || type == 7 || type == 9 || type == 13;
    }

    public static int readShort(byte[] bytes, int offset) {
        return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    public static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    public static void writeShort(byte[] bytes, int offset, short value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    public static void putShort(byte[] bytes, int offset, short value) {
        writeShort(bytes, offset, value);
    }

    /** offset is an Integer (recordHeader[0]). */
    public static void putShort(byte[] bytes, Object offset, short value) {
        writeShort(bytes, ((Integer) offset).intValue(), value);
    }

    public static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * A record of the given type: header entries {key, value} for keys 0-3 with value >= 0
     * (key 1 is always written for images), then the field bytes.
     */
    private static byte[] record(int type, int style, int itemFlags, int valueRef, int listRef, byte[] fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(type);
            out.writeShort(0);
            if (style >= 0) {
                out.writeByte(0);
                out.writeShort(style);
            }
            if (itemFlags >= 0) {
                out.writeByte(1);
                out.writeByte(itemFlags);
            }
            if (valueRef >= 0) {
                out.writeByte(2);
                out.writeShort(valueRef);
            }
            if (listRef >= 0) {
                out.writeByte(3);
                out.writeShort(listRef);
            }
            int headerLength = bytes.size() - 3;
            if (fields != null) {
                out.write(fields);
            }
            byte[] result = bytes.toByteArray();
            writeShort(result, 1, (short) headerLength);
            return result;
        } catch (Exception e) {
            return new byte[]{(byte) type, 0, 0};
        }
    }

    /** Field bytes: Integer values by the kinds of table, String values for kind 5. */
    private static byte[] fields(byte[] table, Object[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int k = 0; k < table.length; k++) {
                Object value = values[k];
                switch (table[k]) {
                    case 1:
                        out.writeByte(((Integer) value).intValue());
                        break;
                    case 2:
                        out.writeShort(((Integer) value).intValue());
                        break;
                    case 4:
                        out.writeInt(((Integer) value).intValue());
                        break;
                    case 5:
                        out.writeUTF(value == null ? "" : (String) value);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return bytes.toByteArray();
    }

    private static Integer num(int value) {
        return new Integer(value);
    }

    /** Appends child to lastNode with a preset size, or unplaced when w is -1. */
    private void append(Object child, int w, int h) {
        LayoutNode node = lastNode;
        grow(node, node.childCount + 1);
        int index = node.childCount;
        node.children[index] = child;
        node.xs[index] = 4095;
        node.ys[index] = 1048575;
        node.widths[index] = (short) (w < 0 ? 4095 : w);
        node.heights[index] = h < 0 ? 1048575 : h;
        node.childCount++;
        if (child instanceof LayoutNode) {
            ((LayoutNode) child).parent = node;
        }
        node.markDirty(index);
    }

    private static void grow(LayoutNode node, int size) {
        if (size <= node.children.length) {
            return;
        }
        int capacity = Math.max(size, node.children.length * 2);
        Object[] children = new Object[capacity];
        System.arraycopy(node.children, 0, children, 0, node.childCount);
        short[] xs = new short[capacity];
        System.arraycopy(node.xs, 0, xs, 0, node.childCount);
        int[] ys = new int[capacity];
        System.arraycopy(node.ys, 0, ys, 0, node.childCount);
        short[] widths = new short[capacity];
        System.arraycopy(node.widths, 0, widths, 0, node.childCount);
        int[] heights = new int[capacity];
        System.arraycopy(node.heights, 0, heights, 0, node.childCount);
        node.children = children;
        node.xs = xs;
        node.ys = ys;
        node.widths = widths;
        node.heights = heights;
    }

    private LayoutNode openNode(int type, byte[] fieldBytes) {
        LayoutNode node = new LayoutNode();
        node.data = record(type, takeStyle(), -1, -1, -1, fieldBytes);
        append(node, -1, -1);
        lastNode = node;
        return node;
    }

    // ---- styles -----------------------------------------------------------------------------

    /** Adds the pending style to the table and returns its index, or -1. */
    private int takeStyle() {
        CellStyle style = pendingStyle;
        pendingStyle = null;
        int[] inh = new int[3];
        System.arraycopy((int[]) inherited.lastElement(), 0, inh, 0, 3);
        if (style != null) {
            inheritFrom(style, inh);
        }
        inherited.addElement(inh);
        return style == null ? -1 : attrs.add(style);
    }

    /** A copy of style, so the caller's declaration is never changed. */
    private static CellStyle copyOf(CellStyle style) {
        CellStyle copy = new CellStyle();
        if (style != null) {
            System.arraycopy(style.values, 0, copy.values, 0, CellStyle.KEYS);
            System.arraycopy(style.kinds, 0, copy.kinds, 0, CellStyle.KEYS);
        }
        return copy;
    }

    private void inheritFrom(CellStyle style, int[] inh) {
        int[] top = (int[]) inherited.lastElement();
        inh[0] = style.kinds[7] != 0 ? style.values[7] : top[0];
        inh[1] = style.kinds[4] != 0 ? style.values[4] : top[1];
        inh[2] = style.kinds[17] != 0 ? style.values[17] : top[2];
    }

    /**
     * The style of an inline item: the pending style, with font, colour and decoration of the
     * enclosing blocks and links filled in where it sets none.
     */
    private int inlineStyle() {
        CellStyle style = pendingStyle;
        pendingStyle = null;
        int[] top = (int[]) inherited.lastElement();
        if (style == null) {
            if (top[0] == -1 && top[1] == 0 && top[2] == 0) {
                return -1;
            }
            String key = top[0] + "," + top[1] + "," + top[2];
            Integer known = (Integer) textStyles.get(key);
            if (known != null) {
                return known.intValue();
            }
            style = new CellStyle();
            fillInherited(style, top);
            int index = attrs.add(style);
            textStyles.put(key, num(index));
            return index;
        }
        style = copyOf(style);
        fillInherited(style, top);
        return attrs.add(style);
    }

    private static void fillInherited(CellStyle style, int[] top) {
        if (style.kinds[7] == 0 && top[0] != -1) {
            style.set(7, top[0], (byte) 16);
        }
        if (style.kinds[4] == 0 && top[1] != 0) {
            style.set(4, top[1], (byte) 17);
        }
        if (style.kinds[17] == 0 && top[2] != 0) {
            style.set(17, top[2], (byte) 16);
        }
    }

    private int fontFor(int style) {
        return LayoutNode.fontOf(this, style);
    }

    // ---- builder ----------------------------------------------------------------------------

    public static FormView create() {
        FormView doc = new FormView();
        doc.font = BrowserScreen.defaultFont;
        doc.viewWidth = 240;
        doc.viewHeight = 320;
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen != null && screen.getWidth() > 0) {
            doc.viewWidth = (short) screen.getWidth();
            doc.viewHeight = (short) screen.getHeight();
        }
        doc.lineHeight = doc.viewHeight;
        doc.attrs = new StyleTable(doc);
        doc.pageFactory = new PageFactory(doc);
        doc.reader = doc.pageFactory;
        doc.layoutEngine = doc.pageFactory;
        doc.handler = new FormHandler(doc);
        doc.form = doc.handler;
        doc.recordHeader = new Object[]{num(3)};
        doc.layoutRuns = new Vector();
        doc.lineSegments = new Vector();
        doc.shortLists = new Vector();
        doc.intLists = new Vector();
        doc.segmentEnds = new Vector();
        doc.stops = doc.segmentEnds;
        doc.lineBounds = new int[4];
        doc.images = new Vector();
        doc.zoomLevel = 256;
        doc.zoomAlpha = 256;
        doc.savedScrollY = -1;
        doc.clear();
        return doc;
    }

    /** A page of the given type and mode, as create() then setPageType and setMode. */
    public static FormView createPage(int pageType, int mode) {
        FormView doc = create();
        doc.setPageType(pageType);
        doc.setMode(mode);
        return doc;
    }

    /** Drops the content and everything that points into it; url, title and view stay. */
    public void clear() {
        overview = false;
        zoomState = 0;
        strings = new Vector();
        controls = new Vector();
        actions = new Vector();
        forms = new Vector();
        records = new Vector();
        items = records;
        docBytes = new Vector();
        formData = controls;
        imageSlots = new Vector();
        links = new Vector();
        attrs.clear();
        pageFactory.optionLists.removeAllElements();
        pageFactory.imageData.clear();
        layoutRuns.removeAllElements();
        lineSegments.removeAllElements();
        shortLists.removeAllElements();
        intLists.removeAllElements();
        segmentEnds.removeAllElements();
        inherited = new Vector();
        inherited.addElement(new int[]{-1, 0, 0});
        textStyles = new Hashtable();
        pendingStyle = null;
        currentForm = -1;
        openSelect = null;
        openOptions = null;
        root = new LayoutNode();
        root.data = new byte[]{1, 0, 0};
        lastNode = root;
        pendingX = 0;
        pendingY = 0;
        contentWidth = 0;
        contentHeight = 0;
        selNode = null;
        selIndex = -1;
        hoverNode = null;
        hoverIndex = -1;
        version++;
    }

    /** Starts the content anew. */
    public void beginContent() {
        clear();
    }

    /** Closes what is still open and lays the page out. */
    public void endContent() {
        if (openSelect != null) {
            endSelect(0);
        }
        lastNode = root;
        while (inherited.size() > 1) {
            inherited.removeElementAt(inherited.size() - 1);
        }
        layout();
    }

    public void beginPage() {
        beginContent();
    }

    public void beginBody() {
        beginBlock();
    }

    public void finish() {
        endContent();
    }

    public void setUrl(String url) {
        this.url = url;
        if (baseUrl == null) {
            baseUrl = url;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** The style for the next element made (block, text, control or link). */
    public void setStyle(CellStyle style) {
        pendingStyle = style;
    }

    /** Opens a block (type-1 node); later items go inside it until endBlock. */
    public void beginBlock() {
        openNode(1, null);
    }

    /**
     * Opens a node of another type: 19 table, 20 row, 21 cell (span: >0 columns, <0 rows as
     * 0x80 | n), 25 collapsible section. Closed by endBlock.
     */
    public void beginBlock(int type, int span) {
        byte[] fieldBytes = null;
        if (type == 21) {
            fieldBytes = new byte[]{(byte) span};
        } else if (type == 25) {
            fieldBytes = new byte[]{0, (byte) span};
        }
        openNode(type, fieldBytes);
    }

    public void endBlock() {
        if (lastNode != root && lastNode.parent != null) {
            lastNode = lastNode.parent;
            if (inherited.size() > 1) {
                inherited.removeElementAt(inherited.size() - 1);
            }
        }
    }

    /** Adds text; line feeds become line breaks. Empty text adds nothing. */
    public void addText(String text) {
        if (text == null) {
            return;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                String part = text.substring(start, end);
                strings.addElement(part);
                int style = inlineStyle();
                append(record(0, style, -1, -1, -1, fields(textArgs, new Object[]{num(strings.size() - 1), num(-1)})), -1, -1);
            }
            if (end < text.length()) {
                newLine();
            }
            start = end + 1;
        }
    }

    public void newLine() {
        append(new byte[]{2, 0, 0}, 0, 0);
    }

    public void lineBreak() {
        newLine();
    }

    /** Starts a link to href; the items up to endLink are its text. */
    public void beginLink(String href, Object title) {
        int hrefIndex = -1;
        if (href != null) {
            strings.addElement(href);
            hrefIndex = strings.size() - 1;
            links.addElement(href);
        }
        CellStyle style = pendingStyle;
        pendingStyle = null;
        int[] inh = new int[]{-1, 0, 0};
        if (style != null) {
            inheritFrom(style, inh);
        } else {
            System.arraycopy((int[]) inherited.lastElement(), 0, inh, 0, 3);
        }
        // Link text takes the link colour unless the link itself sets one.
        if (style == null || style.kinds[4] == 0) {
            inh[1] = 0;
        }
        inherited.addElement(inh);
        append(record(14, -1, -1, -1, -1, fields(linkArgs, new Object[]{num(hrefIndex), num(-1), num(0), num(-1)})), 0, 0);
    }

    public void endLink() {
        if (inherited.size() > 1) {
            inherited.removeElementAt(inherited.size() - 1);
        }
        append(new byte[]{15, 0, 0}, 0, 0);
    }

    /**
     * An action: url with method (1 get, 2 post) and encoding; name and value are the pair a
     * submit button adds. It belongs to the form open at the time, if any.
     */
    public Object createAction(byte[] url, int method, int encoding, Object name, Object value) {
        Object[] action = {url == null ? "" : new String(url), num(method), num(encoding), name, value, num(currentForm)};
        actions.addElement(action);
        return action;
    }

    /** A button: activating it runs action (null: a plain button). */
    public void addButton(Object action, Object name, String label, byte buttonFont) {
        int actionIndex = action == null ? -1 : actions.indexOf(action);
        String text = label == null ? "" : label;
        int style = inlineStyleFor(buttonFont);
        int f = fontFor(style);
        int ref = newValue(text.toCharArray());
        byte[] rec = record(13, style, -1, ref, -1, fields(buttonArgs, new Object[]{num(0), num(actionIndex)}));
        addControl(rec, name instanceof String ? (String) name : null, ref, null, 13);
        append(rec, StringUtil.stringWidth(f, text) + 16, StringUtil.fontHeight(f) + 8);
    }

    /**
     * An image. src is its source ("ext:li:N" for built-in image N); w and h its size when
     * known (0 otherwise).
     */
    public void addImage(byte[] src, Object alt, Object title, int w, int h, int kind) {
        imageSlots.addElement(src);
        int id = imageSlots.size() - 1;
        boolean sized = w > 0 && h > 0;
        byte[] rec = record(3, inlineStyle(), sized ? 1 : 0, -1, -1,
                fields(imageArgs, new Object[]{num(id), alt instanceof String ? alt : null}));
        append(rec, sized ? w : -1, sized ? h : -1);
    }

    /**
     * An image whose bytes are given; its size is read from them at layout, or, when zoomLevel
     * enlarges it (over 256 = 1.0, as LayoutNode does background images), given here enlarged.
     */
    public void addImage(byte[] src, Object alt, byte[] data) {
        int[] size = StringUtil.imageSize(data);
        int zoom = zoomLevel > 256 && size[0] > 0 && size[1] > 0 ? zoomLevel : 0;
        addImage(src, alt, null, size[0] * zoom >> 8, size[1] * zoom >> 8, 0);
        if (data != null) {
            pageFactory.imageData.put(num(imageSlots.size() - 1), data);
        }
    }

    /** "form" with {action, method} starts a form: controls after it belong to it until endElement. */
    public void beginElement(String tag, Object attributes) {
        if ("form".equals(tag)) {
            forms.addElement(attributes);
            currentForm = forms.size() - 1;
        }
    }

    public void endElement() {
        currentForm = -1;
    }

    /**
     * A form control. kind: 0 text, 3 password, 4 checkbox (value = its on-value, checked =
     * last argument), 6 file field. size is the width in characters (below 8: the whole line),
     * maxLength the longest text, lineMode 1 one line or 2 several.
     */
    public void addInput(int kind, String name, Object id, String value, Object hint, byte inputFont, int size, int maxLength,
            int rows, int lineMode, int flags, boolean checked) {
        if (kind == 4) {
            addCheck(4, name, value, checked);
            return;
        }
        int style = inlineStyle();
        int f = fontFor(style);
        int fh = StringUtil.fontHeight(f);
        int full = Math.max(20, viewWidth - 8);
        int w = size >= 8 ? Math.min(full, size * StringUtil.stringWidth(f, "n") + 10) : full;
        int ref = newValue(value == null ? new char[0] : value.toCharArray());
        if (kind == 6) {
            byte[] rec = record(6, style, -1, ref, -1, fields(fileFieldArgs, new Object[]{num(16), num(0), hint instanceof String ? hint : ""}));
            addControl(rec, name, ref, null, 6);
            append(rec, full, fh + 8);
            return;
        }
        int lines = lineMode == 2 ? 3 : 1;
        strings.addElement(name == null ? "" : name);
        byte[] rec = record(7, style, -1, ref, -1, fields(inputArgs, new Object[]{num(strings.size() - 1), num(lineMode == 2 ? 2 : 1),
                num(kind), hint instanceof String ? hint : "", num(maxLength)}));
        addControl(rec, name, ref, null, 7);
        append(rec, w, lines * fh + 8);
    }

    public void addRadio(String name, String value, boolean checked) {
        addCheck(5, name, value, checked);
    }

    private void addCheck(int type, String name, String value, boolean checked) {
        int ref = newValue(new char[]{checked ? '1' : '0'});
        byte[] rec = record(type, inlineStyle(), -1, ref, -1, null);
        addControl(rec, name, ref, value == null ? "on" : value, type);
        Image box = Strings.getImage(type == 4 ? 17 : 15);
        append(rec, box != null ? box.getWidth() : 16, box != null ? box.getHeight() : 16);
    }

    /** A field sent with the form but not shown. */
    public void addHidden(String name, Object id, String value) {
        int ref = newValue(value == null ? new char[0] : value.toCharArray());
        addControl(null, name, ref, null, 8);
    }

    /** A hidden field whose name and value are StringUtil.encodeValue numbers. */
    public void addHiddenField(int name, Object id, int value, int flags) {
        addHidden(StringUtil.decodeValue(name), id, StringUtil.decodeValue(value));
    }

    /** Starts a select; addOption adds its options and endSelect puts it on the page. */
    public void beginSelect(int index, String name, byte selectFont, boolean multiple) {
        openSelect = new Object[]{name, new Integer(selectFont), new Boolean(multiple), num(inlineStyleFor(selectFont))};
        openOptions = new Vector();
    }

    /** The inline style of a control in font itemFont, unless the pending style sets a font. */
    private int inlineStyleFor(byte itemFont) {
        if (itemFont != font && (pendingStyle == null || pendingStyle.kinds[7] == 0)) {
            pendingStyle = copyOf(pendingStyle);
            pendingStyle.set(7, itemFont, (byte) 16);
        }
        return inlineStyle();
    }

    public void addOption(String label, String value, boolean selected) {
        if (openOptions != null) {
            openOptions.addElement(new Object[]{label == null ? "" : label, null, new int[]{selected ? 1 : 0}, value == null ? label : value});
        }
    }

    /** Sets option bit n of the page (see hasFlag). */
    public void addOption(int n) {
        options |= 1 << n;
    }

    public void endSelect(int index) {
        if (openSelect == null) {
            return;
        }
        Vector opts = openOptions;
        boolean multiple = ((Boolean) openSelect[2]).booleanValue();
        int style = ((Integer) openSelect[3]).intValue();
        String name = (String) openSelect[0];
        openSelect = null;
        openOptions = null;
        StringBuffer chosen = new StringBuffer();
        for (int i = 0; i < opts.size(); i++) {
            if (((int[]) ((Object[]) opts.elementAt(i))[2])[0] == 1 && (multiple || chosen.length() == 0)) {
                chosen.append((char) i);
            }
        }
        if (!multiple && chosen.length() == 0 && opts.size() > 0) {
            chosen.append((char) 0);
            ((int[]) ((Object[]) opts.elementAt(0))[2])[0] = 1;
        }
        int ref = newValue(chosen.toString().toCharArray());
        pageFactory.optionLists.addElement(opts);
        byte[] rec = record(9, style, multiple ? 4 : -1, ref, pageFactory.optionLists.size() - 1, null);
        addControl(rec, name, ref, null, 9);
        int f = fontFor(style);
        int w = 0;
        for (int i = 0; i < opts.size(); i++) {
            w = Math.max(w, StringUtil.stringWidth(f, (String) ((Object[]) opts.elementAt(i))[0]));
        }
        append(rec, Math.min(w + 34, Math.max(40, viewWidth - 8)), StringUtil.fontHeight(f) + 8);
    }

    private int newValue(char[] value) {
        Vector store = (Vector) docBytes;
        store.addElement(value);
        return store.size() - 1;
    }

    private void addControl(byte[] rec, String name, int ref, String onValue, int kind) {
        controls.addElement(new Object[]{rec, name, num(ref), onValue, num(currentForm), num(kind)});
    }

    /** A record with a short field block, for BrowserTab.addRecord; header[0] is the field offset. */
    public byte[] createRecord(int size, Object[] header) {
        int offset = header == null ? 3 : ((Integer) header[0]).intValue();
        byte[] rec = new byte[offset + size];
        writeShort(rec, 1, (short) (offset - 3));
        return rec;
    }

    /** Appends a record or node with a preset size. */
    public void addSlot(Object item, int w, int h) {
        append(item, w, h);
    }

    /** Moves record, already on the page, to position index of its node. */
    public void insertRecord(int index, byte[] record) {
        LayoutNode node = lastNode;
        int from = node.indexOfChild(record);
        if (from < 0 || index < 0 || index >= node.childCount || from == index) {
            return;
        }
        short w = node.widths[from];
        int h = node.heights[from];
        for (int i = from; i > index; i--) {
            node.children[i] = node.children[i - 1];
            node.widths[i] = node.widths[i - 1];
            node.heights[i] = node.heights[i - 1];
        }
        node.children[index] = record;
        node.widths[index] = w;
        node.heights[index] = h;
        for (int i = 0; i < node.childCount; i++) {
            node.xs[i] = 4095;
            node.ys[i] = 1048575;
        }
        node.markDirty(0);
    }

    public String stringAt(short index) {
        if (index < 0 || index >= strings.size()) {
            return "";
        }
        return (String) strings.elementAt(index);
    }

    /** Lays the page out and shows it from the top (reset on rebuild). */
    public void commit() {
        layoutIfDirty();
        version++;
    }

    // ---- layout -----------------------------------------------------------------------------

    /** Lays out what is dirty to the view width and updates the content size. */
    public void layout() {
        if (root == null) {
            return;
        }
        // A scroll position asked for while building (targetScrollY, as the bookmark list
        // restores it) becomes the target once there is content to scroll.
        if (targetScrollY > 0) {
            targetY = targetScrollY;
            targetScrollY = 0;
        }
        root.layoutItem(viewWidth, 1, this);
        contentWidth = (short) Math.max(pendingX, 0);
        contentHeight = Math.max(pendingY, 0);
        scrollTo(targetX, targetY);
        version++;
    }

    void layoutIfDirty() {
        if (root != null && root.minDirtyIndex != 32767) {
            layout();
        }
    }

    public void layoutRows() {
        layout();
    }

    /** Lays the page out again; with focus set, gives focus to the first item if none has it. */
    public void relayout(boolean focus, int index) {
        if (root == null) {
            return;
        }
        root.invalidate();
        layout();
        if (focus && tokenAt(selNode, selIndex) == null) {
            handler.select(null, index, 0);
        }
    }

    public void display(boolean focus, int index) {
        relayout(focus, index);
    }

    public void setViewWidth(short width) {
        if (width == viewWidth) {
            return;
        }
        viewWidth = width;
        if (root != null && root.childCount > 0) {
            root.invalidate();
            layout();
        }
    }

    public void setViewHeight(int height) {
        viewHeight = (short) height;
        lineHeight = height;
        scrollTo(targetX, targetY);
    }

    public boolean isLaidOut() {
        return root != null && root.minDirtyIndex == 32767;
    }

    public boolean isBlank() {
        return root == null || root.childCount == 0;
    }

    // ---- geometry ---------------------------------------------------------------------------

    /** Adds the boxes (page coordinates) of item index of node to out as {record, rect}. */
    private void addItemRects(LayoutNode node, int index, Vector out) {
        byte[] item = tokenAt(node, index);
        if (item == null) {
            return;
        }
        int ox = LayoutNode.originX(node);
        int oy = LayoutNode.originY(node);
        if (item[0] == 32 && !(node.children[index] instanceof LayoutNode)) {
            short[] xs = node.getXRefs(index, this);
            int[] ys = node.getYRefs(index, this);
            short[] ws = node.getWidthRefs(index, this);
            int[] hs = node.getHeightRefs(index, this);
            if (xs == null || ys == null || ws == null || hs == null) {
                return;
            }
            for (int k = 0; k < xs.length; k++) {
                out.addElement(new Object[]{item, new int[]{ox + xs[k], oy + ys[k], ws[k], hs[k]}});
            }
            return;
        }
        if (node.xs[index] == 4095 || node.ys[index] == 1048575 || node.widths[index] <= 0 || node.heights[index] <= 0
                || node.heights[index] == 1048575) {
            return;
        }
        out.addElement(new Object[]{item, new int[]{ox + node.xs[index], oy + node.ys[index], node.widths[index], node.heights[index]}});
    }

    /**
     * The boxes of an item in page coordinates, as {record, int[]{x, y, w, h}}: one per line for
     * wrapped text, every box of its text for a link (type 14 up to its type 15).
     */
    public Vector getRects(LayoutNode node, int index) {
        byte[] item = tokenAt(node, index);
        if (item == null) {
            return null;
        }
        Vector out = new Vector();
        if (item[0] != 14) {
            addItemRects(node, index, out);
            return out;
        }
        LayoutNode[] n = {node};
        int[] i = {index};
        while (PageFactory.step(null, n, i, 1)) {
            byte[] next = tokenAt(n[0], i[0]);
            if (next[0] == 15 || next[0] == 14) {
                break;
            }
            if (!(n[0].children[i[0]] instanceof LayoutNode)) {
                addItemRects(n[0], i[0], out);
            }
        }
        return out;
    }

    /** The box around all boxes of an item, or null when it has none. */
    int[] boundsOf(LayoutNode node, int index) {
        Vector rects = getRects(node, index);
        if (rects == null || rects.size() == 0) {
            return null;
        }
        int[] r = (int[]) ((Object[]) rects.elementAt(0))[1];
        int x1 = r[0];
        int y1 = r[1];
        int x2 = r[0] + r[2];
        int y2 = r[1] + r[3];
        for (int k = 1; k < rects.size(); k++) {
            r = (int[]) ((Object[]) rects.elementAt(k))[1];
            x1 = Math.min(x1, r[0]);
            y1 = Math.min(y1, r[1]);
            x2 = Math.max(x2, r[0] + r[2]);
            y2 = Math.max(y2, r[1] + r[3]);
        }
        return new int[]{x1, y1, x2 - x1, y2 - y1};
    }

    /** Page position {x, y} of an item. */
    public int[] stopAt(LayoutNode node, int index) {
        int[] r = boundsOf(node, index);
        return r == null ? new int[2] : new int[]{r[0], r[1]};
    }

    /** Page position {x, y} of line line of a wrapped text item. */
    public int[] heightAt(LayoutNode node, int index, int line) {
        Vector rects = getRects(node, index);
        if (rects == null || line < 0 || line >= rects.size()) {
            return stopAt(node, index);
        }
        int[] r = (int[]) ((Object[]) rects.elementAt(line))[1];
        return new int[]{r[0], r[1]};
    }

    // ---- focus ------------------------------------------------------------------------------

    void setFocus(LayoutNode node, int index) {
        selNode = node;
        selIndex = node == null ? -1 : index;
        hoverNode = selNode;
        hoverIndex = selIndex;
        version++;
    }

    /** A tap (hoverNode) that moved away from the key focus makes the tapped item the focus. */
    private void syncFocus() {
        if (hoverNode != null && (hoverNode != selNode || hoverIndex != selIndex) && tokenAt(hoverNode, hoverIndex) != null) {
            selNode = hoverNode;
            selIndex = hoverIndex;
        }
    }

    public boolean isSelectable(LayoutNode node, int index) {
        byte[] item = tokenAt(node, index);
        return item != null && inMask(FOCUS_MASK, item[0]);
    }

    /** True when the place holds a record (the focused link, image, field or list row). */
    public boolean hasRecord(LayoutNode node, int index) {
        return tokenAt(node, index) != null;
    }

    /** True for a field whose text can be edited. */
    public boolean isEditable(LayoutNode node, int index) {
        byte[] item = tokenAt(node, index);
        return item != null && (item[0] == 7 || item[0] == 6);
    }

    /**
     * Moves the focus to the next (dy or dx > 0) or previous focusable item in page order (the
     * left and right keys). Returns false when the focus stays, so the caller scrolls instead.
     */
    public boolean moveFocus(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        return focusStep(dy != 0 ? (dy > 0 ? 1 : -1) : (dx > 0 ? 1 : -1), false);
    }

    /**
     * One focus step in direction dir. The new item must lie within the view or less than a
     * scroll step beyond it; the view then scrolls to show it. lineWise skips the items on the
     * focused item's line (up and down keys). When the focus is out of sight, the first (or
     * last) focusable item in sight takes it.
     */
    private boolean focusStep(int dir, boolean lineWise) {
        if (root == null) {
            return false;
        }
        layoutIfDirty();
        syncFocus();
        int top = targetY;
        int bottom = targetY + viewHeight;
        int step = scrollStepSize();
        int[] current = boundsOf(selNode, selIndex);
        LayoutNode[] n = {null};
        int[] i = {-1};
        byte[] found;
        int[] bounds = null;
        if (outOfView(current, top)) {
            found = firstInView(top, dir, n, i);
            if (found != null) {
                bounds = boundsOf(n[0], i[0]);
            }
        } else {
            n[0] = selNode;
            i[0] = selIndex;
            int middle = current[1] + current[3] / 2;
            while ((found = pageFactory.next(root, FOCUS_MASK, null, n, i, dir)) != null) {
                bounds = boundsOf(n[0], i[0]);
                if (bounds != null && (!lineWise || (dir > 0 ? bounds[1] >= middle : bounds[1] + bounds[3] <= middle))) {
                    break;
                }
            }
            if (found != null && bounds != null && (dir > 0 ? bounds[1] >= bottom + step : bounds[1] + bounds[3] <= top - step)) {
                return false;
            }
        }
        if (found == null || bounds == null) {
            return false;
        }
        setFocus(n[0], i[0]);
        scrollIntoView(bounds);
        return true;
    }

    /** True when rect (null: no item) lies wholly above or below the view placed at top. */
    private boolean outOfView(int[] rect, int top) {
        return rect == null || rect[1] + rect[3] <= top || rect[1] >= top + viewHeight;
    }

    /**
     * From the edge of the view placed at top: the first focusable item in sight going down
     * (dir 1), the last going up (-1). n[0] and i[0] receive it.
     */
    private byte[] firstInView(int top, int dir, LayoutNode[] n, int[] i) {
        n[0] = root;
        i[0] = dir > 0 ? -1 : root.childCount;
        return pageFactory.next(root, FOCUS_MASK, new int[]{0, top, Math.max(contentWidth, viewWidth), viewHeight}, n, i, dir);
    }

    private int scrollStepSize() {
        return Math.max(viewHeight / 4, StringUtil.fontHeight(font) * 2);
    }

    /** Scrolls (the target) just enough to show rect; a rect taller than the view shows its top. */
    void scrollIntoView(int[] rect) {
        if (rect == null) {
            return;
        }
        int y = targetY;
        if (rect[1] + rect[3] > y + viewHeight) {
            y = rect[1] + rect[3] - viewHeight;
        }
        if (rect[1] < y) {
            y = rect[1];
        }
        int x = targetX;
        if (rect[0] + rect[2] > x + viewWidth) {
            x = rect[0] + rect[2] - viewWidth;
        }
        if (rect[0] < x) {
            x = rect[0];
        }
        targetY = clampScroll(y);
        targetX = (short) clampX(x);
    }

    public Vector getFocusRects() {
        return getRects(selNode, selIndex);
    }

    /** The focused record. */
    public byte[] getData() {
        return tokenAt(selNode, selIndex);
    }

    /** The record under the pointer's hover. */
    public byte[] getFocusData() {
        return tokenAt(hoverNode, hoverIndex);
    }

    public boolean hasFocusedInput() {
        byte[] item = getData();
        return item != null && item[0] == 7;
    }

    /** The focused link's start record, or null. */
    public Object getFocusedLink() {
        byte[] item = getData();
        return item != null && item[0] == 14 ? item : null;
    }

    /** The focused link's target, or null. */
    public String getLinkUrl() {
        byte[] item = getData();
        if (item == null || item[0] != 14) {
            return null;
        }
        int href = LayoutNode.findFieldOffset(item, linkArgs, 0);
        return href < 0 ? null : stringAt((short) href);
    }

    /**
     * Activates the focused item: follows a link, runs a button's action, toggles a checkbox,
     * checks a radio, opens a select's options or a text field's editor, or hands a list record
     * to the tab. Returns repaint flags.
     */
    public int activate() {
        syncFocus();
        byte[] item = getData();
        if (item == null) {
            return 0;
        }
        switch (item[0]) {
            case 14:
                // An action link submits its action; a plain link is followed.
                if (LayoutNode.findFieldOffset(item, linkArgs, 1) >= 0) {
                    handler.submit(item);
                } else {
                    handler.open(getLinkUrl());
                }
                return 112;
            case 13:
            case 17:
                // submit does nothing for a button or image without an action.
                handler.submit(item);
                return 112;
            case 4: {
                Object[] control = (Object[]) FormHandler.findField(controls, item, 0);
                if (control != null) {
                    char[] value = PageFactory.readBytesChars(docBytes, item);
                    setControlValue(control, new char[]{value.length > 0 && value[0] == '1' ? '0' : '1'});
                }
                version++;
                return 256;
            }
            case 5: {
                Object[] control = (Object[]) FormHandler.findField(controls, item, 0);
                if (control != null) {
                    setControlValue(control, new char[]{'1'});
                }
                version++;
                return 112;
            }
            case 9: {
                Vector opts = pageFactory.collectItems(item);
                if (opts != null) {
                    BrowserTab.showPicker(opts, StringUtil.hasFlag(getFlags(item), 4) ? 5 : 0);
                }
                return 112;
            }
            case 6:
                // A file field: the file picker puts the chosen path into it.
                BrowserScreen.getInstance().openFilePicker();
                return 112;
            case 7: {
                char[] text = PageFactory.readBytesChars(docBytes, item);
                int kind = LayoutNode.findFieldOffset(item, inputArgs, 2);
                int max = LayoutNode.findFieldOffset(item, inputArgs, 4);
                BrowserScreen.getInstance().inputBar.editField(new String(text), max > 0 ? max : 1024, kind == 3 ? 0x10000 : 0);
                return 112;
            }
            default:
                if (item[0] >= 45 && item[0] <= 63 && ownerTab != null) {
                    return ownerTab.dispatchRecord(item, this);
                }
                return 0;
        }
    }

    /** The form an item belongs to, as the index of the action that submits it, or -1. */
    int formOf(byte[] item) {
        if (item == null) {
            return -1;
        }
        int action = -1;
        if (item[0] == 13) {
            action = LayoutNode.findFieldOffset(item, buttonArgs, 1);
        } else if (item[0] == 14) {
            action = LayoutNode.findFieldOffset(item, linkArgs, 1);
        } else if (item[0] == 17) {
            action = LayoutNode.findFieldOffset(item, imageLinkArgs, 2);
        } else {
            Object[] control = (Object[]) FormHandler.findField(controls, item, 0);
            if (control == null) {
                return -1;
            }
            // A field submits with the first action of its form.
            int form = ((Integer) control[CTL_FORM]).intValue();
            for (int k = 0; k < actions.size(); k++) {
                if (((Integer) ((Object[]) actions.elementAt(k))[5]).intValue() == form) {
                    return k;
                }
            }
            return -1;
        }
        return action;
    }

    /** The control of form (an action index's form) named name. */
    Object[] controlNamed(String name, int actionIndex) {
        int form = ((Integer) ((Object[]) actions.elementAt(actionIndex))[5]).intValue();
        for (int k = 0; k < controls.size(); k++) {
            Object[] control = (Object[]) controls.elementAt(k);
            if (name.equals(control[CTL_NAME]) && ((Integer) control[CTL_FORM]).intValue() == form) {
                return control;
            }
        }
        return null;
    }

    /** The value a control sends: "" for an unchecked box, the chosen options' values for a select. */
    String valueOf(Object[] control) {
        int kind = ((Integer) control[CTL_KIND]).intValue();
        char[] value = (char[]) ((Vector) docBytes).elementAt(((Integer) control[CTL_REF]).intValue());
        if (value == null) {
            value = new char[0];
        }
        if (kind == 4 || kind == 5) {
            return value.length > 0 && value[0] == '1' ? (String) control[CTL_ON] : "";
        }
        if (kind == 9) {
            Vector opts = pageFactory.collectItems((byte[]) control[CTL_RECORD]);
            StringBuffer out = new StringBuffer();
            for (int k = 0; opts != null && k < value.length; k++) {
                if (value[k] < opts.size()) {
                    if (out.length() > 0) {
                        out.append(',');
                    }
                    out.append((String) ((Object[]) opts.elementAt(value[k]))[3]);
                }
            }
            return out.toString();
        }
        return new String(value);
    }

    /**
     * Sets a control's value. Checking a radio unchecks the others of its name; a select's
     * value (chosen indices) also sets its options' states.
     */
    void setControlValue(Object[] control, char[] value) {
        int kind = ((Integer) control[CTL_KIND]).intValue();
        int ref = ((Integer) control[CTL_REF]).intValue();
        if (kind == 5 && value.length > 0 && value[0] == '1') {
            for (int k = 0; k < controls.size(); k++) {
                Object[] other = (Object[]) controls.elementAt(k);
                if (((Integer) other[CTL_KIND]).intValue() == 5 && other[CTL_NAME] != null && other[CTL_NAME].equals(control[CTL_NAME])
                        && other[CTL_FORM].equals(control[CTL_FORM])) {
                    pageFactory.setText(((Integer) other[CTL_REF]).intValue(), new char[]{'0'});
                }
            }
        }
        if (kind == 9) {
            Vector opts = pageFactory.collectItems((byte[]) control[CTL_RECORD]);
            for (int k = 0; opts != null && k < opts.size(); k++) {
                ((int[]) ((Object[]) opts.elementAt(k))[2])[0] = 0;
            }
            for (int k = 0; opts != null && k < value.length; k++) {
                if (value[k] < opts.size()) {
                    ((int[]) ((Object[]) opts.elementAt(value[k]))[2])[0] = 1;
                }
            }
        }
        pageFactory.setText(ref, value);
        version++;
    }

    /** Sets the focused control's value (a text, a path, or a select's chosen indices). */
    public void setValue(char[] value) {
        Object[] control = (Object[]) FormHandler.findField(controls, getData(), 0);
        if (control != null && value != null) {
            setControlValue(control, value);
        }
    }

    /** Keeps the focus in sight: an item in view takes it when the focused one is not. */
    public void clickFocused() {
        if (outOfView(boundsOf(selNode, selIndex), scrollY)) {
            LayoutNode[] n = {null};
            int[] i = {-1};
            if (root != null && firstInView(scrollY, 1, n, i) != null) {
                setFocus(n[0], i[0]);
            }
        }
    }

    /** A tap on the hovered item: activates it and gives the repaint flags. */
    public int getCommandId() {
        return activate();
    }

    // ---- scrolling --------------------------------------------------------------------------

    public int clampScroll(int y) {
        return Math.max(0, Math.min(y, contentHeight - viewHeight));
    }

    private int clampX(int x) {
        return Math.max(0, Math.min(x, contentWidth - viewWidth));
    }

    /** Scrolls a step when the focus did not move; returns repaint flags. */
    public int scrollStep(boolean scroll, int dir) {
        if (!scroll) {
            return 0;
        }
        int y = clampScroll(targetY + dir * scrollStepSize());
        if (y == targetY) {
            return 0;
        }
        targetY = y;
        return 112;
    }

    /**
     * The up (dir -1) and down (1) keys: the focus goes to the nearest focusable item on a line
     * above or below when it is in reach; otherwise the view scrolls a step, and an item that
     * comes into sight takes the focus if the focused one went out of it. At the edge, with
     * nothing to do, bit 4 of flags[0] is set (BrowserTab then offers the key to the tab bar).
     * A key release does nothing. Returns repaint flags.
     */
    public int scrollPage(int dir, int keyState, int[] flags) {
        if (keyState == 2 || root == null) {
            return 0;
        }
        if (focusStep(dir, true)) {
            return 112;
        }
        int y = clampScroll(targetY + dir * scrollStepSize());
        if (y == targetY) {
            if (flags != null && flags.length > 0) {
                flags[0] = StringUtil.addFlag(flags[0], 4);
            }
            return 0;
        }
        targetY = y;
        if (outOfView(boundsOf(selNode, selIndex), y)) {
            LayoutNode[] n = {null};
            int[] i = {-1};
            if (firstInView(y, dir, n, i) != null) {
                setFocus(n[0], i[0]);
            }
        }
        return 112;
    }

    /** Moves the view at once; false when it is at the edge already. */
    public boolean scrollBy(int dx, int dy) {
        int x = clampX(scrollX + dx);
        int y = clampScroll(scrollY + dy);
        boolean moved = x != scrollX || y != scrollY;
        scrollX = (short) x;
        scrollY = y;
        targetX = scrollX;
        targetY = scrollY;
        return moved;
    }

    public void scrollTo(int x, int y) {
        scrollX = (short) clampX(x);
        scrollY = clampScroll(y);
        targetX = scrollX;
        targetY = scrollY;
    }

    public void setScrollX(int x) {
        scrollX = (short) clampX(x);
        targetX = scrollX;
    }

    public void setScrollY(int y) {
        scrollY = clampScroll(y);
        targetY = scrollY;
    }

    /** Ends a drag: the view stays where it is. */
    public void commitScroll() {
        targetX = scrollX;
        targetY = scrollY;
    }

    /** A point of the view (zoomed: of the overview) to page coordinates. */
    public int toContentX(short x) {
        return isZoomed() ? zoomX + scaleX(x) : x + scrollX;
    }

    public int toContentY(int y) {
        return isZoomed() ? zoomY + scaleY(y) : y + scrollY;
    }

    public int toScreenX(int x) {
        return isZoomed() ? scaleSize(x - zoomX) : x - scrollX;
    }

    /** Zoomed, the result keeps zoomY in: BrowserTab's copy-back takes it off. */
    public int toScreenY(int y) {
        return isZoomed() ? zoomY + scaleSize(y - zoomY) : y - scrollY;
    }

    /** A page length to view pixels. */
    public int toScreenW(int w) {
        return scaleSize(w);
    }

    public int toScreenH(int h) {
        return scaleSize(h);
    }

    /** A length in view pixels to page pixels (zoomed: divided by the scale). */
    public int scaleX(int v) {
        return isZoomed() ? v * 256 / scale() : v;
    }

    public int scaleY(int v) {
        return scaleX(v);
    }

    public int scaleInt(int v) {
        return scaleSize(v);
    }

    public short scaleOffset(int v) {
        return (short) scaleSize(v);
    }

    /** A page length to view pixels: times the scale while zoomed. */
    public int scaleSize(int v) {
        return isZoomed() ? v * scale() >> 8 : v;
    }

    private int scale() {
        return zoomAlpha > 0 && zoomAlpha <= 256 ? zoomAlpha : 256;
    }

    /** The smallest u whose scaleSize is v (exact for scales up to 1). */
    private int unscale(int v) {
        int a = scale();
        return v >= 0 ? (v * 256 + a - 1) / a : -(-v * 256 / a);
    }

    // ---- paint ------------------------------------------------------------------------------

    /**
     * Paints the areas rects (page coordinates) into g, whose origin is the view's top left:
     * background, the tree through LayoutNode.paintNode, then the focus frame.
     */
    public void paint(Graphics2 g, Vector rects) {
        if (root == null || rects == null) {
            return;
        }
        layoutIfDirty();
        syncFocus();
        int[] p = Resources.colors;
        int background = p != null && p.length > 28 ? p[0] : 0xFFFFFF;
        Vector focus = getRects(selNode, selIndex);
        boolean scaled = isScaled();
        if (scaled && zoomState == 0) {
            // In the overview the window jumps to where keys or BrowserTab.adjustScroll put it.
            scrollX = (short) clampX(targetX);
            scrollY = clampScroll(targetY);
            targetX = scrollX;
            targetY = scrollY;
        }
        // Scaled, the tree draws at scaleSize of page coordinates: the origin is the overview's
        // top left scaled, and the clip is the dirty area scaled.
        int originX = scaled ? scaleSize(zoomX) : scrollX;
        int originY = scaled ? scaleSize(zoomY) : scrollY;
        for (int k = 0; k < rects.size(); k++) {
            int[] r = (int[]) rects.elementAt(k);
            if (r == null) {
                continue;
            }
            g.pushClip();
            g.translate(-originX, -originY);
            int[] c = scaled ? toScaled(r, 1) : r;
            g.clipRect(c[0], c[1], c[2], c[3]);
            g.setColor(background);
            g.fillRect(c[0], c[1], c[2], c[3]);
            pseudoMode = 0;
            try {
                root.paintNode(g, this, r[0], r[1], r[2], r[3], 2);
            } finally {
                scaledDoc = null;
            }
            if (focus != null) {
                g.setColor(p != null && p.length > 28 ? p[28] : 0x4A76A8);
                for (int f = 0; f < focus.size(); f++) {
                    int[] fr = (int[]) ((Object[]) focus.elementAt(f))[1];
                    if (scaled) {
                        fr = toScaled(fr, 0);
                    }
                    g.drawRect(fr[0] - 1, fr[1] - 1, fr[2] + 1, fr[3] + 1);
                    g.drawRect(fr[0], fr[1], fr[2] - 1, fr[3] - 1);
                }
            }
            g.translate(originX, originY);
            g.popClip();
        }
    }

    /** A page rectangle scaled to the overview, at least 1 by 1, grown by extra. */
    private int[] toScaled(int[] r, int extra) {
        int x = scaleSize(r[0]);
        int y = scaleSize(r[1]);
        return new int[]{x, y, Math.max(1, scaleSize(r[0] + r[2]) - x) + extra, Math.max(1, scaleSize(r[1] + r[3]) - y) + extra};
    }

    /** In the overview: the frame of the window the normal view shows. */
    public void paintOverlays(Graphics2 g, int flags) {
        if (overview && zoomState == 0) {
            int[] p = Resources.colors;
            g.setColor(p != null && p.length > 28 ? p[28] : 0x4A76A8);
            int x = toScreenX(scrollX);
            int y = scaleSize(scrollY - zoomY);
            int w = Math.max(2, scaleSize(viewWidth));
            int h = Math.max(2, scaleSize(viewHeight));
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        } else if (PredictiveTextInput.getInstance().isActive()) {
            // The selection's cursors, in page coordinates.
            g.translate(-scrollX, -scrollY);
            PredictiveTextInput.getInstance().paintSelection(g, this);
            g.translate(scrollX, scrollY);
        }
    }

    public void paintHints(Graphics2 g) {
    }

    public int[] getCursorRect() {
        return new int[]{cursorX, cursorY, Math.max(1, cursorEndX - cursorX), Math.max(1, cursorEndY - cursorY)};
    }

    // ---- page state -------------------------------------------------------------------------

    /** The page origin inside the view area: pages are drawn from the view's top left. */
    public static int originX() {
        return 0;
    }

    public static int originY() {
        return 0;
    }

    /** Tests option or mode bit n (set by setSelectMode, addOption, flags). */
    public boolean hasFlag(int n) {
        return n >= 0 && n < 32 && ((flags | options) >> n & 1) != 0;
    }

    public void clearFlag(int n) {
        flags &= ~(1 << n);
        options &= ~(1 << n);
    }

    /** A picker page's mode (5 several choices, 6 more, 16, 20 cache mode, 24 set a field). */
    public void setSelectMode(int mode) {
        flags |= 1 << mode;
    }

    /** The page's build mode (9 a bookmark picker's form, 2 a file list, 4 an image view). */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The kind of page (1 a file form or info page, 2 an image view). */
    public void setPageType(int type) {
        pageType = type;
    }

    public boolean hasState(int mask) {
        return StringUtil.hasFlag(stateFlags, mask);
    }

    public boolean hasScreen() {
        return screen != null;
    }

    /** Keys and commands of this page go to manager (the bookmark list). */
    public void setHandler(BookmarkManager manager) {
        screen = manager;
        manager.document = this;
    }

    /** Always false: nothing marks a page as loading. */
    public boolean isLoading() {
        return false;
    }

    public boolean isReady() {
        return root != null;
    }

    public boolean isSkipped() {
        return false;
    }

    public boolean isMenuDisabled() {
        return false;
    }

    /** No pointer cursor is kept on the page; the focus is the key focus. */
    public boolean hasPointer() {
        return false;
    }

    public boolean isFirst() {
        return ownerTab == null || ownerTab.indexOfItem(this) <= 0;
    }

    public boolean isLast() {
        return ownerTab == null || ownerTab.indexOfItem(this) == ownerTab.items.size() - 1;
    }

    public boolean hasTabBar() {
        return tabs != null && !tabs.isEmpty();
    }

    public boolean showsTabBar() {
        return hasTabBar();
    }

    public boolean hasTabScroll() {
        return tabs != null && tabs.size() > 5;
    }

    public String allowedTypes() {
        return null;
    }

    public int maxFileSize() {
        return -1;
    }

    /** Shown again: lays out what changed meanwhile. */
    public void onFocus() {
        layoutIfDirty();
    }

    /** Leaves the focused page; nothing needs freeing. */
    public boolean pause() {
        return false;
    }

    /** Drops the layout scratch lists of a page out of sight. */
    public boolean suspend() {
        layoutRuns.removeAllElements();
        lineSegments.removeAllElements();
        return false;
    }

    public void discardPending() {
        dispose();
    }

    public void dispose() {
        ImageLoadThread.flush();
    }

    public void destroy() {
        dispose();
        root = null;
        lastNode = null;
        selNode = null;
        hoverNode = null;
    }

    /** The builder is done with the page. */
    public void release() {
        if (refCount > 0) {
            refCount--;
        }
    }

    /** Empties the page for a new build. */
    public void reset() {
        reset(false);
    }

    /** Empties the page; keepView keeps the scroll position. */
    public void reset(boolean keepView) {
        clear();
        if (!keepView) {
            scrollX = 0;
            scrollY = 0;
            targetX = 0;
            targetY = 0;
        }
    }

    public void prepare() {
        beginContent();
    }

    // ---- overview (grid mode is not offered: focus moves by keys) ------------------------------

    /** The overview is on, or the page is zooming into or out of it. */
    public boolean isZoomed() {
        return overview || zoomState != 0;
    }

    /** LayoutNode paints through scaleSize while this holds. */
    public boolean isScaled() {
        return isZoomed();
    }

    public boolean isVisualMode() {
        return false;
    }

    public boolean isNormalView() {
        return !isZoomed();
    }

    /** The overview is shown and still: a drag pans it, a tap moves the window (InputController). */
    public boolean isScrollable() {
        return overview && zoomState == 0;
    }

    public boolean isGridMode() {
        return false;
    }

    public boolean hasCursorPoint() {
        return false;
    }

    public int handleGridKey(int key, int keyState, int[] flagsOut) {
        return 0;
    }

    /**
     * A zoom step: out (dir < 0) turns the overview on, then halves its scale down to 1/8;
     * in (dir > 0) doubles it up to the overview's own scale, and from there goes back to the
     * normal view. False when nothing changed.
     */
    public boolean zoomStep(int dir) {
        if (!isZoomed()) {
            return dir < 0 && setOverview(true);
        }
        if (zoomState != 0) {
            return false;
        }
        int top = overviewScale();
        int alpha = zoomAlpha;
        if (dir > 0) {
            if (alpha >= top) {
                return setOverview(false);
            }
            alpha = Math.min(top, alpha << 1);
        } else {
            if (alpha >> 1 < MIN_SCALE) {
                return false;
            }
            alpha >>= 1;
        }
        zoomAlpha = (short) alpha;
        zoomYTarget = zoomY = overviewTop();
        version++;
        return true;
    }

    /**
     * Turns the overview on or off (switchView). A page wider than the view zooms out to show
     * its whole width, animated by BrowserTab.stepTransition while smooth scrolling is on; any
     * other page to half size. Going back, the normal view shows the window, and the focus
     * comes into it. False when nothing changed (or there is nothing laid out to show).
     */
    public boolean setOverview(boolean on) {
        if (on == overview || on && (root == null || viewWidth <= 0 || viewHeight <= 0 || contentHeight <= 0)) {
            return false;
        }
        boolean animate = contentWidth > viewWidth && Resources.smoothScroll;
        scrollX = targetX;
        scrollY = targetY;
        overview = on;
        short limit = overviewScale();
        if (on) {
            zoomX = 0;
            zoomAlpha = limit;
            zoomYStart = overviewTop();
            // stepTransition starts the zoom out from the normal view at scrollY.
            zoomYTarget = zoomY = animate ? scrollY : zoomYStart;
            zoomState = (byte) (animate ? 2 : 0);
        } else {
            clickFocused();
            if (animate) {
                zoomAlpha = (short) Math.max(zoomAlpha, limit);
                zoomYStart = zoomY;
                zoomState = 1;
            } else {
                zoomState = 0;
                zoomAlpha = limit;
                zoomX = 0;
            }
        }
        version++;
        return true;
    }

    /** The overview's scale: the view width over the page width (as stepTransition has it), else 1/2. */
    private short overviewScale() {
        return contentWidth > viewWidth ? (short) (256 * viewWidth / contentWidth) : 128;
    }

    /** The overview's top with the window centred in it, within the page. */
    private int overviewTop() {
        int visible = scaleY(viewHeight);
        int top = scrollY + (viewHeight >> 1) - (visible >> 1);
        return Math.max(0, Math.min(top, contentHeight - visible));
    }

    /**
     * Keys in the overview move the window (dx, dy in page pixels) and the overview follows
     * it; a key release does nothing. Returns repaint flags.
     */
    public int scrollZoomed(int keyState, int key, int dx, int dy, int[] flagsOut) {
        if (keyState == 2 || zoomState != 0) {
            return 0;
        }
        int x = clampX(targetX + dx);
        int y = clampScroll(targetY + dy);
        if (x == targetX && y == targetY) {
            return 0;
        }
        scrollX = targetX = (short) x;
        scrollY = targetY = y;
        int visible = scaleY(viewHeight);
        int top = zoomYTarget;
        if (scrollY < top) {
            top = scrollY;
        } else if (scrollY + viewHeight > top + visible) {
            top = scrollY + viewHeight - visible;
        }
        zoomYTarget = Math.max(0, Math.min(top, contentHeight - visible));
        return 112;
    }

    /** The root of a scaled paint: childBoundsOf reads this page's scale and scroll. */
    public void registerNode(LayoutNode node) {
        scaledDoc = this;
    }

    // ---- images -----------------------------------------------------------------------------

    public boolean isCached(int imageId) {
        return ImageCache.getInstance().get(ImageLoadThread.sourceOf(this, imageId)) != null;
    }

    /** Images have one frame. */
    public boolean isLoadable(int imageId) {
        return false;
    }

    public int loadIndexOf(int imageId) {
        return 0;
    }

    public int findNextSlot(int[] cursor, int imageId) {
        return -1;
    }

    public short animationDelayOf(int imageId) {
        return 0;
    }
}
