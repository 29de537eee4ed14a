package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import cn.uc.application.app.WebClient;

/** Start-up: WebClient shows its first screen, then the browser screen with the home page. */
public class StartTest {

    @Test(timeout = 30000)
    public void firstScreenHandsOverToBrowserWithHomePage() throws Exception {
        final WebClient midlet = TestHost.midlet();
        // The first screen was made and has handed over (state 2) to the browser canvas.
        assertTrue(TestHost.waitFor(15000, () -> midlet.mainScreen != null && midlet.mainScreen.mode == 2));
        assertTrue(TestHost.waitFor(5000, () -> WebClient.engine != null && midlet.display.getCurrent() == WebClient.engine));
        BrowserScreen screen = BrowserScreen.getInstance();
        assertTrue(screen == WebClient.engine);
        BrowserTab tab = screen.getTab(0);
        assertNotNull(tab);
        FormView first = (FormView) tab.items.elementAt(0);
        if (!BrowserScreen.HOME_URL.equals(first.url)) {
            // Another test class has browsed on in the shared window: Home brings the page back.
            screen.executeAction(BrowserScreen.ACTION_HOME);
            first = tab.getCurrentItem();
        }
        assertEquals(BrowserScreen.HOME_URL, first.url);
        assertEquals(BrowserScreen.HOME_TITLE, first.getTitle());
    }

    @Test(timeout = 30000)
    public void browserScreenPaintsTitleAndSoftKeyBars() throws Exception {
        final BrowserScreen screen = TestHost.browser();
        screen.requestRepaint();
        // Title bar at the top and soft-key bar at the bottom in their light-theme colours.
        assertTrue(TestHost.waitFor(5000, () -> {
            BufferedImage img = TestHost.screen();
            int top = img.getRGB(1, 1) & 0xFFFFFF;
            int bottom = img.getRGB(1, img.getHeight() - 2) & 0xFFFFFF;
            return top == BrowserScreen.color(0x2A4A78) && bottom == BrowserScreen.color(0x203858);
        }));
    }

    @Test(timeout = 30000)
    public void destroySavesTheConfiguration() throws Exception {
        TestHost.browser();
        // A setting changed while running is saved by the engine's pauseApp (what destroyApp
        // calls) and read back by the next start's load.
        boolean before = Resources.smoothScroll;
        try {
            Resources.smoothScroll = !before;
            WebClient.engine.pauseApp();
            Resources.smoothScroll = before;
            Resources.load();
            assertEquals(!before, Resources.smoothScroll);
            assertTrue(Resources.hasConfig());
        } finally {
            Resources.smoothScroll = before;
            WebClient.engine.pauseApp();
        }
    }

    @Test(timeout = 30000)
    public void firstRunStoresTheBuildName() throws Exception {
        TestHost.browser();
        // The stored name is this build's, so the next start compares equal and is no first run.
        assertEquals(Strings.platformName, BrowserScreen.versionString);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("version", false);
        try {
            javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, false);
            assertEquals(Strings.platformName, new String(records.nextRecord(), "UTF-8"));
        } finally {
            store.closeRecordStore();
        }
    }
}
