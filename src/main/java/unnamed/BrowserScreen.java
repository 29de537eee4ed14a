package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.*;
import java.util.*;

public class BrowserScreen extends Canvas implements CommandListener {
    public BrowserScreen(WebClient p0) {
    }

    public static boolean adsEnabled;

    public static Object[] alphaLevels;

    public static int animationMode;

    public static byte colorScheme;

    public static int cursorMode;

    public static boolean cursorMoved;

    public static boolean debugMode;

    public static byte defaultFont;

    public static long elapsed;

    public static int fireKeyCode;

    public static boolean firstRun;

    public static int focusSide;

    public static int font;

    public static Object[] highlightColors;

    public static boolean isTouching;

    public static int keyMode;

    public static long lastScrollTime;

    public static int[] leftGuideRect;

    public static int loadingState;

    public static int menuOpen;

    public static boolean needsRedraw;

    public static String pendingUrl;

    public static int[] rightGuideRect;

    public static int screenMode;

    public static int titleHeight;

    public static boolean touchEnabled;

    public static Object updateFlagKey;

    public static boolean useFrameCache;

    public static Object versionString;

    public BaseBox activeBox;

    public Command addCmd;

    public BrowserCommand backCommand;

    public BrowserCommand backKey;

    public BrowserCommand bindKeyCommand;

    public BottomBarMenu bottomBarMenu;

    public int cachedItemHash;

    public int cachedItemVersion;

    public int[] cachedScroll;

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

    public Object currentTabIndex;

    public BaseScreen dataSource;

    public Dialog dialog;

    public Vector dirtyRects;

    public Display display;

    public int displayMode;

    public BrowserCommand doneCommand;

    public LayoutNode findResult;

    public FormState formState;

    public BrowserCommand goCommand;

    public boolean hasFavor;

    public int height;

    public Highlighter highlighter;

    public History history;

    public Image[] icons;

    public Image[] imageCache;

    public InputBar inputBar;

    public BrowserCommand inputBarCommand;

    public int inputCounter;

    public BaseBox layout;

    public int layoutMode;

    public MenuBar menuBar;

    public BrowserCommand menuCancelCommand;

    public BrowserCommand menuCommand;

    public BrowserCommand menuSelectCommand;

    public javax.microedition.midlet.MIDlet midlet;

    public Vector modalTabs;

    public BrowserCommand moreMenuCommand;

    public Stack navStack;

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

    public Hashtable tabIcons;

    public BrowserCommand tabListCommand;

    public ListMenu tabMenu;

    public byte[] tabOrder;

    public Vector tabs;

    public short titleBarHeight;

    public int titleBarMode;

    public Toolbar toolbar;

    public BrowserCommand unbindKeyCommand;

    public short width;

    public static void addMenuItems(ListMenu p0, int[] p1) {
    }

    public static boolean checkPath(Object p0) {
        return false;
    }

    public static BrowserScreen getInstance() {
        return null;
    }

    public static int getMaxSessions() {
        return 0;
    }

    public static boolean hasHistory() {
        return false;
    }

    public static boolean hasOption() {
        return false;
    }

