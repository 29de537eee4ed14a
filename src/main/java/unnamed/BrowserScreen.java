package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.*;
import java.util.*;

/**
 * The browser's one Canvas. It owns the windows (root tabs, each a BrowserTab), the modal tabs
 * stacked over them (panels such as the bookmark manager and the file browser, and forms opened
 * with openForm), the chrome around them (title bar with the window markers, soft-key bar,
 * notice bar, status band, toasts), the main menu, the yes/no popup and the message dialog.
 * Keys go to the popup or dialog first, then the text editor, then an open menu, then the
 * current tab (which hands them to its sub-screen or page).
 */
public class BrowserScreen extends Canvas implements CommandListener {
    /**
     * The start page, built here with the document builder.
     */
    public static final String HOME_URL = "ext:lp:lp_home";

    public static final String HOME_TITLE = "Home";

    /**
     * Record store holding versionString in its one record.
     */
    private static final String VERSION_STORE = "version";

    /**
     * Action ids of the main and context menus (executeAction) that this screen runs itself.
     */
    public static final byte ACTION_EXIT = 1;
    public static final byte ACTION_FILES = 2;
    public static final byte ACTION_HOME = 4;
    public static final byte ACTION_FORWARD = 11;
    public static final byte ACTION_BACK = 12;
    public static final byte ACTION_ADD_BOOKMARK = 13;
    public static final byte ACTION_PREVIOUS_PAGE = 14;
    public static final byte ACTION_CLOSE_WINDOW = 21;
    public static final byte ACTION_NEXT_WINDOW = 22;
    public static final byte ACTION_NEW_WINDOW = 23;
    public static final byte ACTION_WINDOW_LIST = 24;
    public static final byte ACTION_CLOSE_OTHERS = 25;
    public static final byte ACTION_OPEN_IN_NEW = 28;
    public static final byte ACTION_REFRESH = 30;
    public static final byte ACTION_PROPERTIES = 33;
    public static final byte ACTION_ADDRESS = 63;
    /** The main menu's way to the address bar from any page: runs inputBarCommand. */
    public static final byte ACTION_ADDRESS_BAR = 6;
    public static final byte ACTION_SELECT_TEXT = 89;
    public static final byte ACTION_CLEAR_DATA = 99;
    public static final byte ACTION_CONTEXT_MENU = 102;
    public static final byte ACTION_BOOKMARKS = 120;
    /** The downloads list (its menus are the panels -122 and -115). */
    public static final byte ACTION_DOWNLOADS = 122;
    /** The favourites page (the bookmark list as a page), its picker. */
    public static final byte ACTION_FAVORITES = 8;
    /** The main menu's view submenu (view mode 58/57/56, font 67/68, zoom 75-79). */
    public static final byte ACTION_VIEW = 80;
    /** The zoomed-out overview on or off (switchView), in the view submenu. */
    public static final byte ACTION_OVERVIEW = 59;
    /** The settings popup (openSettings), in the view submenu. */
    public static final byte ACTION_SETTINGS = 98;
    /** The shortcut keys as a picker; binding and unbinding the window's page to a key. */
    public static final byte ACTION_SHORTCUTS = 81;
    public static final byte ACTION_BIND_KEY = 84;
    /** The shortcut list: select picks a free key (or opens a bound one), Bind gives it the page. */
    public static final byte ACTION_SHORTCUT_LIST = 83;
    public static final byte ACTION_UNBIND_KEY = 87;
    /** A shortcut-list row's menu: open a bound key's page; bind the window's page to a free key. */
    public static final byte ACTION_OPEN_SHORTCUT = 82;
    public static final byte ACTION_BIND_HERE = 85;
    /** The link menu's copy of the focused link's address (enabled on a link record). */
    public static final byte ACTION_COPY_LINK = 47;
    /** The page menus' download of the page (enabled, as Add bookmark, on a non-local address). */
    public static final byte ACTION_SAVE_PAGE = 64;
    /** The file manager's image view (FileBrowser.showItemMenu): Next, its Menu, and Back to the list. */
    public static final byte ACTION_IMAGE_NEXT = 125;
    public static final byte ACTION_IMAGE_MENU = 107;
    public static final byte ACTION_IMAGE_BACK = 109;

    /** Labels of the favourites, view and shortcut entries (actionLabel looks here too). */
    private static final int[] SETTING_IDS = {8, 56, 57, 58, 67, 68, 75, 76, 77, 78, 79, 80, 81, 59, 98};

    private static final String[] SETTING_LABELS = {"Favourites", "Text only", "Fit to screen", "Normal view",
            "Small font", "Medium font", "Zoom: smallest", "Zoom: smaller", "Zoom: normal", "Zoom: larger",
            "Zoom: largest", "View", "Shortcut keys", "Overview", "Settings"};

    /**
     * Labels of the action ids offered in menus (addMenuItems).
     */
    private static final int[] LABEL_IDS = {1, 2, 4, 5, 6, 11, 12, 13, 14, 21, 22, 23, 24, 25, 28, 30, 33, 36, 47, 60, 63,
            64, 82, 83, 84, 85, 86, 87, 89, 99, 102, 120, 122};

    private static final String[] LABELS = {"Exit", "Files", "Home", "Account", "Address", "Forward", "Back", "Add bookmark",
            "Previous page", "Close window", "Next window", "New window", "Windows", "Close other windows",
            "Open in new window", "Refresh", "Page properties", "Full text", "Copy link", "Clear", "Page address",
            "Save page", "Open", "Edit shortcuts", "Bind key", "Bind key here", "Move shortcut", "Delete shortcut",
            "Select text", "Clear private data", "Context menu", "Bookmarks", "Downloads"};

    /**
     * Main menu: action ids in order (the digit keys 1..9, 0 pick the first ten).
     */
    private static final int[] MAIN_MENU = {ACTION_NEW_WINDOW, ACTION_WINDOW_LIST, ACTION_CLOSE_WINDOW, ACTION_HOME,
            ACTION_BOOKMARKS, ACTION_ADD_BOOKMARK, ACTION_BACK, ACTION_FORWARD, ACTION_REFRESH, ACTION_FILES,
            ACTION_DOWNLOADS, ACTION_SELECT_TEXT, ACTION_CLEAR_DATA, ACTION_PROPERTIES, ACTION_ADDRESS_BAR, ACTION_EXIT};

    private static BrowserScreen instance;

    public static boolean adsEnabled;

    public static Object[] alphaLevels = new Object[]{new Integer(64), new Integer(96), new Integer(128), new Integer(160)};

    /**
     * 1 = scroll without easing.
     */
    public static int animationMode;

    /**
     * Flags of the touch under way: 2 while a hold runs (the long-press spinner shows), 1 once a
     * swipe has run its page command. A press clears them.
     */
    public static byte touchFlags;

    public static int cursorMode;

    public static boolean cursorMoved;

    /**
     * Set when a long press has fired; the release that ends it is swallowed and clears it.
     */
    public static boolean holdFired;

    public static byte defaultFont;

    public static long elapsed;

    /**
     * The key code (after mapping to game actions) whose release activates the focused element.
     */
    public static int fireKeyCode = 8;

    /**
     * Set on the first run of this version: the first context menu is the settings menu.
     */
    public static boolean firstRun;

    public static int focusSide;

    public static int font;

    public static Object[] highlightColors = new Object[]{new Integer(0x3080E0), new Integer(0xFFE080), new Integer(0x3080E0), new Integer(0x808080)};

    public static boolean isTouching;

    public static int keyMode;

    public static long lastScrollTime;

    public static int[] leftGuideRect = new int[4];

    public static int loadingState;

    /**
     * 1 while a menu is shown (set by BrowserTab).
     */
    public static int menuOpen;

    public static boolean needsRedraw;

    /**
     * The URL the address bar starts from.
     */
    public static String pendingUrl;

    public static int[] rightGuideRect = new int[4];

    public static int screenMode;

    public static int titleHeight;

    /** The pointer, not the keys, was used last (a touch device starts so). */
    public static boolean touchEnabled;

    /**
     * App property that, when set, tells that an update was installed.
     */
    public static String updateFlagKey = "App-Updated";

    public static boolean useFrameCache;

    /**
     * The build name this program last ran with; WebClient compares it with Strings.platformName.
     */
    public static String versionString;

    public BaseBox activeBox;

    public Command addCmd;

    public BrowserCommand backCommand;

    public BrowserCommand backKey;

    public BrowserCommand bindKeyCommand;

    public BottomBarMenu bottomBarMenu;

    public int cachedItemHash;

    public int cachedItemVersion;

    public int[] cachedScroll = new int[2];

    /**
     * Area for the tabs: the canvas less the soft-key bar.
     */
    public int canvasHeight;

    public int canvasWidth;

    public BrowserCommand clearDataCommand;

    public BrowserCommand closeCommand;

    public Command cmdBack;

    public Command cmdDone;

    public Command cmdEdit;

    public Command cmdGo;

    public Command cmdLink;

    public Command cmdOk;

    public Command cmdRefresh;

    public Command cmdSend;

    public int contentBottom;

    public ListMenu coreHandler;

    public FormView currentSpace2;

    /**
     * Index of the current window in tabs.
     */
    public int currentTabIndex;

    /**
     * Sub-screen given to every new tab; none by default.
     */
    public BaseScreen dataSource;

