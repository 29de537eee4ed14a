package unnamed;

import java.util.Vector;

/**
 * The downloaded files, as DownloadTasks in the order they were started. The file manager keeps
 * it in step when it renames or deletes a file (or a folder holding downloads).
 */
public class FileIndex {
    final Vector tasks = new Vector();

    /**
     * Drops the finished or stopped tasks whose file is fullPath or lies in the folder fullPath.
     */
    public void removeEntry(String fullPath) {
        if (fullPath == null) {
            return;
        }
        synchronized (this.tasks) {
            for (int i = this.tasks.size() - 1; i >= 0; i--) {
                DownloadTask task = (DownloadTask) this.tasks.elementAt(i);
                if (!task.isActive() && covers(fullPath, task.path)) {
                    this.tasks.removeElementAt(i);
                }
            }
        }
        DownloadManager.changed();
    }

    /**
     * The file or folder oldFullPath was renamed to newName in the same folder.
     */
    public void renameEntry(String oldFullPath, String newName) {
        if (oldFullPath == null || newName == null) {
            return;
        }
        String old = oldFullPath.endsWith("/") ? oldFullPath.substring(0, oldFullPath.length() - 1) : oldFullPath;
        String renamed = old.substring(0, old.lastIndexOf('/') + 1) + newName;
        synchronized (this.tasks) {
            for (int i = 0; i < this.tasks.size(); i++) {
                DownloadTask task = (DownloadTask) this.tasks.elementAt(i);
                if (covers(old, task.path)) {
                    task.path = renamed + task.path.substring(old.length());
                    task.name = task.path.substring(task.path.lastIndexOf('/') + 1);
                    int slash = renamed.lastIndexOf('/');
                    if (task.path.length() > renamed.length()) {
                        // The folder holding the file was renamed.
                        task.folder = task.path.substring(0, task.path.lastIndexOf('/') + 1);
                    } else if (slash >= 0) {
                        task.folder = renamed.substring(0, slash + 1);
                    }
                }
            }
        }
        DownloadManager.changed();
    }

    /**
     * path is entry itself or lies under the folder entry ("/c/d" covers "/c/d/x.png").
     */
    private static boolean covers(String entry, String path) {
        if (path == null) {
            return false;
        }
        String folder = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
        return path.equals(folder) || path.startsWith(folder + "/");
    }
}
