package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BrowserTab {

    /**
     * Owning screen; cleared by {@link #release()}.
     */
    private BrowserScreen host = null;

    /**
     * Tab this one was opened from.
     */
    public BrowserTab parentTab = null;

    /**
     * Soft-key command returned by getLeftCommand whenever the current page has no screen of its
     * own, the tab is in state 1, or an overlay or popup is active. Key code -2020 runs it
     * directly only when it is the host's menu command or the sub-tab's back command.
     */
    public BrowserCommand leftCommand = null;

    /**
     * Right soft-key counterpart of leftCommand, returned by getRightCommand under the same
     * conditions.
     */
    public BrowserCommand rightCommand = null;

    public BrowserCommand middleCommand = null;

    /**
     * Back command of a page opened in this tab (set by FileBrowser's preview).
     */
    public BrowserCommand backCommand = null;

    /**
     * Pages of this tab in display order.
     */
    public Vector items;

    /**
     * Pages parked under a key until they are taken back.
     */
    private Hashtable pendingItems = new Hashtable<>();

    /**
     * Index of the focused page within {@link #items}.
     */
    public int focusIndex = -1;

    public Loader menuHandler = null;

    /**
     * Running loader; cancelled when the tab returns to state 0.
     */
    public Loader loader = null;

    /**
     * Lifecycle state (1 and 3 show the status band).
     */
    public byte state = 0;

    /**
     * Modal nesting depth (0 = root tab).
     */
    public byte modalDepth = 0;

    /**
     * Loader label drawn by drawTitle while a loader runs; setState clears it when this tab, as
     * the host's current page, enters state 0 or 3.
     */
    public String titleText = null;

    /**
     * Passed to the status band as its progress value in drawChrome; setState resets it to 0 when
     * the current tab enters state 1.
     */
    public int titleLevel = 0;

    /**
     * When set, the sub-tab receives every key the tab bar does not consume and every soft command
     * routed by executeCommand; setSubTab copies its initialState into the tab's state.
     */
    public BaseScreen subTab = null;

    public Object extraData = null;

    public byte[] extraBytes = null;

    public static Object monitor = new Object();

    /**
     * 1 while a fling keeps scrolling the focused page.
     */
    public static int mode = 0;

    /**
     * Set while the page content is being painted.
     */
    public boolean dirty = false;

    /**
     * Passed to LayoutNode.findFieldOffset to read a record's data index.
     */
    public static final byte[] tagBytes = {2};

    /**
     * Menu used whenever the current page has no screen or an overlay or popup is active;
     * setDefaultMenu writes it under those conditions and showPending presents it.
     */
    private ListMenu defaultMenu = null;

    /**
     * Context or tab-bar menu opened by showMenuAt; paintOverlay draws it while its dirty flag is
     * set, and closeAll closes it before the current menu.
     */
    public ListMenu dialogMenu = null;

    /**
     * Width used to centre a context menu when openMenuAt gets (-1, -1): with a 240-pixel canvas
     * the menu x is (240 - 100) >> 1 = 70.
     */
    private static int dialogWidth = 100;

    /**
     * Set by a pointer press outside every open menu so that handleMenuItems closes the menu only
     * on the matching release.
     */
    private boolean cancelPending = false;

    /**
     * True until the first menu hint has been shown.
     */
    private boolean rememberPage = true;

    /**
     * Title-bar width captured from the tab width by saveLayout and passed to drawTitleBar.
     */
    private short savedX;

    /**
     * Title-bar height captured by saveLayout; layoutPanels takes it off the viewport and
     * drawChrome uses it as a status-band offset.
     */
    private short savedY;

    /**
     * 0 when the title bar is drawn by this tab.
     */
    private byte barMode = 2;

    /**
     * Position and size of the tab bar.
     */
    public short contentY;
    /**
     * Width and height of the tab bar; focusItem sets them to the tab width and barBase when a
     * page with a tab bar gains focus.
     */
    public short barWidth;
    public short barHeight;

    /**
     * Static tab-bar height shared by all tabs and copied into barHeight on focus.
     */
    public static byte barBase;

    /**
     * 0 when the tab bar is shown.
     */
    public byte barState = 2;

    /**
     * Page viewport.
     */
    public short viewY;
    public short viewWidth;
    public short viewHeight;

    /**
     * Optional box that layoutPanels pins to the bottom of the viewport and paintItems draws over
     * the page.
     */
    public BaseBox box;

    /**
     * Area of the tab on screen.
     */
    public short originX;
    public short originY;
    public short width;
    public short height;

    /**
     * Root tab: depth 0, the host's menu command on the left soft key and no right command.
     */
    public BrowserTab(BrowserScreen browser) {
        this(browser, (byte) 0, browser.menuCommand, null);
    }

    /**
     * host is set first because setSubTab calls setState, which asks host for its current page.
     * The tab spans the canvas below the host's scroll offset: canvas 240x320 with offset 20 gives
     * originY 20 and height 300. layoutPanels runs last because it needs width and height.
     */
    public BrowserTab(BrowserScreen browser, byte depth, BrowserCommand left, BrowserCommand right) {
        host = browser;
        modalDepth = depth;
        items = new Vector<>();
        originX = 0;
        int topPx = browser.getScrollOffset();
        width = (short) browser.canvasWidth;
        originY = (short) topPx;
        height = (short) (browser.canvasHeight - topPx);
        setSubTab(browser.dataSource);
        leftCommand = left;
        rightCommand = right;
        middleCommand = null;
        layoutPanels();
    }

    /**
     * Parks a page under a key; older entries are discarded when more than
     * one is already parked.
     */
    public final void putPending(FormView entry, String key) {
        // Two parked pages are both discarded through discardPending before the new one goes in,
        // so the table never holds more than two. Reusing a key replaces the old page without
        // calling discardPending on it.
        if (pendingItems.size() > 1) {
            clearPendingItems();
        }
        pendingItems.put(key, entry);
    }

    /**
     * Removes and returns the page parked under the key.
     */
    public final FormView takePending(String name) {
        // A null or empty key, or a key with nothing parked, returns null and leaves the table
        // unchanged.
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        FormView record;
        if ((record = (FormView) pendingItems.get(name)) != null) {
            pendingItems.remove(name);
        }
        return record;
    }

    /**
     * Going through setState means a null sub-tab moves the tab to state 0, which also cancels any
     * running loader.
     */
    public final void setSubTab(BaseScreen screen) {
        subTab = screen;
        setState(subTab == null ? 0 : subTab.initialState);
    }

    public final BrowserCommand getLeftCommand() {
        FormView focus;
        // The page's screen commands take precedence only while the tab is not in state 1 and no
        // overlay or popup is shown; otherwise the tab's own commands are returned.
        if ((focus = getCurrentItem()) != null && focus.hasScreen() && !isFocusedState() && !BrowserScreen.isOverlayMode()
                && !host.isPopupActive()) {
            return focus.screen.leftCommand;
        }
        return leftCommand;
    }

    public final BrowserCommand getRightCommand() {
        FormView focus;
        if ((focus = getCurrentItem()) != null && focus.hasScreen() && !isFocusedState() && !BrowserScreen.isOverlayMode()
                && !host.isPopupActive()) {
            return focus.screen.rightCommand;
        }
        return rightCommand;
    }

    public final void setTitle(String label, int level) {
        titleLevel = level;
        titleText = label;
    }

    public final void setState(int value) {
        // Setting the same state again returns at once, so it neither refreshes the UI nor cancels
        // the loader.
        if (state == value) {
            return;
        }
        state = (byte) value;
        // UI changes apply only when this tab is the host's current page; the loader cancel below
        // runs for state 0 on any tab.
        if (host.currentPage() == this) {
            switch (value) {
                case 0:
                case 3:
                    titleText = null;
                    host.refreshUi();
                    break;
                case 1:
                    titleLevel = 0;
                    if (!BrowserScreen.isTitleHidden()) {
                        host.refreshUi();
                    }
                    break;
                default:
                    break;
            }
        }
        if (loader != null && value == 0) {
            loader.cancel();
            loader = null;
        }
    }

    /**
     * Forgets the current page's saved scroll position, then goes to state 0, which cancels the
     * loader; the stop command lands here.
     */
    public final void resetFocus() {
        clearRemembered(getCurrentItem());
        setState(0);
    }

    /**
     * An open menu always yields false; true only on a touch platform for a plain page (no screen)
     * in a non-modal root tab without full screen, overlay or popup. presentMenu and showMenuAt
     * keep their soft keys when this is true.
     */
    public final boolean canGoBack() {
        ListMenu menu;
        if ((menu = currentMenu()) != null && menu.dirty) {
            return false;
        }
        FormView item = getCurrentItem();
        if (Platform.isTouch() && item != null && !item.hasScreen() && !isModalNow() && !BrowserScreen.isFullScreen()
                && modalDepth == 0 && !BrowserScreen.isOverlayMode() && !host.isPopupActive()) {
            return true;
        }
        return false;
    }

    public final void setScroller(Loader next) {
        // The old loader is cancelled only when a different loader replaces it; passing the
        // running loader again keeps it alive, and passing null cancels it and leaves none.
        if (loader != null && next != loader) {
            loader.cancel();
        }
        loader = null;
        loader = next;
    }

    /**
     * Negative, too large or post-release indices yield null instead of throwing, so callers may
     * pass -1 from findNextFocusable.
     */
    private FormView itemAt(int i) {
        if (i >= 0 && items != null && i < items.size()) {
            return (FormView) items.elementAt(i);
        }
        return null;
    }

    public final void setItemAt(int i, FormView entry) {
        items.setElementAt(entry, i);
        // Replacing the focused slot re-runs focusItem so the tab bar and view size follow the new
        // page; ownerTab is assigned after that call.
        if (i == focusIndex) {
            focusItem(focusIndex);
        }
        entry.ownerTab = this;
    }

    public final void clearPendingItems() {
        // The null check lets this run after release has dropped the table; every parked page gets
        // discardPending before the clear.
        if (pendingItems != null && !pendingItems.isEmpty()) {
            Enumeration entries = pendingItems.elements();
            while (entries.hasMoreElements()) {
                ((FormView) entries.nextElement()).discardPending();
            }
            pendingItems.clear();
        }
    }

    /**
     * Walks every page from index 0 with the given kind, asking the platform after each step
     * whether to go on; returns true when the platform stopped the walk.
     */
    public final boolean processAllItems(int key, int kind) {
        return processItems(key, kind, 0, -1, false);
    }

    /**
     * Kind 1 is walked step by step through steps 1 to 4, so each page is suspended and then
     * paused; no page is removed here.
     */
    public final void removeAllItemsAbove() {
        processItems(-1, 1, 0, -1, true);
    }

    /**
     * Kind 8 over the whole list disposes and removes every page except the focused one, after
     * which the survivor is refocused at index 0.
     */
    public final void removeAllItemsBelow() {
        processItems(-1, 8, 0, -1, true);
    }

    /**
     * findNextFocusable returns -1 when no neighbour qualifies, and focusItem ignores -1, so the
     * focus stays where it was.
     */
    public final void focusPrevious() {
        focusItem(findNextFocusable(-1));
    }

    public final void focusNext() {
        focusItem(findNextFocusable(1));
    }

    public final void focusItem(int idx) {
        // An index outside the list does nothing, including -1.
        if (items != null && idx >= 0 && idx <= items.size() - 1) {
            focusIndex = idx;
            FormView item;
            // Pages with tabs show the tab bar, the others hide it.
            if ((item = getCurrentItem()).showsTabBar()) {
                if (setFlag(0)) {
                    barWidth = width;
                    barHeight = barBase;
                    host.relayout();
                }
            } else if (setFlag(2)) {
                host.relayout();
            }
            item.onFocus();
            // The page adopts the tab's viewport size only when it differs, so an unchanged page
            // is not relaid out.
            if (item.viewWidth != viewWidth || item.viewHeight != viewHeight) {
                item.setViewWidth(viewWidth);
                item.setViewHeight(viewHeight);
            }
            // More than two pages wakes the image loader thread; repaint flags 112 are then
            // requested.
            if (items.size() > 2) {
                ImageLoadThread.wake();
            }
            host.requestRepaint(112);
        }
    }

    private int findNextFocusable(int dir) {
        // Only the one index from StringUtil.nextIndex is checked. If that page is skipped, the result
        // is -1 and no further page is tried.
        int next = StringUtil.nextIndex(items, focusIndex, dir, false);
        // hasPreviousItem and hasNextItem use this too, so the back and forward menu entries
        // follow the same one-step rule.
        FormView item;
        if ((item = itemAt(next)) != null && !item.isSkipped()) {
            return next;
        }
        return -1;
    }

    public final void removeAllItems() {
        // focusIndex is not reset here, so getFocusedItem returns null until a page is focused
        // again.
        int count = items.size();
        for (int i = 0; i < count; i++) {
            FormView item;
            if ((item = (FormView) items.elementAt(i)) != null) {
                item.destroy();
            }
        }
        items.removeAllElements();
    }

    /**
     * Compares by identity and returns the first match, or -1 when the page is not in this tab.
     */
    public final int indexOfItem(FormView target) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (itemAt(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops the loader and drops every reference held by the tab.
     */
    public final void release() {
        // Yielding after the cancel gives the loader's thread a turn before the references it may
        // touch are dropped.
        if (loader != null) {
            loader.cancel();
            Thread.yield();
        }
        loader = null;
        menuHandler = null;
        // Pages and parked pages are destroyed before items and pendingItems are nulled below;
        // state 2 marks the tab as released.
        removeAllItems();
        clearPendingItems();
        host = null;
        defaultMenu = null;
        dialogMenu = null;
        leftCommand = null;
        rightCommand = null;
        middleCommand = null;
        backCommand = null;
        box = null;
        items = null;
        pendingItems = null;
        titleText = null;
        state = 2;
        extraData = null;
        extraBytes = null;
        Platform.gc();
    }

    public final FormView getFocusedItem() {
        FormView target = null;
        // Any exception from the lookup is swallowed, so an invalid focusIndex just yields null.
        try {
            target = itemAt(focusIndex);
        } catch (Exception e) {
        }
        return target;
    }

    /**
     * Returns the focused page, or the selected sub-page when the focused
     * page holds tabs.
     */
    public final FormView getCurrentItem() {
        FormView focus;
        // Tab entries are Object[] with the key at 0, the icon at 1 and the sub-page at 2. Only
        // layoutFlags value 1 switches to the sub-page.
        if ((focus = getFocusedItem()) != null && focus.tabs != null && !focus.tabs.isEmpty() && focus.layoutFlags == 1) {
            byte selected;
            // An out-of-range selection falls back to the first tab: selectedTab 7 with three tabs
            // returns tab 0.
            if ((selected = focus.selectedTab) < 0 || selected >= focus.tabs.size()) {
                selected = 0;
            }
            return (FormView) ((Object[]) focus.tabs.elementAt(selected))[2];
        }
        return focus;
    }

    /**
     * States 1 and 3 count as busy; many menu checks and canRunAction disable commands while this
     * is true.
     */
    public final boolean isActiveState() {
        if (state != 1 && state != 3) {
            return false;
        }
        return true;
    }

    /**
     * State 1 alone hides the page screen's soft commands in getLeftCommand and getRightCommand.
     */
    private boolean isFocusedState() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    public final boolean hasScroller() {
        if (loader != null && loader.isRunning()) {
            return true;
        }
        return false;
    }

    /**
     * True while a fling runs or the current page still moves toward its scroll target.
     */
    public final boolean isScrolling() {
        // mode is static, so a fling started on any tab makes every tab report scrolling.
        if (mode == 1) {
            return true;
        }
        FormView item;
        if ((item = getCurrentItem()) != null && (item.scrollY != item.targetY || item.scrollX != item.targetX)) {
            return true;
        }
        return false;
    }

    /**
     * True unless the tab bar of the focused page holds the focus.
     */
    public final boolean isFocused() {
        FormView focus;
        if ((focus = getFocusedItem()) != null && focus.showsTabBar() && focus.tabBarFocus == 1) {
            return false;
        }
        return true;
    }

    /**
     * Moves the focus from the tab bar back to the page, as DOWN on the bar does.
     */
    public final void requestFocus() {
        FormView focus;
        // Repaint flag 32 is the one paintItems checks before drawing the tab bar.
        if ((focus = getFocusedItem()) != null && focus.tabBarFocus == 1) {
            focus.tabBarFocus = 0;
            host.requestRepaint(32);
        }
    }

    /**
     * A fresh flags array means the tab bar's result bits are discarded after the key is handled.
     */
    public final void dispatchKey(int key) {
        handleKey(key, 0, new int[]{0});
    }

    /**
     * Routes a key to the tab bar, the sub-tab, the page's screen or the
     * page itself.
     */
    public final void handleKey(int key, int keyState, int[] flags) {
        FormView focus;
        // flags is a one-element in-out array shared by both tab-bar passes; applyCommandEffects
        // sets bit 4 when it consumes the key and uses bits 1 and 2 to pass state to its second
        // pass.
        if ((focus = getCurrentItem()) != null && focus.showsTabBar()) {
            applyCommandEffects(key, keyState, flags);
        }
        // A key consumed by the tab bar goes nowhere else. Otherwise the sub-tab, when present,
        // takes it and nothing further runs.
        if (!StringUtil.hasFlag(flags[0], 4)) {
            if (subTab != null) {
                subTab.handleKey(key, keyState, flags);
                return;
            }
            if (focus != null && focus.hasScreen()) {
                focus.screen.handleKey(key, keyState, flags);
            } else {
                dispatchCommand(key, keyState, flags);
            }
            // The tab bar gets a second pass only when the page's handler itself set bit 4.
            if (StringUtil.hasFlag(flags[0], 4) && focus.showsTabBar()) {
                applyCommandEffects(key, keyState, flags);
            }
        }
    }

    /**
     * Moves focus or scrolls the current page for a key.
     */
    public final void dispatchCommand(int key, int keyState, int[] flags) {
        // mapKeyToCommand runs first for every key, even ones handled below, so action codes reach
        // the host before any focus or scroll change.
        FormView item = getCurrentItem();
        mapKeyToCommand(key, keyState, item);
        // Besides directional, soft and fire keys, code 8 and -2035 enter the switch; code 8 has
        // no case and only clears flags[0].
        if (item != null && (KeyClass.isDirectional(key) || key == 8 || KeyClass.isSoftKey(key) || key == -2035)) {
            boolean zoomed = item.isZoomed();
            boolean grid = item.isGridMode();
            int repaint = 0;
            short oldTargetX = item.targetX;
            int oldTargetY = item.targetY;
            switch (key) {
                case -2035:
                    // While the input bar is shown, -2035 only hides it.
                    if (host.inputBar.isShown() && key == -2035) {
                        host.inputBar.setShown(false);
                        break;
                    }
                    // key is -2035 here, so this reduces to a scrollable or zoomed page, which
                    // adjustScroll handles; other pages run activate and use its repaint flags.
                    if (item.isScrollable() && key == -2035 || item.isZoomed()) {
                        adjustScroll(item);
                        repaint = 2359418;
                        break;
                    }
                    repaint = item.activate();
                    break;
                case -2034:
                case KeyClass.RIGHT: {
                    if (zoomed) {
                        if (key == KeyClass.RIGHT) {
                            // A zoomed page pans sideways by 1/16 of the view width for the right and
                            // left keys, and by 1/4 for the -2034 and -2033 codes, before scaling.
                            // Example: viewWidth 240 gives 15 or 60.
                            repaint = item.scrollZoomed(keyState, key, item.scaleX(item.viewWidth >>> 4), 0, flags);
                            break;
                        }
                        repaint = item.scrollZoomed(keyState, key, item.scaleX(item.viewWidth >>> 2), 0, flags);
                        break;
                    }
                    // In grid mode -2034 moves focus with moveFocus(1, 0) when the content is
                    // wider than the view and with moveFocus(0, 1) otherwise; the plain RIGHT key
                    // goes to handleGridKey.
                    if (grid) {
                        if (key == -2034) {
                            if (item.contentWidth > item.viewWidth) {
                                repaint = item.moveFocus(1, 0) ? 112 : 0;
                                break;
                            }
                            repaint = item.moveFocus(0, 1) ? 112 : 0;
                            break;
                        }
                        repaint = item.handleGridKey(key, keyState, flags);
                        break;
                    }
                    // Outside grid mode the page first tries to move focus; scrollStep gets true
                    // only when focus could not move, and its flags are OR-ed with 112.
                    boolean moved;
                    if (moved = item.moveFocus(0, 1)) {
                        repaint = 112;
                    }
                    repaint |= item.scrollStep(!moved, 1);
                    break;
                }
                case -2033:
                case KeyClass.LEFT: {
                    if (zoomed) {
                        if (key == KeyClass.LEFT) {
                            repaint = item.scrollZoomed(keyState, key, -item.scaleX(item.viewWidth >>> 4), 0, flags);
                            break;
                        }
                        repaint = item.scrollZoomed(keyState, key, -item.scaleX(item.viewWidth >>> 2), 0, flags);
                        break;
                    }
                    if (grid) {
                        if (key == -2033) {
                            if (item.contentWidth > item.viewWidth) {
                                repaint = item.moveFocus(-1, 0) ? 112 : 0;
                                break;
                            }
                            repaint = item.moveFocus(0, -1) ? 112 : 0;
                            break;
                        }
                        repaint = item.handleGridKey(key, keyState, flags);
                        break;
                    }
                    boolean moved;
                    if (moved = item.moveFocus(0, -1)) {
                        repaint = 112;
                    }
                    repaint |= item.scrollStep(!moved, -1);
                    break;
                }
                case -2032:
                case KeyClass.DOWN:
                    // A zoomed page scrolls DOWN by 1/16 of the view height before scaling
                    // (viewHeight 320 gives 20), while -2032 steps the zoom instead.
                    if (zoomed) {
                        if (key == KeyClass.DOWN) {
                            repaint = item.scrollZoomed(keyState, key, 0, item.scaleY(item.viewHeight >>> 4), flags);
                            break;
                        }
                        repaint = item.zoomStep(1) ? 112 : 0;
                        break;
                    }
                    if (grid) {
                        if (key == -2032) {
                            repaint = item.moveFocus(0, 1) ? 112 : 0;
                            break;
                        }
                        repaint = item.handleGridKey(key, keyState, flags);
                        break;
                    }
                    repaint = item.scrollPage(1, keyState, flags);
                    break;
                case -2031:
                case KeyClass.UP:
                    if (zoomed) {
                        if (key == KeyClass.UP) {
                            repaint = item.scrollZoomed(keyState, key, 0, -item.scaleY(item.viewHeight >>> 4), flags);
                            break;
                        }
                        repaint = item.zoomStep(-1) ? 112 : 0;
                        break;
                    }
                    if (grid) {
                        if (key == -2031) {
                            repaint = item.moveFocus(0, -1) ? 112 : 0;
                            break;
                        }
                        repaint = item.handleGridKey(key, keyState, flags);
                        break;
                    }
                    repaint = item.scrollPage(-1, keyState, flags);
                    break;
                case KeyClass.FIRE:
                    // keyState 0 is the press and 2 the release; other states do nothing.
                    switch (keyState) {
                        case 0: {
                            CursorMarker marker = CursorMarker.getInstance();
                            // The cursor marker goes to the grid cursor, or to the centre of the
                            // first focus rectangle: rect {40, 100, 60, 20} puts it at the screen
                            // position of (40, 100) plus (30, 10).
                            if (item.isGridMode()) {
                                int[] pos = host.toScreen(item, item.cursorX, item.cursorY);
                                marker.x = (short) pos[0];
                                marker.y = (short) pos[1];
                            } else {
                                Vector rects;
                                if ((rects = item.getFocusRects()) != null && rects.size() > 0) {
                                    int[] rect = (int[]) ((Object[]) rects.elementAt(0))[1];
                                    int[] pos = host.toScreen(item, rect[0], rect[1]);
                                    marker.x = (short) (pos[0] + rect[2] / 2);
                                    marker.y = (short) (pos[1] + rect[3] / 2);
                                }
                            }
                            CursorMarker.getInstance().show(item, 0);
                            break;
                        }
                        case 2:
                            if (!BrowserScreen.isTouching) {
                                int result;
                                // key is FIRE in this branch, so only a zoomed page takes
                                // adjustScroll; any other page activates only when FIRE equals the
                                // screen's configured fire key code.
                                if (item.isScrollable() && key == -2035 || item.isZoomed()) {
                                    adjustScroll(item);
                                    result = 2359418;
                                } else {
                                    if (key != BrowserScreen.fireKeyCode) {
                                        break;
                                    }
                                    result = item.activate();
                                }
                                repaint = result;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // Soft keys and code 8 have no case, so they end with flags cleared.
                    flags[0] = 0;
                    break;
            }
            // A moved scroll target invalidates the saved position so restorePos will not jump
            // back to it.
            if (oldTargetX != item.targetX || oldTargetY != item.targetY) {
                clearRemembered(item);
            }
            byte[] record;
            // Hovering a record of type 60 adds 0x70 to the repaint flags.
            if ((record = FormView.tokenAt(item.hoverNode, item.hoverIndex)) != null && record[0] == 60) {
                repaint |= 0x70;
            }
            BrowserScreen.getInstance().requestRepaint(repaint);
        }
        // These flags are set and the repaint flushed whether or not the key was handled above.
        BrowserScreen.cursorMoved = true;
        BrowserScreen.needsRedraw = true;
        BrowserScreen.getInstance().flushRepaint();
    }

    /**
     * Translates a key code into a screen action.
     */
    public final void mapKeyToCommand(int key, int keyState, FormView item) {
        byte command;
        // Most codes map to a fixed action byte sent to host.executeAction at the end; cases that
        // return either perform their own effect or drop the key. Gated cases consult
        // canRunAction, with true checking the focused page instead of the selected sub-page.
        switch (key) {
            case -2036:
                command = 23;
                break;
            case -2030:
                command = -13;
                break;
            case -2029:
                command = -12;
                break;
            case -2028:
                if (item.screen instanceof BookmarkManager) {
                    ((BookmarkManager) item.screen).setMode((byte) 8);
                    return;
                }
                command = 31;
                break;
            case -2027:
                if (canRunAction(false)) {
                    command = 62;
                    break;
                }
                return;
            case -2026:
                if (canRunAction(false)) {
                    host.executeAction((byte) 61);
                    host.requestRepaint();
                    return;
                }
                return;
            case -2025:
                command = 120;
                break;
            case -2024:
                command = 53;
                break;
            case -2023:
                command = 45;
                break;
            case -2022:
                command = 99;
                break;
            case -2021:
                command = 33;
                break;
            case -2020:
                // -2020 runs the left command only when it is the host's menu command or the
                // sub-tab's back command; any other left command makes the key a no-op.
                if (leftCommand != host.menuCommand && (subTab == null || leftCommand != subTab.backCommand)) {
                    return;
                }
                executeCommand(leftCommand);
                return;
            case -2019:
                command = -100;
                break;
            case -2018:
                command = 124;
                break;
            case -2017:
                command = 123;
                break;
            case -2016:
                command = 122;
                break;
            case -2015:
                if (canRunAction(false)) {
                    command = 89;
                    break;
                }
                return;
            case -2014:
                if (canRunAction(false)) {
                    command = 44;
                    break;
                }
                return;
            case -2013:
                command = 5;
                break;
            case -2012:
                if (canRunAction(false)) {
                    command = 13;
                    break;
                }
                return;
            case -2011:
                // Switching tabs (action 24) needs at least two tabs on the host; CLEAR follows
                // the same rule.
                if (BrowserScreen.getInstance().tabs.size() < 2) {
                    return;
                }
                command = 24;
                break;
            case -2010:
                // Action 21 is available only in a root tab (modalDepth 0).
                if (modalDepth <= 0) {
                    command = 21;
                    break;
                }
                return;
            case -2009:
                command = 22;
                break;
            case -2008:
                if (canRunAction(false)) {
                    command = 4;
                    break;
                }
                return;
            case -2007:
                command = 28;
                break;
            case -2006:
                command = 2;
                break;
            case -2005:
                if (canRunAction(true)) {
                    command = 12;
                    break;
                }
                return;
            case -2004:
                if (canRunAction(true)) {
                    command = 11;
                    break;
                }
                return;
            case -2003:
                command = 102;
                break;
            case -2002:
                if (canRunAction(false)) {
                    command = 14;
                    break;
                }
                return;
            case -2001:
                // Closing the page needs a root tab, a page that is not loading and no modal
                // dialog.
                if (modalDepth <= 0 && !item.isLoading() && !BrowserScreen.isModalDialog()) {
                    removeCurrentPage();
                    return;
                }
                return;
            case -11:
                // -11 becomes action 12 only on release while soft command 3 is the host's go
                // command.
                if (host.getSoftCommand(3) == host.goCommand && keyState == 2) {
                    command = 12;
                    break;
                }
                return;
            case KeyClass.CLEAR:
                if (BrowserScreen.getInstance().tabs.size() < 2) {
                    return;
                }
                command = 24;
                break;
            case KeyClass.SOFT_RIGHT:
                executeCommand(host.getSoftCommand(3));
                return;
            case KeyClass.SOFT_LEFT:
                executeCommand(host.getSoftCommand(1));
                return;
            case KeyClass.FIRE:
                // The fire key runs soft command 2 only on release.
                if (keyState != 2) {
                    return;
                }
                executeCommand(host.getSoftCommand(2));
                return;
            default:
                return;
        }
        // Reached only through a break, so command always holds a value here.
        host.executeAction(command);
    }

    private void executeCommand(BrowserCommand cmd) {
        // A null command, such as an empty soft-key slot, is ignored.
        if (cmd == null) {
            return;
        }
        FormView item = getCurrentItem();
        // First match wins: modal dialog, this tab's sub-tab, the parent tab's sub-tab, the page's
        // screen, then the tab itself.
        if (BrowserScreen.isModalDialog()) {
            host.handleCommand(cmd);
            return;
        }
        if (subTab != null) {
            subTab.handleCommand(cmd);
            return;
        }
        if (parentTab != null && parentTab.subTab != null) {
            parentTab.subTab.handleCommand(cmd);
            return;
        }
        if (item != null && item.hasScreen()) {
            item.screen.handleCommand(cmd);
            return;
        }
        handleCommandEvent(cmd);
    }

    /**
     * Performs the action bound to a soft-key command.
     */
    public final void handleCommandEvent(BrowserCommand cmd) {
        ListMenu menu = currentMenu();
        // PredictiveTextInput gets the command first. When it returns true, nothing below runs except
        // the repaint at the end.
        if (!PredictiveTextInput.getInstance().onCommand(cmd)) {
            // In a non-touch root tab without overlay or popup the menu command opens the host's
            // menu bar; otherwise the current menu is presented in place.
            if (menu != null && cmd == host.menuCommand) {
                if (modalDepth == 0 && !BrowserScreen.isOverlayMode() && !Platform.isTouch() && !host.isPopupActive()) {
                    host.openMenuBar(0);
                } else {
                    presentMenu(menu);
                }
            } else if (cmd == host.menuSelectCommand) {
                // The page indicator is activated on its current entry only when its mode is 0.
                if (host.pageIndicator.mode == 0) {
                    host.pageIndicator.activate(host.pageIndicator.current);
                }
            } else if (cmd == host.optionsMenuCommand) {
                presentMenu(menu);
            } else if (cmd == host.menuCancelCommand) {
                host.openMenuBar(2);
            } else if (cmd == host.moreMenuCommand) {
                presentMenu(menu);
            } else if (cmd == host.backCommand) {
                host.dismissPopup();
            } else if (cmd == host.stopCommand) {
                resetFocus();
            } else if (cmd == host.pickerOkCommand) {
                handlePickerSelection(getCurrentItem());
            } else if (cmd == host.propertiesCommand) {
                host.openPanel((byte) 100, (byte) -128, getCurrentItem());
            } else if (cmd == host.closeCommand) {
                host.dismissPopup();
            } else if (cmd == host.nextTabCommand) {
                stepSubItem(getFocusedItem(), 1);
            } else if (cmd == TextEditor.getInstance().closeCommand) {
                host.openPanel((byte) -126, (byte) 8, null);
            } else if (cmd == host.refreshCommand) {
                refreshPage();
            } else if (cmd == host.bindKeyCommand) {
                // bindKey results -2 and -1 show strings 261 and 262, 0 dismisses the popup, and
                // any other value does nothing; unbind uses the same mapping.
                switch (ShortcutKeys.getInstance().bindKey(getCurrentItem(), 0)) {
                    case -2:
                        host.showMessage(Strings.get(261));
                        break;
                    case -1:
                        host.showMessage(Strings.get(262));
                        break;
                    case 0:
                        host.dismissPopup();
                        break;
                    default:
                        break;
                }
            } else if (cmd == host.unbindKeyCommand) {
                switch (ShortcutKeys.getInstance().bindKey(getCurrentItem(), 1)) {
                    case -2:
                        host.showMessage(Strings.get(261));
                        break;
                    case -1:
                        host.showMessage(Strings.get(262));
                        break;
                    case 0:
                        host.dismissPopup();
                        break;
                    default:
                        break;
                }
            } else if (cmd == host.tabListCommand) {
                host.executeAction((byte) 24);
            } else if (cmd == host.clearDataCommand) {
                // Each checked option marks one kind of stored data for removal.
                String[][] options = getCurrentItem().handler.getControlValues();
                // options[0] holds control names and options[1] their values: a non-empty value
                // sets the flag and an empty one clears it, so "" for ext:cookies makes
                // clearFlags[4] false. Names not listed leave their flag unchanged.
                for (int i = 0; i < options[0].length; i++) {
                    if ("ext:page_cache".equals(options[0][i])) {
                        Resources.clearFlags[0] = !options[1][i].equals("");
                    } else if ("ext:input_history".equals(options[0][i])) {
                        Resources.clearFlags[1] = !options[1][i].equals("");
                    } else if ("ext:access_history".equals(options[0][i])) {
                        Resources.clearFlags[2] = !options[1][i].equals("");
                    } else if ("ext:access_flow_rate".equals(options[0][i])) {
                        Resources.clearFlags[3] = !options[1][i].equals("");
                    } else if ("ext:cookies".equals(options[0][i])) {
                        Resources.clearFlags[4] = !options[1][i].equals("");
                    } else if ("ext:form_password".equals(options[0][i])) {
                        Resources.clearFlags[5] = !options[1][i].equals("");
                    } else if ("ext:clipboard_data".equals(options[0][i])) {
                        Resources.clearFlags[6] = !options[1][i].equals("");
                    } else if ("ext:my_nav_data".equals(options[0][i])) {
                        Resources.clearFlags[7] = !options[1][i].equals("");
                    } else if ("ext:system_data".equals(options[0][i])) {
                        Resources.clearFlags[8] = !options[1][i].equals("");
                    }
                }
                BrowserScreen.getInstance().applyClearData(Resources.clearFlags);
                host.dismissPopup();
            } else if (cmd == host.doneCommand) {
                host.dismissPopup();
            } else if (cmd == host.inputBarCommand) {
                host.inputBar.toggle();
            } else if (cmd == host.switchCommand) {
                host.switchView();
            } else if (host.isPopupActive() && cmd == host.popup.confirmCommand) {
                host.popup.close(0);
            } else if (host.isPopupActive() && cmd == host.popup.cancelCommand) {
                host.popup.close(2);
            } else if (cmd.action != -1 && cmd.action != -128) {
                host.executeAction((byte) cmd.action);
            }
        }
        // The repaint runs even when PredictiveTextInput took the command.
        BrowserScreen.getInstance().requestRepaint();
    }

    public final void refreshPage() {
        FormView focus;
        // Only a page in its normal view re-clicks its focused element; the repaint happens either
        // way but only if this tab is current.
        if ((focus = getCurrentItem()).isNormalView()) {
            focus.clickFocused();
        }
        repaintHost();
    }

    /**
     * Removal of the page is left to host action 1.
     */
    public final void removeCurrentPage() {
        host.executeAction((byte) 1);
    }

    /**
     * Selects the next or previous tab of a page that holds tabs, following
     * the screen's tab order.
     */
    public final void stepSubItem(FormView ref, int dir) {
        // A null ref uses the focused page, which must hold tabs.
        FormView target = ref == null ? getFocusedItem() : ref;
        byte next = 0;
        int count = host.tabOrder.length;
        int size = target.tabs.size();
        int i = 0;
        // Finds the position of selectedTab in the host's tabOrder, then moves dir positions with
        // wrap-around. If that neighbour's tab index is past the last tab, the pick jumps back
        // (size - 1) positions instead: with three tabs and dir 1, tabOrder[i - 2]. An unmatched
        // selection leaves next at 0.
        while (i < count) {
            if (host.tabOrder[i] != target.selectedTab) {
                i++;
                continue;
            }
            if ((next = host.tabOrder[(i + dir + count) % count]) > size - 1) {
                next = host.tabOrder[i - dir * (size - 1)];
            }
            break;
        }
        selectSubItem(target, next);
        repaintHost();
    }

    public final void selectSubItem(FormView ref, int index) {
        // After setSubItem, getCurrentItem returns the newly selected sub-page (when the holder
        // uses layoutFlags 1), so its first link is the one loaded before relayout.
        setSubItem(ref, index);
        openFirstLink(getCurrentItem());
        host.relayout();
        host.refreshUi();
    }

    /**
     * Sets the selected tab and keeps it within the five visible slots.
     */
    public final void setSubItem(FormView ref, int index) {
        if (ref != null && ref.tabs != null && index <= ref.tabs.size() - 1) {
            ref.selectedTab = (byte) index;
            byte first;
            // The visible window moves only when firstVisibleTab is set, the page supports tab
            // scrolling and it has more than five tabs; positions are looked up in tabOrder.
            if ((first = ref.firstVisibleTab) >= 0 && ref.hasTabScroll() && ref.tabs.size() > 5) {
                int count = host.tabOrder.length;
                int firstPos = -1;
                int selectedPos = -1;
                for (int i = 0; i < count; i++) {
                    if (host.tabOrder[i] == index) {
                        selectedPos = i;
                    }
                    if (host.tabOrder[i] == first) {
                        firstPos = i;
                    }
                    if (firstPos != -1 && selectedPos != -1) {
                        break;
                    }
                }
                // The selection is kept inside the five slots: selected at position 7 with the
                // first at 2 gives 7 - 4 = 3 > 2, so tabOrder[3] becomes first and the selection
                // lands in the fifth slot.
                if (selectedPos < firstPos) {
                    ref.firstVisibleTab = host.tabOrder[selectedPos];
                } else if (selectedPos - 4 > firstPos) {
                    ref.firstVisibleTab = host.tabOrder[selectedPos - 4];
                }
            }
            host.requestRepaint(32);
            // With the tab bar holding focus, the new sub-page loses any selected element.
            if (ref.tabBarFocus == 1) {
                FormView entry;
                (entry = (FormView) ((Object[]) ref.tabs.elementAt(ref.selectedTab))[2]).selNode = null;
                entry.selIndex = -1;
            }
        }
    }

    /**
     * Loads the first link of the page, if it has one.
     */
    public final boolean openFirstLink(FormView ref) {
        FormView target = ref == null ? getCurrentItem() : ref;
        BookmarkManager.openPicker(ref);
        if (target.links != null && target.links.size() != 0) {
            String link = (String) target.links.elementAt(0);
            // The load is attributed to the page's owner tab, or to the host's current page when
            // the page has none.
            BrowserTab from = ref.ownerTab == null ? host.currentPage() : ref.ownerTab;
            // The first link is prefixed: "a.html" is loaded as "t:slp:a.html".
            host.loadUrl(new StringBuffer().append("t:slp:").append(link).toString(), 0, 0, from);
            return true;
        }
        return false;
    }

    private boolean canRunAction(boolean focusMode) {
        boolean ok = true;
        FormView focus = focusMode ? getFocusedItem() : getCurrentItem();
        // Any of a modal tab, state 1 or 3, a loading page or a modal dialog makes the action
        // unavailable.
        if (modalDepth > 0 || isActiveState() || focus != null && focus.isLoading() || BrowserScreen.isModalDialog()) {
            ok = false;
        }
        return ok;
    }

    public final boolean canActivate() {
        return canRunAction(false);
    }

    /**
     * Record 52 runs host action 2 and record 61 action 5; any exception is swallowed and the
     * result is 0, so no repaint flags are returned.
     */
    private static int handleStatusByte(byte[] data) {
        try {
            if (data[0] == 52) {
                BrowserScreen.getInstance().executeAction((byte) 2);
            } else if (data[0] == 61) {
                BrowserScreen.getInstance().executeAction((byte) 5);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Replaces the current page's value with the string's characters.
     */
    public final void setInputText(String value) {
        getCurrentItem().setValue(value.toCharArray());
    }

    public final void paintMenu(Graphics2 g) {
        ListMenu menu;
        // A menu is painted only while its dirty flag marks it open; clip and graphics state are
        // restored afterwards.
        if ((menu = currentMenu()) != null && menu.dirty) {
            g.pushClip();
            g.save();
            g.setFont(BrowserScreen.defaultFont);
            menu.paint(g);
            g.restore();
            g.popClip();
        }
    }

    public final void paintOverlay(Graphics2 g) {
        if (dialogMenu != null && dialogMenu.dirty) {
            g.save();
            g.setFont(BrowserScreen.defaultFont);
            dialogMenu.paint(g);
            g.restore();
        }
    }

    public final void repaintHost() {
        // Does nothing after release or when another tab is current.
        if (host != null && host.currentPage() == this) {
            host.repaintNow(2359418);
        }
    }

    /**
     * Paints the title bar, the tab bar, the page and the status chrome.
     */
    public final boolean paintItems(Graphics2 g, int flags) {
        // Clipped to the tab area and translated so everything below draws in tab coordinates; the
        // outer translation is saved for the restore before the chrome.
        g.pushClip();
        g.clipRect(originX, originY, width, height);
        int transX = g.transX;
        int transY = g.transY;
        g.translate(originX, originY);
        // barMode becomes 0 only through saveLayout.
        if (barMode == 0) {
            drawTitleBar(g, savedX, savedY, getCurrentItem().getTitle());
        }
        FormView tabItem;
        // The tab bar is painted only when repaint flag 32 is set and the focused page (not its
        // sub-page) has a tab bar.
        if (StringUtil.hasFlag(flags, 32) && ((tabItem = getFocusedItem()) != null && tabItem.hasTabBar())) {
            g.save();
            g.pushClip();
            g.clipRect(0, contentY, barWidth, barHeight);
            int barTransX = g.transX;
            int barTransY = g.transY;
            g.translate(0, contentY);
            try {
                short top = 0;
                short barW = barWidth;
                short barH = barHeight;
                if (barW != 0 && barH != 0) {
                    // Build the tiled bar background once per height.
                    if (host.imageCache[9] == null || host.imageCache[9].getHeight() != barH) {
                        Image tile;
                        int stripWidth;
                        // The strip width is min(max(tileWidth, barW * 8), barW), which equals
                        // barW for any positive width: barW 240 gives max(tile, 1920) = 1920, then
                        // 240.
                        Image strip = Image.createImage(stripWidth = Math.min(Math.max((tile = Resources.image(11)).getWidth(), barW << 3),
                                barW), barH);
                        Graphics2 stripGraphics = new Graphics2(strip.getGraphics());
                        if (tile != null) {
                            int tileWidth = tile.getWidth();
                            Image scaled = StringUtil.scaleImage(tile, tileWidth, barH);
                            for (int x = 0; x < stripWidth; x += tileWidth) {
                                stripGraphics.drawImage(scaled, x, 0, 20);
                            }
                        }
                        host.imageCache[9] = strip;
                    }
                    // The cached strip is repeated across the bar, so a bar wider than the strip
                    // is still covered.
                    if (host.imageCache[9] != null) {
                        int stripWidth = host.imageCache[9].getWidth();
                        for (int x = 0; x < barW; x += stripWidth) {
                            g.drawImage(host.imageCache[9], x, top, 20);
                        }
                    }
                    // Five slots sit between 12-pixel margins and the middle slot takes the
                    // remainder: barW 240 gives innerWidth 216, cells of 43 and a middle of 44.
                    int iconTop = top + 2;
                    int innerWidth = barW - 24;
                    int innerHeight = barH - 3;
                    int cellWidth;
                    int middleWidth = (cellWidth = innerWidth / 5) + innerWidth % 5;
                    Image marker;
                    // Image 14 marks the selected tab while the bar holds focus and image 13
                    // otherwise; without a marker image nothing in the bar except the background
                    // and overlay is drawn.
                    if ((marker = Strings.getImage(tabItem.tabBarFocus == 1 ? 14 : 13)) != null) {
                        int markerWidth = marker.getWidth();
                        int markerHeight = marker.getHeight();
                        int tabCount = 0;
                        if (tabItem.tabs != null) {
                            tabCount = tabItem.tabs.size();
                            int cellX = 12;
                            // Slot contents start at firstVisibleTab and follow the sequence rule
                            // at the end of the loop.
                            int tabIndex = tabItem.firstVisibleTab;
                            for (int slot = 0; slot < 5; slot++) {
                                int slotWidth = 2 == slot ? middleWidth : cellWidth;
                                int markWidth = Math.min(markerWidth, slotWidth);
                                // The marker is centred in its slot: a 30-pixel marker in a
                                // 43-pixel slot starts 6 pixels in.
                                int markX = cellX + (slotWidth - markWidth >> 1);
                                if (tabItem.selectedTab == tabIndex) {
                                    int markY = top + barH - markerHeight - 1;
                                    g.pushClip();
                                    // With image tabs the marker is drawn twice, left-anchored
                                    // into the left half and right-anchored into the right half,
                                    // so its two ends frame the slot width.
                                    if (Platform.useImageTabs()) {
                                        g.clipRect(markX, top, markWidth >> 1, barH);
                                        g.drawImage(marker, markX, markY, 20);
                                        g.clipRect(markX + (markWidth >> 1), top, markWidth + 1 >> 1, barH);
                                        g.drawImage(marker, markX + markWidth - 1, markY, 24);
                                    } else {
                                        g.clipRect(markX, top + 1, markWidth, barH - 2);
                                        g.setColor(Resources.colors[tabItem.tabBarFocus == 1 ? 65 : 64]);
                                        g.fillRect(markX, top, markWidth, barH);
                                        g.setColor(Resources.colors[62]);
                                        g.drawLine(markX, top, markX, top + barH - 1);
                                        g.drawLine(markX + markWidth - 1, top, markX + markWidth - 1, top + barH - 1);
                                        g.setColor(Resources.colors[63]);
                                        g.drawLine(markX + 1, top, markX + 1, top + barH - 1);
                                        g.drawLine(markX + markWidth - 2, top, markX + markWidth - 2, top + barH - 1);
                                    }
                                    g.popClip();
                                }
                                // Slots past the last tab stay empty; a host tab icon registered
                                // under the tab's key replaces the entry's own icon.
                                if (tabIndex < tabCount) {
                                    Object[] entry;
                                    String key = (String) (entry = (Object[]) tabItem.tabs.elementAt(tabIndex))[0];
                                    Image icon;
                                    int iconHeight = (icon = (Image) (host.tabIcons != null && host.tabIcons.containsKey(key)
                                            ? host.tabIcons.get(key) : entry[1])) != null ? icon.getHeight() : 0;
                                    int iconWidth = icon != null ? icon.getWidth() : 0;
                                    int iconY = iconTop + (Math.max(innerHeight - iconHeight, 0) >> 1);
                                    int iconX = cellX + (Math.max(slotWidth - iconWidth, 0) >> 1);
                                    if (icon != null) {
                                        g.drawImage(icon, iconX, iconY, 20);
                                    }
                                }
                                cellX += 2 == slot ? middleWidth : cellWidth;
                                // Odd indices other than 1 step down by 2, 1 goes to 0 and even
                                // ones step up by 2: starting at 5 the slots show 5, 3, 1, 0, 2.
                                tabIndex = (tabIndex & 1) == 1 && tabIndex != 1 ? tabIndex - 2 : tabIndex == 1 ? 0 : tabIndex + 2;
                            }
                        }
                        // Arrows show that more than five tabs exist.
                        if (tabCount > 5) {
                            g.setColor(Resources.colors[66]);
                            int arrowY = top + (barH >> 1);
                            int arrowX = barW - 4;
                            g.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
                            g.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
                        }
                    }
                    // The theme mask and the host overlay cover the whole bar after the tabs.
                    g.drawMask(BrowserScreen.getInstance().getTheme(), 0, top, barW, barH, 20);
                    BrowserScreen.getInstance().paintOverlay(g, 0, top, barW, barH);
                }
            } catch (Exception e) {
            } finally {
                // Any exception ends tab-bar drawing early; the finally restores translation, clip
                // and state either way.
                g.setTranslate(barTransX, barTransY);
                g.popClip();
                g.restore();
            }
        }
        // dirty is true only while the page content is painted, which happens for flags 256, 2048
        // or 64.
        dirty = false;
        if (StringUtil.hasFlag(flags, 256) || StringUtil.hasFlag(flags, 2048) || StringUtil.hasFlag(flags, 64)) {
            dirty = true;
            // The current page, which may be a sub-page, is the one painted and flagged as
            // painting.
            FormView target;
            (target = getCurrentItem()).painting = true;
            try {
                g.pushClip();
                g.clipRect(0, viewY, viewWidth, viewHeight);
                int viewTransX = g.transX;
                int viewTransY = g.transY;
                g.translate(0, viewY);
                // The frame cache is used only in a non-modal tab on a supporting platform with
                // predictive input idle; the result is stored in the static flag that later steps
                // read.
                boolean useCache = BrowserScreen.useFrameCache = !isModalNow() && Platform.supportsFrameCache()
                        && !PredictiveTextInput.getInstance().isActive();
                // Zoom and scroll animation advance before the rectangles are collected, so the
                // rectangles use this frame's positions.
                stepTransition(target);
                updateScroll(target);
                collectRects(target, host.dirtyRects, flags);
                if (useCache) {
                    paintEntries(g, target, host.dirtyRects);
                } else {
                    // Leaving cache mode outside a modal tab drops cache slots 16 and 17, so
                    // paintEntries rebuilds them when caching resumes.
                    if (host.imageCache[16] != null && !isModalNow()) {
                        host.imageCache[16] = null;
                        host.imageCache[17] = null;
                    }
                    // Guide rectangles are added only for partial repaints, not for flags 64 or
                    // 2048.
                    if (!StringUtil.hasFlag(flags, 64) && !StringUtil.hasFlag(flags, 2048)) {
                        addGuideRects(target, host.dirtyRects);
                    }
                    target.paint(g, host.dirtyRects);
                }
                target.paintOverlays(g, flags);
                // Hints are painted on flag 64, or when the frame cache was used or addGuideRects
                // turned the flag on.
                if (StringUtil.hasFlag(flags, 64) || BrowserScreen.useFrameCache) {
                    target.paintHints(g);
                }
                if (box != null) {
                    box.paint(g);
                }
                g.setTranslate(viewTransX, viewTransY);
                g.popClip();
            } catch (Throwable e) {
            } finally {
                // Errors during page painting are swallowed, but the paint lock is released in
                // every case.
                BrowserScreen.getInstance().releasePaintLock();
                // Keep repainting while the page still moves toward its target.
                if ((target.scrollY != target.targetY || target.scrollX != target.targetX) && Resources.smoothScroll) {
                    host.requestRepaint(112);
                }
                // While a zoom transition runs, the version bump invalidates the frame cache and
                // another frame is requested.
                if (target != null && target.zoomState != 0 && Resources.smoothScroll) {
                    target.version++;
                    host.requestRepaint(112);
                }
                ImageLoadThread.flush();
                target.needsPaint = false;
            }
        }
        // The outer translation is restored before the status chrome, which is placed in host
        // coordinates.
        g.setTranslate(transX, transY);
        drawChrome(g);
        drawTitle(g);
        if (PredictiveTextInput.getInstance().getState() >= 2) {
            PredictiveTextInput.getInstance().paintCount(g);
        }
        g.popClip();
        // Returns true on every normal exit.
        return true;
    }

    /**
     * Draws the loader title box at the top right while the tab is busy.
     */
    private void drawTitle(Graphics2 g) {
        if (isActiveState()) {
            byte font;
            int fontHeight = StringUtil.fontHeight(font = StringUtil.getFont(0, 0));
            int textY = host.statusBand.bounds[1] + host.statusBand.bounds[3] + 1;
            String title = null;
            // The box is at least as wide as "8888k" plus 6, wider for a longer title.
            int titleWidth = StringUtil.stringWidth(font, "8888k") + 6;
            // A title appears only with a loader attached; without one the title stays null and
            // nothing is drawn.
            if (loader != null) {
                title = titleText;
                int textWidth;
                titleWidth = (textWidth = StringUtil.stringWidth(font, title) + 6) > titleWidth ? textWidth : titleWidth;
            }
            if (StringUtil.isEmpty(title)) {
                return;
            }
            // The box ends 20 pixels from the tab's right edge: width 240 and box width 50 start
            // it at 170.
            int startX = width - titleWidth - 20;
            int colorBg = Resources.isDarkTheme() ? 4813332 : 7979292;
            int colorFg = Resources.isDarkTheme() ? 12698049 : 16777215;
            g.setColor(colorBg);
            g.fillRect(startX, textY, titleWidth, fontHeight - 1);
            g.setColor(colorBg);
            g.drawRect(startX - 1, textY - 1, titleWidth + 2, fontHeight + 1, 0);
            g.setColor(colorFg);
            g.setFont(font);
            g.drawString(title, startX, textY, titleWidth, fontHeight, 2, 2);
        }
    }

    /**
     * Draws the status band below the title and tab bars.
     */
    private void drawChrome(Graphics2 g) {
        if (isActiveState()) {
            StatusBand band = host.statusBand;
            // The band sits below the host title bar (unless its mode is 2) and the saved title
            // height (unless barMode is 2), plus the notice bar when open: 20 + 18 + 15 gives 53.
            // A depth-2 modal tab uses savedY alone.
            int topY = (host.titleBarMode != 2 ? host.titleBarHeight : (short) 0) + (barMode != 2 ? savedY : (short) 0);
            if (host.noticeBar != null && host.noticeBar.state == 0) {
                topY += host.noticeBar.height();
            }
            if (modalDepth == 2) {
                topY = savedY;
            }
            band.setY(topY);
            band.progress = titleLevel;
            band.color = Resources.colors[18];
            band.paint(g);
        }
    }

    /**
     * Moves the page's scroll position one animation step toward its target.
     */
    private void updateScroll(FormView item) {
        // Zoomed pages only copy the vertical zoom target; their scroll is not animated here.
        if (item.isZoomed()) {
            item.zoomY = item.zoomYTarget;
            return;
        }
        item.zoomY = item.zoomYTarget;
        // During a fling the time since the last frame drives one deceleration step per axis, and
        // a repaint is requested every frame until scrollAxis ends the fling.
        if (mode == 1) {
            int elapsed = (int) (System.currentTimeMillis() - BrowserScreen.lastScrollTime);
            BrowserScreen.lastScrollTime = System.currentTimeMillis();
            if (scrollAxis(item, 0, elapsed)) {
                item.scrollX = item.targetX;
            }
            if (scrollAxis(item, 1, elapsed)) {
                item.scrollY = item.targetY;
            }
            host.requestRepaint(112);
            return;
        }
        // Each frame covers half the remaining distance, plus a quarter more when the last paint
        // took over 100 ms, but never less than stepFloor: dy 200 gives steps of 100, or 150 with
        // slow paints.
        int dy = item.targetY - item.scrollY;
        int dx = item.targetX - item.scrollX;
        int signY = dy < 0 ? -1 : 1;
        int signX = dx < 0 ? -1 : 1;
        short pageHeight = item.viewHeight;
        short pageWidth = item.viewWidth;
        int absY = Math.abs(dy);
        int absX = Math.abs(dx);
        int stepFloor = 6;
        // In grid mode the floor grows to the cursor size plus 2: a 30-pixel-wide cursor gives 32.
        if (item.isGridMode()) {
            stepFloor = Math.max(Math.max(6, Math.abs(item.cursorEndX - item.cursorX)), Math.abs(item.cursorEndY - item.cursorY));
            stepFloor += 2;
        }
        int stepY = Math.max((absY >> 1) + (host.paintTime > 100 ? absY >> 2 : 0), stepFloor);
        int stepX = Math.max((absX >> 1) + (host.paintTime > 100 ? absX >> 2 : 0), stepFloor);
        // The move animates only with predictive input idle, animationMode not 1, smooth scrolling
        // on, a distance above the floor, and either fast paints or a distance over half the view;
        // otherwise it jumps, so dy 4 with floor 6 lands at once.
        if (!PredictiveTextInput.getInstance().isActive() && BrowserScreen.animationMode != 1 && Resources.smoothScroll
                && Math.abs(absY) > stepFloor && (host.paintTime <= 200 || Math.abs(absY) > pageHeight >> 1)) {
            item.scrollY = item.scrollY + stepY * signY;
        } else {
            item.scrollY = item.targetY;
        }
        if (!PredictiveTextInput.getInstance().isActive() && BrowserScreen.animationMode != 1 && Resources.smoothScroll
                && Math.abs(absX) > stepFloor && (host.paintTime <= 200 || Math.abs(absX) > pageWidth >> 1)) {
            item.scrollX = (short) (item.scrollX + stepX * signX);
        } else {
            item.scrollX = item.targetX;
        }
    }

    /**
     * Advances the zoom transition of the page by one step.
     */
    private static void stepTransition(FormView item) {
        // zoomState 1 moves zoomAlpha up from limit and any other non-zero state moves it back
        // down; 0 means no transition.
        if (item.zoomState != 0) {
            // limit is the view-to-content width ratio in 1/256 units: view 240 and content 960
            // give 64, and each step moves by (255 - 64) / 3 = 63.
            short limit = (short) (256 * item.viewWidth / item.contentWidth);
            if (Resources.smoothScroll) {
                int delta = (255 - limit) / 3;
                // zoomYTarget moves a third of the way from zoomYStart toward scrollY each step,
                // and zoomX scales scrollX by the same ratio; once alpha is within one step of 255
                // the transition finishes at limit.
                if (item.zoomState == 1) {
                    if (255 - item.zoomAlpha <= delta) {
                        item.zoomYTarget = item.zoomYStart;
                        item.zoomAlpha = (short) limit;
                        item.zoomState = 0;
                        item.zoomX = 0;
                        return;
                    }
                    item.zoomYTarget += (item.scrollY - item.zoomYStart) / 3;
                    item.zoomX = (short) (item.scrollX * Math.max(1, item.zoomYTarget - item.zoomYStart)
                            / Math.max(1, item.scrollY - item.zoomYStart));
                    item.zoomAlpha = (short) (item.zoomAlpha + delta);
                } else {
                    // The first step of the reverse transition jumps alpha to 255 and the target
                    // to scrollY, then steps down until within one step of limit.
                    if (item.zoomAlpha == limit) {
                        item.zoomAlpha = 255;
                        item.zoomYTarget = item.scrollY;
                    }
                    if (item.zoomAlpha - limit <= delta) {
                        item.zoomYTarget = item.zoomYStart;
                        item.zoomAlpha = (short) limit;
                        item.zoomState = 0;
                        item.zoomX = 0;
                        return;
                    }
                    item.zoomYTarget -= (item.scrollY - item.zoomYStart) / 3;
                    item.zoomX = (short) (item.scrollX * Math.max(1, item.zoomYTarget - item.zoomYStart)
                            / Math.max(1, item.scrollY - item.zoomYStart));
                    item.zoomAlpha = (short) (item.zoomAlpha - delta);
                }
                return;
            }
            // Without smooth scrolling the transition finishes in one frame.
            item.zoomYTarget = item.zoomYStart;
            item.zoomAlpha = limit;
            item.zoomState = 0;
            item.zoomX = 0;
        }
    }

    /**
     * Adds the screen's guide rectangles to the repaint list when they
     * overlap one of the areas being repainted.
     */
    private static void addGuideRects(FormView item, Vector rects) {
        int entered = 0;
        int extended = 0;
        // Works on a copy of the repaint list plus the selected element's rectangles, so the guide
        // checks see both while the real list only gains guide rectangles.
        Vector extra = new Vector<>();
        StringUtil.copyRects(rects, extra);
        Vector guides;
        if ((guides = item.getRects(item.selNode, item.selIndex)) != null) {
            int size = guides.size();
            for (int i = 0; i < size; i++) {
                extra.addElement(((Object[]) guides.elementAt(i))[1]);
            }
        }
        int total = extra.size();
        // The scan stops once both guides have matched; each guide is added at most once.
        for (int i = 0; i < total && (entered == 0 || extended == 0); i++) {
            int[] rect;
            if ((rect = (int[]) extra.elementAt(i)) != null) {
                if (BrowserScreen.leftGuideRect != null && entered == 0
                        && StringUtil.intersects(rect[0], rect[1], rect[2], rect[3], BrowserScreen.leftGuideRect[0],
                                BrowserScreen.leftGuideRect[1], BrowserScreen.leftGuideRect[2], BrowserScreen.leftGuideRect[3])) {
                    entered = 1;
                }
                if (BrowserScreen.rightGuideRect != null && extended == 0
                        && StringUtil.intersects(rect[0], rect[1], rect[2], rect[3], BrowserScreen.rightGuideRect[0],
                                BrowserScreen.rightGuideRect[1], BrowserScreen.rightGuideRect[2], BrowserScreen.rightGuideRect[3])) {
                    extended = 1;
                }
            }
        }
        if (entered != 0) {
            rects.addElement(BrowserScreen.leftGuideRect);
        }
        if (extended != 0) {
            rects.addElement(BrowserScreen.rightGuideRect);
        }
        // Turning the frame-cache flag on here makes paintItems also paint hints.
        if (entered != 0 || extended != 0) {
            BrowserScreen.useFrameCache = true;
        }
    }

    /**
     * Applies one step of fling deceleration on one axis (0 = x, 1 = y).
     *
     * @return true when the axis was still moving
     */
    private static boolean scrollAxis(FormView item, int axis, int timeMs) {
        // This works on a copy of the shared fling velocities. The new speed for the handled axis
        // is written back through StringUtil.velocityX or StringUtil.velocityY at the end.
        int[] velocity = {StringUtil.velocityX, StringUtil.velocityY};
        // A zero interval counts as 15 ms.
        if (timeMs == 0) {
            timeMs = 15;
        }
        if (velocity[axis] != 0) {
            boolean positive = velocity[axis] > 0;
            int friction = 1;
            // Speeds above 2500 are capped and decay three times faster than slower flings.
            if (Math.abs(velocity[axis]) > 2500) {
                velocity[axis] = 2500 * (velocity[axis] > 0 ? 1 : -1);
                friction = 3;
            }
            // Speed falls by friction per millisecond against its sign: 1000 over 20 ms becomes
            // 980, moving -(1000 + 980) * 20 / 2000, which truncates to -19.
            int next = velocity[axis] + friction * (positive ? -1 : 1) * timeMs;
            int displacement;
            // When the speed would cross zero, the last move is next squared over (friction *
            // 2,000,000) and the speed becomes 0; a result of 0 becomes one pixel instead.
            if (positive && next < 0 || !positive && next > 0) {
                if ((displacement = next * next / (friction * 1000000 << 1)) == 0) {
                    displacement = positive ? -1 : 1;
                }
                next = 0;
            } else if ((displacement = -(velocity[axis] + next) * timeMs / 2000) == 0) {
                displacement = positive ? -1 : 1;
                velocity[axis] = -2000 / timeMs - next;
            }
            // Hitting an edge (scrollBy returns false) stops this axis.
            if (!item.scrollBy(axis == 0 ? displacement : 0, axis == 1 ? displacement : 0)) {
                next = 0;
            }
            if (axis == 0) {
                StringUtil.velocityX = next;
            } else {
                StringUtil.velocityY = next;
            }
            return true;
        }
        // The fling ends only when both shared speeds are zero.
        if (StringUtil.velocityX == 0 && StringUtil.velocityY == 0) {
            mode = 0;
        }
        return false;
    }

    /**
     * Collects the page areas that need repainting for the given flags.
     */
    private void collectRects(FormView item, Vector rects, int flags) {
        boolean zoomed = item.isZoomed();
        int pad = 0;
        // Repaint flag 112 asks for the whole view: the zoom window for a zoomed page, otherwise
        // the viewport at the current scroll position.
        if (zoomed) {
            if (StringUtil.hasFlag(flags, 112)) {
                rects.addElement(new int[]{item.zoomX, item.zoomY, item.scaleX(item.viewWidth), item.scaleY(item.viewHeight)});
            } else {
                rects.addElement(new int[]{item.scrollX, item.scrollY, item.viewWidth, item.viewHeight});
            }
        } else if (StringUtil.hasFlag(flags, 112)) {
            rects.addElement(new int[]{item.scrollX, item.scrollY, viewWidth, viewHeight});
        } else if (PredictiveTextInput.getInstance().isActive()) {
            PredictiveTextInput.getInstance().collectRects(rects);
        } else {
            // A grid cursor rectangle is always included; with flag 256 the hovered element's
            // rectangles follow.
            if (item.isGridMode()) {
                rects.addElement(item.getCursorRect());
            }
            if (StringUtil.hasFlag(flags, 256)) {
                LayoutNode node = item.hoverNode;
                int index = item.hoverIndex;
                int count;
                if (node != null && index >= 0 && index < node.childCount) {
                    Vector found;
                    if ((found = item.getRects(node, index)) != null && found.size() > 0) {
                        int size = found.size();
                        for (int i = 0; i < size; i++) {
                            rects.addElement((int[]) ((Object[]) found.elementAt(i))[1]);
                        }
                        count = size;
                    } else {
                        count = 0;
                    }
                } else {
                    count = 0;
                }
                // Padding is 3 pixels when the hover has several rectangles and 2 otherwise.
                pad = count > 1 ? 3 : 2;
            }
        }
        // Every rectangle in the list, including ones added before this call, grows by pad on each
        // side: pad 2 turns {10, 20, 30, 40} into {8, 18, 34, 44}.
        int size = rects.size();
        for (int i = 0; i < size; i++) {
            int[] rect = (int[]) rects.elementAt(i);
            if (!item.isZoomed() && !StringUtil.hasFlag(flags, 112)) {
                rect[0] -= pad;
                rect[1] -= pad;
                rect[2] += pad << 1;
                rect[3] += pad << 1;
            }
        }
    }

    /**
     * Paints the page through an off-screen frame cache, copying the
     * previous frame when the page only scrolled along one axis.
     */
    private void paintEntries(Graphics2 g, FormView item, Vector rects) {
        Graphics2 screen = null;
        // patch is a one-rectangle list reused for each dirty rectangle, so the page paints one
        // area at a time.
        Vector patch = new Vector<>(1);
        int[] rect = new int[4];
        patch.addElement(rect);
        for (int i = 0; i < rects.size(); i++) {
            int[] source;
            // The copy lets the scroll optimisation change the patch without touching the caller's
            // rectangle, which is still needed for the final blit.
            System.arraycopy(source = (int[]) rects.elementAt(i), 0, rect, 0, 4);
            try {
                // A missing or resized cache image is recreated; the version bump marks the page
                // changed, and the patch widens to the whole visible area.
                if (host.imageCache[16] == null || host.imageCache[16].getHeight() != item.viewHeight
                        || host.imageCache[16].getWidth() != item.viewWidth) {
                    item.version++;
                    host.imageCache[16] = null;
                    host.imageCache[16] = Image.createImage(item.viewWidth, item.viewHeight);
                    if (item.isZoomed()) {
                        rect[0] = item.zoomX;
                        rect[1] = item.zoomY;
                        rect[2] = item.scaleX(item.viewWidth);
                        rect[3] = item.scaleY(item.viewHeight);
                    } else {
                        rect[0] = item.scrollX;
                        rect[1] = item.scrollY;
                        rect[2] = item.viewWidth;
                        rect[3] = item.viewHeight;
                    }
                    // A second image (slot 17) is created only when the platform lacks fast area
                    // copy; copyArea receives both slots.
                    boolean fastCopy = !Platform.isLowMemory() && !Platform.isSlowBlit() && !Platform.isOldFirmware()
                            && Platform.hasFastCopy();
                    try {
                        if (!fastCopy) {
                            host.imageCache[17] = Image.createImage(item.viewWidth, item.viewHeight);
                        }
                    } catch (Throwable e) {
                    }
                }
                // screen keeps the caller's graphics while g draws into the cache; g is swapped
                // back before the blit.
                screen = g;
                g = new Graphics2(host.imageCache[16].getGraphics());
                // A different page or a new version only updates the bookkeeping; the patch stays
                // as given.
                if (host.cachedItemHash != item.hashCode()) {
                    host.cachedItemHash = item.hashCode();
                    host.cachedItemVersion = item.version;
                } else if (item.version != host.cachedItemVersion) {
                    host.cachedItemVersion = item.version;
                } else if ((host.cachedScroll[0] != item.scrollX || host.cachedScroll[1] != item.scrollY) && !item.isZoomed()) {
                    if (Math.abs(item.scrollX - host.cachedScroll[0]) <= item.viewWidth
                            && Math.abs(item.scrollY - host.cachedScroll[1]) <= item.viewHeight) {
                        // Horizontal: the strip is the shift width at the side scrolled into,
                        // scrollX + kept for a move to the right.
                        if (host.cachedScroll[0] != item.scrollX && host.cachedScroll[1] == item.scrollY) {
                            try {
                                int shift = Math.abs(item.scrollX - host.cachedScroll[0]);
                                int dir;
                                int dstX = (dir = item.scrollX - host.cachedScroll[0] > 0 ? 1 : -1) == 1 ? shift : 0;
                                int srcX = dir == 1 ? 0 : shift;
                                int kept = item.viewWidth - shift;
                                g.copyArea(dstX, 0, kept, item.viewHeight, srcX, 0, WebClient.engine.imageCache[16],
                                        WebClient.engine.imageCache[17]);
                                rect[0] = item.scrollX + (dir == 1 ? kept : 0);
                                rect[2] = shift;
                            } catch (Throwable e) {
                            }
                        } else if (host.cachedScroll[0] == item.scrollX && host.cachedScroll[1] != item.scrollY) {
                            try {
                                // Vertical: moving from 100 to 130 in a 300-pixel view gives shift
                                // 30 and kept 270, so the repainted strip starts at 130 + 270 - 2
                                // = 398 and is 34 high, with 2 pixels spare on each side.
                                int shift = Math.abs(item.scrollY - host.cachedScroll[1]);
                                int dir;
                                int dstY = (dir = item.scrollY - host.cachedScroll[1] > 0 ? 1 : -1) == 1 ? shift : 0;
                                int srcY = dir == 1 ? 0 : shift;
                                int kept = item.viewHeight - shift;
                                g.copyArea(0, dstY, item.viewWidth, kept, 0, srcY, host.imageCache[16], host.imageCache[17]);
                                rect[1] = item.scrollY + (dir == 1 ? kept : 0) - 2;
                                rect[3] = shift + 4;
                            } catch (Throwable e) {
                            }
                        }
                    } else {
                        // A jump larger than the view repaints the whole visible area.
                        rect[0] = item.scrollX;
                        rect[1] = item.scrollY;
                        rect[2] = item.viewWidth;
                        rect[3] = item.viewHeight;
                    }
                }
            } catch (Throwable e) {
            }
            // The cache position is stored after each paint, so the next frame compares against
            // it.
            item.paint(g, patch);
            if (item.isZoomed()) {
                host.cachedScroll[0] = item.zoomX;
                host.cachedScroll[1] = item.zoomY;
            } else {
                host.cachedScroll[0] = item.scrollX;
                host.cachedScroll[1] = item.scrollY;
            }
            // The cached image is drawn clipped to the original dirty rectangle mapped to screen
            // coordinates: by subtracting the scroll in normal view, through the page's screen
            // conversions otherwise.
            if (host.imageCache[16] != null) {
                g = screen;
                int transX = screen.transX;
                int transY = g.transY;
                g.translate(FormView.originX(), FormView.originY());
                int clipX;
                int clipY;
                int clipW;
                int clipH;
                if (item.isNormalView()) {
                    clipX = source[0] - item.scrollX;
                    clipY = source[1] - item.scrollY;
                    clipW = source[2];
                    clipH = source[3];
                } else {
                    clipX = item.toScreenX(source[0]);
                    clipY = item.toScreenY(source[1]) - item.zoomY;
                    clipW = item.toScreenW(source[2]);
                    clipH = item.toScreenH(source[3]);
                }
                g.pushClip();
                g.clipRect(clipX, clipY, clipW, clipH);
                g.drawImage(host.imageCache[16], 0, 0, 20);
                g.popClip();
                g.setTranslate(transX, transY);
            }
        }
    }

    /**
     * Paints a download status row (records 52 and 61).
     */
    private static boolean paintStatusRow(Graphics2 g, int[] rect, byte[] data, FormView item) {
        if (data != null && g != null && item != null) {
            g.save();
            try {
                int x = rect[0];
                int y = rect[1];
                int w = rect[2];
                int h = rect[3];
                String text = null;
                Image status = null;
                // Record 52 shows image 8 with string 36; record 61 shows the user avatar when an
                // account is set, else image 7, with string 39.
                if (data[0] == 52) {
                    status = Strings.getImage(8);
                    text = Strings.get(36);
                } else if (data[0] == 61) {
                    Image avatar;
                    status = (avatar = BrowserScreen.getInstance().getUserPanel().getAvatar()) != null
                            && !StringUtil.isEmpty(BrowserScreen.getInstance().getUserPanel().account) ? avatar : Strings.getImage(7);
                    text = Strings.get(39);
                }
                int cursor = paintIconLeft(g, status, x, y, w, h, Resources.colors[294]);
                g.setColor(Resources.colors[293]);
                g.setFont(BrowserScreen.defaultFont);
                g.drawStringEllipsis(text, cursor, y, w - (cursor - x), h, 1, 2, "...", true, 0);
            } catch (Exception e) {
                // A failure while painting still reports the row as painted; false means only
                // missing arguments.
                return true;
            } finally {
                g.restore();
            }
            return true;
        }
        return false;
    }

    /**
     * Fills a row and draws an icon at its left edge.
     *
     * @return x where the row's text starts
     */
    private static int paintIconLeft(Graphics2 g, Image img, int x, int y, int w, int h, int color) {
        g.save();
        g.setColor(color);
        // The fill is inset 1 pixel at the sides and 2 at top and bottom.
        g.fillRect(x + 1, y + 2, w - 2, h - 4);
        int iconX = x;
        try {
            if (img != null) {
                g.pushClip();
                g.clipRect(x, y, w, h);
                int iconY = y + (h - img.getHeight() >> 1);
                g.drawThemedImage(img, BrowserScreen.getInstance().getTheme(), x + 5, iconY, 20);
                iconX = x + (img.getWidth() + 5);
                g.popClip();
            }
        } catch (Exception e) {
        }
        g.drawBorder(x, y, w, h, Resources.colors, 295);
        g.restore();
        // Text starts 5 pixels after the icon: x + 5 with no icon, x + 26 with a 16-pixel icon.
        return iconX + 5;
    }

    public static void drawFrame(Graphics2 g, int[] rect) {
        g.save();
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        // Gradient fill with a top line in colour 279 and a bottom line in colour 291.
        g.fillGradient(Resources.colors, x, y, w, h, 269, 10);
        g.setColor(Resources.colors[279]);
        g.drawLine(x, y, x + w - 1, y);
        g.setColor(Resources.colors[291]);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.restore();
    }

    /**
     * Any non-zero depth counts as modal.
     */
    private boolean isModalNow() {
        if (modalDepth > 0) {
            return true;
        }
        return false;
    }

    public final boolean isModal() {
        return isModalNow();
    }

    public static void rememberPos(FormView item) {
        // Only pages with a source remember their scroll position.
        if (item != null && item.source != null) {
            item.savedScrollX = item.scrollX;
            item.savedScrollY = item.scrollY;
        }
    }

    private static void clearRemembered(FormView item) {
        // -1 in savedScrollY marks no saved position for restorePos.
        if (item != null && item.source != null) {
            item.savedScrollY = -1;
        }
    }

    public final void restorePos(FormView item) {
        // Restores once and then forgets, so a second call does nothing.
        if (item != null && item.savedScrollY >= 0) {
            item.scrollTo(item.savedScrollX, item.savedScrollY);
            host.requestRepaint();
            item.savedScrollY = -1;
        }
    }

    /**
     * Scrolls a zoomed-out page vertically, clamped to its content.
     *
     * @return true when the position changed
     */
    public static boolean scrollBy(FormView item, int count) {
        if (item.isScrollable()) {
            int before = item.zoomYTarget;
            int visible = item.scaleY(item.viewHeight);
            // The upper bound is max(contentHeight, visible) - visible, 0 when the content is
            // shorter: content 800 and visible 300 clamp at 500, so +600 from 0 lands on 500.
            int bound = Math.max(item.contentHeight, item.scaleY(item.viewHeight));
            item.zoomYTarget += count;
            int max;
            if (item.zoomYTarget > (max = bound - visible)) {
                item.zoomYTarget = max;
            } else if (item.zoomYTarget < 0) {
                item.zoomYTarget = 0;
            }
            if (before != item.zoomYTarget) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Handles keys aimed at the tab bar of the focused page.
     */
    private void applyCommandEffects(int key, int keyState, int[] flags) {
        FormView focus = getFocusedItem();
        // Tab-bar keys apply only while the bar is shown (barState 0).
        if (barState != 0) {
            return;
        }
        switch (key) {
            case -2035:
            case -2003:
            case KeyClass.FIRE:
                // FIRE acts only on release; -2035 never opens the menu here.
                if (key == KeyClass.FIRE && keyState != 2) {
                    return;
                }
                if (!isActiveState() && focus.tabBarFocus == 1 && key != -2035) {
                    // Open the tab menu under the selected tab.
                    int cellWidth = (BrowserScreen.getInstance().getWidth() - 24) / 5;
                    int slot = -1;
                    // slot counts tabOrder positions from the first visible tab up to the selected
                    // one, giving its visible slot.
                    for (int i = 0; i < host.tabOrder.length; i++) {
                        if (host.tabOrder[i] == focus.firstVisibleTab) {
                            slot = 0;
                        }
                        if (host.tabOrder[i] == focus.selectedTab) {
                            break;
                        }
                        if (slot >= 0) {
                            slot++;
                        }
                    }
                    // With a 240-pixel screen cells are 43 and the middle width also 43, so slot 2
                    // gives 86 + 21 + 21 = 128; the menu opens just below the bar.
                    int middleWidth = cellWidth + BrowserScreen.getInstance().getWidth() % 5;
                    int menuX = 0 + slot * cellWidth + middleWidth / 2 + (middleWidth > 0 ? middleWidth >> 1 : 0);
                    int menuY = 0 + barHeight;
                    showMenuAt(host.tabMenu, menuX, menuY);
                    flags[0] = StringUtil.addFlag(flags[0], 4);
                    host.requestRepaint();
                    return;
                }
                return;
            case -2034:
            case -2033:
            case KeyClass.LEFT:
            case KeyClass.RIGHT:
                // LEFT and -2033 step back and the others forward, only while the bar holds focus
                // and the tab is idle.
                if (focus.tabBarFocus == 1 && !isActiveState()) {
                    stepSubItem(focus, key != KeyClass.RIGHT && key != -2034 ? -1 : 1);
                    flags[0] = StringUtil.addFlag(flags[0], 4);
                    host.requestRepaint();
                    return;
                }
                return;
            // Bits 1 and 2 carry state from the first tab-bar pass to the second in handleKey: bit
            // 1 means the page should see the key, bit 2 that the bar just gave up focus.
            case -2032:
            case KeyClass.DOWN:
                // With focus on the page, a second pass carrying bit 2 moves focus into the bar
                // and consumes the key; a first pass only sets bit 1.
                if (focus.tabBarFocus == 0) {
                    if (StringUtil.hasFlag(flags[0], 2)) {
                        flags[0] = StringUtil.removeFlag(flags[0], 2);
                        flags[0] = StringUtil.addFlag(flags[0], 4);
                        focus.tabBarFocus = 1;
                        host.requestRepaint();
                        return;
                    }
                    flags[0] = StringUtil.addFlag(flags[0], 1);
                    return;
                }
                // With focus on the bar, DOWN hands focus back to the page, and the page still
                // receives the key.
                flags[0] = StringUtil.addFlag(flags[0], 2);
                focus.tabBarFocus = 0;
                break;
            case -2031:
            case KeyClass.UP:
                // Focus on the page: a second pass with bit 2 moves focus into the bar; otherwise
                // bit 1 lets the page handle UP.
                if (focus.tabBarFocus == 0) {
                    if (StringUtil.hasFlag(flags[0], 2)) {
                        flags[0] = StringUtil.removeFlag(flags[0], 2);
                        flags[0] = StringUtil.addFlag(flags[0], 4);
                        focus.tabBarFocus = 1;
                        return;
                    }
                    flags[0] = StringUtil.addFlag(flags[0], 1);
                    break;
                }
                // Focus on the bar: with bit 1 set, focus returns to the page; in either case the
                // key is consumed.
                if (StringUtil.hasFlag(flags[0], 1)) {
                    flags[0] = StringUtil.addFlag(flags[0], 2);
                    focus.tabBarFocus = 0;
                    host.requestRepaint();
                } else {
                    flags[0] = StringUtil.removeFlag(flags[0], 2);
                }
                flags[0] = StringUtil.addFlag(flags[0], 4);
                return;
            default:
                return;
        }
        host.requestRepaint(32);
    }

    private static void adjustScroll(FormView item) {
        // For a zoomed page scrolled above its zoom window, the target moves 1/16 of the view
        // height below the window top; below the window, the target aligns with the lower edge;
        // otherwise the focused element is clicked.
        if (item.isZoomed() && item.scrollY < item.zoomY) {
            item.targetY = item.zoomY + item.scaleX(item.viewHeight >>> 4);
            return;
        }
        if (item.isZoomed() && item.scrollY + item.viewHeight > item.zoomY + item.scaleY(item.viewHeight)) {
            item.targetY = item.toContentY(item.viewHeight - (item.viewHeight >>> 4) - item.toScreenH(item.viewHeight));
            return;
        }
        item.clickFocused();
    }

    /**
     * Replaces the focused page.
     */
    public final void showItem(FormView item) {
        // The page being replaced is paused first, then the focused slot takes the new page.
        getCurrentItem().pause();
        setItemAt(focusIndex, item);
    }

    public final void append(FormView item) {
        // Appending goes through insertItem, so pages after the focused one are discarded first.
        insertItem(item);
    }

    /**
     * Shows a page of this tab again after its content was rebuilt in place (the bookmark
     * picker).
     */
    public final void restoreDocument(FormView item) {
        int index;
        // A page no longer in this tab only triggers a repaint.
        if (item != null && (index = indexOfItem(item)) != -1) {
            focusItem(index);
        } else {
            repaintHost();
        }
    }

    /**
     * Drops the pages after the focused one and appends the new page,
     * removing the oldest page when the limit is reached.
     */
    public final void insertItem(FormView item) {
        // Pages with a negative id are ignored.
        if (item != null && item.id >= 0) {
            item.ownerTab = this;
            // At most maxTabs + 1 pages, or 3 in a modal tab.
            int limit = StringUtil.maxTabs() + 1;
            if (isModalNow()) {
                limit = 3;
            }
            // With A, B, C focused on B, C is removed and D appended, giving A, B, D focused on D.
            // With A, B, C focused on C and limit 3, A is removed, focus shifts to index 1, and D
            // lands at index 2.
            processItems(-1, 8, focusIndex + 1, -1, true);
            if (items.size() == limit) {
                processItems(-1, 8, 0, 1, true);
            }
            items.addElement(item);
            // Pages of a depth-2 modal tab get display flag 2.
            if (modalDepth == 2) {
                item.displayFlags |= 2;
            }
            focusItem(items.size() - 1);
        }
    }

    /**
     * Suspends (kind 2) or pauses (kind 4) the pages in a range, or removes
     * all of them except the focused one (kind 8).
     *
     * @return true when the platform stopped the walk
     */
    public final boolean processItems(int key, int kind, int begin, int end, boolean force) {
        boolean stopped = false;
        // end -1 means through the last page.
        int limit = end == -1 ? items.size() : end;
        int index = begin;
        // Each page steps from kind up to 4: kind 2 suspends then pauses, kind 4 only pauses, and
        // a step whose skip flag is set ends the work on that page.
        outer: while (kind != 8 && index < limit) {
            FormView item = itemAt(index);
            int step = kind;
            while (true) {
                // The focused page is touched only at a step other than 4 while the tab is idle
                // and not the host's current page, so a visible page is never paused.
                if (item != null && !StringUtil.hasFlag(item.skipFlags, step)
                        && (index != focusIndex || step != 4 && !isActiveState() && host.currentPage() != this)) {
                    switch (step) {
                        case 2:
                            if (item.suspend()) {
                                Platform.gc();
                            }
                            break;
                        case 4:
                            if (item.pause()) {
                                Platform.gc();
                                item.stateFlags |= 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // Without force the platform is asked after every step; a stop breaks both
                    // loops.
                    if (!force && (stopped = !Platform.getPlatform().canContinue(key))) {
                        break;
                    }
                    if (++step != 5) {
                        continue;
                    }
                }
                index++;
                continue outer;
            }
            break;
        }
        if (kind == 8) {
            // Removal runs backwards so lower indices stay valid; pages before the focused one
            // shift it down, which the check below corrects.
            for (int i = limit - 1; i >= begin; i--) {
                if (i != focusIndex) {
                    FormView item;
                    if ((item = itemAt(i)) != null) {
                        item.dispose();
                    }
                    items.removeElementAt(i);
                }
            }
            // Only a focusIndex past the end is corrected; with focus 2 among five pages and begin
            // 0, one page remains and focus moves to index 0.
            if (focusIndex > items.size() - 1) {
                focusItem(items.size() - 1);
            }
        }
        return stopped;
    }

    /**
     * Appends a record of the given type to the page and stores its data.
     */
    public static final byte[] addRecord(FormView canvas, int type, int w, int h, Object data) {
        byte[] record;
        (record = canvas.createRecord(2, canvas.recordHeader))[0] = (byte) type;
        // The record's data index is the list size read before the data is appended. paintRecord
        // and dispatchRecord find the data again through findFieldOffset with tagBytes.
        int size = canvas.records.size();
        FormView.putShort(record, canvas.recordHeader[0], (short) size);
        // With three data entries already stored the record gets index 3, and its data is appended
        // at index 3 right after.
        canvas.font = BrowserScreen.defaultFont;
        canvas.addSlot((Object) record, w, h);
        canvas.records.addElement(data);
        return record;
    }

    /**
     * Adds a check-box row (record 46).
     */
    public static final void addTextRow(FormView canvas, String text, String value, boolean checked) {
        // Height is the wrapped line count times the font height plus 10: two lines of 16 pixels
        // give 42.
        int h = StringUtil.wrapText(text, BrowserScreen.getInstance().getWidth() - 6 - Strings.getImage(18).getWidth(), null,
                BrowserScreen.defaultFont).length * StringUtil.fontHeight(BrowserScreen.defaultFont) + 10;
        canvas.insertRecord(0, addRecord(canvas, 46, BrowserScreen.getInstance().getWidth(), h,
                new Object[]{text, value, new Boolean(checked)}));
    }

    /**
     * Adds an action row (record 45).
     */
    public static final void addImageRow(FormView canvas, String text, Image image, byte action, byte hidden) {
        // The image goes into slot 2, which paintRecord draws as the right-hand badge when hidden
        // is 0; slot 1 stays null, so a dot is drawn on the left.
        addRecord(canvas, 45, BrowserScreen.getInstance().getWidth() - 10, StringUtil.fontHeight(BrowserScreen.defaultFont) + 10,
                new Object[]{text, null, image, new Byte(action), new Byte(hidden)});
    }

    /**
     * Paints one record according to its type byte.
     */
    public static final boolean paintRecord(Graphics2 g, byte[] entry, int[] rect, FormView item) {
        // The data index stored by addRecord is read back from the record bytes.
        int index = LayoutNode.findFieldOffset(entry, tagBytes, 0);
        Object data = item.records.elementAt(index);
        boolean painted;
        switch (entry[0]) {
            // Record 45: action row with icon or dot, text and optional badge.
            case 45: {
                g.save();
                int x = rect[0];
                int y = rect[1];
                int w = rect[2];
                int h = rect[3];
                Object[] row = (Object[]) data;
                String text = (String) row[0];
                Image icon = (Image) row[1];
                Image badge = (Image) row[2];
                byte hidden = (Byte) row[4];
                g.fillPanel(x, y, w, h, Resources.colors[431], Resources.colors[430], 0);
                g.setColor(Resources.colors[432]);
                g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
                int iconWidth;
                if (icon != null) {
                    g.drawImage(icon, x + 5, y + (h - icon.getHeight() >> 1), 20);
                    iconWidth = icon.getWidth();
                } else {
                    g.setColor(Resources.colors[433]);
                    g.fillDot(x + 5, y + (h - 2 >> 1), 2, 2);
                    iconWidth = 2;
                }
                int textX = x + iconWidth + 10;
                g.setColor(Resources.colors[433]);
                g.drawString(text, textX, y + 5);
                // The badge is right-anchored 5 pixels from the row's end and shown only when
                // hidden is 0.
                if (badge != null && hidden == 0) {
                    g.drawImage(badge, x + w - 5, y + (h - badge.getHeight() >> 1), 24);
                }
                g.restore();
                painted = true;
                break;
            }
            case 46: {
                g.save();
                int x = rect[0];
                int y = rect[1];
                int w = rect[2];
                int h = rect[3];
                Object[] row = (Object[]) data;
                String text = (String) row[0];
                boolean checked = (Boolean) row[2];
                int lineColor = Resources.colors[429];
                // Image 18 is the checked box and 17 the empty one; text wraps to the screen width
                // minus the box and 6.
                Image box = Strings.getImage(checked ? 18 : 17);
                g.drawThemedImage(box, BrowserScreen.getInstance().getTheme(), x, y + (h - box.getHeight()) / 2, 20);
                int boxWidth = Strings.getImage(18).getWidth();
                int textWidth = BrowserScreen.getInstance().getWidth() - 6 - boxWidth;
                g.setColor(Resources.colors[141]);
                g.drawWrapped(text.toCharArray(), x + 6 + boxWidth, y + 5, textWidth, h - 5);
                g.setColor(lineColor);
                g.drawLine(x, y + h - 1, x + w, y + h - 1);
                g.restore();
                painted = true;
                break;
            }
            case 49: {
                KeyClass keys = KeyClass.getInstance();
                int x = rect[0];
                int y = rect[1];
                int w = rect[2];
                int h = rect[3];
                int id = (Integer) data;
                Image img = Resources.image(59);
                // The selected option row gets a gradient, and image 61 replaces 59 when the key
                // form's first data byte is 49.
                if (keys.selectedId == id) {
                    g.fillGradient(Resources.colors, x, y, w, h, 327, 8);
                    img = Resources.image(keys.form.getData()[0] == 49 ? 61 : 59);
                }
                int imgX = x + (w - img.getWidth() >> 1);
                int imgY = y + (h - img.getHeight() >> 1);
                g.drawImage(img, imgX, imgY, 20);
                g.drawMask(BrowserScreen.getInstance().getTheme(), imgX, imgY, img.getWidth(), img.getHeight(), 20);
                painted = true;
                break;
            }
            case 50: {
                KeyClass keys = KeyClass.getInstance();
                int x = rect[0];
                int y = rect[1];
                int w = rect[2];
                int h = rect[3];
                Object[] row;
                int id = (Integer) (row = (Object[]) data)[0];
                String text = (String) row[1];
                int color = Resources.colors[325];
                if (keys.selectedId == id) {
                    g.fillGradient(Resources.colors, x, y, w, h, 327, 8);
                    color = Resources.colors[326];
                }
                Image img;
                int imgWidth = (img = Resources.image(62)).getWidth();
                x += 4;
                // Image 62 marks the row of the configured id; text always leaves room for it.
                if (id == keys.config.currentId) {
                    int imgY = y + (h - img.getHeight() >> 1);
                    g.drawImage(img, x, imgY, 20);
                    g.drawMask(BrowserScreen.getInstance().getTheme(), x, imgY, img.getWidth(), img.getHeight(), 20);
                }
                int textX = x + (imgWidth + 6);
                g.setFont(BrowserScreen.defaultFont);
                g.setColor(color);
                g.drawStringEllipsis(text, textX, y, w - (imgWidth << 1) - 4, h, 1, 2, "...", true, 0);
                painted = true;
                break;
            }
            case 52:
            case 61:
                painted = paintStatusRow(g, rect, entry, item);
                break;
            case 53:
                painted = ShortcutKeys.paintShortcut(g, rect, data);
                break;
            case 54:
                painted = ShortcutKeys.getInstance().paintRow(g, rect, data);
                break;
            // Download rows are painted by DownloadManager but always report false.
            case 55:
            case 56:
                DownloadManager.paintRow(g, item, entry, rect, data);
                return false;
            case 57:
                painted = FileBrowser.paintItem(g, rect, data);
                break;
            case 59:
                painted = BookmarkManager.paintItem(g, rect, data);
                break;
            case 60:
                painted = BrowserScreen.getInstance().getUserPanel().paintRow(g, item, entry, rect, data);
                break;
            case 62: {
                if (rect != null && g != null && data != null) {
                    Object[] row = (Object[]) data;
                    String text = (String) row[2];
                    String leftIcon = (String) row[4];
                    String rightIcon = (String) row[5];
                    LayoutNode node = (LayoutNode) row[0];
                    int nodeIndex = (Integer) row[1];
                    boolean expanded = false;
                    byte[] record;
                    // A row pointing at a record of type 25 is expanded while that record's flag
                    // is clear.
                    if ((record = FormView.tokenAt(node, nodeIndex)) != null && record[0] == 25) {
                        expanded = !LayoutNode.isFlagSet(record);
                    }
                    painted = paintLinkRow(g, rect, leftIcon, rightIcon, text, expanded, item);
                    break;
                }
                painted = false;
                break;
            }
            case 63: {
                g.save();
                int x = rect[0];
                int y = rect[1] + 2;
                int w = rect[2];
                int h = rect[3];
                Object[] row;
                int[] checkState = (int[]) (row = (Object[]) data)[2];
                String text = (String) row[0];
                boolean multi;
                // Pages with flag 5 are multi-select and get an 18-pixel check box before the
                // text.
                int checkWidth = (multi = item.hasFlag(5)) ? 18 : 0;
                int checkY = y + (h - (multi ? 18 : 0) >> 1);
                if (multi) {
                    g.drawImage(Strings.getImage(checkState[0] == 1 ? 18 : 17), x, checkY, 20);
                }
                g.setColor(Resources.colors[222]);
                g.drawString(text, x + checkWidth + 4, y, w - checkWidth - 6, h, 1, 2);
                g.restore();
                painted = true;
                break;
            }
            default:
                return false;
        }
        return painted;
    }

    /**
     * Paints a collapsible link row with optional icons on both sides of the
     * text.
     */
    public static final boolean paintLinkRow(Graphics2 g, int[] rect, String leftIcon, String rightIcon, String text,
                                             boolean expanded, FormView item) {
        if (rect != null && g != null) {
            g.save();
            try {
                int x = rect[0];
                int y = rect[1];
                int w = rect[2];
                int h = rect[3];
                int lineColor = Resources.colors[251];
                int shadowColor = Resources.colors[252];
                Image arrow = Strings.getImage(expanded ? 34 : 36);
                byte font = BrowserScreen.defaultFont;
                // Text width leaves room for "  .." and the arrow image.
                int textWidth = w - StringUtil.stringWidth(font, "  ..");
                if (arrow != null) {
                    textWidth -= arrow.getWidth();
                }
                g.fillGradient(Resources.colors, x, y, w, h, 253, 7);
                g.setColor(lineColor);
                g.drawLine(x, y, x + w - 1, y);
                g.setColor(shadowColor);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                g.setColor(Resources.colors[267]);
                if (text != null) {
                    Image left = null;
                    Image right = null;
                    g.fillDot(x + 4, y + (h - 2 >> 1), 2, 2);
                    int textX = 10;
                    // "ext:lp:12" loads Strings image 12 and "ext:localimg:" paths go to the
                    // page's handler; the text then starts 4 pixels after the icon.
                    if (StringUtil.notEmpty(leftIcon)) {
                        if (leftIcon.startsWith("ext:lp:")) {
                            left = Strings.getImage(Integer.valueOf(leftIcon.substring("ext:lp:".length())).intValue());
                        } else if (leftIcon.startsWith("ext:localimg:")) {
                            left = item.handler.loadImage(leftIcon);
                        }
                        g.drawThemedImage(left, BrowserScreen.getInstance().getTheme(), x + 10, y + (h - left.getHeight() >> 1), 20);
                        textX = 10 + (left.getWidth() + 4);
                    }
                    g.setFont(font);
                    g.drawStringEllipsis(text, x + textX, y, textWidth, h, 1, 2, "...", true, 0);
                    if (StringUtil.notEmpty(rightIcon)) {
                        if (rightIcon.startsWith("ext:lp:")) {
                            right = Strings.getImage(Integer.valueOf(rightIcon.substring("ext:lp:".length())).intValue());
                        } else if (rightIcon.startsWith("ext:localimg:")) {
                            right = item.handler.loadImage(rightIcon);
                        }
                        // The right icon sits 4 pixels after the full text width.
                        int rightX = textX + (StringUtil.stringWidth(font, text) + 4);
                        g.drawThemedImage(right, BrowserScreen.getInstance().getTheme(), x + rightX, y + (h - right.getHeight() >> 1), 20);
                    }
                }
                if (arrow != null) {
                    g.drawImage(arrow, x + w - 4, y + (h - arrow.getHeight() >> 1), 24);
                }
            } catch (Exception e) {
                // A failure still reports the row as painted.
                return true;
            } finally {
                g.restore();
            }
            return true;
        }
        return false;
    }

    /**
     * Handles a click on a record.
     *
     * @return repaint flags
     */
    public final int dispatchRecord(byte[] entry, FormView item) {
        int index = LayoutNode.findFieldOffset(entry, tagBytes, 0);
        Object data = item.records.elementAt(index);
        int result = 0;
        int flags;
        switch (entry[0]) {
            // Record 45 runs its stored action byte and 46 toggles its check box; the version bump
            // refreshes the frame cache.
            case 45: {
                byte action = (Byte) ((Object[]) data)[3];
                BrowserScreen.getInstance().executeAction(action);
                flags = 2359418;
                break;
            }
            case 46: {
                Object[] row;
                boolean checked = !(Boolean) (row = (Object[]) data)[2];
                row[2] = new Boolean(checked);
                item.version++;
                flags = 256;
                break;
            }
            // Record 49 applies the option id and closes the key picker; record 50 selects and
            // applies the config id.
            case 49: {
                KeyClass keys = KeyClass.getInstance();
                BrowserScreen.getInstance().applyOption(((Integer) data).intValue());
                keys.close();
                flags = 2359418;
                break;
            }
            case 50: {
                KeyClass keys = KeyClass.getInstance();
                int id = (Integer) ((Object[]) data)[0];
                keys.config.select(id);
                keys.apply();
                flags = 2359418;
                break;
            }
            // Status rows run their action and return 0.
            case 52:
            case 61:
                flags = handleStatusByte(entry);
                break;
            case 53:
                flags = ShortcutKeys.openShortcut(item, data);
                break;
            case 54:
                flags = ShortcutKeys.getInstance().select(data);
                break;
            case 60:
                flags = BrowserScreen.getInstance().getUserPanel().handleRow(item, entry, data);
                break;
            // Record 62 toggles the expanded state of a record 25: the element is deselected, the
            // flag flipped, the node marked dirty and the scroll reset to the top.
            case 62: {
                BrowserScreen.getInstance().inputBar.layout();
                LayoutNode node = (LayoutNode) ((Object[]) data)[0];
                int nodeIndex = (Integer) ((Object[]) data)[1];
                byte[] record;
                if ((record = FormView.tokenAt(node, nodeIndex)) != null && record[0] == 25) {
                    LayoutNode child;
                    if ((child = (LayoutNode) node.children[nodeIndex]).isSelected()) {
                        child.deselect();
                    }
                    boolean wasChecked;
                    if (wasChecked = LayoutNode.isFlagSet(record)) {
                        LayoutNode.clearFlagged(record);
                    } else {
                        LayoutNode.setFlagged(record);
                    }
                    node.markDirty(nodeIndex);
                    item.setScrollX(0);
                    item.setScrollY(0);
                    // Collapsing reselects the page's selection through the handler; expanding
                    // calls scrollBy(0, 0).
                    if (wasChecked) {
                        item.handler.select(item.selNode, item.selIndex, 1);
                    } else {
                        item.scrollBy(0, 0);
                    }
                    item.version++;
                    flags = 112;
                    break;
                }
                flags = 0;
                break;
            }
            case 63: {
                // On multi-select pages a click toggles the row; on single-select pages it applies
                // the choice at once.
                if (item.hasFlag(5)) {
                    int[] checkState;
                    (checkState = (int[]) ((Object[]) data)[2])[0] = checkState[0] == 1 ? 0 : 1;
                    item.version++;
                    flags = 256;
                    break;
                }
                handlePickerSelection(item);
                flags = 2359418;
                break;
            }
            default:
                return result;
        }
        result = flags;
        return result;
    }

    /**
     * Shows a picker page with one row per option; the first checked option
     * is selected.
     */
    public static final void showPicker(Vector options, int pickerMode) {
        // Each option is an Object[] with label at 0, action URL at 1 and a one-int check state at
        // 2.
        String title = Strings.get(41);
        try {
            BrowserScreen screen = BrowserScreen.getInstance();
            FormView picker;
            (picker = FormView.create()).font = BrowserScreen.defaultFont;
            picker.setTitle(title);
            picker.layoutFlags |= 8;
            LayoutNode checkedNode = null;
            int checkedIndex = -1;
            picker.reset();
            picker.prepare();
            picker.setSelectMode(pickerMode);
            for (int i = 0; i < options.size(); i++) {
                Object[] row = (Object[]) options.elementAt(i);
                int rowHeight = StringUtil.fontHeight(BrowserScreen.defaultFont) + 8;
                addRecord(picker, 63, picker.viewWidth - 6, rowHeight, row);
                // The first checked row is remembered by its node and position, used as the
                // initial selection; with none checked, null and -1 are passed.
                if (checkedNode == null && checkedIndex == -1 && ((int[]) row[2])[0] == 1) {
                    checkedNode = picker.lastNode;
                    checkedIndex = picker.lastNode.childCount - 1;
                }
            }
            picker.finish();
            picker.layout();
            picker.handler.select(checkedNode, checkedIndex, 2);
            screen.openForm(picker, screen.pickerOkCommand, screen.backCommand);
            // The picker is released after being handed to openForm; any exception leaves no
            // picker shown.
            picker.release();
        } catch (Exception e) {
        }
    }

    /**
     * Applies the choice made on a picker page.
     */
    private void handlePickerSelection(FormView item) {
        BrowserScreen screen = BrowserScreen.getInstance();
        Vector options = item.records;
        // With flag 20 a choice different from CacheManager's mode asks for confirmation (string
        // 445 for 0, 444 otherwise), clears the flag and stops.
        if (item.hasFlag(20)) {
            int selected = item.selIndex;
            if (CacheManager.getMode() != selected) {
                String[] lines = new String[1];
                lines[0] = Strings.get(selected == 0 ? 445 : 444);
                FormView message;
                (message = BrowserScreen.getInstance().createMessageForm(lines, Strings.get(65))).font = BrowserScreen.defaultFont;
                host.showDialog(message, null, null, Strings.get(138), (byte) -96, item, Strings.get(139), (byte) -95, null);
                item.clearFlag(20);
                return;
            }
        }
        // The popup is dismissed before the choice is applied.
        host.dismissPopup();
        if (options != null && !options.isEmpty()) {
            // Flag 6 compares the chosen label with strings 136 and 137, and any other label opens
            // the input bar.
            if (item.hasFlag(6)) {
                Object[] row;
                if ((row = (Object[]) options.elementAt(item.selIndex))[0].equals(Strings.get(136))) {
                    BrowserScreen.getInstance().openSettings();
                    return;
                }
                if (row[0].equals(Strings.get(137))) {
                    SystemActions.launch();
                    return;
                }
                BrowserScreen.getInstance().inputBar.open();
                return;
            }
            if (item.hasFlag(16)) {
                int selected = item.selIndex;
                ShortcutKeys.getInstance().open(selected);
                return;
            }
            // Flag 24 writes the row's name and value into the current page's handler.
            if (item.hasFlag(24)) {
                Object[] row = (Object[]) options.elementAt(item.selIndex);
                screen.currentPage().getCurrentItem().handler.setField((String) row[0], (String) row[1]);
                return;
            }
            // target is the current page of the host's current tab, the form that opened the
            // picker.
            FormView target = screen.currentPage().getCurrentItem();
            boolean multi;
            // Multi-select collects the indices of checked rows as chars: checks at 0 and 2 of
            // four give {0, 2}.
            char[] selection = new char[(multi = item.hasFlag(5)) ? options.size() : 1];
            String redirectUrl = null;
            if (multi) {
                int count = 0;
                for (int i = 0; i < options.size(); i++) {
                    if (((int[]) ((Object[]) options.elementAt(i))[2])[0] == 1) {
                        selection[count++] = (char) i;
                    }
                }
                if (multi) {
                    char[] trimmed = new char[count];
                    System.arraycopy(selection, 0, trimmed, 0, count);
                    selection = trimmed;
                }
            } else {
                int selected = item.selIndex;
                Object[] row = (Object[]) options.elementAt(selected);
                selection[0] = (char) selected;
                String action;
                // A single choice with an action URL resolves it against the target's base URL and
                // opens it instead of submitting.
                if (StringUtil.notEmpty(action = (String) row[1])) {
                    redirectUrl = StringUtil.resolveUrl(target.baseUrl, action);
                }
            }
            target.setValue(selection);
            if (StringUtil.notEmpty(redirectUrl)) {
                screen.openUrl(redirectUrl, 1);
                return;
            }
            target.handler.submit(target.getData());
        }
    }

    public final boolean hasActiveMenu() {
        // True when a later page exists in this tab or the current page has a next page not
        // blocked by flag 18.
        if (hasNextItem()) {
            return true;
        }
        FormView item;
        if ((item = getCurrentItem()) != null && item.nextPage != null && !item.hasFlag(18)) {
            return true;
        }
        return false;
    }

    public final void setDefaultMenu(ListMenu menu) {
        FormView item;
        // Uses the same test as currentMenu, so a menu set here is the one later read.
        if ((item = getCurrentItem()) != null && item.hasScreen() && !BrowserScreen.isOverlayMode() && !host.isPopupActive()) {
            item.screen.menu = menu;
            return;
        }
        defaultMenu = menu;
    }

    /**
     * Returns the menu of the page's screen, or the tab's own menu.
     */
    public final ListMenu currentMenu() {
        FormView item;
        if ((item = getCurrentItem()) != null && item.hasScreen() && !BrowserScreen.isOverlayMode() && !host.isPopupActive()) {
            return item.screen.menu;
        }
        return defaultMenu;
    }

    public final boolean isMenuVisible() {
        ListMenu menu;
        // dirty marks a menu as open.
        if ((menu = currentMenu()) != null && menu.dirty || dialogMenu != null && dialogMenu.dirty) {
            return true;
        }
        return false;
    }

    public final void showPending() {
        // Presents the tab's own menu even when the page's screen has one.
        presentMenu(defaultMenu);
    }

    public final void presentMenu(ListMenu menu) {
        if (menu != null) {
            // The menu opens just above the soft-key bar: height 320 and bar 30 give 290.
            menu.openAtPoint(BrowserScreen.getInstance().getHeight() - host.softKeyBar.getBarHeight());
            updateMenuItems(menu);
            BrowserScreen.menuOpen = 1;
            // The soft keys switch to select and cancel unless canGoBack is true.
            if (!canGoBack()) {
                host.setSoftkeys(host.menuSelectCommand, host.menuCancelCommand);
            }
            BrowserScreen.getInstance().requestRepaint(128);
            showMainView();
        }
    }

    public final void showMenuAt(ListMenu menu, int itemX, int itemY) {
        // The given menu becomes dialogMenu, which paintOverlay draws.
        dialogMenu = menu;
        dialogMenu.openAt(itemX, itemY);
        updateMenuItems(dialogMenu);
        if (!canGoBack()) {
            host.refreshUi();
            host.setSoftkeys(host.menuSelectCommand, host.menuCancelCommand);
        }
        BrowserScreen.menuOpen = 1;
        showMainView();
    }

    private static ListMenu buildSettingsMenu() {
        // Style -126 makes updateMenuItems ask TextEditor; first run shows only entry 183.
        ListMenu menu = new ListMenu(-126);
        if (BrowserScreen.firstRun) {
            menu.addItem(Strings.get(183), 4);
        } else {
            menu.addItem(Strings.get(530), 11);
            menu.addItem(Strings.get(296), 9);
            menu.addItem(Strings.get(341), 10);
            menu.addItem(Strings.get(183), 4);
            menu.addItem(Strings.get(69), 2);
        }
        return menu;
    }

    /**
     * Opens the context menu of the current page at the given point.
     */
    public final void openNavMenu(int x, int y) {
        int[] flags = {0};
        // Simulating -2003 lets the tab bar open its own menu first; only a result of exactly bit
        // 4 stops here.
        applyCommandEffects(-2003, 0, flags);
        if (flags[0] == 4) {
            return;
        }
        BrowserTab tab;
        // The page comes from the host's current tab, which may differ from this one.
        FormView item = (tab = host.currentPage()).getCurrentItem();
        if (modalDepth != 2 && item != null && !item.isMenuDisabled()) {
            // On first run the settings menu appears once and the flag is cleared.
            if (BrowserScreen.firstRun) {
                ListMenu menu = buildSettingsMenu();
                BrowserScreen.firstRun = false;
                TextEditor.getInstance().configure((byte) 2, null, 4, 1024, false);
                openMenuAt(menu, item, x, y, false);
                return;
            }
            if (tab.subTab != null && tab.subTab.hasMenu()) {
                tab.subTab.showMenu();
                return;
            }
            if (item.screen != null && item.screen.hasMenu()) {
                item.screen.showMenu();
                return;
            }
            // Falls back to a context menu anchored on the selected record.
            openMenuAt(null, item, x, y, true);
        }
    }

    public final void openMenu(ListMenu menu, FormView item, int cell) {
        // cell is used as both the x and the y position.
        openMenuAt(menu, item, cell, cell, true);
    }

    /**
     * Builds the context menu for the selected record (or uses the given
     * menu) and shows it near the record.
     */
    private void openMenuAt(ListMenu menu, FormView item, int x, int y, boolean anchored) {
        boolean onRecord = item == null ? false : item.hasRecord(item.selNode, item.selIndex);
        byte[] selected = null;
        ListMenu shown = null;
        int menuY;
        // Anchored on a record, x is the centre of its first rectangle, or -1 when it spans the
        // screen; y sits just below it: y 400, h 20, scrollY 300, originY 20 give 140.
        if (onRecord && anchored) {
            selected = FormView.tokenAt(item.selNode, item.selIndex);
            int[] r;
            x = (r = (int[]) ((Object[]) item.getRects(item.selNode, item.selIndex).elementAt(0))[1])[2]
                    == BrowserScreen.getInstance().getWidth() ? -1 : r[0] + (r[2] > 0 ? r[2] >> 1 : 0);
            menuY = r[1] - item.scrollY + originY + r[3];
        } else if (x == -1 && y == -1) {
            x = (BrowserScreen.getInstance().canvasWidth - dialogWidth) >> 1;
            menuY = BrowserScreen.getInstance().getHeight() >> 1;
        } else {
            menuY = y;
        }
        if (menu != null) {
            shown = menu;
        } else if (onRecord) {
            // The record type picks the entry list: type 17 or an editable 14, other 14, 60, 54 by
            // shortcut type, and 7 for the settings menu.
            if (selected[0] == 17 || selected[0] == 14 && item.isEditable(item.selNode, item.selIndex)) {
                BrowserScreen.addMenuItems(shown = new ListMenu(1), new int[]{28, 24, 60, 36, 30, 13, 33, 63, 64});
            } else if (selected[0] == 14) {
                BrowserScreen.addMenuItems(shown = new ListMenu(1), new int[]{28, 24, 47, 5, 30, 13, 33, 63, 64});
            } else if (selected[0] == 60) {
                BrowserScreen.addMenuItems(shown = new ListMenu(1), new int[]{28, 24});
            } else if (selected[0] == 54) {
                int index = LayoutNode.findFieldOffset(selected, tagBytes, 0);
                int id = (Integer) item.records.elementAt(index);
                switch (ShortcutKeys.getInstance().getType(id)) {
                    case 0:
                        BrowserScreen.addMenuItems(shown = new ListMenu(1), new int[]{82, 84, 87, 86});
                        break;
                    case 1:
                        BrowserScreen.addMenuItems(shown = new ListMenu(1), new int[]{82, 83, 87});
                        break;
                    case 2:
                        BrowserScreen.addMenuItems(shown = new ListMenu(1), new int[]{85});
                        break;
                    default:
                        break;
                }
            } else if (selected[0] == 7) {
                // The handler gets the record before the settings menu is built.
                getCurrentItem().handler.prepareContext(selected);
                shown = buildSettingsMenu();
            }
        }
        // Without a matching list the default page menu is used.
        if (shown == null) {
            BrowserScreen.addMenuItems(shown = new ListMenu(1), new int[]{23, 24, 30, 13, 33, 63, 64});
        }
        showMenuAt(shown, x, menuY);
    }

    private void showMainView() {
        // Menu state 0 shows the menu, closes the notice bar and lays out soft keys;
        // showHiddenView uses state 3.
        BrowserScreen.menuOpen = 1;
        host.setMenuState(0);
        host.noticeBar.close();
        host.layoutSoftKeys();
        host.flushRepaint();
    }

    private void showHiddenView() {
        BrowserScreen.menuOpen = 0;
        host.setMenuState(3);
        host.refreshUi();
        BrowserScreen.getInstance().requestRepaint(2359418);
    }

    public final void showMainMenu() {
        // The title mode changes only in screen modes 0 and 2.
        if (BrowserScreen.screenMode == 2 || BrowserScreen.screenMode == 0) {
            host.setTitleMode(0);
        }
        host.setSoftKeyMode(0);
        showMainView();
    }

    public final void showSettings() {
        if (BrowserScreen.screenMode == 2 || BrowserScreen.screenMode == 0) {
            host.setTitleMode(3);
        }
        host.setSoftKeyMode(3);
        showHiddenView();
    }

    /**
     * Enables or disables each entry of a menu for the current state and
     * fills in the labels of option menus.
     */
    private void updateMenuItems(ListMenu menu) {
        // Menus are bounded by the screen above the soft-key bar; touch platforms use the compact
        // layout.
        ListMenu.setBounds(BrowserScreen.getInstance().getWidth(),
                BrowserScreen.getInstance().getHeight() - host.softKeyBar.getBarHeight());
        ListMenu.compact = Platform.isTouch();
        for (int i = 0; i < menu.items.size(); i++) {
            Object entry = menu.getItem(i);
            int type = menu.style;
            int command = ListMenu.getIndex(entry);
            boolean enabled = true;
            // A menu style with no case leaves its entries enabled, since break check skips the
            // assignment.
            check: {
                boolean result;
                types: switch (type) {
                    case -126:
                        result = TextEditor.getInstance().isCommandEnabled(command);
                        break;
                    case -125:
                    case 0:
                    case 1:
                    case 3:
                    case 4: {
                        boolean allowed = true;
                        FormView item;
                        // A window whose first load was stopped has no page: the page's commands are off.
                        byte[] record = (item = getCurrentItem()) == null ? null : FormView.tokenAt(item.selNode, item.selIndex);
                        switch (command) {
                            // These commands are always enabled.
                            case -127:
                            case -103:
                            case 0:
                            case 1:
                            case 5:
                            case 23:
                            case 33:
                            case 38:
                            case 66:
                            case 82:
                            case 83:
                            case 84:
                            case 85:
                            case 86:
                            case 87:
                            case 98:
                            case 99:
                            case 102:
                            case 122:
                                break;
                            // Pages loaded from "ext:lp:" URLs disable -13 and -12.
                            case -13:
                            case -12:
                                if (item != null && item.url != null && item.url.startsWith("ext:lp:")) {
                                    allowed = false;
                                }
                                break;
                            case 8:
                                if (Resources.favorites.size() > 0 && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            // Forward needs a next page or later item, back (12) an earlier item;
                            // both need a non-modal, idle tab.
                            case 11:
                                if (!isModal() && item != null && (item.nextPage != null || hasNextItem()) && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 12:
                                if (!isModal() && hasPreviousItem() && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            // 13 and 64 need a non-local page URL and an idle tab.
                            case 13:
                            case 64:
                                if (item != null && item.url != null && !StringUtil.isLocal(item.url) && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 14:
                                if (!isModal() && item != null && item.prevPage != null && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            // Tab commands need more than one host tab.
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                                if (host.tabs.size() <= 1) {
                                    allowed = false;
                                }
                                break;
                            // 28 needs a non-empty URL link on the page.
                            case 28: {
                                String link;
                                if (item != null && (link = item.getLinkUrl()) != null && StringUtil.isUrl(link) && link.length() != 0) {
                                    break;
                                }
                                allowed = false;
                                break;
                            }
                            // 36 needs an idle tab and a focused link whose first rectangle is an
                            // input type that qualifies or that is wider than the canvas.
                            case 36: {
                                if (item != null && item.selNode != null && item.selIndex != -1 && !isActiveState()) {
                                    if (item.getFocusedLink() != null) {
                                        Vector rects;
                                        if ((rects = item.getRects(item.selNode, item.selIndex)) != null && rects.size() > 0) {
                                            byte[] linkRecord;
                                            if (FormView.isInputType((linkRecord = (byte[]) ((Object[]) rects.elementAt(0))[0])[0])
                                                    && !item.hasFlag(3) && Resources.imageMode != 0 && (item.hasPointer() || !isActiveState())
                                                    || item.selNode.getWidth(item.selNode.indexOfChild((Object) linkRecord)) > host.canvasWidth) {
                                                allowed = true;
                                                break;
                                            }
                                            allowed = false;
                                            break;
                                        }
                                        allowed = false;
                                        break;
                                    }
                                    allowed = false;
                                    break;
                                }
                                allowed = false;
                                break;
                            }
                            // 47 needs a focused record of type 14 on a page without flag 14.
                            case 47:
                                if (item != null && item.selNode != null && item.selIndex != -1 && record[0] == 14 && !isActiveState()
                                        && !item.hasFlag(14) && item.hasRecord(item.selNode, item.selIndex)) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 48:
                                if (item != null && item.url != null && item.selNode != null && item.selIndex != -1 && !StringUtil.isLocal(item.url)
                                        && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 53:
                                if (Strings.languageCount() < 2) {
                                    allowed = false;
                                }
                                break;
                            case 56:
                                if (Resources.viewMode != 2 && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 57:
                                if (Resources.viewMode != 1 && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 58:
                                if (Resources.viewMode != 0 && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            // 61 needs image mode on and an editable type-14 record; failing the
                            // first test leaves result false directly.
                            case 61:
                                if (Resources.imageMode != 0 && item != null && item.selNode != null && item.selIndex != -1
                                        && !isActiveState() && item.hasRecord(item.selNode, item.selIndex)) {
                                    if (FormView.tokenAt(item.selNode, item.selIndex)[0] == 14
                                            && item.isEditable(item.selNode, item.selIndex)) {
                                        break;
                                    }
                                    allowed = false;
                                    break;
                                }
                                result = false;
                                break types;
                            case 63: {
                                String url;
                                if (item != null && (url = item.url) != null && !StringUtil.isInternal(url) && !isActiveState()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            }
                            case 67:
                                if (Resources.fontMode == 0) {
                                    allowed = false;
                                }
                                break;
                            case 68:
                                if (Resources.fontMode == 1) {
                                    allowed = false;
                                }
                                break;
                            // Each zoom entry is disabled while its own mode is active, so the
                            // current choice cannot be picked again.
                            case 75:
                                if (Resources.zoomMode == 0) {
                                    allowed = false;
                                }
                                break;
                            case 76:
                                if (Resources.zoomMode == 1) {
                                    allowed = false;
                                }
                                break;
                            case 77:
                                if (Resources.zoomMode == 2) {
                                    allowed = false;
                                }
                                break;
                            case 78:
                                if (Resources.zoomMode == 3) {
                                    allowed = false;
                                }
                                break;
                            case 79:
                                if (Resources.zoomMode == 4) {
                                    allowed = false;
                                }
                                break;
                            case 89:
                                if (PredictiveTextInput.getInstance().canEdit() && !isActiveState() && canRunAction(false)) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 91:
                                if (isActiveState()) {
                                    allowed = false;
                                }
                                break;
                            // 94 is disabled when the token count exceeds the host's session
                            // limit.
                            case 94: {
                                int count = PredictiveTextInput.getInstance().getTokenCount();
                                BrowserScreen.getInstance();
                                if (count > BrowserScreen.getMaxSessions()) {
                                    allowed = false;
                                }
                                break;
                            }
                            // Any other command needs an idle tab that canRunAction accepts.
                            default:
                                if (!isActiveState() && canRunAction(false)) {
                                    break;
                                }
                                allowed = false;
                                break;
                        }
                        result = allowed;
                        break;
                    }
                    // Download menus defer to isDownloadCommandEnabled and bookmark menus to
                    // isBookmarkCommandEnabled.
                    case -122:
                    case -115:
                        result = isDownloadCommandEnabled(command);
                        break;
                    // File-browser menus cast subTab to FileBrowser and check its current item.
                    case -121: {
                        boolean allowed = true;
                        FileBrowser browser;
                        FormView item = (browser = (FileBrowser) subTab).screenManager.getCurrentItem();
                        switch (command) {
                            case 0:
                            case 24:
                            case 25:
                            case 102:
                                if (item.isReady() && browser.canModify()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 3:
                                if (item.isReady() && browser.hasClipboard()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 21:
                            case 23:
                                if (item.isReady() && browser.canModify()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            // 103 needs form data on the current page whose fields include one of
                            // type 2.
                            case 103: {
                                FormView current;
                                byte[] data;
                                if ((data = (byte[]) (current = host.currentPage().getCurrentItem()).getData()) == null) {
                                    allowed = false;
                                }
                                if (FormHandler.findField(current.formData, data, 2) == null) {
                                    allowed = false;
                                }
                                break;
                            }
                            // 104 needs a current path that is an image, a media file or has the
                            // ".uhtml" extension.
                            case 104: {
                                String path;
                                if ((path = browser.currentFullPath()) != null
                                        && (DownloadManager.isImage(path) || DownloadManager.isMediaFile(path)
                                                || FileHandle.getExtension(path).equals(".uhtml"))) {
                                    break;
                                }
                                allowed = false;
                                break;
                            }
                            case 105:
                            case 117: {
                                String path;
                                if ((path = browser.currentFullPath()) != null && DownloadManager.isImage(path)) {
                                    break;
                                }
                                allowed = false;
                                break;
                            }
                            default:
                                break;
                        }
                        result = allowed;
                        break;
                    }
                    case -120:
                        result = isBookmarkCommandEnabled(command);
                        break;
                    // Image menus need the page to hold images; 111 to 115 also need a pointer.
                    case 5: {
                        boolean allowed = true;
                        FormView item = getCurrentItem();
                        switch (command) {
                            case 61:
                                if (!isActiveState() && item.images.size() > 0) {
                                    break;
                                }
                                allowed = false;
                                break;
                            case 111:
                            case 112:
                            case 113:
                            case 114:
                            case 115:
                                if (item.images.size() > 0 && item.hasPointer()) {
                                    break;
                                }
                                allowed = false;
                                break;
                            default:
                                break;
                        }
                        result = allowed;
                        break;
                    }
                    default:
                        break check;
                }
                enabled = result;
            }
            ListMenu.setActive(entry, enabled);
        }
        // Styles 1 and 4 take their labels from CacheManager, keyed by the first int of each row.
        if (menu.style == 1 || menu.style == 4) {
            if (menu != null) {
                for (int i = 0; i < menu.items.size(); i++) {
                    Object[] row;
                    String label = CacheManager.getLabel(((int[]) (row = (Object[]) menu.items.elementAt(i))[0])[0]);
                    row[2] = label;
                }
            }
        }
    }

    public final void closeMenuIfDone(ListMenu menu) {
        // Only an open menu is closed.
        if (menu != null && menu.dirty) {
            ListMenu root;
            // The whole menu tree, submenus included, is closed first.
            if ((root = menu.getRoot()) != null) {
                root.reset();
            }
            showHiddenView();
        }
    }

    public final void closeAll() {
        // The dialog menu closes before the current menu.
        closeMenuIfDone(dialogMenu);
        closeMenuIfDone(currentMenu());
    }

    private void handleSubMenu(ListMenu menu) {
        if (menu == null) {
            return;
        }
        int index = menu.selectedIndex;
        ListMenu subMenu;
        if ((subMenu = menu.getChild(index)) != null) {
            updateMenuItems(subMenu);
            // The submenu opens 2 pixels over the parent's right edge, level with the chosen
            // entry.
            subMenu.openAt(menu.getRight() - 2, menu.getItemY(index) - 2);
        }
    }

    /**
     * Runs the chosen menu entry.
     */
    private void handleMenuKey(ListMenu menu, Object entry) {
        if (entry != null) {
            // Arrow entries scroll the menu and inactive entries are ignored.
            if (ListMenu.isUpArrow(entry)) {
                menu.selectUp();
                return;
            }
            if (ListMenu.isDownArrow(entry)) {
                menu.selectDown();
                return;
            }
            if (!ListMenu.isActive(entry)) {
                return;
            }
            if (ListMenu.hasSubMenu(entry)) {
                handleSubMenu(menu);
                return;
            }
            // The index is read before closing, since closing resets the menu.
            int index = menu.selectedIndex;
            closeMenuIfDone(menu);
            byte action = (byte) ListMenu.getIndex(entry);
            // Panel styles open a host panel with their style and action; style 4 opens a panel
            // for the index when it is within the item count.
            switch (menu.style) {
                case -126:
                case -124:
                case -122:
                case -121:
                case -120:
                case -116:
                case -115:
                    host.openPanel((byte) menu.style, action, null);
                    break;
                case 4:
                    if (index <= menu.itemCount()) {
                        host.openPanel(action, (byte) index, null);
                        break;
                    }
                    host.executeAction(action);
                    break;
                default:
                    host.executeAction(action);
                    break;
            }
            if (menu.style == 0) {
                // Shows a one-time hint for the first main-menu action used.
                if (!CacheManager.isHintsDisabled() && rememberPage) {
                    int[] actions;
                    int[] hints;
                    if (CacheManager.isSimple()) {
                        actions = new int[]{1, 11, 12, 14, 23, 28, 21};
                        hints = new int[]{373, 375, 376, 374, 377, 378, 379};
                    } else {
                        actions = new int[]{1, 11, 12, 14, 23, 21, 4, 28, 13};
                        hints = new int[]{364, 365, 366, 367, 368, 369, 370, 371, 372};
                    }
                    // The tables run in parallel: action 11 shows hint 375 in simple mode and 365
                    // otherwise; once shown, rememberPage stays false for this tab.
                    boolean found = false;
                    int position = -1;
                    for (int i = 0; i < actions.length; i++) {
                        if (action == actions[i]) {
                            found = true;
                            position = i;
                            break;
                        }
                    }
                    if (found) {
                        host.showHint(Strings.get(hints[position]));
                        rememberPage = false;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Handles a key while a menu is open.
     *
     * @return true when a menu was open
     */
    public final boolean handleMenuEvent(ListMenu menu, int key, int keyState) {
        ListMenu top;
        // Keys go to the focused menu, which may be a submenu.
        if ((top = menu.findFocused()) != null && top.dirty) {
            if (KeyClass.isNumeric(key) && keyState == 0) {
                // Digits pick entries by position: '1' is 0, '0' is 9, '*' 10 and '#' 11; style
                // -125 maps '0' to 0 instead.
                String keys = "1234567890*#";
                if (top.style == -125) {
                    keys = "0123456789*#";
                }
                int index = keys.indexOf(key);
                Object entry;
                if ((entry = top.getItem(index)) != null && ListMenu.isActive(entry)) {
                    top.setSelection(index);
                    handleMenuKey(top, entry);
                }
            }
            // FIRE selects on release; other keys act on press.
            if (key == KeyClass.FIRE && keyState == 2) {
                handleMenuKey(top, top.getSelectedItem());
            } else if (keyState == 0) {
                switch (key) {
                    case KeyClass.SOFT_RIGHT:
                        closeMenuIfDone(menu);
                        break;
                    case KeyClass.SOFT_LEFT:
                        handleMenuKey(top, top.getSelectedItem());
                        break;
                    case KeyClass.UP:
                        top.selectUp();
                        break;
                    case KeyClass.LEFT:
                        // LEFT returns to the parent menu, or closes a top-level menu.
                        if (top.hasParent()) {
                            top.reset();
                            top.parent.setFocused(true);
                            break;
                        }
                        closeMenuIfDone(menu);
                        break;
                    case KeyClass.RIGHT:
                        if (ListMenu.hasSubMenu(top.getSelectedItem())) {
                            handleSubMenu(top);
                        }
                        break;
                    case KeyClass.DOWN:
                        top.selectDown();
                        break;
                    default:
                        break;
                }
            }
            // Returns true whenever a menu was open, even if the key changed nothing.
            BrowserScreen.getInstance().repaintNow(128);
            return true;
        }
        return false;
    }

    /**
     * Handles a pointer event (0 press, 1 drag, 2 release) while a menu is
     * open.
     *
     * @return true when a menu was open
     */
    public final boolean handleMenuItems(ListMenu menu, int x, int y, int event) {
        ListMenu top;
        if ((top = menu.findFocused()) != null && top.dirty) {
            // The chain runs from the focused submenu up to the root, so the innermost menu
            // containing the point gets the event.
            Vector chain = new Vector<>();
            ListMenu current = top;
            while (true) {
                chain.addElement(current);
                if (current.parent == null) {
                    break;
                }
                current = current.parent;
            }
            boolean handled = false;
            for (int i = 0; i < chain.size(); i++) {
                ListMenu candidate;
                if (!(candidate = (ListMenu) chain.elementAt(i)).contains(x, y)) {
                    continue;
                }
                Object entry = candidate.itemAt(x, y);
                // Event 0 is press, 1 drag and 2 release; dragging over an arrow entry scrolls.
                switch (event) {
                    case 0:
                        candidate.clearHighlight();
                        candidate.setFocused(true);
                        if (!ListMenu.isDownArrow(entry) && !ListMenu.isUpArrow(entry) && ListMenu.isActive(entry)) {
                            candidate.selectMatching(entry);
                        }
                        break;
                    case 1:
                        candidate.clearHighlight();
                        candidate.setFocused(true);
                        if (ListMenu.isDownArrow(entry)) {
                            candidate.selectDown();
                            break;
                        }
                        if (ListMenu.isUpArrow(entry)) {
                            candidate.selectUp();
                            break;
                        }
                        if (ListMenu.isActive(entry)) {
                            candidate.selectMatching(entry);
                        }
                        break;
                    case 2:
                        handleMenuKey(candidate, entry);
                        break;
                    default:
                        break;
                }
                handled = true;
                break;
            }
            // A press and release outside every menu closes it.
            if (!handled) {
                // A press outside sets cancelPending, and the following release outside closes the
                // menu.
                if (event == 0) {
                    cancelPending = true;
                }
                if (cancelPending && event == 2) {
                    closeMenuIfDone(top);
                    cancelPending = false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isBookmarkCommandEnabled(int cmd) {
        boolean enabled = true;
        FormView item = getCurrentItem();
        Resource selected = null;
        // The selection comes from the sub-tab or page screen when it is a BookmarkManager;
        // entries with flag 2 count as no selection.
        if ((subTab != null ? subTab : item.screen) instanceof BookmarkManager && (selected = ((BookmarkManager) (subTab != null ? subTab : item.screen)).getSelected()) != null
                && StringUtil.hasFlag(selected.flags, 2)) {
            selected = null;
        }
        // 2 and 13 need a previous neighbour, 3 and 14 a next one, 4 at least two bookmarks, 6 an
        // entry without flag 1, 7 a root tab without earlier pages, and 11, 12, 15 a selection.
        switch (cmd) {
            case 2:
            case 13:
                if (selected != null && BookmarkManager.findNeighbor(selected, -1) != null) {
                    return enabled;
                }
                return false;
            case 3:
            case 14:
                if (selected != null && BookmarkManager.findNeighbor(selected, 1) != null) {
                    return enabled;
                }
                return false;
            case 4:
                if (BookmarkManager.bookmarks.size() < 2) {
                    return false;
                }
                return enabled;
            case 6:
                if (selected != null && !StringUtil.hasFlag(selected.flags, 1)) {
                    return enabled;
                }
                return false;
            case 7:
                if (!isModalNow() && !hasPreviousItem()) {
                    return enabled;
                }
                return false;
            case 11:
            case 12:
            case 15:
                if (selected == null) {
                    return false;
                }
                return enabled;
            default:
                return enabled;
        }
    }

    private boolean isDownloadCommandEnabled(int cmd) {
        boolean enabled = true;
        DownloadTask task = DownloadManager.manager.current();
        // Without a task status stays -2 and kind 0, which every status test below rejects.
        byte status = -2;
        byte kind = 0;
        if (task != null) {
            status = task.status;
            kind = task.kind;
        }
        switch (cmd) {
            case -99:
            case 4:
                if (task != null && kind == 1 && status == 4 && DownloadManager.isReady()) {
                    return enabled;
                }
                return false;
            case 1:
            case 3:
            case 19:
                if (task == null) {
                    return false;
                }
                return enabled;
            case 5:
            case 6:
                if (task != null && kind == 1 && status == 4 && task.progress() != 0 && DownloadManager.isReady()) {
                    return enabled;
                }
                return false;
            case 10:
                if (task != null && status != 1 && status != 3) {
                    return enabled;
                }
                return false;
            case 11:
                if (task != null && status != -1 && status != 0) {
                    return enabled;
                }
                return false;
            case 13:
                if (task != null) {
                    if (kind == 1 && (status != 6 && status != 5 && status != 7 && status != 4 && status != 8 || !DownloadManager.isReady())) {
                        return false;
                    }
                    return enabled;
                }
                return false;
            case 14:
                if (!DownloadManager.hasState(DownloadManager.stateFlag)) {
                    return false;
                }
                return enabled;
            case 17:
            case 18:
                if (!DownloadManager.hasState(1)) {
                    return false;
                }
                return enabled;
            case 32:
            case 33:
                if (task != null && status != -1 && status != 0) {
                    return enabled;
                }
                return false;
            // Status 2 can come only from a task, so the task is present when its path is read.
            case 34:
                if (status == 2 && (DownloadManager.manager.isQueued((DownloadTask) null) || DownloadManager.isImage(task.path)
                        || Platform.hasFileAccess())) {
                    return enabled;
                }
                return false;
            // 63 needs both navigation mode 1 and a valid download path.
            case 63:
                if (NaviManager.mode != 1) {
                    enabled = false;
                }
                if (!BrowserScreen.checkPath(DownloadManager.manager.getPath())) {
                    enabled = false;
                }
                return enabled;
            case 64:
                if (!isModalNow() && !hasPreviousItem()) {
                    return enabled;
                }
                return false;
            case 65:
            case 68:
                if (task == null) {
                    return false;
                }
                return enabled;
            default:
                return enabled;
        }
    }

    public static ListMenu buildPageMenu() {
        // Style 3 with entries for actions 13, -12, 64 and 24.
        ListMenu menu;
        (menu = new ListMenu(3)).addItem(Strings.get(294), 13);
        menu.addItem(Strings.get(407), -12);
        menu.addItem(Strings.get(627), 64);
        menu.addItem(Strings.get(359), 24);
        return menu;
    }

    public final boolean hasPreviousItem() {
        // Uses the one-step rule of findNextFocusable.
        if (findNextFocusable(-1) != -1) {
            return true;
        }
        return false;
    }

    public final boolean hasNextItem() {
        if (findNextFocusable(1) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes the tab area from the screen and refocuses the page.
     */
    public final void updateLayout() {
        int top;
        // Full screen puts the tab at the top; the height then reaches the canvas bottom again.
        if ((top = BrowserScreen.isFullScreen() ? 0 : host.getScrollOffset()) != originY) {
            originY = (short) top;
        }
        if (originY + height != host.canvasHeight) {
            height = (short) (host.canvasHeight - originY);
        }
        // Refocusing reapplies tab-bar and viewport sizes after the area changes.
        focusItem(focusIndex);
        host.inputBar.layout();
    }

    public final String getTitle() {
        FormView item;
        int index;
        // A page bound to a shortcut key shows the shortcut's name instead of its own title.
        if ((index = ShortcutKeys.findIndex(item = getCurrentItem())) != -1) {
            return ShortcutKeys.getInstance().getName(index);
        }
        return item.getTitle();
    }

    public final void saveLayout() {
        // Once set to 0, barMode stays 0, so the title bar keeps being drawn and reserved.
        savedX = (short) width;
        savedY = (short) BrowserScreen.titleHeight;
        if (barMode != 0) {
            barMode = 0;
        }
    }

    /**
     * Draws the title bar; the tiled background is cached in the screen's
     * image cache.
     */
    public final void drawTitleBar(Graphics2 g, int w, int h, String label) {
        g.save();
        // The cached bar is rebuilt only when missing or too short; a change in width alone reuses
        // it.
        if (host.imageCache[0] == null || host.imageCache[0] != null && h > host.imageCache[0].getHeight()) {
            Image tile;
            int tileWidth = (tile = Resources.image(37)).getWidth();
            Image bar = Image.createImage(w, h);
            Graphics2 barGraphics;
            (barGraphics = new Graphics2(bar.getGraphics())).setColor(Resources.colors[3]);
            barGraphics.fillRect(0, 0, w, h);
            for (int x = 0; x < w; x += tileWidth) {
                barGraphics.drawImage(tile, x, 0, 20);
            }
            Image left;
            if ((left = Resources.image(39)) != null) {
                barGraphics.drawImage(left, 0, 0, 20);
            }
            Image middle;
            if ((middle = Resources.image(40)) != null) {
                barGraphics.drawImage(middle, w - middle.getWidth() >> 1, 0, 20);
            }
            Image right;
            if ((right = Resources.image(41)) != null) {
                barGraphics.drawImage(right, w - right.getWidth(), 0, 20);
            }
            host.imageCache[0] = null;
            host.imageCache[0] = bar;
        }
        if (host.imageCache[0] != null) {
            g.drawImage(host.imageCache[0], 0, 0, 20);
        }
        g.setColor(Resources.colors[4]);
        g.setFontObject(StringUtil.toFont(BrowserScreen.defaultFont));
        // The label is centred with an ellipsis when too long.
        g.drawStringEllipsis(label, 0, 0, w, h, 2, 2, "...", true, 1);
        BrowserScreen.getInstance().paintOverlay(g, 0, 0, w, h);
        g.restore();
    }

    private boolean setFlag(int val) {
        // Returns true only on change, so focusItem relays out only when the bar appears or
        // disappears.
        if (barState != val) {
            barState = (byte) val;
            return true;
        }
        return false;
    }

    public final void setTopOffset(int value) {
        // Writes originX; layoutPanels is not rerun.
        originX = (short) value;
    }

    public final void setBottomOffset(int value) {
        // Writes originY.
        originY = (short) value;
    }

    public final void setLeftOffset(int value) {
        // Writes width.
        width = (short) value;
    }

    public final void setRightOffset(int value) {
        // Writes height.
        height = (short) value;
    }

    /**
     * Places the tab bar, the page viewport and the box inside the tab
     * area.
     */
    public final void layoutPanels() {
        int top = 0;
        // savedY 20, a shown bar of 30 and height 300 give contentY 20, viewY 50 and viewHeight
        // 250; a 40-pixel box then sits at y 210 and the page's own view height becomes 210.
        if (barMode == 0) {
            top = 0 + savedY;
        }
        if (barState == 0) {
            contentY = (short) top;
            top += barHeight;
        }
        viewWidth = (short) width;
        int available = height;
        if (barState == 0) {
            available -= barHeight;
        }
        if (barMode == 0) {
            available -= savedY;
        }
        viewHeight = (short) available;
        if (box != null) {
            box.reset();
            box.setX(0);
            box.setY(viewHeight - box.bounds[3]);
            available -= box.bounds[3];
        }
        FormView item;
        if ((item = getCurrentItem()) != null) {
            item.setViewHeight(available);
            if (item.viewWidth != viewWidth) {
                item.setViewWidth(viewWidth);
            }
        }
        viewY = (short) top;
    }

    /**
     * Returns the tab below a modal tab, or null for other tabs.
     */
    public final BrowserTab getParentTab() {
        if (modalDepth == 2) {
            int index;
            // A depth-2 tab returns the modal tab below it, or the host's current tab when it is
            // first in the list or not found.
            if ((index = host.modalTabs.indexOf(this)) > 0) {
                return (BrowserTab) host.modalTabs.elementAt(index - 1);
            }
            return host.getTab(host.currentTabIndex);
        }
        return null;
    }
}
