/*
 * Builds and paints a popup menu tree with keyboard and touch selection. Each item is an
 * `Object[]` of {`int[]` state, label, tag}, and the state array is {id, x, y, enabled, child
 * index}. `addChild` links a submenu in both directions; the item's state[4] indexes the parent's
 * `children` vector. Only one menu per parent/child pair stays focused, because focusing a menu
 * unfocuses its parent and its direct children. `setBounds` must run before `paint`. Only `paint`
 * sizes the menu, clamps it into the shared bounds and records each visible row's x and y.
 * `itemAt`, `getItemY`, `selectMatching` and `getRight` therefore read the values left by the last
 * paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * ListMenu - Popup menu UI component with optional submenus.
 */
public final class ListMenu {
	
	/**
	 * Passed on to every submenu; the value -125 turns off the "n." number prefix and the width
	 * reserved for it.
	 */
	public int style;
	public ListMenu parent;
	public Vector items;
	/**
	 * Set when the menu is opened and cleared by `reset`; `paint` draws nothing while it is false.
	 */
	public boolean dirty;
	
	private boolean focused;
	/**
	 * -1 means no selection; the next paint selects the first enabled item.
	 */
	public int selectedIndex;
	/**
	 * `firstVisible` and `visibleCount` form the window of rows drawn and hit-tested;
	 * `visibleCount` is only set by `paint`.
	 */
	private int firstVisible;
	private int visibleCount;
	private int originX;
	private int originY;
	private int anchorX;
	private int anchorY;
	private int width;
	private int height;
	private int itemWidth;
	private int itemHeight;
	/**
	 * The widest tag plus 2 pixels; it only grows, even after `clear`.
	 */
	private int tagWidth;
	private int padding;
	private int margin;
	private boolean scrollable;
	private int scrollBarHeight;
	/**
	 * 0 puts the anchor at the top-left corner, 1 top-right, 2 bottom-left, 3 bottom-right.
	 */
	private int alignment;
	
	/**
	 * Arrow arrays are {marker, x, y}; they are created on the first scrollable paint and returned
	 * by `itemAt`, and the marker is what `isUpArrow`/`isDownArrow` test.
	 */
	private int[] upArrow;
	private int[] downArrow;
	
	private Vector children;
	/**
	 * Indexes of the items that are followed by a one-pixel separator line.
	 */
	private Vector checked;
	
    /**
     * {x, y, width, height} shared by every menu; `setBounds` always puts x and y at 0, and until
     * it runs all four values are 0.
     */
    private static int[] bounds = new int[4];	
	/**
	 * Global switch to larger margin, padding and arrow height, applied in `paint`.
	 */
	public static boolean compact = false;

	public ListMenu() {
		this.style = -1;
		this.parent = null;
		this.items = new Vector();
		this.dirty = false;
		this.focused = false;
		this.selectedIndex = -1;
		this.firstVisible = 0;
		this.visibleCount = 0;
		this.originX = 0;
		this.originY = 0;
		this.anchorX = 0;
		this.anchorY = 0;
		this.tagWidth = 0;
		this.padding = 4;
		this.margin = 3;
		this.upArrow = null;
		this.downArrow = null;
		this.scrollable = false;
		this.scrollBarHeight = 10;
		this.alignment = 0;
	}

	public ListMenu(int style) {
		this.parent = null;
		this.items = new Vector();
		this.dirty = false;
		this.focused = false;
		this.selectedIndex = -1;
		this.firstVisible = 0;
		this.visibleCount = 0;
		this.originX = 0;
		this.originY = 0;
		this.anchorX = 0;
		this.anchorY = 0;
		this.tagWidth = 0;
		this.padding = 4;
		this.margin = 3;
		this.upArrow = null;
		this.downArrow = null;
		this.scrollable = false;
		this.scrollBarHeight = 10;
		this.alignment = 0;
		this.style = style;
	}
	
	public final Object addItem(final String label, final int id) {
		return this.appendItem(label, id);
	}
	
	/**
	 * Returns the live entry, so callers can pass it to `setActive` and the other static helpers;
	 * `paint` draws a non-null entry[2] as a tag box.
	 */
	public final Object appendItem(final String label, final int id) {
		// item state: { id, x, y, enabled, child index }
		final int[] state = { id, 0, 0, 1, -1 };
		final Object[] entry = { state, label, null };
		this.items.addElement(entry);
		return entry;
	}
	
