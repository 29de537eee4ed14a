package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Downloads and the files they leave. The static manager is the queue: tasks run one at a
 * time, in the order they were added, each in a BackgroundWorker; it is also the screen of the
 * downloads list page ("ext:dl"): FIRE on a row opens a finished file or the row's menu (-115),
 * the Options soft key the list's menu (-122). An instance made with a screen opens files for
 * the file manager. The list lives in memory only: nothing in the code stores it.
 */
public class DownloadManager extends BaseScreen {
    /** The page that lists the downloads. */
    public static final String LIST_URL = "ext:dl";
    private static final String[] IMAGE_TYPES = {".png", ".jpg", ".jpeg", ".gif", ".bmp"};
    private static final String[] MEDIA_TYPES = {".mp3", ".wav", ".amr", ".mid", ".midi", ".aac", ".m4a",
            ".ogg", ".wma", ".3gp", ".mp4", ".avi", ".rm", ".rmvb"};
    /** Bit of hasState: at least one task is listed. */
    public static final int HAS_TASKS = 1;
    /** Bit of hasState: at least one task has finished. */
    public static final int HAS_FINISHED = 2;

    public static FileIndex fileIndex = new FileIndex();

    /** The local folder last chosen in the file manager; downloads go there. "/" = not chosen. */
    public static String localDir = "/";

    /** The folder of saved session pages. */
    public static String sessionDir = "/";

    public static DownloadManager manager = new DownloadManager(null);

    /** The state bit the "clear finished" command asks about. */
    public static int stateFlag = HAS_FINISHED;

    /**
     * Command ids of the downloads menus, each enabled by BrowserTab.isDownloadCommandEnabled:
     * pause and delete (any task; delete not while it runs), resume (paused), retry (failed or
     * paused), properties (started), clear finished (some task done), clear all (any task),
     * open (done).
     */
    public static final byte CMD_PAUSE = 1;
    public static final byte CMD_RESUME = 4;
    public static final byte CMD_DELETE = 10;
    public static final byte CMD_PROPERTIES = 11;
    public static final byte CMD_RETRY = 13;
    public static final byte CMD_CLEAR_FINISHED = 14;
    public static final byte CMD_CLEAR_ALL = 17;
    public static final byte CMD_OPEN = 34;
    /** The download folder page (enabled, by BrowserTab's rules, with FileConnection and a folder). */
    public static final byte CMD_FOLDER = 63;
    private static final int[] ROW_COMMANDS = {CMD_OPEN, CMD_PAUSE, CMD_RESUME, CMD_RETRY, CMD_DELETE, CMD_PROPERTIES};
    private static final String[] ROW_LABELS = {"Open", "Pause", "Resume", "Retry", "Delete", "Properties"};
    private static final String[] STATUS_LABELS = {"Waiting", "Connecting", "Downloading", "Finished", "Stopping",
            "Paused", "Network error", "File error", "Server error", "Cancelled"};

    /** The row menu (-115) that FIRE opens on a task that has not finished. */
    private ListMenu rowMenu;

    public DownloadManager(BrowserScreen screen) {
        super(screen, null);
    }

    private BrowserScreen ui() {
        return this.navigator != null ? this.navigator : BrowserScreen.getInstance();
    }

    /**
     * The enabling rules (BrowserTab.isDownloadCommandEnabled) pass Pause for any task, so it is
     * put in only while task is waiting or going.
     */
    private static ListMenu buildMenu(int type, boolean withListCommands, DownloadTask task) {
        ListMenu menu = new ListMenu(type);
        for (int i = 0; i < ROW_COMMANDS.length; i++) {
            if (ROW_COMMANDS[i] != CMD_PAUSE || task != null && (task.isActive() || task.status == DownloadTask.WAITING)) {
                menu.addItem(ROW_LABELS[i], ROW_COMMANDS[i]);
            }
        }
        if (withListCommands) {
            menu.addItem("Clear finished", CMD_CLEAR_FINISHED);
            menu.addItem("Clear all", CMD_CLEAR_ALL);
            menu.addItem("Download folder", CMD_FOLDER);
        }
        return menu;
    }

