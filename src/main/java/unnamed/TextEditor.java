/*
 * Single-line text field editor, shared through one static instance, that either hands editing to
 * a native MIDP TextBox (mode 0) or draws and edits the field itself over the browser screen (mode
 * 1). In mode 1, open loads the value and picks colours, frame and a context menu by field type,
 * then starts a worker thread. After that, keyEvent and pointerEvent edit the StringBuffer text at
 * cursor, with multi-tap letter cycling on digit keys, and paint draws the field clipped to bounds
 * with a scrolled caret. Text in composing is drawn after the typed text and merged into it by
 * navigation keys or a pointer press. updateState swaps the soft key between submit and close as
 * the field fills or empties, runWorker posts text changes and ends a pending multi-tap after idle
 * ticks, and close resets it all; most editing methods need text to be non-null, so open comes
 * first.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

public final class TextEditor
{
    /**
     * Static, so every instance shares it: 0 is the native TextBox path and 1 the self-drawn
     * inline path. isInline reads it, open sets it from its mode and close puts it back to 0.
     */
    private static byte editMode;
    
    /**
     * Field kind 0 to 3, set by open or configure. It selects the colours, dropdown arrow, menu
     * entries, TextBox title and commands, and which label updateState gives actionCommand.
     */
    public byte type;
    
    /**
     * -1 after construction or close, 1 when the soft key shows closeCommand, 0 when it shows
     * submitCommand. applySoftKey runs only when updateState changes this value.
     */
    private byte softKeyState;
    
    /**
     * Rebuilt on every inline open and installed as the current page's default menu; close drops
     * it.
     */
    private ListMenu menu;
    
    /**
     * Both commands are created in open; applySoftKey copies one of submitCommand and closeCommand
     * into softCommand.
     */
    private BrowserCommand submitCommand;
    public BrowserCommand closeCommand;
    public BrowserCommand backCommand;
    public BrowserCommand softCommand;
    /**
     * updateState sets this only for types 2 and 3 while there is text, and clears it when text
     * and composing are both empty.
     */
    public BrowserCommand actionCommand;
    
    private BrowserScreen screen;
    
    /**
     * Holds x, y, width and height. paint clips to them and pointerEvent hit-tests against them;
     * for type 0, paint refreshes x and y from the current page item on every frame.
     */
    private short[] bounds;
    private int backgroundColor;
    /**
     * Equal to raisedStyle for a filled rectangle with a frame, or 0 for a box with a border; open
     * gives type 0 raisedStyle and the other types 0.
     */
    private byte frameStyle;
    private static byte raisedStyle;
    /**
     * Set by open for types 2 and 3; paint then draws an arrow and narrows the text area.
     */
    private boolean hasDropDown;
    /**
     * Extra upward shift for the hint row drawn above the field; close resets it to 0.
     */
    public int hintOffset;
    /**
     * True between an inline open and close; paint, pointerEvent and the worker loop all check it.
     */
    public boolean active;
    /**
     * Gates editing keys, the caret and several commands; open and a pointer press inside the
     * field set it, and so does '*'.
     */
    public boolean focused;
    
    /**
     * Index into text where the next character goes. The edit paths keep it within
     * 0..text.length(), and paint measures the text before it to place the caret.
     */
    private int cursor;
    /**
     * Horizontal pixel shift that paint applies to the text so the caret stays inside the field;
     * pointerEvent subtracts it when mapping a tap to a character.
     */
    private int scrollOffset;
    private StringBuffer text;
    /**
     * Text drawn after the typed text but not part of it. It is null after close and an empty
     * string once cleared; keys 2 and 5, or an action-0 pointer press, append it to text.
     */
    public String composing;
    /**
     * Font handle passed to Graphics2 and StringUtil. open replaces -1 with the screen's default
     * font and keeps any other value.
     */
    private int font;
    /**
     * Cap on text length, checked by insert and by the multi-tap path. It starts as
     * Platform.getLimit(2048) and open and configure overwrite it.
     */
    private int maxLength;
    /**
     * Constraint bits passed unchanged to TextBox. The low 16 bits give the kind (see isNumeric),
     * bit 0x10000 makes paint show '*', and bit 0x20000 blocks typed input and disables several
     * commands.
     */
    private int constraints;
    /**
     * 1 while the character before the cursor is still a multi-tap candidate that another press of
     * the same key replaces. It returns to 0 after a pause, a navigation key, a delete or setText.
     */
    private byte multiTapState;
    /**
     * Thread started by the first inline open; runWorker's loop keeps running only on the thread
     * this field holds.
     */
    private Thread worker;
    /**
     * Key code of the previous key event. paint subtracts 48 from it to choose the key-map row for
     * the letter hint.
     */
    private int lastKey;
    /**
     * One-element array holding the tap count of the current digit key; the letter is row[count %
     * row.length]. keyEvent resets it on a new key, and the worker and close reset it too.
     */
    private short[] tapIndex;
    /**
     * Worker ticks since the last key. keyEvent zeroes it, and when the worker finds 4 it commits
     * a pending multi-tap.
     */
    private byte idleTicks;
    /**
     * True when the latest key code differs from lastKey; it decides whether a digit press starts
     * a new candidate or cycles the current one.
     */
    private boolean keyChanged;
    
    /**
     * Row n lists the characters cycled by digit key n (key code '0' + n) and ends with the digit
     * itself; key 1 carries punctuation and key 0 a space.
     */
    private static final char[][] LOWER_CASE_KEYS;
    
    /**
     * Same layout as LOWER_CASE_KEYS with capital letters; getKeyMap returns it for modes 0 and 2.
     */
    private static final char[][] UPPER_CASE_KEYS;
    /**
     * 1 is lower case, 0 upper case and 2 digits, matching getModeLabel; in mode 2 a digit key
     * inserts its digit directly.
     */
    private byte inputMode;
    /**
     * Enables command 11, and on the native path adds cmdRefresh to a type 0 box.
     */
    private boolean closeEnabled;
    /**
     * Counts action-1 events of the clear key; action 2 resets it to 0.
     */
    private int holdCount;
    private static TextEditor instance;
    /**
     * Records an action-0 pointer event outside the bounds, so that a later action-2 event outside
     * commits or closes the field.
     */
    private boolean pressedOutside;
    
    static
    {
        TextEditor.editMode = 0;
        TextEditor.raisedStyle = 1;
        LOWER_CASE_KEYS = new char[][]{
                             {
                                 ' ', '0'
                             },
                             {
                                 '.', '/', ':', '@', ',', '_', '?', '=', '-', '%',
                                 '&', '1'
                             },
                             {
                                 'a', 'b', 'c', '2'
                             },
                             {
                                 'd', 'e', 'f', '3'
                             },
                             {
                                 'g', 'h', 'i', '4'
                             },
                             {
                                 'j', 'k', 'l', '5'
                             },
                             {
                                 'm', 'n', 'o', '6'
                             },
                             {
                                 'p', 'q', 'r', 's', '7'
                             },
                             {
                                 't', 'u', 'v', '8'
                             },
                             {
                                 'w', 'x', 'y', 'z', '9'
                             }
        };
        UPPER_CASE_KEYS = new char[][]{
                             {
                                 ' ', '0'
                             },
                             {
                                 '.', '/', ':', '@', ',', '_', '?', '=', '-', '%',
                                 '&', '1'
                             },
                             {
                                 'A', 'B', 'C', '2'
                             },
                             {
                                 'D', 'E', 'F', '3'
                             },
                             {
                                 'G', 'H', 'I', '4'
                             },
                             {
                                 'J', 'K', 'L', '5'
                             },
                             {
                                 'M', 'N', 'O', '6'
                             },
                             {
                                 'P', 'Q', 'R', 'S', '7'
                             },
                             {
                                 'T', 'U', 'V', '8'
                             },
                             {
                                 'W', 'X', 'Y', 'Z', '9'
                             }
        };
        // Created during class initialisation, so the constructor's call to
        // BrowserScreen.getInstance() also runs then.
        TextEditor.instance = new TextEditor();
    }
    
    /**
     * Returns the instance built at class load. The public constructor can still create others,
     * and they share editMode.
     */
    public static TextEditor getInstance()
    {
        return TextEditor.instance;
    }
    
    /**
     * text is left null, so methods that touch text need open, configure with a value, or setText
     * to run first.
     */
    public TextEditor()
    {
        this.softKeyState = -1;
        this.menu = null;
        this.screen = BrowserScreen.getInstance();
        this.bounds = new short[4];
        this.frameStyle = TextEditor.raisedStyle;
        this.active = false;
        this.focused = false;
        this.scrollOffset = 0;
        this.cursor = 0;
        this.text = null;
        this.composing = null;
        this.maxLength = Platform.getPlatform().getLimit(2048);
        this.multiTapState = 0;
        this.worker = null;
        this.lastKey = 0;
        this.tapIndex = new short[] {
            0
        };
        this.idleTicks = 0;
        this.keyChanged = false;
        // Starts in lower-case letter mode.
        this.inputMode = 1;
        this.closeEnabled = false;
        this.holdCount = 0;
        this.pressedOutside = false;
    }
    
    /**
     * Tells whether a command id, the same ids open gives its menu items, may be chosen; ids not
     * handled below stay enabled. Ids 1, 3 and 5 read text.length() without a null test, so text
     * must exist.
     */
    public final boolean isCommandEnabled(int command)
    {
        boolean enabled = true;
        switch (command)
        {
            case 1:
            {
                if (this.text.length() <= 0 && (this.composing == null || this.composing.length() <= 0))
                {
                    enabled = false;
                }
                break;
            }
            
            case 11:
            {
                enabled = this.closeEnabled;
                break;
            }
            
            case 9:
            {
                // Command 9 needs text or composing, is disabled when either constraint bit
                // 0x20000 or 0x10000 is set, and is always off for an unfocused field.
                if ((this.text == null || this.text.length() <= 0) &&
                    (this.composing == null || this.composing.length() <= 0) || (this.constraints & 131072) != 0 ||
                    (this.constraints & 65536) != 0)
                {
                    enabled = false;
                }
                if (!this.focused)
                {
                    enabled = false;
                    break;
                }
                break;
            }
            
            case 3:
            {
                if (this.text.length() <= 0 && (this.composing == null || this.composing.length() <= 0))
                {
                    enabled = false;
                }
                break;
            }
            
            case 5:
            {
                if (this.text.length() <= 0 && (this.composing == null || this.composing.length() <= 0))
                {
                    enabled = false;
                }
                if (!this.focused)
                {
                    enabled = false;
                    break;
                }
                break;
            }
            
            case 2:
            case 10:
            {
                // Commands 2 and 10 need at least one entry in Resources.suggestions and no
                // 0x20000 bit, and they are off while unfocused.
                if (Resources.suggestions == null || Resources.suggestions.size() <= 0 || (this.constraints & 131072) != 0)
                {
                    enabled = false;
                }
                if (!this.focused)
                {
                    enabled = false;
                    break;
                }
                break;
            }
            
            case 7:
            {
                // Command 7 follows whether the screen's find result has any children.
                enabled = this.screen.findResult.childCount != 0;
                break;
            }
            
            case 4:
            {
                // Command 4 opens the native TextBox (see handleCommand), so it is off when bit
                // 0x20000 is set.
                enabled = (this.constraints & 131072) == 0;
                break;
            }
        }
        return enabled;
    }
    
    /**
     * Sets up the field without drawing or starting the worker, and unlike open it does not touch
     * cursor or focus.
     */
    public final void configure(final byte type, final String value, final int flags, final int length, final boolean closeEnabled)
    {
        this.type = type;
        if (value != null)
        {
            if (this.text == null)
            {
                this.text = new StringBuffer(value);
            }
            else
            {
                this.text.setLength(0);
                this.text.append(value);
            }
        }
        this.constraints = flags;
        this.maxLength = length;
        // NUMERIC (2) or PHONENUMBER (3) switches to digit input. A null
        // value leaves the current text unchanged.
        if (this.isNumeric())
        {
            this.inputMode = 2;
        }
        this.closeEnabled = closeEnabled;
    }
    
    /**
     * Sets lower-case letter mode, which open also does itself; configure leaves the mode alone
     * for non-numeric constraints.
     */
    public final void resetInputMode()
    {
        this.inputMode = 1;
    }
    
    /**
     * With text and composing both empty the state is 1 (close) and actionCommand is dropped.
     * Otherwise types 2 and 3 get their own actionCommand label, and the state is 0 (submit),
     * except that an unfocused type 3 field stays at 1. Example: the first letter typed into a
     * type 2 field moves 1 to 0 and calls applySoftKey, and later letters keep 0 and skip that
     * call.
     */
    public final void updateState()
    {
        final byte previous = this.softKeyState;
        if ((this.text == null || this.text.length() <= 0) && (this.composing == null || this.composing.length() <= 0)) {
            this.softKeyState = 1;
            this.actionCommand = null;
        } else {
            if (this.type == 3) {
                this.actionCommand = new BrowserCommand(Strings.get(39), (short)(-1));
            } else if (this.type == 2) {
                this.actionCommand = new BrowserCommand(Strings.get(481), (short)(-1));
            }
            if (this.type == 3 && !this.focused) {
                this.softKeyState = 1;
            } else {
                this.softKeyState = 0;
            }
        }
        // Only a change reaches applySoftKey, so repeated keystrokes don't refresh the commands
        // each time.
        if (this.softKeyState != previous) {
            this.applySoftKey();
        }
    }
    
    /**
     * Installs closeCommand or submitCommand as softCommand for the current state, tells the Stats
     * keyboard whether there is text when it is active, then refreshes the commands and repaints
     * with flag 8.
     */
    private void applySoftKey()
    {
        if (this.softKeyState == 1) {
            this.softCommand = this.closeCommand;
            if (Stats.isActive())
            {
                // State 1 also covers an unfocused type 3 field that holds text, so the flag is
                // worked out here; a null getText counts as empty.
                Stats.getInstance().setHasText(!((this.getText() == null || this.getText().equalsIgnoreCase("")) && (this.composing == null || this.composing.equalsIgnoreCase(""))));
            }
        } else {
            this.softCommand = this.submitCommand;
            if (Stats.isActive()) {
                Stats.getInstance().setHasText(true);
            }
        }
        this.screen.refreshCommands();
        this.screen.requestRepaint(8);
    }
    
    /**
     * Masks off the flag bits and treats kinds 2 and 3 as numeric. Example: 0x10002 masks to 2, so
     * it is numeric, while 0x20000 masks to 0, so it is not.
     */
    public final boolean isNumeric()
    {
        if ((this.constraints & 0xFFFF) == 0x2 || (this.constraints & 0xFFFF) == 0x3) {
            return true;
        }
        return false;
    }
    
    /**
     * Mode 0 only records type and mode and shows the native TextBox. Mode 1 sets up inline
     * editing: look by type, limits, text with the cursor at its end, the touch keyboard if it
     * fits, a new menu, soft-key commands and the worker. A type outside 0..3 keeps the earlier
     * colours and the default title.
     */
    public final void open(final byte type, final byte mode, final String value, final int length, final int flags)
    {
        this.type = type;
        TextEditor.editMode = mode;
        if (mode == 0)
        {
            this.showTextBox(this.type, value, length, flags);
        }
        else if (mode == 1)
        {
            this.active = true;
            this.focused = true;
            String title = Strings.get(22);
            switch (type)
            {
                case 0:
                {
                    this.backgroundColor = 16711585;
                    this.frameStyle = TextEditor.raisedStyle;
                    this.hasDropDown = false;
                    title = Strings.get(22);
                    break;
                }
                case 1:
                {
                    this.backgroundColor = Resources.colors[172];
                    this.frameStyle = 0;
                    this.hasDropDown = false;
                    title = Strings.get(39);
                    break;
                }
                case 2:
                {
                    this.backgroundColor = Resources.colors[172];
                    this.frameStyle = 0;
                    this.hasDropDown = true;
                    title = Strings.get(481);
                    break;
                }
                case 3:
                {
                    this.backgroundColor = Resources.colors[172];
                    this.frameStyle = 0;
                    this.hasDropDown = true;
                    title = Strings.get(39);
                    break;
                }
            }
            this.font = ((this.font != -1) ? this.font : BrowserScreen.defaultFont);
            // Each inline open starts in lower case unless the constraints are numeric.
            this.inputMode = 1;
            this.maxLength = length;
            this.constraints = flags;
            if (this.isNumeric()) {
                this.inputMode = 2;
            }
            if (this.text == null) {
                this.text = new StringBuffer(value);
            }
            else {
                this.text.setLength(0);
                this.text.append(value);
            }
            // The cursor starts after the last character, so typing appends.
            this.cursor = this.text.length();
            // The keyboard is shown only when shouldShowKeyboard finds room; label slot 8 receives
            // the type's title.
            if (this.shouldShowKeyboard()) {
                Stats.getInstance().show();
                Stats.getInstance().setInputMode(this.inputMode);
                Stats.getInstance().setLabel(8, title);
            }
            final byte menuType = type;
            final TextEditor textEditor = this;
            // The old menu is cleared before a new one replaces it, because each open rebuilds the
            // entries for its type.
            if (textEditor.menu != null) textEditor.menu.clear();
            textEditor.menu = new ListMenu(-126);
            // Item ids match isCommandEnabled and handleCommand: 1 for every type except 1, 3 for
            // type 2, 7 for type 1, 11 for type 0 and 9 for type 3, while 2, 4, 5 and 8 are added
            // for all types.
            if (menuType != 1) {
                if (menuType == 3) {
                    textEditor.menu.addItem(Strings.get(276), 1);
                } else {
                    textEditor.menu.addItem(Strings.get(181), 1);
                }
            }
            if (menuType == 2) {
                textEditor.menu.addItem(Strings.get(182), 3);
            } else if (menuType == 1) {
                textEditor.menu.addItem(Strings.get(453), 7);
            }
            if (menuType == 0) {
                textEditor.menu.addItem(Strings.get(530), 11);
            }
            textEditor.menu.addItem(Strings.get(341), 2);
            textEditor.menu.addItem(Strings.get(183), 4);
            if (menuType == 3) {
                textEditor.menu.addItem(Strings.get(296), 9);
            }
            textEditor.menu.addItem(Strings.get(184), 5);
            textEditor.menu.addItem(Strings.get(185), 8);
            textEditor.screen.currentPage().setDefaultMenu(textEditor.menu);
            this.submitCommand = new BrowserCommand(Strings.get(186), (short)(-1));
            this.closeCommand = new BrowserCommand(Strings.get(185), (short)(-1));
            // Back reuses the screen's own back-key command instead of a new one.
            this.backCommand = this.screen.backKey;
            // After construction or close softKeyState is -1, so this call then always reaches
            // applySoftKey and installs a soft command.
            this.updateState();
            // One worker per open/close cycle. close drops the reference, and the old thread
            // leaves its loop once active is false or this field holds another worker.
            if (this.worker == null)
                {
                this.worker = new BackgroundWorker(27, this);
                this.worker.start();
                }
            else
                {
                // An earlier worker already exists; notify wakes it if it is parked in runWorker's
                // wait.
                synchronized (this) {
                    this.notify();
                }
            }
            this.screen.requestRepaint(262144);
        }
    }
    
    /**
     * Opens again with the current type, text, length cap and constraints, for example to move
     * between native (0) and inline (1) editing; composing is not carried over, since getText
     * excludes it.
     */
    public final void reopen(final byte mode)
    {
        this.open(this.type, mode, this.getText(), this.maxLength, this.constraints);
    }
    
    /**
     * Builds a native TextBox whose title, constraints and extra commands depend on the type, adds
     * the shared commands, sends all of its commands to the screen and makes it the current
     * displayable.
     */
    private void showTextBox(final byte type, final String value, final int maxSize, final int boxConstraints)
    {
        TextBox box = null;
        switch (type)
        {
            case 0:
            {
                try
                {
                    // TextBox throws IllegalArgumentException when the value breaks the
                    // constraints or exceeds maxSize. Constraints with bit 0x2 get a retry with
                    // the value filtered to digits; both retries give the box room for a value
                    // longer than maxSize (a preset value or pasted text).
                    box = new TextBox(Strings.get(124), value, maxSize, boxConstraints);
                }
                catch (IllegalArgumentException ex)
                {
                    ex.printStackTrace();
                    // Example: if kind 2 constraints reject "12a3", the loop strips 'a' and the
                    // retry uses "123".
                    if ((boxConstraints & 0x2) != 0x0)
                    {
                        final StringBuffer sb = new StringBuffer(value);
                        for (int i = 0; i < sb.length(); ++i)
                        {
                            if (sb.charAt(i) < '0' || sb.charAt(i) > '9')
                            {
                                sb.deleteCharAt(i);
                                --i;
                            }
                        }
                        final String filtered = sb.toString();
                        // Inline editing also takes the filtered digits as its own text, so the
                        // editor and the box hold the same value.
                        if (TextEditor.isInline())
                        {
                            this.setText(sb.toString());
                        }
                        box = new TextBox(Strings.get(124), filtered, Math.max(maxSize, filtered.length()), boxConstraints);
                    }
                    else
                    {
                        box = new TextBox(Strings.get(124), value, Math.max(maxSize, value.length()), boxConstraints);
                    }
                }
                box.addCommand(this.screen.cmdOk);
                if (this.closeEnabled)
                {
                    box.addCommand(this.screen.cmdRefresh);
                    break;
                }
                break;
            }
            
            case 1:
            {
                box = new TextBox(Strings.get(451), value, maxSize, 0);
                box.addCommand(this.screen.cmdOk);
                break;
            }
            
            case 2:
            {
                box = new TextBox("URL", value, maxSize, 4);
                box.addCommand(this.screen.cmdOk);
                if (TextEditor.isInline())
                {
                    box.addCommand(this.screen.cmdSend);
                }
                box.addCommand(this.screen.cmdEdit);
                break;
            }
            
            case 3:
            {
                box = new TextBox(Strings.get(39), value, maxSize, 0);
                box.addCommand(this.screen.cmdOk);
                box.addCommand(this.screen.cmdGo);
                box.addCommand(this.screen.cmdEdit);
                break;
            }
        }
        // Every type gets these four commands after its own; the screen is the listener for all of
        // them.
        box.addCommand(this.screen.addCmd);
        box.addCommand(this.screen.cmdDone);
        box.addCommand(this.screen.cmdLink);
        box.addCommand(this.screen.cmdBack);
        box.setCommandListener(this.screen);
        this.screen.display.setCurrent(box);
    }
    
    /**
     * Only touch devices without a QWERTY keyboard qualify, and the field's extent plus 61 + 123
     * pixels must stay under the screen height. Type 0 adds only its height; other types add y as
     * well. Example: y 100 and height 30 give 314, which must be less than getHeight().
     */
    private boolean shouldShowKeyboard()
    {
        boolean show = Platform.isTouch() && !CacheManager.hasQwertyKeyboard();
        if (this.type == 0) {
            show = (show && this.bounds[3] + 61 + 123 < this.screen.getHeight());
        } else {
            show = (show && this.bounds[1] + this.bounds[3] + 61 + 123 < this.screen.getHeight());
        }
        return show;
    }
    
    /**
     * Ends inline editing: hides the keyboard, empties and drops text and composing, resets
     * cursor, scroll, multi-tap, hint and soft-key state, drops the worker reference, menu and
     * commands, then refreshes the commands. text must be non-null on entry.
     */
    public final void close()
    {
        this.active = false;
        TextEditor.editMode = 0;
        if (Stats.isActive())
        {
            Stats.getInstance().hide();
        }
        this.text.setLength(0);
        this.text = null;
        this.composing = null;
        this.multiTapState = 0;
        this.cursor = 0;
        this.scrollOffset = 0;
        this.hintOffset = 0;
        // Sets layoutMode to 2, the value under which runWorker counts idle ticks.
        this.screen.layoutMode = 2;
        this.lastKey = 0;
        this.tapIndex[0] = 0;
        this.idleTicks = 0;
        this.worker = null;
        synchronized (this) {
            // A worker parked in runWorker's wait (a field reopened in the native box) wakes to
            // leave its loop.
            this.notify();
        }
        this.menu = null;
        this.submitCommand = null;
        this.closeCommand = null;
        this.backCommand = null;
        this.softCommand = null;
        this.softKeyState = -1;
        this.screen.refreshCommands();
    }
    
    /**
     * True only while editMode is 1, which open sets for mode 1 and close clears.
     */
    public static boolean isInline()
    {
        if (TextEditor.editMode == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Runs a menu or soft-key command id. Ids 1, 3, 7 and 8 post a -94 event to the screen with
     * their own sub-code, the rest act here, and unknown ids do nothing.
     */
    public final void handleCommand(final int command)
    {
        switch (command)
        {
            case 5:
            {
                // setText("") leaves composing alone, so composing is emptied here as well; a null
                // composing stays null.
                this.setText("");
                if (this.composing != null)
                {
                    this.composing = "";
                    return;
                }
                break;
            }
            
            case 1:
            {
                this.screen.postEvent((byte)(-94), (byte)1, null);
                return;
            }
            
            case 8:
            {
                this.screen.postEvent((byte)(-94), (byte)2, null);
                return;
            }
            
            case 3:
            {
                this.screen.postEvent((byte)(-94), (byte)7, new Object[] {
                    "msg_open_in_new"
                });
                return;
            }
            
            case 2:
            {
                // The current displayable is pushed so the history view can return to it, and
                // composing is emptied afterwards.
                this.screen.navStack.push(this.screen.display.getCurrent());
                this.screen.showHistory();
                this.screen.hasFavor = true;
                this.setComposing("");
                return;
            }
            
            case 7:
            {
                this.screen.postEvent((byte)(-94), (byte)7, new Object[] {
                    "msg_find_previous"
                });
                return;
            }
            
            case 4:
            {
                // The native box gets the typed text followed by composing, so a shown completion
                // becomes editable there. Example: text "exa" with composing "mple.com" gives
                // "example.com".
                String value = "";
                if (this.getText() != null)
                {
                    value = new StringBuffer().append(value).append(this.getText()).toString();
                }
                if (this.composing != null)
                {
                    value = new StringBuffer().append(value).append(this.composing).toString();
                }
                this.showTextBox(this.type, value, this.maxLength, this.constraints);
                return;
            }
            
            case 6:
            {
                this.deleteChar();
                return;
            }
            
            case 10:
            {
                // The first suggestion is appended to the end of text, and the whole text is
                // handed to the screen as its URL text.
                if (Resources.suggestions != null && Resources.suggestions.size() > 0)
                {
                    final String first = (String) Resources.suggestions.firstElement();
                    this.text.append(first);
                    this.screen.setUrlText(this.text.toString());
                    return;
                }
                break;
            }
            
            case 9:
            {
                // Dialog 5 opens only when there is text or composing; otherwise nothing happens.
                if (StringUtil.isEmpty(this.text) && StringUtil.isEmpty(this.composing)) {
                    break;
                }
                this.screen.showDialog(5);
                return;
            }
            
            case 11:
            {
                // The editor closes first, and then the current page item's input field commits.
                this.close();
                this.screen.currentPage().getCurrentItem().inputField.commit();
                break;
            }
        }
    }
    
    /**
     * Stores x, y, width and height; paint clips to them and pointerEvent hit-tests against them.
     */
    public final void setBounds(final short x, final short y, final short width, final short height)
    {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = width;
        this.bounds[3] = height;
    }
    
    public final int getHeight()
    {
        return this.bounds[3];
    }
    
    /**
     * Replaces text, moves the cursor to its end, ends any multi-tap candidate and recomputes the
     * soft key. It also works before open, because it creates the buffer when needed.
     */
    public final void setText(final String s)
    {
        if (this.text == null) {
            this.text = new StringBuffer();
        } else {
            this.text.setLength(0);
        }
        this.text.append(s);
        this.cursor = this.text.length();
        this.multiTapState = 0;
        this.updateState();
    }
    
    /**
     * Inserts at the cursor and moves the cursor past the new text; unlike insert it applies no
     * maxLength cap and does not call updateState. text must already exist.
     */
    public final void insertText(final String s)
    {
        this.text.insert(this.cursor, s);
        this.cursor += s.length();
        this.multiTapState = 0;
    }
    
    /**
     * Replaces composing and recomputes the soft key, because composing alone can make the field
     * count as non-empty.
     */
    public final void setComposing(final String composing)
    {
        this.composing = composing;
        this.updateState();
    }
    
    /**
     * Called by SuggestBox when focus comes back to the field from its option row with no list
     * row selected: the field shows only the typed text again, without a completion left over
     * from a tap on the option row, and the soft key follows the new focus (see updateState).
     */
    public final void restoreText()
    {
        if (this.composing != null) {
            this.composing = "";
        }
        this.updateState();
    }
    
    /**
     * Returns only the typed text, without composing, and null after close.
     */
    public final String getText()
    {
        if (this.text != null) return this.text.toString();
        return null;
    }
    
    /**
     * Draws only on the inline path and only while the editor is active.
     */
    public final void paint(final Graphics2 graphics2)
    {
        if (TextEditor.editMode != 0 && this.active) {
            paintSelf(this, graphics2);
        }
    }
    
    /**
     * Inside a saved clip it draws the background and frame for frameStyle, the optional dropdown
     * arrow, then the text scrolled to keep the caret visible, with the multi-tap candidate and
     * composing highlighted. Throwables in that part are caught and ignored. After restoring, it
     * may draw a mode label and the pressed key's letter hint next to the field.
     */
    private void paintSelf(final TextEditor textEditor, final Graphics2 graphics2) {
        final int translateX = graphics2.transX;
        final int translateY = graphics2.transY;
        // The code below uses absolute screen coordinates, so translation is zeroed here and put
        // back at the end of the try.
        graphics2.setTranslate(0, 0);
        graphics2.setFont(textEditor.font);
        graphics2.setLineStyle(Graphics2.LINE_SOLID);
        graphics2.save();
        // A type 0 field follows the page's current item, so its x and y are refreshed on each
        // paint while width and height stay as set.
        if (textEditor.type == 0) {
            final int[] position = textEditor.screen.getFieldPosition(textEditor.screen.currentPage().getCurrentItem());
            textEditor.bounds[0] = (short)position[0];
            textEditor.bounds[1] = (short)position[1];
        }
        graphics2.setClip(textEditor.bounds[0], textEditor.bounds[1], textEditor.bounds[2], textEditor.bounds[3]);
        try {
            graphics2.setColor(textEditor.backgroundColor);
            if (textEditor.frameStyle == TextEditor.raisedStyle) {
                graphics2.fillRect(textEditor.bounds[0] + 1, textEditor.bounds[1] + 1, textEditor.bounds[2] - 2, textEditor.bounds[3] - 2);
                graphics2.setColor(Resources.colors[148]);
                graphics2.drawFrame(textEditor.bounds[0], textEditor.bounds[1], textEditor.bounds[2], textEditor.bounds[3], 0);
            } else if (textEditor.frameStyle == 0) {
                graphics2.fillBox(textEditor.bounds[0] + 1, textEditor.bounds[1] + 2, textEditor.bounds[2] - 2, textEditor.bounds[3] - 4, textEditor.backgroundColor);
                graphics2.drawBorder(textEditor.bounds[0], textEditor.bounds[1], textEditor.bounds[2], textEditor.bounds[3], Resources.colors, 167);
            }
            // There are 4 pixels of padding on each side: text starts at x + 4, and width minus 8
            // is the text area.
            int textWidth = textEditor.bounds[2] - 8;
            int rightEdge = textEditor.bounds[0] + textEditor.bounds[2];
            int arrowSpace = 0;
            if (textEditor.hasDropDown) {
                // small downward arrow at the right end of the field
                final int arrowX = textEditor.bounds[0] + textEditor.bounds[2] - 14;
                final int arrowY = textEditor.bounds[1] + (textEditor.bounds[3] - 4 >> 1);
                graphics2.setColor(Resources.colors[184]);
                graphics2.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
                graphics2.drawLine(arrowX + 1, arrowY + 1, arrowX + 5, arrowY + 1);
                graphics2.drawLine(arrowX + 2, arrowY + 2, arrowX + 4, arrowY + 2);
                graphics2.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 3);
                // Reserves two 'm' widths plus 14 pixels for the arrow. Example: with 'm' 7 px
                // wide, a 100 px field keeps 92 - 28 = 64 px for text.
                arrowSpace = 2 * StringUtil.charWidth(textEditor.font, 'm');
                textWidth -= arrowSpace + 14;
                rightEdge -= arrowSpace + 14;
            }
            int caretOffset = 0;
            // caretOffset is the pixel width of the text before the cursor.
            if (textEditor.cursor > 0) {
                caretOffset = StringUtil.stringWidth(textEditor.font, textEditor.text.toString().substring(0, textEditor.cursor));
            }
            // keep the caret inside the visible part of the field
            if (textEditor.scrollOffset + caretOffset < textWidth && caretOffset < textWidth) {
                if (textEditor.scrollOffset + caretOffset < 0) {
                    textEditor.scrollOffset = -caretOffset;
                }
                else if (caretOffset < textWidth) {
                    textEditor.scrollOffset = 0;
                }
            }
            else {
                // Example: with a 64 px text area and the caret at 80 px, scrollOffset becomes
                // -16, which shifts the text left so the caret sits at the right edge. Once the
                // caret is back under 64 px, the branch above resets scrollOffset to 0.
                textEditor.scrollOffset = textWidth - caretOffset;
            }
            // charX walks along the text in pixels. Characters ending left of the padded edge are
            // skipped without drawing, and the loop stops at the first one that starts past
            // rightEdge.
            int charX = textEditor.bounds[0] + 4 + textEditor.scrollOffset;
            final int lineHeight = StringUtil.fontHeight(textEditor.font);
            // Centres the line vertically: the top gap is (height - lineHeight + 1) / 2.
            final int textY = textEditor.bounds[1] + (textEditor.bounds[3] - lineHeight + 1 >> 1);
            int caretX = 4;
            final int length = (textEditor.text == null) ? 0 : textEditor.text.length();
            for (int i = 0; i < length; ++i) {
                char ch;
                // Bit 0x10000 draws every character as '*' except the multi-tap candidate before
                // the cursor, which stays readable.
                if ((textEditor.constraints & 0x10000) != 0x0) {
                    ch = '*';
                }
                else {
                    ch = textEditor.text.charAt(i);
                }
                if (i == textEditor.cursor - 1 && textEditor.multiTapState == 1) {
                    ch = textEditor.text.charAt(i);
                }
                final int charWidth = StringUtil.charWidth(textEditor.font, ch);
                if (charX + charWidth < textEditor.bounds[0] + 4) {
                    charX += charWidth;
                }
                else {
                    if (charX > rightEdge) {
                        break;
                    }
                    graphics2.setColor(Resources.colors[170]);
                    // The candidate gets a filled highlight and its own text colour.
                    if (i == textEditor.cursor - 1 && textEditor.multiTapState == 1) {
                        graphics2.setColor(Resources.colors[173]);
                        graphics2.fillRect(charX, textY, charWidth, lineHeight);
                        graphics2.setColor(Resources.colors[171]);
                        ch = textEditor.text.charAt(i);
                    }
                    graphics2.drawChar(ch, charX, textY);
                    charX += charWidth;
                    // The caret goes one pixel left of the end of the character before the cursor;
                    // if that character was skipped, caretX keeps its starting value.
                    if (i == textEditor.cursor - 1) {
                        caretX = charX - 1;
                    }
                }
            }
            // At cursor 0 the caret sits at the left padding, and the increment below moves it one
            // more pixel right.
            if (textEditor.cursor == 0) {
                caretX = textEditor.bounds[0] + 4;
            }
            ++caretX;
            graphics2.setColor(Resources.colors[186]);
            // No caret is drawn while a candidate is highlighted, nor when the field is unfocused.
            if (textEditor.focused && textEditor.multiTapState != 1) {
                graphics2.drawLine(caretX, textEditor.bounds[1] + 4, caretX, textEditor.bounds[1] + textEditor.bounds[3] - 4);
            }
            // composing starts where drawing stopped and is cut to the available width, which adds
            // back the arrow's reserved 'm' widths.
            if (textEditor.composing != null && textEditor.composing.length() > 0) {
                final int available = rightEdge - charX + arrowSpace;
                graphics2.setColor(Resources.colors[173]);
                graphics2.fillRect(charX, textY, Math.min(StringUtil.stringWidth(textEditor.font, textEditor.composing), available), StringUtil.fontHeight(textEditor.font));
                graphics2.setColor(Resources.colors[171]);
                graphics2.drawStringEllipsis(textEditor.composing, charX, textY, available, lineHeight, 1, 2, "", false, 0);
            }
            BrowserScreen.getInstance().paintOverlay(graphics2, textEditor.bounds[0], textEditor.bounds[1], textEditor.bounds[2], textEditor.bounds[3]);
            graphics2.setTranslate(translateX, translateY);
        }
        catch (Throwable t) {}
        graphics2.restore();
        // The hint row appears only inline, only while text is within maxLength, and not on a
        // QWERTY device unless the Stats keyboard is showing.
        if (!isInline() || textEditor.text.length() > textEditor.maxLength || (CacheManager.hasQwertyKeyboard() && !Stats.isActive())) {
            return;
        }
        graphics2.setFont(textEditor.font);
        final int boxHeight = StringUtil.fontHeight(textEditor.font);
        int boxRight = textEditor.bounds[0] + textEditor.bounds[2];
        // The row sits one line plus 2 px (and hintOffset) above the field, or 2 px below it when
        // that would reach the top. Example: y 10 with a 12 px font gives 10 - 12 - 2 = -4, so the
        // row moves below.
        int boxY = textEditor.bounds[1] - boxHeight - 2 - textEditor.hintOffset;
        if (boxY <= 0) {
            boxY = textEditor.bounds[1] + textEditor.bounds[3] + 2;
        }
        // With the on-screen keyboard hidden, fields other than type 0 show the mode label at the
        // right end of the hint row; paintModeIndicator covers type 0.
        if (!Stats.isActive()) {
            final String label = textEditor.getModeLabel();
            // The width comes from "ABC" rather than the label, so the box keeps one size across
            // the three modes.
            int labelWidth = StringUtil.stringWidth(textEditor.font, "ABC") + 2;
            if (textEditor.type != 0) {
                boxRight -= labelWidth;
                graphics2.setColor(Resources.colors[187]);
                graphics2.drawFrame(boxRight, boxY, labelWidth, boxHeight, 0);
                graphics2.fillRect(boxRight + 1, boxY + 1, labelWidth - 2, boxHeight - 2);
                graphics2.setColor(Resources.colors[188]);
                graphics2.drawString(label, boxRight + 1, boxY);
                BrowserScreen.getInstance().paintOverlay(graphics2, boxRight, boxY, labelWidth, boxHeight);
            }
        }
        // letters of the pressed key, with the current one highlighted
        final int keyIndex = textEditor.lastKey - 48;
        final char[][] keyMap = textEditor.getKeyMap();
        if (!Platform.hidesKeyHints() && textEditor.multiTapState == 1 && textEditor.inputMode != 2) {
            final int hintWidth = StringUtil.charsWidth(textEditor.font, keyMap[keyIndex]) + 6;
            // current is the candidate letter before the cursor; it is matched against the row to
            // decide which entry gets highlighted.
            final char current = textEditor.text.charAt(textEditor.cursor - 1);
            final int hintX = boxRight - hintWidth;
            graphics2.setColor(Resources.colors[187]);
            graphics2.drawFrame(hintX, boxY, hintWidth, boxHeight, 0);
            graphics2.fillRect(hintX + 1, boxY + 1, hintWidth - 2, boxHeight - 2);
            int letterX = hintX + 3;
            for (int j = 0; j < keyMap[keyIndex].length; ++j) {
                graphics2.setColor(Resources.colors[188]);
                if (current == keyMap[keyIndex][j]) {
                    graphics2.setColor(Resources.colors[189]);
                    graphics2.fillRect(letterX, boxY + 1, StringUtil.charWidth(textEditor.font, keyMap[keyIndex][j]), boxHeight - 2);
                    graphics2.setColor(Resources.colors[188]);
                }
                graphics2.drawChar(keyMap[keyIndex][j], letterX, boxY + 1);
                letterX += StringUtil.charWidth(textEditor.font, keyMap[keyIndex][j]);
            }
            BrowserScreen.getInstance().paintOverlay(graphics2, hintX, boxY, hintWidth, boxHeight);
        }
    }
    
    /**
     * While a completion is shown, the first delete drops the whole completion and posts the typed
     * text, leaving text untouched. Otherwise it removes the character before the cursor. Either
     * way the candidate ends and the soft key is recomputed.
     */
    private void deleteChar() {
        if (this.composing != null && this.composing.length() > 0) {
            this.composing = "";
            this.screen.postEvent((byte)(-94), (byte)0, this.text.toString());
        }
        else {
            if (this.cursor - 1 >= 0) {
                this.text.deleteCharAt(this.cursor - 1);
            }
            // At cursor 0 nothing is removed, and the clamp keeps the cursor at 0.
            --this.cursor;
            if (this.cursor < 0) {
                this.cursor = 0;
            }
        }
        this.screen.requestRepaint(262144);
        this.multiTapState = 0;
        this.updateState();
    }
    
    /**
     * Inserts one character at the cursor only while text is shorter than maxLength; at the cap
     * the character is dropped without notice.
     */
    private void insert(final char c) {
        if (this.text.length() < this.maxLength) {
            this.text.insert(this.cursor, c);
            ++this.cursor;
            this.keyChanged = false;
            this.updateState();
        }
    }
    
    /**
     * Menu-related keys and -9 go straight to the screen or to commands. Every other key updates
     * lastKey and keyChanged and then acts by action: 2 resets holdCount and may commit, while 0
     * and 1 edit. Editing splits into the clear key, character keys (multi-tap or direct digits,
     * '#' mode cycle, '*' native box, printable QWERTY codes) and navigation or enter keys.
     */
    public final void keyEvent(int keyCode, final int action)
    {
        // While the menu is dirty, for the menu key when the on-screen keyboard is hidden, or for
        // the right soft key in close state, the key goes to the screen, and only action 0 is
        // forwarded.
        if (this.screen.currentPage().currentMenu().dirty || (KeyClass.isMenuKey(keyCode) && !Stats.isActive()) || (KeyClass.isRightSoftKey(keyCode) && this.softKeyState == 1))
        {
            if (action == 0)
            {
                this.screen.dispatchKey(keyCode, 0);
                this.screen.refresh();
            }
            return;
        }
        // Key -9 with action 0 runs command 8, which posts sub-code 2.
        if (keyCode == -9)
        {
            if (action == 0)
            {
                this.handleCommand(8);
                this.screen.refresh();
            }
            return;
        }
        this.idleTicks = 0;
        this.keyChanged = (this.lastKey != keyCode);
        this.lastKey = keyCode;
        // In submit state (0), key -7 is handled as -8 from here on.
        if (keyCode == -7 && this.softKeyState == 0) {
            keyCode = -8;
        }
        switch (action) {
            default: {
                return;
            }
            case 2: {
                // holdCount resets on every action-2 event, and key code 8 then commits through
                // command 1.
                this.holdCount = 0;
                if (keyCode != 8) {
                    return;
                }
                this.handleCommand(1);
                this.multiTapState = 0;
                break;
            }
            case 0:
            case 1: {
                if (KeyClass.isClearKey(keyCode)) {
                    if (this.focused) {
                        if (action == 1) {
                            // holding the clear key long enough clears everything before the cursor
                            if (this.holdCount >= 5) {
                                // Example: the first five repeats delete one character each, and
                                // the sixth deletes everything before the cursor and restarts the
                                // count at 1.
                                if (this.cursor >= 0) {
                                    this.text.delete(0, this.cursor);
                                    this.cursor = 0;
                                }
                                if (this.composing != null) {
                                    this.composing = "";
                                }
                                this.holdCount = 0;
                            }
                            else {
                                this.deleteChar();
                            }
                            ++this.holdCount;
                        }
                        else {
                            this.deleteChar();
                        }
                    }
                }
                else if (!KeyClass.isNavigationKey(keyCode) && keyCode != 8 && keyCode != 10 && keyCode != 13) {
                    // An unfocused field still takes '#' and '*'.
                    if (this.focused || (char)keyCode == '#' || (char)keyCode == '*') {
                        final short[] taps = this.tapIndex;
                        final boolean changed = this.keyChanged;
                        final TextEditor textEditor = this;
                        // Bit 0x20000 blocks all character input.
                        if ((textEditor.constraints & 0x20000) == 0x0) {
                            // Over maxLength, or at it with a new key or no candidate, the
                            // character is refused and the candidate ends. At the cap, repeating
                            // the same key may still cycle the last letter while it is a
                            // candidate.
                            if (textEditor.text.length() > textEditor.maxLength || (textEditor.text.length() == textEditor.maxLength && textEditor.multiTapState == 0) || (textEditor.text.length() == textEditor.maxLength && textEditor.keyChanged)) {
                                textEditor.multiTapState = 0;
                            }
                            else if (Stats.isActive() || !CacheManager.hasQwertyKeyboard() || keyCode < 32 || keyCode > 126) {
                                // '#' cycles abc (1) to 123 (2) to ABC (0) and back to abc. Fields
                                // that are NUMERIC or PHONENUMBER are pinned to digits instead.
                                if ((char)keyCode == '#') {
                                    if (!textEditor.isNumeric()) {
                                        if (textEditor.inputMode == 1) {
                                            textEditor.inputMode = 2;
                                        }
                                        else if (textEditor.inputMode == 2) {
                                            textEditor.inputMode = 0;
                                        }
                                        else if (textEditor.inputMode == 0) {
                                            textEditor.inputMode = 1;
                                        }
                                        // On touch devices the on-screen keyboard is told the new
                                        // mode.
                                        if (Platform.isTouch()) {
                                            Stats.getInstance().setInputMode(textEditor.inputMode);
                                        }
                                        textEditor.multiTapState = 0;
                                        textEditor.screen.requestRepaint(262144);
                                    }
                                    else {
                                        textEditor.inputMode = 2;
                                    }
                                }
                                else if ((char)keyCode == '*') {
                                    // '*' focuses the field and moves editing into the native
                                    // TextBox through command 4.
                                    textEditor.focused = true;
                                    textEditor.handleCommand(4);
                                }
                                else {
                                    // Any other character key first drops the shown completion;
                                    // keys that are not digits do nothing more on this path.
                                    if (textEditor.composing != null) {
                                        textEditor.composing = "";
                                    }
                                    if (KeyClass.isDigitKey(keyCode)) {
                                        // In digit mode the key's own character is inserted as
                                        // typed.
                                        if (textEditor.inputMode == 2 && (action == 0 || action == 1)) {
                                            textEditor.insert((char)keyCode);
                                            textEditor.screen.requestRepaint(262144);
                                        }
                                        else {
                                            // multi-tap: repeated presses of the same key cycle through its letters
                                            final char[][] keyMap = textEditor.getKeyMap();
                                            // Example: pressing '2' in lower case inserts 'a' as a
                                            // candidate, and the next presses replace it with 'b',
                                            // then 'c', then '2', then wrap back to 'a'. A
                                            // different key resets the count and inserts a new
                                            // candidate.
                                            if (action == 0) {
                                                if (changed) {
                                                    taps[0] = 0;
                                                }
                                                final char c = keyMap[keyCode - 48][taps[0]++ % keyMap[keyCode - 48].length];
                                                // The mask keeps the stored count within 0..127; the
                                                // modulo above still picks the letter.
                                                taps[0] &= 0x7F;
                                                // The same key while a candidate exists replaces it;
                                                // otherwise insert adds the letter, subject to
                                                // maxLength.
                                                if (textEditor.multiTapState == 1 && !changed) {
                                                    textEditor.text.setCharAt(textEditor.cursor - 1, c);
                                                }
                                                else {
                                                    textEditor.insert(c);
                                                }
                                                textEditor.multiTapState = 1;
                                                textEditor.screen.requestRepaint(2359418);
                                            }
                                            else if (action == 1 && textEditor.multiTapState == 1) {
                                                final char last = keyMap[keyCode - 48][keyMap[keyCode - 48].length - 1];
                                                final char previous = textEditor.text.charAt(textEditor.cursor - 1);
                                                textEditor.text.setCharAt(textEditor.cursor - 1, last);
                                                if (previous != last) {
                                                    textEditor.screen.requestRepaint(2359296);
                                                }
                                                textEditor.multiTapState = 1;
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // A QWERTY device with the on-screen keyboard hidden inserts
                                // printable ASCII codes (32..126) directly.
                                textEditor.insert((char)keyCode);
                                textEditor.screen.requestRepaint(262144);
                            }
                        }
                    }
                }
                else {
                    // Key 8 with actions 0 and 1 is ignored here; action 2 handles it above.
                    if (keyCode == 8) {
                        return;
                    }
                    switch (keyCode) {
                        default: {
                            break;
                        }
                        case 2:
                        case 5: {
                            // When unfocused, keys 2 and 5 go to the screen as sub-code 3 with the
                            // key code.
                            if (!this.focused) {
                                this.screen.postEvent((byte)(-94), (byte)3, new Integer(keyCode));
                                break;
                            }
                            // When focused, keys 2 and 5 first accept a shown completion into
                            // text, and type 3 then moves the cursor to the end while other types
                            // move it by the completion's length. Without a completion, 2 moves
                            // left and 5 right, each wrapping: left of 0 goes to the end, and past
                            // the end goes to 0.
                            if (this.composing != null && this.composing.length() > 0) {
                                this.text.append(this.composing);
                                this.cursor = ((this.type == 3) ? this.text.length() : (this.cursor + this.composing.length()));
                                this.composing = "";
                            }
                            else if (keyCode == 2) {
                                if (--this.cursor < 0) {
                                    this.cursor = this.text.length();
                                }
                            }
                            else if (++this.cursor > this.text.length()) {
                                this.cursor = 0;
                            }
                            this.screen.requestRepaint(262144);
                            this.multiTapState = 0;
                            break;
                        }
                        case 1:
                        case 6: {
                            // Keys 1 and 6 always go to the screen with their key code.
                            this.screen.postEvent((byte)(-94), (byte)3, new Integer(keyCode));
                            break;
                        }
                        case 8:
                        case 10:
                        case 13: {
                            if (8 == keyCode && action != 2) {
                                break;
                            }
                            // Keys 10 and 13 commit through command 1 and end the candidate.
                            this.handleCommand(1);
                            this.multiTapState = 0;
                            break;
                        }
                    }
                    // Any navigation or enter key ends a multi-tap candidate.
                    this.multiTapState = 0;
                }
                break;
            }
        }
        // Every path that did not return early ends here with a screen refresh.
        this.screen.refresh();
    }
    
    /**
     * Returns false while inactive and true otherwise. Outside the bounds, an action-0 event
     * followed by an action-2 event outside commits with command 1, or runs command 8 for type 1.
     * Inside, the field gains focus: action 0 accepts a shown completion, action 2 may open the
     * on-screen keyboard, and other non-zero actions place the cursor.
     */
    public final boolean pointerEvent(final int x, final int y, final int action)
    {
        if (!this.active) return false;
        if (!StringUtil.contains(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) 
            {
            if (action == 0) {
                this.pressedOutside = true;
            }
            if (this.pressedOutside && action == 2) {
                this.pressedOutside = false;
                if (this.type == 1) {
                    this.handleCommand(8);
                    return true;
                }
                this.handleCommand(1);
            }
            return true;
        }
        this.focused = true;
        if (action == 0 && this.composing != null && this.composing.length() > 0) {
            this.text.append(this.composing);
            this.cursor += this.composing.length();
            this.composing = "";
        }
        // The first action-2 tap inside, when there is room and no keyboard yet, opens the
        // keyboard instead of moving the cursor.
        if (!Stats.isActive() && action == 2 && this.shouldShowKeyboard()) {
            Stats.getInstance().show();
            this.applySoftKey();
            Stats.getInstance().setInputMode(this.inputMode);
            BrowserScreen.getInstance().requestRepaint(2359418);
        }
        else if (action != 0) {
            // move the cursor to the character under the pointer
            final int offset = x - this.bounds[0] - 4 - this.scrollOffset;
            boolean found = false;
            for (int i = 0; i < this.text.length(); ++i) {
                if (StringUtil.stringWidth(this.font, this.text.toString().substring(0, i)) >= offset) {
                    this.cursor = i;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    found = true;
                    this.screen.requestRepaint(262144);
                    break;
                }
            }
            if (!found) {
                this.cursor = this.text.length();
                this.screen.requestRepaint(262144);
            }
            return true;
        }
        return true;
    }
    
    /**
     * Draws the abc, ABC or 123 label centred in the bottom bar for inline type 0 fields without a
     * QWERTY keyboard while the on-screen keyboard is hidden; in full-screen mode it sits at the
     * bottom of the screen.
     */
    public final void paintModeIndicator(final Graphics2 graphics2)
    {
        if (!isInline() || this.text.length() > this.maxLength || this.type != 0 || CacheManager.hasQwertyKeyboard() || Stats.isActive()) {
            return;
        }
        graphics2.setFont(this.font);
        final int boxHeight = StringUtil.fontHeight(this.font);
        final String label = this.getModeLabel();
        int boxWidth = StringUtil.stringWidth(this.font, "ABC") + 2;
        // The width is the "ABC" width plus 2 for the frame and 10 of padding, independent of the
        // label; the text starts 5 px in.
        boxWidth += 10;
        final int boxX = (BrowserScreen.getInstance().getWidth() - boxWidth) / 2;
        int boxY = this.screen.bottomBarMenu.getTop() + (this.screen.bottomBarMenu.getHeight() - boxHeight) / 2;
        if (Resources.fullScreen) {
            boxY = this.screen.getHeight() - boxHeight;
        }
        graphics2.setColor(Resources.colors[187]);
        graphics2.drawFrame(boxX, boxY, boxWidth, boxHeight, 0);
        graphics2.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        graphics2.setColor(Resources.colors[188]);
        graphics2.drawString(label, boxX + 5, boxY);
    }
    
    /**
     * Lower case is used only in mode 1; modes 0 and 2 both get upper case, though digit keys in
     * mode 2 insert digits without using the map.
     */
    private char[][] getKeyMap() {
        if (this.inputMode == 1) {
            return TextEditor.LOWER_CASE_KEYS;
        }
        return TextEditor.UPPER_CASE_KEYS;
    }
    
    /**
     * Mode 2, and any value other than 0 and 1, reads "123".
     */
    private String getModeLabel() {
        if (this.inputMode == 1) return "abc";
        if (this.inputMode == 0) return "ABC";
        return "123";
    }
    
    // Worker loop: reports text changes and ends a pending multi-tap after a pause.
    public final void runWorker()
    {
        // counter holds a snapshot of the screen's inputCounter; a change between passes counts as
        // activity and holds off the idle countdown for that pass. text must exist when the worker
        // starts.
        int counter = this.screen.inputCounter;
        String lastText = this.text.toString();
        // A worker left over from an earlier open (close and open within its sleep) stops here
        // too, so changes are not reported twice.
        while (this.active && this.worker == Thread.currentThread())
        {
            try
            {
                final String current = this.text.toString();
                // Text is posted as sub-code 0 only while no candidate is pending, so a cycling
                // letter is reported once after it is committed rather than on every tap.
                if (this.multiTapState != 1 && !StringUtil.areEqual(lastText, current))
                {
                    lastText = current;
                    this.screen.postEvent((byte)(-94), (byte)0, current);
                    this.screen.requestRepaint(262144);
                    this.screen.refresh();
                }
                if (counter != this.screen.inputCounter)
                {
                    counter = this.screen.inputCounter;
                }
                else if (this.idleTicks >= 4)
                {
                    // With inputCounter unchanged and layoutMode 2, each pass adds a tick. The
                    // pass that finds 4 resets the tap count and commits a candidate, and setting
                    // -1 makes the next countdown take five passes.
                    this.idleTicks = -1;
                    this.tapIndex[0] = 0;
                    if (this.multiTapState == 1)
                    {
                        this.multiTapState = 0;
                        this.screen.requestRepaint(262144);
                        this.screen.refresh();
                    }
                }
                else if (this.screen.layoutMode == 2)
                {
                    ++this.idleTicks;
                }
                // Inline, the loop polls every 100 ms; on the native path it waits until open or
                // close calls notify.
                if (isInline()) {
                    Thread.sleep(100L);
                }
                else
                {
                    synchronized (this) {
                        this.wait();
                    }
                }
            }
            catch (Throwable t) {}
        }
    }
}