    public Dialog dialog;

    public Vector dirtyRects = new Vector();

    public Display display;

    public int displayMode;

    public BrowserCommand doneCommand;

    public LayoutNode findResult;

    public FormState formState;

    /**
     * Right soft key of a page with history: goes back.
     */
    public BrowserCommand goCommand;

    public boolean hasFavor;

    public int height;

    public Highlighter highlighter;

    public History history;

    public Image[] icons = new Image[24];

    public Image[] imageCache = new Image[18];

    public InputBar inputBar;

    public BrowserCommand inputBarCommand;

    public int inputCounter;

    public BaseBox layout;

    /**
     * 2 while the text editor's pending multi-tap may time out (TextEditor.runWorker).
     */
    public int layoutMode = 2;

    public MenuBar menuBar;

    public BrowserCommand menuCancelCommand;

    public BrowserCommand menuCommand;

    public BrowserCommand menuSelectCommand;

    public javax.microedition.midlet.MIDlet midlet;

    /**
     * Tabs shown over the current window, the top one last.
     */
    public Vector modalTabs = new Vector();

    public BrowserCommand moreMenuCommand;

    public Stack navStack = new Stack();

    public BrowserCommand nextTabCommand;

    public NoticeBar noticeBar;

    public int offsetY;

    public BrowserCommand optionsMenuCommand;

    public PageIndicator pageIndicator;

    public int paintTime;

    public BrowserCommand pickerOkCommand;

    public Popup popup;

    public BrowserCommand propertiesCommand;

    public BrowserCommand refreshCommand;

    public int screenWidth;

    public SoftKeyBar softKeyBar;

    public StatusBand statusBand;

    public BrowserCommand stopCommand;

    public BrowserCommand switchCommand;

    public Hashtable tabIcons = new Hashtable();

    public BrowserCommand tabListCommand;

    public ListMenu tabMenu;

    /**
     * Slot order of a page's sub-tabs: odd indices to the left, even to the right of tab 0.
     */
    public byte[] tabOrder = {9, 7, 5, 3, 1, 0, 2, 4, 6, 8};

    /**
     * The windows.
     */
    public Vector tabs = new Vector();

    public short titleBarHeight;

    /**
     * 2 = no title bar.
     */
    public int titleBarMode;

    public Toolbar toolbar;

    public BrowserCommand unbindKeyCommand;

    public short width;

    /**
     * The main menu shared by every window.
     */
    public ListMenu mainMenu;

    private Options options;

    private UserPanel userPanel;

    /**
     * Soft keys set by setSoftkeys (menus, selection) instead of the tab's own.
     */
    private boolean softOverride;

    private BrowserCommand softLeft;

    private BrowserCommand softRight;

    private BrowserCommand dialogOkCommand;

    /**
     * Set while a confirmed command runs again, so its confirm call lets it through.
     */
    private boolean confirmed;

    private String toastText;

    private long toastUntil;

    private Timer timer;

    private int pendingFlags;

    private int theme;

    private String[] lastMessage;

    /**
     * A key whose press closed the popup or a dialog; its release is dropped.
     */
    /** A key whose release is dropped (its press closed something); a new press clears it. */
    int swallowedKey;

    public BrowserScreen(WebClient midlet) {
        instance = this;
        this.midlet = midlet;
        display = midlet.display;
        setFullScreenMode(true);
        defaultFont = StringUtil.getFont(0, 0);
        font = defaultFont;
        touchEnabled = Platform.isTouch();
        statusBand = new StatusBand();
        softKeyBar = new SoftKeyBar();
        noticeBar = new NoticeBar();
        pageIndicator = new PageIndicator();
        inputBar = new InputBar();
        menuBar = new MenuBar();
        toolbar = new Toolbar();
        formState = new FormState();
        bottomBarMenu = new BottomBarMenu();
        history = new History();
        options = new Options();
        userPanel = new UserPanel();
        createCommands();
        popup = new Popup(new BrowserCommand("Yes", (short) -1), new BrowserCommand("No", (short) -1));
        updateSize();
        timer = new Timer();
        versionString = readVersion();
    }

    /**
     * The build name stored by the last first run, or null.
     */
    private static String readVersion() {
        byte[] data = Resources.readRecord(VERSION_STORE);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeVersion(String version) {
        if (version != null) {
            Resources.writeRecord(VERSION_STORE, StringUtil.toBytes(version));
        }
    }

    private void createCommands() {
        menuCommand = new BrowserCommand(label(4, "Menu"), (short) -1);
        backCommand = new BrowserCommand(label(5, "Back"), (short) -1);
        backKey = new BrowserCommand(label(5, "Back"), (short) -1);
        goCommand = new BrowserCommand(label(5, "Back"), (short) ACTION_BACK);
        menuSelectCommand = new BrowserCommand("Select", (short) -1);
        menuCancelCommand = new BrowserCommand("Cancel", (short) -1);
        optionsMenuCommand = new BrowserCommand("Options", (short) -1);
        moreMenuCommand = new BrowserCommand("More", (short) -1);
        stopCommand = new BrowserCommand("Stop", (short) -1);
        pickerOkCommand = new BrowserCommand("OK", (short) -1);
        propertiesCommand = new BrowserCommand("Properties", (short) -1);
        closeCommand = new BrowserCommand("Close", (short) -1);
        nextTabCommand = new BrowserCommand("Next", (short) -1);
        refreshCommand = new BrowserCommand("Refresh", (short) -1);
        bindKeyCommand = new BrowserCommand("Bind", (short) -1);
        unbindKeyCommand = new BrowserCommand("Unbind", (short) -1);
        tabListCommand = new BrowserCommand("Windows", (short) -1);
        clearDataCommand = new BrowserCommand("Clear", (short) -1);
        doneCommand = new BrowserCommand("Done", (short) -1);
        inputBarCommand = new BrowserCommand("Address", (short) -1);
        switchCommand = new BrowserCommand("View", (short) -1);
        dialogOkCommand = new BrowserCommand("OK", (short) -1);
        cmdOk = new Command("OK", Command.OK, 1);
        cmdBack = new Command("Back", Command.BACK, 1);
        cmdDone = new Command("Done", Command.OK, 1);
        cmdEdit = new Command("Edit", Command.SCREEN, 2);
        cmdGo = new Command("Go", Command.OK, 1);
        cmdLink = new Command("Link", Command.SCREEN, 3);
        cmdRefresh = new Command("Refresh", Command.SCREEN, 4);
        cmdSend = new Command("Send", Command.OK, 1);
        addCmd = new Command("Add", Command.SCREEN, 2);
    }

    /**
     * The UI string by number, or the fallback while none is served.
     */
    private static String label(int id, String fallback) {
        String text = Strings.get(id);
        return text != null ? text : fallback;
    }

    /**
     * Line height of the chrome (bars, toasts, message boxes): defaultFont's height, at least 12.
     */
    public static int chromeFontHeight() {
        return Math.max(StringUtil.fontHeight(defaultFont), 12);
    }

    /**
     * A chrome colour: the light value as given, its inverse in the dark theme.
     */
    public static int color(int light) {
        return Resources.isDarkTheme() ? 0xFFFFFF - light : light;
    }

    public static BrowserScreen getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ static queries

    public static void addMenuItems(ListMenu menu, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            menu.addItem(actionLabel(ids[i]), ids[i]);
        }
    }

    /**
     * The menu label of an action id.
     */
    public static String actionLabel(int id) {
        for (int i = 0; i < LABEL_IDS.length; i++) {
            if (LABEL_IDS[i] == id) {
                return LABELS[i];
            }
        }
        for (int i = 0; i < SETTING_IDS.length; i++) {
            if (SETTING_IDS[i] == id) {
                return SETTING_LABELS[i];
            }
        }
        return String.valueOf(id);
    }

    public static boolean checkPath(Object path) {
        return path != null && path.toString().length() > 0;
    }

    /**
     * Most characters that a text selection may copy.
     */
    public static int getMaxSessions() {
        return 2048;
    }

    public static boolean hasHistory() {
        return false;
    }

    public static boolean hasOption() {
        return false;
    }

    public static boolean hitTest(FormState state, short x, short y) {
        return state != null && state.contains(x, y);
    }

    public static boolean isBusy() {
        BrowserTab tab;
        return instance != null && (tab = instance.currentPage()) != null && tab.isActiveState();
    }

    public static boolean isFullScreen() {
        return Resources.fullScreen;
    }

    public static boolean isKeyCapture() {
        return false;
    }

    public static boolean isLoading() {
        return false;
    }

    public static boolean isMenuMode() {
        return menuOpen == 1;
    }

    /**
     * True while the yes/no popup or a message dialog is up: commands then go to handleCommand.
     */
    public static boolean isModalDialog() {
        return instance != null && (instance.popup.shown || instance.dialog != null);
    }

    public static boolean isOverlayMode() {
        return false;
    }

    /**
     * True while the browser screen is not the one shown (the program is in the background).
     */
    public static boolean isPaused() {
        return instance == null || !instance.isShown();
    }

    public static boolean isPrivateMode() {
        return false;
    }

    public static boolean isReading() {
        return false;
    }

    public static boolean isTitleHidden() {
        return instance != null && instance.titleBarMode == 2;
    }

