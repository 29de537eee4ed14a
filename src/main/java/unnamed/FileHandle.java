package unnamed;

import java.io.*;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * One file or folder of the JSR-75 file system. Paths are written as the file browser keeps
 * them, "/c/photos/a.png" (root, folders, name); "file://" is put in front here. A handle opened
 * with a null path stands for the set of roots and only answers listRoots.
 */
public class FileHandle {
    private static final String SCHEME = "file://";
    private FileConnection connection;
    private String url;

    /**
     * The extension with its dot, ".png" for "/c/a.b/x.png"; "" when the last name has none.
     */
    public static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot);
    }

    public static String getExtension(String path) {
        return extensionOf(path);
    }

    /**
     * "/c/a.txt" and "c/a.txt" both become "file:///c/a.txt"; a full file URL is kept.
     */
    static String toUrl(String path) {
        if (path.startsWith(SCHEME)) {
            return path;
        }
        if (path.startsWith("/")) {
            return SCHEME + path;
        }
        return SCHEME + "/" + path;
    }

    /**
     * mode is a Connector mode (1 READ, 2 WRITE, 3 READ_WRITE). A null path gives the roots
     * handle without opening anything.
     */
    public static FileHandle open(String path, int mode) throws IOException {
        FileHandle handle = new FileHandle();
        if (path != null) {
            if (mode != Connector.READ && mode != Connector.WRITE) {
                mode = Connector.READ_WRITE;
            }
            handle.url = toUrl(path);
            handle.connection = (FileConnection) Connector.open(handle.url, mode);
        }
        return handle;
    }

    private FileConnection connection() throws IOException {
        if (this.connection == null) {
            throw new IOException("no file");
        }
        return this.connection;
    }

    public boolean canRead() {
        return this.connection != null && this.connection.exists() && this.connection.canRead();
    }

    public boolean canWrite() {
        return this.connection != null && this.connection.exists() && this.connection.canWrite();
    }

    public void close() throws IOException {
        if (this.connection != null) {
            FileConnection open = this.connection;
            this.connection = null;
            open.close();
        }
    }

    public void create() throws IOException {
        connection().create();
    }

    /**
     * A folder is emptied first, as JSR-75 only deletes empty folders.
     */
    public void delete() throws IOException {
        FileConnection target = connection();
        if (target.isDirectory()) {
            String base = this.url;
            if (!base.endsWith("/")) {
                base = base + "/";
            }
            Enumeration names = target.list("*", true);
            while (names.hasMoreElements()) {
                FileHandle child = open(base + (String) names.nextElement(), Connector.READ_WRITE);
                try {
                    child.delete();
                } finally {
                    child.close();
                }
            }
        }
        target.delete();
    }

    public boolean exists() {
        return this.connection != null && this.connection.exists();
    }

    public boolean isDirectory() {
        return this.connection != null && this.connection.isDirectory();
    }

    public boolean isHidden() {
        return this.connection != null && this.connection.exists() && this.connection.isHidden();
    }

    public long lastModified() {
        if (this.connection == null || !this.connection.exists()) {
            return 0L;
        }
        return this.connection.lastModified();
    }

    /**
     * Names in the folder, folders ending with '/'; hidden entries are included.
     */
    public String[] listEntries() throws IOException {
        return toArray(connection().list("*", true));
    }

    /**
     * Root names such as "c/".
     */
    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    private static String[] toArray(Enumeration names) {
        Vector list = new Vector();
        while (names.hasMoreElements()) {
            list.addElement(names.nextElement());
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    public void mkdir() throws IOException {
        connection().mkdir();
    }

    public InputStream openInput() throws IOException {
        return connection().openInputStream();
    }

    /**
     * Writes from the start; an existing file is cut to nothing first, so the new bytes are
     * all it holds.
     */
    public OutputStream openOutput() throws IOException {
        FileConnection target = connection();
        if (!target.exists()) {
            target.create();
        } else {
            target.truncate(0);
        }
        return target.openOutputStream();
    }

    /**
     * Writes after the bytes the file already holds (a resumed download).
     */
    public OutputStream openAppend() throws IOException {
        FileConnection target = connection();
        if (!target.exists()) {
            target.create();
        }
        return target.openOutputStream(target.fileSize());
    }

    /**
     * newName is a bare name in the same folder.
     */
    public void rename(String newName) throws IOException {
        connection().rename(newName);
    }

    /**
     * Bytes in a file; -1 for a folder or a missing file.
     */
    public long size() throws IOException {
        FileConnection target = connection();
        if (!target.exists() || target.isDirectory()) {
            return -1L;
        }
        return target.fileSize();
    }
}