	/**
	 * Records the index of the last item added, so it must follow the `appendItem` that the
	 * separator should sit under.
	 */
	public final void markChecked() {
		if (this.checked == null) {
			this.checked = new Vector();
		}
		this.checked.addElement(new Integer(this.items.size() - 1));
	}
	
	/**
	 * Appends the item, then creates a submenu with the same style that is linked to that new last
	 * item.
	 */
	public final ListMenu addChild(final String label, final int id) {
		this.appendItem(label, id);
		final ListMenu listMenu = new ListMenu(this.style);
		listMenu.addToParent(this.items.size() - 1, this);
		return listMenu;
	}

	/**
	 * An index outside the parent's items leaves the child unlinked. Otherwise state[4] takes the
	 * child's future position in `children`, which is the size before the add.
	 */
	private void addToParent(final int index, final ListMenu menu) {
		if (index >= 0 && index <= menu.items.size() - 1) {
			if (menu.children == null) {
				menu.children = new Vector();
			}
			((int[]) ((Object[]) menu.items.elementAt(index))[0])[4] = menu.children.size();
			this.parent = menu;
			menu.children.addElement(this);
		}
	}
	
	/**
	 * Removes items, submenu links and separators, but leaves the selection, scroll window and tag
	 * width as they are.
	 */
	public final void clear() {
		this.items.removeAllElements();
		if (this.children != null) {
			this.children.removeAllElements();
		}
		if (this.checked != null) {
			this.checked.removeAllElements();
		}
	}
	
	/**
	 * Returns null when the item has no submenu or its child index no longer fits `children`; an
	 * index outside `items` makes `elementAt` throw.
	 */
	public final ListMenu getChild(final int index) {
		final int[] state = (int[]) ((Object[]) this.items.elementAt(index))[0];
		ListMenu listMenu;
		if (this.children != null && state[4] >= 0 && this.children.size() > state[4]) {
			listMenu = (ListMenu) this.children.elementAt(state[4]);
		} else {
			listMenu = null;
		}
		return listMenu;
	}

	public final int firstChecked() {
		int index = -1;
		if (this.checked != null && this.checked.size() > 0) {
			index = ((Integer) this.checked.firstElement()).intValue();
		}
		return index;
	}

	/**
	 * Index of the last item in the first group, the one closed by the first markChecked
	 * separator; -1 without separators. A type-4 menu opens a panel for items up to here and runs
	 * the action for the items after it.
	 */
	public final int itemCount() {
		return this.firstChecked();
	}

	/**
	 * Walks up the `parent` links and returns the topmost menu, or this menu when it has no
	 * parent.
	 */
	public final ListMenu getRoot() {
		ListMenu listMenu;
		ListMenu parent;
		for (listMenu = this, parent = this; parent.parent != null; parent = listMenu) {
			listMenu = parent.parent;
		}
		return parent;
	}

	public final boolean hasParent() {
		return this.parent != null;
	}

	/**
	 * Opening also focuses this menu, which unfocuses its parent and direct children.
	 */
	private void markDirty() {
		this.dirty = true;
		this.setFocused(true);
	}
	
	/**
	 * Alignment 0: the menu's top-left corner goes to the anchor before the paint clamps it into
	 * bounds.
	 */
	public final void openAt(final int anchor_x, final int anchor_y) {
		this.markDirty();
		this.setAnchor(anchor_x, anchor_y, 0);
	}

	/**
	 * Alignment 2 at x = 1: the menu's bottom edge sits at `bottom`, and the menu grows upward.
	 */
	public final void openAtPoint(final int bottom) {
		this.markDirty();
		this.setAnchor(1, bottom, 2);
	}

	/**
	 * Closes this menu and, recursively, every descendant, and resets the selection and scroll
	 * window before asking the screen to repaint.
	 */
	public final void reset() {
		this.dirty = false;
		this.focused = false;
		this.selectedIndex = -1;
		this.firstVisible = 0;
		this.resetChildren();
		BrowserScreen.getInstance().requestRepaint(112);
	}

