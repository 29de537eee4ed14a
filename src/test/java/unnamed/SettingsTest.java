/*
 * Checks that selecting a row of the settings popup changes its setting at once, writes the "cfg"
 * store, and survives a simulated restart. Each test starts with the store deleted and
 * NaviManager.init() run, so the first-start defaults hold. tearDown closes the popups and
 * restores those defaults for later test classes. choose opens the popup, moves the focus by keys
 * to a row and selects it, using focusedId to read the focused row's id. A restart is modelled by
 * calling NaviManager.init() again and checking the static settings.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The settings popup (openSettings): each row switches its setting at once and stores it. */
public class SettingsTest {
    private BrowserScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = TestHost.browser();
        // The store is deleted before init so that init finds nothing stored and the defaults
        // hold.
        Resources.deleteStore("cfg");
        NaviManager.init();
    }

    @After
    public void tearDown() {
        // The settings popup stays open after choose, so every modal tab is dismissed before the
        // settings are reset.
        while (screen.modalTabs.size() > 0) {
            screen.dismissPopup();
        }
        // Back to the settings of a first start, for the other test classes.
        Resources.deleteStore("cfg");
        NaviManager.init();
        screen.applyColor(Resources.defaultMode, 1);
        screen.syncState();
    }

    /** Opens the popup as its Settings row does, moves to the row by keys and selects it. */
    private FormView choose(final int row) throws Exception {
        screen.openSettings();
        final FormView list = screen.currentPage().getCurrentItem();
        assertEquals("ext:settings", list.url);
        // The first down focuses row 0, so row n takes n+1 presses; choose(2) waits in turn for
        // ids 0, 1 and 2 before selecting. Waiting after each key keeps the presses from queueing
        // up.
        for (int i = 0; i <= row; i++) {
            final int id = i;
            TestHost.key(TestHost.DOWN);
            assertTrue(TestHost.waitFor(5000, () -> focusedId(list) == id));
        }
        TestHost.key(TestHost.SELECT);
        return list;
    }

    private static int focusedId(FormView list) {
        byte[] data = list.getData();
        // Returns -1 while nothing is focused or the focused record does not start with 50, so the
        // waitFor in choose keeps polling.
        if (data == null || data[0] != 50) {
            return -1;
        }
        // The row id is the first element of the Object[] stored in records at the offset that
        // findFieldOffset finds for tagBytes.
        return ((Integer) ((Object[]) list.records.elementAt(LayoutNode.findFieldOffset(data, BrowserTab.tagBytes, 0)))[0]).intValue();
    }

    @Test(timeout = 30000)
    public void nightModeSwitchesThePaletteAndHoldsAfterARestart() throws Exception {
        assertFalse(Resources.isDarkTheme());
        FormView list = choose(1);
        assertTrue(TestHost.waitFor(5000, () -> Resources.isDarkTheme() && Resources.readRecord("cfg") != null));
        final int x = screen.getWidth() / 2;
        final int y = screen.canvasHeight - 4;
        assertTrue("the page is painted dark", TestHost.waitFor(5000,
                () -> (TestHost.screen().getRGB(x, y) & 0xFFFFFF) == Resources.palette(true)[0]));
        // The theme mask of the chosen row's mark (darker than the page) lies on that row only.
        int[] rect = (int[]) ((Object[]) list.getRects(list.selNode, list.selIndex).elementAt(0))[1];
        final int top = screen.toScreen(list, rect[0], rect[1])[1];
        final int bottom = top + rect[3];
        // The scan starts at the page's top, which leaves out the title bar above it.
        final int pageTop = screen.toScreen(list, 0, list.scrollY)[1];
        assertTrue("the mark's mask is on its row", TestHost.waitFor(5000, () -> {
            for (int py = pageTop; py < screen.canvasHeight; py++) {
                for (int px = 0; px < screen.getWidth(); px++) {
                    int c = TestHost.screen().getRGB(px, py);
                    // A pixel counts as mask when all three channels are below 0x1E; any such
                    // pixel outside the row's span [top, bottom) fails this poll.
                    if ((c >> 16 & 0xFF) < 0x1E && (c >> 8 & 0xFF) < 0x1E && (c & 0xFF) < 0x1E && (py < top || py >= bottom)) {
                        return false;
                    }
                }
            }
            return true;
        }));

        NaviManager.init(); // a restart: the defaults, then what is stored
        assertTrue(Resources.isDarkTheme());
    }

    @Test(timeout = 30000)
    public void fullScreenHidesTheTitleBarLeavesNoStripAndHoldsAfterARestart() throws Exception {
        final BrowserTab window = screen.getTab(screen.currentTabIndex);
        choose(2);
        assertTrue(TestHost.waitFor(5000, () -> BrowserScreen.isTitleHidden() && Resources.readRecord("cfg") != null));
        assertEquals(0, window.originY);
        // With originY 0 the window's height must reach canvasHeight, so no strip is left where
        // the title bar was.
        assertEquals("the window reaches the soft-key bar", screen.canvasHeight, window.originY + window.height);

        NaviManager.init();
        assertTrue(Resources.fullScreen);
    }

    @Test(timeout = 30000)
    public void imagesOffIsStoredAndHoldsAfterARestart() throws Exception {
        // Images start on (1); row 0 turns them off (0).
        assertEquals(1, Resources.imageMode);
        choose(0);
        assertTrue(TestHost.waitFor(5000, () -> Resources.imageMode == 0 && Resources.readRecord("cfg") != null));

        NaviManager.init();
        assertEquals(0, Resources.imageMode);
    }
}