    /**
     * Puts a typed host first in the list, without repeats, keeping at most 20.
     */
    public static void rememberUrl(String url, Vector list) {
        if (url == null || list == null) {
            return;
        }
        list.removeElement(url);
        list.insertElementAt(url, 0);
        while (list.size() > 20) {
            list.removeElementAt(list.size() - 1);
        }
    }

    // ------------------------------------------------------------------ start-up

    /**
     * Applies a colour mode (0 light, others dark variants): cached chrome images are dropped so
     * they are drawn again. A negative result would stop the program; every mode is accepted.
     */
    public int applyColor(int mode, int flags) {
        theme = mode;
        Resources.setTheme(mode);
        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        requestRepaint(2359418);
        return 0;
    }

    /**
     * Sizes the chrome and builds the main menu; runs once behind the first screen.
     */
    public void setupScreen() {
        updateSize();
        mainMenu = new ListMenu(0);
        addMenuItems(mainMenu, MAIN_MENU);
        // Past the first ten: the view submenu, favourites and the shortcut keys.
        addMenuItems(mainMenu.addChild(actionLabel(ACTION_VIEW), ACTION_VIEW), new int[]{58, 57, 56, 67, 68, 75, 76, 77,
                78, 79, ACTION_OVERVIEW, ACTION_SETTINGS});
        addMenuItems(mainMenu, new int[]{ACTION_FAVORITES, ACTION_SHORTCUTS, ACTION_SHORTCUT_LIST, ACTION_BIND_KEY,
                ACTION_UNBIND_KEY});
        // The stored bookmark URLs (Resources.favorites, which turn the favourites entry on),
        // seeded with the defaults on a first start.
        Resources.loadBookmarkData();
        tabMenu = new ListMenu(1);
        addMenuItems(tabMenu, new int[]{ACTION_NEW_WINDOW, ACTION_WINDOW_LIST, ACTION_CLOSE_WINDOW});
    }

    /**
     * Opens the first window with the home page. On the first run of this build (reset) the
     * stored version becomes this build's name and the first context menu is the settings menu.
     */
    public void initPage(boolean hasUpdate, boolean reset) {
        if (reset) {
            firstRun = true;
            versionString = Strings.platformName == null ? null : Strings.platformName.toString();
            writeVersion(versionString);
        }
        if (mainMenu == null) {
            setupScreen();
        }
        BrowserTab tab = createTab();
        tabs.addElement(tab);
        currentTabIndex = 0;
        openHome(tab);
    }

    /**
     * Brings the chrome in line with the settings (full screen hides the title bar).
     */
    public void syncState() {
        titleBarMode = Resources.fullScreen ? 2 : 0;
        relayout();
        refreshUi();
    }

    public void redraw() {
        requestRepaint(2359418);
    }

    /**
     * Saves the settings and stored lists; called when the program ends.
     */
    public void pauseApp() {
        try {
            Resources.flush();
        } catch (Exception e) {
        }
    }

    private void updateSize() {
        int w = getWidth();
        int h = getHeight();
        screenWidth = w;
        canvasWidth = w;
        width = (short) w;
        height = h;
        int fontH = chromeFontHeight();
        titleBarHeight = (short) (fontH + 4);
        titleHeight = titleBarHeight;
        canvasHeight = h - softKeyBar.getBarHeight();
        contentBottom = canvasHeight;
        statusBand.bounds[2] = w;
        ListMenu.setBounds(w, canvasHeight);
    }

    protected void sizeChanged(int w, int h) {
        updateSize();
        relayout();
    }

    // ------------------------------------------------------------------ windows

    private BrowserTab createTab() {
        BrowserTab tab = new BrowserTab(this);
        tab.setDefaultMenu(mainMenu);
        return tab;
    }

    /**
     * The tab that has the screen: the top modal tab, else the current window.
     */
    public BrowserTab currentPage() {
        int count = modalTabs.size();
        if (count > 0) {
            return (BrowserTab) modalTabs.elementAt(count - 1);
        }
        return getTab(currentTabIndex);
    }

    public BrowserTab getTab(int index) {
        if (index >= 0 && index < tabs.size()) {
            return (BrowserTab) tabs.elementAt(index);
        }
        return null;
    }

    /**
     * Most windows open at once.
     */
    public static int maxWindows() {
        return StringUtil.maxTabs();
    }

    /**
     * Opens a window, with the given URL or the home page, and makes it current. Returns null
     * when the most windows are already open.
     */
    public BrowserTab openWindow(String url) {
        if (tabs.size() >= maxWindows()) {
            showMessage("No more windows");
            return null;
        }
        closeMenus();
        BrowserTab tab = createTab();
        tabs.addElement(tab);
        switchWindow(tabs.size() - 1);
        if (url == null) {
            openHome(tab);
        } else {
            loadUrl(url, 0, 0, tab);
        }
        return tab;
    }

    /**
     * A new window for a page the caller loads itself; the current one when no more fit.
     */
    public BrowserTab newPage() {
        if (tabs.size() >= maxWindows()) {
            showMessage("No more windows");
            return currentPage();
        }
        BrowserTab tab = createTab();
        tabs.addElement(tab);
        switchWindow(tabs.size() - 1);
        return tab;
    }

    public void switchWindow(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        closeModalTabs();
        currentTabIndex = index;
        BrowserTab tab = getTab(index);
        tab.updateLayout();
        refreshUi();
    }

    /**
     * Closes a window; the last one stays.
     */
    public boolean closeWindow(int index) {
        if (tabs.size() <= 1 || index < 0 || index >= tabs.size()) {
            return false;
        }
        closeModalTabs();
        BrowserTab tab = (BrowserTab) tabs.elementAt(index);
        tabs.removeElementAt(index);
        tab.release();
        if (currentTabIndex > index || currentTabIndex >= tabs.size()) {
            currentTabIndex--;
        }
        switchWindow(Math.max(currentTabIndex, 0));
        return true;
    }

    private void closeOtherWindows() {
        BrowserTab keep = getTab(currentTabIndex);
        for (int i = tabs.size() - 1; i >= 0; i--) {
            BrowserTab tab = (BrowserTab) tabs.elementAt(i);
            if (tab != keep) {
                tabs.removeElementAt(i);
                tab.release();
            }
        }
        switchWindow(0);
    }

    /**
     * The window list: one entry per window, selecting one switches to it (panel 24).
     */
    private void showWindowList() {
        BrowserTab tab = currentPage();
        if (tab == null) {
            return;
        }
        ListMenu list = new ListMenu(4);
        for (int i = 0; i < tabs.size(); i++) {
            BrowserTab window = (BrowserTab) tabs.elementAt(i);
            // A window without a page has no title.
            String title = window.getCurrentItem() == null ? null : window.getTitle();
            list.addItem(title == null ? "" : title, ACTION_WINDOW_LIST);
        }
        // The separator after the last entry makes every entry a panel entry (see itemCount).
        list.markChecked();
        list.setSelection(currentTabIndex);
        tab.showMenuAt(list, -1, (getHeight() - softKeyBar.getBarHeight()) / 3);
    }

    private void pushModal(BrowserTab tab) {
        closeMenus();
        modalTabs.addElement(tab);
        tab.updateLayout();
        refreshUi();
    }

    /**
     * Removes the top modal tab; false when none is open.
     */
    private boolean popModal() {
        int count = modalTabs.size();
        if (count == 0) {
            return false;
        }
        BrowserTab tab = (BrowserTab) modalTabs.elementAt(count - 1);
        modalTabs.removeElementAt(count - 1);
        if (tab.subTab != null) {
            tab.subTab.closed = true;
        }
        tab.release();
        BrowserTab under = currentPage();
        if (under != null) {
            under.updateLayout();
        }
        refreshUi();
        return true;
    }

    private void closeModalTabs() {
        while (popModal()) {
        }
    }

    private void closeMenus() {
        BrowserTab tab = currentPage();
        if (tab != null && tab.isMenuVisible()) {
            tab.closeAll();
        }
    }

    // ------------------------------------------------------------------ pages

    private void openHome(BrowserTab tab) {
        FormView page = createHomePage();
        if (page != null) {
            tab.append(page);
        }
        requestRepaint(2359418);
    }

    /**
     * The start page: a title line and links to the bookmarks and the history.
     */
    public FormView createHomePage() {
        FormView page = FormView.create();
        if (page == null) {
            return null;
        }
        page.font = defaultFont;
        page.setUrl(HOME_URL);
        page.setTitle(HOME_TITLE);
        page.beginContent();
        page.addText(HOME_TITLE);
        page.newLine();
        page.beginLink("ext:bmk", null);
        page.addText(actionLabel(ACTION_BOOKMARKS));
        page.endLink();
        page.newLine();
        page.beginLink("ext:lp:lp_history", null);
        page.addText(label(44, "History"));
        page.endLink();
        page.newLine();
        page.endContent();
        return page;
    }

