package unnamed;

import cn.uc.application.app.WebClient;

/**
 * Runs the start-up off the event thread: the first updateScreen sets everything up behind the
 * first screen, and the second one hands over to the browser screen once that screen has been
 * shown for a moment.
 */
public class Starter implements Runnable {
    /**
     * Shortest time the first screen stays up, in milliseconds.
     */
    private static final long SHOW_TIME = 1000L;

    private final HandlerUIIFace handler;

    public Starter(WebClient midlet) {
        handler = midlet;
        new Thread(this).start();
    }

    public void run() {
        long start = System.currentTimeMillis();
        try {
            handler.updateScreen();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The setup may have ended the MIDlet (no browser screen was made).
        if (WebClient.engine == null || WebClient.instance.mainScreen == null) {
            return;
        }
        while (System.currentTimeMillis() - start < SHOW_TIME) {
            handler.onIdle();
            StringUtil.sleep(50L);
        }
        WebClient.instance.mainScreen.setState(2);
        handler.updateScreen();
    }
}