	public final void resetChildren() {
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); ++i) {
				((ListMenu) this.children.elementAt(i)).reset();
			}
		}
	}

	/**
	 * Run on a touch in this menu before it takes focus: closes the submenus opened from it, so
	 * only the touched level stays highlighted. The selection is kept, so the scroll arrows still
	 * step from it.
	 */
	public final void clearHighlight() {
		this.resetChildren();
	}

	/**
	 * Matches on id and on the x and y recorded by the last paint, and only among enabled items.
	 * When nothing matches, the selection stays as it was.
	 */
	public final void selectMatching(final Object o) {
		final Object[] target = (Object[]) o;
		if (target != null && target.length > 0) {
			final int[] key = (int[]) target[0];
			if (key != null && key.length > 0) {
				for (int i = 0; i < this.items.size(); ++i) {
					final int[] state = (int[]) ((Object[]) this.items.elementAt(i))[0];
					if (state[0] == key[0] && state[1] == key[1] && state[2] == key[2] && state[3] > 0) {
						this.selectedIndex = i;
						break;
					}
				}
			}
		}
	}

	private void setAnchor(final int anchor_x, final int anchor_y, final int alignment) {
		this.anchorX = anchor_x;
		this.anchorY = anchor_y;
		this.alignment = alignment;
	}

	/**
	 * Valid only after a paint, because `originX` and `width` are computed there.
	 */
	public final int getRight() {
		return this.originX + this.width;
	}
	
	/**
	 * Only the direct parent and direct children are unfocused; passing false changes this menu
	 * alone.
	 */
	public final void setFocused(final boolean focused) {
		this.focused = focused;
		if (this.focused) {
			if (this.parent != null) {
				this.parent.setFocused(false);
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.size(); ++i) {
					((ListMenu) this.children.elementAt(i)).setFocused(false);
				}
			}
		}
	}

	/**
	 * A focused or childless menu returns itself. Otherwise the first dirty result from a child's
	 * subtree wins, and this menu is the fallback. A dirty but unfocused leaf child is returned as
	 * itself, because its own call has no children to search.
	 */
	public final ListMenu findFocused() {
		ListMenu listMenu;
		if (this.focused || this.children == null) {
			listMenu = this;
		} else {
			int i = 0;
			while (true) {
				listMenu = this;
				if (i >= this.children.size()) {
					break;
				}
				final ListMenu found = ((ListMenu) this.children.elementAt(i)).findFocused();
				if (found != null && found.dirty) {
					listMenu = found;
					break;
				}
				++i;
			}
		}
		return listMenu;
	}

	/**
	 * Out-of-range values wrap around. With 10 items and `visibleCount` 4, -1 selects 9 and sets
	 * `firstVisible` to 6, so the last row sits at the bottom of the window; 10 selects 0 and
	 * scrolls to the top.
	 */
	public final void setSelection(final int selectedIndex) {
		if (selectedIndex == this.selectedIndex) {
			return;
		}
		if (selectedIndex < 0) {
			this.selectedIndex = this.items.size() - 1;
			this.firstVisible = this.selectedIndex - this.visibleCount + 1;
		} else if (selectedIndex > this.items.size() - 1) {
			this.selectedIndex = 0;
			this.firstVisible = 0;
		} else {
			this.selectedIndex = selectedIndex;
		}
	}

	/**
	 * Repeats the move until the item is enabled; the `hasActiveItem` guard keeps the loop from
	 * running forever when no item is enabled.
	 */
	public final void selectUp() {
		if (!this.hasActiveItem()) {
			this.selectedIndex = -1;
		} else {
			do {
				this.moveSelection(true);
			} while (!isActive(this.getSelectedItem()));
		}
	}

	public final void selectDown() {
		if (!this.hasActiveItem()) {
			this.selectedIndex = -1;
		} else {
			do {
				this.moveSelection(false);
			} while (!isActive(this.getSelectedItem()));
		}
	}
	
	/**
	 * At the top visible row with hidden rows above, the window scrolls with the selection;
	 * otherwise the move goes through `setSelection`, which wraps at the ends.
	 */
	private void moveSelection(final boolean up) {
		if (up) {
			if (this.selectedIndex == this.firstVisible && this.firstVisible > 0) {
				--this.firstVisible;
				--this.selectedIndex;
			} else {
				this.setSelection(this.selectedIndex - 1);
			}
		} else if (this.selectedIndex - this.firstVisible == this.visibleCount - 1 && this.firstVisible + this.visibleCount < this.items.size()) {
			++this.firstVisible;
			++this.selectedIndex;
		} else {
			this.setSelection(this.selectedIndex + 1);
		}
	}
	
	private boolean hasActiveItem() {
		for (int i = 0; i < this.items.size(); ++i) {
			if (((int[]) ((Object[]) this.items.elementAt(i))[0])[3] > 0) {
				return true;
			}
		}
		return false;
	}

	public final Object getSelectedItem() {
		Object item;
		if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
			item = this.items.elementAt(this.selectedIndex);
		} else {
			item = null;
		}
		return item;
	}

	public final Object getItem(final int index) {
		Object item;
		if (index >= 0 && index < this.items.size()) {
			item = this.items.elementAt(index);
		} else {
			item = null;
		}
		return item;
	}

	/**
	 * The y the last paint gave the item (0 for an index out of range).
	 */
	public final int getItemY(final int index) {
		int y;
		if (index >= 0 && index < this.items.size()) {
			y = ((int[]) ((Object[]) this.items.elementAt(index))[0])[2];
		} else {
			y = 0;
		}
		return y;
	}

	/**
	 * Strict comparisons, so a point exactly on the edge is outside.
	 */
	public final boolean contains(final int x, final int y) {
		return x > this.originX && x < this.originX + this.width && y > this.originY && y < this.originY + this.height;
	}
	
	/**
	 * The arrows are tested first, and only when the menu scrolls. The result is an arrow `int[]`,
	 * an entry `Object[]` from the visible window, or null. Positions come from the last paint.
	 */
	public final Object itemAt(final int x, final int y) {
		Object result = null;
		if (this.scrollable) {
			if (x > this.upArrow[1] && x < this.upArrow[1] + this.itemWidth && y > this.upArrow[2] && y < this.upArrow[2] + this.scrollBarHeight) {
				result = this.upArrow;
			} else if (x > this.downArrow[1] && x < this.downArrow[1] + this.itemWidth && y > this.downArrow[2] && y < this.downArrow[2] + this.scrollBarHeight) {
				result = this.downArrow;
			}
		}
		if (result == null) {
			for (int i = this.firstVisible; i < this.firstVisible + this.visibleCount; ++i) {
				final Object[] entry = (Object[]) this.items.elementAt(i);
				final int[] state = (int[]) entry[0];
				if (x > state[1] && x < state[1] + this.itemWidth && y > state[2] && y < state[2] + this.itemHeight) {
					result = entry;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Each paint recomputes the size, the scroll state and the clamped origin, then draws the
	 * frame, the rows and the separators. It records hit positions, then paints the children on
	 * top.
	 */
	public final void paint(final Graphics2 graphics2) {
		if (!this.dirty) {
			return;
		}
		final Font font = graphics2.getFont();
		if (compact) {
			this.margin = 6;
			this.padding = 6;
			this.scrollBarHeight = 20;
		}
		final int fontHeight = StringUtil.fontHeight(font);
		for (int i = 0; i < this.items.size(); ++i) {
			final Object[] entry = (Object[]) this.items.elementAt(i);
			if (entry.length > 2 && entry[2] != null) {
				this.tagWidth = Math.max(this.tagWidth, StringUtil.stringWidth(fontHeight, (String) entry[2]) + 2);
			}
		}
		for (int j = 0; j < this.items.size(); ++j) {
			final Object[] entry = (Object[]) this.items.elementAt(j);
			// Row width is label width + 2×padding + tag width + 8, plus 16 for a submenu arrow
			// and the width of "8." when numbered. For example, a 40-pixel label with padding 4
			// and no tag gives 56, or 72 with a submenu.
			int rowWidth = StringUtil.stringWidth(fontHeight, (String) entry[1]) + (this.padding << 1) + this.tagWidth + 8;
			final int[] state = (int[]) entry[0];
			if (state[4] >= 0) {
				rowWidth += 16;
			}
			// Makes the first enabled item the default selection when none is set.
			if (this.selectedIndex == -1 && state[3] > 0) {
				this.selectedIndex = j;
			}
			if (this.style != -125) {
				rowWidth += StringUtil.stringWidth(fontHeight, "8.");
			}
			this.itemWidth = Math.max(this.itemWidth, rowWidth);
		}
		if (this.itemWidth > bounds[2]) {
			this.itemWidth = bounds[2];
		}
		this.itemHeight = StringUtil.lineHeight(fontHeight) + 2 * this.margin;
		this.width = this.itemWidth;
		this.height = this.itemHeight * this.items.size();
		if (this.checked != null) {
			// Each separator adds one pixel of height, matching the extra `rowY` step in the row
			// loop.
			this.height += this.checked.size();
		}
		if (this.height > bounds[3]) {
			this.scrollable = true;
			// Fits whole rows between the two arrow bars. With a bounds height of 200, item height
			// 20 and bar height 10: (200 − 20) / 20 = 9 rows, so the height is 9 × 20 + 20 = 200.
			this.visibleCount = (bounds[3] - 2 * this.scrollBarHeight) / this.itemHeight;
			this.height = this.itemHeight * this.visibleCount + 2 * this.scrollBarHeight;
		} else {
			this.scrollable = false;
			this.visibleCount = this.items.size();
		}
		switch (this.alignment) {
		case 0:
			this.originX = this.anchorX;
			this.originY = this.anchorY;
			break;
		case 1:
			this.originX = this.anchorX - this.width;
			this.originY = this.anchorY;
			break;
		case 2:
			this.originX = this.anchorX;
			this.originY = this.anchorY - this.height;
			break;
		case 3:
			this.originX = this.anchorX - this.width;
			this.originY = this.anchorY - this.height;
			break;
		}
		// Clamps the origin into the bounds. The width was already capped at the bounds width, so
		// the right-edge clamp cannot push the menu left of 0.
		if (this.originX < bounds[0]) {
			this.originX = bounds[0];
		}
		if (this.originX > bounds[0] + bounds[2] - this.width) {
			this.originX = bounds[0] + bounds[2] - this.width;
		}
		if (this.originY < bounds[1]) {
			this.originY = bounds[1];
		}
		if (this.originY > bounds[1] + bounds[3] - this.height) {
			this.originY = bounds[1] + bounds[3] - this.height;
		}
		final int fontHeight2 = StringUtil.fontHeight(graphics2.getFont());
		graphics2.resetClip();
		graphics2.setClip(this.originX, this.originY, this.width, this.height);
		final int[] colors = Resources.colors;
		int fillColor;
		// Each colour used here has a focused and an unfocused variant from `Resources.colors`.
		if (this.focused) {
			fillColor = colors[26];
		} else {
			fillColor = colors[30];
		}
		graphics2.setColor(fillColor);
		graphics2.fillRect(this.originX + 1, this.originY + 1, this.width - 2, this.height - 2);
		int borderColor;
		if (this.focused) {
			borderColor = colors[27];
		} else {
			borderColor = colors[37];
		}
		graphics2.setColor(borderColor);
		graphics2.drawRect(this.originX + 1, this.originY + 1, this.width - 3, this.height - 3);
		int frameColor;
		if (this.focused) {
			frameColor = colors[28];
		} else {
			frameColor = colors[38];
		}
		graphics2.setColor(frameColor);
		graphics2.drawRoundRect(this.originX, this.originY, this.width, this.height, 0);
		int rowY = this.originY;
		if (this.scrollable) {
			if (this.upArrow == null) {
				this.upArrow = new int[] { -65530, 0, 0 };
			}
			if (this.downArrow == null) {
				this.downArrow = new int[] { -65531, 0, 0 };
			}
			int arrowColor;
			if (this.focused) {
				arrowColor = colors[33];
			} else {
				arrowColor = colors[34];
			}
			graphics2.setColor(arrowColor);
			graphics2.drawIcon(this.originX + (this.width - 10) / 2, rowY + 2 + (this.scrollBarHeight - 10) / 2, 10, 10, 16);
			// Stores the up arrow's hit position for `itemAt`; its hit height is `scrollBarHeight`
			// and its hit width is `itemWidth`.
			this.upArrow[1] = this.originX;
			this.upArrow[2] = rowY;
			rowY += this.scrollBarHeight;
		}
		// rowY is the running y. It starts below the up arrow, grows by itemHeight per item, and
		// grows one more pixel after a checked item.
		for (int k = this.firstVisible; k < this.firstVisible + this.visibleCount; ++k) {
			final Object[] entry = (Object[]) this.items.elementAt(k);
			final int[] state = (int[]) entry[0];
			// The row's x and y stored here are what `itemAt`, `getItemY` and `selectMatching`
			// read later.
			state[1] = this.originX;
			state[2] = rowY;
			final boolean selected = this.selectedIndex == k;
			if (selected) {
				graphics2.save();
				graphics2.fillGradient(this.originX + this.padding / 2, rowY + 2, this.itemWidth - this.padding, this.itemHeight - 4, new int[] { colors[29], colors[53], colors[54], colors[55], colors[56] }, 5);
				graphics2.restore();
			}
			int enabledColor;
			if (this.focused) {
				enabledColor = colors[33];
			} else {
				enabledColor = colors[34];
			}
			int textColor = enabledColor;
			// Disabled text gets its own colour, and a selected row overrides both the disabled
			// and the normal colour.
			if (state[3] == 0) {
				if (this.focused) {
					textColor = colors[31];
				} else {
					textColor = colors[39];
				}
			}
			if (selected) {
				if (this.focused) {
					textColor = colors[32];
				} else {
					textColor = colors[52];
				}
			}
			graphics2.setColor(textColor);
			// The text space shrinks by 8 for the submenu arrow and by the tag width, so the label
			// is cut with "..." before it reaches them.
			int textWidth = this.itemWidth - 2 * this.padding;
			if (state[4] >= 0) {
				textWidth -= 8;
			}
			if (entry.length > 2 && entry[2] != null) {
				textWidth -= this.tagWidth;
			}
			String label = (String) entry[1];
			if (this.style != -125) {
				// Numbers come from the absolute index, so scrolled rows keep their numbers; for
				// example, the fifth item is always "5.".
				label = StringUtil.concat(String.valueOf(k + 1), ".", label);
			}
			graphics2.drawStringEllipsis(label, this.originX + this.padding, rowY, textWidth, this.itemHeight, 1, 2, "...", false, 0);
			if (state[4] >= 0) {
				graphics2.drawIcon(this.originX + this.itemWidth - this.padding - 8, rowY + this.itemHeight / 2 - 4, 8, 8, 8);
			}
			if (entry.length > 2 && entry[2] != null) {
				final int[] tagColors = new int[3];
				int textSlot;
				int tagTextColor;
				// The tag box takes the disabled, selected or normal colour set, in that order of
				// priority.
				if (state[3] == 0) {
					tagColors[0] = colors[49];
					tagColors[1] = colors[50];
					textSlot = 2;
					tagTextColor = colors[51];
				} else if (selected) {
					tagColors[0] = colors[46];
					tagColors[1] = colors[47];
					textSlot = 2;
					tagTextColor = colors[48];
				} else {
					tagColors[0] = colors[43];
					tagColors[1] = colors[44];
					textSlot = 2;
					tagTextColor = colors[45];
				}
				tagColors[textSlot] = tagTextColor;
				final int tagWidth = this.tagWidth;
				final int tagHeight = StringUtil.lineHeight(fontHeight2);
				final int tagX = this.originX + this.itemWidth - this.padding - tagWidth;
				final int y = rowY + this.margin;
				final String tag = (String) entry[2];
				graphics2.setColor(tagColors[0]);
				graphics2.fillRect(tagX + 1, y + 1, tagWidth - 2, tagHeight - 2);
				graphics2.drawRoundRect(tagX, y, tagWidth, tagHeight, 0);
				graphics2.setColor(tagColors[1]);
				graphics2.drawLine(tagX + 1, y + 1, tagX + tagWidth - 2, y + 1);
				graphics2.setColor(tagColors[2]);
				graphics2.drawString(tag, tagX + (tagWidth - StringUtil.stringWidth(fontHeight2, tag)) / 2, rowY + this.margin);
			}
			rowY += this.itemHeight;
			boolean hasSeparator = false;
			if (this.checked != null && this.checked.size() > 0) {
				// Draws a separator after row k only when k was recorded by `markChecked`.
				for (int l = 0; l < this.checked.size(); ++l) {
					if (((Integer) this.checked.elementAt(l)).intValue() == k) {
						hasSeparator = true;
						break;
					}
				}
			}
			if (hasSeparator) {
				int lineColor;
				if (this.focused) {
					lineColor = colors[31];
				} else {
					lineColor = colors[39];
				}
				graphics2.setColor(lineColor);
				graphics2.drawLine(this.originX + 2, rowY, this.originX + this.itemWidth - 4, rowY);
				++rowY;
			}
		}
		if (this.scrollable) {
			int arrowColor;
			if (this.focused) {
				arrowColor = colors[33];
			} else {
				arrowColor = colors[34];
			}
			graphics2.setColor(arrowColor);
			graphics2.drawIcon(this.originX + (this.width - 10) / 2, rowY - 2 + (this.scrollBarHeight - 10) / 2, 10, 10, 32);
			// Stores the down arrow's hit position, just below the last visible row and separator.
			this.downArrow[1] = this.originX;
			this.downArrow[2] = rowY;
		}
		BrowserScreen.getInstance().paintOverlay(graphics2, this.originX, this.originY, this.width + 1, this.height + 1);
		graphics2.flush();
		// Submenus paint after their parent so they appear on top; a child that is not dirty
		// returns at once.
		if (this.children != null) {
			for (int index = 0; index < this.children.size(); ++index) {
				((ListMenu) this.children.elementAt(index)).paint(graphics2);
			}
		}
	}
    
    /**
     * Must run before menus are painted; it sets the area that caps the menu width, triggers
     * scrolling and clamps the position.
     */
    public static void setBounds(final int width, final int height) {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = width;
        bounds[3] = height;
    }
    
    /**
     * Anything that is not an item entry with a state of at least five ints is ignored.
     */
    public static void setActive(final Object o, final boolean active) {
        if (o instanceof Object[]) {
            final Object[] entry = (Object[]) o;
            if (entry != null && entry.length > 1) {
                final int[] array = (int[]) entry[0];
                if (array != null && array.length > 4) {
                    array[3] = (active ? 1 : 0);
                }
            }
        }
    }
    
    /**
     * False for null, for arrow arrays and for malformed entries, which lets
     * `selectUp`/`selectDown` step past them.
     */
    public static boolean isActive(final Object o) {
        if (o instanceof Object[]) {
            final Object[] entry = (Object[]) o;
            if (entry != null && entry.length > 1) {
                final int[] array = (int[]) entry[0];
                if (array != null && array.length > 4) {
                    return array[3] > 0;
                }
            }
        }
        return false;
    }
    
    public static boolean hasSubMenu(final Object o) {
        if (o instanceof Object[]) {
            final Object[] entry = (Object[]) o;
            if (entry != null && entry.length > 1) {
                final int[] array = (int[]) entry[0];
                if (array != null && array.length > 4) {
                    return array[4] >= 0;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the id given to `appendItem`, or -1 for an arrow or another non-entry object.
     */
    public static int getIndex(final Object element) {
        if (element instanceof Object[]) {
            final Object[] entry = (Object[]) element;
            if (entry != null && entry.length > 1) {
                final int[] array = (int[]) entry[0];
                if (array != null && array.length > 4) {
                    return array[0];
                }
            }
        }
        return -1;
    }
    
    /**
     * Recognizes the up-arrow array that `itemAt` returns, so callers can tell a scroll touch from
     * an item touch.
     */
    public static boolean isUpArrow(final Object element) {
        if (element instanceof int[]) {
            final int[] array = (int[]) element;
            if (array != null && array.length > 0) {
                return array[0] == -65530;
            }
        }
        return false;
    }
    
    public static boolean isDownArrow(final Object element) {
        if (element instanceof int[]) {
            final int[] array = (int[]) element;
            if (array != null && array.length > 0) {
                return array[0] == -65531;
            }
        }
        return false;
    }
}
