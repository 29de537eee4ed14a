/*
 * Lists device folders and files in a browser form and acts on the selected row: it opens folders,
 * picks a file for a form field or a folder for a save path, and offers copy, paste, rename,
 * delete, create-folder, attribute and image-preview pages. Each instance is built for one of
 * three kinds and one of two sources, which fix its start path and its option menu. navigateTo
 * works out a target path and openPath hands {this, form, path} to a BackgroundWorker job;
 * displayListing fills a form for such a path, storing the row data that later selection code
 * reads back. Key presses, soft commands and menu choices come in through handleKey, handleCommand
 * and runAction, and slow file work is started as BackgroundWorker jobs after its inputs are left
 * in pendingName or the clipboard fields. The static rootPath, entryNames and previewIndex are
 * shared with the static image-stepping methods, so they describe whichever listing was filled
 * last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Per-instance state is the current folder, the soft and form commands, the clipboard and one
 * pending input; static state outlives the instance and is shared by every browser.
 */
public final class FileBrowser extends BaseScreen {
    private BrowserCommand renameCommand = null;
    private BrowserCommand attributesCommand = null;
    private BrowserCommand createCommand = null;
    /**
     * The browser's own left/right commands, compared by identity in handleCommand. The shown
     * pair is BaseScreen's leftCommand/rightCommand, set by setSoftKeys (left is null at the roots).
     */
    private BrowserCommand leftKeyCommand = null;
    private BrowserCommand rightKeyCommand = null;
    /**
     * Either "/" for the list of roots or a folder path ending in '/', so that names can be
     * appended straight onto it.
     */
    private String currentPath;
    /**
     * Holds a String (new folder name, read by applyRename) or a String[] {newName, fullPath}
     * (read by confirmPasteTarget); it is overwritten by each command that starts such a job.
     */
    private Object pendingName = null;
    /**
     * Set together with clipboardName by the copy action; pasteClipboard and hasClipboard treat a
     * null or empty clipboardName as an empty clipboard.
     */
    private String clipboardPath = null;
    private String clipboardName = null;
    /**
     * Last folder listed or saved; a local download browser starts here, and applyRename and
     * stepPreview build paths on it, so it must end in '/'.
     */
    public static String rootPath = "/";
    private byte kind = DOWNLOAD_BROWSER;
    private byte source = FROM_LOCAL;
    private static final byte DOWNLOAD_BROWSER = 0;
    private static final byte UHTML_BROWSER = 1;
    private static final byte UMP_BROWSER = 2;
    private static final byte FROM_LOCAL = 0;
    private static final byte FROM_SESSION = 1;
    /**
     * Rows shown at "/", built once per instance by loadRootEntries.
     */
    private Vector rootEntries;
    /**
     * Names aligned with the form rows of the last non-session listing, read by the static preview
     * stepping.
     */
    public static String[] entryNames = null;
    /**
     * Index into entryNames of the image being previewed; it starts from the selected row's
     * selIndex in showItemMenu.
     */
    public static int previewIndex = 0;
    private static final byte MODE_ALT = 0;
    private static final byte MODE_PRIMARY = 1;
    /**
     * Chooses which primary command showItemMenu gives the preview; it is not reassigned in this
     * class, so it keeps MODE_PRIMARY.
     */
    private static byte altMode = MODE_PRIMARY;

    /**
     * Chooses the start path and menu by kind and source; an unmatched source leaves the path at
     * "/", the list of roots.
     */
    public FileBrowser(BrowserScreen nav, BrowserTab tab, int kind, int source) {
        super(nav, tab);
        this.kind = (byte) kind;
        this.source = (byte) source;
        this.currentPath = "/";
        if (this.kind == DOWNLOAD_BROWSER) {
            if (this.source == FROM_LOCAL) {
                // The static rootPath reopens the download browser in the folder it last showed.
                this.currentPath = rootPath;
            } else if (this.source == FROM_SESSION) {
                this.currentPath = DownloadManager.sessionDir;
            }
            this.leftKeyCommand = new BrowserCommand(Strings.get(323), (short) -1);
            this.rightKeyCommand = new BrowserCommand(Strings.get(329), (short) -1);
            this.renameCommand = new BrowserCommand(Strings.get(328), (short) -1);
            this.attributesCommand = new BrowserCommand(Strings.get(324), (short) -1);
            // Item ids match the cases of runAction, which receives the chosen id.
            this.menu = new ListMenu(-121);
            this.menu.addItem(Strings.get(582), 117);
            this.menu.addItem(Strings.get(583), 26);
            this.menu.addItem(Strings.get(584), 21);
            this.menu.addItem(Strings.get(585), 23);
            this.menu.addItem(Strings.get(587), 24);
            this.menu.addItem(Strings.get(588), 25);
            this.menu.addItem(Strings.get(586), 3);
            this.menu.addItem(Strings.get(599), 101);
        } else if (this.kind == UHTML_BROWSER) {
            if (this.source == FROM_LOCAL) {
                this.currentPath = DownloadManager.localDir;
            } else if (this.source == FROM_SESSION) {
                this.currentPath = DownloadManager.sessionDir;
            }
            this.leftKeyCommand = new BrowserCommand(Strings.get(323), (short) -1);
            this.rightKeyCommand = new BrowserCommand(Strings.get(329), (short) -1);
            buildMenu(UHTML_BROWSER);
        } else if (this.kind == UMP_BROWSER) {
            this.currentPath = DownloadManager.localDir;
            this.leftKeyCommand = new BrowserCommand(Strings.get(323), (short) -1);
            this.rightKeyCommand = new BrowserCommand(Strings.get(329), (short) -1);
            buildMenu(UMP_BROWSER);
            // Shows tip 494 on the first three UMP browsers only; the count is flushed so it
            // survives restarts.
            if (Resources.fileTipCount < 3) {
                Resources.fileTipCount++;
                Resources.flush();
                nav.showMessage(Strings.get(494));
            }
        }
        // Must follow the path choice, because setSoftKeys hides the left key while the path is
        // "/".
        setSoftKeys(this.leftKeyCommand, this.rightKeyCommand);
        this.rootEntries = loadRootEntries();
    }

    /**
     * The right key is always set; the left one is dropped at the roots.
     */
    private void setSoftKeys(BrowserCommand left, BrowserCommand right) {
        this.leftCommand = isRootPath() ? null : left;
        this.rightCommand = right;
    }

    /**
     * Re-lists currentPath into the given form, or a fresh one when form is null.
     */
    public final void reloadDisplay(FormView form) {
        openPath(form, this.currentPath);
    }

