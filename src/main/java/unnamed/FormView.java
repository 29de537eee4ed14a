package unnamed;

import java.util.*;

public class FormView {
    public KeyClass inputField;

    public static int[] attrTypes;

    public static byte[] buttonArgs;

    public static byte[] cellArgs;

    public static byte[] flagArgs;

    public static byte[] focusArgs;

    public static byte[] imageArgs;

    public static byte[] inputArgs;

    public static byte[] keyTableA;

    public static byte[] keyTableB;

    public static byte[] modeArgs;

    public static byte[] textArgs;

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

    public int focusIndex;

    public byte font;

    public FormHandler form;

    public Object formData;

    public FormHandler handler;

    public int hoverIndex;

    public LayoutNode hoverNode;

    public int id;

    public Vector imageSlots;

    public Vector images;

    public FormHandler inputs;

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

    public int offsetX;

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

    public int revision;

    public LayoutNode root;

    public Vector rows;

    public short savedScrollX;

    public int savedScrollY;

    public BaseScreen screen;

    public int screenHeight;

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

    public byte tabIndex;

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

    public static int[] childBoundsOf(LayoutNode p0, LayoutNode p1) {
        return null;
    }

    public static FormView create() {
        return null;
    }

    public static FormView createPage(int p0, int p1) {
        return null;
    }

    public static int getFlags(byte[] p0) {
        return 0;
    }

    public static boolean isContainer(byte p0) {
        return false;
    }

    public static boolean isFlowItem(byte p0) {
        return false;
    }

    public static boolean isImageItem(byte p0) {
        return false;
    }

    public static boolean isInputType(byte p0) {
        return false;
    }

    public static boolean isPaintable(byte p0) {
        return false;
    }

    public static boolean isRenderable(byte p0) {
        return false;
    }

    public static boolean isText(byte p0) {
        return false;
    }

    public static void markLoaded(byte[] p0) {
    }

    public static int originX() {
        return 0;
    }

    public static int originY() {
        return 0;
    }

    public static void putShort(byte[] p0, Object p1, short p2) {
    }

    public static int readInt(byte[] p0, int p1) {
        return 0;
    }

    public static int readShort(byte[] p0, int p1) {
        return 0;
    }

    public static byte[] tokenAt(LayoutNode p0, int p1) {
        return null;
    }

    public static void writeInt(byte[] p0, int p1, int p2) {
    }

    public static void writeShort(byte[] p0, int p1, short p2) {
    }

    public int activate() {
        return 0;
    }

    public void addButton(Object p0, Object p1, String p2, byte p3) {
    }

    public void addHidden(String p0, Object p1, String p2) {
    }

    public void addHiddenField(int p0, Object p1, int p2, int p3) {
    }

    public void addImage(byte[] p0, Object p1, Object p2, int p3, int p4, int p5) {
    }

    public void addImage(byte[] p0, Object p1, byte[] p2) {
    }

    public void addInput(int p0, String p1, Object p2, String p3, Object p4, byte p5, int p6, int p7, int p8, int p9, int p10, boolean p11) {
    }

    public void addOption(String p0, String p1, boolean p2) {
    }

    public void addOption(int p0) {
    }

    public void addRadio(String p0, String p1, boolean p2) {
    }

    public void addSlot(Object p0, int p1, int p2) {
    }

    public void addText(String p0) {
    }

    public String allowedTypes() {
        return null;
    }

    public short animationDelayOf(int p0) {
        return (short) 0;
    }

    public void beginBlock() {
    }

    public void beginBody() {
    }

    public void beginContent() {
    }

    public void beginElement(String p0, Object p1) {
    }

    public void beginLink(String p0, Object p1) {
    }

    public void beginPage() {
    }

    public void beginSelect(int p0, String p1, byte p2, boolean p3) {
    }

    public int clampScroll(int p0) {
        return 0;
    }

    public void clear() {
    }

    public void clearFlag(int p0) {
    }

    public void clickFocused() {
    }

    public void commit() {
    }

    public void commitScroll() {
    }

    public Object createAction(byte[] p0, int p1, int p2, Object p3, Object p4) {
        return null;
    }

    public byte[] createRecord(int p0, Object[] p1) {
        return null;
    }

    public void destroy() {
    }

    public void discardPending() {
    }

    public void display(boolean p0, int p1) {
    }

    public void dispose() {
    }

    public void endBlock() {
    }

    public void endContent() {
    }

    public void endElement() {
    }

    public void endLink() {
    }

    public void endSelect(int p0) {
    }

    public int findNextSlot(int[] p0, int p1) {
        return 0;
    }

    public void finish() {
    }

    public int getCommandId() {
        return 0;
    }

    public Object getCursorRect() {
        return null;
    }

