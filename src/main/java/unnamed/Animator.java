package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs timed page tasks: after its delay a task bumps its page's version and repaints it, so
 * an animated image shows its next frame. A node slot has at most one task waiting.
 */
public class Animator {
    /** Task kind 0: the next frame of an image. */
    public static final byte FRAME = 0;

    private static Animator instance;

    private final Timer timer = new Timer();

    /** Waiting tasks: {Byte kind, FormView doc, LayoutNode node, Integer slot}. */
    private final Vector waiting = new Vector();

    public static synchronized Animator getInstance() {
        if (instance == null) {
            instance = new Animator();
        }
        return instance;
    }

    /** A task of a kind for {doc, node, Integer slot}. */
    public static Object[] createTask(byte kind, Object[] target) {
        return new Object[] {new Byte(kind), target[0], target[1], target[2]};
    }

    /** True while a task for this node slot waits. */
    public synchronized boolean isAnimating(LayoutNode node, int slot) {
        for (int i = 0; i < waiting.size(); i++) {
            Object[] task = (Object[]) waiting.elementAt(i);
            if (task[2] == node && ((Integer) task[3]).intValue() == slot) {
                return true;
            }
        }
        return false;
    }

    /** Runs the task after delay ms, unless its node slot already has one waiting. */
    public void schedule(final Object[] task, short delay) {
        synchronized (this) {
            if (isAnimating((LayoutNode) task[2], ((Integer) task[3]).intValue())) {
                return;
            }
            waiting.addElement(task);
        }
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (Animator.this) {
                    waiting.removeElement(task);
                }
                FormView doc = (FormView) task[1];
                if (doc != null) {
                    // a new version makes the frame cache repaint the page
                    doc.version++;
                }
                BrowserScreen screen = BrowserScreen.getInstance();
                if (screen != null) {
                    screen.requestRepaint(112);
                }
            }
        }, Math.max(1, delay));
    }
}
