package unnamed;

/**
 * The thin progress band under the title bar while a tab loads. progress runs from 0 to 100.
 */
public class StatusBand {
    public int[] bounds = new int[]{0, 0, 0, 3};

    public int color;

    public int progress;

    public void paint(Graphics2 g) {
        int w = bounds[2];
        g.setColor(BrowserScreen.color(0xD0D8E0));
        g.fillRect(bounds[0], bounds[1], w, bounds[3]);
        int done = w * Math.max(0, Math.min(progress, 100)) / 100;
        g.setColor(color != 0 ? color : 0x3080E0);
        g.fillRect(bounds[0], bounds[1], done, bounds[3]);
    }

    public void setY(int y) {
        bounds[1] = y;
    }
}