    public byte[] getData() {
        return null;
    }

    public byte[] getFocusData() {
        return null;
    }

    public Vector getFocusRects() {
        return null;
    }

    public Object getFocusedLink() {
        return null;
    }

    public String getLinkUrl() {
        return null;
    }

    public Vector getRects(LayoutNode p0, int p1) {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public int handleGridKey(int p0, int p1, int[] p2) {
        return 0;
    }

    public boolean hasCursorPoint() {
        return false;
    }

    public boolean hasFlag(int p0) {
        return false;
    }

    public boolean hasFocusedInput() {
        return false;
    }

    public boolean hasPointer() {
        return false;
    }

    public boolean hasRecord(LayoutNode p0, int p1) {
        return false;
    }

    public boolean hasScreen() {
        return false;
    }

    public boolean hasState(int p0) {
        return false;
    }

    public boolean hasTabBar() {
        return false;
    }

    public boolean hasTabScroll() {
        return false;
    }

    public int[] heightAt(LayoutNode p0, int p1, int p2) {
        return null;
    }

    public void insertRecord(int p0, byte[] p1) {
    }

    public boolean isBlank() {
        return false;
    }

    public boolean isCached(int p0) {
        return false;
    }

    public boolean isEditable(LayoutNode p0, int p1) {
        return false;
    }

    public boolean isFirst() {
        return false;
    }

    public boolean isGridMode() {
        return false;
    }

    public boolean isLaidOut() {
        return false;
    }

    public boolean isLast() {
        return false;
    }

    public boolean isLoadable(int p0) {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isMenuDisabled() {
        return false;
    }

    public boolean isNormalView() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isScaled() {
        return false;
    }

    public boolean isScrollable() {
        return false;
    }

    public boolean isSelectable(LayoutNode p0, int p1) {
        return false;
    }

    public boolean isSkipped() {
        return false;
    }

    public boolean isVisualMode() {
        return false;
    }

    public boolean isZoomed() {
        return false;
    }

    public void layout() {
    }

    public void layoutRows() {
    }

    public void lineBreak() {
    }

    public int loadIndexOf(int p0) {
        return 0;
    }

    public int maxFileSize() {
        return 0;
    }

    public boolean moveFocus(int p0, int p1) {
        return false;
    }

    public void newLine() {
    }

    public void onFocus() {
    }

    public void paint(Graphics2 p0, Vector p1) {
    }

    public void paintHints(Graphics2 p0) {
    }

    public void paintOverlays(Graphics2 p0, int p1) {
    }

    public boolean pause() {
        return false;
    }

    public void prepare() {
    }

    public void registerNode(LayoutNode p0) {
    }

    public void relayout(boolean p0, int p1) {
    }

    public void release() {
    }

    public void reset() {
    }

    public void reset(boolean p0) {
    }

    public int scaleInt(int p0) {
        return 0;
    }

    public short scaleOffset(int p0) {
        return (short) 0;
    }

    public int scaleSize(int p0) {
        return 0;
    }

    public int scaleX(int p0) {
        return 0;
    }

    public int scaleY(int p0) {
        return 0;
    }

    public boolean scrollBy(int p0, int p1) {
        return false;
    }

    public int scrollPage(int p0, int p1, int[] p2) {
        return 0;
    }

    public int scrollStep(boolean p0, int p1) {
        return 0;
    }

    public void scrollTo(int p0, int p1) {
    }

    public int scrollZoomed(int p0, int p1, int p2, int p3, int[] p4) {
        return 0;
    }

    public void setHandler(BookmarkManager p0) {
    }

    public void setMode(int p0) {
    }

    public void setPageType(int p0) {
    }

    public void setScrollX(int p0) {
    }

    public void setScrollY(int p0) {
    }

    public void setSelectMode(int p0) {
    }

    public void setStyle(CellStyle p0) {
    }

    public void setTitle(String p0) {
    }

    public void setUrl(String p0) {
    }

    public void setValue(char[] p0) {
    }

    public void setViewHeight(int p0) {
    }

    public void setViewWidth(short p0) {
    }

    public boolean showsTabBar() {
        return false;
    }

    public int[] stopAt(LayoutNode p0, int p1) {
        return null;
    }

    public String stringAt(short p0) {
        return null;
    }

    public boolean suspend() {
        return false;
    }

    public int toContentX(short p0) {
        return 0;
    }

    public int toContentY(int p0) {
        return 0;
    }

    public int toScreenH(int p0) {
        return 0;
    }

    public int toScreenW(int p0) {
        return 0;
    }

    public int toScreenX(int p0) {
        return 0;
    }

    public int toScreenY(int p0) {
        return 0;
    }

    public boolean zoomStep(int p0) {
        return false;
    }
}
