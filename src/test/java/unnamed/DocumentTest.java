/*
 * Builds small pages through FormView's begin, add and end calls and checks the results. It checks
 * the boxes getRects reports for laid-out items, focus steps and activation driven by key-like
 * calls, and the names and values the form handler gathers. It also checks the hits found for taps
 * and the colours of painted pixels. Each test gets a fresh page from newPage, whose handler
 * writes any opened URL into the shared opened field that setUp clears. Tests that paint or press
 * keys first call started, and the bookmark test polls with waitFor because focus changes only
 * after the screen handles each key.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** Pages built with FormView's builder, laid out by LayoutNode, with focus and activation. */
public class DocumentTest {
    /**
     * Last URL the page handler was asked to open; null means nothing was opened since setUp,
     * which is how tests tell that activation or submission reached the handler.
     */
    private String opened;

    @Before
    public void setUp() throws Exception {
        // Runs the shared host setup first, then clears opened so a URL left by an earlier test
        // cannot satisfy a later assertion.
        TestHost.setUp();
        opened = null;
    }

    /** A page whose link targets are caught instead of opened. */
    private FormView newPage() {
        final FormView doc = FormView.create();
        // Same StringUtil.getFont(0, 0) call the centring check uses to measure text, so measured
        // and laid-out widths agree.
        doc.font = StringUtil.getFont(0, 0);
        // Only open is overridden, so link activation and form submission record their target in
        // opened instead of leaving the page.
        doc.handler = new FormHandler(doc) {
            protected void open(String url) {
                opened = url;
            }
        };
        // Tests that scroll or paint set their own height after this.
        doc.setViewHeight(200);
        return doc;
    }

    /**
     * getRects gives a Vector of Object[] entries whose element 1 is an int[] read throughout as
     * {x, y, width, height}; this returns the first one. An item with no box fails the test here
     * instead of throwing later.
     */
    private static int[] box(FormView doc, LayoutNode node, int index) {
        Vector rects = doc.getRects(node, index);
        assertNotNull(rects);
        assertTrue("item has a box", rects.size() > 0);
        return (int[]) ((Object[]) rects.elementAt(0))[1];
    }

    @Test
    public void textWrapsWithinTheViewWidthAndBlocksStack() {
        FormView doc = newPage();
        doc.setViewWidth((short) 120);
        doc.beginContent();
        doc.addText("Title");
        doc.newLine();
        String para = "one two three four five six seven eight nine ten eleven twelve";
        doc.addText(para);
        CellStyle centred = new CellStyle();
        centred.set(16, 8, (byte) 16);
        doc.setStyle(centred);
        doc.beginBlock();
        doc.addText("mid");
        doc.endBlock();
        doc.endContent();

        LayoutNode root = doc.root;
        // The title, one child for the newLine call, the wrapped paragraph at index 2 and the
        // styled block at index 3.
        assertEquals(4, root.childCount);
        int[] title = box(doc, root, 0);
        // The title sits at the top, with at most 3 pixels of offset.
        assertTrue(title[1] >= 0 && title[1] < 4);
        // The paragraph is split over several lines, each inside the view and below the title.
        assertEquals(32, FormView.tokenAt(root, 2)[0]);
        // Each rectangle for the paragraph is one wrapped line, top to bottom.
        Vector lines = doc.getRects(root, 2);
        assertTrue(lines.size() >= 3);
        // Starting from the title's y makes every line prove it is strictly lower than the one
        // before.
        int lastY = title[1];
        for (int i = 0; i < lines.size(); i++) {
            int[] r = (int[]) ((Object[]) lines.elementAt(i))[1];
            assertTrue("line " + i + " below the one before", r[1] > lastY);
            assertTrue("line " + i + " fits", r[0] >= 0 && r[0] + r[2] <= 120);
            lastY = r[1];
        }
        // The block comes after the paragraph, and its text is centred in it.
        LayoutNode block = (LayoutNode) root.children[3];
        int[] mid = box(doc, block, 0);
        assertTrue(mid[1] > lastY);
        int font = StringUtil.getFont(0, 0);
        int w = StringUtil.stringWidth(font, "mid");
        // Expected x is (view width - text width) / 2 with 2 pixels of slack: if "mid" measured 20
        // pixels, x must lie between 48 and 52.
        assertTrue("centred: x " + mid[0], Math.abs(mid[0] - (120 - w) / 2) <= 2);
        // contentHeight must reach at least the bottom of the last box.
        assertTrue(doc.contentHeight >= mid[1] + mid[3]);
        // A narrower view wraps into more lines.
        doc.setViewWidth((short) 80);
        // Changing the width lays the page out again; fewer words fit an 80-pixel line, so the
        // same paragraph needs more rectangles than at 120.
        assertTrue(doc.getRects(root, 2).size() > lines.size());
    }

