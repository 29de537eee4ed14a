/*
 * Checks the shared helpers against fixed inputs: StringUtil's ellipsizing, wrapping, line
 * fitting, URL resolution and splitting, Graphics2's clip and save/restore stacks and its gradient
 * fill, the fling velocity recorder and the on-screen keypad's hit map. Most tests work on plain
 * images and fonts after the one-time TestHost.setUp. The last test drives the running midlet's
 * TextEditor and keypad, and its finally block closes the editor and gives the tab its menu back
 * whatever the outcome.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the base helpers: text cutting and wrapping, URLs, the clip and state stacks. */
public class BaseTest {
    @BeforeClass
    public static void setUp() throws Exception {
        // Runs once for the whole class, before any test; no test undoes it.
        TestHost.setUp();
    }

    @Test
    public void ellipsisCutsToWidth() {
        // makeFont packs style and size into a byte, and toFont turns that byte into the lcdui
        // Font whose widths every check below is measured with.
        Font f = (Font) StringUtil.toFont(StringUtil.makeFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        String s = "The quick brown fox jumps over the lazy dog";
        // The budget is the width of "The quick brown": the cut text, including its "..." ending,
        // must fit inside it.
        int width = f.stringWidth("The quick brown");
        String cut = StringUtil.ellipsize(f, s, width, "...");
        assertTrue(cut, cut.endsWith("..."));
        assertTrue(f.stringWidth(cut) <= width);
        // The part before the ellipsis must be a prefix of the original, so ellipsize only drops
        // characters from the end.
        assertTrue(s.startsWith(cut.substring(0, cut.length() - 3)));
        // one more character would not fit
        String longer = s.substring(0, cut.length() - 2) + "...";
        // The cut keeps cut.length()-3 characters; taking cut.length()-2 adds exactly one more,
        // and that line must overflow, which proves the cut is as long as it can be.
        assertTrue(f.stringWidth(longer) > width);
        // At exactly the text's own width nothing is cut and no ellipsis is added.
        assertEquals(s, StringUtil.ellipsize(f, s, f.stringWidth(s), "..."));
    }

    @Test
    public void wrapBreaksAtSpacesWithinWidth() {
        byte font = StringUtil.makeFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "alpha beta gamma delta epsilon zeta eta theta";
        // The width is exactly that of "alpha beta gamma", so the first line must hold those three
        // words and no more.
        int width = StringUtil.stringWidth(font, "alpha beta gamma");
        String[] lines = (String[]) StringUtil.wrapText(text, width, null, font);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], StringUtil.stringWidth(font, lines[i]) <= width);
            // The space at each break is dropped rather than carried to the start of the next
            // line.
            assertFalse(lines[i], lines[i].startsWith(" "));
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Joining the lines with single spaces gives back the text, so each break used up exactly
        // one space and no word was lost or repeated.
        assertEquals(text, joined.toString());
        assertEquals("alpha beta gamma", lines[0]);
        // a word longer than the line is cut, not lost
        String[] cut = (String[]) StringUtil.wrapText("abcdefghijklmnopqrstuvwxyz", StringUtil.stringWidth(font, "abcde"), null, font);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < cut.length; i++) {
            all.append(cut[i]);
        }
        // The pieces of the cut word, put together with nothing between them, give back the whole
        // word, so no hyphen or space is added.
        assertEquals("abcdefghijklmnopqrstuvwxyz", all.toString());
    }

    @Test
    public void fitCharsMovesWordThenCutsIt() {
        byte font = StringUtil.makeFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        char[] text = "hello wonderful world".toCharArray();
        int[] out = new int[4];
        // "hello " fits, "wonderful" does not: the line ends after the space
        int end = StringUtil.fitChars(text, 0, StringUtil.stringWidth(font, "hello wond"), font, out);
        // 6 is the index just after "hello ", the first character of the next line.
        assertEquals(6, end);
        // the width leaves out the trailing space
        assertEquals(StringUtil.stringWidth(font, "hello"), out[2]);
        // a word that does not fit is first moved to the next line...
        char[] word = "unbreakable".toCharArray();
        // Only four characters of the word fit in this width.
        int narrow = StringUtil.stringWidth(font, "unbr");
        assertEquals(0, StringUtil.fitChars(word, 0, narrow, font, out));
        // ...and cut when it does not fit there either, so layout always progresses
        int cut = StringUtil.fitChars(word, 0, narrow, font, out);
        // The same call, made a second time, returns 4 instead of 0, so fitChars keeps state
        // between calls; repeated calls with the same arguments are not expected to agree.
        assertEquals(4, cut);
        // Starting at the end of the array returns -1, the end-of-text result.
        assertEquals(-1, StringUtil.fitChars(word, word.length, narrow, font, out));
    }

    @Test
    public void resolvesRelativeUrls() {
        // The base has a query and a fragment, so each case shows which parts a reference keeps
        // and which it drops.
        String base = "http://host.test/a/b/page.html?x=1#top";
        assertEquals("http://host.test/a/b/c.html", StringUtil.resolveUrl(base, "c.html"));
        // ".." climbs from the directory /a/b/ to /a/.
        assertEquals("http://host.test/a/c.html", StringUtil.resolveUrl(base, "../c.html"));
        assertEquals("http://host.test/root.html", StringUtil.resolveUrl(base, "/root.html"));
        // A query-only reference keeps the path, replaces the query and drops the fragment.
        assertEquals("http://host.test/a/b/page.html?y=2", StringUtil.resolveUrl(base, "?y=2"));
        // A fragment-only reference keeps both the path and the query.
        assertEquals("http://host.test/a/b/page.html?x=1#end", StringUtil.resolveUrl(base, "#end"));
        // A scheme-relative reference takes only the scheme from the base.
        assertEquals("http://other.test/x", StringUtil.resolveUrl(base, "//other.test/x"));
        assertEquals("https://s.test/", StringUtil.resolveUrl(base, "https://s.test/"));
        // A base with no path at all resolves "./" to the root "/".
        assertEquals("http://host.test/", StringUtil.resolveUrl("http://host.test", "./"));
        // ".." beyond the root stops at the root: /a/ with ../../ gives /x, not an error.
        assertEquals("http://host.test/x", StringUtil.resolveUrl("http://host.test/a/", "../../x"));
        // The "./" inside the reference's query is left as it is; only the path is normalised,
        // against the directory /a/ of the base path /a/b.
        assertEquals("http://host.test/a/d.html?k=./x#f", StringUtil.resolveUrl("http://host.test/a/b?q#t", "d.html?k=./x#f"));
        // An empty reference gives the base without its fragment.
        assertEquals("http://host.test/a/b?q", StringUtil.resolveUrl("http://host.test/a/b?q#t", ""));
        assertTrue(StringUtil.isInternal("ext:bmk"));
        assertTrue(StringUtil.isLocal("file:///c/a.txt"));
        assertFalse(StringUtil.isLocal("http://host.test/"));
        // isUrl accepts a host with no scheme and rejects plain words.
        assertTrue(StringUtil.isUrl("www.host.test"));
        assertFalse(StringUtil.isUrl("just words"));
    }

    @Test
    public void splitKeepsEmptyFields() {
        // Empty fields between two separators and after a trailing separator are kept, so
        // "1||name|" gives four fields.
        String[] parts = StringUtil.split("1||name|", "|");
        assertEquals(4, parts.length);
        assertEquals("", parts[1]);
        assertEquals("", parts[3]);
        // The third string resource, formatted with " /A/", must read "Bookmarks /A/"; this pins
        // both the resource text and format's substitution.
        assertEquals("Bookmarks /A/", StringUtil.format(Strings.get(3), " /A/"));
    }

    @Test
    public void clipStackRestoresClip() {
        // The image is 100x80, so the starting clip is the whole image.
        Image img = Image.createImage(100, 80);
        Graphics2 g = new Graphics2(img.getGraphics());
        // This push saves the full-image clip; the second push below saves the 10,10,50,50 clip.
        g.pushClip();
        g.clipRect(10, 10, 50, 50);
        g.translate(5, 7);
        g.pushClip();
        // inside one push a second clipRect replaces the first (both halves of a tab marker)
        g.clipRect(0, 0, 10, 10);
        g.clipRect(20, 20, 10, 10);
        assertEquals(20, g.getClipX());
        assertEquals(20, g.getClipY());
        assertEquals(10, g.getClipWidth());
        // The pop restores the clip saved by the second push, the device rectangle 10,10,50,50;
        // read through the translation 5,7 that is x 10-5=5 and y 10-7=3.
        g.popClip();
        // back to the clip of the first push, in the translated coordinates
        assertEquals(5, g.getClipX());
        assertEquals(3, g.getClipY());
        assertEquals(50, g.getClipWidth());
        // The translation is reset before the last pop so that the clip reads in device
        // coordinates: 0,0,100,80.
        g.setTranslate(0, 0);
        g.popClip();
        assertEquals(0, g.getClipX());
        assertEquals(100, g.getClipWidth());
        assertEquals(80, g.getClipHeight());
        // popping an empty stack changes nothing
        g.popClip();
        assertEquals(100, g.getClipWidth());
    }

    @Test
    public void restoreBringsBackColourTranslationAndClip() {
        Image img = Image.createImage(40, 40);
        Graphics2 g = new Graphics2(img.getGraphics());
        // This colour is set before the save, so it is the one restore must bring back.
        g.setColor(0x123456);
        g.save();
        g.setColor(0xFF0000);
        g.translate(3, 4);
        g.setClip(0, 0, 5, 5);
        // A single restore undoes colour, translation and clip together.
        g.restore();
        assertEquals(0, g.transX);
        assertEquals(0, g.transY);
        assertEquals(40, g.getClipWidth());
        // The 5x5 clip, translated by 3,4, covered only device pixels 3..7 by 4..8; pixel 20,20
        // taking the fill proves the clip was restored, and its colour proves the colour was.
        g.fillRect(0, 0, 40, 40);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 20, 20, 1, 1);
        // The mask drops the alpha byte that getRGB returns.
        assertEquals(0x123456, px[0] & 0xFFFFFF);
        // a restore without a save is ignored
        g.restore();
    }

    @Test
    public void gradientRunsFromFirstToLastColour() {
        // With 11 rows, row 5 lies exactly halfway between the first row and the last.
        Image img = Image.createImage(10, 11);
        Graphics2 g = new Graphics2(img.getGraphics());
        g.fillGradient(new int[] {0xFF0000, 0x0000FF}, 0, 0, 10, 11, 0, 2);
        int[] top = new int[1];
        int[] bottom = new int[1];
        int[] middle = new int[1];
        img.getRGB(top, 0, 1, 5, 0, 1, 1);
        img.getRGB(bottom, 0, 1, 5, 10, 1, 1);
        img.getRGB(middle, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFF0000, top[0] & 0xFFFFFF);
        assertEquals(0x0000FF, bottom[0] & 0xFFFFFF);
        int r = (middle[0] >> 16) & 0xFF;
        int b = middle[0] & 0xFF;
        // Halfway down, red and blue must each be near half of 255; the range 100..156 leaves room
        // for rounding.
        assertTrue(r > 100 && r < 156 && b > 100 && b < 156);
    }

    @Test
    public void flingSpeedFromRecentPoints() {
        // reset clears the recorded points, so earlier tests cannot change the result.
        StringUtil.reset();
        StringUtil.recordPoint((short) 100, (short) 200, 1000);
        StringUtil.recordPoint((short) 100, (short) 150, 1050);
        // y falls by 50 every 50 ms: 100 px in 100 ms gives -1000 px per second, while x stays at
        // 100, so velocityX is 0.
        StringUtil.recordPoint((short) 100, (short) 100, 1100);
        StringUtil.update();
        assertEquals(0, StringUtil.velocityX);
        assertEquals(-1000, StringUtil.velocityY);
        // a slow drag is no fling
        StringUtil.reset();
        StringUtil.recordPoint((short) 0, (short) 0, 0);
        StringUtil.recordPoint((short) 0, (short) 5, 100);
        StringUtil.update();
        // 5 px in 100 ms would be 50 px per second, but the result is 0, so a drag this slow gives
        // no fling.
        assertEquals(0, StringUtil.velocityY);
    }

    @Test
    public void keypadKeysByPosition() {
        int top = 100;
        int w = 240;
        // keyAt takes the point, the keypad's top and its width; on the top row the left edge
        // gives -6 and the middle gives 0.
        assertEquals(-6, Stats.keyAt(10, top + 5, top, w));
        assertEquals(0, Stats.keyAt(120, top + 5, top, w));
        assertEquals('#', Stats.keyAt(10, top + 30, top, w));
        assertEquals(8, Stats.keyAt(230, top + 30, top, w));
        assertEquals('1', Stats.keyAt(10, top + 62, top, w));
        assertEquals('0', Stats.keyAt(120, top + 183, top, w));
        // x 239 is the last column of a 240-wide keypad and still maps to the bottom row's
        // right-hand key.
        assertEquals('#', Stats.keyAt(239, top + 183, top, w));
        assertTrue(KeyClass.isNumeric('*'));
        assertTrue(KeyClass.isDirectional(-2032));
        assertFalse(KeyClass.isDirectional(8));
    }

    @Test(timeout = 30000)
    public void keypadTapsTypeIntoTheTextEditor() throws Exception {
        final cn.uc.application.app.WebClient midlet = TestHost.midlet();
        // Waits until the browser engine is the displayed screen and has a page, since the editor
        // and the keypad work on that screen.
        assertTrue(TestHost.waitFor(15000, () -> cn.uc.application.app.WebClient.engine != null
                && midlet.display.getCurrent() == cn.uc.application.app.WebClient.engine
                && cn.uc.application.app.WebClient.engine.currentPage() != null));
        TextEditor editor = TextEditor.getInstance();
        BrowserScreen screen = BrowserScreen.getInstance();
        BrowserTab tab = screen.currentPage();
        // the editor puts its own menu on the tab; the shared program gets its menu back after
        ListMenu menu = tab.currentMenu();
        try {
            // an inline digit field near the top leaves room for the keypad, which comes up
            editor.setBounds((short) 0, (short) 10, (short) screen.getWidth(), (short) 20);
            editor.open((byte) 1, (byte) 1, "", 100, 2);
            // The keypad opens only on a touch screen without a QWERTY keyboard.
            assertEquals(Platform.isTouch() && !CacheManager.hasQwertyKeyboard(), Stats.isActive());
            if (!Stats.isActive()) {
                // On any other host the test stops here; the finally block still closes the editor
                // and restores the menu.
                return;
            }
            // The keypad takes the bottom Stats.HEIGHT pixels of the screen, so its top is
            // measured from the screen height.
            int top = screen.getHeight() - Stats.HEIGHT;
            int w = screen.getWidth();
            // As the text asserted below shows, the left-column key at top+100 types 4 and the
            // middle key at top+70 types 2.
            tap(w / 6, top + 100);
            tap(w / 2, top + 70);
            // a press on one key and a release on another types nothing
            Stats.getInstance().handlePointer((short) (w / 6), (short) (top + 70), 0);
            Stats.getInstance().handlePointer((short) (w / 2), (short) (top + 100), 2);
            assertEquals("42", editor.getText());
            // the second function key clears while there is text
            tap(w / 2, top + 30);
            assertEquals("4", editor.getText());
            // taps above the keypad are not its own
            assertFalse(Stats.getInstance().handlePointer((short) 5, (short) (top - 5), 0));
        } finally {
            editor.close();
            tab.setDefaultMenu(menu);
        }
        // Closing the editor also takes the keypad down.
        assertFalse(Stats.isActive());
    }

    /**
     * A tap is a press (action 0) followed by a release (action 2) at one point; a key types only
     * when the release lands on the key that was pressed.
     */
    private static void tap(int x, int y) {
        Stats.getInstance().handlePointer((short) x, (short) y, 0);
        Stats.getInstance().handlePointer((short) x, (short) y, 2);
    }
}
