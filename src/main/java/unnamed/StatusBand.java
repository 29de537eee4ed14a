package unnamed;

public class StatusBand {
    public int[] bounds;

    public int color;

    public int progress;

    public void paint(Graphics2 p0) {
    }

    public void setY(int p0) {
    }
}
