package unnamed;

public class Loader {
    public void cancel() {
    }

    public boolean isRunning() {
        return false;
    }

    public void setProgress(String p0) {
    }
}
