package unnamed;

/**
 * A rectangular box on the screen that can be pressed: bounds x, y, w, h; flags bit 2 = it
 * lights up under the pointer. A press (action 0) arms it, a release (2) on an armed box fires
 * it (onFire). Boxes that hold others override findAt.
 */
public class BaseBox {
    /** Bit of flags: the box lights up under the pointer. */
    public static final byte HIGHLIGHTS = 2;

    public short[] bounds = new short[4];

    public byte flags;

    private boolean pressed;

    /** Disarms the box (the pointer left it, or another box became active). */
    public void close() {
        pressed = false;
    }

    /** This box when (x, y) lies inside it, else null. */
    public BaseBox findAt(short x, short y) {
        return StringUtil.contains(x, y, bounds[0], bounds[1], bounds[2], bounds[3]) ? this : null;
    }

    /**
     * A pointer action on the box: 0 arms it, 2 fires an armed box and disarms it. True when the
     * action was used.
     */
    public boolean handlePress(int action) {
        if (action == 0) {
            pressed = true;
            return true;
        }
        if (action == 2 && pressed) {
            pressed = false;
            onFire();
            return true;
        }
        return false;
    }

    /** What the box does when fired; a plain box does nothing. */
    protected void onFire() {
    }

    /** Arms the box, so it shows pressed and a release fires it. */
    public void highlight() {
        pressed = true;
    }

    public boolean isPressed() {
        return pressed;
    }

    /** The box's face: a pressed box is filled with the highlight colour. */
    public void paint(Graphics2 g) {
        if (pressed && bounds[2] > 0 && bounds[3] > 0) {
            g.save();
            g.setColor(Resources.colors != null && Resources.colors.length > 29 ? Resources.colors[29] : 0xC0D8F0);
            g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            g.restore();
        }
    }

    /** Back to the unpressed state (the tab lays its panels out again). */
    public void reset() {
        pressed = false;
    }

    public void setX(int x) {
        bounds[0] = (short) x;
    }

    public void setY(int y) {
        bounds[1] = (short) y;
    }
}
