/*
 * Builds a FormView page from HTML text in two passes over one char array. collectStyles first
 * tokenizes only to gather <style> rules into cssRules; parse then tokenizes again and hands each
 * token to addChars, startTag or endTag. These keep the stack of open elements and, beside it,
 * stacks of list counters, inline styles, block fonts and tables, and call the FormView builder in
 * document order. Text waits in run until flushText writes it, before the next structural call.
 * The stacks, cssRules and title are never cleared, so each instance parses one page. The static
 * methods build error, history, image and text pages without this state.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Turns the HTML of a fetched page into a FormView document through the FormView builder. A small
 * hand-written tokenizer reads tags, attributes, text and entities; block tags become blocks,
 * inline tags styles, and the simple CSS of style attributes and &lt;style&gt; rules (colours,
 * fonts, alignment, margins, paddings, borders, widths) goes into the style entries that
 * LayoutNode reads.
 */
public class HtmlParser {

    /**
     * Token kinds returned by nextToken. parse's loop stops at EOF, and skipElement and
     * collectStyles test for START and END.
     */
    private static final int EOF = 0;

    private static final int TEXT = 1;

    private static final int START = 2;

    private static final int END = 3;

    /**
     * Tags that start a block of their own.
     */
    private static final String BLOCK_TAGS = " body p div h1 h2 h3 h4 h5 h6 ul ol li dl dt dd blockquote pre center form table "
            + "tr address section article header footer nav main aside figure figcaption fieldset legend caption hr ";

    /**
     * Tags with no end tag.
     */
    private static final String VOID_TAGS = " br img input hr meta link base area col param source embed wbr ";

    /**
     * Tags whose content is skipped. Scripts do not run, so noscript content is shown.
     */
    private static final String SKIP_TAGS = " script style template object svg ";

    /**
     * FormView.zoomLevel (256 = 1.0) of zoomMode 0-4, the View menu's "Zoom: smallest" to "Zoom:
     * largest"; images are only enlarged, so the two smaller steps show them at their own size.
     */
    private static final int[] ZOOM_LEVELS = {128, 192, 256, 384, 512};

