package unnamed;

public class BackgroundWorker extends Thread {
    public BackgroundWorker(int p0, Object p1) {
    }
}