    /**
     * Loads a URL into a tab (the current one when null). The home and bookmark pages are made
     * here; everything else goes to the loader.
     */
    public void loadUrl(String url, int flags, int source, BrowserTab tab) {
        if (url == null) {
            return;
        }
        if (tab == null) {
            tab = currentPage();
        }
        if (tab == null) {
            return;
        }
        if (HOME_URL.equals(url)) {
            openHome(tab);
            return;
        }
        if ("ext:bmk".equals(url)) {
            openBookmarks();
            return;
        }
        if ("ext:lp:lp_favor".equals(url)) {
            openFavorites(tab);
            return;
        }
        if (url.endsWith("u:bsc") || url.startsWith("ext:bsc:")) {
            // The bookmark sync page (ext:u:bsc, ext:e:u:bsc) and its export and import links.
            tab.append(Resources.bookmarkSyncPage(url));
            refreshUi();
            return;
        }
        if (url.indexOf("://") < 0 && !url.startsWith("ext:") && !url.startsWith("t:")) {
            // A typed address without a scheme is a web address.
            url = "http://" + url;
        }
        if (!StringUtil.isInternal(url)) {
            history.add(url);
            pendingUrl = url;
        }
        Loader.open(tab, url, null);
        refreshUi();
    }

    /**
     * Loads a URL into the current window; panels and forms over it are closed first.
     */
    public void openUrl(String url, int flags) {
        closeModalTabs();
        loadUrl(url, flags, 0, getTab(currentTabIndex));
    }

    /**
     * Back to the page view after a panel closed.
     */
    public void showBrowser() {
        refreshUi();
    }

    public void openExtPage(String name) {
        loadUrl("ext:" + name, 0, 0, currentPage());
    }

    /**
     * Shows a page in a new modal tab over the current one, with the given soft keys.
     */
    public BrowserTab openForm(FormView page, BrowserCommand left, BrowserCommand right) {
        BrowserTab tab = new BrowserTab(this, (byte) 2, left, right);
        tab.parentTab = currentPage();
        pushModal(tab);
        if (page != null) {
            tab.append(page);
        }
        return tab;
    }