    @Test
    public void tableCellsSitSideBySideInRows() {
        FormView doc = newPage();
        doc.setViewWidth((short) 200);
        doc.beginContent();
        // Kinds 19, 20 and 21 open the table, a row and a cell, as the assertions read them; the
        // last row's single cell gets 2 as its second argument, which the width check treats as
        // spanning both columns.
        doc.beginBlock(19, 0);
        for (int row = 0; row < 2; row++) {
            doc.beginBlock(20, 0);
            for (int col = 0; col < 2; col++) {
                doc.beginBlock(21, 0);
                doc.addText("r" + row + "c" + col);
                doc.endBlock();
            }
            doc.endBlock();
        }
        doc.beginBlock(20, 0);
        doc.beginBlock(21, 2);
        doc.addText("wide");
        doc.endBlock();
        doc.endBlock();
        doc.endBlock();
        doc.addText("after");
        doc.endContent();

        LayoutNode table = (LayoutNode) doc.root.children[0];
        assertEquals(3, table.childCount);
        LayoutNode row0 = (LayoutNode) table.children[0];
        LayoutNode row1 = (LayoutNode) table.children[1];
        int[] a = box(doc, (LayoutNode) row0.children[0], 0);
        int[] b = box(doc, (LayoutNode) row0.children[1], 0);
        int[] c = box(doc, (LayoutNode) row1.children[0], 0);
        int[] d = box(doc, (LayoutNode) row1.children[1], 0);
        assertEquals(a[1], b[1]);
        // b[0] > a[0] + a[2] - 1 means the second cell starts at or after the first cell's right
        // edge: if a is at x 0 and 40 wide, b starts at 40 or later.
        assertTrue(b[0] > a[0] + a[2] - 1);
        assertTrue(c[1] > a[1]);
        assertEquals(a[0], c[0]);
        assertEquals(b[0], d[0]);
        // The spanning cell is as wide as both columns.
        LayoutNode row2 = (LayoutNode) table.children[2];
        // widths, like xs, ys and heights, hold one entry per child of the node, so row2.widths[0]
        // is the spanning cell and row0's two entries are the columns.
        assertTrue(row2.widths[0] >= row0.widths[0] + row0.widths[1]);
        // Root item 1 is the "after" text, which must start below the table's second row.
        int[] after = box(doc, doc.root, 1);
        assertTrue(after[1] > c[1]);
    }

    @Test
    public void aPageWithNothingToFocusKeepsNoFocus() {
        FormView doc = newPage();
        doc.beginContent();
        // Empty text adds nothing (LayoutNode cannot lay out an empty run).
        doc.addText("");
        doc.addText("only\ntext");
        doc.endContent();
        // The empty run added nothing, and "only\ntext" gives three children: the two words and
        // the break between them.
        assertEquals(3, doc.root.childCount);
        // A null node and index -1 ask the handler to choose the first focus; with only text on
        // the page none is found, so getData stays null.
        doc.handler.select(null, -1, 0);
        assertNull(doc.getData());
        assertFalse(doc.moveFocus(0, 1));
        assertEquals(0, doc.activate());
        int[] flags = new int[1];
        // Nothing to scroll: 0 is returned and flags[0] is set to 4, the value the long-list test
        // gets when a key at the page bottom goes unhandled.
        assertEquals(0, doc.scrollPage(1, 0, flags));
        assertEquals(4, flags[0]);
        // A select with no chosen option sends its first one.
        doc.beginContent();
        // beginContent on the same page starts its content over, so the select is the only item.
        doc.beginSelect(0, "s", doc.font, false);
        doc.addOption("One", "1", false);
        doc.addOption("Two", "2", false);
        doc.endSelect(0);
        doc.endContent();
        // Names come back in values[0] and matching values in values[1], which FormParser.getValue
        // searches by name.
        String[][] values = doc.handler.getControlValues();
        assertEquals("1", FormParser.getValue(values[0], values[1], "s"));
        // A name not on the page gives null, unlike an unticked checkbox, which gives "".
        assertNull(FormParser.getValue(values[0], values[1], "none"));
    }

