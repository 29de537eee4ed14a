/*
 * Checks that the View menu's font and zoom entries and the settings' image switch rebuild the
 * page shown in the shared WebClient. Before each test, serve() starts a new local HTTP server
 * that answers any path ending in .png with a solid red 20×20 PNG and every other path with one
 * small HTML page, counting the image requests. choose() drives the main menu with simulated keys,
 * and redPixels() counts that red on the emulator's screen. After each test, stop() sets fontMode,
 * zoomMode and imageMode back to 0, 2 and 1 and flushes Resources, so the next test starts from
 * those values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The View menu's font and zoom entries and the image mode, on a page of the running WebClient. */
public class ViewSettingTest extends PageFixture {
    /**
     * The image's only colour. redPixels compares the screen against it, so the image drawn at its
     * own size gives 20 × 20 = 400 matches.
     */
    private static final int RED = 0xDC0000;
    private HttpServer server;
    /**
     * An instance field, so each test method's new fixture object starts counting from zero; it
     * counts only the .png requests.
     */
    private final AtomicInteger imageRequests = new AtomicInteger();
    private String url;

    @Before
    public void serve() throws Exception {
        // Every pixel is set to exactly RED, so the pixel count on screen depends only on the
        // drawn size.
        BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                red.setRGB(x, y, RED);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        final byte[] image = png.toByteArray();
        // The relative red.png resolves against /page to /red.png, which the handler below serves
        // because it ends with .png.
        final byte[] page = ("<title>Settings</title><p>Some words of text on the page</p>"
                + "<p><img src=\"red.png\" alt=\"pic\"> after</p>").getBytes("UTF-8");
        server = TestHost.serve(exchange -> {
            // The handler never looks at anything but the path's ending, so /page and any other
            // address get the HTML page.
            boolean img = exchange.getRequestURI().getPath().endsWith(".png");
            if (img) {
                imageRequests.incrementAndGet();
            }
            TestHost.reply(exchange, 200, img ? "image/png" : "text/html", img ? image : page);
        });
        // serve() binds port 0, so the system picks a free port and the address is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    @After
    public void stop() {
        // Puts the three modes back to the values the tests start from, so a change made by one
        // test does not carry into the next.
        Resources.fontMode = 0;
        Resources.zoomMode = 2;
        Resources.imageMode = 1;
        Resources.flush();
        server.stop(0);
    }

    /** Main menu, down to View, right into it, then the entry's digit; waits for the page shown again. */
    private FormView choose(char digit) throws Exception {
        // Kept so the final wait can tell when a rebuilt page has replaced it.
        final FormView shown = tab.getCurrentItem();
        TestHost.key(TestHost.SOFT1);
        // SOFT1 opens the main menu; dirty is the flag that marks a menu as open, as in
        // TestHost.openMenu.
        assertTrue(TestHost.waitFor(5000, () -> tab.currentMenu() == screen.mainMenu && screen.mainMenu.dirty));
        // Steps DOWN until the View entry is selected, with at most 30 presses so that a missing
        // entry cannot loop forever. Waiting for selectedIndex to change keeps keys from arriving
        // faster than the menu handles them.
        for (int i = 0; i < 30 && ListMenu.getIndex(screen.mainMenu.getSelectedItem()) != BrowserScreen.ACTION_VIEW; i++) {
            final int at = screen.mainMenu.selectedIndex;
            TestHost.key(TestHost.DOWN);
            TestHost.waitFor(1000, () -> screen.mainMenu.selectedIndex != at);
        }
        // The View submenu is the main menu's child at the selected index; RIGHT opens it, and its
        // dirty flag shows that it is open.
        final ListMenu view = screen.mainMenu.getChild(screen.mainMenu.selectedIndex);
        TestHost.key(TestHost.RIGHT);
        assertTrue(TestHost.waitFor(5000, () -> view.dirty));
        // The character is passed as a key code, so '5' arrives as code 53, the code of the digit
        // key.
        TestHost.key(digit);
        // Done when a different FormView is current, the tab is no longer loading and no menu is
        // showing.
        assertTrue(TestHost.waitFor(10000, () -> tab.getCurrentItem() != shown && !tab.isActiveState()
                && !tab.isMenuVisible()));
        return tab.getCurrentItem();
    }

    /** Pixels of the image's red on the screen. */
    private static int redPixels() {
        BufferedImage shot = TestHost.screen();
        int count = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                // getRGB returns ARGB, so the alpha byte is masked off before the comparison.
                if ((shot.getRGB(x, y) & 0xFFFFFF) == RED) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test(timeout = 30000)
    public void mediumFontMakesThePageTextLarger() throws Exception {
        FormView small = load(url);
        // Before any change, the page is built with the small plain font.
        assertEquals(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_SMALL), small.font);
        // View, 5 = "Medium font": the page shown is built again with the larger base font.
        FormView medium = choose('5');
        assertEquals(1, Resources.fontMode);
        assertEquals(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM), medium.font);
        assertTrue(medium.contentHeight > small.contentHeight);
    }

    @Test(timeout = 30000)
    public void largestZoomEnlargesTheImage() throws Exception {
        load(url);
        // Waits until the image is painted at its own size, 400 red pixels.
        assertTrue(TestHost.waitFor(5000, () -> redPixels() == 400));
        // View, 0 (the tenth entry) = "Zoom: largest": twice the size, 40 by 40.
        choose('0');
        // Zoom mode 4 after the choice; stop() restores 2.
        assertEquals(4, Resources.zoomMode);
        assertTrue(TestHost.waitFor(5000, () -> redPixels() == 1600));
    }

    @Test(timeout = 30000)
    public void imageModeOffRequestsNoImage() throws Exception {
        final FormView shown = load(url);
        // The load fetched the page's one image exactly once.
        assertEquals(1, imageRequests.get());
        // Settings, first row (images): the page shown is built again without its image.
        screen.openSettings();
        // DOWN then SELECT toggles the first row of the settings; the wait covers both the mode
        // change and the rebuild it triggers.
        TestHost.key(TestHost.DOWN);
        TestHost.key(TestHost.SELECT);
        assertTrue(TestHost.waitFor(10000, () -> Resources.imageMode == 0 && tab.getCurrentItem() != shown && !tab.isActiveState()));
        screen.dismissPopup();
        FormView page = tab.getCurrentItem();
        // Still one request: rebuilding the page with images off fetched nothing new.
        assertEquals(1, imageRequests.get());
        // The image keeps its place, without bytes: LayoutNode paints its placeholder.
        assertEquals(1, page.imageSlots.size());
        assertEquals(null, page.pageFactory.lookup(0));
    }
}
