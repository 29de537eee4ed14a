package unnamed;

/**
 * A thread that runs one job on its target:
 * 5 paste, 6 rename, 7 delete, 29 create folder (target a FileBrowser),
 * 20 folder listing (target {FileBrowser, FormView, path}),
 * 13 long-press timing (target an InputController),
 * 19 selection auto-scroll (PredictiveTextInput's single instance, target null),
 * 27 the text editor's worker (target a TextEditor),
 * 30 a download (target a DownloadTask).
 */
public class BackgroundWorker extends Thread {
    public static final int PASTE = 5;
    public static final int RENAME = 6;
    public static final int DELETE = 7;
    public static final int LONG_PRESS = 13;
    public static final int SELECTION_SCROLL = 19;
    public static final int LIST_FOLDER = 20;
    public static final int EDITOR = 27;
    public static final int CREATE_FOLDER = 29;
    public static final int DOWNLOAD = 30;
    private final int job;
    private final Object target;

    public BackgroundWorker(int job, Object target) {
        this.job = job;
        this.target = target;
    }

    public void run() {
        switch (this.job) {
            case PASTE:
                ((FileBrowser) this.target).finishPaste();
                break;
            case RENAME:
                ((FileBrowser) this.target).confirmPasteTarget();
                break;
            case DELETE:
                ((FileBrowser) this.target).deleteCurrent();
                break;
            case LONG_PRESS:
                ((InputController) this.target).pollLoop();
                break;
            case SELECTION_SCROLL:
                PredictiveTextInput.getInstance().runLoop();
                break;
            case LIST_FOLDER: {
                Object[] args = (Object[]) this.target;
                ((FileBrowser) args[0]).displayListing((FormView) args[1], (String) args[2]);
                break;
            }
            case EDITOR:
                ((TextEditor) this.target).runWorker();
                break;
            case CREATE_FOLDER:
                ((FileBrowser) this.target).applyRename();
                break;
            case DOWNLOAD:
                ((DownloadTask) this.target).run();
                break;
            default:
                break;
        }
    }
}