    /**
     * Parallel to ENTITY_CHARS: the name at index k decodes to the char at index k, so both arrays
     * must keep the same length and order. Names are compared with equals, so case matters and
     * &AMP; is left as written.
     */
    private static final String[] ENTITY_NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "middot",
        "raquo", "laquo", "hellip", "mdash", "ndash", "bull", "trade", "euro", "yen", "pound", "times", "divide", "deg",
        "ldquo", "rdquo", "lsquo", "rsquo", "cent", "sect", "para", "plusmn", "frac12", "shy"};

    private static final char[] ENTITY_CHARS = {'&', '<', '>', '"', '\'', '\u00a0', '\u00a9', '\u00ae', '\u00b7',
        '\u00bb', '\u00ab', '\u2026', '\u2014', '\u2013', '\u2022', '\u2122', '\u20ac', '\u00a5', '\u00a3', '\u00d7',
        '\u00f7', '\u00b0', '\u201c', '\u201d', '\u2018', '\u2019', '\u00a2', '\u00a7', '\u00b6', '\u00b1', '\u00bd', '\u00ad'};

    /**
     * Parallel to COLOR_VALUES by index. parseColor compares the lowercased value with each name,
     * so each spelling of the same colour (gray and grey, aqua and cyan, fuchsia and magenta)
     * needs its own entry.
     */
    private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "gray", "grey", "silver",
        "maroon", "navy", "purple", "teal", "olive", "lime", "aqua", "cyan", "fuchsia", "magenta", "yellow", "orange"};

    private static final int[] COLOR_VALUES = {0x000000, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0x808080, 0x808080,
        0xc0c0c0, 0x800000, 0x000080, 0x800080, 0x008080, 0x808000, 0x00ff00, 0x00ffff, 0x00ffff, 0xff00ff, 0xff00ff,
        0xffff00, 0xffa500};

    /**
     * Fetches image bytes for addImage. It may be null; then, unless image mode is 0, every image
     * with a src falls back to its alt text.
     */
    private final Loader loader;

    /**
     * Starts as the page URL and is replaced by a <base> href resolved against it. Links, frames,
     * images and form actions met later resolve against the new value, and it is the title when
     * the page has none.
     */
    private String baseUrl;

    /**
     * The page being built; parse creates it, fills it and returns it.
     */
    private FormView doc;

    // ---- tokenizer state ----

    private char[] src;

    /**
     * Index of the next unread char of src. Every tokenizer method advances it, and
     * readRawUntilEnd and skipElement move it past whole elements at once.
     */
    private int pos;

    private int len;

    /**
     * Lowercased name of the tag readTag read last; attrs holds that tag's attributes. Both change
     * with every token, so attr reflects the current tag only until nextToken runs again.
     */
    private String tagName;

    private Hashtable attrs;

    /**
     * Entity-decoded content of the last TEXT token; it is always at least one char long.
     */
    private String text;

    // ---- builder state ----

    private final StringBuffer run = new StringBuffer();

    /**
     * Set by white space that has not been written yet. The space is appended only when a visible
     * char or an inline item follows on a started line, so white space at the start of a line is
     * dropped.
     */
    private boolean spacePending = false;

    /**
     * True right after a line break or block edge; while it is set, pending white space is dropped
     * instead of written.
     */
    private boolean atLineStart = true;

    /**
     * Number of open pre blocks; while it is above zero, addChars keeps white space and line ends
     * as they are.
     */
    private int preDepth = 0;

    /**
     * Collapsed text of the <title> element; a later title element replaces an earlier one.
     */
    private String title;

    /**
     * Rules of the page's &lt;style&gt; elements, each {selectors, declarations} as parseSelectors
     * and parseDeclarations give them.
     */
    private final Vector cssRules = new Vector();

    /**
     * Open elements, innermost last (see entry).
     */
    private final Vector open = new Vector();

    /**
     * Ordered-list counters, innermost last (-1 for an unordered list).
     */
    private final Vector lists = new Vector();

    /**
     * Inline styles in force (b, i, font, span...), each {font style bits or -1, font size or -1,
     * colour or -1, background or -1, decoration or 0}, innermost last.
     */
    private final Vector inlineStack = new Vector();

    /**
     * Font {style bits, size} of each open block, innermost last; the first is the page font.
     */
    private final Vector fontStack = new Vector();

    /**
     * Tables open: {border width} of each, innermost last.
     */
    private final Vector tables = new Vector();

    /**
     * The current form: {action, method, enctype}, or null outside a form.
     */
    private String[] form;

    /**
     * Set between a <select> start tag and its end. Text there is dropped unless an option is
     * open.
     */
    private boolean inSelect = false;

    /**
     * The value attribute of the open option, or null; endOption then uses the option's label as
     * its value.
     */
    private String optionValue;

    private boolean optionSelected;

    /**
     * Raw text of the open option, collapsed into its label by endOption.
     */
    private final StringBuffer optionText = new StringBuffer();

    private boolean inOption = false;

    /**
     * Number of selects begun. Each select gets the next number, and endTag ends number
     * selectCount - 1, the last one begun.
     */
    private int selectCount = 0;

    /**
     * url is the page's own address. It is the first base for relative URLs and the fallback
     * title. loader may be null.
     */
    HtmlParser(Loader loader, String url) {
        this.loader = loader;
        this.baseUrl = url;
    }

    /**
     * Parses html into a new FormView page for the URL given to the constructor.
     */
    public FormView parse(String html) {
        src = html.toCharArray();
        len = src.length;
        pos = 0;
        // Style rules must be known before any element starts, because applyStyles matches each
        // new element against cssRules. collectStyles leaves pos anywhere, so it is reset to 0 for
        // the building pass.
        collectStyles();
        pos = 0;
        doc = FormView.create();
        // The View menu's settings: the base font (small or medium) and the zoom of the images.
        doc.font = StringUtil.getFont(Font.STYLE_PLAIN, Resources.fontMode == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        // ZOOM_LEVELS has five entries, so zoomMode must be 0 to 4. For example, mode 3 gives 384,
        // which is 1.5 times the normal 256.
        doc.zoomLevel = ZOOM_LEVELS[Resources.zoomMode];
        doc.setUrl(baseUrl);
        doc.beginContent();
        // The page font seeds fontStack, so blocks and inline elements add their bits and sizes to
        // it. When toFont gives no Font, plain style and medium size are used.
        Font pageFont = (Font) StringUtil.toFont(doc.font);
        fontStack.addElement(new int[] {pageFont != null ? pageFont.getStyle() : Font.STYLE_PLAIN,
            pageFont != null ? pageFont.getSize() : Font.SIZE_MEDIUM});
        int kind;
        // Each token goes to the builder methods. Text is only gathered into run here; flushText
        // writes it as an item later.
        while ((kind = nextToken()) != EOF) {
            switch (kind) {
                case TEXT:
                    addChars(text);
                    break;
                case START:
                    startTag();
                    break;
                case END:
                    endTag(tagName);
                    break;
                default:
                    break;
            }
        }
        // Elements still open at the end of the source close innermost first. endTag with the
        // innermost entry's own tag finds that entry at once, so each pass removes at least one
        // entry and the loop ends.
        while (open.size() > 0) {
            endTag(((Object[]) open.lastElement())[0].toString());
        }
        // Text after the last element, or text left when the last element closed, goes in before
        // the content ends.
        flushText();
        doc.endContent();
        // An empty or missing title falls back to baseUrl, which a <base> tag may have changed.
        doc.setTitle(title != null && title.length() > 0 ? title : baseUrl);
        doc.commit();
        return doc;
    }

    // ---- pages made without HTML ---------------------------------------------------------------

    /**
     * The page shown when a load fails: a title, the address, the reason, and a link that tries
     * the address again.
     */
    public static FormView errorPage(String url, String reason) {
        FormView page = FormView.create();
        page.setUrl(url);
        page.beginContent();
        CellStyle heading = new CellStyle();
        // The heading style: key 7 takes a bold large font object, and key 24 (the bottom margin
        // in setBox's order) takes 6 px in thousandths.
        heading.set(7, StringUtil.getFont(Font.STYLE_BOLD, Font.SIZE_LARGE), (byte) 16);
        heading.set(24, 6000, (byte) 9);
        // The style is set before beginBlock, the same order startBlock uses, so it belongs to the
        // heading block.
        page.setStyle(heading);
        page.beginBlock();
        page.addText("Page could not be opened");
        page.endBlock();
        page.addText(url);
        page.newLine();
        if (reason != null && reason.length() > 0) {
            page.addText(reason);
            page.newLine();
        }
        // The retry link points at the failed URL itself and has no title.
        page.beginLink(url, null);
        page.addText("Try again");
        page.endLink();
        page.newLine();
        page.endContent();
        page.setTitle("Error");
        page.commit();
        return page;
    }

    /**
     * The history page: the visited URLs, newest first, each a link on its own line.
     */
    static FormView historyPage(String url, Vector urls) {
        FormView page = FormView.create();
        page.setUrl(url);
        page.beginContent();
        // A null list counts as empty. The loop walks from the last element back, so the newest
        // visit, which History stores last, comes first.
        int count = urls == null ? 0 : urls.size();
        for (int i = count - 1; i >= 0; i--) {
            String visited = (String) urls.elementAt(i);
            page.beginLink(visited, null);
            page.addText(visited);
            page.endLink();
            page.newLine();
        }
        if (count == 0) {
            page.addText("No pages visited yet");
        }
        page.endContent();
        // The title is Strings.get(44) when that gives non-empty text, else the word History.
        String title = Strings.get(44);
        page.setTitle(title != null && title.length() > 0 ? title : "History");
        page.commit();
        return page;
    }

    /**
     * A page that shows one fetched image.
     */
    static FormView imagePage(String url, byte[] data) {
        FormView page = FormView.create();
        page.setUrl(url);
        page.beginContent();
        // The URL, as bytes, names the image and data holds its bytes; there is no alt text.
        page.addImage(StringUtil.toBytes(url), null, data);
        page.endContent();
        // The title is the last path segment: a URL ending in /img/pic.png gives pic.png, and a
        // URL ending in / gives an empty title.
        page.setTitle(url.substring(url.lastIndexOf('/') + 1));
        page.commit();
        return page;
    }

    /**
     * A page that shows plain text, one line per source line.
     */
    static FormView textPage(String url, String body) {
        FormView page = FormView.create();
        page.setUrl(url);
        page.beginContent();
        // Lines are split on LF only. A CR left at the end of a line is removed, so CRLF and LF
        // text give the same lines. An empty line adds only a line break, which keeps blank lines
        // in the view.
        String[] lines = StringUtil.split(body, "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0) {
                page.addText(line);
            }
            page.newLine();
        }
        page.endContent();
        page.setTitle(url);
        page.commit();
        return page;
    }

    /**
     * The charset a &lt;meta&gt; tag names in the first 2 KB of the page, or null.
     */
    static String sniffCharset(byte[] data) {
        // Only the first 2048 bytes are read, each byte taken as one char, which is enough to find
        // an ASCII meta tag in any ASCII-compatible encoding.
        int n = data.length < 2048 ? data.length : 2048;
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) (data[i] & 0xff));
        }
        String head = sb.toString().toLowerCase();
        int at = head.indexOf("charset=");
        // The first charset= must come after some <meta. If the first charset= comes before any
        // meta, the result is null even when a later one is inside a meta. For example, <meta
        // charset="utf-8"> gives utf-8, and content="text/html; charset=ISO-8859-1" gives
        // iso-8859-1, lowercased.
        int meta = head.indexOf("<meta");
        if (at < 0 || meta < 0 || meta > at) {
            return null;
        }
        int start = at + 8;
        while (start < head.length() && (head.charAt(start) == '"' || head.charAt(start) == '\'')) {
            start++;
        }
        int end = start;
        // The name ends at a quote, space, semicolon, slash or >. Quotes right after = were
        // skipped above, so quoted and bare forms both work.
        while (end < head.length() && "\"' ;/>".indexOf(head.charAt(end)) < 0) {
            end++;
        }
        return end > start ? head.substring(start, end) : null;
    }

    // ---- tokenizer -----------------------------------------------------------------------------

    private boolean lookingAt(String s) {
        // Compares s with the source at pos. Only the source chars are lowered, so s must be given
        // in lower case. The result is false whenever s would run past len.
        int n = s.length();
        if (pos + n > len) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (Character.toLowerCase(src[pos + i]) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * ASCII letters only. A < followed by anything else (a digit, a space, a non-Latin letter)
     * starts no tag and is read as text.
     */
    private static boolean isLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Reads the next token: TEXT (in text), START or END (in tagName and attrs), or EOF.
     * Comments, doctypes and processing instructions are skipped.
     */
    private int nextToken() {
        while (pos < len) {
            if (src[pos] == '<') {
                // A comment runs to the first -->. An unterminated comment swallows the rest of
                // the page.
                if (lookingAt("<!--")) {
                    int end = indexOf("-->", pos + 4);
                    pos = end < 0 ? len : end + 3;
                    continue;
                }
                // Doctypes and processing instructions end at the first >, with no quote handling.
                if (lookingAt("<!") || lookingAt("<?")) {
                    int end = indexOf(">", pos);
                    pos = end < 0 ? len : end + 1;
                    continue;
                }
                // A start tag needs a letter right after <. pos moves onto the name before
                // readTag.
                if (pos + 1 < len && isLetter(src[pos + 1])) {
                    pos++;
                    readTag();
                    return START;
                }
                // An end tag needs </ followed by a letter; </ followed by anything else is read
                // as text.
                if (pos + 2 < len && src[pos + 1] == '/' && isLetter(src[pos + 2])) {
                    pos += 2;
                    readTag();
                    return END;
                }
            }
            // Text runs from here to the next <. It always takes at least one char, so a < that
            // starts no tag becomes text and the loop advances: "a < b" gives the tokens "a " and
            // "< b".
            int start = pos;
            pos++;
            while (pos < len && src[pos] != '<') {
                pos++;
            }
            text = decodeEntities(new String(src, start, pos - start));
            return TEXT;
        }
        return EOF;
    }

    /**
     * Case-sensitive search in src, starting at from; returns -1 when not found. The bound len -
     * s.length() keeps src[i + k] inside the array.
     */
    private int indexOf(String s, int from) {
        char first = s.charAt(0);
        for (int i = from; i <= len - s.length(); i++) {
            if (src[i] != first) {
                continue;
            }
            int k = 1;
            while (k < s.length() && src[i + k] == s.charAt(k)) {
                k++;
            }
            if (k == s.length()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a tag name and its attributes, up to and past the closing '&gt;'.
     */
    private void readTag() {
        // pos is on the first char of the name. The name ends at white space, > or /, so <br/>
        // gives br.
        int start = pos;
        while (pos < len && !isSpace(src[pos]) && src[pos] != '>' && src[pos] != '/') {
            pos++;
        }
        tagName = new String(src, start, pos - start).toLowerCase();
        attrs = new Hashtable();
        while (pos < len) {
            // Slashes between attributes are skipped like white space, so a self-closing /> needs
            // no special case.
            while (pos < len && (isSpace(src[pos]) || src[pos] == '/')) {
                pos++;
            }
            if (pos >= len) {
                break;
            }
            // The tag ends at the first > outside a quoted value; a > inside quotes stays in the
            // value.
            if (src[pos] == '>') {
                pos++;
                break;
            }
            start = pos;
            while (pos < len && !isSpace(src[pos]) && src[pos] != '=' && src[pos] != '>' && src[pos] != '/') {
                pos++;
            }
            String name = new String(src, start, pos - start).toLowerCase();
            while (pos < len && isSpace(src[pos])) {
                pos++;
            }
            // An attribute with no = keeps the empty string, so containsKey tests for selected,
            // checked and multiple still see it.
            String value = "";
            if (pos < len && src[pos] == '=') {
                pos++;
                while (pos < len && isSpace(src[pos])) {
                    pos++;
                }
                if (pos < len && (src[pos] == '"' || src[pos] == '\'')) {
                    char quote = src[pos++];
                    start = pos;
                    // An unterminated quote makes the value run to the end of the source.
                    while (pos < len && src[pos] != quote) {
                        pos++;
                    }
                    value = new String(src, start, pos - start);
                    if (pos < len) {
                        pos++;
                    }
                } else {
                    start = pos;
                    // An unquoted value ends at white space or > only, so a / inside it is kept
                    // and href=/a/ stays whole.
                    while (pos < len && !isSpace(src[pos]) && src[pos] != '>') {
                        pos++;
                    }
                    value = new String(src, start, pos - start);
                }
                // Values are entity-decoded, so an href of ?a=1&amp;b=2 becomes ?a=1&b=2.
                value = decodeEntities(value);
            }
            // A repeated attribute keeps its first value. A nameless piece, such as a stray =, is
            // dropped.
            if (name.length() > 0 && !attrs.containsKey(name)) {
                attrs.put(name, value);
            }
        }
    }

    /**
     * Returns the raw content up to the end tag of name and moves past that end tag.
     */
    private String readRawUntilEnd(String name) {
        // Used for elements whose content is not tokenized: script, style, title, textarea, button
        // and iframe. lookingAt finds the end tag in any case. The content comes back raw, without
        // entity decoding.
        int start = pos;
        String close = "</" + name;
        while (pos < len) {
            if (src[pos] == '<' && lookingAt(close)) {
                String content = new String(src, start, pos - start);
                int end = indexOf(">", pos);
                // pos moves past the > of the end tag, or to the end when no > follows.
                pos = end < 0 ? len : end + 1;
                return content;
            }
            pos++;
        }
        // With no end tag, the rest of the source is the content and pos is left at len.
        return new String(src, start, len - start);
    }

    /**
     * Replaces character references (&amp;name; &amp;#n; &amp;#xh;) with their characters.
     */
    static String decodeEntities(String s) {
        // A string with no & comes back as it is, without copying.
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        sb.append(s.substring(0, amp));
        int i = amp;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c != '&') {
                sb.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i);
            // A reference needs a ; within 10 chars of the &, so names of 1 to 9 chars are tried.
            // &; and a bare & with no ; near it are copied literally.
            if (semi > i + 1 && semi - i <= 10) {
                String name = s.substring(i + 1, semi);
                int code = -1;
                // Numeric forms: &#65; and &#x41; give the same char.
                if (name.charAt(0) == '#') {
                    try {
                        if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
                            code = Integer.parseInt(name.substring(2), 16);
                        } else {
                            code = Integer.parseInt(name.substring(1));
                        }
                    } catch (NumberFormatException e) {
                        code = -1;
                    }
                } else {
                    for (int k = 0; k < ENTITY_NAMES.length; k++) {
                        if (ENTITY_NAMES[k].equals(name)) {
                            code = ENTITY_CHARS[k];
                            break;
                        }
                    }
                }
                // Zero, negative, unknown and above-U+FFFF codes fail this test. The & is then
                // copied as a plain char and the scan goes on right after it.
                if (code > 0 && code < 0x10000) {
                    sb.append((char) code);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // ---- text ----------------------------------------------------------------------------------

    /**
     * Adds page text; outside &lt;pre&gt; runs of white space collapse into one space, and none is
     * kept at the start of a line.
     */
    private void addChars(String s) {
        // Text inside an open option becomes its label, gathered until endOption. Other text
        // inside a select is dropped.
        if (inOption) {
            optionText.append(s);
            return;
        }
        if (inSelect) {
            return;
        }
        // In pre, white space is kept and each LF ends a line through lineBreak. A CR just before
        // the LF is left out, so CRLF source gives one break per line.
        if (preDepth > 0) {
            int start = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    run.append(s.substring(start, i > start && s.charAt(i - 1) == '\r' ? i - 1 : i));
                    lineBreak();
                    start = i + 1;
                }
            }
            run.append(s.substring(start));
            atLineStart = false;
            return;
        }
        // Outside pre, each run of white space becomes one space, written only before the next
        // visible char and never at a line start. For example, "  a \n b " adds "a b" and leaves
        // spacePending set, so its last space appears only if more content follows.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isSpace(c)) {
                spacePending = true;
                continue;
            }
            if (spacePending && !atLineStart) {
                run.append(' ');
            }
            spacePending = false;
            atLineStart = false;
            run.append(c);
        }
    }

    /**
     * Adds the text gathered so far as one text item.
     */
    private void flushText() {
        // Writes run as one addText item. It is called before each structural builder call, so
        // text lands in the element it was read in.
        if (run.length() > 0) {
            String openTag = innermost();
            if ("table".equals(openTag) || "tr".equals(openTag)) {
                // Text between cells has no place in a table.
                run.setLength(0);
                return;
            }
            // With inline elements open, their combined style is set just before the text. With
            // none open, no style is set here.
            if (inlineStack.size() > 0) {
                doc.setStyle(inlineStyle());
            }
            doc.addText(run.toString());
            run.setLength(0);
            // Written text means the line has content, so a following pending space will be
            // written.
            atLineStart = false;
        }
    }

    /**
     * The style of text under the inline elements now open: their font styles added to the
     * block's font, the innermost size, colour, background and decoration.
     */
    private CellStyle inlineStyle() {
        // Starts from the innermost block's font and applies the inline entries outermost first. A
        // STYLE_PLAIN entry clears the bits (font-weight: normal inside b); other entries add
        // theirs; a size entry replaces the size. For example, an i inside a bold block gives BOLD
        // | ITALIC at the block's size.
        int[] block = (int[]) fontStack.lastElement();
        int fontStyle = block[0];
        int size = block[1];
        boolean fontSet = false;
        CellStyle style = new CellStyle();
        for (int i = 0; i < inlineStack.size(); i++) {
            int[] inline = (int[]) inlineStack.elementAt(i);
            if (inline[0] != -1) {
                fontStyle = inline[0] == Font.STYLE_PLAIN ? Font.STYLE_PLAIN : fontStyle | inline[0];
                fontSet = true;
            }
            if (inline[1] != -1) {
                size = inline[1];
                fontSet = true;
            }
            if (inline[2] != -1) {
                // Keys 4, 0 and 17 are the ones applyDeclaration fills for color, background-color
                // and line-through. Inner entries set them after outer ones.
                style.set(4, inline[2], (byte) 17);
            }
            if (inline[3] != -1) {
                style.set(0, inline[3], (byte) 17);
            }
            if (inline[4] != 0) {
                style.set(17, inline[4], (byte) 16);
            }
        }
        if (fontSet) {
            style.set(7, StringUtil.getFont(fontStyle, size), (byte) 16);
        }
        return style;
    }

    /**
     * Ends the current line (a &lt;br&gt;, or the edge of a block in flow).
     */
    private void lineBreak() {
        // Pending text is flushed first so it stays on the line being ended. The pending space is
        // dropped because the new line starts empty.
        flushText();
        doc.newLine();
        atLineStart = true;
        spacePending = false;
    }

    /**
     * Called before an inline item other than text: a pending space is kept as text.
     */
    private void beforeInline() {
        // An image, control or link start can follow a space that is still pending, so the space
        // is written as text first. The item then counts as content of the line.
        if (spacePending && !atLineStart) {
            run.append(' ');
        }
        spacePending = false;
        flushText();
        atLineStart = false;
    }

    // ---- tags ----------------------------------------------------------------------------------

    private static boolean isIn(String list, String tag) {
        // Lists and tag are padded with spaces, so only whole names match: h does not match h1,
        // and td is not found in thead.
        return list.indexOf(" " + tag + " ") >= 0;
    }

    /**
     * Null when the attribute is absent; "" when it is present with no value.
     */
    private String attr(String name) {
        return (String) attrs.get(name);
    }

    /**
     * The tag of the innermost open element, or "".
     */
    private String innermost() {
        return open.size() == 0 ? "" : (String) ((Object[]) open.lastElement())[0];
    }

    private void startTag() {
        String tag = tagName;
        // A skipped element is consumed up to its end tag. The style rules inside style elements
        // were already read by collectStyles.
        if (isIn(SKIP_TAGS, tag)) {
            readRawUntilEnd(tag);
            return;
        }
        if ("title".equals(tag)) {
            // The title is taken raw up to its end tag, then its entities are decoded and its
            // white space collapsed.
            title = collapse(decodeEntities(readRawUntilEnd(tag)));
            return;
        }
        if ("iframe".equals(tag) || "frame".equals(tag)) {
            // A frame is not shown in place; a link opens its page.
            String frameSrc = attr("src");
            // The link text is the frame's title attribute, else its name, else Frame. A
            // javascript: source, or a missing or empty src, adds nothing.
            String name = attr("title") != null ? attr("title") : attr("name");
            if ("iframe".equals(tag)) {
                // An iframe's content is consumed unread; a frame has no content to read.
                readRawUntilEnd(tag);
            }
            if (frameSrc != null && frameSrc.length() > 0 && !frameSrc.startsWith("javascript:")) {
                if (!atLineStart) {
                    lineBreak();
                }
                // The link gets a line of its own: a break before it unless already at a line
                // start, and one after it.
                doc.beginLink(StringUtil.resolveUrl(baseUrl, frameSrc), null);
                doc.addText("[" + (name != null && name.length() > 0 ? name : "Frame") + "]");
                doc.endLink();
                lineBreak();
            }
            return;
        }
        if ("base".equals(tag)) {
            String href = attr("href");
            if (href != null && href.length() > 0) {
                // Relative URLs later in the page resolve against the new base, and the document
                // gets it as well.
                baseUrl = StringUtil.resolveUrl(baseUrl, href);
                doc.baseUrl = baseUrl;
            }
            return;
        }
        CellStyle style = new CellStyle();
        int[] font = {-1, -1};
        // applyStyles also sets the hidden field from display:none. It is checked before any
        // output for this tag.
        boolean styled = applyStyles(tag, style, font);
        if (hidden) {
            // Not shown; a hidden field in it is still sent with its form.
            if ("textarea".equals(tag)) {
                // A hidden textarea's content must still be consumed so it is not read as page
                // text. A hidden input can still add a hidden field. Other non-void elements are
                // skipped with their whole content.
                readRawUntilEnd(tag);
            } else if ("input".equals(tag)) {
                addHiddenInput();
            } else if (!isIn(VOID_TAGS, tag)) {
                skipElement(tag);
            }
            return;
        }
        if ("textarea".equals(tag)) {
            // A textarea's raw content is its initial value.
            addTextArea(readRawUntilEnd(tag));
            return;
        }
        // An element of the same kind closes an open p, li, dt, dd, td or tr first, as the
        // parser of a browser does.
        closeImplied(tag);
        if ("br".equals(tag)) {
            lineBreak();
            return;
        }
        if ("img".equals(tag)) {
            addImage();
            return;
        }
        if ("input".equals(tag)) {
            addInput();
            return;
        }
        if ("hr".equals(tag)) {
            // A rule is LayoutNode's type-12 item, one line of the page's width.
            if (!atLineStart) {
                lineBreak();
            }
            // The rule is as wide as the view less 4 px, at least 1 px, and 5 px high; breaks
            // before and after give it a line of its own.
            doc.addSlot(new byte[] {12, 0, 0}, Math.max(1, doc.viewWidth - 4), 5);
            lineBreak();
            return;
        }
        // The remaining void tags (meta, link, col and the like) have no end tag, so nothing is
        // pushed for them.
        if (isIn(VOID_TAGS, tag)) {
            return;
        }
        if ("select".equals(tag)) {
            beforeInline();
            String name = attr("name");
            // The select takes the next selectCount number and the document's font. It is pushed
            // with neither a block nor a link, so its end tag can find and pop it.
            doc.beginSelect(selectCount++, name == null ? "" : name, doc.font, attrs.containsKey("multiple"));
            inSelect = true;
            open.addElement(entry(tag, Boolean.FALSE, Boolean.FALSE, null));
            return;
        }
        if ("option".equals(tag)) {
            // A new option ends the previous one, because option end tags are often left out. An
            // option outside a select is ignored.
            if (inSelect) {
                endOption();
                inOption = true;
                optionValue = attr("value");
                optionSelected = attrs.containsKey("selected");
                optionText.setLength(0);
            }
            return;
        }
        if ("button".equals(tag)) {
            // The label is the button's text content.
            String type = attr("type");
            String name = attr("name");
            String value = attr("value");
            // The button's content is read raw and reduced to its text: tags stripped, entities
            // decoded, white space collapsed. Empty content gives the label Submit.
            String label = collapse(stripTags(readRawUntilEnd(tag)));
            addSubmit(type, name, value, label.length() > 0 ? label : "Submit");
            return;
        }
        if ("table".equals(tag) || "tr".equals(tag) || "td".equals(tag) || "th".equals(tag) || "caption".equals(tag)) {
            startTablePart(tag, style, font);
            return;
        }
        // Row groups and colgroup are not pushed, so their rows go straight into the table and
        // their end tags find no entry and are ignored.
        if ("thead".equals(tag) || "tbody".equals(tag) || "tfoot".equals(tag) || "colgroup".equals(tag)) {
            return;
        }
        if ("form".equals(tag)) {
            String action = attr("action");
            String method = attr("method");
            // Any method other than post (in any case) is get. A missing enctype becomes the text
            // null, which is simply not multipart/form-data.
            form = new String[] {StringUtil.resolveUrl(baseUrl, action == null ? "" : action),
                method != null && "post".equals(method.toLowerCase()) ? "post" : "get", String.valueOf(attr("enctype")).toLowerCase()};
            doc.beginElement("form", new String[] {form[0], form[1]});
        }
        // form is also a block tag, so after beginElement a form falls through to here and opens a
        // block as well.
        if (isIn(BLOCK_TAGS, tag)) {
            startBlock(tag, style, font, (byte) 1, 0);
            // The marker goes into run after the li block opens, so it is the first text of the
            // item.
            if ("li".equals(tag)) {
                addBullet();
            }
            return;
        }
        // Inline elements: their font, colour and decoration apply to the text inside.
        int[] inline = null;
        // An inline element gets a style entry only if it set something. The entry takes colour,
        // background and decoration from style where their kinds are non-zero, and -1 or 0
        // otherwise.
        if (styled || font[0] != -1 || font[1] != -1) {
            inline = new int[] {font[0], font[1], style.kinds[4] != 0 ? style.values[4] : -1,
                style.kinds[0] != 0 ? style.values[0] : -1, style.kinds[17] != 0 ? style.values[17] : 0};
        }
        if ("a".equals(tag)) {
            String href = attr("href");
            // An a without href, or with a javascript: href, falls through and is treated as a
            // plain inline element.
            if (href != null && !href.startsWith("javascript:")) {
                beforeInline();
                String target = StringUtil.resolveUrl(baseUrl, href);
                // The style entry is pushed before beginLink so the link's own text gets it. link
                // = TRUE in the entry makes closeEntry end the link.
                if (inline != null) {
                    inlineStack.addElement(inline);
                }
                doc.beginLink(target, attr("title"));
                open.addElement(entry(tag, Boolean.FALSE, Boolean.TRUE, inline));
                return;
            }
        }
        if (inline != null) {
            // Text before the element keeps the style it had.
            if (spacePending && !atLineStart) {
                run.append(' ');
                spacePending = false;
            }
            flushText();
            inlineStack.addElement(inline);
        }
        // Every other start tag, styled or not (span, font, unknown names), is pushed so its end
        // tag has an entry to match and close.
        open.addElement(entry(tag, Boolean.FALSE, Boolean.FALSE, inline));
    }

    /**
     * Opens a block node of the given type (1 block, 19 table, 20 row, 21 cell with span) with
     * style; its font is remembered for the inline styles inside it.
     */
    private void startBlock(String tag, CellStyle style, int[] font, byte type, int span) {
        // Text gathered so far belongs before the block. Blocks force a line break; a row or cell
        // does not.
        flushText();
        if (!atLineStart && type != 20 && type != 21) {
            lineBreak();
        }
        if ("pre".equals(tag)) {
            // pre also forces the small font size for its text.
            preDepth++;
            font[1] = Font.SIZE_SMALL;
        }
        if ("ul".equals(tag) || "ol".equals(tag)) {
            // An ol counts from 1; -1 marks a ul, for which addBullet writes bullets.
            lists.addElement(new int[] {"ol".equals(tag) ? 1 : -1});
        }
        int[] parent = (int[]) fontStack.lastElement();
        // Style bits are added to the parent's, so a block cannot drop inherited bold (STYLE_PLAIN
        // adds nothing). The size is the block's own, or the parent's. For example, h2 inside an
        // italic block gives BOLD | ITALIC at the large size.
        int[] own = {font[0] == -1 ? parent[0] : font[0] | parent[0], font[1] == -1 ? parent[1] : font[1]};
        // Only a block with its own font or size gets a font object in key 7; the other blocks get
        // no font entry.
        if (font[0] != -1 || font[1] != -1) {
            style.set(7, StringUtil.getFont(own[0], own[1]), (byte) 16);
        }
        // A font entry is pushed even when the block has no font of its own, so closeEntry can pop
        // exactly one entry per block.
        fontStack.addElement(own);
        doc.setStyle(style);
        if (type == 1) {
            doc.beginBlock();
        } else {
            doc.beginBlock(type, span);
        }
        atLineStart = true;
        spacePending = false;
        // block = TRUE makes closeEntry end the block and pop fontStack.
        open.addElement(entry(tag, Boolean.TRUE, Boolean.FALSE, null));
    }

    /**
     * table, tr, td, th and caption: a table node holds row nodes, rows hold cell nodes. A row
     * or cell with no table (or row) around it gets one.
     */
    private void startTablePart(String tag, CellStyle style, int[] font) {
        if ("table".equals(tag)) {
            // Per table: a border flag (any border above 0 gives 1) and the cellpadding, 2 by
            // default, which the cells use as their padding.
            int border = StringUtil.toInt(attr("border"), 0);
            tables.addElement(new int[] {border > 0 ? 1 : 0, StringUtil.toInt(attr("cellpadding"), 2)});
            startBlock(tag, style, font, (byte) 19, 0);
            return;
        }
        if (tables.size() == 0) {
            // Outside a table a row is a plain block and a cell plain text.
            if ("tr".equals(tag) || "caption".equals(tag)) {
                startBlock(tag, style, font, (byte) 1, 0);
            } else {
                spacePending = true;
            }
            return;
        }
        if ("tr".equals(tag) || "caption".equals(tag)) {
            // A row or caption opens only directly inside a table. Elsewhere in a table the tag is
            // ignored and its content joins the open cell or row.
            if (!"table".equals(innermost())) {
                return;
            }
            startBlock(tag, style, font, (byte) 20, 0);
            if ("caption".equals(tag)) {
                // A caption is a one-cell row.
                startBlock("td", new CellStyle(), new int[] {Font.STYLE_BOLD, -1}, (byte) 21, 0);
            }
            return;
        }
        // td or th
        if ("table".equals(innermost())) {
            // A cell directly inside a table gets an implied row first.
            startBlock("tr", new CellStyle(), new int[] {-1, -1}, (byte) 20, 0);
        }
        // A cell whose innermost open element is not a row (a div inside a cell, say) is not
        // opened; its content stays where it is.
        if (!"tr".equals(innermost())) {
            return;
        }
        int[] table = (int[]) tables.lastElement();
        // Column spans only: with a row span LayoutNode's table layout gives up on the whole
        // table (its rows stay unplaced), so such a cell takes one row.
        int colspan = StringUtil.toInt(attr("colspan"), 1);
        // A span of 0 means one column. Only the low 7 bits are kept, so colspan=3 gives 3 and
        // colspan=200 gives 72.
        int span = colspan > 1 ? colspan & 0x7f : 0;
        // On each side (top, right, bottom, left), the cell gets the table's cellpadding as
        // padding unless it set its own; cellpadding 4 gives 4000. With a table border, a side
        // with no border width of its own gets a 1 px solid grey border.
        for (int side = 0; side < 4; side++) {
            if (!has(style, 38 + side)) {
                style.set(38 + side, table[1] * 1000, (byte) 9);
            }
            if (table[0] > 0 && !has(style, 30 + side)) {
                style.set(30 + side, 1000, (byte) 9);
                style.set(34 + side, Graphics2.LINE_SOLID, (byte) 16);
                style.set(26 + side, 0x808080, (byte) 17);
            }
        }
        if ("th".equals(tag)) {
            // th adds bold to whatever style bits the cell already has.
            font[0] = font[0] == -1 ? Font.STYLE_BOLD : font[0] | Font.STYLE_BOLD;
        }
        startBlock(tag, style, font, (byte) 21, span);
    }

    /**
     * An open element: {tag, block opened, link begun, inline style or null, {class, id}}.
     */
    private Object[] entry(String tag, Boolean block, Boolean link, int[] inline) {
        // Class and id are read from attrs now, while they still belong to this tag, so
        // selectorMatches can later test this element as an enclosing one.
        return new Object[] {tag, block, link, inline, new String[] {attr("class"), attr("id")}};
    }

    /**
     * Writes the marker of a list item: a bullet, or the item's number in an ordered list.
     */
    private void addBullet() {
        // An li outside any list gets a bullet.
        if (lists.size() == 0) {
            run.append("\u2022 ");
            atLineStart = false;
            return;
        }
        int[] counter = (int[]) lists.lastElement();
        if (counter[0] < 0) {
            run.append("\u2022 ");
        } else {
            // The counter is written, then advanced: the first item of an ol shows 1. and the next
            // shows 2.
            run.append(counter[0]++).append(". ");
        }
        atLineStart = false;
    }

    private void endTag(String tag) {
        // The select ends before the open entries close, together with any option still open.
        if ("select".equals(tag) && inSelect) {
            endOption();
            doc.endSelect(selectCount - 1);
            inSelect = false;
        }
        // An option end tag only finishes the option; options are never on the open stack.
        if ("option".equals(tag)) {
            endOption();
            return;
        }
        // Close up to the matching open element; an end tag nothing matches is ignored.
        int at = -1;
        for (int i = open.size() - 1; i >= 0; i--) {
            String openTag = (String) ((Object[]) open.elementAt(i))[0];
            if (tag.equals(openTag)) {
                at = i;
                break;
            }
            // An end tag does not reach out of the table it is in.
            if ("table".equals(openTag) && !"table".equals(tag)) {
                break;
            }
        }
        if (at < 0) {
            // An unmatched </p> still breaks the line.
            if ("p".equals(tag)) {
                lineBreak();
            }
            return;
        }
        // Everything opened after the match closes too, innermost first. For example, </div> with
        // a span and a b open inside the div closes b, then span, then the div.
        while (open.size() > at) {
            Object[] entry = (Object[]) open.lastElement();
            // Text still gathered belongs inside the element.
            flushText();
            open.removeElementAt(open.size() - 1);
            closeEntry(entry);
        }
    }

    private void closeEntry(Object[] entry) {
        String tag = (String) entry[0];
        // The inline entry is removed by reference, since arrays compare by identity, so exactly
        // the entry this element pushed goes. Text is flushed first so it still gets the style.
        if (entry[3] != null) {
            flushText();
            inlineStack.removeElement(entry[3]);
        }
        // A link entry has no block or list of its own, so nothing else needs closing.
        if (entry[2] == Boolean.TRUE) {
            flushText();
            doc.endLink();
            return;
        }
        // The list's counter is dropped; the size check keeps an unbalanced pop from failing.
        if ("ul".equals(tag) || "ol".equals(tag)) {
            if (lists.size() > 0) {
                lists.removeElementAt(lists.size() - 1);
            }
        }
        // The form ends and form is cleared, so submit buttons after it have no action.
        if ("form".equals(tag)) {
            flushText();
            doc.endElement();
            form = null;
        }
        if (entry[1] == Boolean.TRUE) {
            flushText();
            if ("pre".equals(tag)) {
                preDepth--;
            }
            // tables is popped together with the table's block, so the paddings and borders of an
            // outer table apply again once a nested table closes.
            if ("table".equals(tag) && tables.size() > 0) {
                tables.removeElementAt(tables.size() - 1);
            }
            if (doc.lastNode != null && doc.lastNode.childCount == 0 && ("td".equals(tag) || "th".equals(tag))) {
                // An empty cell cannot be sized; a no-break space gives it a line.
                doc.addText("\u00a0");
            }
            doc.endBlock();
            // The first fontStack entry, the page font, is never popped.
            if (fontStack.size() > 1) {
                fontStack.removeElementAt(fontStack.size() - 1);
            }
            atLineStart = true;
            spacePending = false;
        }
    }

    /**
     * Closes the open p, li, dt, dd, td, th or tr that a new element of that kind implies.
     */
    private void closeImplied(String tag) {
        // closes names the open elements that a new tag of this kind ends, and any block tag also
        // ends an open p. Only the first match, searching from the innermost element, is closed;
        // endTag closes everything inside it too.
        String closes = null;
        if ("li".equals(tag)) {
            closes = " li ";
        } else if ("dt".equals(tag) || "dd".equals(tag)) {
            closes = " dt dd ";
        } else if ("tr".equals(tag)) {
            closes = " tr ";
        } else if ("td".equals(tag) || "th".equals(tag)) {
            closes = " td th ";
        }
        boolean block = isIn(BLOCK_TAGS, tag);
        for (int i = open.size() - 1; i >= 0; i--) {
            String openTag = (String) ((Object[]) open.elementAt(i))[0];
            boolean match = closes != null && closes.indexOf(" " + openTag + " ") >= 0 || block && "p".equals(openTag);
            if (match) {
                endTag(openTag);
                return;
            }
            // Stop at the container that holds such items.
            if ("ul".equals(openTag) || "ol".equals(openTag) || "dl".equals(openTag) || "table".equals(openTag) || "div".equals(openTag)
                    || "tr".equals(openTag) && !"tr".equals(tag) || ("td".equals(openTag) || "th".equals(openTag)) && !"tr".equals(tag)) {
                return;
            }
        }
    }

    private void skipElement(String tag) {
        // Counts nested start tags of the same name so the matching end tag is found: a hidden div
        // holding a div goes 1, 2, 1, 0. Raw-content elements inside are consumed without
        // tokenizing, and hidden inputs inside are still added.
        int depth = 1;
        int kind;
        while (depth > 0 && (kind = nextToken()) != EOF) {
            if (kind == START && tag.equals(tagName) && !isIn(VOID_TAGS, tagName)) {
                depth++;
            } else if (kind == END && tag.equals(tagName)) {
                depth--;
            } else if (kind == START && (isIn(SKIP_TAGS, tagName) || "textarea".equals(tagName) || "title".equals(tagName))) {
                readRawUntilEnd(tagName);
            } else if (kind == START && "input".equals(tagName)) {
                addHiddenInput();
            }
        }
    }

    /**
     * Adds the input tag just read when it is a hidden field.
     */
    private void addHiddenInput() {
        String type = attr("type");
        // Only inputs of type hidden, in any case, are added. A missing name or value becomes an
        // empty string.
        if (type != null && "hidden".equals(type.toLowerCase())) {
            String name = attr("name");
            String value = attr("value");
            doc.addHidden(name == null ? "" : name, null, value == null ? "" : value);
        }
    }

    // ---- images and form controls --------------------------------------------------------------

    private void addImage() {
        String srcAttr = attr("src");
        String alt = attr("alt");
        // Without a src, the alt text is written as ordinary text, with no brackets.
        if (srcAttr == null || srcAttr.length() == 0) {
            if (alt != null && alt.length() > 0) {
                addChars(alt);
            }
            return;
        }
        String url = StringUtil.resolveUrl(baseUrl, srcAttr);
        // Image mode 0: nothing is fetched and the image is added without its bytes (a placeholder).
        byte[] data = loader != null && Resources.imageMode != 0 ? loader.fetchImage(url) : null;
        int[] size = data != null ? StringUtil.imageSize(data) : null;
        // With images on, if the fetch fails or the image size cannot be read, the alt is written
        // as text in brackets, or nothing when there is no alt. No empty image box is added.
        if (Resources.imageMode != 0 && (data == null || size == null || size[0] <= 0 || size[1] <= 0)) {
            if (alt != null && alt.length() > 0) {
                addChars("[" + alt + "]");
            }
            return;
        }
        // beforeInline keeps a pending space before the image.
        beforeInline();
        doc.addImage(StringUtil.toBytes(url), alt, data);
    }

    private void addInput() {
        String type = attr("type");
        // A missing type counts as text; type names are compared in lower case.
        type = type == null ? "text" : type.toLowerCase();
        String name = attr("name");
        String value = attr("value");
        if (name == null) {
            name = "";
        }
        if ("hidden".equals(type)) {
            doc.addHidden(name, null, value == null ? "" : value);
            return;
        }
        beforeInline();
        byte font = BrowserScreen.defaultFont;
        if ("checkbox".equals(type)) {
            // A checkbox without a value submits on. It starts checked when the checked attribute
            // is present, with or without a value.
            doc.addInput(4, name, null, value == null ? "on" : value, null, font, 1, 0, -1, 1, 0,
                    attrs.containsKey("checked"));
        } else if ("radio".equals(type)) {
            doc.addRadio(name, value == null ? "on" : value, attrs.containsKey("checked"));
        } else if ("submit".equals(type) || "image".equals(type) || "button".equals(type) || "reset".equals(type)) {
            String alt = attr("alt");
            // The label is the value attribute; failing that, an image button's alt; failing that,
            // Reset for a reset button and Submit for the rest.
            String label = value != null ? value : "image".equals(type) && alt != null ? alt : "reset".equals(type) ? "Reset" : "Submit";
            addSubmit(type, attr("name"), value, label);
        } else if ("file".equals(type)) {
            doc.addInput(6, name, null, "", null, font, 12, 1024, -1, 1, 0, false);
        } else {
            // Text-like inputs (text, password and any unknown type) default to size 16 and
            // maxlength 1024. Password passes 3 as the first argument where the others pass 0.
            int size = StringUtil.toInt(attr("size"), 16);
            int max = StringUtil.toInt(attr("maxlength"), 1024);
            doc.addInput("password".equals(type) ? 3 : 0, name, null, value == null ? "" : value, null, font, size, max,
                    -1, 1, 0, false);
        }
    }

    private void addTextArea(String content) {
        beforeInline();
        String value = decodeEntities(content);
        // One line break right after the start tag is not part of the value; both CRLF and LF are
        // removed there.
        if (value.startsWith("\r\n")) {
            value = value.substring(2);
        } else if (value.startsWith("\n")) {
            value = value.substring(1);
        }
        String name = attr("name");
        // More than one row passes 2, otherwise 1. cols defaults to 20, and the length limit is
        // 4096.
        doc.addInput(0, name == null ? "" : name, null, value, null, BrowserScreen.defaultFont,
                StringUtil.toInt(attr("cols"), 20), 4096, -1, StringUtil.toInt(attr("rows"), 3) > 1 ? 2 : 1, 0, false);
    }

    /**
     * A submit button: activating it submits the enclosing form; other buttons only show.
     */
    private void addSubmit(String type, String name, String value, String label) {
        beforeInline();
        // A button submits only inside a form, and only when its type is missing, submit or image.
        // Reset and button types get a button with no action.
        boolean submit = form != null && (type == null || "submit".equals(type) || "image".equals(type));
        Object action = null;
        if (submit) {
            // The action carries the form URL as bytes, 2 for post or 1 for get, 1 for
            // multipart/form-data or 0 otherwise, and the button's own name and value.
            action = doc.createAction(StringUtil.toBytes(form[0]), "post".equals(form[1]) ? 2 : 1,
                    "multipart/form-data".equals(form[2]) ? 1 : 0, name, value);
        }
        doc.addButton(action, null, label, BrowserScreen.defaultFont);
    }

    private void endOption() {
        // Called wherever an option can end (the next option, </option>, </select>); the flag
        // makes repeated calls do nothing.
        if (!inOption) {
            return;
        }
        inOption = false;
        String label = collapse(optionText.toString());
        // White space in the label is collapsed. Without a value attribute, the label is also the
        // value.
        doc.addOption(label, optionValue != null ? optionValue : label, optionSelected);
    }

    // ---- styles --------------------------------------------------------------------------------

    /**
     * Set while the element being started has display:none.
     */
    private boolean hidden;

    /**
     * Fills style with what the tag itself implies (headings, bold, alignment attributes, font
     * colour) and then with the matching &lt;style&gt; rules and the style attribute. Returns
     * whether anything was set.
     */
    private boolean applyStyles(String tag, CellStyle style, int[] font) {
        // hidden belongs to the element now starting, so it is cleared first.
        hidden = false;
        boolean set = false;
        if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            font[0] = Font.STYLE_BOLD;
            // h1 and h2 are large, h3 and h4 medium, h5 and h6 small. Headings get 6 px top and
            // bottom margins (keys 22 and 24, in thousandths); p, blockquote and the lists get 4
            // px.
            font[1] = tag.charAt(1) <= '2' ? Font.SIZE_LARGE : tag.charAt(1) <= '4' ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
            style.set(22, 6000, (byte) 9);
            style.set(24, 6000, (byte) 9);
            set = true;
        } else if ("p".equals(tag) || "blockquote".equals(tag) || "ul".equals(tag) || "ol".equals(tag) || "dl".equals(tag)) {
            style.set(22, 4000, (byte) 9);
            style.set(24, 4000, (byte) 9);
            set = true;
        }
        if ("ul".equals(tag) || "ol".equals(tag) || "blockquote".equals(tag) || "dd".equals(tag)) {
            // Key 25, the left margin in setBox's order, indents lists, blockquote and dd by 12
            // px.
            style.set(25, 12000, (byte) 9);
        }
        if ("b".equals(tag) || "strong".equals(tag) || "th".equals(tag) || "dt".equals(tag)) {
            font[0] = Font.STYLE_BOLD;
            set = true;
        } else if ("i".equals(tag) || "em".equals(tag) || "cite".equals(tag) || "var".equals(tag)) {
            font[0] = Font.STYLE_ITALIC;
            set = true;
        } else if ("u".equals(tag) || "ins".equals(tag)) {
            font[0] = Font.STYLE_UNDERLINED;
            set = true;
        } else if ("small".equals(tag)) {
            font[1] = Font.SIZE_SMALL;
            set = true;
        } else if ("big".equals(tag)) {
            font[1] = Font.SIZE_LARGE;
            set = true;
        } else if ("s".equals(tag) || "strike".equals(tag) || "del".equals(tag)) {
            style.set(17, 106, (byte) 16);
            set = true;
        } else if ("center".equals(tag)) {
            style.set(16, 8, (byte) 16);
            set = true;
        }
        // The order sets precedence: tag defaults first, then HTML attributes, then <style> rules
        // in source order, then the style attribute. Each later source sets the same keys and font
        // slots again, and font size= is applied after all of them.
        String align = attr("align");
        if (align != null) {
            set |= applyDeclaration(style, "text-align", align, font);
        }
        String color = attr("color");
        // The color attribute is read only on font; align and bgcolor are read on any tag.
        if (color != null && "font".equals(tag)) {
            set |= applyDeclaration(style, "color", color, font);
        }
        String bg = attr("bgcolor");
        if (bg != null) {
            set |= applyDeclaration(style, "background-color", bg, font);
        }
        String width = attr("width");
        if (width != null && ("table".equals(tag) || "td".equals(tag) || "th".equals(tag))) {
            // A bare width attribute is in pixels: width=200 is read as 200px, while width=50%
            // stays a percentage.
            set |= applyDeclaration(style, "width", width.endsWith("%") ? width : width + "px", font);
        }
        String cls = attr("class");
        String id = attr("id");
        // Rules apply in the order collectStyles found them, with no specificity ranking.
        for (int i = 0; i < cssRules.size(); i++) {
            Object[] rule = (Object[]) cssRules.elementAt(i);
            if (selectorMatches((String[][]) rule[0], tag, cls, id)) {
                set |= applyDeclarations(style, (String[][]) rule[1], font);
            }
        }
        String inline = attr("style");
        if (inline != null) {
            set |= applyDeclarations(style, parseDeclarations(inline), font);
        }
        String size = attr("size");
        if (size != null && "font".equals(tag)) {
            // font size= takes 1 to 7, or +n counted from 3. size=2 gives small, size=4 medium,
            // and size=+2 gives 5, which is large.
            int n = StringUtil.toInt(size.startsWith("+") ? size.substring(1) : size, 3) + (size.startsWith("+") ? 3 : 0);
            font[1] = n <= 2 ? Font.SIZE_SMALL : n >= 5 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        }
        // A border style with no colour is drawn in the text colour (black when none is set).
        for (int side = 0; side < 4; side++) {
            if (has(style, 34 + side) && !has(style, 26 + side)) {
                style.set(26 + side, has(style, 4) ? style.values[4] : 0, (byte) 17);
            }
            if (has(style, 34 + side) && !has(style, 30 + side)) {
                style.set(30 + side, 1000, (byte) 9);
            }
        }
        return set;
    }

    /**
     * An entry counts as set when its kind is non-zero.
     */
    private static boolean has(CellStyle style, int key) {
        return style.kinds[key] != 0;
    }

    /**
     * The comma-separated selectors of a rule, each split into its compounds (descendant and
     * child combinators alike dropped); empty selectors are left out.
     */
    private static String[][] parseSelectors(String selectors) {
        // For example, "ul > li.a, p" gives {{ul, li.a}, {p}}. The > is read as a space, so a
        // child selector matches any descendant.
        Vector list = new Vector();
        int start = 0;
        while (start < selectors.length()) {
            int comma = selectors.indexOf(',', start);
            String sel = (comma < 0 ? selectors.substring(start) : selectors.substring(start, comma)).trim();
            start = comma < 0 ? selectors.length() : comma + 1;
            String[] parts = words(sel.replace('>', ' ').replace('\n', ' ').replace('\t', ' '));
            if (parts.length > 0) {
                list.addElement(parts);
            }
        }
        String[][] out = new String[list.size()][];
        list.copyInto(out);
        return out;
    }

    /**
     * True when one of the selectors (from parseSelectors) matches the element being started: its
     * last compound (tag, .class, #id and their combinations) the element itself, each earlier one
     * some enclosing element, in order.
     */
    private boolean selectorMatches(String[][] selectors, String tag, String cls, String id) {
        for (int s = 0; s < selectors.length; s++) {
            String[] parts = selectors[s];
            // The last compound must match the element itself, tested with its own tag, class and
            // id.
            if (!compoundMatches(parts[parts.length - 1], tag, cls, id)) {
                continue;
            }
            int part = parts.length - 2;
            // The earlier compounds are tried right to left against the open elements, from the
            // innermost out, each taking the first enclosing element it fits. For "div .x a" on an
            // a inside span.x inside a div, .x matches the span and div matches the div.
            for (int i = open.size() - 1; i >= 0 && part >= 0; i--) {
                Object[] entry = (Object[]) open.elementAt(i);
                String[] names = (String[]) entry[4];
                if (compoundMatches(parts[part], (String) entry[0], names[0], names[1])) {
                    part--;
                }
            }
            if (part < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * One compound selector such as "a", ".menu", "div#nav", "p.a.b", "a:link" or "*". Dynamic
     * pseudo-classes (:hover, :focus...) and attribute selectors never match.
     */
    private static boolean compoundMatches(String compound, String tag, String cls, String id) {
        String c = compound;
        int colon = c.indexOf(':');
        // Only :link and :visited are accepted, and they are stripped; a:link then tests as a, so
        // it matches any a element.
        if (colon >= 0) {
            String pseudo = c.substring(colon + 1);
            if (!"link".equals(pseudo) && !"visited".equals(pseudo)) {
                return false;
            }
            c = c.substring(0, colon);
        }
        // Attribute selectors never match, and neither does an empty compound such as a bare
        // :link.
        if (c.indexOf('[') >= 0 || c.length() == 0) {
            return false;
        }
        int i = 0;
        while (i < c.length() && c.charAt(i) != '.' && c.charAt(i) != '#') {
            i++;
        }
        String selTag = c.substring(0, i);
        // The tag part is compared in any case. A * or a missing tag part matches any tag.
        if (selTag.length() > 0 && !"*".equals(selTag) && !selTag.toLowerCase().equals(tag)) {
            return false;
        }
        while (i < c.length()) {
            char kind = c.charAt(i);
            int end = i + 1;
            while (end < c.length() && c.charAt(end) != '.' && c.charAt(end) != '#') {
                end++;
            }
            String name = c.substring(i + 1, end);
            // Each .name must be one of the space-separated words of class: p.a.b matches class="b
            // a c" but not class="ab". Each #name must equal the id exactly, case included.
            if (kind == '.' && (cls == null || (" " + cls + " ").indexOf(" " + name + " ") < 0)) {
                return false;
            }
            if (kind == '#' && !name.equals(id)) {
                return false;
            }
            i = end;
        }
        return true;
    }

    /**
     * The "property: value" declarations of a style attribute or rule, each {property in lower
     * case, value without "!important"}; pieces without a property are left out.
     */
    private static String[][] parseDeclarations(String declarations) {
        Vector list = new Vector();
        int start = 0;
        while (start < declarations.length()) {
            int semi = declarations.indexOf(';', start);
            String decl = semi < 0 ? declarations.substring(start) : declarations.substring(start, semi);
            start = semi < 0 ? declarations.length() : semi + 1;
            int colon = decl.indexOf(':');
            // colon > 0 drops pieces with no property name, including the empty pieces between ;;
            // and a leading :value. The value keeps its case here; applyDeclaration lowers it.
            if (colon > 0) {
                String value = decl.substring(colon + 1).trim();
                int important = value.indexOf("!important");
                if (important >= 0) {
                    // For example, "color: red !important" gives {color, red}.
                    value = value.substring(0, important).trim();
                }
                list.addElement(new String[] {decl.substring(0, colon).trim().toLowerCase(), value});
            }
        }
        String[][] out = new String[list.size()][];
        list.copyInto(out);
        return out;
    }

    /**
     * True when at least one declaration was understood.
     */
    private boolean applyDeclarations(CellStyle style, String[][] declarations, int[] font) {
        boolean set = false;
        for (int i = 0; i < declarations.length; i++) {
            set |= applyDeclaration(style, declarations[i][0], declarations[i][1], font);
        }
        return set;
    }

    /**
     * Applies one CSS property to style (or to font, {style, size}); returns whether it was
     * understood.
     */
    private boolean applyDeclaration(CellStyle style, String property, String rawValue, int[] font) {
        // Values are trimmed and compared in lower case, so Red and RED both work.
        String value = rawValue.toLowerCase().trim();
        if ("display".equals(property)) {
            // display:none only sets hidden. It returns false because it adds nothing to the
            // style; other display values are ignored.
            if ("none".equals(value)) {
                hidden = true;
            }
            return false;
        }
        if ("color".equals(property)) {
            return setColor(style, 4, value);
        }
        if ("background-color".equals(property) || "background".equals(property)) {
            // Only the first word of background is used: "background: #fff url(x)" sets #fff, and
            // a background that starts with an image sets nothing.
            int space = value.indexOf(' ');
            return setColor(style, 0, space < 0 ? value : value.substring(0, space));
        }
        if ("text-align".equals(property)) {
            // justify and any value other than center, right or left return false and leave the
            // alignment unchanged.
            int keyword = "center".equals(value) ? 8 : "right".equals(value) ? 57 : "left".equals(value) ? 59 : -1;
            if (keyword < 0) {
                return false;
            }
            style.set(16, keyword, (byte) 16);
            return true;
        }
        if ("font-weight".equals(property)) {
            // A three-char value whose first char is 6 or higher, as in 600 to 900, counts as
            // bold. Any other value, normal and 400 included, sets plain, which inlineStyle treats
            // as clearing the bits.
            boolean bold = "bold".equals(value) || "bolder".equals(value) || value.length() == 3 && value.charAt(0) >= '6';
            font[0] = bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            return true;
        }
        if ("font-style".equals(property)) {
            if ("italic".equals(value) || "oblique".equals(value)) {
                font[0] = Font.STYLE_ITALIC;
                return true;
            }
            return false;
        }
        if ("font-size".equals(property)) {
            // Keywords containing small or large (x-small, smaller, larger) decide first;
            // otherwise the px value does: below 12 small, 12 to 16 medium, above 16 large. 1.5em
            // is 18 px and so large; medium and percentages give -1 and return false.
            int px = lengthPx(value, 12);
            if (value.indexOf("small") >= 0) {
                font[1] = Font.SIZE_SMALL;
            } else if (value.indexOf("large") >= 0) {
                font[1] = Font.SIZE_LARGE;
            } else if (px > 0) {
                font[1] = px < 12 ? Font.SIZE_SMALL : px > 16 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            } else {
                return false;
            }
            return true;
        }
        if ("text-decoration".equals(property)) {
            // line-through is tested first, so a value that has both keeps only the
            // strike-through.
            if (value.indexOf("line-through") >= 0) {
                style.set(17, 106, (byte) 16);
                return true;
            }
            if (value.indexOf("underline") >= 0) {
                font[0] = Font.STYLE_UNDERLINED;
                return true;
            }
            return false;
        }
        if ("vertical-align".equals(property)) {
            // top and any other value are not understood.
            int keyword = "middle".equals(value) ? 115 : "bottom".equals(value) ? 58 : "baseline".equals(value) ? 111 : -1;
            if (keyword < 0) {
                return false;
            }
            style.set(60, keyword, (byte) 16);
            return true;
        }
        if ("width".equals(property) || "height".equals(property) || "min-height".equals(property)) {
            // height and min-height share key 43; width uses key 42.
            return setLength(style, "width".equals(property) ? 42 : 43, value);
        }
        if ("margin".equals(property) || "padding".equals(property)) {
            return setBox(style, "margin".equals(property) ? 22 : 38, value);
        }
        if (property.startsWith("margin-") || property.startsWith("padding-")) {
            int side = sideIndex(property.substring(property.indexOf('-') + 1));
            if (side < 0) {
                return false;
            }
            int base = property.startsWith("margin") ? 22 : 38;
            // margin-*: auto sets LayoutUtil.AUTO. For padding-*, auto is no length, so setLength
            // returns false.
            if (base == 22 && "auto".equals(value)) {
                style.set(base + side, LayoutUtil.AUTO, (byte) 16);
                return true;
            }
            return setLength(style, base + side, value);
        }
        if ("border".equals(property) || property.startsWith("border-")) {
            return setBorder(style, property, value);
        }
        return false;
    }

    /**
     * Sides in CSS shorthand order: top 0, right 1, bottom 2, left 3. These match the +0 to +3
     * offsets of every per-side key.
     */
    private static int sideIndex(String side) {
        return "top".equals(side) ? 0 : "right".equals(side) ? 1 : "bottom".equals(side) ? 2 : "left".equals(side) ? 3 : -1;
    }

    /**
     * margin or padding shorthand: 1 to 4 lengths, top right bottom left.
     */
    private static boolean setBox(CellStyle style, int base, String value) {
        String[] parts = words(value);
        if (parts.length == 0) {
            return false;
        }
        // pick maps each side to the value CSS shorthand gives it: "1px 2px 3px" gives top 1,
        // right 2, bottom 3, left 2. Words after the fourth are ignored.
        int[] pick = parts.length == 1 ? new int[] {0, 0, 0, 0} : parts.length == 2 ? new int[] {0, 1, 0, 1}
                : parts.length == 3 ? new int[] {0, 1, 2, 1} : new int[] {0, 1, 2, 3};
        boolean set = false;
        for (int side = 0; side < 4; side++) {
            String v = parts[pick[side]];
            if (base == 22 && "auto".equals(v)) {
                style.set(base + side, LayoutUtil.AUTO, (byte) 16);
                set = true;
            } else {
                set |= setLength(style, base + side, v);
            }
        }
        return set;
    }

    /**
     * border, border-width, border-color, border-style and their one-side forms.
     */
    private static boolean setBorder(CellStyle style, String property, String value) {
        int side = -1;
        // rest is what follows border-. border gives "" (all sides, all parts); border-top gives
        // side 0 and all parts; border-left-color gives side 3 and color; border-width gives all
        // sides and width. Other part names, such as radius or collapse, match no branch below and
        // set nothing.
        String rest = property.length() > 6 ? property.substring(7) : "";
        String what = rest;
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            side = sideIndex(rest.substring(0, dash));
            what = rest.substring(dash + 1);
        } else if (sideIndex(rest) >= 0) {
            side = sideIndex(rest);
            what = "";
        }
        String[] parts = words(value);
        boolean set = false;
        for (int i = 0; i < parts.length; i++) {
            String v = parts[i];
            // Each word is sorted as a style keyword, a colour, or else a width. "border: 1px
            // solid #ccc" sets width 1000, the solid line style and 0xcccccc on all four sides.
            // none gives style 0, and double or the 3D styles draw solid.
            boolean isStyle = "solid".equals(v) || "dashed".equals(v) || "dotted".equals(v) || "double".equals(v)
                    || "none".equals(v) || "groove".equals(v) || "ridge".equals(v) || "inset".equals(v) || "outset".equals(v);
            int rgb = parseColor(v);
            for (int s = 0; s < 4; s++) {
                if (side >= 0 && s != side) {
                    continue;
                }
                if (("".equals(what) || "style".equals(what)) && isStyle) {
                    style.set(34 + s, "none".equals(v) ? 0 : "dashed".equals(v) ? Graphics2.LINE_DASHED
                            : "dotted".equals(v) ? Graphics2.LINE_DOTTED : Graphics2.LINE_SOLID, (byte) 16);
                    set = true;
                } else if (("".equals(what) || "color".equals(what)) && !isStyle && rgb >= 0) {
                    style.set(26 + s, rgb, (byte) 17);
                    set = true;
                } else if (("".equals(what) || "width".equals(what)) && !isStyle) {
                    // thin, medium and thick become 1, 2 and 4 px. A word that is no length makes
                    // setLength return false.
                    set |= setLength(style, 30 + s, "thin".equals(v) ? "1px" : "medium".equals(v) ? "2px" : "thick".equals(v) ? "4px" : v);
                }
            }
        }
        return set;
    }

    /**
     * Splits on spaces only and keeps parenthesised groups whole, so "rgb(1, 2, 3) solid" gives
     * two words. Tabs and line breaks do not separate words.
     */
    private static String[] words(String value) {
        Vector parts = new Vector();
        int i = 0;
        int n = value.length();
        while (i < n) {
            while (i < n && value.charAt(i) == ' ') {
                i++;
            }
            int start = i;
            int paren = 0;
            while (i < n && (value.charAt(i) != ' ' || paren > 0)) {
                if (value.charAt(i) == '(') {
                    paren++;
                } else if (value.charAt(i) == ')') {
                    paren--;
                }
                i++;
            }
            if (i > start) {
                parts.addElement(value.substring(start, i));
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Sets a length entry: percentages as kind 1, everything else converted to pixels (kind 9),
     * in thousandths as CellStyle takes them.
     */
    private static boolean setLength(CellStyle style, int key, String value) {
        // 50% is stored as 50000 with kind 1; 12px as 12000 with kind 9.
        if (value.endsWith("%")) {
            int pct = StringUtil.toInt(value.substring(0, value.length() - 1).trim(), -1);
            if (pct < 0) {
                return false;
            }
            style.set(key, pct * 1000, (byte) 1);
            return true;
        }
        int px = lengthPx(value, 12);
        // A negative value such as -5px starts with no digit, so lengthPx gives -1 and nothing is
        // set.
        if (px < 0) {
            return false;
        }
        style.set(key, px * 1000, (byte) 9);
        return true;
    }

    /**
     * A CSS length in pixels (px, pt, em with an em of emPx, or a bare number), or -1.
     */
    private static int lengthPx(String value, int emPx) {
        int i = 0;
        int n = value.length();
        // Reads leading digits and dots, then takes the rest as the unit. The value is kept in
        // tenths, and only the first decimal digit counts: 1.5em is 15 tenths, times emPx 12, over
        // 10, which gives 18 px; 0.75em is 7 tenths, which gives 8 px.
        while (i < n && (value.charAt(i) >= '0' && value.charAt(i) <= '9' || value.charAt(i) == '.')) {
            i++;
        }
        if (i == 0) {
            return -1;
        }
        String number = value.substring(0, i);
        String unit = value.substring(i).trim();
        int dot = number.indexOf('.');
        int whole = StringUtil.toInt(dot < 0 ? number : number.substring(0, dot), 0);
        int tenths = dot >= 0 && dot + 1 < number.length() ? number.charAt(dot + 1) - '0' : 0;
        int x10 = whole * 10 + tenths;
        if ("em".equals(unit) || "rem".equals(unit)) {
            return x10 * emPx / 10;
        }
        if ("pt".equals(unit)) {
            // pt converts to px at 4/3: 12pt is 120 tenths, and 120 * 4 / 30 gives 16 px.
            return x10 * 4 / 30;
        }
        if (unit.length() == 0 || "px".equals(unit)) {
            // A bare number is in px; 2.9 is 29 tenths, truncated to 2. Other units (%, vh, ex)
            // give -1.
            return x10 / 10;
        }
        return -1;
    }

    /**
     * A colour that does not parse leaves the entry unset, and false is returned.
     */
    private static boolean setColor(CellStyle style, int key, String value) {
        int rgb = parseColor(value);
        if (rgb < 0) {
            return false;
        }
        style.set(key, rgb, (byte) 17);
        return true;
    }

    /**
     * A CSS colour (#rgb, #rrggbb, rgb(r,g,b) or a basic name) as 0xRRGGBB, or -1.
     */
    static int parseColor(String value) {
        String v = value.trim().toLowerCase();
        try {
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                if (hex.length() == 3) {
                    // Three hex digits are doubled, so #abc becomes aabbcc. A hex part of any
                    // length other than 3 or 6 gives -1, and a non-hex digit makes parseInt throw,
                    // which is caught below.
                    hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                            .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
                }
                return hex.length() == 6 ? Integer.parseInt(hex, 16) : -1;
            }
            // rgb() takes three comma-separated integers, each masked to its low 8 bits (256 gives
            // 0). Percentages or a missing comma make the parse throw, giving -1. rgba( does not
            // start with rgb(, so it falls to the name lookup and fails there.
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                String[] parts = new String[3];
                int start = 4;
                for (int i = 0; i < 3; i++) {
                    int comma = v.indexOf(i < 2 ? ',' : ')', start);
                    parts[i] = v.substring(start, comma).trim();
                    start = comma + 1;
                }
                int r = Integer.parseInt(parts[0]);
                int g = Integer.parseInt(parts[1]);
                int b = Integer.parseInt(parts[2]);
                return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
            }
        } catch (RuntimeException e) {
            return -1;
        }
        // Every result is between 0 and 0xFFFFFF, so -1 can mark failure.
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(v)) {
                return COLOR_VALUES[i];
            }
        }
        return -1;
    }

    /**
     * Reads the rules of every &lt;style&gt; element of the page before the body is built. A page
     * with no "&lt;style" (in any case) anywhere has none, so it is not tokenized for them.
     */
    private void collectStyles() {
        // A quick scan for <style (lookingAt lowers the source) spares pages without styles the
        // full tokenizing pass.
        while (pos < len && !(src[pos] == '<' && lookingAt("<style"))) {
            pos++;
        }
        if (pos == len) {
            return;
        }
        pos = 0;
        int kind;
        // Raw-content elements are consumed unread, so a <style inside a script string or a
        // textarea is not taken for a style element.
        while ((kind = nextToken()) != EOF) {
            if (kind == START && "style".equals(tagName)) {
                parseCss(readRawUntilEnd("style"));
            } else if (kind == START && ("script".equals(tagName) || "textarea".equals(tagName) || "title".equals(tagName))) {
                readRawUntilEnd(tagName);
            }
        }
    }

    private void parseCss(String css) {
        // CSS comments are removed first; an unterminated comment removes the rest of the text.
        StringBuffer clean = new StringBuffer(css.length());
        int i = 0;
        while (i < css.length()) {
            if (css.startsWith("/*", i)) {
                int end = css.indexOf("*/", i + 2);
                i = end < 0 ? css.length() : end + 2;
                continue;
            }
            clean.append(css.charAt(i++));
        }
        String s = clean.toString();
        int start = 0;
        while (start < s.length()) {
            int open = s.indexOf('{', start);
            if (open < 0) {
                break;
            }
            // A rule's declarations end at the next }, or at the end of the text when there is
            // none.
            int close = s.indexOf('}', open);
            if (close < 0) {
                close = s.length();
            }
            String selector = s.substring(start, open).trim();
            // At-rules (@media, @font-face) are skipped with their block.
            if (selector.startsWith("@")) {
                // Braces are counted from the at-rule's {, so a whole @media block, nested rules
                // included, is skipped.
                int depth = 0;
                int j = open;
                for (; j < s.length(); j++) {
                    if (s.charAt(j) == '{') {
                        depth++;
                    } else if (s.charAt(j) == '}' && --depth == 0) {
                        break;
                    }
                }
                start = j + 1;
                continue;
            }
            // Each rule's selectors and declarations are parsed once here; applyStyles then tests
            // them against every element.
            cssRules.addElement(new Object[] {parseSelectors(selector), parseDeclarations(s.substring(open + 1, close))});
            start = close + 1;
        }
    }

    // ---- small helpers -------------------------------------------------------------------------

    private static String collapse(String s) {
        // space is set only after something has been written, and a space is written only before
        // the next visible char. Leading and trailing white space therefore go, and inner runs
        // become one space: "  a \n b  " gives "a b".
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isSpace(c)) {
                space = sb.length() > 0;
                continue;
            }
            if (space) {
                sb.append(' ');
                space = false;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Drops everything from each < to the next >, then decodes entities: a button content of
     * <b>Go</b> &amp; more gives "Go & more" before collapse.
     */
    private static String stripTags(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean inTag = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                inTag = true;
            } else if (c == '>') {
                inTag = false;
            } else if (!inTag) {
                sb.append(c);
            }
        }
        return decodeEntities(sb.toString());
    }
}
