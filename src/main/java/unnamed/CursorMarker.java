package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The mark shown for a moment where the fire key acts on the page (screen coordinates x, y):
 * show starts it, paint draws it while it lasts.
 */
public class CursorMarker {
    /** How long the mark stays, in ms. */
    private static final int DURATION = 300;

    private static CursorMarker instance;

    public short x;

    public short y;

    private long shownAt;

    private boolean shown;

    private Timer timer;

    public static synchronized CursorMarker getInstance() {
        if (instance == null) {
            instance = new CursorMarker();
        }
        return instance;
    }

    /**
     * Shows the mark at x, y over the page (style 0 is the only one) and repaints, now and when
     * the mark has gone.
     */
    public void show(FormView page, int style) {
        shown = page != null;
        shownAt = System.currentTimeMillis();
        final BrowserScreen screen = BrowserScreen.getInstance();
        if (shown && screen != null) {
            screen.requestRepaint(2359418);
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                public void run() {
                    screen.requestRepaint(2359418);
                }
            }, DURATION + 20);
        }
    }

    public boolean isShown() {
        if (shown && System.currentTimeMillis() - shownAt > DURATION) {
            shown = false;
        }
        return shown;
    }

    /** Draws the mark, a ring around x, y, while it lasts (for the screen's paint). */
    public void paint(Graphics2 g) {
        if (!isShown()) {
            return;
        }
        g.save();
        g.setColor(Resources.colors != null && Resources.colors.length > 141 ? Resources.colors[141] : 0);
        g.getGraphics().drawArc(x - 6, y - 6, 12, 12, 0, 360);
        g.restore();
    }
}
