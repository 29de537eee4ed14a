/*
 * Runs the editing popup that sits over the address bar as a single shared object. It keeps the
 * layout rectangles and the selection state, and it drives the shared TextEditor by pushing
 * completion text into it through setComposing. initialize must run first: it picks the mode,
 * builds the option row for mode 1, loads the suggestion data, computes the box, field and list
 * rectangles and opens the editor; close tears all of this down again. paint draws the box and the
 * list, and on the first paint after initialize its finally block computes the mode 0 matches.
 * Edited text arrives through setText or filterSuggestions, and the key and pointer handlers move
 * a flat selection index over the list, each move rewriting the editor's completion.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SuggestBox -- Popup box shown over the address bar while text is being edited.
 *
 * Operates in two modes:
 *   mode 0 : URL entry, offering completions built from prefix/suffix tables,
 *            typed hosts, open pages, bookmarks and history.
 *   mode 1 : Entry with a row of selectable options above the edit field and a
 *            list of matching suggestions below it.
 */
public final class SuggestBox {

    // ==================== Singleton ====================
    private BrowserScreen screen;
    /**
     * Created lazily by getInstance and reused across every open, so state left by one session
     * carries into the next unless close or initialize resets it.
     */
    private static SuggestBox instance = null;

    // ==================== State ====================
    private TextEditor editor = null;
    /**
     * Gates paint and handlePointer. It is set only when initialize shows the popup (animate true)
     * and is cleared by close.
     */
    private boolean active = false;
    /**
     * Records the animate flag given to initialize; only the popup path sets up layout and data.
     */
    private boolean opened = false;
    /**
     * 0 selects the URL completion groups and 1 selects the option row with plain suggestions;
     * close also reads it to decide which data to release.
     */
    private byte mode = 0;

    // Shared layout
    private short[] bounds;             // Full popup box
    /**
     * All rectangles are {x, y, width, height}. The edit field sits inside bounds and is pushed
     * down by the option row height in mode 1.
     */
    private short[] textBounds;         // Edit field
    /**
     * Its height starts at 0 and is set by each paintList from the number of visible rows, so
     * pointer hit tests on the list use the height from the latest paint.
     */
    private short[] listBounds;         // Suggestion list below the edit field
    /**
     * Stays -1 until initialize copies the browser's default font id.
     */
    private int fontId = -1;
    /**
     * updateMatches copies text here, and suffix rows are painted as this prefix followed by the
     * suffix.
     */
    private String prefix = null;       // Text the current matches were computed for
    /**
     * In mode 0, applyCompletion sets this to the editor text plus the composed completion, so it
     * can be longer than what was typed.
     */
    public String text = null;          // Current edit text
    /**
     * setText compares the new length against this to tell typing from deleting; initialize sets
     * it to "" because setText reads its length.
     */
    private String lastText = null;
    /**
     * Set by paintList to the font height + 2 and reused by pointer hit testing and
     * paintSuggestions.
     */
    private int rowHeight;

    // List state
    private boolean needsRedraw = false;
    /**
     * False when there are more rows than fit; rows then shrink by 4 pixels to leave room for the
     * scroll bar.
     */
    private boolean fitsAll = true;
    /**
     * updateMatches only works while this is 1 or 2, where 2 also clears the selection and scroll,
     * and it resets the value to 0 afterwards.
     */
    private byte pendingState = 0;
    /**
     * In loadEntries order: prefixes (type 1), suffixes (2), {url, source type} pairs of all URLs
     * (3), URLs with '.' at index 3 (4) and typed hosts (5). first and end bound the matching run,
     * and first -1 means no match.
     */
    private Vector groups = null;       // Entries of {strings, short[]{first, end, type}}
    /**
     * Flat index over all list rows across the groups; -1 means no row is selected and input stays
     * in the edit field.
     */
    private short selected = -1;
    /**
     * Flat index of the first row drawn.
     */
    private short scrollTop = 0;
    /**
     * Sum of the matching runs of all groups in mode 0, or the size of suggestions in mode 1.
     */
    private short itemCount = 0;
    /**
     * Stays -1 until paintList has measured the space; moveSelection skips scrolling while it is
     * -1.
     */
    private byte visibleRows = -1;

    // Option row (mode 1)
    private Vector menuItems;           // Entries of {label, value, icon, int[] hit box}
    /**
     * Starts from the options' selected index on open and is handed back to deselect on close.
     */
    private int menuIndex = 0;          // Currently selected option index
    /**
     * Set in initialize for mode 1 and hit-tested by handleMenuTap.
     */
    private int[] menuBounds = new int[4];
    /**
     * Starts as the full Resources.allSuggestions vector and is replaced by a filtered vector in
     * filterSuggestions.
     */
    private Vector suggestions;         // Suggestions matching the current text
    /**
     * Taken from the option selected at open, or 16 when there are no options. It sizes the option
     * row and decides whether the icon or the label is centred vertically.
     */
    private int iconHeight;             // Height of the selected option's icon

    // Touch drag tracking
    private int touchY = 0;

    // ==================== Constructor & factory ====================
    private SuggestBox() {
        // The screen reference is fixed for the lifetime of the single instance.
        screen = BrowserScreen.getInstance();
    }

    public static SuggestBox getInstance() {
        // Not synchronized; the instance is created on the first call only.
        if (instance == null) {
            instance = new SuggestBox();
        }
        return instance;
    }

    // ==================== Open / Initialize / Close ====================

    /**
     * Opens the popup in mode 1 pre-filled with the given text.
     */
    public final void open(boolean animate, String initialText) {
        // Null or empty initial text becomes "", so the editor always receives a string.
        text = StringUtil.notEmpty(initialText) ? initialText : "";
        // initialize in mode 1 does not overwrite text, so the editor opens with the value set
        // here.
        initialize(animate, (byte) 1);
        // Narrows the suggestions that initialize has just loaded in full; filterSuggestions
        // returns without change while Resources is not ready.
        filterSuggestions(initialText);
    }