    public static boolean hitTest(FormState p0, short p1, short p2) {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isFullScreen() {
        return false;
    }

    public static boolean isKeyCapture() {
        return false;
    }

    public static boolean isLoading() {
        return false;
    }

    public static boolean isMenuMode() {
        return false;
    }

    public static boolean isModalDialog() {
        return false;
    }

    public static boolean isOverlayMode() {
        return false;
    }

    public static boolean isPaused() {
        return false;
    }

    public static boolean isPrivateMode() {
        return false;
    }

    public static boolean isReading() {
        return false;
    }

    public static boolean isTitleHidden() {
        return false;
    }

    public static void rememberUrl(String p0, Vector p1) {
    }

    public void applyClearData(boolean[] p0) {
    }

    public int applyColor(int p0, int p1) {
        return 0;
    }

    public void applyOption(int p0) {
    }

    public void cancelToast() {
    }

    public void closeBookmarks() {
    }

    public void commandAction(Command p0, Displayable p1) {
    }

    public boolean confirm(byte p0, byte p1, Object p2) {
        return false;
    }

    public FormView createMessageForm(String[] p0, String p1) {
        return null;
    }

    public BrowserTab currentPage() {
        return null;
    }

    public void dismissPopup() {
    }

    public void dispatchKey(int p0, int p1) {
    }

    public void drawTinted(Graphics2 p0, int p1, int p2, int p3, int p4, Object p5) {
    }

    public void executeAction(byte p0) {
    }

    public void flushRepaint() {
    }

    public void freeSpace(int p0) {
    }

    public int[] getFieldPosition(FormView p0) {
        return null;
    }

    public Options getOptions() {
        return null;
    }

    public int getScrollOffset() {
        return 0;
    }

    public BrowserCommand getSoftCommand(int p0) {
        return null;
    }

    public BrowserTab getTab(Object p0) {
        return null;
    }

    public int getTheme() {
        return 0;
    }

    public UserPanel getUserPanel() {
        return null;
    }

    public void goBack() {
    }

    public void handleCommand(BrowserCommand p0) {
    }

    public boolean hasDialog() {
        return false;
    }

    public void initPage(boolean p0, boolean p1) {
    }

    public void invalidate(int p0) {
    }

    public boolean isPopupActive() {
        return false;
    }

    public boolean isScrolling() {
        return false;
    }

    public void layoutSoftKeys() {
    }

    public void load(String p0, int p1, int p2, BrowserTab p3) {
    }

    public void loadUrl(String p0, int p1) {
    }

    public void loadUrl(String p0, int p1, int p2, BrowserTab p3) {
    }

    public BrowserTab newPage() {
        return null;
    }

    public void openExtPage(String p0) {
    }

    public BrowserTab openForm(FormView p0, BrowserCommand p1, BrowserCommand p2) {
        return null;
    }

    public void openMenuBar(int p0) {
    }

    public void openPanel(byte p0) {
    }

    public void openPanel(byte p0, byte p1, FormView p2) {
    }

    public void openSettings() {
    }

    public void openUrl(String p0, int p1) {
    }

    public void openUrl(String p0, int p1, int p2, BrowserTab p3) {
    }

    public void paint(Graphics p0) {
    }

    public void paintOverlay(Graphics2 p0, int p1, int p2, int p3, int p4) {
    }

    public void paintTiles(Graphics2 p0, int p1, int p2, int p3, int p4, Object p5) {
    }

    public void pauseApp() {
    }

    public void postEvent(byte p0, byte p1, Object p2) {
    }

    public void redraw() {
    }

    public void refresh() {
    }

    public void refreshCommands() {
    }

    public void refreshUi() {
    }

    public void relayout() {
    }

    public void releasePaintLock() {
    }

    public void repaint(int p0) {
    }

    public void repaintNow() {
    }

    public void repaintNow(int p0) {
    }

    public void repaintScreen() {
    }

    public void requestRedraw() {
    }

    public void requestRepaint() {
    }

    public void requestRepaint(int p0) {
    }

    public void reset() {
    }

    public void resetRenderState() {
    }

    public void routeKey(int p0) {
    }

    public void selectZone(int p0) {
    }

    public void setBookmarksChanged(boolean p0) {
    }

    public void setMenuState(int p0) {
    }

    public void setSoftKeyMode(int p0) {
    }

    public void setSoftkeys(BrowserCommand p0, BrowserCommand p1) {
    }

    public void setTitleMode(int p0) {
    }

    public void setUrlText(String p0) {
    }

    public void setupScreen() {
    }

    public void showAlert(String[] p0) {
    }

    public void showBrowser() {
    }

    public void showDialog(FormView p0, Object p1, Object p2, String p3, byte p4, FormView p5, String p6, byte p7, Object p8) {
    }

    public void showDialog(int p0) {
    }

    public void showError() {
    }

    public void showFailure() {
    }

    public void showHint(String p0) {
    }

    public void showHistory() {
    }

    public void showMessage(String p0) {
    }

    public void showSuccess() {
    }

    public void switchView() {
    }

    public void syncState() {
    }

    public int[] toScreen(FormView p0, int p1, int p2) {
        return null;
    }

    public void updateLayout() {
    }
}
