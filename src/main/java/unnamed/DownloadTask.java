package unnamed;

public class DownloadTask {
    public byte kind;

    public String path;

    public byte status;

    public int progress() {
        return 0;
    }
}
