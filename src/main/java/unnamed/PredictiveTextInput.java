package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PredictiveTextInput {
    // A slot is {LayoutNode node, int[]{token offset, character index}}.
    private Object[] anchorStart = null;
    private Object[] anchorEnd = null;

    /**
     * Cursor positions at the last paintSelection.
     */
    private Object[] anchorStartSaved = null;
    private Object[] anchorEndSaved = null;

    /**
     * Selected tokens in walk order, compared by identity. tokenCount holds the characters of text
     * tokens plus one per line break.
     */
    private Vector tokens = null;
    private int tokenCount = 0;

    private byte state = STATE_NONE;

    public boolean active = false;

    private byte imageWidth = 16;
    private byte imageHeight = 16;
    private byte hitWidth = 16;
    private byte hitHeight = 16;


    private BrowserScreen display = null;

    private final static PredictiveTextInput instance = new PredictiveTextInput();
    private BrowserCommand selectCommand = new BrowserCommand(Strings.get(337), (short) -1);
    private BrowserCommand commitCommand = new BrowserCommand(Strings.get(338), (short) -1);
    private BrowserCommand cancelCommand = new BrowserCommand(Strings.get(324), (short) -1);
    public BrowserCommand currentCommand = null;
    public BrowserCommand defaultCommand = null;

    private boolean inSelection = false;
    private boolean leftMatched = false;
    private boolean rightMatched = false;
    public boolean repaintPending = false;
    private boolean waiting = false;
    private BackgroundWorker paintThread = null;
    private int pointerX = 0;
    /** Where the press that a drag places the start cursor from was. */
    private int pressX, pressY;
    private int pointerY = 0;
    private Object[] pendingSlot = null;

    /**
     * Height of the top and bottom edge bands used during a drag: one fifth of the screen height,
     * fixed at class load.
     */
    private static final int barHeight = BrowserScreen.getInstance().getHeight() / 5;
    public static int lastX = 0;
    public static int lastY = 0;
    /**
     * Selection limit. It stays Integer.MAX_VALUE until startInput sets it.
     */
    private int maxTokens = Integer.MAX_VALUE;
    /**
     * Set when dropState finds more than maxTokens selected. dragTo then allows only shrinking
     * moves, and runLoop exits.
     */
    private boolean stopped = false;
    public int charCount = 0;

    private static final int STATE_NONE = 0;
    private static final int STATE_EXPAND = 1;
    private static final int STATE_MOVING_LEFT_CURSOR = 2;
    private static final int STATE_MOVING_RIGHT_CURSOR = 3;


    private PredictiveTextInput() {
        this.display = BrowserScreen.getInstance();
        Image startImage;
        if ((startImage = Strings.getImage(53)) != null) {
            imageWidth = (byte) startImage.getWidth();
            imageHeight = (byte) startImage.getHeight();
        }
        Image endImage;
        if ((endImage = Strings.getImage(53)) != null) {
            hitWidth = (byte) endImage.getWidth();
            hitHeight = (byte) endImage.getHeight();
        }
        buildKeyMap();
    }

    /**
     * Empties a slot in place, so every holder of this array sees it empty. A null slot is
     * ignored.
     */
    private static void clearSlot(Object[] slot) {
        if (slot != null) {
            slot[0] = null;
            slot[1] = null;
        }
    }

    /**
     * Computes bounds of cursor.
     *
     * @param aSlot slot
     * @param fv    the FormView
     * @return x, y and height, or null if the slot has no token
     */
    private static int[] computeBounds(Object[] aSlot, FormView fv) {
        int[] cBounds = null;
        LayoutNode lNode = getSlotNode(aSlot);
        int offsetIndex = getSlotX(aSlot);
        int indexPos = getSlotY(aSlot);
        byte[] token;

        // A slot whose token lookup returns null yields null bounds. Callers that index the result
        // need a placed cursor.
        if ((token = FormView.tokenAt(lNode, offsetIndex)) != null) {

            int mTopAtStart;
            int mLeftAtStart;
            cBounds = new int[3];

            if (FormView.isText(token[0])) {

                String text = LayoutNode.textOf(token, fv);
                int aLen = LayoutNode.itemFont(token, fv);

                int topStop = 0;
                int loopIdx = 0;

                // Type-32 text keeps its line stops in fv.stops. breaks[i] is the exclusive end of
                // line i.
                if (token[0] == 32) {
                    short[] breaks = null;
                    if (fv != null && token != null) {
                        int stopsIndex = LayoutNode.findFieldOffset(token, FormView.textArgs, 1);
                        if (stopsIndex != -1) {
                            breaks = (short[]) fv.segmentEnds.elementAt(stopsIndex);
                        }
                    }

                    // Find the line holding the character index.
                    while (loopIdx < breaks.length) {
                        int mStop = breaks[loopIdx];

                        // Line i covers [topStop - 1, breaks[i] - 1), so the cursor after a
                        // line's last character sits before the next line's first one, and the
                        // last line takes the rest. Index -1 stays on line 0.
                        if (indexPos == -1 || indexPos >= topStop - 1 && indexPos < mStop - 1 || loopIdx == breaks.length - 1) {
                            break;
                        }

                        loopIdx++;
                        topStop = mStop;
                    }

                    cBounds[2] = lNode.getHeightRefs(offsetIndex, fv)[0];
                } else {
                    cBounds[2] = lNode.heights[offsetIndex];
                }

                // Example: topStop 10 and index 14 give substring(10, 15), five characters. Index
                // -1 on line 0 gives an empty string and width 0.
                int textWidth = StringUtil.stringWidth(aLen, text.substring(topStop, Math.max(indexPos + 1, topStop)));
                int[] heightAtStart = fv.heightAt(lNode, offsetIndex, loopIdx);

                mLeftAtStart = heightAtStart[0] + textWidth;
                mTopAtStart = heightAtStart[1];

            } else {
                int[] heightAtStart = fv.stopAt(lNode, offsetIndex);
                // Adjust mTopAtStart and mLeftAtStart based on fv element layout
                mLeftAtStart = indexPos == -1 ? heightAtStart[0] : heightAtStart[0] + lNode.widths[offsetIndex];
                mTopAtStart = heightAtStart[1];
                cBounds[2] = lNode.heights[offsetIndex];
            }
            cBounds[0] = mLeftAtStart;
            cBounds[1] = mTopAtStart;

            // For items at least as tall as fv.lineHeight, e.g. height 48, y moves down by 28 and
            // the height becomes 20.
            if (cBounds[2] >= fv.lineHeight) {
                // Limit tall items to a 20 pixel line at their bottom.
                cBounds[1] += cBounds[2] - 20;
                cBounds[2] = 20;
            }
        }
        return cBounds;
    }

    /**
     * Creates a new slot.
     *
     * @return the created slot
     */
    private static Object[] newSlot() {
        // An empty slot: no node, offset and character index -1. Each slot gets its own position
        // array.
        Object[] slot = new Object[2];
        slot[0] = null;
        slot[1] = new int[]{-1, -1};
        return slot;
    }

    /**
     * The new slot shares the node but has its own position array.
     */
    private static Object[] copySlot(Object[] source) {
        Object[] copy = newSlot();
        setSlotFrom(copy, source);
        return copy;
    }

    /**
     * Sets all slot values from another slot.
     *
     * @param slot   the slot to change
     * @param source the slot to get values from
     */
    private static void setSlotFrom(Object[] slot, Object[] source) {
        setSlot(slot, getSlotNode(source), getSlotX(source), getSlotY(source));
    }

    /**
     * Sets all slot values.
     *
     * @param slot   the slot to change
     * @param node   the node
     * @param index  the token offset
     * @param length the character index, or -1 for none
     */
    private static void setSlot(Object[] slot, LayoutNode node, int index, int length) {
        // Writes into the existing position array, so slot[1] must not be null.
        slot[0] = node;
        setSlotOffset(slot, index);
        setSlotIndex(slot, length);
    }

    /**
     * Sets slot token offset.
     *
     * @param slot  the slot to change
     * @param index the offset
     */
    private static void setSlotOffset(Object[] slot, int index) {
        int[] position = (int[]) slot[1];
        position[0] = index;
    }

    /**
     * Sets slot character index.
     *
     * @param slot the slot to change
     * @param idx  the value
     */
    private static void setSlotIndex(Object[] slot, int idx) {
        int[] position = (int[]) slot[1];
        position[1] = idx;
    }

    /**
     * Reset all state to STATE_NONE
     */
    public final void reset() {
        // Slot contents are cleared before the references are dropped, because pendingSlot may
        // still point at one of these arrays.
        this.state = STATE_NONE;
        clearSlot(anchorStart);
        clearSlot(anchorEnd);
        clearSlot(anchorStartSaved);
        clearSlot(anchorEndSaved);
        this.anchorStart = null;
        this.anchorEnd = null;
        this.anchorStartSaved = null;
        this.anchorEndSaved = null;

        if (null != tokens) {
            tokens.removeAllElements();
            tokens = null;
        }
        tokenCount = 0;
        // maxTokens, stopped and inSelection keep their values.
        BrowserTab tab = display.currentPage();
        tab.setSubTab(display.dataSource);
        display.refreshUi();
        leftMatched = false;
        rightMatched = false;
        this.active = false;
        this.display.cancelToast();
    }

    /**
     * Handles a key event.
     *
     * @param keyEvt  a key event type
     * @param keyCode a key code
     */
    private void handleKey(int keyEvt, int keyCode) {
        // Key 8 acts only on event type 2; every other key acts on any event type.
        if (keyCode == 8 && keyEvt != 2) {
            return;
        }
        dispatchEvent(1, keyCode, -1);
    }

    /**
     * Handles a pointer event.
     *
     * @param kind  pointer event kind
     * @param x     x coordinate
     * @param y     y coordinate
     * @param lastY previous y coordinate
     * @return whether input was consumed
     */
    private boolean handlePointer(int kind, int x, int y, int lastY) {
        return handleEvent(-1, 0, kind, x, y, lastY, -1);
    }


    /**
     * Handles a key or command event.
     *
     * @param type    1 for key events
     * @param keyCode the key code
     * @param command 0 to start, 1 to cancel, -1 for none
     */
    private void dispatchEvent(int type, int keyCode, int command) {
        this.handleEvent(type, keyCode, -1, 0, 0, 0, command);
    }

    /**
     * Handles key, pointer and command events.
     *
     * @param pType   1 for key events
     * @param kind    key code
     * @param pointer pointer event kind: 2 press, 3 drag, 4 release
     * @param x       x coordinate
     * @param y       y coordinate
     * @param lastY   previous y coordinate
     * @param command 0 to start, 1 to cancel, -1 for none
     * @return whether input was consumed
     */
    private boolean handleEvent(int pType, int kind, int pointer, int x, int y, int lastY, int command) {
        // Only arrow keys move a cursor. Both -2035 and 8 act as the select key. keyDown is true
        // for any key event.
        boolean keyPress = pType == 1 && (KeyClass.isVerticalKey(kind) || KeyClass.isHorizontalKey(kind));
        boolean isDel = pType == 1 && (kind == -2035 || kind == 8);
        boolean keyDown = pType == 1;
        boolean pointerPress = pointer == 2 || pointer == 3 || pointer == 4;

        BrowserTab mTab = display.currentPage();
        FormView fv;
        // Without a page or form, nothing changes and the event is reported unconsumed.
        if (mTab == null || (fv = mTab.getCurrentItem()) == null) {
            return false;
        }

        boolean consumed = true;

        // Press, drag and release all record the pointer; scheduleMove reads pointerY.
        if (pointerPress) {
            pointerX = x;
            pointerY = y;
        }

        try {
            // Cancel takes effect whatever the current state.
            if (command == 1) {
                reset();
            } else {
                switch (state) {
                    case STATE_NONE: {
                        if (command == 0) {
                            // Slots are reused across selections. Clearing the node alone is
                            // enough for isNull.
                            if (anchorStart == null) {
                                anchorStart = newSlot();
                                anchorStartSaved = copySlot(anchorStart);
                            } else {
                                anchorStart[0] = null;
                                anchorStartSaved[0] = null;
                            }
                            if (anchorEnd == null) {
                                anchorEnd = newSlot();
                                anchorEndSaved = copySlot(anchorEndSaved);
                            } else {
                                anchorEnd[0] = null;
                                anchorEndSaved[0] = null;
                            }
                            if (tokens == null) {
                                tokens = new Vector();
                            }
                            tokens.removeAllElements();
                            tokenCount = 0;

                            // Go into selection mode.
                            state = STATE_EXPAND;
                            // While active is set, the start cursor is left unplaced; the first
                            // key or drag in STATE_EXPAND places it.
                            if (active) {
                                currentCommand = null;
                            } else {
                                updateTokens(fv);
                                currentCommand = selectCommand;
                            }
                            defaultCommand = cancelCommand;
                            display.refreshUi();
                        }
                        break;
                    }
                    case STATE_EXPAND: {
                        if (keyDown) {
                            // A key with no cursor placed first places the start cursor, and the
                            // same key then also acts below.
                            if (isNull(anchorStart)) {
                                updateTokens(fv);
                                display.setSoftkeys(selectCommand, cancelCommand);
                            }
                            // The select key fixes the start and begins moving anchorEnd from the
                            // same position, so the selection starts empty.
                            if (isDel) {
                                state = STATE_MOVING_LEFT_CURSOR;
                                display.setSoftkeys(null, cancelCommand);
                                setSlotFrom(anchorEnd, anchorStart);
                            } else if (keyPress) {
                                moveCursor(fv, anchorStart, kind);
                            }
                        } else if (pointerPress) {
                            switch (pointer) {
                                case 2:
                                    // A press removes the start cursor, so the next drag places
                                    // it at this press.
                                    pressX = x;
                                    pressY = y;
                                    if (!isNull(anchorStart)) {
                                        anchorStart[0] = null;
                                        display.setSoftkeys(null, cancelCommand);
                                    }
                                    break;
                                case 3:
                                    // A drag places the start cursor at the press if needed,
                                    // then drags anchorEnd from there.
                                    if (isNull(anchorStart)) {
                                        selectAt(fv, pressX, pressY);
                                    }
                                    if (!isNull(anchorStart)) {
                                        setSlotFrom(anchorEnd, anchorStart);
                                        rightMatched = true;
                                        state = STATE_MOVING_LEFT_CURSOR;
                                        scheduleMove(anchorEnd, fv, x, y, lastY);
                                        inSelection = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // In this state, keys and drags move anchorEnd.
                    case STATE_MOVING_LEFT_CURSOR: {
                        if (keyDown) {
                            if (isDel) {
                                commitIfReady();
                            } else if (keyPress) {
                                // dropState must follow each move to rebuild tokens and
                                // tokenCount.
                                moveCursor(fv, anchorEnd, kind);
                                dropState(fv);
                            }
                        } else if (pointerPress) {
                            switch (pointer) {
                                // A press on anchorStart's handle switches to moving anchorStart.
                                // Otherwise, a later drag moves anchorEnd only if this press hit
                                // its handle.
                                case 2: {
                                    inSelection = true;
                                    leftMatched = hitsSlot(anchorStart, fv, x, y);
                                    if (leftMatched) {
                                        state = STATE_MOVING_RIGHT_CURSOR;
                                    } else {
                                        rightMatched = hitsSlot(anchorEnd, fv, x, y);
                                    }
                                    break;
                                }
                                case 3: {
                                    if (rightMatched) {
                                        scheduleMove(anchorEnd, fv, x, y, lastY);
                                        inSelection = true;
                                    } else {
                                        // A drag that started on neither handle is left
                                        // unconsumed.
                                        consumed = false;
                                        inSelection = false;
                                    }
                                    break;
                                }
                                case 4: {
                                    // Release opens the menu only after a press or drag that set
                                    // inSelection.
                                    if (inSelection) {
                                        commitIfReady();
                                        inSelection = false;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Mirror of STATE_MOVING_LEFT_CURSOR with the two cursors swapped.
                    case STATE_MOVING_RIGHT_CURSOR: {
                        if (keyDown) {
                            if (isDel) {
                                commitIfReady();
                            } else if (keyPress) {
                                moveCursor(fv, anchorStart, kind);
                                dropState(fv);
                            }
                        } else if (pointerPress) {
                            switch (pointer) {
                                case 2: {
                                    inSelection = true;
                                    rightMatched = hitsSlot(anchorEnd, fv, x, y);
                                    if (rightMatched) {
                                        state = STATE_MOVING_LEFT_CURSOR;
                                    } else {
                                        leftMatched = hitsSlot(anchorStart, fv, x, y);
                                    }
                                    break;
                                }
                                case 3: {
                                    if (leftMatched) {
                                        scheduleMove(anchorStart, fv, x, y, lastY);
                                        inSelection = true;
                                    } else {
                                        consumed = false;
                                        inSelection = false;
                                    }
                                    break;
                                }
                                case 4: {
                                    if (inSelection) {
                                        commitIfReady();
                                        inSelection = false;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            reset();
        }

        this.active = false;

        // revision changes and a paint is requested even when nothing moved.
        fv.version++;
        display.requestRepaint(266);

        return consumed;
    }

    /**
     * Places the start cursor on the focused item when it is visible, otherwise on the first
     * visible token, and scrolls to it.
     *
     * @param fv the FormView
     */
    private void updateTokens(FormView fv) {
        Vector layout = fv.getRects(fv.selNode, fv.selIndex);
        boolean acquired = false;
        // Visible area {x, y, width, height}, with fv.lineHeight serving as its height.
        int[] lBounds = new int[]{fv.scrollX, fv.scrollY, fv.viewWidth, fv.lineHeight};

        // Start from the focused item.
        if (layout != null && layout.size() > 0) {
            // Only the top-left of the focused item's first layout range has to be visible.
            int[] pBounds = (int[]) ((Object[]) layout.elementAt(0))[1];

            if (StringUtil.contains(pBounds[0], pBounds[1], lBounds[0], lBounds[1], lBounds[2], lBounds[3])) {
                byte[] focusedToken = FormView.tokenAt(fv.selNode, fv.selIndex);
                int index = fv.selIndex;
                if (focusedToken[0] == 14) {
                    // Skip to the first selectable token of the group; give up at the group end.
                    boolean groupEnded = false;
                    while (true) {
                        byte[] member = FormView.tokenAt(fv.selNode, ++index);
                        if (member[0] == 15) {
                            groupEnded = true;
                            break;
                        }
                        // A token qualifies when its type bit is outside the mask.
                        long tokenMask = 1L << member[0];
                        if ((tokenMask & ~0x89ffecefddd06L) == tokenMask) {
                            break;
                        }
                    }
                    if (!groupEnded) {
                        setSlot(anchorStart, fv.selNode, index, -1);
                        acquired = true;
                    }
                } else {
                    setSlot(anchorStart, fv.selNode, index, -1);
                    acquired = true;
                }
            }
        } else if (fv.hasCursorPoint()
                && StringUtil.contains(fv.cursorX, fv.cursorY, lBounds[0], lBounds[1], lBounds[2], lBounds[3])) {
            // Without a focused item, a visible cursor point places the cursor at the nearest
            // position.
            acquired = selectAt(fv, fv.cursorX, fv.cursorY);
        }


        // Select the first visible token.
        if (!acquired) {
            // Moves the top edge down by lineHeight / 8 and shortens the area by as much, so only
            // the top is inset. For example, lineHeight 320 skips the top 40 pixels.
            lBounds[1] += (fv.lineHeight >> 3);
            lBounds[3] -= (fv.lineHeight >> 3);

            int[] pFrame = new int[2];
            LayoutNode[] nextNode = new LayoutNode[1];
            int[] nextIndex = new int[1];
            nextNode[0] = fv.root;
            nextIndex[0] = -1;
            Object[] ret = null;

            search:
            while (fv.reader.next(fv.root, -2427716556938503L, lBounds, nextNode, nextIndex, 1) != null) {
                Vector vTokens = fv.getRects(nextNode[0], nextIndex[0]);
                if (null != vTokens) {
                    int rangesLen = vTokens.size();
                    int lineIndex = -1;
                    short[] aBreaks = null;

                    for (int rangeIndex = 0; rangeIndex < rangesLen; rangeIndex++) {
                        Object[] range = (Object[]) vTokens.elementAt(rangeIndex);
                        byte[] rangeToken = (byte[]) range[0];
                        // Consecutive type-32 ranges are the lines of one token. lineIndex counts
                        // them from 0, and any other range ends the run.
                        if (rangeToken[0] == 32 && lineIndex == -1) {
                            lineIndex = 0;
                            int stopsIndex = LayoutNode.findFieldOffset(rangeToken, FormView.textArgs, 1);
                            aBreaks = (short[]) fv.segmentEnds.elementAt(stopsIndex);
                        } else if (rangeToken[0] == 32) {
                            lineIndex++;
                        } else if (lineIndex != -1) {
                            lineIndex = -1;
                        }
                        int[] rangeBounds = (int[]) range[1];
                        pFrame[0] = rangeBounds[0];
                        pFrame[1] = rangeBounds[1];
                        int frameHeight = rangeBounds[3];
                        // Takes the first range whose top-left lies inside the area, or that
                        // reaches its bottom edge.
                        if (StringUtil.contains(pFrame[0], pFrame[1], lBounds[0], lBounds[1], lBounds[2], lBounds[3])
                                || pFrame[1] + frameHeight >= lBounds[1] + lBounds[3]) {
                            short charIndex = -1;
                            // A later line of a type-32 token uses the stop ending the previous
                            // line as its character index; line 0 keeps -1.
                            if (rangeToken[0] == 32 && lineIndex != 0) {
                                charIndex = aBreaks[lineIndex - 1];
                            }
                            Object[] found = newSlot();
                            setSlot(found, nextNode[0], nextIndex[0], charIndex);
                            ret = found;
                            break search;
                        }
                    }
                }
            }
            if (!isNull(ret)) {
                setSlotFrom(anchorStart, ret);
                acquired = true;
            }
        }
        // Scrolls only when a cursor was placed; otherwise anchorStart stays empty.
        if (acquired) {
            scrollIfNeeded(fv, anchorStart);
        }
    }

    /**
     * Moves a cursor in the direction of a key.
     *
     * @param fv  the FormView
     * @param cur the slot to move
     * @param dir the key code giving the direction
     */
    private void moveCursor(FormView fv, Object[] cur, int dir) {
        if (isNull(cur)) {
            return;
        }

        // Up, left and the app arrows up (-2031) and left (-2033) step backwards (direction -1); all others step forwards.
        int direction = dir != KeyClass.UP && dir != KeyClass.LEFT && dir != -2031 && dir != -2033 ? 1 : -1;

        boolean backwards = direction == -1;
        boolean vertical = KeyClass.isVerticalKey(dir);

        byte[] token = FormView.tokenAt(getSlotNode(cur), getSlotX(cur));

        byte[] firstSelected = null;

        boolean limitHit = false;
        // Running selected count, adjusted step by step against maxTokens.
        int selectedCount = tokenCount;

        // The other cursor.
        Object[] otherCursor = cur == anchorStart ? anchorEnd : anchorStart;
        if (tokens.size() != 0) {
            firstSelected = (byte[]) tokens.firstElement();
        }
        // The cursor on the first selected token and the one on the last.
        Object[] firstCursor;
        Object[] lastCursor;
        // Tokens compare by identity: the moving cursor leads when its token is the first selected
        // one.
        if (token == firstSelected) {
            firstCursor = cur;
            lastCursor = otherCursor;
        } else {
            firstCursor = otherCursor;
            lastCursor = cur;
        }

        // base is the last accepted position and scout the candidate. cur changes only at the end.
        Object[] base = copySlot(cur);
        Object[] scout = copySlot(cur);

        LayoutNode baseNode = getSlotNode(base);
        int baseIndex = getSlotX(base);
        int baseChar = getSlotY(base);

        int[] startBounds = null;
        int[] best = null;
        boolean lineFound = false;
        if (vertical) {
            // Bounds at the start position. best becomes the first position found on the
            // neighbouring line.
            best = startBounds = computeBounds(base, fv);
        }
        LayoutNode[] nextNode = new LayoutNode[1];
        int[] nextIndex = new int[1];
        token = FormView.tokenAt(baseNode, baseIndex);
        nextNode[0] = baseNode;
        nextIndex[0] = baseIndex;
        int charIndex = baseChar;
        boolean looped = false;

        scan:
        while (true) {
            int matchLength = 1;
            boolean existing = FormView.isText(token[0]);
            if (existing) {
                matchLength = LayoutNode.textLength(token, fv);
            }
            while (true) {
                step:
                {
                    advance:
                    {
                        boolean moveAtom;
                        if (looped) {
                            // Entering a token: backwards lands after its last character (0 for
                            // non-text), forwards before its first character (-1). This landing
                            // step is not counted.
                            charIndex = backwards ? existing ? matchLength - 1 : 0 : -1;
                            looped = false;
                            moveAtom = false;
                        } else {
                            if (backwards && charIndex >= 0) {
                                charIndex--;
                            } else {
                                if (backwards || charIndex >= matchLength - 1) {
                                    break advance;
                                }
                                charIndex++;
                            }
                            moveAtom = true;
                        }

                        setSlot(scout, nextNode[0], nextIndex[0], charIndex);

                        // Track the selected count and stop at the limit.
                        if (!isNull(anchorStart) && !isNull(anchorEnd) && !isSameRange(otherCursor, scout)) {
                            if (isSameSlot(otherCursor, scout)) {
                                // On the other cursor's token the count is the character distance,
                                // e.g. indexes 2 and 9 give 7. It stops only when the count is
                                // over the limit and still growing.
                                if ((selectedCount = Math.abs(getSlotY(otherCursor) - getSlotY(scout))) > maxTokens
                                        && selectedCount > tokenCount) {
                                    limitHit = true;
                                    break advance;
                                }
                            } else if (moveAtom) {
                                // Moving the leading cursor backwards or the trailing one forwards
                                // grows the selection by one; the opposite direction shrinks it.
                                if (cur == firstCursor && backwards || cur == lastCursor && !backwards) {
                                    selectedCount++;
                                    if (selectedCount > maxTokens) {
                                        limitHit = true;
                                        break advance;
                                    }
                                } else {
                                    selectedCount--;
                                }
                            }
                        }

                        setSlot(base, nextNode[0], nextIndex[0], charIndex);

                        // Horizontal keys stop after one step. Vertical keys continue until a
                        // position lies on the neighbouring line, then along that line until x
                        // passes the starting x or the line ends.
                        if (vertical) {
                            int[] bounds = computeBounds(base, fv);
                            if (backwards) {
                                if (lineFound) {
                                    if (bounds[0] > startBounds[0] && !isBefore(bounds, best)) {
                                        continue;
                                    }
                                    break step;
                                }
                                if (lineFound = isBefore(bounds, startBounds)) {
                                    best = bounds;
                                }
                                continue;
                            }
                            if (!lineFound) {
                                if (lineFound = isBefore(startBounds, bounds)) {
                                    best = bounds;
                                }
                                continue;
                            }
                            if (bounds[0] < startBounds[0] && !isBefore(best, bounds)) {
                                continue;
                            }
                        }
                        break step;
                    }
                    // At the limit the cursor stays at the last position within it.
                    if (!limitHit) {
                        looped = true;
                        // When no further token exists, the move ends at the last accepted
                        // position.
                        if ((token = fv.reader.next(fv.root, -2427716556938503L, null, nextNode, nextIndex, direction)) != null) {
                            continue scan;
                        }
                    }
                }

                scrollIfNeeded(fv, base);
                setSlotFrom(cur, base);

                if (limitHit) {
                    BrowserScreen.getInstance().showMessage(Strings.get(382));
                }
                return;
            }
        }
    }

    /**
     * Scrolls the least amount that keeps the cursor inside the view minus a margin of lineHeight
     * / 8 at top and bottom. Example: lineHeight 320, viewY 1000 and cursor top 1020 give delta
     * 1020 - 1040 = -20.
     */
    private boolean scrollIfNeeded(FormView fv, Object[] slot) {
        boolean scrolled = false;
        int[] bounds = computeBounds(slot, fv);
        int margin = fv.lineHeight >> 3;
        int delta;
        // The second delta is computed only when the first is not negative.
        if ((delta = bounds[1] - (fv.scrollY + margin)) < 0
                || (delta = bounds[1] + bounds[2] - (fv.scrollY + fv.lineHeight - margin)) > 0) {
            scrolled = fv.scrollBy(0, delta);
        }

        if (scrolled) {
            display.routeKey(112);
        }
        return scrolled;
    }

    /**
     * @param first bounds x, y, height
     * @param second bounds x, y, height
     * @return whether first ends above second
     */
    private static boolean isBefore(int[] first, int[] second) {
        // first is line above second.
        if ((first[1] + first[2]) <= second[1]) {
            return true;
        }
        return false;
    }

    /**
     * @param fv   the FormView
     * @param first   a slot
     * @param second another slot
     * @return whether first comes before second on screen
     */
    private static boolean isLeftOf(FormView fv, Object[] first, Object[] second) {
        boolean willSelect = false;
        if (!isNull(first) && !isNull(second)) {
            int[] firstBounds = computeBounds(first, fv);
            int[] secondBounds = computeBounds(second, fv);
            // Same top with a smaller x, or a higher top. False when either slot is unplaced.
            willSelect = firstBounds[1] == secondBounds[1] && firstBounds[0] < secondBounds[0] || firstBounds[1] < secondBounds[1];
        }
        return willSelect;
    }

    /**
     * Rebuilds the selected tokens and the selected count from the cursors and updates the softkeys.
     *
     * @param fv the FormView
     */
    private void dropState(FormView fv) {
        // Rebuilds only when a cursor has moved since paintSelection last copied it into the saved
        // slots. The softkeys are updated either way.
        if (!isNull(anchorStart) && !isNull(anchorEnd)
                && (!isSameRange(anchorStart, anchorStartSaved) || !isSameRange(anchorEnd, anchorEndSaved))) {

            tokens.removeAllElements();
            tokenCount = 0;

            // With both cursors in one token, only text contributes characters, but the token is
            // listed either way.
            if (isSameSlot(anchorStart, anchorEnd)) {
                byte[] singleToken = FormView.tokenAt(getSlotNode(anchorStart), getSlotX(anchorStart));

                if (FormView.isText(singleToken[0])) {
                    // Count the characters between the cursors.
                    tokenCount += Math.abs(getSlotY(anchorStart) - getSlotY(anchorEnd));
                }

                tokens.addElement(singleToken);
            } else {
                LayoutNode[] nd = new LayoutNode[1];
                int[] idx = new int[1];
                boolean inRange = false;
                boolean endFirst = false;

                nd[0] = fv.root;
                idx[0] = -1;

                // The walk mask starts with the bits of both cursor tokens' types plus bits 0 and
                // 32, the types counted as text below, so the walk can find where the range opens.
                // 1L << n uses only the low six bits of n.
                long baseMask = 0L | 1L << tokenValue(anchorStart) | 1L << tokenValue(anchorEnd) | 1L | 0x100000000L;
                boolean reachedEnd = false;
                LayoutNode lastNode = null;
                byte[] nToken;

                // Collect all tokens between the two cursors.
                do {
                    if ((nToken = fv.reader.next(fv.root, baseMask, null, nd, idx, 1)) != null) {
                        boolean matchSlot;
                        if (inRange) {
                            // Once inside the range, it closes at the cursor not yet met.
                            if (matchSlot = isSlotAt(endFirst ? anchorEnd : anchorStart, nd[0], idx[0])) {
                                reachedEnd = true;
                            }
                        } else {
                            if (matchSlot = isSlotAt(anchorStart, nd[0], idx[0])) {
                                inRange = true;
                                endFirst = true;
                            } else if (matchSlot = isSlotAt(anchorEnd, nd[0], idx[0])) {
                                inRange = true;
                            }
                            if (inRange) {
                                if (lastNode == null) {
                                    lastNode = nd[0];
                                }
                                // From the opening cursor on, more token types are walked.
                                baseMask |= 0x40381006L;
                            }
                        }

                        if (inRange) {
                            switch (nToken[0]) {
                                case 0:
                                case 32: {
                                    // Before the text of a new node, the previous node's token is
                                    // added as a break, except a type-21 node that is not its
                                    // parent's last child.
                                    if (lastNode != nd[0] && (lastNode.data[0] != 21
                                            || lastNode.data[0] == 21 && lastNode.parent != null
                                            && lastNode.parent.indexOfChild(lastNode) == lastNode.parent.childCount - 1)) {
                                        addToken(lastNode.data);
                                    }
                                    lastNode = nd[0];
                                    int textLen = LayoutNode.textLength(nToken, fv);
                                    // Opening token: characters after the cursor; closing token:
                                    // characters up to and including the cursor; tokens in
                                    // between: all. Example with 10 characters and cursor index 3:
                                    // the opening token counts 6, the closing token counts 4.
                                    int theLen = matchSlot
                                            ? reachedEnd ? getSlotY(endFirst ? anchorEnd : anchorStart) + 1
                                            : textLen - 1 - getSlotY(endFirst ? anchorStart : anchorEnd) : textLen;
                                    tokenCount += theLen;
                                    tokens.addElement(nToken);
                                    break;
                                }
                                case 1:
                                case 19:
                                case 20:
                                case 21:
                                    // Descends into the child, so the next walk step starts before
                                    // its first token.
                                    nd[0] = (LayoutNode) nd[0].children[idx[0]];
                                    idx[0] = -1;
                                    if (nToken[0] != 21) {
                                        addToken(nToken);
                                    }
                                    break;
                                case 2:
                                case 12:
                                    addToken(nToken);
                                    break;
                                default:
                                    // Other tokens are listed but not counted.
                                    tokens.addElement(nToken);
                                    break;
                            }
                        }
                        if (reachedEnd) {
                            break;
                        }
                    }
                } while (nToken != null);
            }
            // Over the limit, this only warns and marks stopped; the tokens are kept.
            if (tokenCount > maxTokens) {
                stopped = true;
                BrowserScreen.getInstance().showMessage(Strings.get(382));
            } else {
                stopped = false;
                BrowserScreen.getInstance().cancelToast();
            }
        }
        // Commit is offered only for a non-empty selection within the limit.
        display.setSoftkeys(tokenCount != 0 && !stopped ? commitCommand : null, cancelCommand);
        currentCommand = commitCommand;
    }

    /**
     * paint count of items
     *
     * @param g the graphics to draw on
     */
    public final void paintCount(Graphics2 g) {
        // Hidden when the count exceeds maxTokens.
        if (tokenCount >= 0 && tokenCount <= maxTokens) {
            String s = String.valueOf(tokenCount);
            int countWidth = StringUtil.stringWidth(BrowserScreen.defaultFont, s);
            // The box width is fixed to four digits, so it doesn't resize with the count. Its
            // right edge sits 20 pixels from the screen edge.
            int maxCountWidth = StringUtil.stringWidth(BrowserScreen.defaultFont, "9999");
            int textHeight = StringUtil.fontHeight(BrowserScreen.defaultFont);
            int w = maxCountWidth + 12;
            int h = textHeight + 8;

            int x = display.getWidth() - maxCountWidth - 20 - 12;
            int y = 8 + (display.formState.placement == 0 ? display.formState.getHeight() : 0);

            if (display.displayMode == 0) {
                y += display.offsetY;
            } else if (display.displayMode == 1) {
                y += 10;
            }

            int textX = x + (w - countWidth >> 1);
            int textY = y + 4;

            g.pushClip();
            g.clipRect(x, y, w, h);
            g.fillPanel(x, y, w, h, Resources.colors[444], Resources.colors[444], 0);
            g.setColor(Resources.colors[443]);

            g.setFont(BrowserScreen.defaultFont);
            g.drawString(s, textX, textY, maxCountWidth, textHeight, 1, 2);
            BrowserScreen.getInstance().paintOverlay(g, x, y, w, h);
            if (Resources.isDarkTheme()) {
                BrowserScreen.getInstance().paintTiles(g, x, y, w, h, BrowserScreen.alphaLevels[3]);
            }
            g.popClip();
        }
    }

    /**
     * Adds a line-breaking token unless the last token already breaks the line.
     *
     * @param slot token
     */
    private void addToken(byte[] slot) {
        // Only the break types 2, 1, 12, 20, 19 and 21 are added; others are ignored. A break
        // right after another break is dropped, so a run of breaks counts once.
        if (slot[0] == 2 || slot[0] == 1 || slot[0] == 12 || slot[0] == 20 || slot[0] == 19 || slot[0] == 21) {
            boolean add = false;
            if (tokens.size() != 0) {
                byte[] last = (byte[]) tokens.lastElement();
                if (slot != last && last[0] != 2 && last[0] != 1 && last[0] != 12 && last[0] != 20
                        && last[0] != 19 && last[0] != 21) {
                    add = true;
                }
            } else {
                add = true;
            }

            if (add) {
                tokenCount++;
                tokens.addElement(slot);
            }
        }
    }

    /**
     * Checks whether a slot is at a node and token offset.
     *
     * @param slot    array of object, non-null
     * @param toMatch the node
     * @param offset  the token offset
     * @return whether the slot is at that position
     */
    private static boolean isSlotAt(Object[] slot, LayoutNode toMatch, int offset) {
        return getSlotNode(slot) == toMatch && getSlotX(slot) == offset;
    }

    /**
     * Checks whether a slot is on a token.
     *
     * @param slot    array of object, non-null
     * @param toMatch token
     * @return whether the slot's token is the given token
     */
    private static boolean isSlotToken(Object[] slot, byte[] toMatch) {
        return FormView.tokenAt(getSlotNode(slot), getSlotX(slot)) == toMatch;
    }

    /**
     * Checks whether two slots are on the same token, the node and token offset match.
     *
     * @param aThen array
     * @param aNow  array
     * @return whether the two slots are the same
     */
    private static boolean isSameSlot(Object[] first, Object[] second) {
        return getSlotNode(first) == getSlotNode(second) && getSlotX(first) == getSlotX(second);
    }

    /**
     * Checks whether a slot is null/empty.
     *
     * @param slot array of object
     * @return whether the a slot is empty, null
     */
    private static boolean isNull(Object[] slot) {
        // A null slot also counts as empty.
        return getSlotNode(slot) == null;
    }

    /**
     * Use point to place the start cursor.
     *
     * @param fv the FormView
     * @param x  x coordinate
     * @param y  y coordinate
     */
    private boolean selectAt(FormView fv, int x, int y) {
        boolean acquire = false;
        Object[] closest;
        if (!isNull(closest = findNearest(fv, x, y))) {
            acquire = true;
            setSlotFrom(anchorStart, closest);
        }
        return acquire;
    }

    /**
     * Moves a cursor to the point, or scrolls when there is nothing there.
     *
     * @param fv        the FormView
     * @param toIterate the slot to move
     * @param x         x coordinate
     * @param y         y coordinate
     * @param lastY     previous y coordinate
     */
    private void dragTo(FormView fv, Object[] toIterate, int x, int y, int lastY) {
        try {
        // Get the nearest slot
        Object[] closest = findNearest(fv, x, y);
        // With no token in the band under the pointer, nothing moves.
        if (closest == null) {
            return;
        }
        Object[] closestCursor = null;
        // Over the limit, only moves that shrink the selection are allowed. A refused move shows
        // the limit toast and leaves the cursor in place.
        if (stopped && (state == STATE_MOVING_LEFT_CURSOR || state == STATE_MOVING_RIGHT_CURSOR) && tokens.size() != 0) {
            byte[] next = FormView.tokenAt(getSlotNode(toIterate), getSlotX(toIterate));
            byte[] firstToken = (byte[]) tokens.firstElement();
            byte[] lastToken = (byte[]) tokens.lastElement();

            // Only allow moves that shrink the selection while over the limit.
            if (isSameSlot(toIterate, closest)) {
                if (toIterate == anchorEnd) {
                    closestCursor = anchorStart;
                } else if (toIterate == anchorStart) {
                    closestCursor = anchorEnd;
                }
                // On a single token, the character indexes show which way the selection runs.
                if (getSlotY(closestCursor) < getSlotY(toIterate)) {
                    // Forwards...
                    if (isLeftOf(fv, toIterate, closest)) {
                        BrowserScreen.getInstance().showMessage(Strings.get(382));
                        return;
                    }
                } else {
                    // Backwards...
                    if (isLeftOf(fv, closest, toIterate)) {
                        BrowserScreen.getInstance().showMessage(Strings.get(382));
                        return;
                    }
                }
            } else if (next == firstToken && isLeftOf(fv, closest, toIterate)) {
                BrowserScreen.getInstance().showMessage(Strings.get(382));
                return;
            } else if (next == lastToken && isLeftOf(fv, toIterate, closest)) {
                BrowserScreen.getInstance().showMessage(Strings.get(382));
                return;
            }
             else {
                // A move inside the selection clears stopped.
                stopped = false;
            }
        }
        if (isNull(closest)) {
            // dragging before 1st line or after last
            fv.scrollBy(0, y - lastY);
            repaintPending = false;
        } else if (isSameRange(toIterate, closest)) {
            // When the pointer is still on the cursor's position inside a tall item, scroll by
            // lineHeight / 8 in the drag direction.
            if (LayoutNode.resolveHeight(fv, getSlotNode(toIterate), getSlotX(toIterate)) >= fv.lineHeight) {
                fv.scrollBy(0, y - lastY < 0 ? -(fv.lineHeight >>> 3) : fv.lineHeight >>> 3);
            }
        } else {
            scrollIfNeeded(fv, closest);
            setSlotFrom(toIterate, closest);
        }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the nearest slot based on the supplied point.
     *
     * @param fv the FormView
     * @param x  x coordinate
     * @param y  y coordinate
     * @return new slot
     */
    private static Object[] findNearest(FormView fv, int x, int y) {
        // Get tokens for the y of point
        int height = 3;
        LayoutNode[] nd = new LayoutNode[1];
        int[] idx = new int[1];
        Object[] candidate = null;
        Object[] closest = null;
        nd[0] = fv.root;
        idx[0] = -1;
        int vBoundaryBest = Integer.MAX_VALUE;
        // Only tokens that meet a 3-pixel band at y across the view width are tried.
        int[] chain = new int[]{0, y, fv.viewWidth, height};
        byte[] token;
        do {
            // Returns null when no token meets the band.
            if ((token = fv.reader.next(fv.root, -2427716556938503L, chain, nd, idx, 1)) != null) {
                if (closest == null) {
                    setSlot(closest = newSlot(), nd[0], idx[0], -1);
                    candidate = newSlot();
                }
                candidate[0] = nd[0];
                setSlotOffset(candidate, idx[0]);

                int lastChar = 0;
                if (FormView.isText(token[0])) {
                    lastChar = (LayoutNode.textLength(token, fv) - 1);
                }

                // Tries every cursor position: -1 and each character index for text, -1 and 0
                // otherwise.
                for (int charIndex = -1; charIndex <= lastChar; charIndex++) {
                    setSlotIndex(candidate, charIndex);

                    // Compute bounds of pos
                    int[] charBounds = computeBounds(candidate, fv);

                    // Compute distance between the points
                    int dx = charBounds[0] - x;
                    int dy = charBounds[1] - y;
                    // Squared distance to the cursor's top-left, e.g. dx 3 and dy -4 give 25. Ties
                    // keep the earlier position.
                    int mDistSq = Math.abs(dx * dx + dy * dy);

                    if (mDistSq < vBoundaryBest) {
                        vBoundaryBest = mDistSq;
                        setSlotFrom(closest, candidate);
                    }
                }
            }
        } while (token != null);
        return closest;
    }

    /**
     * Checks whether a point is within checking radius for the cursors.
     *
     * @param toCheck the slot to check
     * @param fv      the FormView
     * @param x       x coordinate
     * @param y       y coordinate
     * @return Whether the point hit a cursor
     */
    private boolean hitsSlot(Object[] toCheck, FormView fv, int x, int y) {
        // The hit box is twice the handle size plus one, centred on the cursor x. With a 16-pixel
        // image, the start handle spans x - 17 to x + 16 and y - 25 to y + 8 around the cursor
        // top. The end handle spans from 9 above the cursor bottom to 24 below it.
        int[] hbox = computeBounds(toCheck, fv);
        if (toCheck == anchorStart) {
            return StringUtil.contains(x, y, hbox[0] - imageWidth - 1, hbox[1] - imageHeight * 3 / 2 - 1,
                    (imageWidth << 1) + 1, (imageHeight << 1) + 1);
        }
        return StringUtil.contains(x, y, hbox[0] - imageWidth - 1, hbox[1] + hbox[2] - imageHeight / 2 - 1,
                (imageWidth << 1) + 1, (imageHeight << 1) + 1);
    }

    /**
     * Type byte of the cursor's token; the cursor must be placed.
     */
    private static int tokenValue(Object[] slot) {
        return FormView.tokenAt(getSlotNode(slot), getSlotX(slot))[0];
    }

    /**
     * Computes the repaint rectangle of a cursor including its handle image.
     *
     * @param fv     the FormView
     * @param cursor the cursor
     * @param isTop  whether the handle is above the cursor
     * @return the rect
     */
    private int[] computeRect(FormView fv, Object[] cursor, boolean isTop) {
        int[] rectRepaint = new int[4];
        int[] bounds = computeBounds(cursor, fv);
        // The handle image is centred on the cursor. A top handle's rect starts imageHeight above
        // the cursor, and a bottom handle adds hitHeight below. The extra 2 in width covers the
        // 2-pixel bar.
        rectRepaint[0] = bounds[0] - ((isTop ? imageWidth : hitWidth) >> 1);
        rectRepaint[1] = bounds[1] - (isTop ? imageHeight : 0);
        rectRepaint[2] = isTop ? imageWidth : hitWidth;
        rectRepaint[2] += 2;
        rectRepaint[3] = bounds[2] + (isTop ? imageHeight : hitHeight);
        return rectRepaint;
    }


    /**
     * If something is selected, opens the selection menu.
     */
    private void commitIfReady() {
        // Opens the menu only with listed tokens and a non-zero count.
        if (tokens != null && tokens.size() > 0 && tokenCount > 0) {
            BrowserTab tab = display.currentPage();
            tab.openMenu(buildKeyMap(), display.currentPage().getCurrentItem(), -1);
        }
    }

    /**
     * @return singleton PredictiveTextInput
     */
    public static PredictiveTextInput getInstance() {
        return instance;
    }

    /**
     * Start predictive input
     */
    public final void startInput() {
        // Selection starts under the earlier limit; 1024 * 1024 applies to later moves.
        dispatchEvent(-1, 0, 0);
        maxTokens = 1024 * 1024;
    }

    /**
     * Stop input and reset
     */
    public final void stopInput() {
        // Cancels only while selecting, but always wakes a waiting edge loop so it can return.
        if (isActive()) {
            dispatchEvent(-1, 0, 1);
        }
        repaintPending = false;
        if (waiting) {
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * -1 for a null slot or one without a position.
     */
    private static int getSlotY(Object[] slot) {
        return slot != null && slot[1] != null ? ((int[]) slot[1])[1] : -1;
    }

    private static int getSlotX(Object[] slot) {
        return slot != null && slot[1] != null ? ((int[]) slot[1])[0] : -1;
    }

    private static LayoutNode getSlotNode(Object[] slot) {
        return slot == null ? null : (LayoutNode) slot[0];
    }

    public final boolean isActive() {
        return this.state != STATE_NONE;
    }

    /**
     * Routes key input while selecting.
     *
     * @param tab    the BrowserTab
     * @param action key event type
     * @param key    key code
     * @return whether input was handled
     */
    public final boolean onKeyEvent(BrowserTab tab, int action, int key) {
        boolean handled = false;
        // While selecting, every key is reported handled, even ones ignored here.
        if (tab != null && isActive()) {
            handled = true;
            boolean reading = BrowserScreen.isReading();
            // In reading mode, all keys go to the tab's commands.
            if (!reading && (KeyClass.isVerticalKey(key) || KeyClass.isHorizontalKey(key) || key == -2035 || key == 8)) {
                handleKey(action, key);
            } else if (reading || KeyClass.isSoftKey(key)) {
                tab.dispatchCommand(key, action, new int[]{0});
            }
        }
        return handled;
    }


    /**
     * Handles a pointer press.
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public final void onKeyPressed(int x, int y) {
        // A press has no previous y, so y is passed for it.
        handlePointer(2, x, y, y);
    }

    /**
     * Handles a pointer drag.
     *
     * @param x     x coordinate
     * @param y     y coordinate
     * @param lastY previous y coordinate
     */
    public final boolean onKeyRepeat(int x, int y, int lastY) {
        return handlePointer(3, x, y, lastY);
    }

    /**
     * Handles a pointer release.
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public final void onKeyReleased(int x, int y) {
        handlePointer(4, x, y, y);
        // Release ends any handle match; the next press chooses again.
        this.active = false;
        leftMatched = false;
        rightMatched = false;
    }

    /**
     * Returns the current state.
     */
    public final int getState() {
        return isActive() ? this.state : STATE_NONE;
    }

    /**
     * Returns the token count.
     */
    public final int getTokenCount() {
        return isActive() ? this.tokenCount : 0;
    }

    /**
     * Same node, token offset and character index; false if either slot is null. isSameSlot
     * ignores the character index.
     */
    private static boolean isSameRange(Object[] a, Object[] b) {
        return !(a == null || b == null)
                && getSlotNode(a) == getSlotNode(b)
                && getSlotX(a) == getSlotX(b)
                && getSlotY(a) == getSlotY(b);
    }


    /**
     * Sets the active flag.
     */
    public final void enable() {
        this.active = true;
    }

    /**
     * Clears the active flag.
     */
    public final void disable() {
        this.active = false;
    }

    /**
     * @param rects list of int[] rectangles to repaint
     */
    public final void collectRects(Vector rects) {
        if (rects != null && isActive()) {
            FormView fv = display.currentPage().getCurrentItem();
            switch (state) {
                case STATE_EXPAND:
                    // In expand, only the start cursor with its top handle is repainted, grown by
                    // 1 pixel per side.
                    if (!isNull(anchorStartSaved)) {
                        int[] r = computeRect(fv, anchorStartSaved, true);
                        r[0] -= 1;
                        r[1] -= 1;
                        r[2] += 2;
                        r[3] += 2;
                        rects.addElement(r);
                    }
                    break;
                case STATE_MOVING_LEFT_CURSOR:
                case STATE_MOVING_RIGHT_CURSOR:
                    if (!isNull(anchorEndSaved)) {
                        // STATE_MOVING_RIGHT_CURSOR moves anchorStart, so its handle is on top.
                        // The saved slot holds the last painted position.
                        boolean isWinner = STATE_MOVING_RIGHT_CURSOR == state;
                        Object[] savedSlot = isWinner ? anchorStartSaved : anchorEndSaved;
                        Object[] movedSlot = isWinner ? anchorStart : anchorEnd;
                        int[] r = computeRect(fv, savedSlot, isWinner);
                        int[] newRect = computeRect(fv, movedSlot, isWinner);
                        // The full-width band between the old and new position of the moving cursor.
                        int[] band = new int[4];
                        band[0] = 0;
                        band[1] = Math.min(r[1], newRect[1]);
                        band[2] = fv.viewWidth;
                        band[3] = Math.max(r[1] + r[3], newRect[1] + newRect[3]) - band[1];
                        rects.addElement(band);
                        // Also repaint the cursor that is not moving, at its painted position.
                        r = computeRect(fv, isWinner ? anchorEndSaved : anchorStartSaved, !isWinner);
                        rects.addElement(r);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Handles a softkey command.
     *
     * @param cmd the command to handle
     * @return whether the command was accepted
     */
    public final boolean onCommand(BrowserCommand cmd) {
        boolean acquire = false;
        if (isActive()) {
            acquire = true;
            if (selectCommand == cmd) {
                // Select acts like the select key.
                handleKey(1, -2035);
            } else if (commitCommand == cmd) {
                // Commit sends the select key, which opens the menu: Commit is offered only
                // while a cursor moves, where that key calls commitIfReady.
                dispatchEvent(1, -2035, -1);
            } else if (cancelCommand == cmd) {
                dispatchEvent(-1, 0, 1);
                if (waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
        }
        return acquire;
    }

    /**
     * Checks whether a token exists.
     *
     * @param token FormView token
     * @return whether the token is in the list
     */
    public final boolean containsToken(byte[] token) {
        boolean exists = false;

        if (this.isActive() && tokens != null) {
            int count = tokens.size();
            if (count != 0) {
                int tokIndex;
                try {
                    for (tokIndex = 0; tokIndex < count; ++tokIndex) {
                        // Identity comparison: an equal copy does not match.
                        if (token == tokens.elementAt(tokIndex)) {
                            exists = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                }

            }
        }
        return exists;

    }

    /**
     * Builds the selection menu.
     *
     * @return the menu
     */
    private static ListMenu buildKeyMap() {
        ListMenu first;
        first = new ListMenu(1);
        first.addItem(Strings.get(296), 94);
        first.addItem(Strings.get(276), 5);
        first.addItem(Strings.get(315), 63);
        first.addItem(Strings.get(324), 96);

        return first;
    }

    /**
     * Paint selection.
     *
     * @param g  the graphics to draw on
     * @param fv the FormView
     */
    public final boolean paintSelection(Graphics2 g, FormView fv) {
        if (isActive()) {
            int color = Resources.isDarkTheme() ? 0x168AC5 : 0x9CE7;
            // Remember the painted cursor positions.
            setSlotFrom(anchorStartSaved, anchorStart);
            setSlotFrom(anchorEndSaved, anchorEnd);
            int[] bounds = computeBounds(anchorStartSaved, fv);

            g.save();
            g.setColor(color);
            if (bounds != null) {
                // Keeps the 2-pixel bar inside the view when the cursor is at the right edge.
                int x = Math.min(bounds[0], fv.viewWidth - 2);
                g.fillRect(x, bounds[1], 2, bounds[2]);
                Image handleImage = Strings.getImage(53);
                if (handleImage != null) {
                    // The start handle hangs above the bar and the end handle below it, matching
                    // hitsSlot.
                    g.drawImage(handleImage, x + 1, bounds[1], Graphics.BOTTOM | Graphics.HCENTER);
                }
                BrowserScreen.getInstance().paintOverlay(g, x, bounds[1], 2, bounds[2]);
            }
            bounds = computeBounds(anchorEndSaved, fv);
            if (bounds != null) {
                int x = Math.min(bounds[0], fv.viewWidth - 2);
                g.fillRect(x, bounds[1], 2, bounds[2]);
                Image handleImage = Strings.getImage(53);
                if (handleImage != null) {
                    g.drawImage(handleImage, x + 1, bounds[1] + bounds[2], Graphics.TOP | Graphics.HCENTER);
                }
                BrowserScreen.getInstance().paintOverlay(g, x, bounds[1], 2, bounds[2]);
            }
            g.restore();
            return true;
        }
        return false;
    }

    /**
     * Return [start, end) index range of slot currently selected.
     *
     * @param slotRange byte array
     * @return int index range of slot selected
     */
    public final int[] getRange(byte[] slotRange) {
        // Needs at least one selected token. Ranges are [start, end) in characters.
        FormView fv = display.currentPage().getCurrentItem();
        int start = getSlotY(anchorStart);
        int end = getSlotY(anchorEnd);
        byte[] first = (byte[]) tokens.elementAt(0);
        byte[] last = (byte[]) tokens.elementAt(tokens.size() - 1);

        if (isSameSlot(anchorStart, anchorEnd)) {
            // Example: cursors at 2 and 6 give {3, 7}, characters 3 to 6.
            if (start < end) {
                return new int[]{start + 1, end + 1};
            } else {
                return new int[]{end + 1, start + 1};
            }
        } else if (slotRange == first) {
            int mStart = isSlotToken(anchorStart, slotRange) ? getSlotY(anchorStart) : getSlotY(anchorEnd);
            int textLen = LayoutNode.textLength(slotRange, fv);
            // Clamped to an empty range at the end of the token.
            if (mStart + 1 > textLen) {
                return new int[]{textLen, textLen};
            } else {
                return new int[]{mStart + 1, textLen};
            }
        } else if (slotRange == last) {
            int mEnd = isSlotToken(anchorStart, slotRange) ? getSlotY(anchorStart) : getSlotY(anchorEnd);
            return new int[]{0, mEnd + 1};
        }
        return new int[]{0, LayoutNode.textLength(slotRange, fv)};
    }

    /**
     * Returns the selected text and stops input.
     */
    public final String getSelectedText() {
        String quoted;
        if (!isActive()) {
            quoted = null;
        } else {
            charCount = 0;
            FormView fv = display.currentPage().getCurrentItem();
            String toFind = null;

            StringBuffer main = new StringBuffer();

            // Returns null when the cursors coincide or nothing is listed.
            if (!isSameRange(anchorStart, anchorEnd)) {
                if (isSameSlot(anchorStart, anchorEnd)) {
                    byte[] tokenBytes = FormView.tokenAt(getSlotNode(anchorStart), getSlotX(anchorStart));
                    int charSt = Math.min(getSlotY(anchorStart), getSlotY(anchorEnd)) + 1;
                    int charEn = Math.max(getSlotY(anchorStart), getSlotY(anchorEnd));
                    String tokenStr = LayoutNode.textOf(tokenBytes, fv);
                    main.append(tokenStr.substring(charSt, Math.max(charEn + 1, charSt)));
                    toFind = main.toString();
                } else if (tokens != null && tokens.size() > 0) {
                    for (int p = 0; p < tokens.size(); p++) {
                        byte[] token = (byte[]) tokens.elementAt(p);

                        // Type 30 becomes a space and break types a newline; charCount counts only
                        // these spaces.
                        if (token[0] == 30) {
                            main.append(' ');
                            charCount++;
                        } else if (token[0] != 2
                                && token[0] != 1
                                && token[0] != 12
                                && token[0] != 20
                                && token[0] != 19
                                && token[0] != 21) {
                            if (FormView.isText(token[0])) {
                                String tokenText = LayoutNode.textOf(token, fv);
                                int charStart;
                                int charEnd;
                                // The first token starts after its cursor; the last ends at its
                                // cursor, including that character.
                                if (p == 0) {
                                    charStart =
                                            getSlotY(isSlotToken(anchorStart, token) ? anchorStart : anchorEnd)
                                                    + 1;
                                    charEnd = tokenText.length() - 1;
                                } else if (p == tokens.size() - 1) {
                                    charStart = 0;
                                    charEnd =
                                            getSlotY(
                                                    isSlotToken(anchorStart, token) ? anchorStart : anchorEnd);
                                } else {
                                    charStart = 0;
                                    charEnd = tokenText.length() - 1;
                                }

                                // Clip offset
                                main.append(tokenText.substring(charStart, Math.max(charEnd + 1, charStart)));
                            }
                        } else {
                            main.append('\n');
                        }
                    }
                    // Trimmed, so leading and trailing breaks vanish.
                    toFind = main.toString().trim();
                }
            }
            quoted = toFind;
        }

        // Always ends selection, even when nothing was selected.
        stopInput();
        return quoted;
    }

    /**
     * Returns whether the current page has content that can be selected.
     */
    public final boolean canEdit() {
        BrowserTab tab = display.currentPage();
        FormView fv = tab.getCurrentItem();
        // Selectable only once loaded, laid out and non-blank, with at least one token the walk
        // accepts.
        if (fv != null && !fv.isLoading() && !fv.isBlank() && fv.isLaidOut()) {
            LayoutNode[] nd = new LayoutNode[1];
            int[] idx = new int[1];
            nd[0] = fv.root;
            idx[0] = -1;
            if (fv.reader.next(fv.root, -2427716556938503L, null, nd, idx, 1) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean inBottomArea() {
        return StringUtil.contains(lastX, lastY, 0, BrowserScreen.getInstance().currentPage().getCurrentItem().viewHeight - barHeight, BrowserScreen.getInstance().getWidth(), barHeight);
    }

    private static boolean inTopArea() {
        return StringUtil.contains(lastX, lastY, 0, 0, BrowserScreen.getInstance().getWidth(), barHeight);
    }

    /**
     * Thread loop that keeps moving the dragged cursor while the pointer is near the top or bottom edge.
     */
    public final void runLoop() {

        FormView fv = display.currentPage().getCurrentItem();
        // Ends when stopped is set, or when state is STATE_NONE after a wake-up.
        while (!stopped) {
            if (state == STATE_NONE) {
                return;
            }
            // Without a pending edge drag, the loop waits for notify from scheduleMove, stopInput
            // or cancel. An edge drag that came after the check is not waited through.
            if (!repaintPending) {
                try {
                    synchronized (this) {
                        waiting = true;
                        if (!repaintPending) {
                            this.wait();
                        }
                    }
                } catch (Exception ignore) {
                }
            } else {
                // Each tick moves the cursor to the pointer and shifts the target one text line
                // further up, so the selection keeps growing while the pointer rests in the band.
                // The band tests read lastX and lastY, not pointerX and pointerY.
                if (inTopArea()) {
                    int scrollDist = StringUtil.fontHeight(fv.font) + 1;
                    dragTo(fv, pendingSlot, pointerX, pointerY, pointerY);
                    dropState(fv);
                    pointerY -= scrollDist;
                    display.requestRedraw();
                } else if (inBottomArea()) {
                    int scrollDist = StringUtil.fontHeight(fv.font) + 1;
                    // Bottom band: targets one line below the pointer.
                    dragTo(fv, pendingSlot, pointerX, pointerY + scrollDist, pointerY);
                    dropState(fv);
                    pointerY += scrollDist;
                    display.requestRedraw();
                }
            }
            StringUtil.sleep(150L);
        }
    }


    /**
     * Moves a cursor to the point, or starts the edge scrolling thread when the pointer is near an edge.
     *
     * @param scheduledSlot the slot to move
     * @param fv            the FormView
     * @param latestX       x coordinate
     * @param latestY       y coordinate
     * @param lastY         previous y coordinate
     */
    private void scheduleMove(Object[] scheduledSlot, FormView fv, int latestX, int latestY, int lastY) {
        // If pointerY is inside the middle band and the last pointer is outside both edge bands,
        // drag directly. If the last pointer is in a band, hand the move to the worker. If
        // pointerY is inside a band, drag directly.
        if (pointerY <= fv.contentHeight - barHeight && pointerY >= barHeight) {
            if (!inBottomArea() && !inTopArea()) {
                repaintPending = false;
                dragTo(fv, scheduledSlot, latestX, latestY, lastY);
                dropState(fv);
            } else {
                repaintPending = true;
                pendingSlot = scheduledSlot;
                // Starts a worker only when none is alive; otherwise it wakes the worker if it is
                // waiting.
                if (paintThread == null || !paintThread.isAlive()) {
                    paintThread = new BackgroundWorker(19, null);
                    waiting = false;
                    paintThread.start();
                    return;
                }
                if (waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                    return;
                }
            }
            return;
        }
        repaintPending = false;
        dragTo(fv, scheduledSlot, latestX, latestY, lastY);
        dropState(fv);
    }

}