    /**
     * A message page with the given lines under a title.
     */
    public FormView createMessageForm(String[] lines, String title) {
        lastMessage = lines;
        FormView page = FormView.create();
        if (page == null) {
            return null;
        }
        page.font = defaultFont;
        page.setTitle(title);
        page.beginContent();
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null) {
                page.addText(lines[i]);
            }
            page.newLine();
        }
        page.endContent();
        return page;
    }

    // ------------------------------------------------------------------ panels

    /**
     * Runs the entry of a panel menu, or opens the panel. type: -120 bookmarks, -121 files, -126
     * the text editor's menu, 24 the window list (id = window index), 100 page properties.
     */
    public void openPanel(byte type, byte id, FormView page) {
        BaseScreen screen = currentScreen();
        switch (type) {
            case -120:
                if (screen instanceof BookmarkManager) {
                    ((BookmarkManager) screen).runCommand(id);
                } else {
                    openBookmarks();
                }
                break;
            case -121:
                if (screen instanceof FileBrowser) {
                    ((FileBrowser) screen).runAction(id);
                } else {
                    openFiles();
                }
                break;
            case -126:
                TextEditor.getInstance().handleCommand(id);
                break;
            case -122:
            case -115:
            case -124:
            case -116:
                DownloadManager.manager.runCommand(id);
                break;
            case ACTION_WINDOW_LIST:
                switchWindow(id);
                break;
            case 100:
                showProperties(page != null ? page : currentItem());
                break;
            default:
                showMessage(actionLabel(type));
                break;
        }
        requestRepaint(2359418);
    }

    public void openPanel(byte type) {
        openPanel(type, (byte) 0, null);
    }

    /**
     * The sub-screen that has the keys now: the current tab's, else its page's.
     */
    private BaseScreen currentScreen() {
        BrowserTab tab = currentPage();
        return tab == null ? null : screenOf(tab);
    }

    /**
     * A tab's sub-screen, else its page's screen, or null.
     */
    private static BaseScreen screenOf(BrowserTab tab) {
        if (tab.subTab != null) {
            return tab.subTab;
        }
        FormView page = tab.getCurrentItem();
        return page != null && page.hasScreen() ? page.screen : null;
    }

    /**
     * The sub-screen that runs a panel's commands: for -120 the bookmark manager, for -121 the
     * file browser, looked for from the top tab down (a form may be open over the panel).
     */
    private BaseScreen findScreen(byte type) {
        for (int i = modalTabs.size(); i >= 0; i--) {
            BrowserTab tab = i > 0 ? (BrowserTab) modalTabs.elementAt(i - 1) : getTab(currentTabIndex);
            while (tab != null) {
                BaseScreen screen = screenOf(tab);
                if (type == -120 ? screen instanceof BookmarkManager : type == -121 ? screen instanceof FileBrowser
                        : screen != null) {
                    return screen;
                }
                tab = tab.parentTab;
            }
        }
        return null;
    }

    private FormView currentItem() {
        BrowserTab tab = currentPage();
        return tab == null ? null : tab.getCurrentItem();
    }

    /**
     * The bookmark manager in a modal tab over the current window.
     */
    public void openBookmarks() {
        openBookmarks(1);
    }

    /** Mode 1 is the bookmark list; mode 2 (Add bookmark from a page) goes back to the page when done. */
    private BookmarkManager openBookmarks(int mode) {
        BrowserTab tab = new BrowserTab(this, (byte) 1, null, null);
        pushModal(tab);
        BookmarkManager manager = mode == 2 ? new BookmarkManager(this, tab) : new BookmarkManager(this, tab, mode);
        tab.setSubTab(manager);
        tab.setDefaultMenu(manager.menu);
        manager.loadBookmarks();
        manager.returnToRoot();
        refreshUi();
        return manager;
    }

    /**
     * The favourites page: the bookmark list drawn into a page of the window, run by a picker
     * manager (mode 4) that opens a bookmark in the window.
     */
    private void openFavorites(BrowserTab tab) {
        FormView page = FormView.create();
        page.font = defaultFont;
        page.setUrl("ext:lp:lp_favor");
        page.setTitle(actionLabel(ACTION_FAVORITES));
        tab.append(page);
        BookmarkManager manager = new BookmarkManager(this, null, 4);
        manager.loadBookmarks();
        page.setHandler(manager);
        manager.renderList(page);
        refreshUi();
    }

    public void closeBookmarks() {
        BrowserTab tab = currentPage();
        if (tab != null && tab.subTab instanceof BookmarkManager) {
            popModal();
        }
    }

    /**
     * The file manager (download folder browser) in a modal tab over the current window.
     */
    public void openFiles() {
        BrowserTab tab = new BrowserTab(this, (byte) 1, null, null);
        pushModal(tab);
        FileBrowser files = new FileBrowser(this, tab, 0, 0);
        tab.setSubTab(files);
        tab.setDefaultMenu(files.menu);
        files.reloadDisplay(null);
        refreshUi();
    }

    /**
     * The image view's menu: its soft-key command (Next or Select) and the Back it keeps in
     * backCommand, which no soft key shows.
     */
    private void showImageMenu(BrowserTab view) {
        if (view == null) {
            return;
        }
        ListMenu menu = new ListMenu();
        BrowserCommand[] cmds = {view.leftCommand, view.backCommand};
        for (int i = 0; i < cmds.length; i++) {
            if (cmds[i] != null && cmds[i].action != -1) {
                menu.addItem(cmds[i].label, cmds[i].action);
            }
        }
        view.setDefaultMenu(menu);
        view.presentMenu(menu);
    }

    /**
     * The file picker of a page's file field (FileBrowser kind 2) over the page; the chosen
     * path goes into the field.
     */
    public void openFilePicker() {
        FormView page = currentItem();
        BrowserTab tab = openForm(null, null, null);
        // The download folder page's field takes a folder (kind 1), other file fields a file.
        FileBrowser picker = new FileBrowser(this, tab, page != null && FOLDER_URL.equals(page.url) ? 1 : 2, 0);
        tab.setSubTab(picker);
        tab.setDefaultMenu(picker.menu);
        picker.reloadDisplay(null);
        refreshUi();
    }

    /** The download folder page (downloads menu, command 63). */
    public static final String FOLDER_URL = "ext:dldir";

    /**
     * The download folder page: a file field holding DownloadManager.localDir; choosing it opens
     * the folder picker, whose chosen folder comes back into the field and into localDir.
     */
    public void openDownloadFolder() {
        FormView page = FormView.create();
        page.setUrl(FOLDER_URL);
        page.setPageType(1);
        page.beginPage();
        page.beginBody();
        page.setTitle(label(15, "Folder"));
        page.addInput(6, "d", null, DownloadManager.localDir, null, defaultFont, 0, 512, -1, 1, 0, false);
        page.endBlock();
        page.finish();
        openForm(page, null, backCommand);
        refreshUi();
    }

    private void showProperties(FormView page) {
        if (page == null) {
            return;
        }
        String title = page.getTitle();
        showAlert(new String[]{title == null ? "" : title, page.url == null ? "" : page.url});
    }

    /**
     * The settings popup (KeyClass): a page of option rows (records 50), one per setting, which
     * applyOption runs; Back closes it.
     */
    public void openSettings() {
        FormView list = FormView.create();
        list.font = defaultFont;
        list.setUrl("ext:settings");
        list.setTitle(label(136, "Settings"));
        list.beginContent();
        for (int id = 0; id < 3; id++) {
            BrowserTab.addRecord(list, 50, getWidth() - 10, StringUtil.fontHeight(defaultFont) + 10,
                    new Object[]{new Integer(id), optionLabel(id)});
        }
        list.endContent();
        KeyClass keys = KeyClass.getInstance();
        keys.config.select(-1);
        keys.form = list;
        keys.screen = this;
        keys.tab = openForm(list, null, backCommand);
    }

    /** A settings row's text with its state: 0 images, 1 night mode, 2 full screen. */
    private static String optionLabel(int id) {
        boolean on = id == 0 ? Resources.imageMode != 0 : id == 1 ? Resources.isDarkTheme() : Resources.fullScreen;
        return Strings.get(140 + id) + ": " + Strings.get(on ? 143 : 144);
    }

    public void setBookmarksChanged(boolean changed) {
        hasFavor = changed;
    }

    /**
     * Frees stored data so a failed write can be tried again: the page caches of the windows
     * that are not shown go first.
     */
    public void freeSpace(int bytes) {
        for (int i = 0; i < tabs.size(); i++) {
            if (i != currentTabIndex) {
                ((BrowserTab) tabs.elementAt(i)).removeAllItemsBelow();
            }
        }
        Platform.gc();
    }

    // ------------------------------------------------------------------ actions

    /**
     * Runs an action id from a menu, a hot key or a command.
     */
    public void executeAction(byte id) {
        BrowserTab tab = currentPage();
        FormView page = tab == null ? null : tab.getCurrentItem();
        switch (id) {
            case ACTION_EXIT:
                if (confirm((byte) 0, id, null)) {
                    return;
                }
                ((WebClient) midlet).destroyApp(true);
                midlet.notifyDestroyed();
                return;
            case ACTION_FILES:
                openFiles();
                break;
            case ACTION_DOWNLOADS:
                DownloadManager.manager.showList();
                break;
            case ACTION_HOME:
                if (tab != null) {
                    openHome(tab);
                }
                break;
            case ACTION_FORWARD:
                if (tab != null && tab.hasNextItem()) {
                    tab.focusNext();
                } else if (page != null && page.nextPage != null) {
                    openUrl(page.nextPage.toString(), 1);
                }
                break;
            case ACTION_BACK:
                goBack();
                break;
            case ACTION_ADD_BOOKMARK:
                if (page != null) {
                    openBookmarks(2).beginAdd(0, page.getTitle(), page.url);
                }
                break;
            case ACTION_PREVIOUS_PAGE:
                if (page != null && page.prevPage != null) {
                    openUrl(page.prevPage.toString(), 1);
                }
                break;
            case ACTION_CLOSE_WINDOW:
                closeWindow(currentTabIndex);
                break;
            case ACTION_NEXT_WINDOW:
                if (tabs.size() > 1) {
                    switchWindow((currentTabIndex + 1) % tabs.size());
                }
                break;
            case ACTION_NEW_WINDOW:
                openWindow(null);
                break;
            case ACTION_WINDOW_LIST:
                showWindowList();
                break;
            case ACTION_CLOSE_OTHERS:
                closeOtherWindows();
                break;
            case ACTION_OPEN_IN_NEW:
                if (page != null) {
                    String link = page.getLinkUrl();
                    if (link != null && link.length() > 0) {
                        openWindow(link);
                    }
                }
                break;
            case ACTION_REFRESH:
                // A web page is loaded again in place; another page is only brought back in view.
                if (tab != null && page != null && Loader.reload(tab, page) == null) {
                    tab.refreshPage();
                }
                break;
            case ACTION_PROPERTIES:
                showProperties(page);
                break;
            case ACTION_ADDRESS:
                if (page != null && page.url != null) {
                    showAlert(new String[]{page.url});
                }
                break;
            case ACTION_ADDRESS_BAR:
                if (tab != null) {
                    tab.handleCommandEvent(inputBarCommand);
                }
                break;
            case ACTION_CONTEXT_MENU:
                if (tab != null) {
                    tab.openNavMenu(-1, -1);
                }
                break;
            case ACTION_BOOKMARKS:
                openBookmarks();
                break;
            case ACTION_SELECT_TEXT:
                PredictiveTextInput.getInstance().startInput();
                break;
            case ACTION_CLEAR_DATA:
                Resources.openClearPage();
                break;
            case ACTION_FAVORITES:
                loadUrl("ext:lp:lp_favor", 0, 0, getTab(currentTabIndex));
                break;
            case ACTION_SHORTCUTS:
                ShortcutKeys.getInstance().showPicker();
                break;
            case ACTION_SHORTCUT_LIST: {
                FormView list = FormView.create();
                list.font = defaultFont;
                list.setUrl("ext:shortcuts");
                list.setTitle(actionLabel(ACTION_SHORTCUTS));
                list.beginContent();
                ShortcutKeys.getInstance().buildPage(list);
                list.endContent();
                // A panel (depth 1), not a dialog form: its rows have context menus (82-87).
                BrowserTab panel = new BrowserTab(this, (byte) 1,
                        new BrowserCommand(actionLabel(ACTION_BIND_KEY), ACTION_BIND_KEY), backCommand);
                panel.parentTab = currentPage();
                pushModal(panel);
                panel.append(list);
                break;
            }
            case ACTION_OPEN_SHORTCUT: {
                Integer slot = focusedSlot(page);
                if (slot != null) {
                    ShortcutKeys.getInstance().select(slot);
                }
                break;
            }
            case ACTION_BIND_HERE: {
                // The free row is picked first, so bindKey fills it.
                Integer slot = focusedSlot(page);
                if (slot == null) {
                    break;
                }
                ShortcutKeys.getInstance().select(slot);
                // falls through
            }
            case ACTION_BIND_KEY:
                // As the bind and unbind commands do it, for the page of the window.
                getTab(currentTabIndex).handleCommandEvent(bindKeyCommand);
                break;
            case ACTION_UNBIND_KEY:
                getTab(currentTabIndex).handleCommandEvent(unbindKeyCommand);
                break;
            case ACTION_OVERVIEW:
                switchView();
                break;
            case Clipboard.ACTION_COPY:
            case Clipboard.ACTION_SEARCH:
            case Clipboard.ACTION_CANCEL:
                // 5 outside a selection is the account entry; UserPanel stands in for the service.
                if (!Clipboard.runSelectionAction(this, id) && id == 5) {
                    showMessage(actionLabel(id) + ": not available");
                }
                break;
            case ACTION_COPY_LINK:
                if (page != null && page.getLinkUrl() != null) {
                    Clipboard.put(page.getLinkUrl());
                    showMessage(Strings.get(596));
                }
                break;
            case ACTION_SAVE_PAGE:
                if (page != null && page.url != null && DownloadManager.manager.download(page.url) == null) {
                    showFailure();
                }
                break;
            case ACTION_IMAGE_NEXT:
                if (FileBrowser.entryNames != null) {
                    FileBrowser.showNextImage();
                }
                break;
            case ACTION_IMAGE_MENU:
                showImageMenu(tab);
                break;
            case ACTION_IMAGE_BACK:
                goBack();
                break;
            case ACTION_SETTINGS:
                openSettings();
                break;
            default:
                // A View setting: the page shown is built again with it, as Refresh does.
                if (Resources.applySetting(id) && tab != null && page != null) {
                    Loader.reload(tab, page);
                }
                break;
        }
        refreshUi();
    }

    /** The key slot of the shortcut-list row under focus (its record data), or null. */
    private static Integer focusedSlot(FormView page) {
        byte[] row = page == null ? null : page.getData();
        int index = row == null || row[0] != 54 ? -1 : LayoutNode.findFieldOffset(row, BrowserTab.tagBytes, 0);
        return index < 0 ? null : (Integer) page.records.elementAt(index);
    }

    /**
     * Back: closes the top modal tab, else the previous page of the window.
     */
    public void goBack() {
        BrowserTab tab = currentPage();
        if (tab == null) {
            return;
        }
        // A panel's pages (the file manager's folders) are its own to step through: Back leaves it.
        if (tab.hasPreviousItem() && tab.subTab == null) {
            tab.focusPrevious();
        } else if (modalTabs.size() > 0) {
            popModal();
        }
        requestRepaint(2359418);
    }

    /**
     * Runs the command of a soft key while the popup or a dialog is up.
     */
    public void handleCommand(BrowserCommand cmd) {
        if (popup.shown) {
            if (cmd == popup.confirmCommand) {
                popup.close(0);
            } else if (cmd == popup.cancelCommand) {
                popup.close(2);
            }
        } else if (dialog != null) {
            dialog.close();
        }
        requestRepaint(2359418);
    }

    /**
     * Closes what sits over the page: the popup (as no), a dialog, else the top modal tab.
     */
    public void dismissPopup() {
        if (popup.shown) {
            popup.close(2);
        } else if (dialog != null) {
            dialog.close();
        } else {
            popModal();
        }
    }

    public boolean isPopupActive() {
        return popup.shown;
    }

    public boolean hasDialog() {
        return dialog != null;
    }

    /**
     * Asks yes or no before a command runs. Returns true when the question is now shown (the
     * caller stops); a yes runs the command again through its owner, and this time confirm
     * returns false so it goes ahead.
     */
    public boolean confirm(byte type, int cmd, Object data) {
        synchronized (popup) {
            if (confirmed && popup.type == type && popup.command == cmd) {
                confirmed = false;
                return false;
            }
            popup.open(new String[]{question(type, cmd)}, type, cmd, data, findScreen(type));
        }
        closeMenus();
        refreshUi();
        return true;
    }

    private static String question(int type, int cmd) {
        if (type == 0 && cmd == ACTION_EXIT) {
            return "Exit?";
        }
        if (type == -120 && (cmd == 33 || cmd == 34)) {
            return "Replace the entry of that name?";
        }
        if (type == -120 && cmd == 4) {
            return "Delete all?";
        }
        if (cmd == 12 || cmd == 16 || cmd == 21 || cmd == 7) {
            return "Delete?";
        }
        return "Continue?";
    }

    /**
     * Called by the popup when it closes; a yes runs the asking command again.
     */
    public void onPopupClosed(Popup box, boolean yes) {
        refreshUi();
        if (box.type == 1) {
            // A dialog from showDialog: each answer has its own action.
            executeAction((byte) (yes ? box.command : ((Integer) box.data).intValue()));
            return;
        }
        if (!yes) {
            return;
        }
        // The question cannot be asked again until the command has run.
        synchronized (box) {
            confirmed = true;
            try {
                if (box.owner instanceof BookmarkManager) {
                    ((BookmarkManager) box.owner).runCommandWithData((byte) box.command, box.data);
                } else if (box.owner instanceof FileBrowser) {
                    ((FileBrowser) box.owner).runAction((byte) box.command);
                } else if (box.type == 0) {
                    // The screen's own actions.
                    executeAction((byte) box.command);
                }
            } finally {
                confirmed = false;
            }
        }
    }

    /**
     * A question with its own OK and Cancel actions (the message page gives the text).
     */
    public void showDialog(FormView message, Object p1, Object p2, String okLabel, byte okAction, FormView context,
            String cancelLabel, byte cancelAction, Object p8) {
        String[] lines = lastMessage != null ? lastMessage : new String[]{message == null ? "" : message.getTitle()};
        popup.open(lines, (byte) 1, okAction, new Integer(cancelAction), currentScreen());
        closeMenus();
        refreshUi();
    }

    /**
     * Built-in dialogs by number (5 = copy the address bar text).
     */
    public void showDialog(int kind) {
        if (kind == 5) {
            Clipboard.put(TextEditor.getInstance().getText());
            showMessage(Strings.get(596));
        }
    }

    public void showAlert(String[] lines) {
        dialog = new Dialog(lines);
        closeMenus();
        refreshUi();
    }

    public void showHint(String text) {
        if (text != null) {
            noticeBar.open(text);
            requestRepaint(2359418);
        }
    }

    public void showError() {
        showMessage("Error");
    }

    public void showFailure() {
        showMessage("Failed");
    }

    public void showSuccess() {
        showMessage("Done");
    }

    /**
     * A toast over the bottom of the page for two seconds.
     */
    public void showMessage(String text) {
        if (text == null) {
            return;
        }
        toastText = text;
        toastUntil = System.currentTimeMillis() + 2000L;
        requestRepaint(8);
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    requestRepaint(8);
                }
            }, 2050L);
        } catch (Exception e) {
        }
    }

    public String getToast() {
        if (toastText != null && System.currentTimeMillis() > toastUntil) {
            toastText = null;
        }
        return toastText;
    }

    public void cancelToast() {
        if (toastText != null) {
            toastText = null;
            requestRepaint(8);
        }
    }

    /**
     * Switches the setting of a settings row (openSettings), shows it at once and stores it:
     * 0 images on or off (Resources.imageMode), 1 the night palette, 2 full screen (no title bar).
     */
    public void applyOption(int id) {
        if (id == 0) {
            Resources.imageMode = Resources.imageMode == 0 ? 1 : 0;
            // The window's page is built again, as after a View entry, with or without its images.
            BrowserTab window = getTab(currentTabIndex);
            if (window != null && window.getCurrentItem() != null) {
                Loader.reload(window, window.getCurrentItem());
            }
        } else if (id == 1) {
            applyColor(Resources.isDarkTheme() ? 0 : 1, 0);
        } else if (id == 2) {
            Resources.fullScreen = !Resources.fullScreen;
            syncState();
        }
        Resources.flush();
        FormView list = KeyClass.getInstance().form;
        for (int i = 0; i < list.records.size(); i++) {
            Object[] row = (Object[]) list.records.elementAt(i);
            row[1] = optionLabel(((Integer) row[0]).intValue());
        }
        list.version++;
        requestRepaint(2359418);
    }

    /**
     * Clears each kind of stored data that is flagged, in the order of Resources.clearFlags:
     * page cache, input history, visited URLs, traffic, cookies, form passwords, clipboard,
     * navigation data, system data. The visited URLs, cookies and parked pages are kept here and
     * by the loader; Resources clears the stored kinds.
     */
    public void applyClearData(boolean[] flags) {
        if (flags == null || flags.length < 9) {
            return;
        }
        if (flags[0]) {
            for (int i = 0; i < tabs.size(); i++) {
                ((BrowserTab) tabs.elementAt(i)).clearPendingItems();
            }
        }
        if (flags[2]) {
            history.clear();
        }
        if (flags[4]) {
            Loader.clearCookies();
        }
        Resources.clearData(flags);
        showSuccess();
    }

    public Options getOptions() {
        return options;
    }

    public UserPanel getUserPanel() {
        return userPanel;
    }

    /**
     * Events from the text editor (target -94): 0 text changed, 1 submit, 2 close, 3 arrow key,
     * 7 a message for the page.
     */
    public void postEvent(byte target, byte code, Object arg) {
        if (target != -94) {
            return;
        }
        inputCounter++;
        switch (code) {
            case 0:
                // The address bar's suggestions follow the text (mode 0 URLs, mode 1 search terms).
                // The editor's worker posts this from its own thread: the suggestion box is run on
                // the event thread, in turn with its paint and the keys.
                if (arg instanceof String && inputBar.isShown()) {
                    final String text = (String) arg;
                    display.callSerially(new Runnable() {
                        public void run() {
                            if (!inputBar.isShown()) {
                                return;
                            }
                            if (TextEditor.getInstance().type == 2) {
                                SuggestBox.getInstance().setText(text);
                            } else {
                                SuggestBox.getInstance().filterSuggestions(text);
                            }
                        }
                    });
                }
                break;
            case 1: {
                String text = TextEditor.getInstance().getText();
                if (inputBar.isShown()) {
                    // The address bar loads what was typed, with the completion shown after it.
                    inputBar.submit(typedText(), 0);
                } else {
                    // A page's text field takes the text.
                    BrowserTab tab = currentPage();
                    if (tab != null && tab.getCurrentItem() != null && text != null) {
                        tab.setInputText(text);
                    }
                    TextEditor.getInstance().close();
                }
                break;
            }
            case 2:
                if (inputBar.isShown()) {
                    inputBar.setShown(false);
                } else {
                    TextEditor.getInstance().close();
                }
                break;
            case 3:
                if (arg instanceof Integer && inputBar.isShown()) {
                    SuggestBox.getInstance().handleKey(((Integer) arg).intValue());
                }
                break;
            case 7:
                if (arg instanceof Object[] && "msg_open_in_new".equals(((Object[]) arg)[0])) {
                    // The typed address opens in a new window.
                    inputBar.submit(typedText(), 1);
                }
                break;
            default:
                break;
        }
        requestRepaint(2359418);
    }

    /**
     * The editor's text with the completion shown after it.
     */
    private static String typedText() {
        TextEditor editor = TextEditor.getInstance();
        String text = editor.getText();
        String completion = editor.composing;
        return text != null && completion != null ? text + completion : text;
    }

    public void setUrlText(String text) {
        pendingUrl = text;
    }

    public void showHistory() {
        // The text editor's entry 2 (enabled while the clipboard has text) lists the clipboard.
        if (Clipboard.showList(this)) {
            return;
        }
        loadUrl("ext:lp:lp_history", 0, 0, currentPage());
    }

    /**
     * Switches between the normal view and the zoomed-out overview of the page.
     */
    public void switchView() {
        FormView page = currentItem();
        if (page != null) {
            page.setOverview(!page.isZoomed());
        }
        requestRepaint(2359418);
    }

    /**
     * Commands of the native text box the text editor opens: Back leaves the text as it was,
     * Go and Send take the text and submit it, the others take the text; every one comes back to
     * this screen.
     */
    public void commandAction(Command c, Displayable d) {
        if (display != null && d != this) {
            display.setCurrent(this);
        }
        if (d instanceof TextBox && c != cmdBack) {
            TextEditor editor = TextEditor.getInstance();
            if (editor.active) {
                editor.setText(((TextBox) d).getString());
                if (c == cmdGo || c == cmdSend) {
                    postEvent((byte) -94, (byte) 1, null);
                }
            } else if (editor.type == 0 && currentItem() != null) {
                // A page's text field edited in the native box only.
                currentPage().setInputText(((TextBox) d).getString());
            } else if (editor.type == 2) {
                inputBar.submit(((TextBox) d).getString(), 0);
            }
        }
        requestRepaint(2359418);
    }

    // ------------------------------------------------------------------ soft keys

    /**
     * The command on a soft key: 1 left, 2 middle, 3 right.
     */
    public BrowserCommand getSoftCommand(int slot) {
        if (popup.shown) {
            return slot == 1 ? popup.confirmCommand : slot == 3 ? popup.cancelCommand : null;
        }
        if (dialog != null) {
            return slot == 1 ? dialogOkCommand : null;
        }
        if (softOverride) {
            return slot == 1 ? softLeft : slot == 3 ? softRight : null;
        }
        PredictiveTextInput selection = PredictiveTextInput.getInstance();
        if (selection.isActive()) {
            // Text selection: its own commands (Select or Done, and Cancel).
            return slot == 1 ? selection.currentCommand : slot == 3 ? selection.defaultCommand : null;
        }
        BrowserTab tab = currentPage();
        if (tab == null) {
            return null;
        }
        if (slot == 3 && TextEditor.getInstance().active) {
            // The editor's submit or close command.
            return TextEditor.getInstance().softCommand;
        }
        BaseScreen sub = tab.subTab;
        switch (slot) {
            case 1:
                return sub != null ? sub.leftCommand : tab.getLeftCommand();
            case 3: {
                if (sub != null) {
                    return sub.rightCommand;
                }
                BrowserCommand right = tab.getRightCommand();
                if (right == null && tab.modalDepth == 0) {
                    if (tab.isActiveState()) {
                        right = stopCommand;
                    } else if (tab.getCurrentItem() != null && tab.getCurrentItem().isZoomed()) {
                        // In the overview the right soft key goes back to the normal view.
                        right = switchCommand;
                    } else if (tab.hasPreviousItem()) {
                        right = goCommand;
                    } else {
                        right = inputBarCommand;
                    }
                }
                return right;
            }
            default:
                return tab.middleCommand;
        }
    }

    public void setSoftkeys(BrowserCommand left, BrowserCommand right) {
        softOverride = true;
        softLeft = left;
        softRight = right;
        requestRepaint(8);
    }

    /**
     * Presses a soft key from a tap on the bar.
     */
    public void pressSoftKey(int slot) {
        int code = slot == 1 ? KeyClass.SOFT_LEFT : slot == 3 ? KeyClass.SOFT_RIGHT : -5;
        dispatchKey(code, 0);
        dispatchKey(code, 2);
    }

    public void layoutSoftKeys() {
        requestRepaint(8);
    }

    /**
     * The tab's own soft keys come back, unless a menu is still open.
     */
    public void refreshUi() {
        inputBar.restoreMenu();
        BrowserTab tab = currentPage();
        if (tab == null || !tab.isMenuVisible()) {
            softOverride = false;
        }
        // Once the text editor has closed, a window's menu is the main menu again.
        if (tab != null && tab.modalDepth == 0 && tab.subTab == null && !tab.isMenuVisible()
                && !TextEditor.getInstance().active && tab.currentMenu() != mainMenu) {
            FormView page = tab.getCurrentItem();
            if (page == null || !page.hasScreen()) {
                tab.setDefaultMenu(mainMenu);
            }
        }
        requestRepaint(2359418);
    }

    public void refreshCommands() {
        refreshUi();
    }

    public void refresh() {
        refreshUi();
    }

    public void setMenuState(int state) {
        menuBar.state = state;
        menuBar.mode = state == 3 ? 0 : 1;
        BrowserTab tab = currentPage();
        if (state == 3) {
            pageIndicator.current = null;
            softOverride = false;
        } else if (tab != null) {
            pageIndicator.current = tab.dialogMenu != null && tab.dialogMenu.dirty ? tab.dialogMenu : tab.currentMenu();
        }
    }

    /**
     * The soft-key bar follows the menu state (0 shown, 3 hidden); it is drawn again.
     */
    public void setSoftKeyMode(int mode) {
        requestRepaint(8);
    }

    /**
     * The title bar follows the menu state (0 shown, 3 hidden); it is drawn again.
     */
    public void setTitleMode(int mode) {
        requestRepaint(8);
    }

    public void openMenuBar(int mode) {
        BrowserTab tab = currentPage();
        if (tab == null) {
            return;
        }
        if (mode == 2) {
            tab.closeAll();
        } else {
            tab.presentMenu(tab.currentMenu());
        }
        requestRepaint(2359418);
    }

    // ------------------------------------------------------------------ keys

    protected void keyPressed(int keyCode) {
        // Keys are in use again: the bookmark list opens its rows on the select key's release.
        touchEnabled = false;
        routeRawKey(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        routeRawKey(keyCode, 2);
    }

    protected void keyRepeated(int keyCode) {
        routeRawKey(keyCode, 1);
    }

    private void routeRawKey(int keyCode, int keyState) {
        try {
            if (keyState == 0) {
                swallowedKey = 0;
            } else if (keyState == 2 && swallowedKey != 0 && mapKey(keyCode) == swallowedKey) {
                swallowedKey = 0;
                return;
            }
            // An open menu of the editor takes the keys itself (the editor hands on presses only,
            // and the menu chooses on the release of select).
            ListMenu menu = currentPage() == null ? null : currentPage().currentMenu();
            if (!popup.shown && dialog == null && TextEditor.getInstance().active && (menu == null || !menu.dirty)) {
                TextEditor.getInstance().keyEvent(mapKey(keyCode), keyState);
                requestRepaint(2359418);
                return;
            }
            dispatchKey(keyCode, keyState);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a device key code to the codes the tabs use: game actions 1 up, 2 left, 5 right,
     * 6 down, 8 fire; digits, '*', '#', the soft keys (-6, -7), clear (-8), back (-11) and the
     * app keys (-2001..-2036) stay as they are.
     */
    public int mapKey(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        if (keyCode == KeyClass.SOFT_LEFT || keyCode == KeyClass.SOFT_RIGHT || keyCode == KeyClass.CLEAR || keyCode == -11 || keyCode <= -2001 && keyCode >= -2036) {
            return keyCode;
        }
        // Codes already mapped (the text editor hands keys back mapped).
        if (keyCode == UP || keyCode == DOWN || keyCode == LEFT || keyCode == RIGHT || keyCode == FIRE) {
            return keyCode;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
            case FIRE:
                return action;
            default:
                return keyCode;
        }
    }

    /**
     * Routes a key (device code) with its state (0 press, 1 repeat, 2 release): the popup, a
     * dialog, an open menu, then the current tab.
     */
    public void dispatchKey(int keyCode, int keyState) {
        int key = mapKey(keyCode);
        if (keyState == 2 && swallowedKey != 0) {
            // The release of a key whose press closed the popup or a dialog.
            boolean same = key == swallowedKey;
            swallowedKey = 0;
            if (same) {
                return;
            }
        }
        if (popup.shown) {
            if (keyState == 0) {
                if (key == KeyClass.SOFT_LEFT || key == FIRE) {
                    swallowedKey = key;
                    popup.close(0);
                } else if (key == KeyClass.SOFT_RIGHT || key == -11) {
                    swallowedKey = key;
                    popup.close(2);
                }
            }
            requestRepaint(2359418);
            return;
        }
        if (dialog != null) {
            if (keyState == 0) {
                swallowedKey = key;
                dialog.close();
            }
            return;
        }
        BrowserTab tab = currentPage();
        if (tab == null) {
            return;
        }
        if (keyState == 0 && noticeBar.state == 0) {
            noticeBar.close();
        }
        ListMenu menu = tab.dialogMenu;
        if (menu == null || !menu.dirty) {
            menu = tab.currentMenu();
        }
        if (menu != null && menu.dirty) {
            tab.handleMenuEvent(menu, key, keyState);
            requestRepaint(2359418);
            return;
        }
        // While text is being selected, the selection takes the keys; an arrow moves a cursor on
        // its press and repeats, and its release is swallowed.
        PredictiveTextInput selection = PredictiveTextInput.getInstance();
        if (selection.isActive() && (keyState == 2 && KeyClass.isDirectional(key) || selection.onKeyEvent(tab, keyState, key))) {
            requestRepaint(2359418);
            return;
        }
        // Soft keys, and left and right (one focus step each in BrowserTab), act on the press
        // only; repeats are for the direction keys.
        if (keyState == 2 && (key == KeyClass.SOFT_LEFT || key == KeyClass.SOFT_RIGHT || key == LEFT || key == RIGHT)) {
            return;
        }
        // The app keys -2001..-2036 run their action on the press (the program's own senders send
        // only that); select (-2035) acts on its release.
        if (keyState == 2 && key <= -2001 && key >= -2036 && key != -2035) {
            return;
        }
        // In the overview a zoom step (-2031 out, -2032 in) is taken on the press only.
        if (keyState == 2 && (key == -2031 || key == -2032) && tab.getCurrentItem() != null && tab.getCurrentItem().isZoomed()) {
            return;
        }
        if (keyState == 1 && key != UP && key != DOWN && key != LEFT && key != RIGHT) {
            return;
        }
        // On a page of a window, 1-9 open the page bound to that shortcut key (ShortcutKeys).
        if (keyState == 0 && tab.subTab == null && !tab.isModal() && ShortcutKeys.getInstance().openKey(key)) {
            requestRepaint(2359418);
            return;
        }
        // A form's own left command (OK, Save) takes the text still being typed in its field: the
        // editor's submit event puts it there and closes the editor.
        TextEditor editor = TextEditor.getInstance();
        if (key == KeyClass.SOFT_LEFT && keyState == 0 && editor.active && editor.type == 0) {
            BrowserCommand left = getSoftCommand(1);
            if (left != menuCommand && (tab.subTab == null || left != tab.subTab.menuCommand)) {
                postEvent((byte) -94, (byte) 1, null);
            }
        }
        tab.handleKey(key, keyState, new int[]{0});
        requestRepaint(2359418);
    }

    public void routeKey(int flags) {
        requestRepaint(flags);
    }

    // ------------------------------------------------------------------ pointer

    protected void pointerPressed(int x, int y) {
        isTouching = true;
        touchEnabled = true;
        touchEvent(0, x, y);
    }

    protected void pointerDragged(int x, int y) {
        touchEvent(1, x, y);
    }

    protected void pointerReleased(int x, int y) {
        isTouching = false;
        touchEvent(2, x, y);
    }

    private void touchEvent(int action, int x, int y) {
        try {
            // InputController starts its own long-press worker (job 13) on the first touch.
            if (popup.shown) {
                int slot = softKeyBar.slotAt(x, y, getWidth(), getHeight());
                if (action == 2 && slot != 0) {
                    popup.close(slot == 3 ? 2 : 0);
                }
                return;
            }
            InputController.getInstance().onTouch(action, x, y);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        requestRepaint(2359418);
    }

    public void selectZone(int zone) {
        displayMode = zone == 2 ? 0 : displayMode;
    }

    public void updateLayout() {
        relayout();
    }

    /**
     * Clears transient input state after a tap (IC).
     */
    public void reset() {
        focusSide = 0;
    }

    // ------------------------------------------------------------------ layout and paint

    public int getScrollOffset() {
        return titleBarMode != 2 ? titleBarHeight : 0;
    }

    /**
     * Fits every tab to the screen again.
     */
    public void relayout() {
        for (int i = 0; i < tabs.size(); i++) {
            layoutTab((BrowserTab) tabs.elementAt(i));
        }
        for (int i = 0; i < modalTabs.size(); i++) {
            layoutTab((BrowserTab) modalTabs.elementAt(i));
        }
        requestRepaint(2359418);
    }

    private void layoutTab(BrowserTab tab) {
        tab.setLeftOffset(canvasWidth);
        tab.updateLayout();
        tab.layoutPanels();
    }

    /**
     * Content coordinates of a page to screen coordinates.
     */
    public int[] toScreen(FormView page, int x, int y) {
        BrowserTab tab = page != null && page.ownerTab != null ? page.ownerTab : currentPage();
        int sx = x;
        int sy = y;
        if (page != null) {
            sx -= page.scrollX;
            sy -= page.scrollY;
        }
        if (tab != null) {
            sx += tab.originX;
            sy += tab.originY + tab.viewY;
        }
        return new int[]{sx, sy};
    }

    /**
     * Screen position of the page's focused field.
     */
    public int[] getFieldPosition(FormView page) {
        if (page != null) {
            Vector rects = page.getFocusRects();
            if (rects != null && rects.size() > 0) {
                int[] rect = (int[]) ((Object[]) rects.elementAt(0))[1];
                return toScreen(page, rect[0], rect[1]);
            }
        }
        return new int[]{0, getScrollOffset()};
    }

    public int getTheme() {
        return theme;
    }

    public boolean isScrolling() {
        BrowserTab tab = currentPage();
        return tab != null && tab.isScrolling();
    }

    public void requestRepaint(int flags) {
        pendingFlags |= flags;
        repaint();
    }

    public void requestRepaint() {
        requestRepaint(2359418);
    }

    public void invalidate(int flags) {
        requestRepaint(flags);
    }

    public void repaint(int flags) {
        requestRepaint(flags);
    }

    public void repaintNow() {
        requestRepaint(2359418);
    }

    public void repaintNow(int flags) {
        requestRepaint(flags);
    }

    public void repaintScreen() {
        requestRepaint(2359418);
    }

    public void requestRedraw() {
        requestRepaint(2359418);
    }

    public void flushRepaint() {
        repaint();
    }

    public void releasePaintLock() {
        needsRedraw = false;
    }

    public void resetRenderState() {
        cachedItemHash = 0;
        cachedItemVersion = 0;
        cachedScroll[0] = 0;
        cachedScroll[1] = 0;
        imageCache[16] = null;
        imageCache[17] = null;
    }

    /**
     * A post-paint pass over an area; nothing is drawn over it in the normal view.
     */
    public void paintOverlay(Graphics2 g, int x, int y, int w, int h) {
    }

    /**
     * Fills an area with a translucent black at the given level (0..255).
     */
    public void paintTiles(Graphics2 g, int x, int y, int w, int h, Object level) {
        int alpha = level instanceof Integer ? ((Integer) level).intValue() : 128;
        fillTranslucent(g, x, y, w, h, alpha << 24);
    }

    /**
     * Fills an area with a translucent colour (the highlight colours).
     */
    public void drawTinted(Graphics2 g, int x, int y, int w, int h, Object color) {
        int rgb = color instanceof Integer ? ((Integer) color).intValue() : 0x3080E0;
        fillTranslucent(g, x, y, w, h, 0x60000000 | (rgb & 0xFFFFFF));
    }

    private void fillTranslucent(Graphics2 g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] data = new int[16 * 16];
        for (int i = 0; i < data.length; i++) {
            data[i] = argb;
        }
        Image tile = Image.createRGBImage(data, 16, 16, true);
        g.pushClip();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += 16) {
            for (int tx = x; tx < x + w; tx += 16) {
                g.drawImage(tile, tx, ty, 20);
            }
        }
        g.popClip();
    }

    public void paint(Graphics graphics) {
        long start = System.currentTimeMillis();
        int flags = pendingFlags | 112 | 256 | 32;
        pendingFlags = 0;
        int w = getWidth();
        int h = getHeight();
        if (w != screenWidth || h - softKeyBar.getBarHeight() != canvasHeight) {
            updateSize();
            relayout();
        }
        Graphics2 g = new Graphics2(graphics);
        graphics.setColor(color(0xFFFFFF));
        graphics.fillRect(0, 0, w, h);
        BrowserTab tab = currentPage();
        // A tab shows nothing until its first page arrives.
        if (tab != null && tab.getCurrentItem() != null) {
            try {
                dirtyRects.removeAllElements();
                tab.paintItems(g, flags);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            graphics.setClip(0, 0, w, h);
            g.setTranslate(0, 0);
        }
        try {
            paintChrome(g, tab, w, h);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        paintTime = (int) (System.currentTimeMillis() - start);
    }

    private void paintChrome(Graphics2 g, BrowserTab tab, int w, int h) {
        if (titleBarMode != 2) {
            paintTitleBar(g, tab, w);
        }
        noticeBar.paint(g, getScrollOffset(), w);
        if (tab != null) {
            tab.paintMenu(g);
            tab.paintOverlay(g);
        }
        if (inputBar.isShown()) {
            try {
                SuggestBox.getInstance().paint(g, true);
            } catch (Exception e) {
            }
        }
        if (TextEditor.getInstance().active) {
            try {
                TextEditor.getInstance().paint(g);
            } catch (Exception e) {
            }
        }
        CursorMarker.getInstance().paint(g);
        // A held touch shows the long-press spinner; each paint of it is one step of the hold.
        if (StringUtil.hasFlag(touchFlags, 2)) {
            InputController.getInstance().drawSpinner(g);
        }
        String toast = getToast();
        if (toast != null) {
            paintToast(g, toast, w, h);
        }
        if (dialog != null) {
            dialog.paint(g, w, h);
        }
        popup.paint(g, w, h);
        softKeyBar.paint(g, getSoftCommand(1), getSoftCommand(2), getSoftCommand(3), w, h);
        // the on-screen keypad covers the soft-key bar while it is up
        Stats.getInstance().paint(g);
    }

    /**
     * The title of the current page, and one marker per window with the current one filled.
     */
    private void paintTitleBar(Graphics2 g, BrowserTab tab, int w) {
        int h = titleBarHeight;
        g.setColor(color(0x2A4A78));
        g.fillRect(0, 0, w, h);
        int count = tabs.size();
        int marker = h - 8;
        int markersW = count > 1 ? count * (marker + 3) + 2 : 0;
        for (int i = 0; i < count && count > 1; i++) {
            int x = w - markersW + i * (marker + 3);
            g.setColor(color(0xFFFFFF));
            if (i == currentTabIndex) {
                g.fillRect(x, 4, marker, marker);
            } else {
                g.drawRect(x, 4, marker - 1, marker - 1);
            }
        }
        // A tab without a page has no title.
        String title = tab == null || tab.getCurrentItem() == null ? null : tab.getTitle();
        if (title != null) {
            g.setColor(color(0xFFFFFF));
            g.setFont(defaultFont);
            g.drawStringEllipsis(title, 3, 0, w - markersW - 6, h, 1, 2, "...", true, 0);
        }
    }

    private void paintToast(Graphics2 g, String text, int w, int h) {
        int fontH = chromeFontHeight();
        int boxH = fontH + 6;
        int y = h - softKeyBar.getBarHeight() - boxH - 4;
        g.setColor(color(0x303030));
        g.fillRect(8, y, w - 16, boxH);
        g.setColor(color(0xFFFFFF));
        g.setFont(defaultFont);
        g.drawStringEllipsis(text, 10, y, w - 20, boxH, 2, 2, "...", true, 0);
    }
}
