package unnamed;

public class DownloadManager {
    public DownloadManager(BrowserScreen p0) {
    }

    public static FileIndex fileIndex;

    public static String localDir;

    public static String sessionDir;

    public static boolean isImage(String p0) {
        return false;
    }

    public static byte[] readFile(String p0) {
        return null;
    }

    public void open(String p0, FileBrowser p1) {
    }

    public static DownloadManager manager;

    public static int stateFlag;

    public static boolean hasState(int p0) {
        return false;
    }

    public static boolean isMediaFile(String p0) {
        return false;
    }

    public static boolean isReady() {
        return false;
    }

    public static void paintRow(Graphics2 p0, FormView p1, byte[] p2, int[] p3, Object p4) {
    }

    public DownloadTask current() {
        return null;
    }

    public Object getPath() {
        return null;
    }

    public boolean isQueued(DownloadTask p0) {
        return false;
    }
}