    /**
     * Shows the downloads list in a tab over the current window (action 122, the panel -122).
     */
    public void showList() {
        BrowserScreen ui = ui();
        ui.openForm(buildList(), null, null);
        ui.refreshUi();
    }

    /**
     * FIRE (or a tap, -2035) on a row opens a finished file, or the row's menu; the soft keys run
     * the list's commands; other keys move the focus on the list.
     */
    public void handleKey(int key, int keyState, int[] flags) {
        BrowserScreen ui = ui();
        BrowserTab tab = ui.currentPage();
        if (key == -6 || key == -7) {
            handleCommand(ui.getSoftCommand(key == -6 ? 1 : 3));
            return;
        }
        if (key == -2035 || key == 8 && keyState == 2) {
            DownloadTask task = focusedTask();
            if (task != null) {
                if (task.status != DownloadTask.DONE || !openTask(task)) {
                    this.rowMenu = buildMenu(-115, false, task);
                    tab.openMenu(this.rowMenu, tab.getCurrentItem(), -1);
                }
                return;
            }
        }
        if (tab != null) {
            tab.dispatchCommand(key, keyState, flags);
        }
    }

    /**
     * Back leaves the list; the Options command opens its menu.
     */
    public void handleCommand(BrowserCommand cmd) {
        BrowserScreen ui = ui();
        if (cmd != null && cmd == this.rightCommand) {
            ui.goBack();
        } else if (ui.currentPage() != null) {
            if (cmd != null && cmd == ui.optionsMenuCommand) {
                this.menu = buildMenu(-122, true, current());
            }
            ui.currentPage().handleCommandEvent(cmd);
        }
    }

    /** The list's menu by the menu key (-2003): made for the focused task, as Options does. */
    public void showMenu() {
        this.menu = buildMenu(-122, true, current());
        BrowserTab tab = ui().currentPage();
        if (tab != null) {
            tab.presentMenu(this.menu);
        }
    }

    /**
     * Runs a command of the downloads menus on the current task (see CMD_*), then shows the
     * list again.
     */
    public void runCommand(byte id) {
        DownloadTask task = current();
        switch (id) {
            case CMD_OPEN:
                if (!openTask(task)) {
                    ui().showFailure();
                }
                return;
            case CMD_PAUSE:
                stop(task);
                break;
            case CMD_RESUME:
            case CMD_RETRY:
                resume(task);
                break;
            case CMD_DELETE:
                // A file still incomplete is of no use and goes with its task.
                remove(task, task != null && task.status != DownloadTask.DONE);
                break;
            case CMD_PROPERTIES:
                if (task != null) {
                    ui().showAlert(new String[]{task.name != null ? task.name : task.url, task.url,
                            task.path != null ? task.path : task.folder, STATUS_LABELS[task.status + 1],
                            StringUtil.formatSize(task.received)});
                }
                return;
            case CMD_FOLDER:
                ui().openDownloadFolder();
                return;
            case CMD_CLEAR_FINISHED:
            case CMD_CLEAR_ALL: {
                Vector all = tasks();
                for (int i = 0; i < all.size(); i++) {
                    DownloadTask each = (DownloadTask) all.elementAt(i);
                    if (id == CMD_CLEAR_ALL || each.isFinished()) {
                        remove(each, false);
                    }
                }
                break;
            }
            default:
                return;
        }
        refreshList();
    }

    /**
     * Rebuilds the downloads list when it is the page shown (rows come and go).
     */
    private void refreshList() {
        BrowserTab tab = ui().currentPage();
        FormView page = tab == null ? null : tab.getCurrentItem();
        if (page != null && LIST_URL.equals(page.url)) {
            tab.showItem(buildList());
            ui().refreshUi();
        }
    }