    /**
     * Only the exact string "/" counts as the roots; any real folder path differs.
     */
    private final boolean isRootPath() {
        return "/".equals(this.currentPath);
    }

    /**
     * The listing runs in BackgroundWorker job 20 with {this, form, path}; the form is shown
     * right after the job starts.
     */
    private void openPath(FormView form, String path) {
        // Each navigation passes null here, so a new form is created and appended on top of the
        // tab's stack.
        if (form == null) {
            form = FormView.create();
        }
        Object[] data = {this, form, path};
        BackgroundWorker job = new BackgroundWorker(20, data);
        job.start();
        this.screenManager.append(form);
    }

    /**
     * Builds the whole page for path; on failure it falls back to the roots or goes back, leaving
     * currentPath unchanged.
     */
    public final void displayListing(FormView form, String path) {
        // Recorded before path is checked, so rootPath holds the requested path even when listing
        // fails.
        FileBrowser.rootPath = path;
        String[] entries = null;
        FileHandle handle = null;
        int rowOffset = 0;
        try {
            // A folder that fails to open or returns no list is swapped for the roots, after a
            // failure notice when opening threw.
            if (!"/".equals(path)) {
                try {
                    handle = FileHandle.open(path, 3);
                    if (handle != null) {
                        entries = handle.listEntries();
                    }
                } catch (Exception e) {
                    this.navigator.showFailure();
                    path = "/";
                }
                if (entries == null) {
                    path = "/";
                }
            }
            if ("/".equals(path)) {
                FileHandle rootsHandle;
                // With a null path and mode -1 the handle serves only to list the roots.
                entries = (rootsHandle = FileHandle.open(null, -1)) != null ? rootsHandle.listRoots() : null;
            }
            if (entries == null) {
                // No list at all: without file access the user gets message 78+614, otherwise a
                // generic failure, and the screen is closed.
                if (!Platform.hasFileAccess()) {
                    this.navigator.showMessage(Strings.get(78) + Strings.get(614));
                } else {
                    this.navigator.showFailure();
                }
                this.saveCurrentPath();
                return;
            }
            // Updated only once a list is in hand, so setTitle and isRootPath below see the folder
            // actually shown.
            this.currentPath = path;
            if (form == null) {
                form = FormView.create();
            }
            form.setPageType(1);
            form.setUrl("ext:fls");
            form.addOption(10);
            form.addOption(9);
            form.addOption(15);
            form.flags |= 8;
            form.setMode(2);
            form.setTitle(this.currentPath);
            form.beginPage();
            form.beginBody();
            // Rows span the screen less the form margin on both sides; each is one font line plus
            // 4 pixels.
            int width = this.navigator.screenWidth - (form.margin << 1);
            int itemHeight = StringUtil.fontHeight(BrowserScreen.defaultFont) + 4;
            form.scrollOffset = 0;
            // Inside a folder the first row is the "..." up-link, whose flags byte 3 is what
            // openSelected checks to go up a level.
            if (!this.isRootPath()) {
                BrowserTab.addRecord(form, 57, width, itemHeight, new Object[]{"...", "...", new byte[]{1, 3}});
                rowOffset++;
            } else {
                // At the roots every preset entry from loadRootEntries is shown before the
                // device's own roots.
                for (int i = 0; i < this.rootEntries.size(); i++) {
                    BrowserTab.addRecord(form, 57, width, itemHeight, (Object[]) this.rootEntries.elementAt(i));
                    rowOffset++;
                }
            }
            // Slots line up with form rows. The first rowOffset slots stand for the up-link or
            // root rows and stay null, so a row's selIndex indexes this array directly when
            // paging images.
            FileBrowser.entryNames = new String[rowOffset + entries.length];
            // Session listings add rows but fill no entryNames slots, so those stay null.
            if (this.source == FROM_SESSION) {
                // Only folders and .uhtml files are listed
                for (int i = 0; entries != null && i < entries.length; i++) {
                    int slash;
                    String entry;
                    boolean isFile = !(entry = entries[i]).endsWith("/");
                    if (isFile && !entry.endsWith(".uhtml")) {
                        continue;
                    }
                    // Keeps only direct children: a name with no slash, or with its single slash
                    // at the end. "pics/" (slash at 4, length 5) passes; "a/b.txt" (slash at 1) is
                    // skipped.
                    if ((slash = entry.indexOf('/', 0)) < 0 || slash >= entry.length() - 1) {
                        if (!isFile) {
                            entry = entry.substring(0, entry.length() - 1);
                        }
                        // Row data is {label, path segment, {type, flags}} with type 1 for folders
                        // and 0 for files; paintItem and openSelected read these bytes.
                        BrowserTab.addRecord(form, 57, width, itemHeight, new Object[] { entry, entry, new byte[] { isFile ? (byte) 0 : (byte) 1,
                                isFile ? (byte) 0 : (byte) 1 } });
                    }
                }
            } else {
                // Counts rows written across both passes so names land in consecutive slots after
                // the fixed rows.
                int filesAdded = 0;
                // Process directories then files
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; entries != null && j < entries.length; j++) {
                        int slash;
                        String entry;
                        boolean isFile = !(entry = entries[j]).endsWith("/");
                        // Pass 0 lists folders only and pass 1 files only, so folders come first
                        // in directory order.
                        if (isFile && i == 0) {
                            continue;
                        } if (!isFile && i == 1) {
                            continue;
                        } if ((slash = entry.indexOf('/', 0)) < 0 || slash >= entry.length() - 1) {
                            if (!isFile) {
                                entry = entry.substring(0, entry.length() - 1);
                            }
                            // Stored at the same index the row gets in the form, which keeps
                            // previewIndex (taken from selIndex) on the matching name.
                            FileBrowser.entryNames[rowOffset + (filesAdded++)] = entry;
                            BrowserTab.addRecord(form, 57, width, itemHeight, new Object[]{entry, entry, new byte[]{isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1}});
                        }
                    }
                }
            }
            // Rows are laid out only after every record is added; relayout then recomputes the
            // page.
            form.layoutRows();
            form.finish();
            form.relayout(true, -1);
            // Reapplied because currentPath may have changed, which decides whether the left key
            // appears.
            this.setSoftKeys(this.leftKeyCommand, this.rightKeyCommand);
            this.navigator.repaintScreen();
        } catch (Exception e) {
            // Any error closes the browser after saving currentPath; a security exception is
            // recognised by its text and gets the no-access message.
            this.saveCurrentPath();
            String errStr = e.toString().toLowerCase();
            if (errStr.indexOf("securityexception") != -1) {
                this.navigator.showMessage(Strings.get(78) + Strings.get(614));
                return;
            }
            this.navigator.showFailure();
        } finally {
            // Runs on every exit, including the early return, to bump the form version, repaint
            // and close the folder handle.
            form.version++;
            this.screenManager.repaintHost();
            StringUtil.closeHandle(handle);
        }
    }

    /**
     * Left opens the menu. Right closes an open popup first, else goes up one folder, else
     * leaves from the roots.
     */
    public final void handleCommand(BrowserCommand cmd) {
        if (cmd == null) {
            return;
        }
        // Left key opens the option menu held by the tab.
        if (cmd == this.leftKeyCommand) {
            this.screenManager.showPending();
            this.navigator.refresh();
        } else if (cmd == this.rightKeyCommand) {
            // An open popup takes the right key first, so it closes without leaving the folder.
            if (this.screenManager.currentMenu() != null && this.screenManager.currentMenu().dirty) {
                this.screenManager.closeMenuIfDone(this.screenManager.currentMenu());
                this.screenManager.repaintHost();
            } else if (!isRootPath()) {
                this.navigateTo(null);
            } else {
                this.saveCurrentPath();
                this.navigator.refresh();
            }
        } else if (cmd == this.attributesCommand) {
            // Serves as the right key of the rename, create-folder and attribute pages, so it only
            // pops that page.
            this.navigator.goBack();
        } else if (cmd == this.renameCommand) {
            // The rename page is the item on top of the current page.
            FormView form = BrowserScreen.getInstance().currentPage().getCurrentItem();
            // results[0] holds control names and results[1] their values, in the order the rename
            // page added them: n for the new name, then h for the hidden full path.
            String[][] results = form.handler.getControlValues();
            String newName;
            String fullPath;
            if (form.url.equals("ext:fls-rename")) {
                if (results != null && results[0][0] != null) {
                    if (results[0][0].equals("n") && results[0][1] != null) {
                        if (results[0][1].equals("h") && results[1][0] != null) {
                            if (results[1][1] != null) {
                                newName = results[1][0];
                                fullPath = results[1][1];
                                // Stored as {newName, fullPath}, the order confirmPasteTarget
                                // reads.
                                this.pendingName = new String[]{newName, fullPath};
                                BackgroundWorker job = new BackgroundWorker(6, this);
                                job.start();
                            }
                        }
                    }
                }
            }
            // The rename page closes whether or not a rename job was started.
            this.navigator.goBack();
        } else if (cmd != null && cmd == this.createCommand) { // Create Folder
            // Value of the page's first control, the folder name typed on the create-folder page;
            // applyRename reads it as a String.
            this.pendingName = this.navigator.currentPage().getCurrentItem().handler.getControlValues()[1][0];
            BackgroundWorker job = new BackgroundWorker(29, this);
            job.start();
            this.navigator.goBack();
        } else if (cmd != null && this.screenManager != null) {
            this.screenManager.handleCommandEvent(cmd);
        }
    }

    /**
     * Saving the path makes the next local download browser reopen here; goBack then closes this
     * browser.
     */
    public final void saveCurrentPath() {
        rootPath = this.currentPath;
        this.navigator.goBack();
    }

    /**
     * A row is selected when the form has a selected node and an index other than -1.
     */
    private boolean hasSelectedItem() {
        FormView form;
        if ((form = this.screenManager.getCurrentItem()).selNode != null && form.selIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Folder paths end with '/', so the name is appended directly. Null when no row is selected.
     */
    public final String currentFullPath() {
        if (!this.hasSelectedItem()) {
            return null;
        }
        return this.currentPath + this.currentItemName();
    }

    /**
     * Label of the selected row; for a root row that is the title rather than the path.
     */
    public final String currentItemName() {
        Object[] entry = (Object[]) this.findEntry(this.currentEntryData());
        return (String) entry[0];
    }

    /**
     * Creates a folder named by pendingName inside rootPath, refusing with message 612 if the name
     * already exists, then relists rootPath into a new form.
     */
    public final void applyRename() {
        String name = (String) this.pendingName;
        FileHandle handle = null;
        try {
            handle = FileHandle.open(rootPath + name, 3);
            if (handle.exists()) {
                this.navigator.showMessage(Strings.get(612));
                return;
            }
            handle.mkdir();
            FormView newForm = FormView.create();
            // displayListing is called directly here rather than through a job, so the new listing
            // is ready before the success message.
            this.displayListing(newForm, rootPath);
            this.screenManager.append(newForm);
            this.navigator.showMessage(Strings.get(76));
        } catch (Exception e) {
            this.navigator.showError();
        } finally {
            if (handle != null) {
                try {
                    handle.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Ids come from the option menus and from handleKey; ids 105 and 117 fall out of the switch to
     * open the preview, every other unknown id does nothing.
     */
    public final void runAction(byte action) {
        byte mode;
        switch (action) {
            case 1:
                // Acts as a select key press, which opens the highlighted row.
                this.handleKey(8, 2, new int[1]);
                return;
            case 3:
                // Paste needs a copied name first; the copy itself runs as job 5.
                if (!this.hasClipboard()) {
                    this.navigator.showMessage(Strings.get(597));
                    return;
                }
                new BackgroundWorker(5, this).start();
                return;
            // Delete needs a selected, modifiable row; when confirm returns true the job is not
            // started here.
            case 21: {
                if (!this.hasSelectedItem()) {
                    return;
                }
                if (!this.canModify()) {
                    return;
                }
                if (this.navigator.confirm((byte) -121, action, null)) {
                    return;
                }
                BackgroundWorker job = new BackgroundWorker(7, this);
                job.start();
                return;
            }
            case 23: {
                // The copy is taken when hasFlag does not report bit 1 in the row's flags;
                // otherwise the user gets a failure notice.
                int flags = this.currentFlags();
                boolean copyable = false;
                if (flags == -1) {
                    copyable = false;
                }
                if (!StringUtil.hasFlag(flags, 1)) {
                    copyable = true;
                }
                if (copyable) {
                    this.clipboardPath = this.currentFullPath();
                    this.clipboardName = this.currentItemName();
                    this.navigator.showMessage(Strings.get(596));
                    return;
                }
                this.navigator.showFailure();
                return;
            }
            // Builds a rename page titled 587 showing the full path, with input n prefilled by the
            // current name.
            case 24: {
                if (!this.hasSelectedItem()) {
                    return;
                }
                if (!this.canModify()) {
                    return;
                }
                String path = this.currentFullPath();
                BrowserTab owner = this.screenManager;
                FormView form = FormView.create();
                String name = this.currentItemName();
                try {
                    form.setUrl("ext:fls" + "-rename");
                    form.setPageType(1);
                    form.beginPage();
                    form.beginBody();
                    form.setTitle(Strings.get(587));
                    form.addText(path);
                    form.lineBreak();
                    form.addInput(0, "n", null, name, null, BrowserScreen.defaultFont, 4, 512, -1, 2, 1, false);
                    // Hidden field carries the full path of the renamed entry
                    form.addHiddenField(StringUtil.encodeValue("h"), null, StringUtil.encodeValue(path), 0);
                    form.relayout(true, -1);
                    form.endBlock();
                    form.finish();
                    // Opened with renameCommand as left and attributesCommand as right, with the
                    // browser's tab as parent so that handleCommand can find its page.
                    BrowserScreen.getInstance().openForm(form, this.renameCommand, this.attributesCommand).parentTab = owner;
                } catch (Exception e) {
                    return;
                } finally {
                    owner.repaintHost();
                }
                return;
            }
            // Attribute page for the selected, modifiable row, with attributesCommand as the way
            // back.
            case 25:
                if (!this.hasSelectedItem()) {
                    return;
                }
                if (!this.canModify()) {
                    return;
                }
                showFileInfo(this.screenManager, FormView.create(), this.currentPath, this.currentItemName(), this.attributesCommand);
                return;
            // Create-folder page with an empty input; its left command carries id 22 and is kept
            // in createCommand for identity checks in handleCommand.
            case 26: {
                FormView form = FormView.create();
                form.setPageType(1);
                form.beginPage();
                form.beginBody();
                form.setTitle(Strings.get(583));
                form.addText(rootPath);
                form.lineBreak();
                form.addInput(0, "n", null, null, null, BrowserScreen.defaultFont, 4, 512, -1, 2, 1, false);
                form.relayout(true, -1);
                form.endBlock();
                form.finish();
                this.createCommand = new BrowserCommand(Strings.get(328), (short) 22);
                BrowserScreen.getInstance().openForm(form, this.createCommand,
                        this.attributesCommand).parentTab = this.screenManager;
                this.navigator.refresh();
                return;
            }
            // The uhtml browser chooses the current folder: it is written to the parent tab's
            // input, saved as rootPath and kept as the default folder for its source.
            case 100:
                if (this.kind == UHTML_BROWSER) {
                    this.screenManager.getParentTab().setInputText(this.currentPath);
                    this.saveCurrentPath();
                    if (this.source == FROM_LOCAL) {
                        DownloadManager.localDir = this.currentPath;
                    } else if (this.source == FROM_SESSION) {
                        DownloadManager.sessionDir = this.currentPath;
                    }
                }
                this.navigator.refresh();
                return;
            case 101:
                this.saveCurrentPath();
                this.navigator.refresh();
                return;
            // File pick for a form field: the row must be selected, modifiable and readable, then
            // pass the field's size and type limits.
            case 102: {
                if (!this.hasSelectedItem()) {
                    return;
                }
                if (!this.canModify()) {
                    return;
                }
                if (!this.canRead()) {
                    return;
                }
                if (this.kind == UMP_BROWSER) {
                    if (this.screenManager != null) {
                        FormView form = this.screenManager.getParentTab().getCurrentItem();
                        String types = form.allowedTypes();
                        int maxFileSize = form.maxFileSize();
                        String fullPath = this.currentFullPath();
                        // A limit of -1 means none; fileSize also returns -1 when the size can't
                        // be read, which passes any limit.
                        if (maxFileSize != -1 && maxFileSize < fileSize(fullPath)) {
                            this.navigator.showAlert(new String[] { StringUtil.concat(
                                    Strings.get(146), StringUtil.formatSize(maxFileSize)) });
                        } else if (StringUtil.notEmpty(types)
                                && StringUtil.indexOfToken(types, FileHandle.extensionOf(fullPath).substring(1), 0) == -1) {
                            this.navigator.showAlert(new String[] { Strings.get(147) });
                        } else {
                            // The path goes into the field and its folder becomes the default for
                            // the next pick.
                            form.setValue(fullPath.toCharArray());
                            DownloadManager.localDir = this.currentPath;
                            this.saveCurrentPath();
                        }
                    } else {
                        this.saveCurrentPath();
                    }
                }
                this.navigator.refresh();
                return;
            }
            // Clears the parent tab's input and closes the browser.
            case 103:
                if (this.navigator != null) {
                    this.screenManager.getParentTab().setInputText("");
                }
                this.saveCurrentPath();
                return;
            case 104:
                this.openSelected();
                return;
            // Both ids open the preview; 117 forces MODE_ALT while 105 uses altMode.
            case 105:
                mode = altMode;
                break;
            case 117:
                mode = MODE_ALT;
                break;
            default:
                return;
        }
        this.showItemMenu(mode);
    }

    public static void showNextImage() {
        stepPreview(1);
    }

    public static void showPreviousImage() {
        stepPreview(-1);
    }

    /**
     * Walks entryNames circularly by delta until it finds an image that can be shown, stopping
     * when it comes back to the start index.
     */
    private static void stepPreview(int delta) {
        FormView preview;
        int startIndex = FileBrowser.previewIndex;
        byte[] imageData;
        do {
            // Wraps both ways: with 5 names, 0 stepping -1 gives 4, and 4 stepping +1 gives 5 % 5
            // = 0.
            FileBrowser.previewIndex += delta;
            if (FileBrowser.previewIndex < 0) {
                FileBrowser.previewIndex += FileBrowser.entryNames.length;
            } else {
                FileBrowser.previewIndex %= FileBrowser.entryNames.length;
            }
            if (DownloadManager.isImage(FileBrowser.entryNames[FileBrowser.previewIndex])) {
                BrowserTab scr = BrowserScreen.getInstance().currentPage();
                scr.removeAllItems();
                try {
                    imageData = DownloadManager.readFile(rootPath + FileBrowser.entryNames[FileBrowser.previewIndex]);
                    // An unreadable file shows the message screen; an image with no size gives
                    // null and the walk moves on.
                    preview = (imageData == null) ? buildMessageScreen()
                            : buildImagePreview(FileBrowser.entryNames[FileBrowser.previewIndex], imageData);
                    // continue in a do-while jumps to the loop test, so a full circle still ends
                    // the walk.
                    if (preview == null) {
                        continue;
                    }
                } catch (OutOfMemoryError | Exception e) {
                    preview = buildMessageScreen();
                }
                preview.setTitle(FileBrowser.entryNames[FileBrowser.previewIndex]);
                scr.append(preview);
                return;
            }
        } while (startIndex != FileBrowser.previewIndex);
    }

    /**
     * Page holding the single message 496, pushed down from the top to sit near mid-height.
     */
    public static FormView buildMessageScreen() {
        FormView form = FormView.create();
        form.beginPage();
        // Half the space left under one text line: viewHeight 200 and font height 16 give 92,
        // passed on as 92000.
        int inset = (form.viewHeight - StringUtil.fontHeight(BrowserScreen.defaultFont)) / 2;
        CellStyle empty = new CellStyle();
        empty.set(16, 8, (byte) 16);
        empty.set(38, inset * 1000, (byte) 9);
        form.setStyle(empty);
        form.beginBody();
        form.addText(Strings.get(496));
        form.endBlock();
        form.finish();
        return form;
    }

    public static FormView buildImagePreview(String title, byte[] data) {
        int[] size = StringUtil.imageSize(data);
        // Only data whose header gives a positive width and height becomes a page; anything else
        // returns null.
        if(size[0] > 0 && size[1] > 0) {
            FormView form = FormView.createPage(2, 4);
            form.addOption(3);
            form.beginPage();
            form.beginElement("img", null);
            form.addImage(title.getBytes(), null, data);
            form.endElement();
            form.finish();
            // Set after finish so the page width is the image's own width.
            form.contentWidth = (short) size[0];
            return form;
        }
        return null;
    }

    /**
     * Opens the selected file as an image preview page with commands that depend on mode; a file
     * that can't be read shows the message screen instead.
     */
    public final void showItemMenu(byte mode) {
        String imageUrl = this.currentFullPath();
        FormView preview = null;
        try {
            byte[] imageBytes;
            if ((imageBytes = DownloadManager.readFile(imageUrl)) == null) {
                preview = buildMessageScreen();
            } else {
                // Recorded so that stepPreview continues from this row; selIndex matches
                // entryNames because both count the fixed rows first.
                FileBrowser.previewIndex = this.screenManager.getCurrentItem().selIndex;
                // Bytes that are not a usable image show message 495 and no page opens.
                if ((preview = buildImagePreview(imageUrl, imageBytes)) == null) {
                    this.navigator.showMessage(Strings.get(495));
                    return;
                }
            }
        } catch (OutOfMemoryError | Exception e) {
            preview = buildMessageScreen();
        }
        BrowserCommand cmdPrimary = null;
        // MODE_ALT gives command 125 labelled 332; a mode equal to altMode gives command 110
        // labelled 331; otherwise no left command.
        if (mode == MODE_ALT) {
            cmdPrimary = new BrowserCommand(Strings.get(332), (short) 125);
        } else if (mode == altMode) {
            cmdPrimary = new BrowserCommand(Strings.get(331), (short) 110);
        }
        BrowserCommand cmdMenu = new BrowserCommand(Strings.get(493), (short) 107);
        BrowserCommand cmdBack = new BrowserCommand(Strings.get(491), (short) 109);
        // Back is attached after openForm, on the page that call returns.
        BrowserTab prevScreen = this.navigator.openForm(preview, cmdPrimary, cmdMenu);
        preview.setTitle(this.currentItemName());
        prevScreen.backCommand = cmdBack;
        this.navigator.repaintScreen();
    }

    /**
     * Checks text, a file path, against the size and type limits of the field that opened the
     * page, then writes it there and goes back, or shows alert 146 or 147.
     */
    public static final void validateNameInput(String text) {
        BrowserScreen ui = BrowserScreen.getInstance();
        FormView form = ui.currentPage().getParentTab().getCurrentItem();
        String types = form.allowedTypes();
        long maxFileSize = form.maxFileSize();
        // Size first: a limit of -1, or a size that fits, passes; fileSize's -1 for an unreadable
        // path passes too.
        if (maxFileSize == -1 || maxFileSize >= fileSize(text)) {
            if (!StringUtil.notEmpty(types) ||
                    StringUtil.indexOfToken(types, FileHandle.extensionOf(text).substring(1), 0) != -1) {
                form.setValue(text.toCharArray());
                ui.goBack();
            } else {
                ui.showAlert(new String[] { Strings.get(147) });
            }
        } else {
            ui.showAlert(new String[] { StringUtil.concat(
                            Strings.get(146),
                    StringUtil.formatSize(maxFileSize)) });
        }
    }

    /**
     * Reloads the current folder in both outcomes so the listing reflects what is on disk, then
     * reports result 603 or failure.
     */
    public final void finishPaste() {
        if (this.pasteClipboard()) {
            this.navigateTo("");
            this.navigator.showMessage(Strings.get(603));
        } else {
            this.navigateTo("");
            this.navigator.showFailure();
        }
    }

    /**
     * Only the name is checked; clipboardPath is assumed set alongside it by the copy action.
     */
    public final boolean hasClipboard() {
        if (this.clipboardName == null || this.clipboardName.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Copies a file, or with source 1 an image held by formview, to out in 10 KB chunks and posts
     * progress after each chunk. It stops early once loader stops running, leaving the bytes
     * written so far. A read or write error is thrown on to the caller; other errors than
     * OutOfMemoryError are swallowed.
     */
    public static final void streamFileTo(String title, OutputStream out, Loader loader, FormView formview, int index, int total, int source) throws IOException {
        FileHandle handle = null;
        ByteArrayInputStream bais = null;
        InputStream in = null;
        int read = 0;
        byte imageData[] = null;
        try {
            if (source == 1) {
                if (formview != null && formview.images != null) {
                    String uhtmlKey = title.substring("photo://UC_Photo_".length(), title.indexOf(".png"));
                    int key = Integer.parseInt(uhtmlKey);
                    imageData = (byte[]) formview.images.elementAt(key);
                }
                // With no image or an absent, folder or unopened file, in stays null and nothing
                // is written.
                if (imageData != null) {
                    bais = new ByteArrayInputStream(imageData);
                    in = new DataInputStream(bais);
                }
            } else {
                handle = FileHandle.open(title, 3);
                if (!handle.isDirectory() && handle.exists()) {
                    in = handle.openInput();
                }
            }
            if (in != null) {
                int buffer_size = 10240;
                int size = 0;
                byte[] buffer = new byte[buffer_size];
                StringBuffer pairBuffer = new StringBuffer();
                // Total for the progress text: the array length for images, the file size
                // otherwise.
                long entrySize = (source == 1) ? imageData.length : handle.size();
                // The running check comes after the read, so one chunk may still be read but not
                // written once loading stops.
                while (((size = in.read(buffer)) != -1) && loader.isRunning()) {
                    out.write(buffer, 0, size);
                    read += size;
                    pairBuffer.setLength(0);
                    // For a batch the item number is shown first: index 1 of 3 gives " [2/3] "
                    // before "written/total".
                    if (total > 1) {
                        pairBuffer.append(" [").append(index + 1).append('/').append(total).append("] ");
                    }
                    pairBuffer.append(StringUtil.formatSize(read)).append('/').append(StringUtil.formatSize(entrySize));
                    String pair = pairBuffer.toString();
                    if (loader.isRunning()) {
                        loader.setProgress(pair);
                    }
                }
                // Runs after a finished copy to free the 10 KB buffer.
                Platform.collectGarbage();
            }
            return;
        } catch (OutOfMemoryError e) {
            BrowserScreen.getInstance().showMessage("Out Of Memory");
            return;
        } catch (IOException e) {
            // IO errors are passed to the caller so it can react; all streams and the handle are
            // still closed in finally.
            throw e;
        } catch (Throwable t) {
        } finally {
            StringUtil.closeInput(in);
            StringUtil.closeInput(bais);
            StringUtil.closeHandle(handle);
        }
    }

    /**
     * Copies the clipboard file into the current folder under its own name in 1 KB chunks; true
     * only when every chunk was written and both streams closed.
     */
    private final boolean pasteClipboard() {
        if (this.clipboardName == null || this.clipboardName.length() == 0) {
            return false;
        }
        // The roots are not a folder, so nothing can be pasted there.
        if (this.isRootPath()) {
            return false;
        }
        boolean completed = false;
        FileHandle from = null;
        FileHandle to = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // The target is the current folder plus the copied name; an absent target is created
            // before its output stream opens.
            to = FileHandle.open(this.currentPath + this.clipboardName, 3);
            from = FileHandle.open(this.clipboardPath, 3);
            if (!to.exists()) {
                to.create();
            }
            in = from.openInput();
            out = to.openOutput();
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, read);
            }
            // Closed here so a close error still counts as failure; the finally block closes again
            // through StringUtil.
            in.close();
            out.close();
            completed = true;
        } catch (Exception e) {
        } finally {
            StringUtil.closeInput(in);
            StringUtil.closeOutput(out);
            StringUtil.closeHandle(from);
            StringUtil.closeHandle(to);
        }
        return completed;
    }

    /**
     * Builds and opens an attribute page for path+name: name, folder, size for files only, then
     * last change, hidden, readable and writable.
     */
    public static final void showFileInfo(BrowserTab tab, FormView form, String path, String name, BrowserCommand right) {
        form.setPageType(1);
        CellStyle style;
        FileHandle handle = null;
        try {
            form.setUrl("ext:fls" + "-attribute");
            form.beginPage();
            form.beginBody();
            form.setTitle(Strings.get(588));

            style = new CellStyle();
            style.set(0, 1602765, (byte) 17);
            form.setStyle(style);
            form.beginBlock();
            form.addText(StringUtil.concat(Strings.get(595), ":"));
            form.endBlock();
            form.addText(name);
            form.lineBreak();

            form.setStyle(style);
            form.beginBlock();
            form.addText(StringUtil.concat(Strings.get(589), ":"));
            form.endBlock();
            form.addText(path);
            form.lineBreak();

            // The handle is opened after the name and folder lines are written, so an open error
            // drops the page with those lines half built.
            handle = FileHandle.open(path + name, 3);
            if(!handle.isDirectory()) {
                style = new CellStyle();
                style.set(0, 6535423, (byte) 17);
                form.setStyle(style);
                form.beginBlock();
                form.addText(StringUtil.concat(Strings.get(590), ":"));
                form.endBlock();
                form.addText(StringUtil.formatSize(handle.size()));
            }

            style = new CellStyle();
            style.set(42, 100000, (byte) 1);
            form.setStyle(style);
            form.newLine();
            form.addText(StringUtil.concat(Strings.get(591), ":"));
            // The -1 argument is passed on to StringUtil.formatDate together with the handle's
            // time.
            form.addText(StringUtil.formatDate(-1, handle.lastModified()));

            form.setStyle(style);
            form.newLine();
            form.addText(StringUtil.concat(Strings.get(592), ":"));
            boolean hidden = handle.isHidden();
            // String 138 is shown when the flag is set and 139 otherwise, here and for the two
            // lines below.
            form.addText(Strings.get(hidden ? 138 : 139));
            form.lineBreak();

            form.addText(StringUtil.concat(Strings.get(593), ":"));
            boolean readable = handle.canRead();
            form.addText(Strings.get(readable ? 138 : 139));
            form.lineBreak();

            form.addText(StringUtil.concat(Strings.get(594), ":"));
            boolean writeable = handle.canWrite();
            form.addText(Strings.get(writeable ? 138 : 139));
            form.lineBreak();
            form.endBlock();
            form.finish();

            BrowserScreen.getInstance().openForm(form, null, right).parentTab = tab;
        } catch (Exception e) {
            return;
        } finally {
            StringUtil.closeHandle(handle);
            // Refreshes the screen on every exit, including a failed build.
            BrowserScreen.getInstance().refresh();
        }
    }

    /**
     * Renames the file at pendingName[1] to pendingName[0], then relists the folder and reports
     * the result.
     */
    public final void confirmPasteTarget() {
        String[] fileArgs = (String[]) this.pendingName;
        if (FileBrowser.appendToFile(fileArgs[1], fileArgs[0])) {
            // The download index follows the new name only after a successful rename.
            DownloadManager.fileIndex.renameEntry(fileArgs[1], fileArgs[0]);
            this.navigateTo("");
            this.navigator.showSuccess();
        } else {
            this.navigateTo("");
            this.navigator.showFailure();
        }
    }

    /**
     * Renames the file at filePath to text; both must be non-empty, and any exception gives false.
     */
    public static boolean appendToFile(String filePath, String text) {
        if ((StringUtil.notEmpty(filePath)) && (StringUtil.notEmpty(text))) {
            boolean completed = false;
            FileHandle to = null;
            try {
                int offset = 200;
                // Names are cut to 200 characters: a 250-character name keeps its first 200.
                if (text.length() > offset) {
                    text = text.substring(0, offset);
                }
                to = FileHandle.open(filePath, 3);
                to.rename(text);
                completed = true;

            } catch (Exception e) {
                completed = false;
            } finally {
                StringUtil.closeHandle(to);
            }
            return completed;
        } else
            return false;
    }

    /**
     * Deletes the selected entry; the download index drops it only on success, and the folder is
     * relisted in both outcomes.
     */
    public final void deleteCurrent() {
        String fullPath = this.currentFullPath();
        if (FileBrowser.deleteFile(this.currentFullPath())) {
            DownloadManager.fileIndex.removeEntry(fullPath);
            this.navigateTo("");
            this.navigator.showSuccess();
        } else {
            this.navigateTo("");
            this.navigator.showFailure();
        }
    }

    /**
     * True unless opening or deleting throws; the handle is closed either way.
     */
    public static boolean deleteFile(String path) {
        boolean completed = true;
        FileHandle handle = null;
        try {
            handle = FileHandle.open(path, 3);
            handle.delete();
        } catch (Exception e) {
            completed = false;
        } finally {
            StringUtil.closeHandle(handle);
        }
        return completed;
    }

    /**
     * Keys go to an open popup menu first, then to an open dialog menu; false means neither took
     * the key.
     */
    public final boolean forwardKey(int keycode, int modifiers) {
        if (this.screenManager.currentMenu() != null && this.screenManager.currentMenu().dirty) {
            return this.screenManager.handleMenuEvent(this.screenManager.currentMenu(), keycode, modifiers);
        }
        if (this.screenManager.dialogMenu != null && this.screenManager.dialogMenu.dirty) {
            return this.screenManager.handleMenuEvent(this.screenManager.dialogMenu, keycode, modifiers);
        }
        return false;
    }

    /**
     * Select and delete keys are handled here, soft keys become commands, and every other key goes
     * to the tab's dispatch.
     */
    public final void handleKey(int type, int value, int keys[]) {
        switch (type) {
            case -2035:
            case 8:
                // Type 8 counts only with value 2; other values of type 8 are dropped without
                // dispatch.
                if (8 == type && value != 2) {
                    return;
                }
                // openSelected returns false for rows that are not file-list rows, so they fall
                // through to the tab's own handling.
                if (this.openSelected()) {
                    return;
                }
                break;
            // Delete key: runAction 21 checks the row and asks to confirm, then the screen is
            // refreshed.
            case -8:
                this.runAction((byte) 21);
                this.navigator.refresh();
                return;
            // Soft key commands are fetched by slot, 3 for type -7 and 1 for type -6, and treated
            // like any other command.
            case -7:
                this.handleCommand(this.navigator.getSoftCommand(3));
                return;
            case -6:
                this.handleCommand(this.navigator.getSoftCommand(1));
                return;
            default:
                break;
        }
        this.screenManager.dispatchCommand(type, value, keys);
    }

    /**
     * False when the row's flags are -1 or hasFlag reports bit 2, as for the "..." up-link.
     */
    public final boolean canModify() {
        int flags = 0;
        if ((flags = this.currentFlags()) == -1 || StringUtil.hasFlag(flags, 2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * False when the row's flags are -1 or hasFlag reports bit 1.
     */
    public final boolean canRead() {
        int flags = 0;
        if ((flags = this.currentFlags()) == -1 || StringUtil.hasFlag(flags, 1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Second byte of the selected row's {type, flags} array.
     */
    private final int currentFlags() {
        Object[] entry = (Object[]) this.findEntry(this.currentEntryData());
        byte[] arrayProp = (byte[]) entry[2];
        return arrayProp[1];
    }

    /**
     * Null unless selIndex lies within selNode's children and is selectable. A child is
     * either raw row data or a node carrying it.
     */
    private byte[] currentEntryData() {
        byte data[] = null;
        FormView form = this.screenManager.getCurrentItem();
        LayoutNode layout = form.selNode;
        int index = form.selIndex;
        // Rejects no selection, an index outside the node's children, and rows the form won't
        // select.
        if ((layout == null) || (index < 0) || (index >= layout.childCount) || !form.isSelectable(layout, index)) {
            return null;
        }
        if (layout == null || index == -1) {
            return data;
        }
        if (layout.children[index] instanceof byte[]) {
            data = (byte[]) layout.children[index];
        } else {
            data = ((LayoutNode) layout.children[index]).data;
        }
        return data;
    }

    /**
     * Maps raw row bytes back to the Object[] given to BrowserTab.addRecord, via the index found
     * in them.
     */
    private Object findEntry(byte[] entry) {
        FormView form = this.screenManager.getCurrentItem();
        // Row data stores the index of its entry in form.records under tagBytes.
        int index = LayoutNode.findFieldOffset(entry, BrowserTab.tagBytes, 0);
        return form.records.elementAt(index);
    }

    /**
     * Returns true when the press was handled here, including when nothing is selected, so the
     * caller won't pass it on.
     */
    private boolean openSelected() {
        byte entry[] = this.currentEntryData();
        boolean processed = true;
        if (entry == null) {
            return processed;
        }
        // 57 is the record type every row of this listing is added with; any other row type is
        // left to the tab.
        if (entry[0] != 57) {
            return false;
        }
        Object[] filelist = (Object[]) this.findEntry(entry);
        byte arrayData[] = (byte[]) filelist[2];
        // Folders with flag bit 2 are the up-link and go to the parent; other folders open by
        // their stored path segment.
        if (arrayData[0] == 1) {
            if (StringUtil.hasFlag(arrayData[1], 2)) {
                this.navigateTo(null);
            } else
                this.navigateTo((String) filelist[1]);
        } else if (arrayData[0] == 0) {
            // A file is used according to the browser kind: chosen for uhtml, picked into a field
            // for UMP, opened by DownloadManager for downloads.
            if (this.kind == UHTML_BROWSER) {
                this.runAction((byte) 100);
            } else if (this.kind == UMP_BROWSER) {
                this.runAction((byte) 102);
            } else if (this.kind == DOWNLOAD_BROWSER) {
                new DownloadManager(this.navigator).open(this.currentFullPath(), this);
            }
        }
        return processed;
    }

    /**
     * Null goes up one level, "" relists the current folder, and a name opens that subfolder.
     */
    private void navigateTo(String path) {
        StringBuffer target = new StringBuffer(30);
        if (path == null) {
            if (this.isRootPath()) {
                return;
            } else
                target.append(FileBrowser.parentPath(this.currentPath));
        } else {
            // Appends the name and a slash if missing: "/docs/" plus "trips" gives "/docs/trips/";
            // a root path already ending in '/' is appended unchanged.
            target.append(this.currentPath).append(path);
            if (!"".equals(path) && (!path.endsWith("/"))) {
                target.append('/');
            }
        }
        this.openPath(null, target.toString());
    }

    /**
     * Cuts path after its second-to-last slash: "/a/b/" keeps "/a/".
     */
    private static String parentPath(String path) {
        String parent = path;
        int dirs = 0;
        int string = path.length() - 1;
        // Scans from the end, counting the trailing slash as the first; the second slash found
        // marks the cut.
        while (string >= 0) {
            if (path.charAt(string) == '/') {
                if (dirs == 1) {
                    dirs = string;
                    break;
                } else {
                    dirs++;
                }
            }
            string--;
        }
        if (dirs >= 0) {
            parent = parent.substring(0, dirs + 1);
        }
        return parent;
    }

    /**
     * Draws one row: a 15-pixel icon chosen by the row's type and flags, then the label cut with
     * "..." to fit; returns true in every case.
     */
    public static boolean paintItem(Graphics2 g, int[] bounds, Object item) {
        int x = bounds[0];
        int y = bounds[1] + 2;
        int w = bounds[2];
        int h = bounds[3];
        // Centres the 15-pixel icon in the row: h 24 places it 4 pixels below y.
        int iconY = y + (h - 15 >> 1);
        Object[] list_item = (Object[]) item;
        String name = (String) list_item[0];
        byte[] arrayParams = (byte[]) list_item[2];
        int icon;
        Image img = null;
        // Folders get icon 27 when they are the up-link (flag bit 2) and 26 otherwise; files get
        // 28.
        if (arrayParams[0] == 1) {
            boolean isUpLink = StringUtil.hasFlag(arrayParams[1], 2);
            icon = isUpLink ? 27 : 26;
            img = Strings.getImage(icon);
        } else if (arrayParams[0] == 0) {
            icon = 28;
            img = Strings.getImage(icon);
        }
        if (img != null) {
            g.drawThemedImage(img, BrowserScreen.getInstance().getTheme(), x, iconY, 20);
        }
        g.setColor(Resources.colors[250]);
        g.setFont(BrowserScreen.defaultFont);
        // Text starts 15 pixels right of x and gets the width left after that gap.
        g.drawStringEllipsis(name, x + 13 + 2, y, w - 13 - 2, h, 1, 2, "...", true, 0);
        return true;
    }

    /**
     * Replaces the menu for the uhtml or UMP kind; an unmatched context leaves the new menu empty.
     */
    private final void buildMenu(int context) {
        this.menu = new ListMenu(-121);
        if (context == UHTML_BROWSER) {
            this.menu.addItem(Strings.get(598), 100);
            this.menu.addItem(Strings.get(599), 101);
            return;
        }
        if (context == UMP_BROWSER) {
            this.menu.addItem(Strings.get(600), 102);
            this.menu.addItem(Strings.get(626), 103);
            this.menu.addItem(Strings.get(601), 105);
            this.menu.addItem(Strings.get(599), 101);
        }
    }

    /**
     * Builds up to five preset root rows from the platform's fileconn.dir properties, or three
     * fixed Nand folders, skipping any without a path.
     */
    private static Vector loadRootEntries() {
        Vector entries = new Vector(5);
        String[] titles = new String[5];
        String[] paths = new String[5];
        // Property names follow the JSR-75 FileConnection convention for folder locations and
        // their display names.
        if (Platform.hasFileConnection()) {
            titles[0] = StringUtil.systemProperty("fileconn.dir.graphics.name");
            paths[0] = StringUtil.systemProperty("fileconn.dir.graphics");
            titles[1] = StringUtil.systemProperty("fileconn.dir.music.name");
            paths[1] = StringUtil.systemProperty("fileconn.dir.music");
            titles[2] = StringUtil.systemProperty("fileconn.dir.tones.name");
            paths[2] = StringUtil.systemProperty("fileconn.dir.tones");
            titles[3] = StringUtil.systemProperty("fileconn.dir.photos.name");
            paths[3] = StringUtil.systemProperty("fileconn.dir.photos");
            titles[4] = StringUtil.systemProperty("fileconn.dir.videos.name");
            paths[4] = StringUtil.systemProperty("fileconn.dir.videos");
            String string = "file://";
            try {
                int[] names = new int[] { 621, 622, 623, 624, 625 };
                for (int s = 0; s < titles.length; s++) {
                    // Only the last path segment of a name property is kept as the title.
                    titles[s] = FileBrowser.lastSegment(titles[s]);
                    // Fall back to built-in names when the property is missing or not localized
                    if ((titles[s] == null) || ((titles[s] != null) && (titles[s].charAt(0) <= '\u0100')))
                        titles[s] = Strings.get(names[s]);
                }
                int len = string.length();
                for (int s = 0; s < paths.length; s++) {
                    if ((paths[s] != null) && (paths[s].startsWith(string)))
                        paths[s] = paths[s].substring(len + 1);
                }
            } catch (Exception e) {
            }
        } else if (Platform.isNandDevice()) {
            // On these devices the folders are fixed; only three of the five slots are filled.
            titles[0] = Strings.get(621);
            paths[0] = "Nand/picture/";
            titles[1] = Strings.get(622);
            paths[1] = "Nand/music/";
            titles[2] = Strings.get(625);
            paths[2] = "Nand/video/";
        }
        // Each row is {title, path, {1, 1}}: a folder whose flag byte is 1.
        for (int s = 0; s < titles.length; s++) {
            if (paths[s] != null) {
                entries.addElement(new Object[] { titles[s], paths[s], new byte[] {1, 1} });
            }
        }
        return entries;
    }

    /**
     * Returns the last segment, ignoring a trailing slash: "a/b/Images/" gives "Images"; null or
     * strings of at most one character come back unchanged.
     */
    private static String lastSegment(String path) {
        if ((path == null) || (path.length() <= 1)) {
            return path;
        }
        try {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int start = path.lastIndexOf('/');
            if ((start >= 0) && (start < path.length())) {
                path = path.substring(start + 1);
            }
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * Size of the file at path, or -1 when it can't be opened or read.
     */
    private static long fileSize(String path) {
        FileHandle handle = null;
        try {
            handle = FileHandle.open(path, 3);
            return handle.size();
        } catch (Exception e) {
        } finally {
            StringUtil.closeHandle(handle);
        }
        return -1L;
    }
}
