package unnamed;

import cn.uc.application.app.WebClient;

/**
 * Hands the current page's address to the device (MIDlet.platformRequest), for the device's own
 * browser or handler.
 */
public class SystemActions {
    public static void launch() {
        BrowserScreen screen = BrowserScreen.getInstance();
        BrowserTab tab = screen == null ? null : screen.currentPage();
        FormView page = tab == null ? null : tab.getCurrentItem();
        String url = page == null ? null : page.url;
        if (StringUtil.isEmpty(url) || url.startsWith("ext:")) {
            return;
        }
        try {
            if (WebClient.instance.platformRequest(url)) {
                // The device can only handle the request after the MIDlet has ended.
                WebClient.instance.destroyApp(true);
                WebClient.instance.notifyDestroyed();
            }
        } catch (Exception e) {
            screen.showMessage(e.toString());
        }
    }
}
