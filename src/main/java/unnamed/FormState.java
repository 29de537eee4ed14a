package unnamed;

/**
 * Stand-in for the ad strip (BrowserScreen.adsEnabled records touches in its first area); no ad
 * service is rebuilt here.
 * The strip of form helpers that can sit at the bottom of the page (none is shown by default:
 * mode 0, no height, no area).
 */
public class FormState {
    public int mode;

    /**
     * 0 = at the bottom of the page area.
     */
    public int placement;

    private final short[] area = new short[4];

    public short[] bounds(int index) {
        return area;
    }

    public boolean contains(short x, short y) {
        return area[2] > 0 && area[3] > 0 && x >= area[0] && y >= area[1] && x < area[0] + area[2] && y < area[1] + area[3];
    }

    public int getHeight() {
        return area[3];
    }

    public void handle(int action, short x, short y) {
    }

    public void reset() {
        mode = 0;
    }
}
