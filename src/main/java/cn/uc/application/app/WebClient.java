/*
 * Acts as the MIDlet entry point: it keeps the display, the shared browser engine and the main
 * dialog, and decides which screen is shown. The constructor publishes itself in the static
 * `instance` field. `startApp` only creates the `Starter`, once. The first `updateScreen` call
 * runs one-time setup, and later calls only choose the current screen. `pauseApp` sets the
 * `paused` flag, so the next `updateScreen` restores a screen based on `returnToCurrent` and the
 * main dialog's mode instead of showing the engine.
 */
package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUIIFace;
import unnamed.BrowserScreen;
import unnamed.BrowserTab;
import unnamed.FormDialog;
import unnamed.FormView;
import unnamed.LayoutUtil;
import unnamed.NaviManager;
import unnamed.Platform;
import unnamed.Resources;
import unnamed.Starter;
import unnamed.StringUtil;
import unnamed.Strings;

public class WebClient extends MIDlet implements HandlerUIIFace {
    public Display display;
    private boolean paused;
    private boolean firstLaunch;
    public boolean returnToCurrent;
    public boolean offlineMode;
    public boolean hasUpdate;
    public static BrowserScreen engine;
    public FormDialog mainScreen;
    /**
     * Set by the constructor, so it holds the most recently constructed MIDlet.
     */
    public static WebClient instance;
    /**
     * Overwritten at the start of every `updateScreen` call, not only the first.
     */
    public static long startTime;
    public static Starter starter;

    public WebClient() {
        this.display = Display.getDisplay(this);
        this.paused = false;
        this.firstLaunch = true;
        this.returnToCurrent = false;
        this.offlineMode = false;
        this.hasUpdate = false;
        this.mainScreen = null;
        WebClient.instance = this;
    }

    /**
     * The first call builds the engine and main dialog and returns early; each later call only
     * picks which displayable becomes current.
     */
    public void updateScreen() {
        WebClient.startTime = System.currentTimeMillis();
        final WebClient instance = this;
        if (this.firstLaunch) {
            NaviManager.init();
            if (instance.display == null) {
                instance.display = Display.getDisplay(instance);
            }
            Platform.getPlatform();
            StringUtil.init();
            LayoutUtil.getInstance();
            WebClient.engine = new BrowserScreen(instance);
            // Offline exactly when `Resources.hasConfig()` reports no configuration; the flag is
            // stored here and pushed to `StringUtil`.
            final boolean offlineMode = !Resources.hasConfig();
            Resources.platformFlag = StringUtil.isFlagSet(Strings.platformName);
            instance.offlineMode = offlineMode;
            StringUtil.setOfflineMode(offlineMode);
            // A negative result from `applyColor` ends the MIDlet through `notifyDestroyed`
            // instead of building the main dialog.
            if (WebClient.engine.applyColor(Resources.defaultMode, 1) < 0) {
                instance.notifyDestroyed();
            } else {
                instance.mainScreen = new FormDialog(instance, StringUtil.isFlagSet(Resources.useFullscreen) ? 5 : 0);
                final boolean hasUpdate = StringUtil.checkFlag(BrowserScreen.updateFlagKey);
                instance.mainScreen.hasUpdate = hasUpdate;
                instance.hasUpdate = hasUpdate;
                instance.display.setCurrent(instance.mainScreen);
                instance.mainScreen.setState(1);
                WebClient.engine.setupScreen();
                // The second argument is true when offline, when an update is flagged, or when the
                // platform name differs from `BrowserScreen.versionString`.
                WebClient.engine.initPage(hasUpdate, offlineMode || hasUpdate || !Strings.platformName.equals(BrowserScreen.versionString));
            }
            if (WebClient.engine != null) {
                WebClient.engine.syncState();
                BrowserTab tab;
                FormView view;
                if ((tab = WebClient.engine.currentPage()) != null && (view = tab.getCurrentItem()) != null) {
                    // Counts one more opening of the current tab's current item before the engine
                    // redraws.
                    ++view.openCount;
                    WebClient.engine.redraw();
                }
            }
            // Cleared here so every later call skips setup and goes to screen selection.
            instance.firstLaunch = false;
            Platform.getPlatform();
            return;
        }
        if (instance.paused) {
            if (instance.returnToCurrent) {
                // A main dialog in mode 1 is shown again; otherwise a current non-`FormDialog`
                // screen is re-set, and failing that the engine is shown.
                if (instance.mainScreen == null || instance.mainScreen.mode != 1) {
                    if (instance.display.getCurrent() != null && !(instance.display.getCurrent() instanceof FormDialog)) {
                        instance.display.setCurrent(instance.display.getCurrent());
                    } else {
                        instance.display.setCurrent(WebClient.engine);
                    }
                } else {
                    instance.display.setCurrent(instance.mainScreen);
                }
            } else if (instance.mainScreen != null) {
                instance.display.setCurrent(instance.mainScreen);
            }
            // Reset so the next call without a pause shows the engine.
            instance.paused = false;
        } else {
            instance.display.setCurrent(WebClient.engine);
        }
    }

    public void pauseApp() {
        this.paused = true;
    }

    /**
     * The unconditional flag is ignored; only the engine's `pauseApp` runs, and only if the engine
     * exists.
     */
    public void destroyApp(final boolean b) {
        if (WebClient.engine != null) {
            WebClient.engine.pauseApp();
        }
    }

    public void startApp() {
        // Guarded so a `startApp` after a pause does not create a second `Starter`.
        if (WebClient.starter == null) {
            WebClient.starter = new Starter(this);
        }
    }

    public void onIdle() {
    }
}