    private static boolean hasType(String name, String[] types) {
        if (name == null) {
            return false;
        }
        String extension = FileHandle.extensionOf(name).toLowerCase();
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImage(String name) {
        return hasType(name, IMAGE_TYPES);
    }

    public static boolean isMediaFile(String name) {
        return hasType(name, MEDIA_TYPES);
    }

    /**
     * Whether a response of this Content-Type is a file to save rather than a page to show:
     * anything but text, images and (X)HTML/XML documents.
     */
    public static boolean isDownloadType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String mime = contentType.toLowerCase();
        int end = mime.indexOf(';');
        if (end >= 0) {
            mime = mime.substring(0, end);
        }
        mime = mime.trim();
        if (mime.length() == 0 || mime.startsWith("text/") || mime.startsWith("image/")) {
            return false;
        }
        return !(mime.equals("application/xhtml+xml") || mime.equals("application/vnd.wap.xhtml+xml")
                || mime.equals("application/xml"));
    }

    /**
     * The whole file, or null when it is missing, a folder or cannot be read.
     */
    public static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        FileHandle handle = null;
        InputStream in = null;
        try {
            handle = FileHandle.open(path, Connector.READ);
            if (!handle.exists() || handle.isDirectory()) {
                return null;
            }
            byte[] data = new byte[(int) handle.size()];
            in = handle.openInput();
            int done = 0;
            while (done < data.length) {
                int read = in.read(data, done, data.length - done);
                if (read < 0) {
                    return null;
                }
                done += read;
            }
            return data;
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } finally {
            StringUtil.closeInput(in);
            StringUtil.closeHandle(handle);
        }
    }

    /**
     * Opens a file chosen in the file manager: an image in the image view, a saved page in the
     * browser, anything else by the device.
     */
    public void open(String fullPath, FileBrowser caller) {
        if (fullPath == null) {
            return;
        }
        if (isImage(fullPath)) {
            caller.runAction((byte) 117);
        } else if (!openFile(this.navigator, fullPath)) {
            this.navigator.showFailure();
        }
    }

    /**
     * Opens a finished download: an image in the image view (as the file manager shows it), a
     * saved page in the browser, anything else by the device. False when the task is not done
     * or its file cannot be opened.
     */
    public boolean openTask(DownloadTask task) {
        if (task == null || task.status != DownloadTask.DONE || task.path == null) {
            return false;
        }
        BrowserScreen ui = ui();
        if (isImage(task.path)) {
            byte[] data = readFile(task.path);
            FormView preview = data == null ? null : FileBrowser.buildImagePreview(task.name, data);
            if (preview == null) {
                return false;
            }
            ui.openForm(preview, null, ui.backCommand);
            preview.setTitle(task.name);
            ui.repaintScreen();
            return true;
        }
        return openFile(ui, task.path);
    }

    /**
     * Opens a saved page (.uhtml) in the browser, any other file by the device; false when the
     * device cannot.
     */
    private static boolean openFile(BrowserScreen ui, String path) {
        if (".uhtml".equals(FileHandle.getExtension(path).toLowerCase())) {
            ui.openUrl(FileHandle.toUrl(path), 1);
            return true;
        }
        try {
            ui.midlet.platformRequest(FileHandle.toUrl(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A bit set of HAS_TASKS and HAS_FINISHED.
     */
    private static int state() {
        int bits = 0;
        Vector tasks = fileIndex.tasks;
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                bits |= HAS_TASKS;
                if (((DownloadTask) tasks.elementAt(i)).isFinished()) {
                    bits |= HAS_FINISHED;
                }
            }
        }
        return bits;
    }

    public static boolean hasState(int flag) {
        return (state() & flag) != 0;
    }

    /**
     * Whether a download can be written now: some folder of the file system is there.
     */
    public static boolean isReady() {
        return downloadFolder() != null;
    }

    /**
     * localDir when it names a folder, else the first root ("/c/"); null without a file system.
     */
    public static String downloadFolder() {
        if (localDir != null && !"/".equals(localDir) && localDir.length() > 0) {
            return localDir.endsWith("/") ? localDir : localDir + "/";
        }
        try {
            String[] roots = FileHandle.open(null, -1).listRoots();
            if (roots.length > 0) {
                return "/" + roots[0];
            }
        } catch (Throwable e) {
            // No JSR-75 on this device, or access refused.
        }
        return null;
    }

    /**
     * folder + name, or with " (2)", " (3)"... before the extension while that file exists.
     */
    static String freePath(String folder, String name) throws IOException {
        String extension = FileHandle.extensionOf(name);
        String base = name.substring(0, name.length() - extension.length());
        String candidate = folder + name;
        for (int n = 2; ; n++) {
            FileHandle handle = FileHandle.open(candidate, Connector.READ);
            boolean taken;
            try {
                taken = handle.exists();
            } finally {
                handle.close();
            }
            if (!taken) {
                return candidate;
            }
            candidate = folder + base + " (" + n + ")" + extension;
        }
    }

    /**
     * Queues url for download into the download folder and starts it when nothing else runs.
     * Null when there is no folder to write to.
     */
    public DownloadTask download(String url) {
        return download(url, null);
    }

    /**
     * As download(url), with answer the open, answered GET of url (the page loader's): the task
     * reads that body rather than fetching the file a second time. It is closed here when the
     * task cannot start at once; with a null result the caller keeps it.
     */
    public DownloadTask download(String url, HttpConnection answer) {
        String folder = downloadFolder();
        if (url == null || folder == null) {
            return null;
        }
        DownloadTask task = new DownloadTask(url, folder, null);
        task.answer = answer;
        synchronized (fileIndex.tasks) {
            fileIndex.tasks.addElement(task);
        }
        startNext();
        HttpConnection unused = null;
        synchronized (fileIndex.tasks) {
            if (task.status == DownloadTask.WAITING) {
                unused = task.answer;
                task.answer = null;
            }
        }
        StringUtil.closeQuietly(unused);
        changed();
        return task;
    }

    /**
     * Starts the first waiting task unless one is running.
     */
    private static void startNext() {
        Vector tasks = fileIndex.tasks;
        DownloadTask next = null;
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = (DownloadTask) tasks.elementAt(i);
                if (task.isActive()) {
                    return;
                }
                if (next == null && task.status == DownloadTask.WAITING) {
                    next = task;
                }
            }
            if (next == null) {
                return;
            }
            next.status = DownloadTask.CONNECTING;
        }
        new BackgroundWorker(BackgroundWorker.DOWNLOAD, next).start();
    }

    /**
     * Called by a task when its run ends.
     */
    static void finished(DownloadTask task) {
        startNext();
        changed();
    }

    /**
     * Repaints the downloads list when it is showing.
     */
    static void changed() {
        try {
            BrowserScreen screen = BrowserScreen.getInstance();
            if (screen != null) {
                screen.repaint();
            }
        } catch (Exception e) {
        }
    }

    /** Stops a running or waiting task; it keeps its bytes and can resume. */
    public void stop(DownloadTask task) {
        if (task != null) {
            task.stop();
            changed();
        }
    }

    /** Queues a stopped or failed task again; it goes on from the bytes it holds. */
    public void resume(DownloadTask task) {
        if (task != null && !task.isActive() && task.status != DownloadTask.DONE) {
            task.status = DownloadTask.WAITING;
            startNext();
            changed();
        }
    }

    /** Takes a task off the list (stopping it first); with deleteFile its file goes too. */
    public void remove(DownloadTask task, boolean deleteFile) {
        if (task == null) {
            return;
        }
        task.stop();
        synchronized (fileIndex.tasks) {
            fileIndex.tasks.removeElement(task);
        }
        if (deleteFile && task.path != null) {
            FileBrowser.deleteFile(task.path);
        }
        changed();
    }

    public Vector tasks() {
        synchronized (fileIndex.tasks) {
            Vector copy = new Vector(fileIndex.tasks.size());
            for (int i = 0; i < fileIndex.tasks.size(); i++) {
                copy.addElement(fileIndex.tasks.elementAt(i));
            }
            return copy;
        }
    }

    /**
     * The task of the focused row on the downloads list, else the task added last.
     */
    public DownloadTask current() {
        DownloadTask focused = focusedTask();
        if (focused != null) {
            return focused;
        }
        synchronized (fileIndex.tasks) {
            if (fileIndex.tasks.isEmpty()) {
                return null;
            }
            return (DownloadTask) fileIndex.tasks.lastElement();
        }
    }

    private static DownloadTask focusedTask() {
        try {
            FormView form = BrowserScreen.getInstance().currentPage().getCurrentItem();
            byte[] data = form == null || !LIST_URL.equals(form.url) ? null : form.getData();
            if (data == null) {
                return null;
            }
            Object row = form.records.elementAt(LayoutNode.findFieldOffset(data, BrowserTab.tagBytes, 0));
            if (row instanceof DownloadTask) {
                return (DownloadTask) row;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * With a task, whether it waits its turn; with null, whether any task does.
     */
    public boolean isQueued(DownloadTask task) {
        synchronized (fileIndex.tasks) {
            for (int i = 0; i < fileIndex.tasks.size(); i++) {
                DownloadTask queued = (DownloadTask) fileIndex.tasks.elementAt(i);
                if ((task == null || task == queued) && queued.status == DownloadTask.WAITING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The download folder.
     */
    public Object getPath() {
        return downloadFolder();
    }

    /**
     * The downloads list as a page of rows: 55 for tasks still going, 56 for ended ones.
     */
    public FormView buildList() {
        FormView form = FormView.create();
        form.setPageType(1);
        form.setUrl(LIST_URL);
        form.setTitle(BrowserScreen.actionLabel(BrowserScreen.ACTION_DOWNLOADS));
        form.flags |= 8;
        form.setMode(2);
        form.beginPage();
        form.beginBody();
        BrowserScreen screen = BrowserScreen.getInstance();
        int width = screen.screenWidth - (form.margin << 1);
        int height = (StringUtil.fontHeight(BrowserScreen.defaultFont) << 1) + 6;
        Vector tasks = tasks();
        for (int i = tasks.size() - 1; i >= 0; i--) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            BrowserTab.addRecord(form, task.isActive() || task.status == DownloadTask.WAITING ? 55 : 56, width, height, task);
        }
        form.layoutRows();
        form.finish();
        form.relayout(true, -1);
        form.screen = this;
        this.leftCommand = screen.optionsMenuCommand;
        this.rightCommand = screen.backCommand;
        if (this.menu == null) {
            this.menu = buildMenu(-122, true, null);
        }
        return form;
    }

    /**
     * One downloads-list row: the file icon and name, then a bar of the progress with the bytes
     * received, "received/total" while the total is known.
     */
    public static void paintRow(Graphics2 g, FormView item, byte[] entry, int[] rect, Object data) {
        if (g == null || !(data instanceof DownloadTask)) {
            return;
        }
        DownloadTask task = (DownloadTask) data;
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        int line = h >> 1;
        g.save();
        try {
            Image icon = Strings.getImage(28);
            if (icon != null) {
                g.drawThemedImage(icon, BrowserScreen.getInstance().getTheme(), x, y + (line - icon.getHeight() >> 1), 20);
            }
            g.setColor(Resources.colors[250]);
            g.setFont(BrowserScreen.defaultFont);
            String name = task.name != null ? task.name : task.url;
            g.drawStringEllipsis(name, x + 15, y, w - 15, line, 1, 2, "...", true, 0);
            String amount = StringUtil.formatSize(task.received);
            if (task.length >= 0) {
                amount = amount + "/" + StringUtil.formatSize(task.length);
            }
            int barWidth = w >> 1;
            int barY = y + line + (line - 6 >> 1);
            g.drawRect(x + 15, barY, barWidth, 6);
            g.setColor(task.status > DownloadTask.DONE ? 0xCC3333 : 0x3C8CDC);
            g.fillRect(x + 16, barY + 1, (barWidth - 1) * task.percent() / 100, 5);
            g.setColor(Resources.colors[250]);
            g.drawStringEllipsis(amount, x + 20 + barWidth, y + line, w - 20 - barWidth, line, 1, 2, "...", true, 0);
        } catch (Exception e) {
        } finally {
            g.restore();
        }
    }
}
