package unnamed;

/**
 * The on-screen 12-key keypad of the text editor on touch screens. It takes the bottom 184 px
 * of the screen: a 20 px title bar (a menu key, then label 8), a 41 px row of mode, clear/close
 * and OK keys, and four 30 px rows of phone keys. A tap on a key sends its key code to the
 * TextEditor as a press and a release: '0'-'9', '*' and '#' (mode), -8 clear or -7 close, 8 OK.
 * The menu key (-6) opens the editor's menu on the screen, which the keypad leaves uncovered
 * while it is open.
 */
public class Stats {
    /** Height of the keypad: 61 px of title and function keys, 123 px of phone keys. */
    public static final int HEIGHT = 184;

    private static final int TITLE_HEIGHT = 20;

    private static final int TOP_HEIGHT = 61;

    private static final String[] DIGITS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    private static final String[] LETTERS = {".,?", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz", "", "_", ""};

    private static final String[] MODES = {"ABC", "abc", "123"};

    private static Stats instance;

    private boolean shown;

    private boolean hasText;

    private byte inputMode = 1;

    private final String[] labels = new String[16];

    /** The key under the pointer (its code), 0 for none. */
    private int pressedKey;

    public static synchronized Stats getInstance() {
        if (instance == null) {
            instance = new Stats();
        }
        return instance;
    }

    /** True while the keypad is on the screen. */
    public static boolean isActive() {
        return instance != null && instance.shown;
    }

    public void show() {
        shown = true;
        pressedKey = 0;
        repaint();
    }

    public void hide() {
        shown = false;
        pressedKey = 0;
        repaint();
    }

    /** The second function key clears (true) or closes (false). */
    public void setHasText(boolean text) {
        if (hasText != text) {
            hasText = text;
            repaint();
        }
    }

    /** 0 upper case, 1 lower case, 2 digits: the mode key shows ABC, abc or 123. */
    public void setInputMode(byte mode) {
        inputMode = mode;
        repaint();
    }

    /** Label slot 8 is the title shown above the keys. */
    public void setLabel(int slot, String text) {
        if (slot >= 0 && slot < labels.length) {
            labels[slot] = text;
            repaint();
        }
    }

    private static void repaint() {
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen != null) {
            screen.requestRepaint(2359418);
        }
    }

    private static int screenWidth() {
        BrowserScreen screen = BrowserScreen.getInstance();
        return screen == null ? 0 : screen.getWidth();
    }

    private static int screenHeight() {
        BrowserScreen screen = BrowserScreen.getInstance();
        return screen == null ? 0 : screen.getHeight();
    }

    /**
     * The key code at (x, y) of a keypad at top with width w, or 0 outside the keys.
     */
    static int keyAt(int x, int y, int top, int w) {
        if (w <= 0 || x < 0 || x >= w || y < top || y >= top + HEIGHT) {
            return 0;
        }
        int column = x * 3 / w;
        if (y < top + TITLE_HEIGHT) {
            return column == 0 ? KeyClass.SOFT_LEFT : 0;
        }
        if (y < top + TOP_HEIGHT) {
            return column == 0 ? '#' : column == 1 ? KeyClass.CLEAR : KeyClass.FIRE;
        }
        int row = Math.min(3, (y - top - TOP_HEIGHT) * 4 / (HEIGHT - TOP_HEIGHT));
        return DIGITS[row * 3 + column].charAt(0);
    }