    /**
     * Starts editing in the given mode.
     *   animate=true  -> shows the popup with its layout and suggestion data
     *   animate=false -> only starts the editor without the popup
     */
    public final void initialize(boolean animate, byte suggestMode) {
        // With animate false only the editor is opened; no layout is computed and active keeps its
        // previous value.
        opened = animate;
        mode = suggestMode;

        // The input type is 2 for URL entry and 3 for mode 1, and it is passed both to editor.type
        // and to editor.open.
        byte inputType = 2;
        if (mode == 0) {
            // Mode 0 starts from the browser screen's pending URL, or from "" when there is none.
            text = StringUtil.isEmpty(BrowserScreen.pendingUrl) ? "" : BrowserScreen.pendingUrl;
        } else {
            inputType = 3;
        }

        // Exceptions in the setup are printed and swallowed, so initialize never throws to its
        // caller.
        try {
            editor = TextEditor.getInstance();
            editor.type = inputType;

            if (opened) {
                active = true;
                // Empty prefix and lastText make the first setText treat any non-empty text as
                // growth and offer a completion.
                prefix = "";
                lastText = "";
                fontId = BrowserScreen.defaultFont;

                // ---- Build the option row ----
                if (mode == 1) {
                    // A fresh vector on each open; close empties it and drops it.
                    menuItems = new Vector();
                    if (screen.getOptions().entries != null && screen.getOptions().entries.size() != 0) {
                        int entryCount = screen.getOptions().entries.size();
                        // Every copied entry starts with this same zero-filled box. paint gives
                        // each entry its own box, so option taps hit nothing until the row has
                        // been drawn once.
                        int[] scratchArr = new int[4];
                        int selIdx = screen.getOptions().getSelectedIndex();
                        // An options list with no selection (-1) falls back to the first option.
                        menuIndex = selIdx == -1 ? 0 : selIdx;

                        for (int i = 0; i < entryCount; i++) {
                            Object[] origEntry = (Object[]) screen.getOptions().entries.elementAt(i);
                            String primary = (String) origEntry[0];
                            String secondary = (String) origEntry[1];
                            Image icon = (Image) origEntry[2];
                            // Only the selected option's icon height is recorded; the option row
                            // height below is derived from it.
                            if (i == menuIndex) iconHeight = icon.getHeight();
                            Object[] newEntry = new Object[] { primary, secondary, icon, scratchArr };
                            menuItems.addElement(newEntry);
                        }
                    } else {
                        // With no options the row still gets a height based on a 16-pixel icon.
                        iconHeight = 16;
                    }
                }

                // ---- Load suggestion data ----
                if (Resources.ready) {
                    // Without ready resources no data is loaded and itemCount stays 0, so
                    // paintList draws nothing.
                    if (mode == 0) {
                        loadEntries();
                    } else if (mode == 1) {
                        // Mode 1 starts with every suggestion by referencing the shared vector
                        // until filterSuggestions builds a new one.
                        itemCount = (short) Resources.allSuggestions.size();
                        suggestions = Resources.allSuggestions;
                    }
                }

                // ---- Compute popup geometry ----
                int fontHeight = StringUtil.fontHeight(fontId);
                // Worked example with a 14-pixel font: rowH and editHeight are 18, bounds becomes
                // {0, 0, screen width, 43}, and the edit field sits at y = 43 - 7 - 18 = 18, inset
                // 4 pixels on each side.
                short rowH = (short)(fontHeight + 4);
                short editHeight = (short)(fontHeight + 4);
                bounds = new short[] { 0, 0,
                    (short) BrowserScreen.getInstance().getWidth(),
                    (short)(editHeight + rowH + 7) };
                textBounds = new short[] { (short)(bounds[0] + 4),
                    (short)(bounds[3] - 7 - rowH),
                    (short)(BrowserScreen.getInstance().getWidth() - 8), rowH };

                if (mode == 1) {
                    // The option row is as tall as the larger of the icon and the small font, plus
                    // 8. With a 16-pixel icon and a 12-pixel font that is 24, so the box grows
                    // from 43 to 67 and the field moves from y 18 to 44.
                    int menuExtra = Math.max(iconHeight, StringUtil.fontHeight(0)) + 8;
                    bounds[3] = (short)(bounds[3] + menuExtra);
                    // The option row starts right below the title strip, at editHeight, and spans
                    // the full box width.
                    menuBounds = new int[] { bounds[0], bounds[1] + editHeight,
                        bounds[2], menuExtra };
                    textBounds[1] = (short)(textBounds[1] + menuExtra + 2);
                    // The editor is told about the same extra height through hintOffset.
                    editor.hintOffset = menuExtra;
                }

                // The list starts one pixel inside the field on the left and overlaps the field's
                // bottom pixel. Its height stays 0 until paintList sets it.
                listBounds = new short[] { (short)(textBounds[0] + 1),
                    (short)(textBounds[1] + textBounds[3] - 1),
                    (short)(textBounds[2] - 2), 0 };

                // Set up the editor with the computed bounds and text
                editor.setBounds(textBounds[0], textBounds[1],
                    textBounds[2], textBounds[3]);
                // Apart from the bounds set just before, the second argument (1 here, 0 in the
                // no-popup branch) is the only difference between the two ways the editor is
                // opened.
                editor.open(inputType, (byte) 1, text, 1024, 4);

                needsRedraw = true;
                // needsRedraw (set above) makes the next paint's finally block compute the matches
                // and force an immediate repaint.
                screen.requestRepaint(2359418);
            } else {
                editor.open(inputType, (byte) 0, text, 1024, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Closes the suggest popup, resets state, and frees resources. */
    public final void close() {
        BrowserScreen.focusSide = 0;
        opened = false;
        active = false;
        // The editor is closed first, then the rectangles are dropped. paint and handlePointer
        // check active, which is false from here on, so they no longer read the nulled arrays.
        editor.close();
        listBounds = null;
        textBounds = null;
        bounds = null;
        text = null;
        prefix = null;
        lastText = null;

        // Data is released only when Resources.ready, matching initialize, which only loads it in
        // that case; the mode decides whether the groups or the option row data are dropped.
        if (Resources.ready) {
            if (mode == 0) {
                groups.removeAllElements();
                groups = null;
            } else {
                menuItems.removeAllElements();
                menuItems = null;
                suggestions = null;
                // Hands the option index back to the screen's options before menuIndex is set to
                // -1.
                screen.getOptions().deselect(menuIndex);
                menuIndex = -1;
            }
        }
        // Selection and scroll return to their starting values, and visibleRows is -1 again until
        // the next paintList measures the rows.
        selected = -1;
        scrollTop = 0;
        itemCount = 0;
        visibleRows = -1;
        pendingState = 0;
        // Drops the cached translucent strip, so the next paint rebuilds it for the current screen
        // width.
        screen.icons[6] = null;
        // Runs last, after this class has dropped its references to the loaded data.
        Resources.reset();
    }

    // ==================== Paint ====================

    /**
     * Draws the popup box, the option row in mode 1 and the suggestion list.
     * When animate is set, the area below the box is covered with a dimming layer.
     */
    public final void paint(Graphics2 gfx, boolean animate) {
        // The return comes before the try, so the finally block with the deferred match
        // computation does not run either.
        if (!active) {
            return;
        }
        try {
            // The caller's translation is saved and cleared so the popup draws in screen
            // coordinates; it is restored only at the end of the try block.
            int originX = gfx.transX;
            int originY = gfx.transY;
            gfx.setTranslate(0, 0);
            gfx.setFont(fontId);
            gfx.setLineStyle(Graphics2.LINE_SOLID);
            gfx.pushClip();
            // The clip reaches 20 pixels below the box height.
            gfx.setClip(bounds[0], bounds[1], bounds[2], bounds[3] + 20);
            gfx.fillGradient(Resources.colors, bounds[0], bounds[1], bounds[2], bounds[3], 152, 10);
            int fontHeight = StringUtil.fontHeight(fontId);
            int titleId;
            // Mode 0 draws two top lines and title string 36; mode 1 draws the option row instead
            // and uses title 39.
            if (mode == 0) {
                for (int i = 0; Resources.colors != null && i < 2; i++) {
                    gfx.setColor(Resources.colors[i + 162]);
                    gfx.drawLine(bounds[0], bounds[1] + i, bounds[0] + bounds[2] - 1, bounds[1] + i);
                }
                gfx.setColor(Resources.colors[185]);
                titleId = 36;
            } else {
                // Option row: the selected option shows icon and label, the others only their icon
                int textWidth = 0;
                // Running horizontal offset from the edit field's left edge; each option advances
                // it.
                int x = 1;
                for (int idx = 0; idx < menuItems.size(); idx++) {
                    Object[] entry = (Object[]) menuItems.elementAt(idx);
                    String label = (String) entry[0];
                    Image icon = (Image) entry[2];
                    // Every paint creates a new hit box per option and stores it back into
                    // menuItems below, so handleMenuTap tests the boxes from the last paint.
                    int[] hitBox = new int[4];
                    // With menuExtra 24, an option is 20 pixels tall and starts 3 pixels below the
                    // row top; its icon box is 16 pixels tall and starts 2 pixels lower.
                    int itemHeight = menuBounds[3] - 4;
                    int itemTop = menuBounds[1] + 2 + 1;
                    int iconBoxHeight = itemHeight - 4;
                    int iconTop = itemTop + 2;
                    // Only the selected option gets a framed box with icon and label. textWidth is
                    // 0 for the options before it and holds the label width afterwards, which
                    // pushes the later icons right.
                    if (idx == menuIndex) {
                        textWidth = StringUtil.stringWidth(0, label);
                        int boxWidth = icon.getWidth() + 5 + textWidth;
                        int iconX = textBounds[0] + x + 3;
                        int boxX = textBounds[0] + x;
                        // The selected option is drawn in the first colour pair when the editor is
                        // not focused and no list row is selected; this is how key handling shows
                        // focus on the option row.
                        if (!editor.focused && selected == -1) {
                            gfx.setColor(Resources.colors[434]);
                            gfx.fillRect(boxX, itemTop, boxWidth + 6, itemHeight - 1);
                            gfx.setColor(Resources.colors[435]);
                        } else {
                            gfx.setColor(Resources.colors[436]);
                            gfx.fillRect(boxX, itemTop, boxWidth + 6, itemHeight - 1);
                            gfx.setColor(Resources.colors[437]);
                        }
                        gfx.drawRect(boxX, itemTop, boxWidth + 6, itemHeight - 1);
                        int smallFontHeight = StringUtil.fontHeight(0);
                        int textY;
                        // The shorter of icon and text is centred. The shift binds weaker than the
                        // minus, so the offset is (itemHeight - smallFontHeight) / 2; for example,
                        // (20 - 12) >> 1 = 4.
                        if (iconHeight >= smallFontHeight) {
                            gfx.drawImage(icon, iconX, iconTop, 20);
                            textY = itemTop + (itemHeight - smallFontHeight >> 1);
                        } else {
                            gfx.drawImage(icon, iconX, itemTop + (itemHeight - iconHeight >> 1), 20);
                            textY = itemTop + 2;
                        }
                        // The selected option takes icon width + 19 (8 spacing, 6 box padding, 5
                        // between icon and label); its label width reaches later icons through
                        // textWidth.
                        x += icon.getWidth() + 8 + 6 + 5;
                        int textX = iconX + icon.getWidth() + 5;
                        gfx.setFont(0);
                        if (!editor.focused && selected == -1) {
                            gfx.setColor(Resources.colors[438]);
                        } else {
                            gfx.setColor(Resources.colors[439]);
                        }
                        gfx.drawString(label, textX, textY);
                        gfx.setFont(fontId);
                        // The hit box is stored as left, top, right and bottom corners, not as
                        // width and height; handleMenuTap converts them back.
                        hitBox[0] = boxX;
                        hitBox[1] = itemTop;
                        hitBox[2] = boxX + boxWidth + 3;
                        hitBox[3] = itemTop + itemHeight;
                    } else {
                        gfx.drawImage(icon, textBounds[0] + x + textWidth, iconTop, 20);
                        hitBox[0] = textBounds[0] + x + textWidth + 1;
                        hitBox[1] = iconTop;
                        hitBox[2] = textBounds[0] + x + textWidth + 1 + icon.getWidth();
                        hitBox[3] = iconTop + iconBoxHeight;
                        x += icon.getWidth() + 8;
                    }
                    // Each entry is replaced with a new array carrying the fresh hit box; the
                    // label, value and icon are kept.
                    Object[] updated = { entry[0], entry[1], entry[2], hitBox };
                    menuItems.setElementAt(updated, idx);
                }
                gfx.setColor(Resources.colors[440]);
                // Two separator lines close the title strip, and a third is drawn under the option
                // row.
                gfx.drawLine(0, fontHeight + 4 - 1, bounds[2], fontHeight + 4 - 1);
                gfx.setColor(Resources.colors[441]);
                gfx.drawLine(0, fontHeight + 4, bounds[2], fontHeight + 4);
                gfx.setColor(Resources.colors[442]);
                gfx.drawLine(0, menuBounds[1] + menuBounds[3], menuBounds[2], menuBounds[1] + menuBounds[3]);
                if (Resources.hasEffects()) {
                    BrowserScreen.getInstance().drawTinted(gfx, menuBounds[0], menuBounds[1] - 2, menuBounds[2],
                            menuBounds[3] + 3, BrowserScreen.highlightColors[3]);
                }
                gfx.setColor(Resources.colors[3]);
                // The title fill stops above the separator line at fontHeight + 3.
                gfx.fillRect(0, 0, bounds[2], fontHeight + 3);
                gfx.setColor(Resources.colors[185]);
                titleId = 39;
            }
            // The title is drawn 15 pixels right of the field's left edge, within one font line at
            // the top of the box.
            gfx.drawString(Strings.get(titleId), textBounds[0] + 15, bounds[1] + 2, textBounds[2],
                    bounds[1] + 2 + fontHeight, 1, 2);
            // Three border lines at the bottom of the box; the last one lies on the box's bottom
            // pixel.
            for (int i = 0; Resources.colors != null && i < 3; i++) {
                gfx.setColor(Resources.colors[i + 164]);
                gfx.drawLine(bounds[0], bounds[1] + bounds[3] - 3 + i, bounds[0] + bounds[2] - 1,
                        bounds[1] + bounds[3] - 3 + i);
            }
            BrowserScreen.getInstance().paintOverlay(gfx, bounds[0], bounds[1], bounds[2], bounds[3]);
            gfx.popClip();
            // The backdrop covers the area from the box bottom down to the screen's contentBottom.
            if (animate) {
                int top = bounds[1] + bounds[3];
                int width = BrowserScreen.getInstance().getWidth();
                int height = BrowserScreen.getInstance().contentBottom - (bounds[1] + bounds[3]);
                int backdropColor = Resources.colors[151];
                if (Platform.supportsAlpha()) {
                    // Any failure while building or drawing the translucent strip just leaves the
                    // area undimmed.
                    try {
                        // Translucent strip, tiled over the area below the box
                        if (screen.icons[6] == null) {
                            // Built once and cached in screen.icons[6]: a 5-pixel strip filled
                            // with the backdrop colour and given alpha through
                            // StringUtil.withAlpha, then tiled down the area.
                            Image image = Image.createImage(width, 5);
                            Graphics graphics = image.getGraphics();
                            graphics.setColor(backdropColor);
                            graphics.fillRect(0, 0, width, 5);
                            screen.icons[6] = StringUtil.withAlpha(166, image);
                        }
                        gfx.pushClip();
                        gfx.setClip(0, top, width, height);
                        // Strips are drawn from top through top + height in steps of the strip
                        // height; the clip cuts off the last strip.
                        for (int rowY = top; rowY <= top + height; rowY += screen.icons[6].getHeight()) {
                            gfx.drawImage(screen.icons[6], 0, rowY, 20);
                        }
                        gfx.popClip();
                    } catch (Throwable e) {}
                } else {
                    // Without alpha support, the area is filled solid with the same colour.
                    gfx.pushClip();
                    gfx.setClip(0, top, width, height);
                    gfx.setColor(backdropColor);
                    gfx.fillRect(0, top, width, height);
                    gfx.popClip();
                }
            }
            // The list is drawn after the backdrop, so the backdrop never covers it.
            paintList(gfx);
            gfx.setTranslate(originX, originY);
        } catch (Throwable e) {
            return;
        } finally {
            // Runs once after initialize sets needsRedraw. It computes the mode 0 matches for the
            // starting text, clears the selection and forces an immediate repaint so the list
            // appears with measured sizes.
            if (Resources.ready && needsRedraw) {
                pendingState = 1;
                if (mode == 0) {
                    updateMatches();
                }
                // Overrides the row 0 that updateMatches picks, so the popup opens with nothing
                // selected.
                selected = -1;
                needsRedraw = false;
                screen.repaintNow();
            }
        }
    }

    /** Draws the suggestion list below the edit field. */
    private void paintList(Graphics2 gfx) {
        // Nothing, not even the list background, is drawn while there are no rows.
        if (itemCount > 0) {
            rowHeight = StringUtil.fontHeight(fontId) + 2;
            int space;
            int margin;
            if (Stats.isActive()) {
                // While Stats is active, the space runs to the full screen height minus 4 with a
                // 184-pixel margin; otherwise it runs to contentBottom with a 6-pixel margin.
                space = BrowserScreen.getInstance().getHeight() - listBounds[1] - 4;
                margin = 184;
            } else {
                space = BrowserScreen.getInstance().contentBottom - listBounds[1];
                margin = 6;
            }
            // Example: contentBottom 300, list top 61, margin 6 and rowHeight 16 give (239 - 6) /
            // 16 = 14 rows; with 5 items the list is then 5 * 16 + 4 = 84 pixels tall.
            visibleRows = (byte) ((space - margin) / rowHeight);
            listBounds[3] = (short) (Math.min(itemCount, visibleRows) * rowHeight + 4);
            fitsAll = itemCount <= visibleRows;
            gfx.pushClip();
            gfx.setClip(listBounds[0], listBounds[1], listBounds[2], listBounds[3]);
            gfx.setColor(Resources.colors[176]);
            gfx.fillRect(listBounds[0], listBounds[1] + 1, listBounds[2], listBounds[3] - 2);
            gfx.drawLine(listBounds[0] + 1, listBounds[1] + listBounds[3] - 1, listBounds[0] + listBounds[2] - 2,
                    listBounds[1] + listBounds[3] - 1);
            if (mode == 0) {
                int index = 0;
                int x = listBounds[0] + 2;
                int width = listBounds[2] - 4;
                int y = listBounds[1] + 2;
                // Leaves 4 pixels on the right for the scroll bar.
                if (!fitsAll) {
                    width -= 4;
                }
                // Groups are walked in order, and index counts flat rows so that it lines up with
                // selected and scrollTop.
                for (int group = 0; group < groups.size(); group++) {
                    short[] range = (short[]) ((Object[]) groups.elementAt(group))[1];
                    String[] list = null;
                    String[][] pairs = null;
                    if (range[2] != 3 && range[2] != 4) {
                        list = (String[]) ((Object[]) groups.elementAt(group))[0];
                    } else {
                        pairs = (String[][]) ((Object[]) groups.elementAt(group))[0];
                    }
                    // A group contributes rows only if its range holds a real run; a first of -1
                    // or an empty run counts as 0.
                    int count = range[0] != -1 && range[1] > range[0] ? range[1] - range[0] : 0;
                    if (count > 0) {
                        // A group that ends at or before scrollTop is skipped whole by adding its
                        // count.
                        if (index + count > scrollTop) {
                            for (int k = range[0]; k < range[1]; k++) {
                                // Rows of a partly scrolled group advance index without being
                                // drawn until scrollTop is reached; rows past the visible area are
                                // cut off by the list clip.
                                if (index >= scrollTop) {
                                    gfx.setColor(Resources.colors[174]);
                                    if (selected == index) {
                                        gfx.fillGradient(Resources.colors, x, y + 1, width, rowHeight - 2, 177, 7);
                                        gfx.setColor(Resources.colors[176]);
                                        gfx.drawLine(x + 1, y, x + width - 2, y);
                                        gfx.setColor(Resources.colors[176]);
                                        gfx.drawLine(x + 1, y + rowHeight - 1, x + width - 2, y + rowHeight - 1);
                                        gfx.setColor(Resources.colors[175]);
                                    }
                                    String value = list == null ? pairs[k][0] : list[k];
                                    // Suffix entries are shown appended to the typed text
                                    String label = range[2] == 2
                                            ? new StringBuffer().append(prefix).append(value).toString() : value;
                                    gfx.pushClip();
                                    // Icons appear on pair rows whose source type is not "8"
                                    // (history, per loadEntries) and on every row of the fifth
                                    // group (typed hosts). Such rows keep 14 pixels free for the
                                    // icon instead of 2.
                                    boolean hasIcon = pairs != null && !pairs[k][1].equals("8") || group == 4;
                                    gfx.setClip(x, listBounds[1], width - (hasIcon ? 14 : 2), listBounds[3]);
                                    gfx.drawString(label, x + 2, y + 2);
                                    if (hasIcon) {
                                        gfx.setClip(x, listBounds[1], width - 2, listBounds[3]);
                                        Image icon = Strings.getImage(
                                                group != 4 && (pairs == null || pairs[k][1].equals("7")) ? 55 : 56);
                                        // Centres a 12-pixel icon vertically in the row.
                                        int iconY = y + (rowHeight - 12 >> 1);
                                        gfx.drawThemedImage(icon, BrowserScreen.getInstance().getTheme(),
                                                x + width - 14, iconY, 20);
                                    }
                                    gfx.popClip();
                                    y += rowHeight;
                                }
                                // index advances for every row in the run, whether it is drawn or
                                // skipped.
                                index++;
                            }
                        } else {
                            index += count;
                        }
                    }
                }
            } else if (mode == 1) {
                paintSuggestions(gfx);
            }
            if (!fitsAll) {
                // The scroll bar sits at the list's right edge, with a negative scrollTop clamped
                // to 0.
                ScrollBar.draw(gfx, listBounds[0] + listBounds[2] - 4, listBounds[1] + 3, 4, listBounds[3] - 6,
                        itemCount, visibleRows, scrollTop < 0 ? 0 : (int) scrollTop, Resources.colors[57], 0);
            }
            BrowserScreen.getInstance().paintOverlay(gfx, listBounds[0], listBounds[1] + 1, listBounds[2],
                    listBounds[3] - 1);
            gfx.popClip();
        }
    }

    /** Draws the visible rows of the suggestion list in mode 1. */
    private void paintSuggestions(Graphics2 gfx) {
        int x = listBounds[0] + 2;
        int width = listBounds[2] - 4;
        if (!fitsAll) {
            width -= 4;
        }
        // The number of rows is visibleRows, cut at the end of the list; for example, 20 items, 14
        // rows and scrollTop 10 give 10 rows.
        int rows = scrollTop + visibleRows > itemCount ? itemCount - scrollTop : (int) visibleRows;
        for (int row = 0; row < rows; row++) {
            gfx.setColor(Resources.colors[174]);
            if (selected == row + scrollTop) {
                int rowY = listBounds[1] + rowHeight * row + 2;
                gfx.setColor(Resources.colors[174]);
                gfx.fillGradient(Resources.colors, x, rowY + 1, width, rowHeight - 2, 177, 7);
                gfx.setColor(Resources.colors[176]);
                gfx.drawLine(x + 1, rowY, x + width - 2, rowY);
                gfx.setColor(Resources.colors[176]);
                gfx.drawLine(x + 1, rowY + rowHeight - 1, x + width - 2, rowY + rowHeight - 1);
                gfx.setColor(Resources.colors[175]);
            }
            // Row text comes straight from suggestions at the flat index.
            gfx.drawString((String) suggestions.elementAt(row + scrollTop), x + 2, listBounds[1] + rowHeight * row + 2);
            // Every suggestion row carries image 56, centred by its own height.
            Image icon = Strings.getImage(56);
            int iconY = listBounds[1] + 2 + (rowHeight - icon.getHeight() >> 1) + rowHeight * row;
            gfx.drawThemedImage(icon, BrowserScreen.getInstance().getTheme(), x + width - 14, iconY, 20);
        }
    }

    // ==================== Pointer & Keyboard Handling ====================

    /**
     * Handles pointer events (0 = press, 1 = drag). Returns false when the event
     * belongs to the edit field or the box is inactive.
     */
    public final boolean handlePointer(int x, int y, int eventType) {
        if (!active) {
            return false;
        }
        // Events inside the edit field return false and are left to the editor.
        if (StringUtil.contains(x, y, textBounds[0], textBounds[1], textBounds[2], textBounds[3])) {
            return false;
        }
        if (mode == 1) {
            if (eventType == 0 || eventType == 1) {
                // Press and drag both reselect the option under the pointer, and the list below is
                // still checked afterwards.
                handleMenuTap(x, y);
            }
        }
        // The list hit test uses the height from the last paintList; before any paint that height
        // is 0.
        if (itemCount > 0 && StringUtil.contains(x, y, listBounds[0], listBounds[1], listBounds[2], listBounds[3])) {
            switch (eventType) {
                case 0: {
                    touchY = y;
                    int row = -1;
                    int rowY = listBounds[1] + 2;
                    // Rows are tested top down, starting two pixels below the list top; a press in
                    // the padding leaves row -1 and changes nothing.
                    for (int i = 0; i < visibleRows; i++) {
                        if (StringUtil.contains(x, y, listBounds[0], rowY, listBounds[2], rowHeight)) {
                            row = i;
                            break;
                        }
                        rowY += rowHeight;
                    }
                    if (row != -1) {
                        // The screen row plus the scroll offset gives the flat index.
                        selected = (short) (scrollTop + row);
                        if (mode == 0) {
                            // Mode 0 turns the chosen row into the editor's completion; mode 1
                            // does the same through commitSelection.
                            refreshCompletion();
                            break;
                        }
                        if (mode == 1) {
                            commitSelection();
                        }
                    }
                    break;
                }
                case 1:
                    // Dragging scrolls only when there are more items than visible rows.
                    if (itemCount > visibleRows) {
                        boolean down = y - touchY > 0;
                        // Each drag step of at least 6 pixels scrolls one row, down when the
                        // pointer moves down. touchY is then reset, so a long drag keeps
                        // scrolling.
                        if (Math.abs(y - touchY) >= 6) {
                            if (down && scrollTop + visibleRows < itemCount) {
                                scrollTop++;
                            }
                            if (!down && scrollTop > 0) {
                                scrollTop--;
                            }
                            // Keep the selection inside the visible rows
                            if (selected < scrollTop) {
                                // Pulls the selection to the top or bottom visible row and
                                // recomposes the completion for it.
                                selected = scrollTop;
                                if (mode == 0) {
                                    refreshCompletion();
                                } else if (mode == 1) {
                                    commitSelection();
                                }
                            } else if (selected >= scrollTop + visibleRows) {
                                selected = (short) (scrollTop + visibleRows - 1);
                                if (mode == 0) {
                                    refreshCompletion();
                                } else if (mode == 1) {
                                    commitSelection();
                                }
                            }
                            touchY = y;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Any event inside the list requests a repaint.
            BrowserScreen.getInstance().requestRepaint(2359296);
        }
        // Events outside both the field and the list still count as handled.
        return true;
    }

    /** Shows the selected suggestion as completion in the editor (mode 1). */
    private void commitSelection() {
        // The completion is the rest of the suggestion after the typed length; for example, typed
        // "ca" with the suggestion "cats" composes "ts".
        String s = ((String) suggestions.elementAt(selected)).substring(editor.getText().length());
        // Returns focus from the option row to the field and list.
        editor.focused = true;
        editor.setComposing(s);
    }

    /**
     * Selects the option under the given point. Returns the index hit
     * (the option count when none), or -1 when outside the option row.
     */
    private short handleMenuTap(int x, int y) {
        // A point outside the option row returns -1 and leaves focus and selection untouched.
        if (StringUtil.contains(x, y, menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3])) {
            // Any tap in the row, even between icons, clears the list selection and moves focus to
            // the option row through editor.focused = false.
            selected = -1;
            short idx = 0;
            while (idx < menuItems.size()) {
                int[] hitBox = (int[]) ((Object[]) menuItems.elementAt(idx))[3];
                // Hit boxes are stored as corners, so their width and height are recomputed here.
                if (StringUtil.contains(x, y, hitBox[0], hitBox[1], hitBox[2] - hitBox[0], hitBox[3] - hitBox[1])) {
                    break;
                }
                idx++;
            }
            editor.focused = false;
            // A miss leaves idx at menuItems.size(), which keeps menuIndex; a repaint is requested
            // only when the index really changes.
            if (menuIndex != idx && idx != menuItems.size()) {
                menuIndex = idx;
                BrowserScreen.getInstance().requestRepaint(2359296);
            }
            return idx;
        }
        return -1;
    }

    /** Handles keys: 1/6 move through the list, 2/5 move through the options in mode 1. */
    public final void handleKey(int keyCode) {
        // Mode 0 reacts only to key 6 (down) and key 1 (up); other keys fall through without a
        // repaint.
        if (mode == 0) {
            if (keyCode == 6) {
                moveSelection(false);
                return;
            }
            if (keyCode == 1) {
                moveSelection(true);
                return;
            }
        } else if (mode == 1) {
            switch (keyCode) {
                case 1:
                    // editor.focused true means the field and list have focus. With a row
                    // selected, key 1 moves up, and reaching -1 clears the completion instead of
                    // reading a row.
                    if (editor.focused) {
                        if (itemCount != 0 && selected != -1) {
                            moveSelection(true);
                            if (selected >= 0) {
                                String s = ((String) suggestions.elementAt(selected)).substring(editor.getText().length());
                                editor.setComposing(s);
                                break;
                            }
                            editor.setComposing("");
                            break;
                        }
                        // From the field with nothing selected, key 1 hands focus to the option
                        // row.
                        editor.focused = false;
                        editor.setComposing("");
                        selected = -1;
                        break;
                    }
                    // Enter the list from the bottom
                    editor.focused = true;
                    // From the option row, key 1 enters the list at its last row, scrolled so that
                    // row is at the bottom; for example, 20 items and 14 rows give scrollTop 6.
                    // With no items, selected becomes 0 but nothing is composed.
                    selected = (short) (itemCount > 0 ? itemCount - 1 : 0);
                    scrollTop = (short) (itemCount > 0 && itemCount > visibleRows ? itemCount - visibleRows : 0);
                    if (suggestions.size() > 0) {
                        String s = ((String) suggestions.elementAt(selected)).substring(editor.getText().length());
                        editor.setComposing(s);
                    }
                    break;
                case 2:
                    // Key 2 moves to the previous option, wrapping from the first to the last;
                    // while the field has focus it only clears the selection.
                    if (editor.focused) {
                        selected = -1;
                        break;
                    }
                    menuIndex = (menuIndex == 0 ? menuItems.size() : menuIndex) - 1;
                    BrowserScreen.getInstance().requestRepaint(2359296);
                    break;
                case 5:
                    if (editor.focused) {
                        selected = -1;
                        break;
                    }
                    // Key 5 moves to the next option, wrapping from the last to the first.
                    menuIndex = menuIndex == menuItems.size() - 1 ? 0 : menuIndex + 1;
                    BrowserScreen.getInstance().requestRepaint(2359296);
                    break;
                case 6:
                    if (editor.focused) {
                        // Down steps through the list, going from -1 to row 0. At the last row, or
                        // with no items, focus passes to the option row and the completion is
                        // cleared.
                        if (itemCount != 0 && selected != itemCount - 1) {
                            moveSelection(false);
                            String s = ((String) suggestions.elementAt(selected)).substring(editor.getText().length());
                            editor.setComposing(s);
                            break;
                        }
                        editor.focused = false;
                        selected = -1;
                        scrollTop = 0;
                        editor.setComposing("");
                        break;
                    }
                    // From the option row, key 6 returns focus to the field and restores its text
                    // through editor.restoreText.
                    editor.focused = true;
                    selected = -1;
                    scrollTop = 0;
                    editor.restoreText();
                    break;
                default:
                    break;
            }
            // In mode 1 every key repaints, including unhandled ones.
            BrowserScreen.getInstance().requestRepaint(2359296);
        }
    }

    /**
     * Moves the selection up or down through the suggestions, wrapping around
     * and keeping it scrolled into view.
     */
    private void moveSelection(boolean direction) {
        // true moves up (index - 1) and false moves down. Up from 0 gives -1; from -1 it wraps to
        // the last row through -2, and down from the last row goes to -1. With 3 items, down steps
        // through -1, 0, 1, 2, -1.
        if (direction) {
            if (selected == -1 && itemCount == 0) {
                // With no rows and no selection it only sets pendingState to 1 instead of moving.
                pendingState = 1;
            } else {
                selected--;
                if (selected == -2) {
                    selected = (short) (itemCount - 1);
                }
            }
        } else if (selected == -1 && itemCount == 0) {
            pendingState = 1;
        } else {
            selected++;
            if (selected == itemCount) {
                selected = -1;
            }
        }
        if (visibleRows != -1 && selected != -1) {
            // Scrolls down just enough to show the selection on the bottom row; for example,
            // visibleRows 5, selected 7 and scrollTop 0 give scrollTop 3.
            if (selected - scrollTop > visibleRows - 1) {
                scrollTop = (short) (selected - (visibleRows - 1));
            }
            // Moving above the first visible row makes the selection the first row.
            if (selected < scrollTop) {
                scrollTop = selected;
            }
        } else if (selected == -1) {
            scrollTop = 0;
        }
        // Mode 0 recomposes the completion here; mode 1 callers do this themselves.
        if (mode == 0) {
            refreshCompletion();
        }
        BrowserScreen.getInstance().requestRepaint(2359296);
    }

    // ==================== Data Loading & Filtering ====================

    /** Keeps the suggestions that match the given text (mode 1). */
    public final void filterSuggestions(String filterPrefix) {
        if (!Resources.ready) {
            return;
        }
        // A new vector is built, so Resources.allSuggestions, which suggestions may still
        // reference, is left unchanged.
        suggestions = new Vector();
        for (int i = 0; i < Resources.allSuggestions.size(); i++) {
            String entry = (String) Resources.allSuggestions.elementAt(i);
            if (StringUtil.matchesPrefix(entry, filterPrefix)) {
                suggestions.addElement(entry);
            }
        }
        // Filtering always resets selection and scroll and requests a repaint.
        selected = -1;
        scrollTop = 0;
        itemCount = (short) suggestions.size();
        screen.requestRepaint(2359418);
    }

    /** Takes over edited text and updates the matches and the completion. */
    public final void setText(String query) {
        // lastText is set by initialize and nulled by close, so setText needs an open popup.
        int previousLength = lastText.length();
        lastText = query;
        text = query;
        if (Resources.ready) {
            // Forces updateMatches to recompute for the new text; the old completion is cleared
            // first.
            pendingState = 1;
            editor.setComposing("");
            // updateMatches selects row 0 when anything matches, so applyCompletion below
            // completes with the first match.
            updateMatches();
            // Only complete while the text grows, so deleting is not undone
            if (text.length() > previousLength) {
                // Example: going from "e" to "ex" with the first match "example.com" composes
                // "ample.com" and sets text to "example.com".
                applyCompletion(query);
            }
            // Without a composed completion the selection is dropped, so deleting text leaves no
            // row highlighted.
            if (editor.composing == null || editor.composing.length() == 0) {
                selected = -1;
            }
        }
        screen.requestRepaint(2359296);
    }

    // ==================== Suggestion Selection & Completion ====================

    /** Completes the typed text with the selected suggestion (mode 0). */
    private void applyCompletion(String s) {
        // The flat index is mapped to a group by subtracting each group's match count in order;
        // for example, with counts 3 and 2, selected 4 leaves 1 after the first group, so the
        // second group's entry at first + 1 is used.
        if (selected != -1 && selected < itemCount) {
            int remaining = selected;
            Object[] match = null;
            for (int i = 0; groups != null && i < groups.size(); i++) {
                short[] range = (short[]) ((Object[]) groups.elementAt(i))[1];
                int count = range[0] != -1 && range[1] > range[0] ? range[1] - range[0] : 0;
                if (count > 0) {
                    if (remaining <= count - 1) {
                        if (range[2] != 3 && range[2] != 4) {
                            String[] list = (String[]) ((Object[]) groups.elementAt(i))[0];
                            // match holds the value and {source type, group type}; only the group
                            // type, at index 1, is read below.
                            match = new Object[]{list[range[0] + remaining], new int[]{range[2], range[2]}};
                            break;
                        }
                        String[][] pairs = (String[][]) ((Object[]) groups.elementAt(i))[0];
                        match = new Object[]{pairs[range[0] + remaining][0],
                                new int[]{Integer.parseInt(pairs[range[0] + remaining][1]), range[2]}};
                        break;
                    }
                    remaining -= count;
                }
            }
            String value = (String) match[0];
            int type = ((int[]) match[1])[1];
            // Entries of type 4 carry a four character lead before the typed text
            int start = s.length() + (type == 4 ? 4 : 0);
            String completion = type == 2 ? value : value.substring(start, value.length());
            editor.setComposing(completion);
            // text now includes the completion, while the editor's own text does not.
            text = new StringBuffer().append(editor.getText()).append(completion).toString();
            screen.requestRepaint(262144);
            return;
        }
        // Without a valid selection the completion is cleared.
        editor.setComposing("");
    }

    /** Updates the completion for the editor's current text. */
    private void refreshCompletion() {
        // Uses the editor's text, not this.text, which may already include an earlier completion.
        applyCompletion(editor.getText());
    }

    /**
     * Loads the given address. Unless in private mode the host is remembered
     * as typed. inputType 0 uses the current tab, 1 a new one.
     */
    public final void navigate(String url, int inputType) {
        // Surrounding whitespace is trimmed, and blank input loads nothing.
        String trimmed = url.trim();
        if (StringUtil.isEmpty(trimmed)) {
            return;
        }
        if (!BrowserScreen.isPrivateMode()) {
            String host = trimmed;
            if (!StringUtil.isEmpty(trimmed)) {
                if (host.startsWith("http://")) {
                    host = host.substring(7);
                }
                if (host.startsWith("https://")) {
                    host = host.substring(8);
                }
                if (StringUtil.notEmpty(host)) {
                    BrowserScreen.rememberUrl(host, Resources.typedHosts);
                }
            }
        }
        BrowserTab target = null;
        // An inputType other than 0 or 1 leaves target null for loadUrl.
        if (inputType == 0) {
            target = screen.currentPage();
        } else if (inputType == 1) {
            target = screen.newPage();
        }
        int flags = 0;
        // URLs accepted by StringUtil.isSpecialUrl are loaded with flag 1.
        if (trimmed != null && StringUtil.isSpecialUrl(trimmed)) {
            flags = 1;
        }
        screen.loadUrl(trimmed, flags, -1, target);
    }

    /**
     * Builds {url, type} pairs for the ranges at start, start + 2, ... of the given list.
     */
    private static String[][] buildPairs(Vector vector, int[][] ranges, int start) {
        // One row per URL, filled only from the ranges visited; rows outside them stay null. Even
        // range slots index urls and odd slots index wwwUrls, so start 0 or 1 picks one list. For
        // example, a range {2, 4, 7} fills rows 2 and 3 with type "7".
        String[][] pairs = new String[vector.size()][2];
        for (int i = start; i < ranges.length; i += 2) {
            // Ranges that collectUrls never set stay {0, 0} and are skipped.
            if (ranges[i][0] != ranges[i][1]) {
                for (int k = ranges[i][0]; k < ranges[i][1]; k++) {
                    pairs[k][0] = (String) vector.elementAt(k);
                    pairs[k][1] = String.valueOf(ranges[i][2]);
                }
            }
        }
        return pairs;
    }

    /** Recomputes the matching range of every group for the current text (mode 0). */
    private void updateMatches() {
        // Does nothing unless a recompute has been requested.
        if (pendingState == 1 || pendingState == 2) {
            prefix = this.text;
            int length = this.text.length();
            for (int i = 0; i < groups.size(); i++) {
                Object[] entry = (Object[]) groups.elementAt(i);
                // Acts on types 1 to 5, the ones loadEntries creates.
                switch (((short[]) entry[1])[2]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        String typed = this.text;
                        short[] range = (short[]) entry[1];
                        short type = range[2];
                        String[] list = null;
                        String[][] pairs = null;
                        int count;
                        if (type != 3 && type != 4) {
                            list = (String[]) entry[0];
                            count = list.length;
                        } else {
                            pairs = (String[][]) entry[0];
                            count = pairs.length;
                        }
                        // Prefixes (type 1) are searched only for a single typed character; with
                        // two or more they fall to the branch below and match nothing. Types 3 and
                        // 4 are always searched.
                        if (type != 2 && type != 5 && (type != 1 || length < 2)) {
                            // Sorted lists: find the run of entries starting with the typed text
                            int offset = type == 4 ? 4 : 0;
                            int first = -1;
                            int end = -1;
                            for (int k = 0; k < count; k++) {
                                String value = list == null ? pairs[k][0] : list[k];
                                if (first == -1 && value.length() - offset >= length && length != 0
                                        && value.startsWith(typed, offset)
                                        && (type != 4 || length < offset && !value.startsWith(typed))) {
                                    first = k;
                                }
                                // The run ends at the first non-matching entry after its start, so
                                // only one contiguous run is found; loadEntries sorts the URL
                                // groups, with group 4 sorted from the same offset.
                                if (first != -1 && (value.length() - offset < length || !value.startsWith(typed, offset))) {
                                    end = k;
                                    break;
                                }
                            }
                            // A run that reaches the end of the list ends at count.
                            if (first != -1 && end == -1) {
                                end = count;
                            }
                            range[0] = (short) first;
                            range[1] = (short) end;
                            break;
                        }
                        // Suffixes show after a trailing '.' that doesn't complete a known prefix;
                        // typed hosts show while nothing is typed
                        boolean showAll = false;
                        // Example: with typed "abc." and no prefix entry equal to it, every suffix
                        // is shown and painted as "abc." followed by the suffix.
                        if (type == 2 && StringUtil.notEmpty(typed) && typed.charAt(length - 1) == '.') {
                            String[] prefixes = (String[]) ((Object[]) groups.elementAt(0))[0];
                            boolean known = false;
                            if (!StringUtil.isEmpty(typed)) {
                                for (int k = 0; k < prefixes.length; k++) {
                                    if (StringUtil.sameText(prefixes[k], typed.trim())) {
                                        known = true;
                                        break;
                                    }
                                }
                            }
                            showAll = !known;
                        }
                        if (!showAll) {
                            // The typed-host group shows in full only while the field is empty and
                            // otherwise matches nothing; the same hosts still match through the
                            // pairs of group 3.
                            showAll = type == 5 && length == 0;
                        }
                        if (showAll) {
                            range[0] = 0;
                            range[1] = (short) count;
                        } else {
                            range[0] = -1;
                            range[1] = -1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Keeps the old total to detect a shrinking list.
            short previousCount = itemCount;
            int total = 0;
            for (int i = 0; groups != null && i < groups.size(); i++) {
                short[] range = (short[]) ((Object[]) groups.elementAt(i))[1];
                if (range[0] != -1 && range[1] > range[0]) {
                    total += range[1] - range[0];
                }
            }
            itemCount = (short) total;
            if (itemCount > 0) {
                // State 2 clears selection and scroll; state 1 selects the first row so that
                // setText can complete with it.
                if (pendingState == 2) {
                    selected = -1;
                    scrollTop = 0;
                } else {
                    selected = 0;
                }
                screen.requestRepaint(2359296);
            }
            if (itemCount == 0) {
                selected = -1;
            }
            // A shrinking list requests one more repaint with a different flag value.
            if (itemCount < previousCount) {
                screen.requestRepaint(2359418);
            }
            // Marks the request as handled.
            pendingState = 0;
        }
    }

    /**
     * Builds the completion groups (mode 0): prefixes, suffixes, all known URLs,
     * URLs with a '.' at index 3, and typed hosts. The URL groups are sorted.
     */
    private void loadEntries() {
        // Reloading discards any earlier groups.
        if (groups != null) {
            groups.removeAllElements();
            groups = null;
        }
        groups = new Vector(5);
        // Prefixes and suffixes come unchanged from UrlTables, with their ranges unset.
        groups.addElement(new Object[]{UrlTables.prefixes, new short[]{-1, -1, 1}});
        groups.addElement(new Object[]{UrlTables.suffixes, new short[]{-1, -1, 2}});
        Vector urls = new Vector();
        Vector wwwUrls = new Vector();
        // Pairs of ranges into urls / wwwUrls with the source's type:
        // typed hosts 5, open pages 6, bookmarks 7, history 8
        int[][] ranges = {{0, 0, 5}, {0, 0, 5}, {0, 0, 6}, {0, 0, 6}, {0, 0, 7}, {0, 0, 7}, {0, 0, 8}, {0, 0, 8}};
        // Collection order decides the source type of a duplicate: history is collected first, so
        // a URL also found among typed hosts, pages or bookmarks keeps type 8, because addUrl
        // skips it later.
        collectUrls(screen.history.urls, urls, wwwUrls, ranges, 6);
        collectUrls(Resources.typedHosts, urls, wwwUrls, ranges, 0);
        // Open page ranges are recorded inline because the pages are FormView objects whose url is
        // read one by one.
        ranges[2][0] = urls.size();
        ranges[3][0] = wwwUrls.size();
        for (int i = 0; Resources.pages != null && i < Resources.pages.size(); i++) {
            addUrl(((FormView) Resources.pages.elementAt(i)).url, urls, wwwUrls);
        }
        ranges[2][1] = urls.size();
        ranges[3][1] = wwwUrls.size();
        collectUrls(BookmarkManager.listTitles(), urls, wwwUrls, ranges, 4);
        // Pairs are built before sorting, so each URL keeps its source type when it moves.
        String[][] pairs = buildPairs(urls, ranges, 0);
        groups.addElement(new Object[]{pairs, new short[]{-1, -1, 3}});
        String[][] wwwPairs = buildPairs(wwwUrls, ranges, 1);
        groups.addElement(new Object[]{wwwPairs, new short[]{-1, -1, 4}});
        // Typed hosts also form their own unsorted group, shown in full while the field is empty.
        String[] hosts = new String[Resources.typedHosts.size()];
        Resources.typedHosts.copyInto(hosts);
        groups.addElement(new Object[]{hosts, new short[]{-1, -1, 5}});
        String[][] sorted = (String[][]) ((Object[]) groups.elementAt(2))[0];
        String[][] sortedWww = (String[][]) ((Object[]) groups.elementAt(3))[0];
        // The copies act as mergeSort's scratch source, while the group arrays are sorted in
        // place.
        String[][] copy = new String[sorted.length][2];
        String[][] copyWww = new String[sortedWww.length][2];
        System.arraycopy(sorted, 0, copy, 0, copy.length);
        System.arraycopy(sortedWww, 0, copyWww, 0, copyWww.length);
        mergeSort(copy, sorted, 0, copy.length, 0, 0);
        // Group 4 is sorted on the text from the fifth character on, matching the offset
        // updateMatches uses for it.
        mergeSort(copyWww, sortedWww, 0, copyWww.length, 0, 4);
    }

    /** Adds all URLs of a source and records the resulting ranges at index and index + 1. */
    private static void collectUrls(Vector source, Vector urls, Vector wwwUrls, int[][] ranges, int index) {
        // A null or empty source leaves its ranges at {0, 0}, which buildPairs skips.
        if (source != null && source.size() != 0) {
            ranges[index][0] = urls.size();
            ranges[index + 1][0] = wwwUrls.size();
            for (int i = 0; i < source.size(); i++) {
                addUrl((String) source.elementAt(i), urls, wwwUrls);
            }
            // Ranges cover only the URLs newly added, since duplicates are skipped; for example,
            // urls holding 10 entries and a source of 3 with one duplicate give {10, 12}.
            ranges[index][1] = urls.size();
            ranges[index + 1][1] = wwwUrls.size();
            return;
        }
    }

    /** Adds a URL without its "http://" scheme, skipping duplicates. */
    private static void addUrl(String url, Vector urls, Vector wwwUrls) {
        // URLs of 2 characters or fewer, or longer than 2048, are ignored; the length check is
        // done on the raw string, scheme included.
        if (!StringUtil.isEmpty(url) && url.length() > 2 && url.length() <= 2048) {
            if ("http://".equals(url.length() >= 7 ? url.substring(0, 7).toLowerCase() : null)) {
                url = url.substring(7, url.length());
            }
            if (StringUtil.isEmpty(url)) {
                return;
            }
            // Vector.contains compares with equals, so only exact duplicates are skipped, and each
            // call scans the whole list.
            if (!urls.contains(url)) {
                urls.addElement(url);
            }
            if (url.length() > 5 && url.charAt(3) == '.' && !wwwUrls.contains(url)) {
                wwwUrls.addElement(url);
            }
            return;
        }
    }

    /**
     * Merge sort of dest[low, high) by the first column, using src as scratch
     * copy; strings are compared from index compareStart on.
     */
    private static void mergeSort(String[][] src, String[][] dest, int low, int high, int off, int compareStart) {
        // src and dest must hold the same rows on [low, high), shifted by off. Each recursion
        // level swaps their roles, sorting the halves into src and merging them into dest.
        int length = high - low;
        // Ranges of fewer than 7 rows are insertion-sorted directly in dest.
        if (length < 7) {
            // Insertion sort on small ranges
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && compareFrom(dest[j - 1][0], dest[j][0], compareStart) > 0; j--) {
                    String[] tmp = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = tmp;
                }
            }
            return;
        }
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        // Evaluates to (low + high) / 2, because + binds before >>.
        int mid = low + high >> 1;
        mergeSort(dest, src, low, mid, -off, compareStart);
        mergeSort(dest, src, mid, high, -off, compareStart);
        // When the halves are already in order, the merge becomes a plain copy.
        if (compareFrom(src[mid - 1][0], src[mid][0], compareStart) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        int q = mid;
        for (int i = destLow; i < destHigh; i++) {
            // The right half is taken only when its head is strictly smaller, so equal keys keep
            // their order.
            if (q < high && (low >= mid || compareFrom(src[low][0], src[q][0], compareStart) > 0)) {
                dest[i] = src[q++];
            } else {
                dest[i] = src[low++];
            }
        }
    }

    /** Compares two strings character by character starting at the given index. */
    private static int compareFrom(String first, String second, int start) {
        int firstLength = first.length();
        int secondLength = second.length();
        int min = Math.min(firstLength, secondLength);
        for (; start < min; start++) {
            char firstChar = first.charAt(start);
            char secondChar = second.charAt(start);
            if (firstChar != secondChar) {
                return firstChar - secondChar;
            }
        }
        return firstLength - secondLength;
    }
}