    /** A form: link, text field, checkbox, select and a submit button in a centred block. */
    private FormView formPage() {
        // Each focusable item starts below the one before, which the key test relies on when it
        // checks that every focus step moves down.
        FormView doc = newPage();
        doc.setViewWidth((short) 200);
        doc.beginContent();
        doc.addText("Intro text");
        doc.newLine();
        doc.beginLink("http://127.0.0.1/next", null);
        doc.addText("Next page");
        doc.endLink();
        doc.newLine();
        // Kind 0 named q holding "hello" is the text field; the kind 4 input below, valued "on",
        // is the checkbox, which submits "on" only when ticked.
        doc.addInput(0, "q", null, "hello", null, doc.font, 1, 100, -1, 1, 0, false);
        doc.newLine();
        doc.addInput(4, "c", null, "on", null, doc.font, 1, 0, -1, 1, 0, false);
        doc.addText("check me");
        doc.newLine();
        doc.beginSelect(0, "s", doc.font, false);
        doc.addOption("Red", "r", false);
        doc.addOption("Green", "g", true);
        doc.endSelect(0);
        // The space in this hidden value must come out as + in the submitted query.
        doc.addHidden("h", null, "x y");
        CellStyle centred = new CellStyle();
        centred.set(16, 8, (byte) 16);
        doc.setStyle(centred);
        doc.beginBlock();
        // The button's action is built from the bytes of "ext:go", the base of the URL submission
        // sends to open.
        doc.addButton(doc.createAction(StringUtil.toBytes("ext:go"), 1, 0, null, null), null, "Go", doc.font);
        doc.endBlock();
        doc.endContent();
        // Focus is chosen once building is done, so getData is ready for the callers of formPage.
        doc.handler.select(null, -1, 0);
        return doc;
    }

    @Test
    public void keysWalkTheFocusableItemsAndActivateThem() {
        FormView doc = formPage();
        // The first focusable item is the link, not the text before it.
        assertEquals(14, doc.getData()[0]);
        assertEquals("http://127.0.0.1/next", doc.getLinkUrl());
        // Activating the link here returns 112, the same code scrollPage returns for a focus step,
        // and the link's URL reaches open.
        assertEquals(112, doc.activate());
        assertEquals("http://127.0.0.1/next", opened);

        // Expected item kinds after the link, in order: text field, checkbox, select, button.
        int[] types = {7, 4, 9, 13};
        int lastY = box(doc, doc.selNode, doc.selIndex)[1];
        for (int i = 0; i < types.length; i++) {
            assertTrue(doc.moveFocus(0, 1));
            assertEquals(types[i], doc.getData()[0]);
            int y = box(doc, doc.selNode, doc.selIndex)[1];
            assertTrue(y > lastY);
            lastY = y;
        }
        // Nothing after the button: the focus stays, and the page is too short to scroll.
        assertFalse(doc.moveFocus(0, 1));
        assertEquals(13, doc.getData()[0]);
        // Returns 0 because 200 pixels of view hold the whole form.
        assertEquals(0, doc.scrollStep(true, 1));

        // Back up to the checkbox and tick it.
        assertTrue(doc.moveFocus(0, -1));
        assertTrue(doc.moveFocus(0, -1));
        // Two steps back from the button pass the select and land on the checkbox.
        assertEquals(4, doc.getData()[0]);
        String[][] before = doc.handler.getControlValues();
        assertEquals("", FormParser.getValue(before[0], before[1], "c"));
        // Activating the checkbox toggles it; the values read next also show the text field's
        // initial text, the preselected option and the hidden value.
        doc.activate();
        String[][] after = doc.handler.getControlValues();
        assertEquals("on", FormParser.getValue(after[0], after[1], "c"));
        assertEquals("hello", FormParser.getValue(after[0], after[1], "q"));
        assertEquals("g", FormParser.getValue(after[0], after[1], "s"));
        assertEquals("x y", FormParser.getValue(after[0], after[1], "h"));

        // The button submits the form's fields to its action.
        doc.moveFocus(0, 1);
        doc.moveFocus(0, 1);
        assertEquals(13, doc.getData()[0]);
        doc.activate();
        // Submission joins the action and the fields in document order: "ext:go", then "?", then
        // name=value pairs joined by &, with the hidden value's space encoded as +.
        assertEquals("ext:go?q=hello&c=on&s=g&h=x+y", opened);
        // A picker's choice comes back through setValue on the focused select.
        assertTrue(doc.moveFocus(0, -1));
        assertEquals(9, doc.getData()[0]);
        // The char array carries the picked option's index; 0 chooses "Red", so the select now
        // submits "r" instead of "g".
        doc.setValue(new char[]{0});
        String[][] chosen = doc.handler.getControlValues();
        assertEquals("r", FormParser.getValue(chosen[0], chosen[1], "s"));
        // The first entry collectItems returns for the focused select holds an int[] as element 2,
        // whose first slot must read 1 after the pick.
        assertEquals(1, ((int[]) ((Object[]) doc.pageFactory.collectItems(doc.getData()).elementAt(0))[2])[0]);
    }