    /**
     * A pointer action (0 press, 1 drag, 2 release) at screen (x, y). Inside the keypad it is
     * used (true): a release on the key that was pressed sends it to the TextEditor.
     */
    public boolean handlePointer(short x, short y, int action) {
        int top = screenHeight() - HEIGHT;
        if (!shown || y < top || menuOpen()) {
            if (action == 2) {
                pressedKey = 0;
            }
            return false;
        }
        int key = keyAt(x, y, top, screenWidth());
        if (action == 0) {
            pressedKey = key;
        } else if (action == 1) {
            if (key != pressedKey) {
                pressedKey = 0;
            }
        } else if (action == 2) {
            if (key == KeyClass.SOFT_LEFT && pressedKey == KeyClass.SOFT_LEFT) {
                // As the editor hands the menu key on to the screen when no keypad is up.
                BrowserScreen.getInstance().dispatchKey(KeyClass.SOFT_LEFT, 0);
            } else if (key != 0 && key == pressedKey) {
                int code = key == KeyClass.CLEAR && !hasText ? KeyClass.SOFT_RIGHT : key;
                TextEditor editor = TextEditor.getInstance();
                editor.keyEvent(code, 0);
                editor.keyEvent(code, 2);
            }
            pressedKey = 0;
        }
        repaint();
        return true;
    }

    /** True while the editor's menu is open over the page. */
    private static boolean menuOpen() {
        BrowserScreen screen = BrowserScreen.getInstance();
        BrowserTab tab = screen == null ? null : screen.currentPage();
        ListMenu menu = tab == null ? null : tab.currentMenu();
        return menu != null && menu.dirty;
    }

    /** Draws the keypad at the bottom of the screen while it is shown and no menu is open. */
    public void paint(Graphics2 g) {
        if (!shown || menuOpen()) {
            return;
        }
        int w = screenWidth();
        int top = screenHeight() - HEIGHT;
        int[] colors = Resources.colors;
        int background = colors != null && colors.length > 3 ? colors[3] : 0xDDDDDD;
        int text = colors != null && colors.length > 141 ? colors[141] : 0;
        g.save();
        g.setTranslate(0, 0);
        g.setClip(0, top, w, HEIGHT);
        g.setFont(StringUtil.makeFont(0, 8));
        g.setColor(background);
        g.fillRect(0, top, w, HEIGHT);
        g.setColor(text);
        paintKey(g, 0, top, w / 3, TITLE_HEIGHT, BrowserScreen.getInstance().menuCommand.label, null, pressedKey == KeyClass.SOFT_LEFT, text);
        g.drawStringEllipsis(labels[8] == null ? "" : labels[8], w / 3 + 4, top, w - w / 3 - 8, TITLE_HEIGHT, 1, 2, "...", true, 0);
        String[] function = {MODES[inputMode >= 0 && inputMode < 3 ? inputMode : 1], Strings.get(hasText ? 184 : 185), Strings.get(328)};
        int[] codes = {'#', KeyClass.CLEAR, KeyClass.FIRE};
        for (int i = 0; i < 3; i++) {
            paintKey(g, i * w / 3, top + TITLE_HEIGHT, (i + 1) * w / 3 - i * w / 3, TOP_HEIGHT - TITLE_HEIGHT, function[i], null,
                    pressedKey == codes[i], text);
        }
        int rowHeight = (HEIGHT - TOP_HEIGHT) / 4;
        for (int k = 0; k < 12; k++) {
            int column = k % 3;
            int row = k / 3;
            String letters = inputMode == 2 ? null : inputMode == 0 ? LETTERS[k].toUpperCase() : LETTERS[k];
            paintKey(g, column * w / 3, top + TOP_HEIGHT + row * rowHeight, (column + 1) * w / 3 - column * w / 3, rowHeight,
                    DIGITS[k], letters, pressedKey == DIGITS[k].charAt(0), text);
        }
        g.restore();
    }

    private static void paintKey(Graphics2 g, int x, int y, int w, int h, String label, String small, boolean pressed, int text) {
        g.setColor(pressed ? 0xA0C0E0 : 0xF4F4F4);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x808080);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 0);
        g.setColor(text);
        if (small == null || small.length() == 0) {
            g.drawString(label, x, y, w, h, 2, 2);
        } else {
            g.drawString(label + " " + small, x, y, w, h, 2, 2);
        }
    }
}
