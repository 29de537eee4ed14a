package unnamed;

public class PageIndicator {
    public Object current;

    public int mode;

    public void activate(Object p0) {
    }
}
