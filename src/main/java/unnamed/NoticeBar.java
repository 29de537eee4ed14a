package unnamed;

public class NoticeBar {
    public int state;

    public void close() {
    }

    public int height() {
        return 0;
    }
}