    /**
     * Starts the program once (painting needs its screen) and brings its browser screen to the
     * front with nothing over it, whatever an earlier test left open.
     */
    private static void started() throws Exception {
        // Waits up to 15 seconds for the main screen to reach mode 2 with the browser engine and a
        // current page in place.
        final WebClient midlet = TestHost.midlet();
        assertTrue(TestHost.waitFor(15000, new TestHost.Condition() {
            public boolean holds() {
                return midlet.mainScreen != null && midlet.mainScreen.mode == 2 && WebClient.engine != null
                        && WebClient.engine.currentPage() != null;
            }
        }));
        BrowserScreen screen = WebClient.engine;
        // Whatever an earlier test left open (text editor, popup or dialog) is closed so keys and
        // painting go to the browser screen.
        if (TextEditor.getInstance().active) {
            TextEditor.getInstance().close();
        }
        if (screen.popup.shown) {
            screen.popup.close(2);
        }
        if (screen.dialog != null) {
            screen.dialog.close();
        }
        // The display switch may take effect later, hence the wait below.
        if (midlet.display.getCurrent() != screen) {
            midlet.display.setCurrent(screen);
        }
        assertTrue(TestHost.waitFor(5000, new TestHost.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() == WebClient.engine;
            }
        }));
    }

    @Test
    public void thePagePaintsItsTextAndTheFocusFrame() throws Exception {
        started();
        FormView doc = newPage();
        doc.setViewWidth((short) 120);
        doc.setViewHeight(80);
        doc.beginContent();
        doc.addText("Plain");
        doc.newLine();
        doc.beginLink("http://127.0.0.1/x", null);
        doc.addText("Link");
        doc.endLink();
        // Text takes the colour of the block it is in.
        CellStyle red = new CellStyle();
        // Colour 0xCC0000 is set on the outer block; the inner block has no style of its own, and
        // its text must still paint red.
        red.set(4, 0xCC0000, (byte) 17);
        doc.setStyle(red);
        doc.beginBlock();
        doc.beginBlock();
        doc.addText("Red");
        doc.endBlock();
        doc.endBlock();
        doc.endContent();
        // Focus goes to the link, so the frame check below has a focused item.
        doc.handler.select(null, -1, 0);
        javax.microedition.lcdui.Image image = paint(doc, 120, 80);
        int[] plain = box(doc, doc.root, 0);
        int[] link = box(doc, doc.root, 3);
        // The darkest pixel in a box is its text colour: palette entry 141 for plain text, 142 for
        // link text; the alpha byte is masked off first.
        assertEquals(Resources.colors[141], darkest(image, plain) & 0xFFFFFF);
        assertEquals(Resources.colors[142], darkest(image, link) & 0xFFFFFF);
        LayoutNode inner = (LayoutNode) ((LayoutNode) doc.root.children[5]).children[0];
        // The inner block is child 0 of root child 5.
        assertEquals(0xCC0000, darkest(image, box(doc, inner, 0)));
        // The focus frame runs just outside the link's box.
        int[] argb = new int[1];
        // One pixel above the link's top, two in from its left, lies on the focus frame (palette
        // entry 28); the same spot above the unfocused plain text shows entry 0.
        image.getRGB(argb, 0, 1, link[0] + 2, link[1] - 1, 1, 1);
        assertEquals(Resources.colors[28], argb[0] & 0xFFFFFF);
        image.getRGB(argb, 0, 1, plain[0] + 2, plain[1] - 1, 1, 1);
        assertEquals(Resources.colors[0], argb[0] & 0xFFFFFF);
    }

    /** Paints doc (laid out w by h) as the screen does into a new image, inside a state the caller saved. */
    private static javax.microedition.lcdui.Image paint(FormView doc, int w, int h) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
        Vector rects = new Vector();
        // A single clip rectangle covering the whole image makes paint draw every item.
        rects.addElement(new int[]{0, 0, w, h});
        Graphics2 g = new Graphics2(image.getGraphics());
        // save and restore bracket the call, so changes paint makes to the graphics state do not
        // outlast it.
        g.save();
        doc.paint(g, rects);
        g.restore();
        return image;
    }

    @Test
    public void aTableRowWithTextBetweenItsCellsPaintsTheCells() throws Exception {
        started();
        FormView doc = newPage();
        doc.setViewWidth((short) 120);
        doc.setViewHeight(80);
        doc.beginContent();
        doc.beginBlock(19, 0);
        doc.beginBlock(20, 0);
        doc.beginBlock(21, 0);
        doc.addText("One");
        doc.endBlock();
        // A one-space text run sits between the row's two cells.
        doc.addText(" ");
        doc.beginBlock(21, 0);
        doc.addText("Two");
        doc.endBlock();
        doc.endBlock();
        doc.endBlock();
        doc.endContent();
        LayoutNode row = (LayoutNode) ((LayoutNode) doc.root.children[0]).children[0];
        // Only the text between the cells is left unplaced, not the row.
        assertEquals(4095, row.xs[1]);
        // 4095 in xs marks an unplaced item; the space at index 1 gets it, but the row's own x
        // from parentX must be a real value.
        assertTrue(LayoutNode.parentX(row) != 4095);
        javax.microedition.lcdui.Image image = paint(doc, 120, 80);
        // Row children 0 and 2 are the cells; each must show text in the plain text colour.
        assertEquals(Resources.colors[141], darkest(image, box(doc, (LayoutNode) row.children[0], 0)));
        assertEquals(Resources.colors[141], darkest(image, box(doc, (LayoutNode) row.children[2], 0)));
    }

    @Test
    public void aTableWithAStartMarginStaysInsideTheView() {
        FormView doc = newPage();
        doc.setViewWidth((short) 120);
        doc.beginContent();
        CellStyle margin = new CellStyle();
        // A start margin far wider than the 120-pixel view, applied to the table.
        margin.set(25, 20000, (byte) 9);
        doc.setStyle(margin);
        doc.beginBlock(19, 0);
        doc.beginBlock(20, 0);
        doc.beginBlock(21, 0);
        doc.addText("ab cd ef gh ij kl mn op qr st uv wx");
        doc.endBlock();
        doc.endBlock();
        doc.endBlock();
        doc.endContent();
        // root.xs[0] + root.widths[0] is the table's right edge.
        assertTrue("right edge " + (doc.root.xs[0] + doc.root.widths[0]), doc.root.xs[0] + doc.root.widths[0] <= 120);
    }

    @Test
    public void aBlockBetweenTableRowsTakesNoRoom() {
        FormView doc = newPage();
        doc.setViewWidth((short) 120);
        doc.beginContent();
        doc.beginBlock(19, 0);
        for (int row = 0; row < 2; row++) {
            if (row == 1) {
                // A plain block between the table's rows, before the second row.
                doc.beginBlock();
                doc.addText("stray");
                doc.endBlock();
            }
            doc.beginBlock(20, 0);
            doc.beginBlock(21, 0);
            doc.addText("r" + row);
            doc.endBlock();
            doc.endBlock();
        }
        doc.endBlock();
        doc.addText("after");
        doc.endContent();
        LayoutNode table = (LayoutNode) doc.root.children[0];
        // Table child 1 is the stray block; child 2, the second row, must start exactly where the
        // first row ends, so the block adds no height.
        assertEquals(table.ys[0] + table.heights[0], table.ys[2]);
        assertTrue("page height " + doc.contentHeight, doc.contentHeight < 100);
    }

    @Test
    public void textAfterAnImageInABlockPaintsInItsPlace() throws Exception {
        started();
        FormView doc = newPage();
        doc.setViewWidth((short) 120);
        doc.setViewHeight(80);
        doc.beginContent();
        doc.addText("Top");
        doc.newLine();
        doc.beginBlock();
        // A 10 by 10 image comes first in the block, so "After" must be placed beside or below it.
        doc.addImage(StringUtil.toBytes("ext:li:76"), null, null, 10, 10, 0);
        doc.addText("After");
        doc.endBlock();
        doc.endContent();
        javax.microedition.lcdui.Image image = paint(doc, 120, 80);
        // Root child 2 is the block, after "Top" and the break; its item 1 is the "After" text.
        assertEquals(Resources.colors[141], darkest(image, box(doc, (LayoutNode) doc.root.children[2], 1)));
    }

    /** The colour of the darkest pixel inside r (the text colour on a light page). */
    private static int darkest(javax.microedition.lcdui.Image image, int[] r) {
        int[] argb = new int[r[2] * r[3]];
        // The box width is the scan length, so row y of the box starts at argb[y * r[2]].
        image.getRGB(argb, 0, r[2], r[0], r[1], r[2], r[3]);
        // Starting at white with sum 765 means a box with nothing darker returns white.
        int best = 0xFFFFFF;
        int bestSum = 3 * 255;
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i] & 0xFFFFFF;
            // Darkness is the sum of red, green and blue: 0xCC0000 sums to 204 and 0x333333 to
            // 153, so 0x333333 counts as darker.
            int sum = (c >> 16) + (c >> 8 & 0xff) + (c & 0xff);
            // Strict < keeps the first pixel found among equally dark ones.
            if (sum < bestSum) {
                bestSum = sum;
                best = c;
            }
        }
        return best;
    }

    @Test
    public void aTapFocusesTheItemUnderIt() {
        FormView doc = formPage();
        // Out-arrays: findHit writes the hit item's node and index into their first slots.
        LayoutNode[] node = {doc.root};
        int[] index = {-1};
        // The first line is plain text: nothing to hit there.
        assertNull(doc.layoutEngine.findHit(doc.root, FormView.FOCUS_MASK, new int[]{2, 2, 1, 1}, node, index, 1));
        // A link is hit anywhere on its text.
        int[] link = box(doc, doc.selNode, doc.selIndex);
        // A 1 by 1 rectangle near the right end of the link's box, so a hit away from the text's
        // start is tested.
        byte[] linkHit = (byte[]) doc.layoutEngine.findHit(doc.root, FormView.FOCUS_MASK,
                new int[]{link[0] + link[2] - 2, link[1] + 2, 1, 1}, node, index, 1);
        // findHit returns the item's data bytes; byte 0 is the item kind, 14 for the link.
        assertEquals(14, linkHit[0]);
        int[] check = null;
        LayoutNode[] n = {doc.root};
        int[] i = {-1};
        // reader.next walks the focusable items in order, updating n and i each step, until the
        // checkbox (kind 4) turns up.
        while (doc.reader.next(doc.root, FormView.FOCUS_MASK, null, n, i, 1) != null) {
            if (FormView.tokenAt(n[0], i[0])[0] == 4) {
                check = box(doc, n[0], i[0]);
                break;
            }
        }
        assertNotNull(check);
        byte[] hit = (byte[]) doc.layoutEngine.findHit(doc.root, FormView.FOCUS_MASK,
                new int[]{check[0] + 1, check[1] + 1, 1, 1}, node, index, 1);
        assertNotNull(hit);
        assertEquals(4, hit[0]);
        // What InputController does on a tap, then on a second tap on the same item.
        doc.hoverNode = node[0];
        doc.hoverIndex = index[0];
        // With hover set to the tapped item, getCommandId ticks the checkbox and moves the focus
        // to it, so getData returns the very array findHit returned.
        doc.getCommandId();
        String[][] values = doc.handler.getControlValues();
        assertEquals("on", FormParser.getValue(values[0], values[1], "c"));
        assertSame(hit, doc.getData());
    }

    @Test
    public void theDownKeyWalksALongListAndScrollsIt() {
        FormView doc = newPage();
        doc.setViewWidth((short) 176);
        // A 100-pixel view over 20 rows; contentHeight of at least 400 below implies about 20
        // pixels per row, so about five rows are in sight at once.
        doc.setViewHeight(100);
        doc.beginContent();
        for (int i = 0; i < 20; i++) {
            BrowserTab.addRecord(doc, 46, 170, 20, new Object[]{"row " + i, "v" + i, Boolean.FALSE});
        }
        doc.endContent();
        doc.handler.select(null, -1, 0);
        assertEquals(0, doc.selIndex);
        assertTrue(doc.contentHeight >= 20 * 20);
        int[] flags = new int[1];
        for (int i = 1; i < 20; i++) {
            // A release does nothing; the press moves one row down.
            assertEquals(0, doc.scrollPage(1, 2, flags));
            assertEquals(112, doc.scrollPage(1, 0, flags));
            assertEquals(i, doc.selIndex);
            int[] r = box(doc, doc.selNode, doc.selIndex);
            // The focused row must lie fully inside the visible band from targetY to targetY +
            // viewHeight.
            assertTrue("row " + i + " in sight", r[1] >= doc.targetY && r[1] + r[3] <= doc.targetY + doc.viewHeight);
        }
        // By row 19 the view has scrolled, and no flag was raised while the presses moved focus.
        assertTrue(doc.targetY > 0);
        assertEquals(0, flags[0]);
        // At the bottom (after the last pixels of the page) the key is left to the tab bar.
        int presses = 0;
        // Further presses may first scroll the last pixels into view; the loop ends when
        // scrollPage returns 0, and reaching 3 such presses fails the test.
        while (doc.scrollPage(1, 0, flags) != 0 && presses < 3) {
            presses++;
        }
        assertTrue(presses < 3);
        assertEquals(19, doc.selIndex);
        // The unhandled press leaves focus on the last row and sets flag 4.
        assertEquals(4, flags[0]);
        // The right and left keys step through the same rows.
        assertTrue(doc.moveFocus(0, -1));
        assertEquals(18, doc.selIndex);
        // A view scrolled away from the focus gives the focus to a row in sight.
        doc.scrollTo(0, 0);
        // Row 18 is out of sight after the scroll, so the press focuses a visible row instead of
        // stepping from 18; only about the first five rows fit 100 pixels, so the index must be
        // below 6.
        assertEquals(112, doc.scrollPage(1, 0, flags));
        int[] r = box(doc, doc.selNode, doc.selIndex);
        assertTrue(r[1] >= doc.targetY && r[1] + r[3] <= doc.targetY + doc.viewHeight);
        assertTrue(doc.selIndex < 6);
    }

    private static byte[] focused() {
        // The current page's focused item, or null when it has none.
        FormView doc = WebClient.engine.currentPage().getCurrentItem();
        return doc == null ? null : doc.getData();
    }

    private static int focusedRow() {
        byte[] rec = focused();
        // Only kind 59 items are list rows; anything else, or no focus, gives -1.
        if (rec == null || rec[0] != 59) {
            return -1;
        }
        FormView doc = WebClient.engine.currentPage().getCurrentItem();
        // findFieldOffset locates the row's record through BrowserTab.tagBytes; element 1 of that
        // record is the row number the waits compare.
        Object[] data = (Object[]) doc.records.elementAt(LayoutNode.findFieldOffset(rec, BrowserTab.tagBytes, 0));
        return ((Integer) data[1]).intValue();
    }

    @Test
    public void theBookmarkListMovesItsFocusByKeysAndOpensAFolder() throws Exception {
        started();
        Vector list = new Vector();
        // Element 0 is a plain Resource; four bookmark entries follow, and "Inside" carries 1, the
        // folder's first argument, where the others carry -1.
        list.addElement(new Resource());
        list.addElement(TestHost.bookmark(1, -1, 5, "Folder", ""));
        list.addElement(TestHost.bookmark(2, 1, 4, "Inside", "http://127.0.0.1/in"));
        list.addElement(TestHost.bookmark(3, -1, 4, "First", "http://127.0.0.1/1"));
        list.addElement(TestHost.bookmark(4, -1, 4, "Second", "http://127.0.0.1/2"));
        // Clearing the store, writing the list with persist and reading it back with
        // reloadBookmarks makes the screen show exactly these entries.
        Resources.deleteStore("bmk");
        BookmarkManager.persist(list, 5);
        BookmarkManager.reloadBookmarks();
        try {
            WebClient.engine.openBookmarks();
            assertTrue(TestHost.waitFor(5000, new TestHost.Condition() {
                public boolean holds() {
                    return focused() != null;
                }
            }));
            final FormView list0 = WebClient.engine.currentPage().getCurrentItem();
            // The root list: the history link first, then one row per entry.
            assertEquals(14, focused()[0]);
            // Every key is followed by a wait, since the focus changes only once the screen has
            // handled it.
            TestHost.key(TestHost.DOWN);
            assertTrue(TestHost.waitFor(3000, new TestHost.Condition() {
                public boolean holds() {
                    return focusedRow() == 0;
                }
            }));
            TestHost.key(TestHost.DOWN);
            assertTrue(TestHost.waitFor(3000, new TestHost.Condition() {
                public boolean holds() {
                    return focusedRow() == 1;
                }
            }));
            TestHost.key(TestHost.UP);
            assertTrue(TestHost.waitFor(3000, new TestHost.Condition() {
                public boolean holds() {
                    return focusedRow() == 0;
                }
            }));
            // Right and left step one item each way as well.
            TestHost.key(TestHost.RIGHT);
            assertTrue(TestHost.waitFor(3000, new TestHost.Condition() {
                public boolean holds() {
                    return focusedRow() == 1;
                }
            }));
            // One press is one step (the key's release does not step again).
            Thread.sleep(300);
            // The pause lets any step caused by the release happen before checking the row is
            // still 1.
            assertEquals(1, focusedRow());
            TestHost.key(TestHost.LEFT);
            assertTrue(TestHost.waitFor(3000, new TestHost.Condition() {
                public boolean holds() {
                    return focusedRow() == 0;
                }
            }));
            // Row 0 is the folder: selecting it (the select code a touch screen sends, as the
            // fire key's release is left to taps there) shows the folder's list, whose first
            // row is the way back up.
            if (Platform.isTouch()) {
                // On a touch screen the select code -2035 with 2 goes straight to dispatchKey;
                // elsewhere the select key is pressed.
                WebClient.engine.dispatchKey(-2035, 2);
            } else {
                TestHost.key(TestHost.SELECT);
            }
            assertTrue(TestHost.waitFor(3000, new TestHost.Condition() {
                public boolean holds() {
                    FormView doc = WebClient.engine.currentPage().getCurrentItem();
                    // The folder's list is a new page item with two records, focused on row 0.
                    return doc != list0 && doc != null && doc.records.size() == 2 && focusedRow() == 0;
                }
            }));
        } finally {
            // Closing the list and clearing and reloading the store in finally leaves no bookmarks
            // behind for later tests, even after a failed assertion.
            WebClient.engine.closeBookmarks();
            Resources.deleteStore("bmk");
            BookmarkManager.reloadBookmarks();
        }
    }
}
