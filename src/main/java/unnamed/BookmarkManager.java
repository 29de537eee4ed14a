/*
 * Keeps a bookmark tree in one flat static Vector of Resource entries, where each entry holds its
 * own id and a parentId, and a folder is shown by filtering the vector on parentId in vector
 * order. Soft keys, menus and key events arrive through handleKey, handleCommand and
 * runCommandWithData. These edit the vector, serialize it through saveBookmarks and persist, and
 * redraw the current folder through openFolderById and renderList. Add, edit and move forms are
 * drawn into a FormView whose ext:bmk URL suffix tells handleCommand which save branch to run.
 * Mode 4 reuses the page's own document as an embedded picker; other modes append a new document
 * and close the view through flushView. Static helpers convert the vector to and from a backtick-
 * and pipe-separated text form for import and export.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BookmarkManager extends BaseScreen {

	private BrowserCommand addItem, editItem;
	private BrowserCommand backItem;
	private boolean dirty;
	/**
	 * Element 0 is a " .. " placeholder added by readRecords, parseEntries or loadDefaults. Every
	 * scan starts at index 1, and renderList reuses element 0 as the row that leads to the parent
	 * folder.
	 */
	public static Vector bookmarks = new Vector();
	/**
	 * Highest id handed out so far. New entries pre-increment it, so with nextId 7 the next entry
	 * gets id 8, and 8 is the value written by persist.
	 */
	private static short nextId = 1;
	/**
	 * 2 is the default list view and 4 the embedded picker; any other value gets the options menu
	 * plus the back command.
	 */
	private int mode;
	private ListMenu pickerMenu;
	/**
	 * Set by prepareCommand. A value of 1 follows commands that leave the list, and it stops
	 * renderList from restoring focus and scroll. A value of 0 or -1 lets the next render restore
	 * them.
	 */
	private byte moveState; // 临时的标记
	/**
	 * Id of the folder on screen; -1 is the root, whose entries have parentId -1.
	 */
	private short folderId = -1;
	private String path;
	/**
	 * Scroll offset stored by prepareCommand and applied once by renderList; -1 means nothing is
	 * pending.
	 */
	private int savedScroll = -1;
	/**
	 * hashCode of the Resource to focus on the next render; -1 means none. It is cleared as soon
	 * as the matching row is drawn.
	 */
	private int selectedHash = -1;
	/**
	 * Set after the first successful loadBookmarks call, so the stored record is read only once
	 * per run.
	 */
	public static boolean loaded;
	private static boolean firstLoad;

	public BookmarkManager(BrowserScreen screen, BrowserTab page) {
		this(screen, page, 2);
	}

	public BookmarkManager(BrowserScreen screen, BrowserTab page, int mode) {
		super(screen, page);
		addItem = editItem = backItem = null;
		dirty = false;
		pickerMenu = null;
		moveState = 0;
		this.mode = mode;
		// handleCommand tells commands apart by identity, so editItem stays separate from
		// backCommand even though both use the same label string.
		menuCommand = new BrowserCommand(Strings.get(4), (short) -1);
		backCommand = new BrowserCommand(Strings.get(5), (short) -1);
		addItem = new BrowserCommand(Strings.get(19), (short) -1);
		editItem = new BrowserCommand(Strings.get(5), (short) -1);

		// Soft-key layout per mode. In mode 2 the left key opens the focused row through backItem.
		if (mode == 4) {
			buildMenu();
			leftCommand = menuCommand;
		} else if (mode == 2) {
			backItem = new BrowserCommand(Strings.get(22), (short) -1);
			leftCommand = backItem;
			rightCommand = backCommand;
		} else {
			buildMenu();
			leftCommand = menuCommand;
			rightCommand = backCommand;
		}

		// Context menu for the picker. Its codes 6, 11, 12 and -35 are cases of
		// runCommandWithData.
		pickerMenu = new ListMenu(-120);
		pickerMenu.addItem(Strings.get(28), 6);
		pickerMenu.addItem(Strings.get(9), 11);
		pickerMenu.addItem(Strings.get(13), 12);
		pickerMenu.addItem(Strings.get(32), -35);
	}

	private final boolean isPickerMode() {
		return mode == 4;
	}

	private final BrowserTab getCurrentPage() {
		// The picker is built without a tab, so it asks the navigator for the current page; other
		// modes use screenManager, which setMode fills in when it is empty.
		return isPickerMode() ? navigator.currentPage() : screenManager;
	}

	private FormView getCurrentDoc() {
		return isPickerMode() ? document : getCurrentPage().getCurrentItem();
	}

	/**
	 * openDoc is always paired with showDoc. In the picker, the shared document is handed out
	 * again after its refCount is raised. In other modes a new FormView is created, and showDoc
	 * appends it to the page.
	 */
	private final FormView openDoc() {
		if (isPickerMode()) {
			document.refCount++; // addref
			return document;
		}

		return FormView.create();
	}

	private final void showDoc(FormView doc) {
		BrowserTab page = BrowserScreen.getInstance().currentPage();

		// In the picker nothing is appended, because the document is already on the page; only the
		// focused item is restored.
		if (!isPickerMode()) {
			page.append(doc);
		} else {
			page.restoreDocument(page.getFocusedItem());
		}
	}

	/**
	 * Only in picker mode: clears the shared document so that the next render starts empty. Other
	 * modes already get a blank document from openDoc.
	 */
	private final void resetPicker() {
		if (!isPickerMode() || document == null) {
			return;
		}
		document.reset(true);
		document.clear();
		document.stateFlags |= 6;
		document.setMode(9);
		document.commit();
	}

	/**
	 * Stores what renderList needs to put focus and scroll back after a command rebuilds the list.
	 * Type 12 skips getSelected, so a selectedHash that the delete branch already set to a
	 * neighbouring row is not overwritten by the row being removed.
	 */
	private void prepareCommand(int type) {
		Resource r = null;

		if (type != 12) {
			r = getSelected();
		}

		if (type == 11 || type == 21
				|| type == 22
				|| type == 1
				|| type == 13
				|| type == 14
				|| type == 12
				|| type == 15
				|| type == 2 || type == 3) {
			// For example, type 13 (move up) gives moveState 0 and focus follows the moved row,
			// while type 11 (edit) gives 1 and the next render keeps default focus.
			moveState = (byte) ((type == 11
					|| type == 21 || type == 22 || type == 1
					|| type == 53 || type == 15) ? 1
					: 0);
			if (r != null) {
				selectedHash = r.hashCode();
			}
			savedScroll = getCurrentDoc().scrollY;
		} else if (type == -7
				|| type == -6 || type == -1) {
			moveState = -1;
		}
	}

	public final void openRoot(FormView doc) {
		openFolder(doc, "/", (short) -1);
	}

	public final synchronized void loadBookmarks() {
		if (loaded) {
			return;
		}

		// Reading always starts the view at the root.
		folderId = -1;
		readBookmarks();

		loaded = true;
	}

	/**
	 * Draws the current folder into doc: an up row in subfolders, a history link and trailing
	 * button at the root, and one addRow record per child of folderId. It then restores the focus
	 * and scroll stored by prepareCommand.
	 */
	public final void renderList(FormView doc) {
		doc.styleFlags |= 5;
		// When bit 32 of doc.options is clear, the rows are wrapped in beginContent/endContent and
		// the final focus is pushed to doc.handler.
		boolean picker = !StringUtil.hasFlag(doc.options, 32);

		BrowserScreen.getInstance().resetRenderState();

		if (picker) {
			doc.beginContent();
		}

		int size = bookmarks.size();
		int activeIndex = 0;

		// In a subfolder, element 0 becomes the up row. Its id becomes the shown folder's
		// parentId, and flags 3 mark it as a folder with flag 2 set. For example, inside folder 9
		// whose parent is 4, the row gets id 4, and opening it shows folder 4.
		if (folderId != -1) {
			Resource parent = (Resource) bookmarks.elementAt(0);
			parent.id = findById(folderId).parentId;
			parent.parentId = folderId;
			parent.flags = 3;
			activeIndex++;
			addRow(doc, 0, 0);
		}

		// Default focus is the last node added so far, which is the up row in a subfolder.
		doc.selNode = doc.lastNode;

		if (folderId == -1) {
			Image icon = Strings.getImage(76);

			if (icon != null) {
				doc.addImage(StringUtil.toBytes("ext:li:76"), null, null,
						icon.getWidth(), icon.getHeight(), 3);
			}

			doc.font = BrowserScreen.defaultFont;
			doc.beginLink("ext:lp:lp_history", null);
			doc.addText(Strings.get(44));
			doc.endLink();
			doc.newLine();
		}

		// Rows come out in vector order, which is why the move commands reorder the vector.
		// activeIndex numbers only the rows drawn, so paintItem's alternating colours stay
		// regular.
		for (int index = 1; index < size; index++) {
			Resource r = (Resource) bookmarks.elementAt(index);
			int resourceId = r.hashCode();

			if (r.parentId != folderId) {
				continue;
			}

			addRow(doc, index, activeIndex++);

			// Focus is restored only when moveState is 0 or -1; after a command that set it to 1,
			// the default focus stays.
			if (selectedHash == resourceId
					&& (moveState == -1 || moveState == 0)) {
				doc.selNode = doc.lastNode;
				doc.selIndex = doc.lastNode.childCount - 1;
				selectedHash = -1;
			}
		}

		// The root ends with a button whose action is ext:e:u:bsc, the page that
		// runCommandWithData case 5 opens through openExtPage("u:bsc").
		if (folderId == -1) {
			CellStyle el = new CellStyle();
			el.set(38, 300, (byte) 3);
			el.set(16, 8, (byte) 16);
			doc.setStyle(el);
			doc.beginBlock();
			doc.addButton(doc.createAction(StringUtil.toBytes("ext:e:u:bsc"), 1, 0, null, null), null,
					Strings.get(27), BrowserScreen.defaultFont);
			doc.endBlock();
		}

		// Scroll is restored only when a row actually holds focus, and only once, because
		// savedScroll is reset.
		if (savedScroll != -1 && doc.selNode != null && doc.selIndex != -1
				&& (moveState == -1 || moveState == 0)) {
			doc.targetScrollY = doc.scrollY = savedScroll;
			savedScroll = -1;
		}

		if (picker) {
			doc.endContent();
			doc.handler.select(doc.selNode, doc.selIndex, 0);
		}
	}

	/**
	 * Adds one bookmark row: a type-59 record whose data is {list index, row index}, read back by
	 * getSelected and painted by paintItem. Sized like BrowserTab's other list rows.
	 */
	private static void addRow(FormView doc, int index, int row) {
		BrowserTab.addRecord(doc, 59, BrowserScreen.getInstance().getWidth() - 10,
				StringUtil.fontHeight(BrowserScreen.defaultFont) + 10,
				new Object[] { new Integer(index), new Integer(row) });
	}

	/**
	 * 打开指定目录。
	 */
	private void openFolder(FormView doc, String path, short folderId) {
		// Any exception while rendering is swallowed, leaving doc as far as it got. The title gets
		// the path only below the root.
		resetPicker();
		this.path = path;
		this.folderId = folderId;

		try {
			doc.setUrl("ext:bmk");
			doc.setTitle(StringUtil.format(Strings.get(3),
					" " + (this.folderId == -1 ? "" : this.path)));
			renderList(doc);
		} catch (Exception e) {
		}
	}

	/**
	 * Linear scan that skips the placeholder and returns the first entry with that id, or null.
	 */
	private static Resource findById(int nodeId) {
		Vector items = bookmarks;
		int count = items.size();

		for (int i = 1; i < count; i++) {
			Resource item = (Resource) items.elementAt(i);

			if (item.id != nodeId) {
				continue;
			}

			return item;
		}

		return null;
	}

	/**
	 * Direct children only, in vector order; an empty array when there are none.
	 */
	private static Resource[] findChildren(int parentId) {
		int size = bookmarks.size();
		Vector buffer = new Vector();

		for (int i = 1; i < size; i++) {
			Resource item = (Resource) bookmarks.elementAt(i);

			if (item.parentId != parentId) {
				continue;
			}

			buffer.addElement(item);
		}

		Resource[] result = new Resource[buffer.size()];
		buffer.copyInto(result);

		return result;
	}

	/**
	 * Select field "cl", read by the add-bookmark save branch. It starts with the root option
	 * "-1", then lists every folder in the vector and preselects the folder on screen.
	 */
	private void writeCatalogList(FormView doc) {
		doc.beginSelect(0, "cl", BrowserScreen.defaultFont, false);
		doc.addOption(Strings.get(24), "-1", false);
		int count = bookmarks.size();

		for (int i = 1; i < count; i++) {
			Resource r = (Resource) bookmarks.elementAt(i);
			boolean selected = false;

			if ((r.flags & 1) != 1) {
				continue;
			}

			if (r.id == folderId) {
				selected = true;
			}

			doc.addOption(r.name, String.valueOf(r.id), selected);
		}

		doc.endSelect(0);
	}

	/**
	 * rid is used only by the edit forms, which carry it in hidden field "i" for handleCommand to
	 * find the entry.
	 */
	private void writeEditForm(FormView doc, int type, String name, String url,
			int rid) {
		resetPicker();
		doc.font = BrowserScreen.defaultFont;
		String extUrl = "ext:bmk";

		try {
			String suffix = null;
			doc.beginContent();
			boolean addFav = false;

			// Form types: 0 adds a bookmark, 1 adds a folder, 2 edits a bookmark, 3 edits a
			// folder, and 4 adds a bookmark with hidden field "w". The URL suffix set here is what
			// handleCommand matches to choose the save branch.
			switch (type) {
			case 4:
				addFav = true;
				type = 0;
				// falls through to the add-bookmark form

			case 0: {
				doc.setTitle(Strings.get(6));
				doc.addText(Strings.get(16));
				suffix = "-add-bookmark";
				break;
			}

			case 1: {
				doc.setTitle(Strings.get(7));
				doc.addText(Strings.get(7));
				suffix = "-add-catalog";
				break;
			}

			case 2: {
				doc.setTitle(Strings.get(20));
				doc.addText(Strings.get(17));
				suffix = "-mod-bookmark";
				break;
			}

			case 3: {
				doc.setTitle(Strings.get(21));
				doc.addText(Strings.get(15));
				suffix = "-mod-catalog";
				break;
			}
			}

			doc.setUrl(extUrl + suffix);
			doc.styleFlags |= 7;
			doc.newLine();
			// Field "n" holds the name on every form type.
			doc.addInput(0, "n", null, name, null, BrowserScreen.defaultFont, 1,
					1024, -1, 1, 0, false);

			if (type == 0 || type == 2) {
				String uiUrl = url;

				// A non-empty URL that StringUtil.isReadOnly accepts goes into a hidden field, so
				// the user cannot change it; otherwise an editable "v" field is shown.
				if (StringUtil.notEmpty(uiUrl) && StringUtil.isReadOnly(uiUrl)) {
					doc.addHidden("v", null, uiUrl);
				} else {
					String msg = Strings.get(18);

					doc.addText(msg);
					doc.newLine();
					doc.addInput(0, "v", null, uiUrl, null, BrowserScreen.defaultFont, 1,
							1024, -1, 1, 0, false);
				}

				// Only a new bookmark chooses its folder; edits keep their parentId.
				if (type == 0) {
					doc.newLine();
					doc.addText(Strings.get(15));
					doc.newLine();
					writeCatalogList(doc);
				}
			}

			if (type == 2 || type == 3) {
				doc.addHidden("i", null, String.valueOf(rid));
			}

			if (addFav) {
				doc.addHidden("w", null, "1");
			}

			doc.endContent();
		} catch (Exception e) {
		}
	}

	public final void returnToRoot() {
		openFolderById((short) -1);
	}

	/**
	 * Redraws the folder on screen after a change, so renderList can apply the focus and scroll
	 * stored by prepareCommand.
	 */
	private void reopenCurrent() {
		openFolderById(folderId);
	}

	/**
	 * Shows the folder with the given id and builds its path by walking the parentId chain upward.
	 * Names are pushed on a stack so that popping gives root-first order. For example, folder 9
	 * "B" inside folder 4 "A" at the root gives "/A/B/".
	 */
	private void openFolderById(short id) {
		folderId = id;
		int parentId = folderId;
		String path = "/";
		Stack stack = new Stack();

		// The walk ends at the root or at an id that findById cannot find.
		while (true) {
			if (parentId == -1) {
				break;
			}

			Resource r = findById(parentId);

			if (r == null) {
				break;
			}

			stack.push(r.name);
			parentId = r.parentId;
		}

		while (stack.size() != 0) {
			Object name = stack.pop();
			path += name + "/";
		}

		this.path = path;
		FormView doc = openDoc();
		openFolder(doc, this.path, folderId);

		if (isPickerMode()) {
			leftCommand = menuCommand;
			rightCommand = null;
		} else {
			leftCommand = mode != 2 ? menuCommand : backItem;
			rightCommand = backCommand;
		}

		showDoc(doc);
		getCurrentPage().repaintHost();
	}

	/**
	 * Form types are those of writeEditForm. The left key becomes the save command addItem and the
	 * right key becomes editItem, which acts as cancel.
	 */
	public final void beginAdd(int type, String name, String url) {
		FormView doc = openDoc();
		writeEditForm(doc, type, name, url, -1);
		leftCommand = addItem;
		rightCommand = editItem;
		showDoc(doc);
		doc.display(true, -1);
	}

	/**
	 * Walks up the parents of childId and returns true if nodeId is met before a top-level entry.
	 * With 9 inside 4 inside the root, isAncestor(4, 9) is true and isAncestor(9, 4) is false.
	 */
	private static boolean isAncestor(int nodeId, int childId) {
		boolean found = false;

		while (true) {
			Resource r = findById(childId);

			if (r.parentId == -1) {
				break;
			}

			if (r.parentId == nodeId) {
				found = true;
				break;
			}

			childId = r.parentId;
		}

		return found;
	}

	/**
	 * A focused item whose tag starts with ';' is a bookmark row. The tag holds an index into
	 * doc.records, whose first element is the list index; an out-of-range index gives null.
	 */
	public final Resource getSelected() {
		FormView doc = getCurrentDoc();
		byte[] tag = FormView.tokenAt(doc.selNode, doc.selIndex);

		if (tag == null || tag[0] != '\u003b') {
			return null;
		}

		// The tag gives an index into doc.records, and element 0 of that record is the vector
		// index stored by addRow.
		int arrPos = LayoutNode.findFieldOffset(tag, BrowserTab.tagBytes, 0);
		Object[] data = (Object[]) doc.records.elementAt(arrPos);
		int elemIdx = ((Integer) data[0]).intValue();

		return elemIdx < 0 || elemIdx >= bookmarks.size() ? null
				: (Resource) bookmarks.elementAt(elemIdx);
	}

	/**
	 * Draws one row from the {list index, row index} pair that addRow stored. It returns false
	 * when there is no data, region or entry, so the caller can fall back.
	 */
	public static final boolean paintItem(Graphics2 g, int[] region, Object data) {
		if (data == null) {
			return false;
		}

		int elemIdx = ((Integer) ((Object[]) data)[0]).intValue();
		int rowIdx = ((Integer) ((Object[]) data)[1]).intValue();
		Resource r = (Resource) bookmarks.elementAt(elemIdx);

		if (region == null || r == null) {
			return false;
		}

		int x = region[0];
		int y = region[1];
		int width = region[2];
		int height = region[3];

		// Alternating fills are drawn only without a skin, chosen by the parity of the visible row
		// number.
		if (!Resources.hasSkin()) {
			g.setColor(rowIdx % 2 == 0 ? Resources.colors[308]
					: Resources.colors[309]);
			g.fillRect(x, y, width, height);
		}

		int iconWidth = 13;
		int iconHeight = 15;
		// The 13×15 icon is centred vertically; a 25-pixel row gives iconY = y + 5. Text starts 15
		// pixels right of x.
		int iconY = y + (height - iconHeight >> 1);
		int iconPadding = 2;
		int textX = x + iconWidth + iconPadding;
		int maxWidth = width - iconWidth - iconPadding;
		Image icon = null;

		// Folders (bit 1) use image 27 when flag 2 is set, as on the up row, and 26 otherwise;
		// bookmarks use 28.
		if ((r.flags & 1) == 1) {
			int iconId = StringUtil.hasFlag(r.flags, 2) ? 27 : 26;
			icon = Strings.getImage(iconId);
		} else if ((r.flags & 1) == 0) {
			int iconId = 28;
			icon = Strings.getImage(iconId);
		}

		if (icon != null) {
			int align = 20;
			g.drawThemedImage(icon, BrowserScreen.getInstance().getTheme(), x, iconY, align);
		}

		int textColor = Resources.colors[245];
		g.setColor(textColor);

		// The blank replaces the name on the stored Resource itself, so it persists past this
		// paint.
		if (StringUtil.isEmpty(r.name)) {
			r.name = " ";
		}

		g.setFont(BrowserScreen.defaultFont);
		String clip = "...";
		boolean mirror = true;
		g.drawStringEllipsis(r.name, textX, y, maxWidth, height, 1,
				2, clip, mirror, 0);

		return true;
	}

	/**
	 * Central command handler. Menu opens the page menu. Back first closes an open menu, then
	 * climbs one folder or leaves at the root. addItem saves whichever form is shown, and editItem
	 * cancels it.
	 */
	public final void handleCommand(BrowserCommand item) {
		if (item == null) {
			return;
		}

		ListMenu lm = getCurrentPage().currentMenu();

		if (item == menuCommand) {
			getCurrentPage().presentMenu(lm);
		} else if (item == backCommand) {
			if (lm != null && lm.dirty) {
				getCurrentPage().closeMenuIfDone(lm);
				getCurrentPage().repaintHost();
				return;
			}

			// Below the root, back shows the parent folder; at the root the view is closed and the
			// browser returns.
			if (folderId != -1) {
				Resource parent = findById(folderId);
				openFolderById(parent.parentId);
			} else {
				flushView();
				navigator.showBrowser();
			}
		} else if (item == addItem) {
			FormView doc = getCurrentDoc();
			String[][] inputs = doc.handler.getControlValues();
			String name = null;
			String url = null;
			String catalogId = null;
			Resource toInsert = new Resource();

			if (doc.url.equals("ext:bmk-add-bookmark")) {
				name = FormParser.getValue(inputs[0], inputs[1], "n");
				url = FormParser.getValue(inputs[0], inputs[1], "v");
				String checked = FormParser.getValue(inputs[0], inputs[1], "w");
				// An absent or non-numeric "cl" files the bookmark at the root.
				int parentId = -1;

				try {
					parentId = Integer.parseInt(FormParser.getValue(
							inputs[0], inputs[1], "cl"));
				} catch (Exception e) {
				}

				if (name == null || name.length() == 0 || url == null
						|| url.length() == 0) {
					String msg = Strings.get(26);
					navigator.showMessage(msg);
					return;
				}

				if (!isValidName(name)) {
					String msg = Strings.get(559);
					navigator.showMessage(msg);
					return;
				}

				toInsert.name = name;
				toInsert.url = url;
				// flags 4 leaves bit 1 clear, which marks a bookmark. The 0x10 bit comes only from
				// hidden field "w", which writeEditForm adds for form type 4.
				toInsert.flags = 4;

				if (checked != null) {
					toInsert.flags |= 0x10;
				}

				nextId++;
				toInsert.id = nextId;
				toInsert.parentId = (short) parentId;

				// A bookmark with the same name already in the target folder goes to case 33,
				// which asks before putting the new entry in its place.
				Resource duplicate = findSibling(toInsert, toInsert.parentId);

				if (duplicate != null) {
					Resource[] replacement = new Resource[2];
					replacement[0] = duplicate;
					replacement[1] = toInsert;
					runCommandWithData((byte) 33, replacement);
					navigator.showBrowser();
					return;
				}

				addBookmark(toInsert);
			} else if (doc.url.equals("ext:bmk-add-catalog")) {
				name = FormParser.getValue(inputs[0], inputs[1], "n");

				if (name == null || name.length() == 0) {
					String msg = Strings.get(26);
					navigator.showMessage(msg);
					return;
				}

				if (!isValidName(name)) {
					String msg = Strings.get(559);
					navigator.showMessage(msg);
					return;
				}

				// Folders get flags 5, so bit 1 is set, and an empty url, because writeRecords
				// stores url with writeUTF for every entry.
				toInsert.name = StringUtil.normalize(name);
				toInsert.url = "";
				toInsert.flags = 5;
				nextId++;
				toInsert.id = nextId;
				toInsert.parentId = folderId;

				// A second folder with the same name in the same folder is refused with a message.
				if (findSibling(toInsert, toInsert.parentId) != null) {
					String msg = Strings.get(33);
					navigator.showMessage(msg);
					return;
				}

				addBookmark(toInsert);
			} else if (doc.url.equals("ext:bmk-mod-bookmark")) {
				name = FormParser.getValue(inputs[0], inputs[1], "n");
				url = FormParser.getValue(inputs[0], inputs[1], "v");

				if (name == null || name.length() == 0 || url == null
						|| url.length() == 0) {
					String msg = Strings.get(26);
					navigator.showMessage(msg);
					return;
				}

				if (!isValidName(name)) {
					String msg = Strings.get(559);
					navigator.showMessage(msg);
					return;
				}

				// Hidden field "i" from writeEditForm carries the id of the entry being edited.
				String recordId = FormParser.getValue(inputs[0],
						inputs[1], "i");
				int id = Integer.parseInt(recordId);
				Resource orig = findById(id);

				orig.name = name;
				orig.url = url;
				saveBookmarks();
			} else if (doc.url.equals("ext:bmk-mod-catalog")) {
				name = FormParser.getValue(inputs[0], inputs[1], "n");

				if (name == null || name.length() == 0) {
					String msg = Strings.get(26);
					navigator.showMessage(msg);
					return;
				}

				if (!isValidName(name)) {
					String msg = Strings.get(559);
					navigator.showMessage(msg);
					return;
				}

				Resource orig = findById(Integer.parseInt(FormParser.getValue(
						inputs[0], inputs[1], "i")));
				orig.name = name;
				saveBookmarks();
			} else if (doc.url.equals("ext:bmk-list-catalog")) {
				String idStr = FormParser.getValue(inputs[0], inputs[1],
						"id");
				catalogId = FormParser.getValue(inputs[0], inputs[1], "catalog");

				if (catalogId != null) {
					String catalogStr = catalogId;
					int id = StringUtil.toInt(idStr);
					int pid = StringUtil.toInt(catalogStr);
					Resource check = findById(id);
					Resource other = findSibling(check, pid);

					// A different entry of the same kind with the same name already in the target
					// folder goes to case 34, which removes it and moves this entry in.
					if (other != null && check != other) {
						Resource[] replacement = new Resource[2];
						replacement[0] = other;
						replacement[1] = check;
						runCommandWithData((byte) 34, replacement);
						navigator.showBrowser();
						return;
					}

					// With no clash, the entry is reparented and the target folder is shown. When
					// findSibling returns the entry itself, the code falls through to the common
					// redraw below.
					if (other == null) {
						setParent(id, pid);
						openFolderById((short) pid);
						return;
					}
				} else {
					handleCommand(editItem);
				}
			}

			// In mode 2 a save closes the whole view; other modes return to the folder list.
			if (mode != 2) {
				reopenCurrent();
				return;
			}

			flushView();
			navigator.showBrowser();
		} else if (item == editItem) {
			if (mode != 2) {
				reopenCurrent();
				return;
			}

			flushView();
			navigator.showBrowser();
		} else if (item == backItem) {
			openSelected(false);
		} else if (item != null) {
			getCurrentPage().handleCommandEvent(item);
		}
	}

	/**
	 * Only outside the picker: reports a change to the navigator when something was saved, then
	 * closes the view.
	 */
	private final void flushView() {
		if (!isPickerMode()) {
			if (dirty) {
				navigator.setBookmarksChanged(true);
			}

			navigator.closeBookmarks();
		}
	}

	public final void runCommand(byte type) {
		runCommandWithData(type, null);
	}

	/**
	 * BrowserTab calls this for key -2028 on a page whose screen is this manager. The picker
	 * (mode 4) is built without a tab, so leaving it binds the current page for getCurrentPage,
	 * and every mode but 2 needs the options menu.
	 */
	public final void setMode(byte mode) {
		if (screenManager == null) {
			screenManager = navigator.currentPage();
		}

		if (mode != 2 && menu == null) {
			buildMenu();
		}

		this.mode = mode;
	}

	public final void runCommandWithData(byte type, Object data) {
		// Types 12 and 34 skip this step: 12 sets selectedHash to a neighbour first, and 34 calls
		// prepareCommand(-1) only after confirmation.
		if (type != 12
				&& type != 34) {
			prepareCommand(type);
		}

		FormView doc = getCurrentDoc();

		switch (type) {
		case -35: {
			if (doc.selIndex < 0) {
				return;
			}

			MenuAction.getInstance().perform();
			break;
		}

		case 12:
		case 16: {
			if (doc.selIndex < 0) {
				return;
			}

			Resource r = getSelected();

			if (r == null) {
				return;
			}

			// Folders switch the confirmation to type 16.
			type = StringUtil.hasFlag(r.flags, 1) ? (byte) 16
					: type;
			// A true result from confirm ends the command here; the deletion runs only on false.
			// Cases 4, 33 and 34 use the same rule.
			boolean success = navigator.confirm((byte) -120, type, null);

			if (success) {
				return;
			}

			r = getSelected();
			// After deletion, focus moves to the next sibling in vector order, or to the previous
			// one when the deleted entry was last.
			Resource next = findNeighbor(r, 1);

			if (next == null) {
				next = findNeighbor(r, -1);
			}

			if (next != null) {
				selectedHash = next.hashCode();
			}

			// Entries with flag 2, such as the up row, are never removed.
			if (r != null && !StringUtil.hasFlag(r.flags, 2)) {
				removeBookmark(r.id);
				saveBookmarks();
			}

			// Stores the scroll offset while keeping the neighbour hash set above, so
			// reopenCurrent can restore both.
			prepareCommand(12);
			reopenCurrent();
			break;
		}

		case 13: {
			if (doc.selIndex < 0) {
				return;
			}

			moveSelectedBy(-1);
			reopenCurrent();
			break;
		}

		case 3: {
			if (doc.selIndex < 0) {
				return;
			}

			moveSelectedToEdge(1);
			reopenCurrent();
			break;
		}

		case 2: {
			if (doc.selIndex < 0) {
				return;
			}

			moveSelectedToEdge(-1);
			reopenCurrent();
			break;
		}

		case 5: {
			flushView();
			navigator.openExtPage("u:bsc");
			break;
		}

		case 11: {
			if (doc.selIndex < 0) {
				return;
			}

			try {
				Resource selected = getSelected();
				if (selected == null) {
					return;
				}
				if (StringUtil.hasFlag(selected.flags, 2)) {
					return;
				}
				FormView activeDoc = openDoc();
				Resource origin = findById(selected.id);
				if (origin == null || isLocked(origin)) {
					return;
				}
				if (StringUtil.hasFlag(origin.flags, 2)) {
					return;
				}
				writeEditForm(activeDoc,
						(selected.flags & 1) + 2,
						selected.name, selected.url, selected.id);
				leftCommand = addItem;
				rightCommand = editItem;
				showDoc(activeDoc);
				activeDoc.display(true, -1);
			} catch (Exception e) {
			}
			break;
		}

		case 15: {
			if (doc.selIndex < 0) {
				return;
			}

			try {
				Resource selected = getSelected();

				if (selected == null) {
					return;
				}

				if (isLocked(selected) || StringUtil.hasFlag(selected.flags, 2)) {
					return;
				}

				FormView activeDoc = openDoc();
				int recordId = selected.id;
				resetPicker();

				try {
					String catUrl = "ext:bmk";
					String catText = Strings.get(15);

					activeDoc.beginContent();
					activeDoc.setTitle(catText);
					activeDoc.setUrl(catUrl + "-list-catalog");
					activeDoc.styleFlags = 5;

					int total = bookmarks.size();
					String tapIcon = "ext:li:26";
					byte[] tapIconBytes = StringUtil.toBytes(tapIcon);
					String param = "catalog";

					activeDoc.addRadio(param, "-1", true);
					activeDoc.addImage(tapIconBytes, null, null, 13,
							15, 3);
					activeDoc.addText(Strings.get(24));
					activeDoc.newLine();
					Resource current = findById(recordId);

					// The move form lists the root first, then every folder that could hold the
					// entry.
					for (int i = 1; i < total; i++) {
						Resource r = (Resource) bookmarks.elementAt(i);

						// The entry itself and all non-folders are left out as targets.
						if (r.id == recordId || (r.flags & 1) != 1) {
							continue;
						}

						// a folder cannot be moved into one of its own sub-folders
						if ((current.flags & 1) == 1
								&& isAncestor(recordId, r.id)) {
							continue;
						}

						activeDoc.addRadio(param, String.valueOf(r.id), false);
						activeDoc.addImage(tapIconBytes, null, null, 13,
								15, 3);
						activeDoc.addText(r.name);
						activeDoc.newLine();
					}

					activeDoc.addHidden("id", null, String.valueOf(recordId));
					activeDoc.endContent();
				} catch (Exception e) {
				}

				leftCommand = addItem;
				rightCommand = editItem;
				showDoc(activeDoc);
				activeDoc.display(true, -1);
			} catch (Exception e) {
			}
			break;
		}

		case 7: {
			navigator.openPanel((byte) 12);
			break;
		}

		case 32: {
			navigator.openPanel((byte) 12);
			break;
		}

		case 31: {
			navigator.openPanel((byte) 11);
			break;
		}

		case 14: {
			if (doc.selIndex < 0) {
				return;
			}

			moveSelectedBy(1);
			reopenCurrent();
			break;
		}

		case 4: {
			boolean success = navigator.confirm((byte) -120, type, null);

			if (success) {
				return;
			}

			// Removes from the end toward index 1, so each removal leaves the indices still to
			// visit unchanged. The placeholder at 0 and locked entries stay.
			for (int i = bookmarks.size() - 1; i > 0; i--) {
				if (isLocked((Resource) bookmarks.elementAt(i))) {
					continue;
				}
				bookmarks.removeElementAt(i);
			}

			saveBookmarks();
			openFolderById((short) -1);
			break;
		}

		case 1: { // 选中
			// Forwards a select key event to the page through handleKey.
			handleKey(8, 0, new int[1]);
			break;
		}

		case 22: { // 另存目录
			beginAdd(1, null, null);
			break;
		}

		case 21: { // 另存链接
			beginAdd(0, null, null);
			break;
		}

		case 6: { // 进入
			if (doc.selIndex < 0) {
				return;
			}

			openSelected(true);
			break;
		}

		case 33: {
			boolean success = navigator.confirm((byte) -120, type, data);

			if (success) {
				return;
			}

			Resource[] parts = (Resource[]) data;
			Resource src = parts[0];
			Resource dst = parts[1];

			// The new entry takes the duplicate's index, so it keeps its place among its siblings
			// and the old entry is dropped.
			int idx = bookmarks.indexOf(src);
			bookmarks.setElementAt(dst, idx);
			saveBookmarks();

			if (mode != 2) {
				reopenCurrent();
				return;
			}

			flushView();
			navigator.showBrowser();
			break;
		}

		case 34: {
			boolean success = navigator.confirm((byte) -120, type, data);

			if (success) {
				return;
			}

			prepareCommand(-1);
			Resource[] parts = (Resource[]) data;
			Resource src = parts[0];
			Resource dst = parts[1];

			// parts[0] is the clashing entry in the target folder and parts[1] the entry being
			// moved. After setParent, dst.parentId is the target folder, which is then shown.
			bookmarks.removeElement(src);
			setParent(dst.id, src.parentId);

			if (mode != 2) {
				openFolderById(dst.parentId);
				return;
			}

			flushView();
			navigator.showBrowser();
			break;
		}
		}
	}

	/**
	 * New entries are appended, so they show last among their siblings.
	 */
	private void addBookmark(Resource r) {
		bookmarks.addElement(r);
		saveBookmarks();
		String msg = Strings.get(34);
		BrowserScreen.getInstance().showMessage(msg);
	}

	private void setParent(int nodeId, int parentId) {
		Resource node = findById(nodeId);
		node.parentId = (short) parentId;
		saveBookmarks();
	}

	/**
	 * Removes children before the parent. A child that is locked or has flag 2 is kept and keeps
	 * its parentId.
	 */
	private final void removeBookmark(int nodeId) {
		Resource node = findById(nodeId);

		if (node == null || isLocked(node) || StringUtil.hasFlag(node.flags, 2)) {
			return;
		}

		Resource[] children = findChildren(nodeId);

		if (children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				removeBookmark(children[i].id);
			}
		}

		bookmarks.removeElement(node);
	}

	private static final boolean isLocked(Resource node) {
		if (node == null) {
			return false;
		}
		return StringUtil.hasFlag(node.flags, 8);
	}

	/**
	 * Swaps the selected entry with the nearest unlocked sibling in the given direction. Index 0
	 * is never reached. For example, in [.., A(root), B(folder 5), C(root)], moving C up skips B
	 * and swaps with A, giving [.., C, B, A].
	 */
	private void moveSelectedBy(int direction) {
		Resource selected = getSelected();

		if (selected == null) {
			return;
		}

		if (isLocked(selected)) {
			return;
		}

		int selectedIdx = bookmarks.indexOf(selected);
		int index = selectedIdx + direction;
		int size = bookmarks.size();

		while (index > 0 && index < size) {
			Resource r = (Resource) bookmarks.elementAt(index);

			if (r.parentId != selected.parentId) {
				index += direction;
				continue;
			}

			if (r == selected) {
				index += direction;
				continue;
			}

			if (isLocked(r)) {
				index += direction;
				continue;
			}

			bookmarks.setElementAt(r, selectedIdx);
			bookmarks.setElementAt(selected, index);
			saveBookmarks();
			break;
		}
	}

	/**
	 * Edge -1 reinserts just after the placeholder and edge 1 at the end. Because rendering
	 * follows vector order, the entry becomes first or last among its siblings.
	 */
	private void moveSelectedToEdge(int edge) {
		Resource selected = getSelected();

		if (selected == null) {
			return;
		}

		if (isLocked(selected)) {
			return;
		}

		bookmarks.removeElement(selected);

		if (edge == -1) {
			bookmarks.insertElementAt(selected, 1);
		} else if (edge == 1) {
			bookmarks.insertElementAt(selected, bookmarks.size());
		}

		saveBookmarks();
	}

	/**
	 * Sends the key to the first open menu, in this order: the page menu, the picker menu, the
	 * dialog menu. It returns false when none is open, so the caller can handle the key.
	 */
	public final boolean dispatchKey(int keyCode, int gameAction) {
		boolean success = true;
		ListMenu lm = getCurrentPage().currentMenu();

		if (lm != null && lm.dirty) {
			getCurrentPage().handleMenuEvent(lm, keyCode, gameAction);
		} else if (pickerMenu != null && pickerMenu.dirty) {
			getCurrentPage().handleMenuEvent(pickerMenu, keyCode, gameAction);
		} else if (getCurrentPage().dialogMenu != null
				&& getCurrentPage().dialogMenu.dirty) {
			getCurrentPage().handleMenuEvent(getCurrentPage().dialogMenu,
					keyCode, gameAction);
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Handles key and UI events. flag marks events that are not consumed here; those are forwarded
	 * to the page's dispatchCommand at the end.
	 */
	public final void handleKey(int eid, int code, int[] args) {
		boolean flag = false;

		switch (eid) {
		case -2035: {
			// If nothing could be opened, the event is forwarded.
			flag = !openSelected(false);
			break;
		}

		case -2003: {
			openPickerMenu();
			break;
		}

		case -2001: {
			BrowserTab page = getCurrentPage();

			if (isPickerMode() && !page.isFocused()) {
				page.requestFocus();
			}
			break;
		}

		case -8: {
			boolean handled;

			// Outside the picker the event is always consumed. Inside it, the event deletes the
			// focused row when that is a bookmark row and is forwarded otherwise.
			if (!isPickerMode()) {
				handled = true;
			} else {
				FormView doc = getCurrentDoc();
				byte[] tag = FormView.tokenAt(doc.selNode, doc.selIndex);

				if (tag != null && tag[0] == '\u003b') {
					runCommand((byte) 12);
					handled = true;
				} else {
					handled = false;
				}
			}

			flag = !handled;
			getCurrentPage().repaintHost();
			break;
		}

		case -7: {
			BrowserCommand cmd = navigator.getSoftCommand(3);
			// Right soft key. When it is the form's cancel, prepareCommand(-1) allows focus to be
			// restored on the list that follows.
			if (cmd == editItem) {
				prepareCommand(-1);
			}

			handleCommand(cmd);
			break;
		}

		case -6: {
			BrowserCommand cmd = navigator.getSoftCommand(1);
			// Left soft key. When it is the form's save, prepareCommand(-1) lets the redrawn list
			// restore focus.
			if (cmd == addItem) {
				prepareCommand(-1);
			}
			handleCommand(cmd);
			break;
		}

		case 8: {
			getCurrentDoc();

			switch (code) {
			case 0: {
				flag = true;
				break;
			}

			case 2: {
				// On non-touch devices, code 2 opens the focused row; touch devices leave it to
				// the page.
				if (!BrowserScreen.touchEnabled) {
					flag = !openSelected(false);
				}
				break;
			}

			default: {
				break;
			}
			}

			break;
		}

		default: {
			flag = true;
			break;
		}
		}

		if (flag) {
			getCurrentPage().dispatchCommand(eid, code, args);
		}
	}

	/**
	 * Opens a folder row in place or a bookmark row as a page. It returns true when a row was
	 * acted on, so the key handlers forward the event only otherwise.
	 */
	private boolean openSelected(boolean isSilent) {
		FormView doc = getCurrentDoc();

		if (!doc.isSelectable(doc.selNode, doc.selIndex)) {
			return false;
		}

		Resource r = getSelected();

		if (r == null) {
			return false;
		}

		if ((r.flags & 1) == 1) {
			// A folder with flag 2 is the up row from renderList, so going up gets moveState -1
			// and focus can be restored; entering a real folder gets 1.
			if (StringUtil.hasFlag(r.flags, 2)) {
				prepareCommand(-1);
			} else {
				prepareCommand(1);
			}
			openFolderById(r.id);
		} else if ((r.flags & 1) == 0) {
			prepareCommand(53);
			openSelectedItem(isSilent, r.id);
		}

		return true;
	}

	private void openSelectedItem(boolean isSilent, int nodeId) {
		Resource r = findById(nodeId);

		boolean tapped = StringUtil.hasFlag(r.flags, 16);

		// The picker loads the URL itself: in a new page when isSilent (menu command 6), otherwise
		// in the current page. Other modes hand a non-empty URL to openUrl only when
		// Resources.openEnabled is set.
		if (mode == 4) {
			if (isSilent) {
				navigator.loadUrl(r.url, tapped ? 1 : 0,
						5,
						navigator.newPage());
			} else {
				navigator.loadUrl(r.url, tapped ? 1 : 0,
						5,
						navigator.currentPage());
			}
		} else {
			if (r.url != null && r.url.length() > 0) {
				if (Resources.openEnabled) {
					navigator.openUrl(r.url, 1);
				}
			}
		}

		flushView();
		navigator.showBrowser();
	}

	/**
	 * dirty is what flushView later reports to the navigator.
	 */
	private void saveBookmarks() {
		dirty = true;
		persist(bookmarks, nextId);
	}

	/**
	 * When the first write fails, asks the engine to free 122880 bytes and tries once more; the
	 * second result is not checked.
	 */
	public static void persist(Vector l, int id) {
		if (!writeRecords(l, id)) {
			WebClient.engine.freeSpace(122880);
			writeRecords(l, id);
		}
	}

	/**
	 * Record layout: int entry count (placeholder excluded), short nextId, then for each entry its
	 * short id, short parentId, byte flags, UTF name and UTF url. Returns whether
	 * Resources.saveBookmarkData reported success.
	 */
	private static boolean writeRecords(Vector l, int id) {
		boolean success = false;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		int len = l.size();

		try {
			dos.writeInt(len - 1);
			dos.writeShort(id);

			for (int i = 1; i < len; i++) {
				Resource r = (Resource) l.elementAt(i);
				dos.writeShort(r.id);
				dos.writeShort(r.parentId);
				dos.writeByte(r.flags);
				dos.writeUTF(r.name);
				dos.writeUTF(r.url);
			}

			byte[] buffer = bos.toByteArray();
			success = Resources.saveBookmarkData(buffer);
		} catch (Exception e) {
		} finally {
			StringUtil.closeQuietly(dos);
			StringUtil.closeQuietly(bos);
		}
		return success;
	}

	public static void reloadBookmarks() {
		readBookmarks();
	}

	private static void readBookmarks() {
		nextId = readRecords(bookmarks);
	}

	/**
	 * Inverse of writeRecords. When no data is stored it returns 0 and leaves l untouched. l is
	 * cleared only after the header reads. On truncated data the entries read so far stay in l and
	 * the stored id is still returned.
	 */
	private static short readRecords(Vector l) {
		byte[] bytes = Resources.loadBookmarkData();

		if (bytes == null) {
			return 0;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bis);

		int count = 0;
		short id = 0;

		try {
			count = dis.readInt();
			id = dis.readShort();
			l.removeAllElements();
			Resource upRow = new Resource();
			String upDir = " .. ";

			upRow.name = upDir;
			l.addElement(upRow);

			for (int i = 0; i < count; i++) {
				Resource r = new Resource();

				r.id = dis.readShort();
				r.parentId = dis.readShort();
				r.flags = dis.readByte();
				r.name = dis.readUTF();
				r.url = dis.readUTF();
				l.addElement(r);
			}
		} catch (Exception e) {
		} finally {
			StringUtil.closeQuietly((InputStream) dis);
			StringUtil.closeQuietly(bis);
		}

		return id;
	}

	/**
	 * Options menu; each code is a case of runCommandWithData.
	 */
	private void buildMenu() {
		menu = new ListMenu(-120);
		menu.addItem(Strings.get(10), 13);
		menu.addItem(Strings.get(11), 14);
		menu.addItem(Strings.get(12), 15);
		menu.markChecked();
		menu.addItem(Strings.get(9), 11);
		menu.addItem(Strings.get(13), 12);
		menu.addItem(Strings.get(6), 21);
		menu.markChecked();
		menu.addItem(Strings.get(7), 22);
		menu.markChecked();
		menu.addItem(Strings.get(27), 5);
	}

	/**
	 * Collects decoded import text across importString calls until flushImport parses it.
	 */
	private static StringBuffer importBuffer = null;

	/**
	 * Decodes data and appends its text to importBuffer, so several calls build one import. Errors
	 * are swallowed and drop that piece.
	 */
	public static void importString(String data) {
		if (StringUtil.isEmpty(data)) {
			return;
		}

		try {
			byte[] decoded = StringUtil.decode(data.toCharArray());
			InputReader importReader = new InputReader(new ByteArrayInputStream(decoded));
			importReader.limit = Integer.MAX_VALUE;

			if (importBuffer == null) {
				importBuffer = new StringBuffer(256);
			}

			byte[] buf = StringUtil.readFully(importReader,
					-1, 512);
			StringUtil.appendText(buf, 0, buf.length, importBuffer);
		} catch (Exception e) {
		}
	}

	/**
	 * Parses import text into entries after a fresh placeholder. Records are split on '`' and
	 * fields on '|': id, parent id, name, url, and "1" for the 0x10 bit. For example, "3|1|A|u|1"
	 * gives id 3, parent 1 and flags 0x14, while "5||F||" gives a root folder with flags 5.
	 */
	private static short parseEntries(String contents, Vector entries, short defaultId) {
		String[] items = StringUtil.split(contents, "`");

		entries.addElement(new Resource());
		((Resource) entries.lastElement()).name = " .. ";

		for (int i = 0; i < items.length; i++) {
			String entry = items[i];
			String[] toks = StringUtil.split(entry, "|");

			if (toks.length == 0) {
				continue;
			}

			String idStr = null;
			String fidStr = null;
			String name = null;
			String url = null;
			String openDirectly = null;

			// Short records leave the missing trailing fields null instead of failing.
			try {
				idStr = toks[0];
				fidStr = toks[1];
				name = toks[2];
				url = toks[3];
				openDirectly = toks[4];
			} catch (Exception e) {
			}

			try {
				// Records without a numeric id are skipped.
				if (StringUtil.isEmpty(idStr)) {
					continue;
				}

				short id = Short.parseShort(idStr);
				short folderId = StringUtil.isEmpty(fidStr) ? (short) -1
						: Short.parseShort(fidStr);

				// Tracks the largest id or parent id seen, so nextId after import is never below
				// any id in use.
				if (id > defaultId || folderId > defaultId) {
					defaultId = (short) Math.max(id, folderId);
				}

				Resource r = new Resource();
				r.id = id;
				r.parentId = folderId;
				r.name = StringUtil.normalize(name);

				if (StringUtil.notEmpty(url)) {
					r.url = StringUtil.normalize(url);
					r.flags = 4;
				} else {
					r.url = "";
					r.flags = 5;
				}

				if ("1".equals(openDirectly)) {
					r.flags |= 0x10;
				}

				entries.addElement(r);
			} catch (Exception e) {
			}
		}

		return defaultId;
	}

	/**
	 * Builds the default list from two built-in name/address string pairs plus comma-separated
	 * name=url pairs from the "bk" property, read from the app property or, failing that, from the
	 * "/data" resource. Ids are given from currentId upward, and the next unused id is returned.
	 */
	public static final short loadDefaults(Vector entries, short currentId) {
		String[] names = { Strings.get(415), Strings.get(416) };
		String[] addresses = { Strings.get(417), Strings.get(418) };

		try {
			String ext = BrowserScreen.getInstance().midlet
					.getAppProperty("bk");

			if (StringUtil.isEmpty(ext)) {
				try {
					byte[] data = StringUtil.readResource("/data",
							BrowserScreen.getInstance());

					if (data != null) {
						Platform.init();
						ext = Platform.getProperty("bk", data);
					}
				} catch (Exception e) {
				}
			}

			if (StringUtil.notEmpty(ext)) {
				String[] extraEntries = StringUtil.split(ext, ",");
				// Extra pairs go after the built-in ones. A malformed pair leaves its slot null,
				// and the loop below skips it; for example, "A=x,bad" fills one slot and skips the
				// other.
				int offset = names.length;
				names = StringUtil.resize(names,
						names.length + extraEntries.length);
				addresses = StringUtil.resize(addresses, addresses.length
						+ extraEntries.length);

				String split = null;

				for (int i = 0; i < extraEntries.length; i++) {
					split = extraEntries[i];
					String[] toks = StringUtil.split(split, "=");

					if (toks.length != 2 || !StringUtil.notEmpty(toks[0])
							|| !StringUtil.notEmpty(toks[1])) {
						continue;
					}

					names[offset + i] = toks[0];
					addresses[offset + i] = toks[1];
				}
			}
		} catch (Exception e) {
		}

		if (names == null || addresses == null) {
			return 1;
		}

		entries.addElement(new Resource());
		((Resource) entries.lastElement()).name = " .. ";
		short id = currentId;

		for (int i = 0; i < names.length; i++) {
			if (!StringUtil.notEmpty(names[i])
					|| !StringUtil.notEmpty(addresses[i])) {
				continue;
			}

			Resource r = new Resource();
			r.name = StringUtil.normalize(names[i]);
			r.url = StringUtil.normalize(addresses[i]);
			r.flags = 0;
			r.id = id++;
			entries.addElement(r);
		}

		return id;
	}

	/**
	 * Parses everything that importString collected, stores it and replaces the live vector with
	 * the result. It returns true only when there was text to import. importBuffer is cleared
	 * afterwards.
	 */
	public static boolean flushImport() {
		boolean success = false;

		try {
			if (importBuffer != null && importBuffer.length() > 0) {
				success = true;

				String contents = importBuffer.toString();
				Vector items = new Vector();

				nextId = parseEntries(contents, items, (short) 1);
				persist(items, nextId);

				// The old vector is emptied before the static field is pointed at the new one.
				bookmarks.removeAllElements();
				bookmarks = null;
				bookmarks = items;
			}

			importBuffer = null;
		} catch (Throwable e) {
			success = false;
		}

		return success;
	}

	/**
	 * Reads the stored record, not the live vector, and writes it in the import format without
	 * locked entries. Output is split into strings of about 10240 characters, each ending on a
	 * whole record.
	 */
	public static final String[] exportBookmarks() {
		Vector bookmarks = new Vector();
		readRecords(bookmarks);

			StringBuffer buf = new StringBuffer();
			StringBuffer tmp = buf;

			// The header is written only into the first chunk.
			tmp.append("id|父id|名称|url|直连标示`");

			Vector results = new Vector(8);
			int max = bookmarks.size();
			short limit = 10240;

			for (int i = 1; i < max; i++) {
				Resource r = (Resource) bookmarks.elementAt(i);

				if (isLocked(r)) {
					continue;
				}

				tmp.append(r.id);
				tmp.append("|");
				// A root parent is written as an empty field, which parseEntries reads back as -1.
				tmp.append(r.parentId == -1 ? "|" : r.parentId + "|");
				// Pipes in names become a fullwidth bar and pipes in URLs become %7C, so neither
				// can break a field; for example, "a|b" as a URL is written as "a%7Cb".
				tmp.append(r.name.replace('|', '｜'));
				tmp.append("|");
				int prev = 0;
				int pos;

				if (StringUtil.notEmpty(r.url)
						&& (pos = r.url.indexOf('|')) != -1) {
					String url = r.url;

					for (; pos != -1; pos = url
							.indexOf('|', prev)) {
						tmp.append(url.substring(prev, pos))
								.append("%7C");
						prev = pos + 1;
					}

					tmp.append(url.substring(prev));
				} else {
					tmp.append(r.url);
				}
				tmp.append("|");
				tmp.append(StringUtil.hasFlag(r.flags,
						16) ? "1" : "");
				tmp.append("`");

				// Once a chunk passes the limit, it is closed and a new buffer starts.
				if (tmp.length() > limit) {
					results.addElement(buf.toString());
					buf.setLength(0);
					tmp = buf = new StringBuffer();
				}
			}

			if (buf.length() > 0) {
				results.addElement(buf.toString());
			}

			String[] data = new String[results.size()];
			results.copyInto(data);
			results.removeAllElements();

			return data;
	}

	/**
	 * Returns the url of every stored entry, including the placeholder at index 0, or null when
	 * nothing is stored.
	 */
	public static Vector listTitles() {
		Vector dest = new Vector();
		readRecords(dest);

		if (dest.size() <= 0) {
			return null;
		}

		Vector results = new Vector();

		for (int i = 0; i < dest.size(); i++) {
			Resource b = (Resource) dest.elementAt(i);
			results.addElement(b.url);
		}

		return results;
	}

	/**
	 * Opens the picker context menu only in picker mode and only while isCatalog is true.
	 */
	public final void openPickerMenu() {
		if (!isPickerMode()) {
			return;
		}

		BrowserTab page = getCurrentPage();
		FormView doc = getCurrentDoc();

		if (!isCatalog()) {
			return;
		}

		page.openMenu(pickerMenu, doc, -1);
	}

	/**
	 * 寻找兄弟
	 */
	private static Resource findSibling(Resource r, int parentId) {
		if (r == null || r.name == null) {
			return null;
		}

		// A match must share the name and the folder/bookmark kind, and must not have flag 2; r
		// itself can be returned when it is already a child of parentId.
		boolean isSelfCatalog = StringUtil.hasFlag(r.flags, 1);
		Resource[] siblings = findChildren(parentId);

		if (siblings == null || siblings.length <= 0) {
			return null;
		}

		for (int i = 0; i < siblings.length; i++) {
			if (!r.name.equals(siblings[i].name)) {
				continue;
			}

			if (StringUtil.hasFlag(siblings[i].flags, 2)) {
				continue;
			}

			boolean isSiblingCatalog = StringUtil.hasFlag(
					siblings[i].flags, 1);

			if (isSelfCatalog != isSiblingCatalog) {
				continue;
			}

			return siblings[i];
		}

		return null;
	}

	/**
	 * Nearest entry in the given direction with the same parentId. The search stops before index 0
	 * and returns null at either end.
	 */
	public static Resource findNeighbor(Resource r, int direction) {
		int index = bookmarks.indexOf(r);
		int size = bookmarks.size();

		int neigh = index + direction;

		while (neigh > 0 && neigh < size) {
			Resource neighbor = (Resource) bookmarks.elementAt(neigh);
			if (neighbor.parentId != r.parentId) {
				neigh += direction;
				continue;
			}
			return neighbor;
		}

		return null;
	}

	public final boolean isCatalog() {
		FormView doc = getCurrentDoc();
		byte[] tag = FormView.tokenAt(doc.selNode, doc.selIndex);
		// Same test as getSelected: true when the focused token starts with byte 59, the ';' that
		// marks addRow records.
		return !(tag == null || tag[0] != 59);
	}

	/**
	 * Rejects '`' and '|', the record and field separators of the import/export format.
	 */
	private static boolean isValidName(String name) {
		if (StringUtil.isEmpty(name)) {
			return false;
		}

		char invalidChars[] = { '`', '|' };

		for (int i = 0; i < invalidChars.length; i++) {
			if (name.indexOf(String.valueOf(invalidChars[i])) >= 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs at most once, and only for a document at ext:lp:lp_favor or ext:bmk. It renders the
	 * list into that document with a mode-4 manager installed as its handler.
	 */
	public static void openPicker(FormView currentDoc) {
		if (currentDoc == null || !firstLoad) {
			return;
		}

		if (!"ext:lp:lp_favor".equals(currentDoc.url)
				&& !"ext:bmk".equals(currentDoc.url)) {
			return;
		}

		BookmarkManager manager = new BookmarkManager(
				BrowserScreen.getInstance(), null, 4);
		manager.loadBookmarks();
		currentDoc.clear();
		manager.renderList(currentDoc);
		currentDoc.setHandler(manager);
		firstLoad = false;
	}

	static {
		loaded = false;
		firstLoad = true;
	}
}
