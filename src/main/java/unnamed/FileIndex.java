package unnamed;

public class FileIndex {
    public void removeEntry(String p0) {
    }

    public void renameEntry(String p0, String p1) {
    }
}
