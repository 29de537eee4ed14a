package unnamed;

import java.io.*;

public class FileHandle {
    public static String extensionOf(String p0) {
        return null;
    }

    public static String getExtension(String p0) {
        return null;
    }

    public static FileHandle open(String p0, int p1) {
        return null;
    }

    public boolean canRead() {
        return false;
    }

    public boolean canWrite() {
        return false;
    }

    public void close() throws IOException {
    }

    public void create() {
    }

    public void delete() {
    }

    public boolean exists() {
        return false;
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public int lastModified() {
        return 0;
    }

    public String[] listEntries() {
        return null;
    }

    public String[] listRoots() {
        return null;
    }

    public void mkdir() {
    }

    public InputStream openInput() {
        return null;
    }

    public OutputStream openOutput() {
        return null;
    }

    public void rename(String p0) {
    }

    public long size() {
        return 0;
    }
}
