package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** The zoomed-out overview of a page (switchView) and its zoom steps, through the running WebClient. */
public class ZoomTest {
    private HttpServer server;
    private BrowserScreen screen;
    private BrowserTab tab;

    @Before
    public void start() throws Exception {
        screen = TestHost.browser();
        StringBuilder html = new StringBuilder("<title>Long</title>");
        for (int i = 0; i < 5; i++) {
            html.append("<p>mmmm mmmm mmmm mmmm mmmm mmmm mmmm mmmm mmmm mmmm mmmm mmmm</p>");
        }
        final byte[] body = html.toString().getBytes("UTF-8");
        server = TestHost.serve(exchange -> {
            TestHost.reply(exchange, 200, "text/html", body);
        });
    }

    @After
    public void stop() {
        if (tab != null && screen.tabs.indexOf(tab) > 0) {
            FormView page = tab.getCurrentItem();
            if (page != null) {
                page.setOverview(false);
            }
            screen.closeWindow(screen.tabs.indexOf(tab));
        }
        server.stop(0);
    }

    /** Pixels of the view area, from (x0, y0) to (x1, y1) inside it, that differ from the page background. */
    private int marks(FormView page, int x0, int y0, int x1, int y1) {
        BufferedImage shot = TestHost.screen();
        int left = tab.originX;
        int top = tab.originY + tab.viewY;
        int background = Resources.colors[0] & 0xFFFFFF;
        int count = 0;
        for (int y = top + y0; y < top + y1 && y < shot.getHeight(); y++) {
            for (int x = left + x0; x < left + x1 && x < shot.getWidth(); x++) {
                if ((shot.getRGB(x, y) & 0xFFFFFF) != background) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test(timeout = 30000)
    public void switchViewZoomsOutAndBackIn() throws Exception {
        tab = screen.openWindow("http://127.0.0.1:" + server.getAddress().getPort() + "/long");
        assertNotNull(tab);
        assertTrue(TestHost.waitFor(10000, () -> tab.getCurrentItem() != null && tab.getCurrentItem().url != null
                && tab.getCurrentItem().url.endsWith("/long") && !tab.isActiveState()));
        final FormView page = tab.getCurrentItem();
        final int w = page.viewWidth;
        final int h = page.viewHeight;
        // Taller than the view, but less than twice as tall, and as wide as the view.
        assertTrue(page.contentHeight + " in " + h, page.contentHeight > h + h / 4 && page.contentHeight < 2 * h - 8);
        assertTrue(page.contentWidth <= w);
        assertFalse(page.isZoomed());
        // The normal view: text runs across the right half and down to the bottom.
        assertTrue(TestHost.waitFor(5000, () -> marks(page, w / 2 + 4, 0, w, h) > 0));

        // The View submenu's entry turns the overview on: half size, twice the page height in view.
        screen.executeAction(BrowserScreen.ACTION_OVERVIEW);
        assertTrue(page.isZoomed());
        assertEquals(128, page.zoomAlpha);
        assertEquals(2 * h, page.scaleY(h));
        assertEquals(0, page.zoomY);
        final int bottom = page.contentHeight / 2;
        // Painted scaled: nothing right of the half width or below the half page height, and the
        // part of the page below the first screen (page y over h) is in view.
        assertTrue(TestHost.waitFor(5000, () -> marks(page, w / 2 + 4, 0, w, h) == 0
                && marks(page, 0, bottom + 4, w, h) == 0 && marks(page, 0, h / 2 + 2, w / 2, bottom - 2) > 0));
        // The right soft key now leaves the overview.
        assertTrue(screen.getSoftCommand(3) == screen.switchCommand);

        // Zoom steps: -2031 out to a quarter, -2032 back to half.
        screen.dispatchKey(-2031, 0);
        screen.dispatchKey(-2031, 2);
        assertEquals(64, page.zoomAlpha);
        assertTrue(TestHost.waitFor(5000, () -> marks(page, w / 4 + 4, 0, w, h) == 0));
        screen.dispatchKey(-2032, 0);
        screen.dispatchKey(-2032, 2);
        assertEquals(128, page.zoomAlpha);
        assertTrue(page.isZoomed());

        // Down moves the window a step down the page; the view goes with it after zooming back in.
        screen.dispatchKey(Canvas_DOWN, 0);
        screen.dispatchKey(Canvas_DOWN, 2);
        final int windowY = page.scrollY;
        assertTrue(windowY > 0);

        TestHost.key(TestHost.SOFT2);
        assertTrue(TestHost.waitFor(5000, () -> !page.isZoomed()));
        assertEquals(windowY, page.scrollY);
        assertEquals(windowY, page.targetY);
        assertFalse(screen.getSoftCommand(3) == screen.switchCommand);
        // The normal paint is back: text across the whole width again.
        assertTrue(TestHost.waitFor(5000, () -> marks(page, w / 2 + 4, 0, w, h) > 0));
    }

    private static final int Canvas_DOWN = javax.microedition.lcdui.Canvas.DOWN;
}
