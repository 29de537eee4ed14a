package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutNode {
    /**
     * Slot contents: each used entry is a byte[] item record or a nested LayoutNode, and
     * FormView.tokenAt is used to get the record of either kind. Only entries below childCount are
     * visited by the loops here.
     */
    public Object[] children;
    /**
     * Count of used slots; every loop over children, and indexOfChild, stops at this count rather
     * than at the array length.
     */
    public short childCount;
    /**
     * Per-slot x relative to this node's origin, or 4095 while unplaced. For a record of type 32
     * (text spread over several lines) the value is instead an index into doc.shortLists, where
     * that item's per-line x values live.
     */
    public short[] xs;
    /**
     * Per-slot y relative to this node, or 1048575 while unplaced. For a type-32 record it is an
     * index into doc.intLists holding the per-line y values, which flushLine and layoutTable
     * update in place.
     */
    public int[] ys;
    /**
     * Per-slot width; for a type-32 record, an index into doc.shortLists for the per-line widths,
     * which splitRuns stores one list after the x list.
     */
    public short[] widths;
    /**
     * Per-slot height; for a type-32 record, an index into doc.intLists for the per-line heights,
     * which resolveHeight sums.
     */
    public int[] heights;
    /**
     * Owner of the slot that holds this node, or null at the root. This node's own position and
     * size are read from and written to the parent's arrays at parent.indexOfChild(this).
     */
    public LayoutNode parent;
    /**
     * This node's own record: byte 0 is its type, and an attribute header follows, read by
     * headerValue and attrIndexOf. layoutItem and layoutTable read it without a null check.
     */
    public byte[] data;
    /**
     * Lowest child slot changed since the last layout, with 32767 meaning clean. layoutItem treats
     * -32768 specially: the node is sized but none of its children are flowed again. Any other
     * dirty value re-flows from slot 0.
     */
    public short minDirtyIndex;

    /**
     * Every slot starts with x and width at 4095 and y and height at 1048575. isSlotUnplaced,
     * isUnsized and paintNode treat a 4095 x or 1048575 y as not yet placed. minDirtyIndex 32767
     * means clean.
     */
    public LayoutNode() {
        this.parent = null;
        this.data = null;
        this.minDirtyIndex = 32767;
        this.children = null;
        this.childCount = 0;
        this.children = new Object[16];
        this.xs = new short[16];
        StringUtil.fill(this.xs, (short) 4095);
        this.ys = new int[16];
        StringUtil.fill(this.ys, 1048575);
        this.widths = new short[16];
        StringUtil.fill(this.widths, (short) 4095);
        this.heights = new int[16];
        StringUtil.fill(this.heights, 1048575);
    }

    /**
     * Records a change at slot index of this node and propagates it upwards: at each level the
     * node's minDirtyIndex drops to the slot of the changed child, so every ancestor up to the
     * root is dirty for the next layoutItem pass. Example: marking slot 5 of a node that sits in
     * slot 2 of the root sets the node to 5 and the root to 2, unless either already held a
     * smaller value.
     */
    public final void markDirty(int index) {
        LayoutNode node = this;
        int idx = index;
        while (true) {
            // Only ever lowers the mark, so an earlier change at a smaller slot is kept.
            if (idx < node.minDirtyIndex) {
                node.minDirtyIndex = (short) idx;
            }
            if (node.parent == null) {
                return;
            }
            LayoutNode parentNode = node.parent;
            int nodeIndex = node.parent.indexOfChild(node);
            node = parentNode;
            idx = nodeIndex;
        }
    }

    /**
     * Marks this node and every nested LayoutNode below it dirty from slot 0, so the next
     * layoutItem pass re-flows the whole subtree. The root argument is only passed down the
     * recursion.
     */
    public final void clearDirtyFrom(Object root) {
        // A node whose mark is already 0 or negative, such as the -32768 value layoutItem checks,
        // keeps it; children are set to 0 without that test.
        if (this.minDirtyIndex > 0) {
            this.minDirtyIndex = 0;
        }
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutNode) {
                ((LayoutNode) this.children[i]).minDirtyIndex = 0;
                ((LayoutNode) this.children[i]).clearDirtyFrom(root);
            }
        }
    }

    /**
     * Dirties both directions: markDirty(0) flags the chain of ancestors and clearDirtyFrom flags
     * every descendant, so a later layoutItem from the root re-flows this whole subtree.
     */
    public final void invalidate() {
        markDirty(0);
        clearDirtyFrom(null);
    }

    public final int indexOfChild(Object target) {
        // Compares by identity and scans from the last used slot down; returns -1 when target is
        // not a child, and when the same object sits in two slots the higher slot is returned.
        for (int i = this.childCount - 1; i >= 0; i--) {
            if (this.children[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True while the text selection (PredictiveTextInput) holds this node's record or a record
     * anywhere in its subtree, as it does when the selection runs into a collapsible section.
     */
    public final boolean isSelected() {
        PredictiveTextInput selection = PredictiveTextInput.getInstance();
        if (!selection.isActive()) {
            return false;
        }
        // Own record first, then the children; nested nodes are searched recursively and plain
        // records are tested directly, so the first match anywhere ends the search.
        if (this.data != null && selection.containsToken(this.data)) {
            return true;
        }
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutNode) {
                if (((LayoutNode) this.children[i]).isSelected()) {
                    return true;
                }
            } else if (this.children[i] instanceof byte[] && selection.containsToken((byte[]) this.children[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the text selection, whose anchors would point into a subtree that is no longer laid
     * out.
     */
    public final void deselect() {
        PredictiveTextInput.getInstance().stopInput();
    }

    /**
     * Lays this node's children out within width and stores the node's resulting width and height
     * in its parent's slot, or in doc.pendingX and doc.pendingY at the root. Text is split into
     * line fragments, inline items are queued on doc.layoutRuns and flushed a line at a time by
     * flushLine, block children (kind 38) are stacked vertically, and nested nodes are laid out
     * recursively with the same flags. Flag 1 enables table layout for type-19 children and
     * disables the key-42 width; flag 2 stops applyItemSize from resizing plain children.
     */
    public final void layoutItem(int width, int flags, FormView doc) {
        try {
            // Clean node: nothing is re-flowed, but a childless node whose slot is still unplaced
            // is given a zero-sized box at 0,0, which paintNode's zero-size check then skips.
            if (this.minDirtyIndex == 32767) {
                if (this.childCount <= 0 && isUnsized()) {
                    setBoundsInParent(doc, 0, 0, 0, 0);
                }
                return;
            }
            // Type-33 records are never laid out; this returns before the dirty mark is reset, so
            // such a node stays dirty.
            if (this.data[0] == 33) {
                return;
            }
            short dirtySlot = this.minDirtyIndex;
            // The mark is cleared before the children are processed, so a markDirty made during
            // this pass, as for image items near the end of the loop, leaves the node dirty again
            // for a later pass.
            this.minDirtyIndex = 32767;
            int attrIndex = attrIndexOf(this.data);
            int layoutFlags = flags;
            int explicitWidth = 0;
            // Horizontal room this node's own spans take in the parent; for text records
            // measureItemSpanStart and measureItemSpanEnd give at least 1 each.
            int spanMargin = measureItemSpanStart(this.data, doc, width) + measureItemSpanEnd(this.data, doc, width);
            int paddingSum = itemPaddingLeft(this.data, doc, width) + itemPaddingRight(this.data, doc, width);
            if (attrIndex != -1 && !StringUtil.hasFlag(layoutFlags, 1)) {
                explicitWidth = attrAt(42, attrIndex, doc, width);
            }
            int containerKind = attrKindOf(this, doc);
            int computedRowWidth;
            // Operator precedence makes this (no flag 1 and kind 50) or kind 41 or kind 37, so
            // kinds 41 and 37 shrink to their content regardless of flag 1. Shrinking takes the
            // preferred width from measureChildren and adds flag 2 for the children, so their own
            // sizes are left as they are.
            if (!StringUtil.hasFlag(layoutFlags, 1) && containerKind == 50 || containerKind == 41 || containerKind == 37) {
                computedRowWidth = measureChildren(doc, width, true, false)[0];
                layoutFlags |= 2;
            } else {
                // Otherwise an explicit key-42 width plus the horizontal padding, or else the
                // whole width minus this node's spans. Example: width 240 with spans of 2 on each
                // side and no explicit width gives 236.
                computedRowWidth = explicitWidth > 0 ? explicitWidth + paddingSum : width - spanMargin;
            }
            // Clamps into 0 to width minus spans. Example: a measured 300 in a width of 240 with
            // spans totalling 4 becomes 236; a negative width becomes 0.
            int rowWidth = Math.max(0, Math.min(width - spanMargin, computedRowWidth));
            int childFlags = layoutFlags;
            // Provisional extent: the final width with the current height, so flushLine and nested
            // nodes that read this node's size during the loop already see the new width.
            setRowExtent(doc, rowWidth, parentHeight(this, doc));
            // The -32768 mark gives a start of 32767, which no short childCount can pass, so the
            // loop is skipped and only padding and the key-43 minimum set the height.
            int startIndex = dirtySlot == -32768 ? 32767 : 0;
            int rowHeight = 0;
            if (attrIndex != -1) {
                rowHeight = attrAt(12, attrIndex, doc, 0);
            }
            if (rowHeight <= 0) {
                // Default line height is 1.2 times the font height, rounded by the +9: a 16-pixel
                // font gives (192 + 9) / 10 = 20.
                rowHeight = (StringUtil.fontHeight(fontOf(doc, attrIndex)) * 12 + 9) / 10;
            }
            // Position inside workChars that the current text item has reached; workChars is
            // non-null only while a text item is partway through being wrapped.
            int textOffset = -1;
            int yOffset = itemPaddingTop(this.data, doc);
            int paddingLeft = itemPaddingLeft(this.data, doc, width);
            int paddingRight = itemPaddingRight(this.data, doc, width);
            int lineX = paddingLeft;
            int rowAvailWidth = rowWidth - paddingLeft - paddingRight;
            char[] workChars = null;
            int font = 0;
            // Runs queued on the shared doc.layoutRuns by enclosing nodes lie below this index;
            // every flushLine call here passes it, so only this node's runs are placed and removed
            // and the outer pending line survives the recursion.
            int startingRun = doc.layoutRuns.size();
            // Width left on the current line; set back to the full row width after each flush.
            int avail = rowAvailWidth;
            int i = startIndex;
            // i advances only when a child is finished or skipped, so a text item that wraps stays
            // at the same i for one iteration per line.
            while (i < this.childCount) {
                byte[] child = FormView.tokenAt(this, i);
                if (!FormView.isRenderable(child[0])) {
                    i++;
                    continue;
                }
                int childAttrIndex = attrIndexOf(child);
                int childKind = attrKindOf(this.children[i], doc);
                // Inline children (kinds 37, 41, 50) use up their own spans on the line before
                // their content is placed.
                if (childKind == 37 || childKind == 41 || childKind == 50) {
                    avail = avail - measureItemSpanStart(child, doc, rowAvailWidth) - measureItemSpanEnd(child, doc, rowAvailWidth);
                }
                // Only plain records are sized here, and not under flag 2, which a
                // shrink-to-content parent passes down.
                if (this.children[i] instanceof byte[] && !StringUtil.hasFlag(childFlags, 2)) {
                    applyItemSize(child, i, rowAvailWidth, doc);
                }
                switch (child[0]) {
                    case 0:
                    case 32: {
                        // One line fragment as x, y, width, height; width and height are filled
                        // here, while flushLine later writes x and y.
                        int[] run = new int[4];
                        // First visit to this text item: load its characters, start at offset 0
                        // and take its font; later iterations continue on the same array.
                        if (workChars == null) {
                            workChars = textOf(child, doc).toCharArray();
                            textOffset = 0;
                            font = fontOf(doc, childAttrIndex);
                        }
                        int leftPad = itemPaddingLeft(child, doc, rowAvailWidth);
                        int rightPad = itemPaddingRight(child, doc, rowAvailWidth);
                        // When the row minus the item's padding is narrower than the first
                        // character, the row is widened to the whole width minus this node's
                        // padding, so at least that character has room on a line.
                        if (rowAvailWidth - leftPad - rightPad < StringUtil.charWidth(font, workChars[0])) {
                            avail = rowAvailWidth = width - paddingLeft - paddingRight;
                        }
                        // No room left beyond the item's padding on this line: it is flushed first
                        // and the fragment starts on a fresh line.
                        if (avail <= leftPad + rightPad) {
                            yOffset = flushLine(doc, yOffset, lineX, rowAvailWidth, rowHeight, avail, startingRun);
                            avail = rowAvailWidth;
                        }
                        // lineBounds[2] is set before fitChars and read back after it as the width
                        // of the fitted fragment.
                        doc.lineBounds[2] = rowAvailWidth;
                        int fitted;
                        // A result above textOffset means characters fitted and becomes the new
                        // offset; -1 drops the item; any other result zeroes avail so the no-room
                        // check above ends the line and the same text is tried again on the next
                        // one.
                        if ((fitted = StringUtil.fitChars(workChars, textOffset, avail - leftPad - rightPad, font, doc.lineBounds)) > textOffset) {
                            textOffset = fitted;
                            doc.lineBounds[2] += leftPad + rightPad;
                            run[2] = doc.lineBounds[2];
                            run[3] = LayoutUtil.lineHeightFor(font);
                            // Each fragment's box and its end offset in the text are collected in
                            // doc.lineSegments until the item is finished; splitRuns then turns
                            // them into the item's per-line lists.
                            doc.lineSegments.addElement(new Object[]{run, new Integer(textOffset)});
                            // Text left over: this fragment is queued with its segment index as a
                            // fourth element, the line is flushed with the room left beside the
                            // fragment as alignment slack, and the loop continues on the same
                            // item.
                            if (textOffset < workChars.length) {
                                // the text continues on the next line
                                doc.layoutRuns.addElement(new Object[]{child, ((Object[]) doc.lineSegments.lastElement())[0],
                                        new Integer(i), new Integer(doc.lineSegments.size() - 1)});
                                yOffset = flushLine(doc, yOffset, lineX, rowAvailWidth, rowHeight, avail - doc.lineBounds[2], startingRun);
                                avail = rowAvailWidth;
                                continue;
                            }
                            // Last fragment of the item: a multi-line item gets the segment index
                            // like its earlier fragments, while a one-line item is queued as an
                            // ordinary three-element run that flushLine places through
                            // setPosition.
                            if (splitRuns(doc, i, child)) {
                                doc.layoutRuns.addElement(new Object[]{child, run, new Integer(i), new Integer(doc.lineSegments.size() - 1)});
                            } else {
                                doc.layoutRuns.addElement(new Object[]{child, run, new Integer(i)});
                            }
                            // Item finished: clear the wrap state for the next text item and take
                            // the last fragment's width off the line.
                            workChars = null;
                            i++;
                            doc.lineSegments.removeAllElements();
                            avail -= doc.lineBounds[2];
                            continue;
                        }
                        // fitChars gave -1: the item is skipped without queuing any run.
                        if (fitted == -1) {
                            workChars = null;
                            doc.lineSegments.removeAllElements();
                            i++;
                            continue;
                        }
                        avail = 0;
                        continue;
                    }
                    // Type-2 records are line breaks: the line is closed and they take no space
                    // themselves.
                    case 2:
                        yOffset = flushLine(doc, yOffset, lineX, rowAvailWidth, rowHeight, avail, startingRun);
                        avail = rowAvailWidth;
                        i++;
                        continue;
                    default: {
                        // Type-25 records whose flag field is set (isFlagSet) are skipped here, as
                        // measureChildren and paintNode also skip them.
                        if (child[0] == 25 && isFlagSet(child)) {
                            i++;
                            continue;
                        }
                        if (this.children[i] instanceof LayoutNode) {
                            // A block child (kind 38, the default attrKindOf gives nested nodes)
                            // first ends the current line.
                            if (childKind == 38) {
                                yOffset = flushLine(doc, yOffset, lineX, rowAvailWidth, rowHeight, avail, startingRun);
                                avail = rowAvailWidth;
                            }
                            // Type 19 nodes given flag 1 are laid out as tables. When
                            // layoutTable returns false, the node falls back to ordinary flow
                            // layout.
                            if (child[0] != 19 || !StringUtil.hasFlag(childFlags, 1)
                                    || !((LayoutNode) this.children[i]).layoutTable(rowAvailWidth, childFlags, doc)) {
                                ((LayoutNode) this.children[i]).layoutItem(rowAvailWidth, childFlags, doc);
                            }
                        }
                        // Block placement: the top margin is added only when the previous slot is
                        // not a node, because between two node siblings the gap already took the
                        // larger of the bottom and top margins below. Example: bottom margin 10
                        // and next top margin 6 leave a gap of 10, not 16.
                        if (childKind == 38) {
                            if (i == 0 || !(this.children[i - 1] instanceof LayoutNode)) {
                                yOffset += itemMarginTop(child, doc);
                            }
                            int hAlign = -1;
                            int blockAttrIndex;
                            if ((blockAttrIndex = attrIndexOf(child)) != -1) {
                                int alignKind = doc.attrs.getKind(blockAttrIndex, 25);
                                int alignVal = doc.attrs.getValue(blockAttrIndex, 25);
                                // Key 25 of kind 16 holding LayoutUtil.AUTO centres the block,
                                // computed by precedence as (rowAvailWidth - width) >> 1: a
                                // 120-wide block in 200 gets 40. Otherwise the key-25 pixel value
                                // is the offset; without attributes the block sits at lineX.
                                hAlign = alignKind == 16 && alignVal == LayoutUtil.AUTO ? rowAvailWidth - this.widths[i] >> 1 : attrAt(25, blockAttrIndex, doc, rowAvailWidth);
                            }
                            setPosition(i, hAlign == -1 ? lineX : lineX + hAlign, yOffset);
                            int bottom = yOffset + this.heights[i];
                            int marginBottom = itemMarginBottom(child, doc);
                            // Margin collapsing with the next sibling, applied only when that
                            // sibling is a node.
                            if (i + 1 < this.childCount && this.children[i + 1] instanceof LayoutNode) {
                                marginBottom = Math.max(marginBottom, itemMarginTop(((LayoutNode) this.children[i + 1]).data, doc));
                            }
                            yOffset = bottom + marginBottom;
                        } else {
                            // Inline child: queued as one run at its current slot size, wrapping
                            // to a new line when wider than what is left.
                            int[] run = new int[4];
                            short childW = this.widths[i];
                            run[2] = childW;
                            run[3] = this.heights[i];
                            if (childW > avail) {
                                yOffset = flushLine(doc, yOffset, lineX, rowAvailWidth, rowHeight, avail, startingRun);
                                avail = rowAvailWidth;
                            }
                            doc.layoutRuns.addElement(new Object[]{child, run, new Integer(i)});
                            // A zero or negative width takes no room on the line.
                            if (childW > 0) {
                                avail -= childW;
                            }
                        }
                        i++;
                        int itemFlags;
                        // An image record in a nonzero Resources.imageMode, without item flags 1
                        // or 2 and with view flag 32, marks the following slot dirty; since the
                        // mark was reset on entry, the node stays dirty after this pass.
                        if (FormView.isImageItem(child[0]) && Resources.imageMode != 0 && !StringUtil.hasFlag(itemFlags = FormView.getFlags(child), 1)
                                && !StringUtil.hasFlag(itemFlags, 2) && StringUtil.hasFlag(doc.viewFlags, 32)) {
                            markDirty(i);
                        }
                        continue;
                    }
                }
            }
            // The last line is flushed; its result is the bottom of the content.
            int contentBottom = flushLine(doc, yOffset, lineX, rowAvailWidth, rowHeight, avail, startingRun);
            int nodeHeight = contentBottom + itemPaddingBottom(this.data, doc);
            if (attrIndex != -1) {
                // Key 43 acts as a minimum height: content shorter than it is padded out.
                nodeHeight = Math.max(nodeHeight, doc.attrs.getPixels(attrIndex, 43, 0));
            }
            // Final extent, replacing the provisional one set before the loop.
            setRowExtent(doc, rowWidth, nodeHeight);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sets the size of one leaf record's slot from its key-42 and key-43 values, from a cached
     * image size, or from placeholder rules for images. Flow items and type-2 breaks are left
     * alone, and setSpan runs only when hasExplicitSize ends up true, so an already placed slot
     * keeps its size unless attributes or the image cache supply one.
     */
    private void applyItemSize(byte[] item, int slotIndex, int contentWidth, FormView doc) {
        if (!FormView.isFlowItem(item[0]) && item[0] != 2) {
            // Starts true only while the slot is unplaced; for a type-32 record isSlotUnplaced
            // instead reports whether its list references are valid.
            boolean hasExplicitSize = isSlotUnplaced(doc, slotIndex);
            int width = this.widths[slotIndex];
            int height = this.heights[slotIndex];
            int attrIndex = attrIndexOf(item);
            int explicitW = attrAt(42, attrIndex, doc, contentWidth);
            int explicitH = attrAt(43, attrIndex, doc, 0);
            // The image path is taken when either explicit dimension is zero, which includes a
            // record without attributes.
            if (FormView.isImageItem(item[0]) && (explicitW == 0 || explicitH == 0)) {
                try {
                    // Field 0 of imageArgs (type 3) or imageLinkArgs (other image types) is the
                    // image id used with pageFactory.lookup.
                    int imageId = findFieldOffset(item, item[0] == 3 ? FormView.imageArgs : FormView.imageLinkArgs, 0);
                    int imageFlags;
                    // Item flags 1 or 2 leave the size unchanged.
                    if (!StringUtil.hasFlag(imageFlags = FormView.getFlags(item), 1) && !StringUtil.hasFlag(imageFlags, 2)) {
                        int[] dim = null;
                        byte[] cachedDim;
                        // A known size from pageFactory.lookup is decoded and marks the item
                        // loaded; hasExplicitSize is forced, so the slot is resized even when
                        // already placed.
                        if ((cachedDim = doc.pageFactory.lookup(imageId)) != null) {
                            dim = StringUtil.decodeSize(cachedDim);
                            hasExplicitSize = true;
                            FormView.markLoaded(item);
                        } else if (isSlotUnplaced(doc, slotIndex)) {
                            dim = new int[2];
                            String alt;
                            if (StringUtil.isEmpty(alt = StringUtil.readString(item,
                                    findFieldOffset(item, item[0] == 3 ? FormView.imageArgs : FormView.imageLinkArgs, 1)))) {
                                dim[0] = 18;
                                dim[1] = 14;
                            } else {
                                byte altFont = StringUtil.makeFont(0, 8);
                                dim[0] = Math.min(StringUtil.stringWidth(altFont, alt) + 18, doc.viewWidth / 2);
                                dim[1] = Math.max(14, StringUtil.fontHeight(altFont));
                            }
                        }
                        // A decoded or placeholder size with a zero dimension is ignored.
                        if (dim != null && dim[0] > 0 && dim[1] > 0) {
                            width = dim[0];
                            height = dim[1];
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // A key-42 value of kind 1 also counts as explicit, even on a placed slot.
                if (attrIndex != -1 && doc.attrs.getKind(attrIndex, 42) == 1) {
                    hasExplicitSize = true;
                }
                // Horizontal extra is keys 41 and 39, the keys itemPaddingLeft and
                // itemPaddingRight begin with; the cap subtracts keys 25 and 23, the span keys.
                // Example: explicit 100, extra 4 and 4, content 90 and spans 2 and 2 give min(108,
                // 86) = 86.
                int totalH = attrAt(41, attrIndex, doc, contentWidth) + attrAt(39, attrIndex, doc, contentWidth);
                int totalV = attrAt(25, attrIndex, doc, contentWidth) + attrAt(23, attrIndex, doc, contentWidth);
                if (hasExplicitSize) {
                    if (explicitW > 0) {
                        width = explicitW + totalH;
                    }
                    width = Math.min(width, contentWidth - totalV);
                    if (explicitH > 0) {
                        // Height adds keys 38 and 40 to the explicit height; without an explicit
                        // height the current one is kept.
                        height = explicitH + attrAt(38, attrIndex, doc, contentWidth) + attrAt(40, attrIndex, doc, contentWidth);
                    }
                }
                // Type-13 records without a key-51 value (below 0) are sized to their label: text
                // width plus 10 and font height plus 6, but not below the explicit size. Example:
                // a 50-pixel label at font height 16 gives 60 by 22 when no explicit size is set.
                if (item[0] == 13) {
                    String label = PageFactory.readTextOf(doc.docBytes, item);
                    if (attrIndex != -1) {
                        int fontDesc = fontOf(doc, attrIndex);
                        if (doc.attrs.getValue(attrIndex, 51) < 0) {
                            width = Math.max(explicitW, StringUtil.stringWidth(fontDesc, label) + 10);
                            height = Math.max(explicitH, StringUtil.fontHeight(fontDesc) + 6);
                        }
                    }
                }
                if (FormView.isImageItem(item[0]) && width > 0 && height > 0) {
                    FormView.markLoaded(item);
                }
            }
            if (hasExplicitSize) {
                setSpan(slotIndex, width, height);
            }
            return;
        }
    }

    // Lays out a table; returns false when its columns cannot fit the given width.
    private boolean layoutTable(int wrapWidth, int flags, FormView doc) {
        int attrIdx = attrIndexOf(this.data);
        // The grid gives per-cell slots by row and column, and per column: [0] widest preferred
        // width, [1] widest minimum width, [2] percentage from a kind-1 key-42 value, [3] fixed
        // width from a kind-9 value or from measureChildren; each is divided by the cell's column
        // span.
        Object[] grid = measureGrid(doc, wrapWidth);
        Object[][][] slotLookup = (Object[][][]) grid[0];
        int[][] colData = (int[][]) grid[1];
        LayoutNode[] rowBoxes = (LayoutNode[]) grid[2];
        int numRows = ((int[]) grid[3])[0];
        int numCols = ((int[]) grid[3])[1];
        if (numRows > 0 && numCols > 0) {
            int[] colWidths = new int[numCols];
            int paddingLeft = itemPaddingLeft(this.data, doc, wrapWidth);
            int paddingRight = itemPaddingRight(this.data, doc, wrapWidth);
            int availableSpan = wrapWidth - measureItemSpanStart(this.data, doc, wrapWidth) - measureItemSpanEnd(this.data, doc, wrapWidth)
                    - paddingLeft - paddingRight;
            // The declared table width from key 42, limited to the available span; 0 when there is
            // none.
            int declaredWidth = Math.min(attrAt(42, attrIdx, doc, wrapWidth), availableSpan);
            int flowExtent = 0;
            int fixedTotal = 0;
            int pctTotal = 0;
            int growTotal = 0;
            int minGrowTotal = 0;
            int minFixedTotal = 0;
            int pctSpace = 0;
            int span = 0;
            boolean fit = false;
            boolean allFixed = false;
            int maxMaxTotal = 0;
            int usedWidth = 0;
            // First pass: fixedTotal sums every column's minimum. Percentages are accepted while
            // their sum stays within 100; a column whose percentage would pass 100 loses it and is
            // treated as plain (60% then 50% keeps 60 and clears 50). Plain columns add preferred
            // to maxMaxTotal and minimum to usedWidth; those with [3] add it to growTotal, the
            // rest add minimum to minGrowTotal and preferred to minFixedTotal.
            for (int col = 0; col < numCols; col++) {
                fixedTotal += colData[col][1];
                if (colData[col][2] > 0 && pctTotal <= 100 - colData[col][2]) {
                    pctTotal += colData[col][2];
                } else {
                    if (colData[col][2] > 0) {
                        colData[col][2] = 0;
                    }
                    maxMaxTotal += colData[col][0];
                    usedWidth += colData[col][1];
                    if (colData[col][3] > 0) {
                        growTotal += colData[col][3];
                    } else {
                        minGrowTotal += colData[col][1];
                        minFixedTotal += colData[col][0];
                    }
                }
            }
            // Even the minimum widths do not fit, so layoutItem falls back to ordinary flow.
            if (fixedTotal > availableSpan) {
                return false;
            }
            // A declared width above the minimum sum becomes the table width; a declared width
            // that is not above it makes every column take exactly its minimum.
            if (fixedTotal < declaredWidth && declaredWidth > 0) {
                flowExtent = declaredWidth;
            } else if (declaredWidth > 0) {
                allFixed = true;
                flowExtent = fixedTotal;
            }
            if (!allFixed) {
                int minimumTableWidth;
                if (pctTotal != 0) {
                    if (flowExtent == 0) {
                        int needed;
                        // With percentages and no declared width, the table is made just wide
                        // enough for the plain columns' preferred widths to fill the share left
                        // over, rounded up: 120 preferred with 40% gives (12000 + 59) / 60 = 200.
                        // At 100%, or when that reaches availableSpan, availableSpan is used.
                        flowExtent = pctTotal != 100 && (needed = (maxMaxTotal * 100 + 99 - pctTotal) / (100 - pctTotal)) < availableSpan
                                ? needed : availableSpan;
                    }
                    // The plain columns get the non-percentage share of the width, at least their
                    // summed minimum; the rest (pctSpace) is for percentage columns. Example: 200
                    // at 40% gives 120 and pctSpace 80.
                    if ((minimumTableWidth = flowExtent * (100 - pctTotal) / 100) < usedWidth) {
                        minimumTableWidth = usedWidth;
                    }
                    pctSpace = flowExtent - minimumTableWidth;
                } else {
                    if (flowExtent == 0) {
                        // No percentages: the table is the plain preferred widths plus fixed
                        // widths, capped at availableSpan.
                        flowExtent = minFixedTotal + growTotal < availableSpan ? minFixedTotal + growTotal : availableSpan;
                    }
                    minimumTableWidth = flowExtent;
                }
                // Three cases: everything fits at preferred widths (fit, span is the spare room);
                // it fits with plain columns at their minimum (span is the room above those
                // minima); or it does not fit, fixed columns are shrunk and span is 0.
                if (minFixedTotal + growTotal <= minimumTableWidth) {
                    fit = true;
                    span = minimumTableWidth - minFixedTotal - growTotal;
                } else if (minGrowTotal + growTotal <= minimumTableWidth) {
                    span = minimumTableWidth - minGrowTotal - growTotal;
                } else {
                    int overflow = minGrowTotal + growTotal - minimumTableWidth;
                    for (int col = 0; col < numCols; col++) {
                        if (colData[col][3] > 0) {
                            // Each fixed column gives up its share of the remaining overflow,
                            // computed against the remaining fixed total, so rounding leftovers
                            // fall on later columns. Example: overflow 30 over fixed 60 and 40:
                            // the first loses 18, then the second loses 12 of 12.
                            int reduce = overflow * colData[col][3] / growTotal;
                            growTotal -= colData[col][3];
                            colData[col][3] -= reduce;
                            overflow -= reduce;
                        }
                    }
                    span = 0;
                }
            }
            for (int col = 0; col < numCols; col++) {
                if (allFixed) {
                    colWidths[col] = colData[col][1];
                } else if (colData[col][2] > 0) {
                    // A percentage column takes its share of the remaining pctSpace against the
                    // remaining percentage total, at least its minimum; subtracting both lets the
                    // last one take what is left. Example: 80 pixels for 25% and 15%: 80 × 25 / 40
                    // = 50, then 30 × 15 / 15 = 30.
                    colWidths[col] = pctSpace * colData[col][2] / pctTotal;
                    colWidths[col] = Math.max(colData[col][1], colWidths[col]);
                    pctSpace -= colWidths[col];
                    pctTotal -= colData[col][2];
                } else if (colData[col][3] > 0) {
                    colWidths[col] = colData[col][3];
                } else {
                    // A plain column starts at its preferred width when everything fits, else at
                    // its minimum, then gets span in proportion to its preferred minus minimum;
                    // the running totals shrink so the last takes the remainder. Example: span 30
                    // over (100, 60) and (50, 40) gives 24, then 6. When the remaining totals are
                    // equal, the first column with a gap takes all of span.
                    colWidths[col] = fit ? colData[col][0] : colData[col][1];
                    if (minFixedTotal != minGrowTotal) {
                        int spread = span * (colData[col][0] - colData[col][1]) / (minFixedTotal - minGrowTotal);
                        colWidths[col] += spread;
                        span -= spread;
                        minFixedTotal -= colData[col][0];
                        minGrowTotal -= colData[col][1];
                    } else if (colData[col][0] != colData[col][1] && span > 0) {
                        colWidths[col] += span;
                        span = 0;
                    }
                }
            }
            int paddingTop = itemPaddingTop(this.data, doc);
            // Rows are stacked downward from the top padding; rowStartY is the next row's y.
            int rowStartY = paddingTop;
            int rowIndex = 0;
            for (int childIdx = 0; childIdx < this.childCount; childIdx++) {
                // Only type-20 nodes are rows, visited in the same order measureGrid filled
                // rowBoxes, so rowBoxes[rowIndex] is this row.
                if (this.children[childIdx] instanceof LayoutNode && ((LayoutNode) this.children[childIdx]).data[0] == 20) {
                    int rowHeight = 0;
                    int cellX = 0;
                    int col = 0;
                    rowBoxes[rowIndex].setRowOffset(paddingLeft, rowStartY);
                    LayoutNode row = (LayoutNode) this.children[childIdx];
                    // Cells are type-21 nodes; any other child of a row is parked at the unplaced
                    // coordinates so paintNode skips it.
                    for (int cellIdx = 0; cellIdx < row.childCount; cellIdx++) {
                        if (row.children[cellIdx] instanceof LayoutNode && ((LayoutNode) row.children[cellIdx]).data[0] == 21) {
                            int colSpan = 1;
                            int rowSpan = 1;
                            LayoutNode tableCell;
                            // The slot holds a cell when this row is the last row that cell spans;
                            // a slot marked with this table is covered by a cell from a row above,
                            // and a slot with neither stays empty.
                            if ((tableCell = (LayoutNode) slotLookup[rowIndex][col][0]) != null) {
                                colSpan = ((int[]) slotLookup[rowIndex][col][1])[1];
                                rowSpan = ((int[]) slotLookup[rowIndex][col][1])[0];
                            }
                            int currentWidth = 0;
                            // A cell's width is the sum of the columns it spans: spanning 80 and
                            // 60 gives 140.
                            for (int colSpanIdx = 0; colSpanIdx < colSpan; colSpanIdx++) {
                                currentWidth += colWidths[col + colSpanIdx];
                            }
                            if (tableCell != null) {
                                tableCell.setRowOffset(cellX, 0);
                                // Each cell is laid out at its column width with the table's
                                // flags; only single-row cells set the row height here.
                                tableCell.layoutItem(currentWidth, flags, doc);
                                if (rowSpan == 1) {
                                    rowHeight = Math.max(rowHeight, parentHeight(tableCell, doc));
                                }
                            }
                            // Steps the loop back so the same row child is matched again at the
                            // next column, when the slot holds a different cell (one stored here
                            // from a row span) or is covered from above. col still advances, so
                            // such columns are passed over without using up a row child.
                            if (row.children[cellIdx] != tableCell && tableCell != null
                                    || tableCell == null && slotLookup[rowIndex][col][1] == this) {
                                cellIdx--;
                            }
                            cellX += currentWidth;
                            col += colSpan;
                        } else {
                            row.setPosition(cellIdx, 4095, 1048575);
                        }
                    }
                    // Right edge of the last cell, used for the row box width below.
                    int rightEdge = paddingLeft + cellX;
                    // Second pass over the row's columns: stretch every cell to the row height and
                    // shift its content for vertical alignment.
                    for (int colIdx2 = 0; colIdx2 < numCols; colIdx2++) {
                        LayoutNode cell;
                        if ((cell = (LayoutNode) slotLookup[rowIndex][colIdx2][0]) != null) {
                            int cellAttrIdx = attrIndexOf(cell.data);
                            int cellHeight = parentHeight(cell, doc);
                            int cellRowSpan = ((int[]) slotLookup[rowIndex][colIdx2][1])[0];
                            int spannedHeight = 0;
                            int ownHeight = 0;
                            // A cell spanning several rows sits in its last row, so heights of the
                            // earlier spanned rows are summed from the first filled slot in each;
                            // this row gets at least what the cell still needs. Example: a
                            // 100-high cell over a 40-high row above, with this row at 30: own
                            // part 60, rowHeight 100 while aligning, then back to 60.
                            if (cellRowSpan > 1) {
                                for (int back = 1; back < cellRowSpan; back++) {
                                    for (int probe = 0; probe < numCols; probe++) {
                                        if (slotLookup[rowIndex - back][probe][0] != null) {
                                            spannedHeight += parentHeight((LayoutNode) slotLookup[rowIndex - back][probe][0], doc);
                                            break;
                                        }
                                    }
                                }
                                int max;
                                ownHeight = max = Math.max(cellHeight - spannedHeight, rowHeight);
                                rowHeight = max + spannedHeight;
                            }
                            if (cellHeight != rowHeight) {
                                // Key 60 picks alignment: 115 (also the default) and 111 centre,
                                // 58 puts the content at the bottom, and any other value leaves it
                                // at the top. By precedence the centre offset is (rowHeight -
                                // cellHeight) >> 1: 50 and 30 give 10.
                                int cellAlign = 115;
                                if (cellAttrIdx != -1) {
                                    cellAlign = doc.attrs.getValue(cellAttrIdx, 60);
                                }
                                int alignOffset = 0;
                                if (cellAlign != 115 && cellAlign != 111) {
                                    if (cellAlign == 58) {
                                        alignOffset = rowHeight - cellHeight;
                                    }
                                } else {
                                    alignOffset = rowHeight - cellHeight >> 1;
                                }
                                // Every renderable child except line breaks moves down by the
                                // offset; a type-32 record moves each of its lines through its
                                // per-line y list.
                                for (int innerIdx = 0; innerIdx < cell.childCount; innerIdx++) {
                                    byte[] inner;
                                    if (FormView.isRenderable((inner = FormView.tokenAt(cell, innerIdx))[0]) && inner[0] != 2) {
                                        if (inner[0] == 32) {
                                            short[] xRow = cell.getXRefs(innerIdx, doc);
                                            int[] yRow = cell.getYRefs(innerIdx, doc);
                                            if (xRow != null && xRow.length > 0) {
                                                for (int shiftedIdx = 0; shiftedIdx < xRow.length; shiftedIdx++) {
                                                    yRow[shiftedIdx] += alignOffset;
                                                }
                                            }
                                        } else {
                                            cell.setPosition(innerIdx, cell.xs[innerIdx], cell.ys[innerIdx] + alignOffset);
                                        }
                                    }
                                }
                                // The cell's slot height becomes the row height, so its background
                                // and borders fill the row.
                                cell.setRowExtent(doc, resolveColumn(cell, doc), rowHeight);
                            }
                            // For a spanning cell the row node gets the full spanned height, then
                            // rowHeight falls back to this row's own part so the rows below do not
                            // count it twice.
                            if (cellRowSpan > 1) {
                                cell.parent.setRowExtent(doc, resolveColumn(cell.parent, doc), rowHeight);
                                rowHeight = ownHeight;
                            }
                        }
                    }
                    rowStartY += rowHeight;
                    // The row box is as wide as its cells; it was placed at the left padding
                    // before the cells were laid out.
                    rowBoxes[rowIndex++].setRowExtent(doc, rightEdge - paddingLeft, rowHeight);
                } else {
                    // A child between rows keeps its x and moves to the current y; a type-32
                    // record is left alone, as its slot holds list indexes, not coordinates.
                    if (FormView.tokenAt(this, childIdx)[0] != 32) {
                        setPosition(childIdx, this.xs[childIdx], rowStartY);
                    }
                    // A child that was never laid out (such as a block between rows) still has
                    // the unplaced height and takes no room.
                    int childHeight = resolveHeight(doc, this, childIdx);
                    if (childHeight != 1048575) {
                        rowStartY += childHeight;
                    }
                }
            }
            // Table extent: the chosen width plus horizontal padding, and the stacked rows plus
            // bottom padding.
            setRowExtent(doc, flowExtent + paddingLeft + paddingRight, rowStartY + itemPaddingBottom(this.data, doc));
            return true;
        }
        return false;
    }

    // Returns the cell slots, per-column widths, row nodes and the row and column counts of a table.
    private Object[] measureGrid(FormView doc, int width) {
        int rowCount = 0;
        int colCount = 0;
        int r = 0;
        int widthKind = 0;
        int widthValue = 0;
        int backjump = 0;
        // First pass only counts rows and the widest row in columns. Field 0 of cellArgs above 0
        // is a column span; below 0 marks a row span, and each one adds a column to backjump,
        // which is counted into this and later rows and drops by one after each row.
        for (int j = 0; j < this.childCount; j++) {
            if (this.children[j] instanceof LayoutNode && ((LayoutNode) this.children[j]).data[0] == 20) {
                rowCount++;
                int colSum = 0;
                LayoutNode row = (LayoutNode) this.children[j];
                for (int n = 0; n < row.childCount; n++) {
                    if (row.children[n] instanceof LayoutNode && ((LayoutNode) row.children[n]).data[0] == 21) {
                        int span = findFieldOffset(((LayoutNode) row.children[n]).data, FormView.cellArgs, 0);
                        int cellCols = 1;
                        if (span > 0) {
                            cellCols = span;
                        } else if (span < 0) {
                            backjump++;
                        }
                        colSum += cellCols;
                    }
                }
                colCount = Math.max(colCount, colSum + backjump);
                if (backjump > 0) {
                    backjump--;
                }
            }
        }
        // Each slot ends up as {cell, {rowSpan, colSpan}}, as {null, this table} when covered by a
        // row span from above, or {null, null}.
        Object[][][] slotT = new Object[rowCount][colCount][2];
        int[][] colData = new int[colCount][4];
        LayoutNode[] rws = new LayoutNode[rowCount];
        for (int childIdx = 0; childIdx < this.childCount; childIdx++) {
            if (this.children[childIdx] instanceof LayoutNode && ((LayoutNode) this.children[childIdx]).data[0] == 20) {
                LayoutNode row = (LayoutNode) this.children[childIdx];
                rws[r] = row;
                int col = 0;
                int spanLeft = 0;
                for (int cellIdx = 0; cellIdx < row.childCount; cellIdx++) {
                    if (row.children[cellIdx] instanceof LayoutNode && ((LayoutNode) row.children[cellIdx]).data[0] == 21) {
                        LayoutNode cell = (LayoutNode) row.children[cellIdx];
                        int attrIndex;
                        // Width kind and value are reset per cell, so a cell without attributes
                        // contributes no percentage or fixed width.
                        widthKind = widthValue = 0;
                        if ((attrIndex = attrIndexOf(cell.data)) != -1) {
                            widthKind = doc.attrs.getKind(attrIndex, 42);
                            widthValue = doc.attrs.getValue(attrIndex, 42);
                        }
                        int cSp = 1;
                        int rSp = 1;
                        int span;
                        if ((span = findFieldOffset(cell.data, FormView.cellArgs, 0)) > 0) {
                            cSp = span;
                            // spanLeft is set only when a multi-column cell starts; with the step
                            // back of cellIdx below, the same cell is visited once per spanned
                            // column, taking one column each time. Example: span 3 visits the cell
                            // three times while spanLeft goes 3, 2, 1, 0.
                            if (spanLeft == 0) {
                                spanLeft = cSp;
                            }
                        } else if (span < 0) {
                            // The low seven bits give the number of rows spanned.
                            rSp = span & 0x7f;
                            // Rows r+1 to r+rSp-2 are marked as covered. The cell itself is stored
                            // in row r+rSp-1, the last row it spans, which is where layoutTable
                            // looks back from.
                            for (int x = r + 1; x < r + rSp - 1; x++) {
                                slotT[x][col][1] = this;
                            }
                        }
                        // Columns already taken in the target row are passed over.
                        while (slotT[r + rSp - 1][col][1] != null && col < colCount) {
                            col++;
                        }
                        // The cell is stored in the last row it spans, where layoutTable looks
                        // back from.
                        slotT[r + rSp - 1][col][0] = cell;
                        slotT[r + rSp - 1][col][1] = new int[]{rSp, cSp};
                        // measureTables is true so nested tables are measured by their column
                        // widths.
                        int[] measure = cell.measureChildren(doc, width, true, true);
                        // Widths are divided by the column span. The same cell is visited again
                        // for each spanned column, because cellIdx is stepped back while spanLeft runs.
                        // Example: a span of 3 with a preferred width of 150 asks at least 50 of
                        // each column.
                        colData[col][0] = Math.max(colData[col][0], measure[0] / cSp);
                        colData[col][1] = Math.max(colData[col][1], measure[1] / cSp);
                        // Kind 1 value: percentage share, divided among the spanned columns.
                        if (widthKind == 1) {
                            colData[col][2] = Math.max(colData[col][2], widthValue / cSp);
                        }
                        // Kind 9 value: fixed width, dropped to 0 when below the column's
                        // preferred width so the column is treated as plain.
                        if (widthKind == 9) {
                            colData[col][3] = Math.max(colData[col][3], widthValue / cSp);
                            if (colData[col][3] < colData[col][0]) {
                                colData[col][3] = 0;
                            }
                        } else if (measure[2] != 0) {
                            // Otherwise a nonzero fixed width reported by measureChildren is used.
                            colData[col][3] = Math.max(colData[col][3], measure[2] / cSp);
                        }
                        col++;
                        if (spanLeft > 0 && --spanLeft > 0) {
                            cellIdx--;
                        }
                    }
                }
                r++;
            }
        }
        // Returned as slots, column data, row nodes and {rowCount, colCount}.
        return new Object[]{slotT, colData, rws, new int[]{rowCount, colCount}};
    }

    // Places the pending runs of one line and returns the y where the next line starts.
    private int flushLine(FormView doc, int y, int x, int width, int lineHeight, int remaining, int firstRun) {
        int above;
        int below;
        try {
            int size;
            // Nothing was queued since firstRun: the line takes no height and y is returned as it
            // is.
            if ((size = doc.layoutRuns.size()) == 0 || firstRun >= size) {
                return y;
            }
            // Key 16 of this node picks horizontal alignment, default 59. When part of the line is
            // left over, 57 moves the line right by all of it and 8 by half. Example: remaining 50
            // of 200 with value 8 moves x by 25.
            int hAlign = 59;
            int attrIndex;
            if ((attrIndex = attrIndexOf(this.data)) != -1) {
                hAlign = doc.attrs.getValue(attrIndex, 16);
            }
            if (remaining > 0 && remaining < width) {
                if (hAlign == 57) {
                    x += remaining;
                } else if (hAlign == 8) {
                    x += remaining >> 1;
                }
            }
            int vAlign = 111;
            // Vertical offset per run, indexed from firstRun; -1 marks a run that must get 0 in
            // the second pass.
            int[] slots = new int[size - firstRun];
            int runIdx = 0;
            byte[] baselineItem = null;
            int baselineHeight = 0;
            int segmentIndex = -1;
            int fontHeight = 0;
            int baselineRequested = 0;
            // First pass, left to right: sets each run's x and finds the line height, the font
            // height and the baseline item.
            for (int j = firstRun; j < size; j++) {
                Object[] entry = (Object[]) doc.layoutRuns.elementAt(j);
                byte[] item = (byte[]) entry[0];
                int[] segment = (int[]) entry[1];
                // A type-32 run's fourth element is its segment index.
                if (item[0] == 32) {
                    segmentIndex = ((Integer) entry[3]).intValue();
                }
                int itemAttr = attrIndexOf(item);
                // fontHeight becomes the tallest font among the runs.
                fontHeight = Math.max(fontHeight, StringUtil.fontHeight(fontOf(doc, itemAttr)));
                int requested = attrAt(12, itemAttr, doc, 0);
                // Among text items aligned with value 111, the one asking for the most height, or
                // else the first one, sets the baseline. Its height replaces the font height when
                // the baseline is computed.
                if (FormView.isText(item[0])) {
                    vAlign = 111;
                    if (itemAttr != -1) {
                        vAlign = doc.attrs.getValue(itemAttr, 60);
                    }
                    if (vAlign == 111) {
                        if (requested > lineHeight) {
                            baselineItem = item;
                            baselineHeight = segment[3];
                            lineHeight = requested;
                            baselineRequested = requested;
                        } else if (baselineItem == null) {
                            baselineItem = item;
                            baselineHeight = segment[3];
                            baselineRequested = requested;
                        } else if (requested <= 0 || requested == baselineRequested) {
                            // A later text item that asks for the same height as the baseline item
                            // is marked -1 so the second pass gives it offset 0, like the baseline
                            // item.
                            slots[runIdx] = -1;
                        }
                    }
                } else if (size == 1 && (item[0] == 12 || segment[3] <= 5)) {
                    // When the queue holds exactly one run and it is type 12 or at most 5 high,
                    // the line takes that run's height and ignores fonts.
                    lineHeight = segment[3];
                    fontHeight = 0;
                } else if (requested > lineHeight) {
                    // Any other run asking for more key-12 height than the line has raises the
                    // line height.
                    lineHeight = requested;
                }
                // x advances past the start span, the run width and the end span; segment[0] is
                // the run's final x.
                int left = x + measureItemSpanStart(item, doc, width);
                segment[0] = left;
                x = left + segment[2] + measureItemSpanEnd(item, doc, width);
                runIdx++;
            }
            above = 0;
            below = 0;
            // above and below collect how far items reach above the line top (0 or negative) and
            // below its bottom (0 or positive).
            if (baselineItem != null) {
                fontHeight = baselineHeight;
            }
            if (lineHeight < fontHeight) {
                lineHeight = fontHeight;
            }
            int half;
            // The spare height is split with the odd pixel on top: a line of 20 with a 16-pixel
            // font gives half 2 and baseline 18.
            int baseline = (half = (lineHeight - fontHeight + 1) / 2) + fontHeight;
            int alignIdx = 0;
            // Second pass: offsets by key 60 for every run except the baseline item and those
            // marked -1.
            for (int j = firstRun; j < size; j++) {
                Object[] entry = (Object[]) doc.layoutRuns.elementAt(j);
                byte[] item = (byte[]) entry[0];
                int[] segment = (int[]) entry[1];
                int itemAttr = attrIndexOf(item);
                int itemHeight = segment[3];
                // Non-text items count their vertical margins; text uses its key-12 height when
                // set.
                if (!FormView.isText(item[0])) {
                    itemHeight = itemHeight + itemMarginTop(item, doc) + itemMarginBottom(item, doc);
                } else {
                    int requested;
                    if ((requested = attrAt(12, itemAttr, doc, 0)) != 0) {
                        itemHeight = requested;
                    }
                }
                if (itemAttr != -1) {
                    vAlign = doc.attrs.getValue(itemAttr, 60);
                }
                if (item != baselineItem && slots[alignIdx] != -1) {
                    switch (vAlign) {
                        case 111:
                            // Value 111: the item's bottom sits on the baseline, so a 30-high item
                            // at baseline 18 gets -12 and above becomes -12.
                            slots[alignIdx] = baseline - itemHeight;
                            if (slots[alignIdx] < above) {
                                above = slots[alignIdx];
                            }
                            break;
                        case 114:
                            // Value 114: the item starts half down; when that passes the line
                            // bottom, below grows by the excess.
                            slots[alignIdx] = half;
                            if (itemHeight + half > below + lineHeight) {
                                below = itemHeight + half - lineHeight;
                            }
                            break;
                        case 116:
                            // Value 116: the item's bottom is placed half above the line bottom; a
                            // negative result raises above.
                            slots[alignIdx] = -(itemHeight + half - lineHeight);
                            if (slots[alignIdx] < above) {
                                above = slots[alignIdx];
                            }
                            break;
                        default:
                            break;
                    }
                    // Current height of the line box, from the highest reach to the lowest.
                    int limit = -above + lineHeight + below;
                    switch (vAlign) {
                        case 58:
                            if (itemHeight > limit) {
                                // Value 58: an item taller than the line box raises above so its
                                // bottom can meet the box bottom.
                                above += lineHeight + below - itemHeight;
                            }
                            break;
                        case 115:
                            // Value 115: above and below grow so a taller item can be centred, and
                            // the offset is the centring one.
                            if (lineHeight - itemHeight < above << 1) {
                                above = (lineHeight - itemHeight + 1) / 2;
                            }
                            if (itemHeight - lineHeight > below << 1) {
                                below = itemHeight - lineHeight + above;
                            }
                            slots[alignIdx] = (lineHeight - itemHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    alignIdx++;
                } else {
                    slots[alignIdx++] = 0;
                }
            }
            // Third pass: 58 aligns to the bottom of the line box including below; values not
            // handled earlier align to the top (above) and extend below when taller. Then each
            // offset gets its own shift.
            int shiftIdx = 0;
            for (int j = firstRun; j < size; j++) {
                Object[] entry = (Object[]) doc.layoutRuns.elementAt(j);
                byte[] item = (byte[]) entry[0];
                int[] segment = (int[]) entry[1];
                int itemAttr = attrIndexOf(item);
                int itemHeight = segment[3];
                int shift;
                int total;
                if (!FormView.isText(item[0])) {
                    shift = itemMarginTop(item, doc);
                    total = itemHeight + shift + itemMarginBottom(item, doc);
                } else {
                    int requested;
                    if ((requested = attrAt(12, itemAttr, doc, 0)) <= 0) {
                        requested = lineHeight;
                    }
                    // Text items are centred inside their requested height, or the line height
                    // when none is set. Other items are pushed down by their top margin.
                    shift = requested - itemHeight >> 1;
                    total = requested;
                }
                if (itemAttr != -1) {
                    vAlign = doc.attrs.getValue(itemAttr, 60);
                }
                switch (vAlign) {
                    case 58:
                        slots[shiftIdx] = lineHeight + below - total;
                        break;
                    default:
                        if (vAlign != 114 && vAlign != 116 && vAlign != 111 && vAlign != 115) {
                            slots[shiftIdx] = above;
                            if (total > -above + lineHeight + below) {
                                below = total + above - lineHeight;
                            }
                        }
                        break;
                }
                slots[shiftIdx++] += shift;
            }
            int placeIdx = 0;
            for (int j = firstRun; j < size; j++) {
                Object[] entry = (Object[]) doc.layoutRuns.elementAt(j);
                byte[] item = (byte[]) entry[0];
                int[] segment = (int[]) entry[1];
                int slot = ((Integer) entry[2]).intValue();
                if (item[0] == 32) {
                    segmentIndex = ((Integer) entry[3]).intValue();
                }
                // Offsets are taken relative to above, so the highest item starts at y; results
                // under 0 are clamped to y.
                segment[1] = y + Math.max(0, slots[placeIdx] - above);
                if (item[0] == 32) {
                    int cX = segment[0];
                    int cY = segment[1];
                    // A type-32 run writes its x and y into the item's per-line lists at its
                    // segment index, only while the slot's record is still type 32 and the index
                    // is in range; other runs go through setPosition.
                    if (((byte[]) this.children[slot])[0] == 32) {
                        short[] xRefs = (short[]) doc.shortLists.elementAt(this.xs[slot]);
                        if (segmentIndex < xRefs.length) {
                            xRefs[segmentIndex] = (short) cX;
                            ((int[]) doc.intLists.elementAt(this.ys[slot]))[segmentIndex] = cY;
                        }
                    }
                } else {
                    setPosition(slot, segment[0], segment[1]);
                }
                placeIdx++;
            }
            // Placed runs are removed from the end back to firstRun, leaving runs queued by
            // enclosing nodes.
            for (int t = size - 1; t >= firstRun; t--) {
                doc.layoutRuns.removeElementAt(t);
            }
            // The node's recorded height grows to at least this line's top.
            if (parentHeight(this, doc) < y) {
                setRowExtent(doc, resolveColumn(this, doc), y);
            }
        } catch (Exception e) {
            // Any exception gives 0 as the next y.
            return 0;
        }
        // Next line: the line height plus what hangs below and what rose above (above is 0 or
        // negative). Example: height 20, below 3, above -4 gives y + 27.
        return y + below + lineHeight - above;
    }

    /**
     * For a type-32 record, returns true when both its x and y list references are valid indexes;
     * for other records, true while x is 4095 or y is 1048575, the constructor's unplaced values.
     */
    private boolean isSlotUnplaced(FormView doc, int slot) {
        if (FormView.tokenAt(this, slot)[0] == 32) {
            short xRef;
            if ((xRef = this.xs[slot]) >= 0 && xRef < doc.shortLists.size()) {
                int yRef;
                if ((yRef = this.ys[slot]) >= 0 && yRef < doc.intLists.size()) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (this.xs[slot] != 4095 && this.ys[slot] != 1048575) {
            return false;
        }
        return true;
    }

    /**
     * The same unplaced test on this node's own slot in its parent; at the root parentX and
     * parentY give 0, so the result is false.
     */
    public final boolean isUnsized() {
        if (parentX(this) != 4095 && parentY(this) != 1048575) {
            return false;
        }
        return true;
    }

    /**
     * Writes this node's whole box into its parent's slot; at the root only the size is kept, in
     * doc.pendingX (narrowed to short) and doc.pendingY, and x and y are dropped.
     */
    public final void setBoundsInParent(FormView doc, int x, int y, int width, int height) {
        if (this.parent != null) {
            this.parent.setCell(this.parent.indexOfChild(this), x, y, width, height);
            return;
        }
        doc.pendingX = (short) width;
        doc.pendingY = height;
    }

    /**
     * At the root there is nowhere to store a position, so this does nothing.
     */
    public final void setRowOffset(int x, int y) {
        if (this.parent != null) {
            this.parent.setPosition(this.parent.indexOfChild(this), x, y);
        }
    }

    /**
     * The way a node records its size: in the parent's slot, or at the root in doc.pendingX and
     * doc.pendingY, which resolveColumn and parentHeight read back.
     */
    public final void setRowExtent(FormView doc, int width, int height) {
        if (this.parent != null) {
            this.parent.setSpan(this.parent.indexOfChild(this), width, height);
            return;
        }
        doc.pendingX = (short) width;
        doc.pendingY = height;
    }

    /**
     * x and width are narrowed to short, so values outside the short range wrap; a type-32 slot
     * stores list indexes here instead of coordinates.
     */
    public final void setCell(int slot, int x, int y, int width, int height) {
        this.xs[slot] = (short) x;
        this.ys[slot] = y;
        this.widths[slot] = (short) width;
        this.heights[slot] = height;
    }

    public final void setPosition(int slot, int x, int y) {
        this.xs[slot] = (short) x;
        this.ys[slot] = y;
    }

    public final void setSpan(int slot, int width, int height) {
        this.widths[slot] = (short) width;
        this.heights[slot] = height;
    }

    private int getX(int slot) {
        return this.xs[slot];
    }

    /**
     * Per-line x list of a type-32 slot; null when the slot value is not an index into
     * doc.shortLists, such as a negative value.
     */
    public final short[] getXRefs(int slot, FormView doc) {
        short ref;
        if ((ref = this.xs[slot]) >= 0 && ref < doc.shortLists.size()) {
            return (short[]) doc.shortLists.elementAt(ref);
        }
        return null;
    }

    /**
     * This node's x in its parent's slot; 0 at the root.
     */
    public static int parentX(LayoutNode node) {
        if (node.parent == null) {
            return 0;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.xs[index];
    }

    /**
     * Slot x, passed through doc.scaleSize when the view is scaled.
     */
    private int getXWithScale(FormView doc, int slot) {
        short x = this.xs[slot];
        if (doc.isScaled()) {
            return doc.scaleSize(x);
        }
        return x;
    }

    private int getY(int slot) {
        return this.ys[slot];
    }

    public final int[] getYRefs(int slot, FormView doc) {
        int ref;
        if ((ref = this.ys[slot]) >= 0 && ref < doc.intLists.size()) {
            return (int[]) doc.intLists.elementAt(ref);
        }
        return null;
    }

    public static int parentY(LayoutNode node) {
        if (node.parent == null) {
            return 0;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.ys[index];
    }

    /**
     * Absolute origin of node: parentX (and parentY below) summed up the parent chain, so a
     * child slot's absolute position is node.xs[i] + originX(node). The root gives 0.
     */
    public static int originX(LayoutNode node) {
        int x = 0;
        for (LayoutNode n = node; n != null && n.parent != null; n = n.parent) {
            x += parentX(n);
        }
        return x;
    }

    public static int originY(LayoutNode node) {
        int y = 0;
        for (LayoutNode n = node; n != null && n.parent != null; n = n.parent) {
            y += parentY(n);
        }
        return y;
    }

    private int getYWithScale(FormView doc, int slot) {
        int y = this.ys[slot];
        if (doc.isScaled()) {
            return doc.scaleSize(y);
        }
        return y;
    }

    /**
     * A type-32 slot holds list indexes, so the node's own width in its parent is returned instead
     * of a per-line width.
     */
    public static int resolveWidth(FormView doc, LayoutNode node, int slot) {
        if (FormView.tokenAt(node, slot)[0] == 32) {
            return resolveColumn(node, doc);
        }
        return node.widths[slot];
    }

    public final int getWidth(int slot) {
        return this.widths[slot];
    }

    public final short[] getWidthRefs(int slot, FormView doc) {
        short ref;
        if ((ref = this.widths[slot]) >= 0 && ref < doc.shortLists.size()) {
            return (short[]) doc.shortLists.elementAt(ref);
        }
        return null;
    }

    /**
     * This node's width as stored in its parent, or doc.pendingX at the root.
     */
    public static int resolveColumn(LayoutNode node, FormView doc) {
        if (node.parent == null) {
            return doc.pendingX;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.widths[index];
    }

    /**
     * Scaled widths are kept at least 1 so small items keep a visible size.
     */
    public final int measureItem(FormView doc, int slot) {
        int value = resolveWidth(doc, this, slot);
        if (doc.isScaled()) {
            return Math.max(1, doc.scaleSize(value));
        }
        return value;
    }

    /**
     * A type-32 slot's height is the sum of its line heights: three lines of 20 give 60. Other
     * slots return the stored height, which may still be the unplaced 1048575.
     */
    public static int resolveHeight(FormView doc, LayoutNode node, int slot) {
        if (FormView.tokenAt(node, slot)[0] == 32) {
            int[] refs = node.getHeightRefs(slot, doc);
            int total = 0;
            for (int k = 0; k < refs.length; k++) {
                total += refs[k];
            }
            return total;
        }
        return node.heights[slot];
    }

    private int getHeight(int slot) {
        return this.heights[slot];
    }

    public final int[] getHeightRefs(int slot, FormView doc) {
        int ref;
        if ((ref = this.heights[slot]) >= 0 && ref < doc.intLists.size()) {
            return (int[]) doc.intLists.elementAt(ref);
        }
        return null;
    }

    /**
     * This node's height as stored in its parent, or doc.pendingY at the root.
     */
    public static int parentHeight(LayoutNode node, FormView doc) {
        if (node.parent == null) {
            return doc.pendingY;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.heights[index];
    }

    public final int measureItemHeight(FormView doc, int slot) {
        int value = resolveHeight(doc, this, slot);
        if (doc.isScaled()) {
            return Math.max(1, doc.scaleSize(value));
        }
        return value;
    }

    /**
     * A text item with no start span and no start padding still gets 1, so adjacent text items
     * never touch.
     */
    private static int measureItemSpanStart(byte[] item, FormView doc, int width) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            int value = attrAt(25, attrIndex, doc, width);
            if (FormView.isText(item[0]) && value == 0 && itemPaddingLeft(item, doc, width) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * Mirror of measureItemSpanStart using key 23 and the right padding.
     */
    private static int measureItemSpanEnd(byte[] item, FormView doc, int width) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            int value = attrAt(23, attrIndex, doc, width);
            if (FormView.isText(item[0]) && value == 0 && itemPaddingRight(item, doc, width) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * Key 22 in pixels, 0 without attributes.
     */
    private static int itemMarginTop(byte[] item, FormView doc) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            return attrAt(22, attrIndex, doc, 0);
        }
        return 0;
    }

    /**
     * Key 24 in pixels, 0 without attributes.
     */
    private static int itemMarginBottom(byte[] item, FormView doc) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            return attrAt(24, attrIndex, doc, 0);
        }
        return 0;
    }

    /**
     * Key 41 plus key 33 only when key 37 is nonzero; percentages are taken of width.
     */
    private static int itemPaddingLeft(byte[] item, FormView doc, int width) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            return attrAt(41, attrIndex, doc, width) + (doc.attrs.getValue(attrIndex, 37) == 0 ? 0 : attrAt(33, attrIndex, doc, width));
        }
        return 0;
    }

    /**
     * Key 39 plus key 31 only when key 35 is nonzero; percentages are taken of width.
     */
    private static int itemPaddingRight(byte[] item, FormView doc, int width) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            return attrAt(39, attrIndex, doc, width) + (doc.attrs.getValue(attrIndex, 35) == 0 ? 0 : attrAt(31, attrIndex, doc, width));
        }
        return 0;
    }

    /**
     * Key 38 plus key 30 only when key 34 is nonzero; percentages resolve against 0.
     */
    private static int itemPaddingTop(byte[] item, FormView doc) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            return attrAt(38, attrIndex, doc, 0) + (doc.attrs.getValue(attrIndex, 34) == 0 ? 0 : attrAt(30, attrIndex, doc, 0));
        }
        return 0;
    }

    /**
     * Bottom padding plus the bottom border thickness (key 32), but only when the bottom border
     * style (key 36) is nonzero, as itemPaddingTop treats the top.
     */
    private static int itemPaddingBottom(byte[] item, FormView doc) {
        int attrIndex;
        if ((attrIndex = attrIndexOf(item)) != -1) {
            return attrAt(40, attrIndex, doc, 0) + (doc.attrs.getValue(attrIndex, 36) == 0 ? 0 : attrAt(32, attrIndex, doc, 0));
        }
        return 0;
    }

    /**
     * Kind 16 values are resolved through LayoutUtil.keywordValue. Other values come from
     * getPixels (percentages of base) and are clamped to 0 or more. Without attributes, the
     * result is 0.
     */
    public static int attrAt(int key, int attrIndex, FormView doc, int base) {
        if (attrIndex != -1) {
            if (doc.attrs.getKind(attrIndex, key) == 16) {
                return LayoutUtil.keywordValue(doc.attrs.getValue(attrIndex, key));
            }
            return Math.max(0, doc.attrs.getPixels(attrIndex, key, base));
        }
        return 0;
    }

    /**
     * Key 5 of the record's attributes; without one, nested nodes get 38, the kind layoutItem
     * stacks vertically, and plain records get 37, a kind measureChildren adds to the running
     * line.
     */
    private static int attrKindOf(Object child, FormView doc) {
        int kind = -1;
        boolean isNode;
        int attrIndex;
        if ((attrIndex = attrIndexOf((isNode = child instanceof LayoutNode) ? ((LayoutNode) child).data : (byte[]) child)) != -1) {
            kind = doc.attrs.getValue(attrIndex, 5);
        }
        if (kind == -1) {
            kind = isNode ? 38 : 37;
        }
        return kind;
    }

    /**
     * Raw value of key, 0 without attributes.
     */
    private static int attrValueOf(int attrIndex, FormView doc, int key) {
        if (attrIndex != -1) {
            return doc.attrs.getValue(attrIndex, key);
        }
        return 0;
    }

    private static int backgroundOf(int attrIndex, FormView doc) {
        if (attrIndex != -1) {
            return doc.attrs.getValue(attrIndex, 0);
        }
        return 0;
    }

    /**
     * Font of a record, 0 when either argument is null.
     */
    public static int itemFont(byte[] item, FormView doc) {
        if (item != null && doc != null) {
            return fontOf(doc, attrIndexOf(item));
        }
        return 0;
    }

    /**
     * -1, or no attributes, falls back to doc.font.
     */
    public static int fontOf(FormView doc, int attrIndex) {
        int font;
        if ((font = attrIndex == -1 ? doc.font : doc.attrs.getValue(attrIndex, 7)) == -1) {
            return doc.font;
        }
        return font;
    }

    /**
     * Field 0 of textArgs is a string index resolved through doc.stringAt.
     */
    public static String textOf(byte[] item, FormView doc) {
        return doc.stringAt((short) findFieldOffset(item, FormView.textArgs, 0));
    }

    public static int textLength(byte[] item, FormView doc) {
        return doc.stringAt((short) findFieldOffset(item, FormView.textArgs, 0)).length();
    }

    public static final String readFieldString(byte[] bytes, byte[] fieldTypes, int field) {
        StringBuffer buffer = new StringBuffer();
        appendFieldString(bytes, fieldTypes, field, buffer);
        return buffer.toString();
    }

    public static final void appendFieldString(byte[] bytes, byte[] fieldTypes, int field, StringBuffer buffer) {
        int offset = findFieldOffset(bytes, fieldTypes, field);
        // A type-5 field begins with a 2-byte length read by StringUtil.readLength; the bytes
        // follow at offset + 2.
        StringUtil.decodeInto(bytes, offset + 2, StringUtil.readLength(bytes, offset), buffer);
    }

    // Stores the line segments of a wrapped text item; returns true when it spans several lines.
    private boolean splitRuns(FormView doc, int slot, byte[] item) {
        int size;
        // One line: a record earlier turned into type 32 is set back to type 0 and its list
        // entries are replaced by null rather than removed, so indexes held by other slots stay
        // valid; then the slot gets the single fragment's size.
        if ((size = doc.lineSegments.size()) == 1) {
            if (item[0] == 32) {
                item[0] = 0;
                int endsRef = findFieldOffset(item, FormView.textArgs, 1);
                doc.shortLists.setElementAt(null, this.xs[slot]);
                doc.intLists.setElementAt(null, this.ys[slot]);
                doc.shortLists.setElementAt(null, this.widths[slot]);
                doc.intLists.setElementAt(null, this.heights[slot]);
                doc.segmentEnds.setElementAt(null, endsRef);
            }
            int[] bounds = (int[]) ((Object[]) doc.lineSegments.elementAt(0))[0];
            setSpan(slot, bounds[2], bounds[3]);
        } else {
            // Several lines: the fragments' boxes and end offsets are copied into five parallel
            // arrays.
            short[] runXs = new short[size];
            int[] runYs = new int[size];
            short[] runWidths = new short[size];
            int[] runHeights = new int[size];
            short[] runEnds = new short[size];
            for (int k = 0; k < size; k++) {
                Object[] segment = (Object[]) doc.lineSegments.elementAt(k);
                int[] bounds = (int[]) segment[0];
                Integer end = (Integer) segment[1];
                runXs[k] = (short) bounds[0];
                runYs[k] = bounds[1];
                runWidths[k] = (short) bounds[2];
                runHeights[k] = bounds[3];
                runEnds[k] = end.shortValue();
            }
            // First time over several lines: the record becomes type 32, four lists are appended,
            // the slot arrays now hold their indexes (x and width at base and base + 1 in
            // shortLists, y and height likewise in intLists), and the end-offset list index goes
            // into text field 1. A record already type 32 has its lists overwritten in place.
            if (item[0] == 0) {
                item[0] = 32;
                int shortBase = doc.shortLists.size();
                int intBase = doc.intLists.size();
                doc.shortLists.addElement(runXs);
                doc.intLists.addElement(runYs);
                doc.shortLists.addElement(runWidths);
                doc.intLists.addElement(runHeights);
                setCell(slot, shortBase, intBase, shortBase + 1, intBase + 1);
                int endsRef = doc.segmentEnds.size();
                doc.segmentEnds.addElement(runEnds);
                writeField(item, FormView.textArgs, 1, endsRef);
            } else {
                doc.shortLists.setElementAt(runXs, this.xs[slot]);
                doc.intLists.setElementAt(runYs, this.ys[slot]);
                doc.shortLists.setElementAt(runWidths, this.widths[slot]);
                doc.intLists.setElementAt(runHeights, this.heights[slot]);
                int endsRef = findFieldOffset(item, FormView.textArgs, 1);
                doc.segmentEnds.setElementAt(runEnds, endsRef);
            }
        }
        if (size > 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns field number field of a record. The short at offset 1 gives the header length, so
     * fields start after the type byte, that short and the header. Types: 1 a signed byte, 2 a
     * short, 4 an int, 5 a length-prefixed block whose offset, not content, is returned. Example:
     * types {2, 5, 1} with a 4-byte header put field 0 at 7, field 1 at 9, and with a length of 3
     * field 2 at 14. Unknown codes take no bytes; -1 when field is past the list.
     */
    public static int findFieldOffset(byte[] bytes, byte[] fieldTypes, int field) {
        int offset = FormView.readShort(bytes, 1) + 1 + 2;
        for (int k = 0; k < fieldTypes.length; k++) {
            switch (fieldTypes[k]) {
                case 1:
                    if (k == field) {
                        return bytes[offset];
                    }
                    offset++;
                    break;
                case 2:
                    if (k == field) {
                        return (short) FormView.readShort(bytes, offset);
                    }
                    offset += 2;
                    break;
                case 4:
                    if (k == field) {
                        return FormView.readInt(bytes, offset);
                    }
                    offset += 4;
                    break;
                case 5:
                    if (k == field) {
                        return offset;
                    }
                    offset += 2 + FormView.readShort(bytes, offset);
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Counterpart of findFieldOffset: writes value as a byte, short or int into field number
     * field. Type-5 fields are only skipped, never written, and a field past the list leaves the
     * record unchanged.
     */
    public static void writeField(byte[] bytes, byte[] fieldTypes, int field, int value) {
        int offset = FormView.readShort(bytes, 1) + 1 + 2;
        for (int k = 0; k < fieldTypes.length; k++) {
            switch (fieldTypes[k]) {
                case 1:
                    if (k == field) {
                        bytes[offset] = (byte) value;
                        return;
                    }
                    offset++;
                    break;
                case 2:
                    if (k == field) {
                        FormView.putShort(bytes, offset, (short) value);
                        return;
                    }
                    offset += 2;
                    break;
                case 4:
                    if (k == field) {
                        FormView.writeInt(bytes, offset, value);
                        return;
                    }
                    offset += 4;
                    break;
                case 5:
                    offset += StringUtil.readLength(bytes, offset) + 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scans the header from offset 3 to its end; each entry is a key byte whose FormView.attrTypes
     * code gives its payload: 1 a signed byte, 2 a short, 3 an unsigned 24-bit big-endian value, 4
     * an int, 5 a length-prefixed block whose offset is returned. The scan stops at the first
     * entry with the key; -1 when there is none. Example for code 3: bytes 1, 2, 3 give 65536 +
     * 512 + 3 = 66051.
     */
    public static int headerValue(byte[] bytes, int key) {
        int end = FormView.readShort(bytes, 1) + 1 + 2;
        int value = -1;
        int pos = 3;
        while (pos < end) {
            byte type;
            switch (FormView.attrTypes[type = bytes[pos]]) {
                case 1:
                    if (bytes[pos] == key) {
                        value = bytes[pos + 1];
                    }
                    pos += 2;
                    break;
                case 2:
                    if (bytes[pos] == key) {
                        value = FormView.readShort(bytes, pos + 1);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (bytes[pos] == key) {
                        value = ((bytes[pos + 1] & 0xff) << 16) + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
                    }
                    pos += 4;
                    break;
                case 4:
                    if (bytes[pos] == key) {
                        value = FormView.readInt(bytes, pos + 1);
                    }
                    pos += 5;
                    break;
                case 5:
                    if (bytes[pos] == key) {
                        value = pos + 1;
                    }
                    pos += FormView.readShort(bytes, pos + 1) + 3;
                    break;
                default:
                    break;
            }
            if (type == key) {
                break;
            }
        }
        return value;
    }

    /**
     * Key 0 of the header is the attribute-set index used with doc.attrs; null and records of 3
     * bytes or fewer give -1.
     */
    public static int attrIndexOf(byte[] bytes) {
        if (bytes != null && bytes.length > 3) {
            return headerValue(bytes, 0);
        }
        return -1;
    }

    /**
     * Leaf measurement returned as preferred, minimum, 0. Text measures its whole string for the
     * preferred width and caps it at StringUtil.minWidth for the minimum, adding padding and
     * spans; other records longer than 3 bytes use their current slot width for both; shorter
     * records count only their spans.
     */
    private int[] measureNode(byte[] data, int nodeIndex, FormView doc, int availW, boolean renew) {
        int spans;
        int preferred = spans = measureItemSpanStart(data, doc, availW) + measureItemSpanEnd(data, doc, availW);
        int minimum = spans;
        // With renew, the slot is sized first so the width read below is current.
        if (renew) {
            applyItemSize(data, nodeIndex, availW, doc);
        }
        if (FormView.isText(data[0])) {
            int extra = itemPaddingLeft(data, doc, availW) + itemPaddingRight(data, doc, availW)
                    + measureItemSpanStart(data, doc, availW) + measureItemSpanEnd(data, doc, availW);
            int font = itemFont(data, doc);
            int textWidth = StringUtil.stringWidth(font, textOf(data, doc));
            preferred = spans + textWidth + extra;
            // A text item's minimum width counts its text only up to StringUtil.minWidth of its
            // font.
            minimum = spans + Math.min(textWidth, StringUtil.minWidth(font)) + extra;
        } else if (data.length > 3) {
            preferred = spans + this.widths[nodeIndex];
            minimum = spans + this.widths[nodeIndex];
        }
        return new int[]{preferred, minimum, 0};
    }

    // Returns the preferred width, the minimum width and the fixed width of this node.
    private int[] measureChildren(FormView doc, int width, boolean applySize, boolean measureTables) {
        int blockWidth = 0;
        int fixedWidth = 0;
        int spans = measureItemSpanStart(this.data, doc, width) + measureItemSpanEnd(this.data, doc, width);
        int paddings = itemPaddingLeft(this.data, doc, width) + itemPaddingRight(this.data, doc, width);
        int inlineWidth = 0;
        int minWidth = 0;
        // Width offered to each child: this node's width minus its padding and spans.
        int allowance = width - paddings - spans;
        // Inline kinds (37, 41, 50) add their preferred widths to the running line until a block
        // child or a type-2 break ends it; the widest line or block becomes the preferred width,
        // and the largest child minimum the minimum. fixedWidth keeps only the last measured
        // child's value. Example: inline 40 and 30, then a block of 50, gives 70.
        for (int j = 0; j < this.childCount; j++) {
            byte[] item = FormView.tokenAt(this, j);
            boolean isLayout = this.children[j] instanceof LayoutNode;
            if (FormView.isRenderable(item[0])) {
                int[] measure;
                if (isLayout) {
                    if (item[0] == 25 && isFlagSet(item)) {
                        continue;
                    }
                    measure = ((LayoutNode) this.children[j]).measureChildren(doc, allowance, applySize, measureTables);
                } else {
                    measure = measureNode((byte[]) this.children[j], j, doc, allowance, applySize);
                }
                fixedWidth = measure[2];
                int kind;
                int nextInline;
                if ((kind = attrKindOf(this.children[j], doc)) != 37 && kind != 41 && kind != 50) {
                    // A nested table being measured counts as the sum of its column preferred
                    // widths plus its own padding and spans and this node's padding and spans.
                    if (item[0] == 19 && measureTables) {
                        LayoutNode table = (LayoutNode) this.children[j];
                        int[][] grid = (int[][]) table.measureGrid(doc, allowance)[1];
                        int sum = 0;
                        for (int k = 0; k < grid.length; k++) {
                            sum += grid[k][0];
                        }
                        fixedWidth = sum + itemPaddingLeft(table.data, doc, allowance) + itemPaddingRight(table.data, doc, allowance)
                                + measureItemSpanStart(table.data, doc, allowance) + measureItemSpanEnd(table.data, doc, allowance)
                                + spans + paddings;
                    }
                    blockWidth = Math.max(blockWidth, Math.max(inlineWidth, measure[0]));
                    nextInline = 0;
                } else if (item[0] != 2) {
                    nextInline = inlineWidth + measure[0];
                } else {
                    blockWidth = Math.max(blockWidth, inlineWidth);
                    nextInline = 0;
                }
                inlineWidth = nextInline;
                minWidth = Math.max(minWidth, measure[1]);
            }
        }
        int max = Math.max(blockWidth, inlineWidth);
        // This node's spans and padding are added to both widths.
        return new int[]{max + spans + paddings, minWidth + spans + paddings, fixedWidth};
    }

    /**
     * Draws this node and its children where they meet the clip, in the parent's coordinate space.
     * The node's box comes from its parent's slot (or doc.pendingX and doc.pendingY at the root),
     * the graphics are translated to its origin, and each child record is drawn by type while
     * nested nodes recurse with the clip moved into local coordinates. Link start and end records
     * (types 14 and 15) change doc.pseudoMode, which paintRun reads for the text after them.
     */
    public final void paintNode(Graphics2 g, FormView doc, int clipX, int clipY, int clipW, int clipH, int paintFlags) {
        try {
            int[] dims = new int[4];
            dims[0] = parentX(this);
            dims[1] = parentY(this);
            dims[2] = resolveColumn(this, doc);
            dims[3] = parentHeight(this, doc);
            int contextX = dims[0];
            int contextY = dims[1];
            // Unplaced or zero-sized nodes draw nothing, children included; the root's parentX and
            // parentY are 0, so only its size is checked.
            if (dims[0] == 4095 || dims[1] == 1048575 || dims[2] == 0 || dims[3] == 0) {
                return;
            }
            if (this.data[0] == 25 && isFlagSet(this.data)) {
                return;
            }
            if (StringUtil.intersects(dims[0], dims[1], dims[2], dims[3], clipX, clipY, clipW, clipH)) {
                // Type 51 draws a frame through BrowserTab.drawFrame; other nodes get background,
                // background image and borders.
                if (this.data[0] == 51) {
                    BrowserTab.drawFrame(g, dims);
                } else {
                    paintBorder(g, this.data, dims, doc, paintFlags);
                }
                // In a scaled view the root is registered with doc and drawn from 0,0, and other
                // nodes are moved to their scaled position relative to the scroll offset.
                if (doc.isScaled()) {
                    if (this.parent == null) {
                        doc.registerNode(this);
                        contextX = 0;
                        contextY = 0;
                    } else {
                        int[] savedOffset = FormView.childBoundsOf(this.parent, this);
                        contextX = doc.scrollX + doc.scaleOffset(savedOffset[0] - doc.scrollX);
                        contextY = doc.scrollY + doc.scaleSize(savedOffset[1] - doc.scrollY);
                    }
                }
                g.translate(contextX, contextY);
                // The clip is moved by the unscaled box, matching the unscaled slot coordinates
                // the children are tested against.
                int localClipX = clipX - dims[0];
                int localClipY = clipY - dims[1];
                for (int i = 0; i < this.childCount; i++) {
                    if (this.children[i] instanceof byte[]) {
                        byte[] item = (byte[]) this.children[i];
                        // Type 14: field 3 of linkArgs, unless -1, sets the mode; it is then
                        // shifted left one bit and flag 1 added, so paintRun sees a link (flag 1)
                        // and reads the state from the bits above. Type 15 clears it.
                        if (item[0] == 14) {
                            byte mode;
                            if ((mode = (byte) findFieldOffset(item, FormView.linkArgs, 3)) != -1) {
                                doc.pseudoMode = mode;
                            }
                            doc.pseudoMode = (byte) StringUtil.addFlag(doc.pseudoMode <<= 1, 1);
                        } else if (item[0] == 15) {
                            doc.pseudoMode = 0;
                        }
                        int[] cBounds = null;
                        // A type-32 record has no single box, since its slot holds list indexes,
                        // so it is not clip-tested here and paintRun tests each line; cBounds
                        // stays null, which paintBorder accepts because it returns for type 32
                        // before reading bounds.
                        if (item[0] != 32) {
                            cBounds = new int[4];
                            cBounds[0] = getX(i);
                            cBounds[1] = getY(i);
                            cBounds[2] = getWidth(i);
                            cBounds[3] = getHeight(i);
                            if (!StringUtil.intersects(cBounds[0], cBounds[1], cBounds[2], cBounds[3], localClipX, localClipY, clipW, clipH)) {
                                continue;
                            }
                        }
                        if (FormView.isPaintable(item[0])) {
                            // Outside visual mode each item gets its own background and borders
                            // first.
                            if (!doc.isVisualMode()) {
                                paintBorder(g, item, cBounds, doc, paintFlags);
                            }
                            switch (item[0]) {
                                case 0:
                                case 32:
                                    paintRun(g, item, i, doc, localClipX, localClipY, clipW, clipH, paintFlags);
                                    break;
                                case 3:
                                    paintImage(g, item, i, doc, paintFlags);
                                    break;
                                case 4: {
                                    // Icon 18 when the record's text starts with '1', else 17;
                                    // drawn only in an unscaled view.
                                    Image image = Strings.getImage(PageFactory.readBytesChars(doc.docBytes, item)[0] == '1' ? 18 : 17);
                                    int x = getXWithScale(doc, i);
                                    int y = getYWithScale(doc, i);
                                    if (!doc.isScaled()) {
                                        g.drawThemedImage(image, BrowserScreen.getInstance().getTheme(), x, y, 0);
                                    }
                                    break;
                                }
                                case 5:
                                    paintRadio(g, item, i, doc);
                                    break;
                                case 6:
                                    paintFileField(g, item, i, doc);
                                    break;
                                case 7: {
                                    g.save();
                                    int x = getXWithScale(doc, i);
                                    int y = getYWithScale(doc, i);
                                    int w = measureItem(doc, i);
                                    int h = measureItemHeight(doc, i);
                                    int inputAttr = attrIndexOf(item);
                                    g.pushClip();
                                    g.clipRect(x, y, w, h);
                                    boolean scaled = doc.isScaled();
                                    int font = fontOf(doc, inputAttr);
                                    // Field 1 picks the text mode (1 single line with an ellipsis,
                                    // 2 wrapped) and field 2 the input type; type 3 shows
                                    // asterisks instead of the value. An empty value shows field 3
                                    // as a hint in colour 367.
                                    int lineMode = findFieldOffset(item, FormView.inputArgs, 1);
                                    int inputType = findFieldOffset(item, FormView.inputArgs, 2);
                                    char[] text = PageFactory.readBytesChars(doc.docBytes, item);
                                    boolean showsHint = false;
                                    if (text == null || text.length <= 0) {
                                        text = StringUtil.readString(item, findFieldOffset(item, FormView.inputArgs, 3)).toCharArray();
                                        showsHint = true;
                                    }
                                    g.setColor(Resources.colors[147]);
                                    g.fillRect(x + 1, y + 1, w - 2, h - 2);
                                    if (!scaled && text != null && text.length > 0) {
                                        g.setColor(Resources.colors[showsHint ? 367 : 146]);
                                        g.setFont(font);
                                        int textX = x + 5;
                                        int textW = w - 10;
                                        if (inputType == 3 && !showsHint) {
                                            g.drawString("*********", textX, y, textW, h, 1, 2);
                                        } else if (lineMode == 1) {
                                            g.drawStringEllipsis(new String(text), textX, y, textW, h, 1, 2, "...", true, 0);
                                        } else if (lineMode == 2) {
                                            g.drawWrapped(text, textX, y + 2, textW, h);
                                        }
                                    }
                                    g.popClip();
                                    g.setColor(Resources.colors[148]);
                                    g.drawBorder(x, y, w, h);
                                    g.restore();
                                    break;
                                }
                                // Drop-down box: a 20-pixel button at the right edge with an arrow
                                // drawn around its centre; in a scaled view every coordinate goes
                                // through scaleSize and the arrow and text are left out.
                                case 9: {
                                    g.save();
                                    g.setColor(0);
                                    boolean scale = doc.isScaled();
                                    int selectAttrIndex = attrIndexOf(item);
                                    int ix = cBounds[0];
                                    int iy = cBounds[1];
                                    int itemW = cBounds[2];
                                    int itemH = cBounds[3];
                                    int[] p = Resources.colors;
                                    int textInset = 5;
                                    int right = ix + itemW;
                                    int bottom = iy + itemH;
                                    int bx;
                                    int clipBoxX = (bx = right - 20) + 1;
                                    int clipBoxY = iy + 1;
                                    int boxSize = 18;
                                    int clipBoxH = itemH - 2;
                                    int frameW = 17;
                                    int frameH = itemH - 3;
                                    int arrowX = bx + (right - bx >> 1);
                                    int arrowY = iy + (bottom - iy >> 1);
                                    arrowX--;
                                    arrowY += 3;
                                    if (scale) {
                                        ix = doc.scaleSize(ix);
                                        iy = doc.scaleSize(iy);
                                        itemW = doc.scaleSize(itemW);
                                        itemH = doc.scaleSize(itemH);
                                        bx = doc.scaleSize(bx);
                                        textInset = doc.scaleSize(5);
                                        clipBoxX = doc.scaleSize(clipBoxX);
                                        clipBoxY = doc.scaleSize(clipBoxY);
                                        boxSize = doc.scaleSize(18);
                                        clipBoxH = doc.scaleSize(clipBoxH);
                                        frameW = doc.scaleSize(17);
                                        frameH = doc.scaleSize(frameH);
                                        arrowX = doc.scaleSize(arrowX);
                                        arrowY = doc.scaleSize(arrowY);
                                    }
                                    g.setColor(p[226]);
                                    g.fillRect(ix + 1, iy + 1, itemW - 2, itemH - 2);
                                    g.setColor(p[227]);
                                    g.drawBorder(ix, iy, itemW, itemH);
                                    g.drawLine(bx, iy, bx, iy + itemH - 1);
                                    g.fillGradient(p, clipBoxX, clipBoxY, boxSize, clipBoxH, 228, 4);
                                    g.setColor(p[232]);
                                    g.drawRect(clipBoxX, clipBoxY, frameW, frameH);
                                    if (!scale) {
                                        // drop-down arrow
                                        g.setColor(p[235]);
                                        g.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                                        g.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
                                        g.setColor(p[233]);
                                        g.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                                        g.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
                                        g.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                                        g.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                                        g.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                                        g.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
                                    }
                                    // The chosen options' text, drawn with an ellipsis in the
                                    // space left of the button.
                                    Vector options = doc.pageFactory.collectItems(item);
                                    String chosenText = PageFactory.joinText(doc.docBytes, options, item);
                                    if (!scale && chosenText != null && chosenText.length() > 0) {
                                        int font = fontOf(doc, selectAttrIndex);
                                        g.setColor(p[234]);
                                        g.setFont(font);
                                        g.drawStringEllipsis(chosenText, ix + textInset, iy, bx - ix - (textInset << 1), itemH, 1, 2, "...", true, 0);
                                    }
                                    g.restore();
                                    break;
                                }
                                case 12:
                                    paintSeparator(g, item, cBounds, doc);
                                    break;
                                case 13:
                                    paintButton(g, item, i, doc, paintFlags);
                                    break;
                                case 17:
                                    paintImage(g, item, i, doc, paintFlags);
                                    break;
                                case 22:
                                    paintBackground(g, item, i, doc);
                                    break;
                                case 24:
                                    paintSectionHeader(g, item, i, cBounds, doc);
                                    break;
                                case 28:
                                    paintEmptyIcon(g, cBounds);
                                    break;
                                case 31:
                                    paintCursorMark(g, cBounds);
                                    break;
                                // Any other paintable type is drawn by BrowserTab.paintRecord.
                                default:
                                    BrowserTab.paintRecord(g, item, cBounds, doc);
                                    break;
                            }
                        }
                    } else {
                        ((LayoutNode) this.children[i]).paintNode(g, doc, localClipX, localClipY, clipW, clipH, paintFlags);
                    }
                }
                g.translate(-contextX, -contextY);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a file field: a value area on the left and a box on the right sized to string 79 plus
     * 4, holding that label or icon 19. Any exception ends drawing early, and the finally block
     * restores the graphics state either way.
     */
    private void paintFileField(Graphics2 g, byte[] data, int slot, FormView doc) {
        int x = getXWithScale(doc, slot);
        int y = getYWithScale(doc, slot);
        int w = measureItem(doc, slot);
        int h = measureItemHeight(doc, slot);
        byte font = doc.font;
        String altText = new String(PageFactory.readBytesChars(doc.docBytes, data));
        boolean scaled = doc.isScaled();
        g.save();
        try {
            String label = Strings.get(79);
            int boxWidth = StringUtil.stringWidth(font, label) + 4;
            if (scaled) {
                boxWidth = doc.scaleInt(boxWidth);
            }
            int[] p = Resources.colors;
            int boxX;
            int textRight = (boxX = x + w - boxWidth) - 1;
            g.setColor(p[133]);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(p[134]);
            g.drawBorder(x, y, w, h);
            g.drawLine(boxX - 1, y, boxX - 1, y + h - 1);
            if (!scaled) {
                if (StringUtil.isEmpty(altText)) {
                    altText = readFieldString(data, FormView.fileFieldArgs, 2);
                } else if (altText.startsWith("photo://UC_Photo_")) {
                    int photoIndex = Integer.parseInt(altText.substring("photo://UC_Photo_".length(), altText.indexOf(".png")));
                    String shown;
                    if (doc.images != null && doc.images.elementAt(photoIndex) != null) {
                        shown = altText.substring(8);
                    } else {
                        short ref = (short) PageFactory.readRef(data);
                        doc.pageFactory.setText(ref, null);
                        shown = null;
                    }
                    altText = shown;
                } else if (altText.startsWith(NaviManager.localPrefix)) {
                    altText = readFieldString(data, FormView.fileFieldArgs, 2);
                } else if (altText.startsWith("ext:screenshot:")) {
                    altText = altText.substring("ext:screenshot:".length());
                }
                if (StringUtil.notEmpty(altText)) {
                    g.setColor(p[140]);
                    g.drawString(altText, x + 1, y, textRight - x - 1, h, 1, 2);
                }
            }
            int i0 = findFieldOffset(data, FormView.fileFieldArgs, 1);
            int iconKind = findFieldOffset(data, FormView.fileFieldArgs, 0);
            g.fillGradient(p, boxX, y + 1, boxWidth - 2, h - 2, 135, 4);
            g.setColor(p[139]);
            g.drawRect(boxX, y + 1, boxWidth - 2, h - 3);
            // Field 1 equal to 0 with field 0 equal to 16 shows icon 19 centred in the box instead
            // of the label.
            if (i0 == 0 && iconKind == 16) {
                Image icon;
                if ((icon = Strings.getImage(19)) != null) {
                    g.drawImage(icon, boxX + (boxWidth >> 1), y + (h >> 1), 3);
                }
            } else {
                g.setColor(p[140]);
                g.drawString(label, boxX, y, boxWidth, h, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            g.restore();
        }
    }

    /**
     * Draws an image record in its slot box: the loaded image, tiled in visual mode, or a
     * placeholder frame with icon and alt text. In the dark theme a type-3 record with item flag 4
     * is not drawn at all.
     */
    private void paintImage(Graphics2 g, byte[] data, int slot, FormView doc, int paintFlags) {
        int itemFlags = FormView.getFlags(data);
        if (Resources.isDarkTheme() && data[0] == 3 && StringUtil.hasFlag(itemFlags, 4)) {
            return;
        }
        int imageId = findFieldOffset(data, data[0] == 3 ? FormView.imageArgs : FormView.imageLinkArgs, 0);
        // The image is wanted when item flag 1 is set, or when flag 2 is set and doc has not
        // cached it.
        boolean wantsImage = StringUtil.hasFlag(itemFlags, 2) && !doc.isCached(imageId) || StringUtil.hasFlag(itemFlags, 1);
        int boxWidth = measureItem(doc, slot);
        int boxHeight = measureItemHeight(doc, slot);
        if (boxWidth > 0 && boxHeight > 0) {
            g.save();
            int jx = getXWithScale(doc, slot);
            int jy = getYWithScale(doc, slot);
            Image img = null;
            // Paint flag 2 allows a request to ImageLoadThread. For a loadable image with nothing
            // returned, cached entries for its other sources are tried in turn through
            // doc.findNextSlot until one is found or the cursor is back at the first slot.
            if (StringUtil.hasFlag(paintFlags, 2) && wantsImage) {
                img = ImageLoadThread.getInstance().getImage(doc, this, indexOfChild(data), itemFlags, imageId, new int[]{boxWidth, boxHeight}, false);
                if (doc.isLoadable(imageId)) {
                    int firstSlot = doc.loadIndexOf(imageId);
                    int[] slotCursor = {firstSlot};
                    if (img == null) {
                        int source;
                        while ((source = doc.findNextSlot(slotCursor, imageId)) >= 0) {
                            Object cacheKey = ImageLoadThread.createCacheEntry(doc, source, ImageLoadThread.computeSize(doc, data, source, boxWidth, boxHeight));
                            if ((img = ImageCache.getInstance().get(cacheKey)) != null || firstSlot == slotCursor[0]) {
                                break;
                            }
                        }
                    }
                }
            }
            if (img != null && img != StringUtil.placeholder) {
                if (doc.isVisualMode()) {
                    Image tile = img;
                    g.pushClip();
                    g.clipRect(jx, jy, boxWidth, boxHeight);
                    int width = tile.getWidth();
                    int height = tile.getHeight();
                    int visibleX = g.getClipX();
                    int visibleY = g.getClipY();
                    int visibleW = g.getClipWidth();
                    int visibleH = g.getClipHeight();
                    // Tiles under 625 square pixels that would repeat more than 500 times over the
                    // visible clip are first drawn four times into a larger tile along the
                    // direction with more repeats. Example: a 10 by 10 tile in a 200 by 300 clip
                    // repeats 600 times and becomes 10 by 40. A failed createImage keeps the small
                    // tile.
                    if (visibleW * visibleH / (width * height) > 500 && width * height < 625) {
                        // small tiles are first combined into a bigger one
                        int bigW = width;
                        int bigH = height;
                        if (visibleW / width > visibleH / height) {
                            bigW = width << 2;
                        } else {
                            bigH = height << 2;
                        }
                        try {
                            Image big;
                            Graphics graphics = (big = Image.createImage(bigW, bigH)).getGraphics();
                            for (int x = 0; x < bigW; x += width) {
                                for (int y = 0; y < bigH; y += height) {
                                    graphics.drawImage(tile, x, y, 20);
                                }
                            }
                            tile = big;
                            width = bigW;
                            height = bigH;
                        } catch (Throwable e) {
                        }
                    }
                    // Only tiles meeting the visible clip are drawn.
                    if (width < boxWidth || height < boxHeight) {
                        for (int y = jy; y < jy + boxHeight; y += height) {
                            for (int x = jx; x < jx + boxWidth; x += width) {
                                if (StringUtil.intersects(visibleX, visibleY, visibleW, visibleH, x, y, width, height)) {
                                    g.drawImage(tile, x, y, 20);
                                }
                            }
                        }
                    } else {
                        g.drawImage(tile, jx, jy, 20);
                    }
                    g.popClip();
                } else {
                    g.drawImage(img, jx, jy, 20);
                }
                // On enhanced platforms in the dark theme a translucent dark pattern is laid over
                // the image.
                if (Platform.isEnhanced() && Resources.isDarkTheme()) {
                    paintPattern(g, jx, jy, boxWidth, boxHeight);
                }
                short delay;
                // Animation: a loadable image in an unscaled view that is not paused, scrolling or
                // already animating schedules its next frame with Animator after the image's
                // delay.
                if (doc.isLoadable(imageId) && !doc.isScaled() && !BrowserScreen.isPaused() && !BrowserScreen.getInstance().isScrolling()
                        && !Animator.getInstance().isAnimating(this, slot) && (delay = doc.animationDelayOf(imageId)) > 0) {
                    Object[] task = Animator.createTask((byte) 0, new Object[]{doc, this, new Integer(slot)});
                    Animator.getInstance().schedule(task, delay);
                }
            } else if (doc.imageSlots.elementAt(imageId) != null && (data[0] != 3 || !StringUtil.hasFlag(itemFlags, 4))) {
                if (!doc.isScaled() && !wantsImage) {
                    int frameColor = Resources.colors[299];
                    int textColor = Resources.colors[300];
                    Image placeholderIcon = Strings.getImage(!StringUtil.hasFlag(doc.viewFlags, 32) && Resources.imageMode != 0 ? 21 : 20);
                    g.setColor(frameColor);
                    g.drawBorder(jx, jy, boxWidth, boxHeight);
                    g.pushClip();
                    if (placeholderIcon != null) {
                        g.clipRect(jx + 1, jy + 1, boxWidth - 1, boxHeight - 1);
                        g.drawThemedImage(placeholderIcon, BrowserScreen.getInstance().getTheme(), jx + 1, jy + 1, 20);
                    }
                    String altText;
                    if (StringUtil.notEmpty(altText = StringUtil.readString(data,
                            findFieldOffset(data, data[0] == 3 ? FormView.imageArgs : FormView.imageLinkArgs, 1)))) {
                        g.setColor(textColor);
                        g.setFont(0);
                        g.drawString(altText, jx + 2 + 16, jy + 1, boxWidth - 3, boxHeight - 2, 1, 1);
                    }
                    g.popClip();
                } else {
                    g.setColor(Resources.colors[301]);
                    g.fillRect(jx, jy, boxWidth, boxHeight);
                }
            }
            g.restore();
            return;
        }
    }

    /**
     * Covers the box with 16-pixel tiles of a black image made translucent with alpha 140; the
     * tile is built on first use and kept in the screen's icons[19].
     */
    private static void paintPattern(Graphics2 g, int left, int top, int w, int h) {
        BrowserScreen screen;
        if ((screen = BrowserScreen.getInstance()).icons[19] == null) {
            Image tile = Image.createImage(16, 16);
            Graphics tileGraphics = tile.getGraphics();
            tileGraphics.setColor(0);
            tileGraphics.fillRect(0, 0, 16, 16);
            screen.icons[19] = StringUtil.withAlpha(140, tile);
        }
        g.pushClip();
        g.clipRect(left, top, w, h);
        int bottom = top + h;
        int right = left + w;
        for (int y = top; y < bottom; y += 16) {
            for (int x = left; x < right; x += 16) {
                g.drawImage(screen.icons[19], x, y, 20);
            }
        }
        g.popClip();
    }

    /**
     * Draws a text record: one box for a one-line record, or each line of a type-32 record from
     * its per-line lists, with background, background image, selection highlight and key-17
     * decoration. The highlighter, when present, paints first under its own saved state.
     */
    private void paintRun(Graphics2 g, byte[] data, int slot, FormView doc, int clipX, int clipY, int clipW, int clipH, int paintFlags) {
        g.save();
        Highlighter highlighter;
        if ((highlighter = BrowserScreen.getInstance().highlighter) != null) {
            g.save();
            highlighter.paint(this, slot, g);
            g.restore();
        }
        char[] cs = textOf(data, doc).toCharArray();
        int attrIndex = attrIndexOf(data);
        int color = attrValueOf(attrIndex, doc, 4);
        int background = backgroundOf(attrIndex, doc);
        // Inside a link, states 1 and 2 get fixed colours chosen by theme, and other states use
        // colour 142 when the text has no colour or the theme is dark; outside a link colour 141
        // replaces a missing colour and is always used in the dark theme.
        if (StringUtil.hasFlag(doc.pseudoMode, 1)) {
            byte state;
            if ((state = (byte) (doc.pseudoMode >> 1)) == 1) {
                color = Resources.isDarkTheme() ? 5242960 : 8388736;
            } else if (state == 2) {
                color = Resources.isDarkTheme() ? 1400599 : 46336;
            } else if (color == 0 || Resources.isDarkTheme()) {
                color = Resources.colors[142];
            }
        } else if (color == 0 || Resources.isDarkTheme()) {
            color = Resources.colors[141];
        }
        int font = fontOf(doc, attrIndex);
        g.setFont(font);
        int decoration = attrIndex != -1 && doc.attrs != null ? doc.attrs.getValue(attrIndex, 17) : 0;
        int padLeft = attrAt(41, attrIndex, doc, 0);
        int padRight = attrAt(39, attrIndex, doc, 0);
        int selectionBackground;
        int selectionColor;
        if (Resources.isDarkTheme()) {
            selectionBackground = 467001;
            selectionColor = 3175835;
        } else {
            selectionBackground = 12967415;
            selectionColor = 2768725;
        }
        boolean scaled = doc.isScaled();
        // One-line record: padding lies inside the slot box, so text starts at x plus the left
        // padding and the background covers the whole box.
        if (data[0] != 32) {
            int x = this.xs[slot] + padLeft;
            int y = this.ys[slot];
            int w = this.widths[slot] - padLeft - padRight;
            int h = this.heights[slot];
            if (scaled) {
                paintPlaceholderBar(g, doc.scaleSize(x), doc.scaleSize(y), doc.scaleSize(w), doc.scaleSize(h), color);
            } else {
                if (background != 0 && !Resources.isDarkTheme()) {
                    g.setColor(background);
                    g.fillRect(x - padLeft, y, w + padLeft + padRight, h);
                }
                paintBackgroundImage(g, data, doc, x - padLeft, y, w + padLeft + padRight, h, paintFlags);
                int lineX;
                int lineW;
                // With a selection in this record, the text is drawn in three parts: before
                // range[0], the selected characters on the selection background, and from range[1]
                // on.
                if (PredictiveTextInput.getInstance().containsToken(data)) {
                    int[] range = PredictiveTextInput.getInstance().getRange(data);
                    int beforeW = StringUtil.charsWidth(font, cs, 0, range[0]);
                    int selectedW = StringUtil.charsWidth(font, cs, range[0], range[1] - range[0]);
                    int afterW = w - beforeW - selectedW;
                    g.setColor(color);
                    g.drawChars(cs, 0, range[0], x, y);
                    paintDecoration(g, x, y, beforeW, h, decoration);
                    int selectedX = x + beforeW;
                    g.setColor(selectionBackground);
                    g.fillRect(selectedX, y, selectedW, h);
                    g.setColor(selectionColor);
                    g.drawChars(cs, range[0], range[1] - range[0], selectedX, y);
                    paintDecoration(g, selectedX, y, selectedW, h, decoration);
                    int afterX = selectedX + selectedW;
                    g.setColor(color);
                    g.drawChars(cs, range[1], cs.length - range[1], afterX, y);
                    lineX = afterX;
                    lineW = afterW;
                } else {
                    g.setColor(color);
                    g.drawChars(cs, 0, cs.length, x, y);
                    lineX = x;
                    lineW = w;
                }
                paintDecoration(g, lineX, y, lineW, h, decoration);
            }
        } else {
            // Several lines: line k shows characters from the previous end to ends[k], read from
            // doc.segmentEnds; start moves on even for lines outside the clip, so each line keeps
            // its own text.
            int endsRef = findFieldOffset(data, FormView.textArgs, 1);
            short[] ends = (short[]) doc.segmentEnds.elementAt(endsRef);
            short start = 0;
            short[] runXs = getXRefs(slot, doc);
            int[] runYs = getYRefs(slot, doc);
            short[] runWidths = getWidthRefs(slot, doc);
            int[] runHeights = getHeightRefs(slot, doc);
            for (int k = 0; k < runXs.length; k++) {
                short end = ends[k];
                // In a scaled view the padding is not applied, as the line is only drawn as a
                // placeholder bar.
                int x = runXs[k] + (scaled ? 0 : padLeft);
                int y = runYs[k];
                int w = runWidths[k] - (scaled ? 0 : padRight + padLeft);
                int h = runHeights[k];
                if (StringUtil.intersects(x, y, w, h, clipX, clipY, clipW, clipH)) {
                    if (scaled) {
                        paintPlaceholderBar(g, doc.scaleSize(x), doc.scaleSize(y), doc.scaleSize(w), doc.scaleSize(h), color);
                    } else {
                        if (background != 0 && !Resources.isDarkTheme()) {
                            g.setColor(background);
                            g.fillRect(x - padLeft, y, w + padLeft + padRight, h);
                        }
                        paintBackgroundImage(g, data, doc, x - padLeft, y, w + padLeft + padRight, h, paintFlags);
                        if (PredictiveTextInput.getInstance().containsToken(data)) {
                            int[] range = PredictiveTextInput.getInstance().getRange(data);
                            // The selection is clipped to this line's range. Example: a line of
                            // characters 10 to 25 and a selection of 20 to 40 highlight 20 to 25.
                            if (start <= range[1] && end >= range[0]) {
                                int selStart = Math.max(start, range[0]);
                                int selEnd = Math.min(range[1], end);
                                int beforeW = StringUtil.charsWidth(font, cs, start, selStart - start);
                                int selectedW = StringUtil.charsWidth(font, cs, selStart, selEnd - selStart);
                                int afterW = w - beforeW - selectedW;
                                g.setColor(color);
                                g.drawChars(cs, start, selStart - start, x, y);
                                paintDecoration(g, x, y, w, h, decoration);
                                paintDecoration(g, x, y, beforeW, h, decoration);
                                int selectedX = x + beforeW;
                                g.setColor(selectionBackground);
                                g.fillRect(selectedX, y, selectedW, h);
                                g.setColor(selectionColor);
                                g.drawChars(cs, selStart, selEnd - selStart, selectedX, y);
                                paintDecoration(g, selectedX, y, selectedW, h, decoration);
                                int afterX = selectedX + selectedW;
                                g.setColor(color);
                                g.drawChars(cs, selEnd, end - selEnd, afterX, y);
                                paintDecoration(g, afterX, y, afterW, h, decoration);
                            } else {
                                g.setColor(color);
                                g.drawChars(cs, start, end - start, x, y);
                            }
                        } else {
                            g.setColor(color);
                            g.drawChars(cs, start, end - start, x, y);
                            paintDecoration(g, x, y, w, h, decoration);
                        }
                    }
                }
                start = end;
            }
        }
        g.restore();
    }

    /**
     * Key-17 value 105 draws a line along the top edge y and 106 through the middle; other values
     * draw nothing.
     */
    private static void paintDecoration(Graphics2 g, int x, int y, int w, int h, int decoration) {
        if (decoration == 106 || decoration == 105) {
            int lineY = 0;
            switch (decoration) {
                case 105:
                    lineY = y;
                    break;
                case 106:
                    lineY = y + (h >> 1);
                    break;
                default:
                    break;
            }
            g.drawLine(x, lineY, x + w - 1, lineY);
        }
    }

    /**
     * Placeholder bar clipped to its box, used for text and labels in a scaled view.
     */
    private static void paintPlaceholderBar(Graphics2 g, int x, int y, int w, int h, int color) {
        g.pushClip();
        g.clipRect(x, y, w, h);
        g.drawPlaceholder(x, y, w, color);
        g.popClip();
    }

    /**
     * Paints a record's box: key-0 fill, background image, then each of the four sides whose
     * style, colour and thickness are all nonzero, with thicker sides drawn as one-pixel lines
     * stepping inward. Skipped in the dark theme, for types 32 and 20, and for records without
     * attributes.
     */
    private void paintBorder(Graphics2 g, byte[] data, int[] bounds, FormView doc, int paintFlags) {
        if (!Resources.isDarkTheme() && data[0] != 32 && data[0] != 20) {
            int attrIndex;
            if ((attrIndex = attrIndexOf(data)) == -1) {
                return;
            }
            g.save();
            int x = bounds[0];
            int y = bounds[1];
            int w = bounds[2];
            int h = bounds[3];
            int background;
            if ((background = doc.attrs.getValue(attrIndex, 0)) != 0) {
                g.setColor(background);
                g.fillRect(x, y, w, h);
            }
            paintBackgroundImage(g, data, doc, x, y, w, h, paintFlags);
            // rows: line style, color and thickness; columns: top, left, bottom, right
            int[][] sides = new int[3][4];
            boolean[] visible = new boolean[4];
            // Short-circuit evaluation: when a side's style is 0, its colour and thickness are
            // never read and stay 0 in sides.
            if ((sides[0][0] = doc.attrs.getValue(attrIndex, 34)) != 0 && (sides[1][0] = doc.attrs.getValue(attrIndex, 26)) != 0
                    && (sides[2][0] = attrAt(30, attrIndex, doc, 0)) != 0) {
                visible[0] = true;
            }
            if ((sides[0][1] = doc.attrs.getValue(attrIndex, 37)) != 0 && (sides[1][1] = doc.attrs.getValue(attrIndex, 29)) != 0
                    && (sides[2][1] = attrAt(33, attrIndex, doc, 0)) != 0) {
                visible[1] = true;
            }
            if ((sides[0][2] = doc.attrs.getValue(attrIndex, 36)) != 0 && (sides[1][2] = doc.attrs.getValue(attrIndex, 28)) != 0
                    && (sides[2][2] = attrAt(32, attrIndex, doc, 0)) != 0) {
                visible[2] = true;
            }
            if ((sides[0][3] = doc.attrs.getValue(attrIndex, 35)) != 0 && (sides[1][3] = doc.attrs.getValue(attrIndex, 27)) != 0
                    && (sides[2][3] = attrAt(31, attrIndex, doc, 0)) != 0) {
                visible[3] = true;
            }
            int lineX = x;
            int lineY = y;
            for (int side = 0; side < 4; side++) {
                if (visible[side]) {
                    g.setLineStyle(sides[0][side]);
                    g.setColor(sides[1][side]);
                    // Example: a top side 2 thick draws lines at y and y + 1; the position is
                    // reset after each side.
                    for (int k = 0; k < sides[2][side]; k++) {
                        switch (side) {
                            case 0:
                                g.drawLine(lineX, lineY, lineX + w - 1, lineY);
                                lineY++;
                                break;
                            case 1:
                                g.drawLine(lineX, lineY, lineX, lineY + h - 1);
                                lineX++;
                                break;
                            case 2:
                                g.drawLine(lineX, lineY + h - 1, lineX + w - 1, lineY + h - 1);
                                lineY--;
                                break;
                            case 3:
                                g.drawLine(lineX + w - 1, lineY, lineX + w - 1, lineY + h - 1);
                                lineX--;
                                break;
                            default:
                                break;
                        }
                    }
                    lineX = x;
                    lineY = y;
                }
            }
            g.restore();
            return;
        }
    }

    /**
     * Returns true only when an image was actually drawn. paintButton then skips its default
     * background.
     */
    private boolean paintBackgroundImage(Graphics2 g, byte[] data, FormView doc, int x, int y, int w, int h, int paintFlags) {
        int attrIndex = attrIndexOf(data);
        int imageId = -1;
        if (attrIndex != -1) {
            imageId = doc.attrs.getValue(attrIndex, 51);
        }
        try {
            if (imageId != -1 && StringUtil.hasFlag(paintFlags, 2)) {
                int[] size;
                // Zoom levels above 256 scale the size by level / 256: 100 pixels at 384 becomes
                // 150.
                if ((size = StringUtil.decodeSize(doc.pageFactory.lookup(imageId)))[0] > 0 && size[1] > 0) {
                    if (doc.zoomLevel > 256) {
                        size[0] = size[0] * doc.zoomLevel >> 8;
                        size[1] = size[1] * doc.zoomLevel >> 8;
                    }
                    Image image;
                    // The image request uses this node's slot in its parent.
                    if ((image = ImageLoadThread.getInstance().getImage(doc, this.parent, this.parent.indexOfChild(this), 0, imageId, size, true))
                            == StringUtil.placeholder) {
                        image = null;
                    }
                    // Key 50 sets repetition: 21 across only, 22 down only, 23 once, any other
                    // value both ways.
                    int repeat = doc.attrs.getValue(attrIndex, 50);
                    if (image != null) {
                        g.pushClip();
                        g.clipRect(x, y, w, h);
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Tiles under 625 square pixels that would repeat at least 200 times are
                        // combined first: eight times wider for 21, eight times taller for 22,
                        // otherwise four times along the direction with more repeats.
                        if (repeat != 23 && width * height < 625 && w * h / (width * height) >= 200) {
                            // small tiles are first combined into a bigger one
                            int bigW = width;
                            int bigH = height;
                            if (repeat == 21) {
                                bigW = width << 3;
                            } else if (repeat == 22) {
                                bigH = height << 3;
                            } else if (w / width > h / height) {
                                bigW = width << 2;
                            } else {
                                bigH = height << 2;
                            }
                            try {
                                Image big;
                                Graphics graphics = (big = Image.createImage(bigW, bigH)).getGraphics();
                                for (int tx = 0; tx < bigW; tx += width) {
                                    for (int ty = 0; ty < bigH; ty += height) {
                                        graphics.drawImage(image, tx, ty, 20);
                                    }
                                }
                                image = big;
                                width = bigW;
                                height = bigH;
                            } catch (Throwable e) {
                            }
                        }
                        int kindX = doc.attrs.getKind(attrIndex, 48);
                        int kindY = doc.attrs.getKind(attrIndex, 49);
                        int posX = doc.attrs.getValue(attrIndex, 48);
                        int posY = doc.attrs.getValue(attrIndex, 49);
                        // Keys 48 and 49 place the first tile: kind 16 values 59 and 56 keep the
                        // box edge, 8 centres, and 57 and 58 align to the far edge; kind 9 values
                        // are pixel offsets. Example: a 50-wide image centred in 200 starts at x +
                        // 75.
                        if (posX != -1) {
                            if (kindX == 16) {
                                if (posX != 59) {
                                    if (posX == 8) {
                                        startX = x + (w - width >> 1);
                                    } else if (posX == 57) {
                                        startX = x + (w - width);
                                    }
                                }
                            } else if (kindX == 9) {
                                startX = x + posX;
                            }
                        }
                        if (posY != -1) {
                            if (kindY == 16) {
                                if (posY != 56) {
                                    if (posY == 8) {
                                        startY = y + (h - height >> 1);
                                    } else if (posY == 58) {
                                        startY = y + (h - height);
                                    }
                                }
                            } else if (kindY == 9) {
                                startY = y + posY;
                            }
                        }
                        // Repeating both ways, the tiles start from the one over the box's top
                        // left corner, so the loop below also covers the tiles left of and below,
                        // and right of and above, the start position.
                        if (repeat != 21 && repeat != 22 && repeat != 23) {
                            while (startX > x) {
                                startX -= width;
                            }
                            while (startY > y) {
                                startY -= height;
                            }
                        }
                        // tiles to the right of and below the start position
                        tiling:
                        for (int tx = startX; tx < x + w; tx += width) {
                            for (int ty = startY; ty < y + h; ty += height) {
                                g.drawImage(image, tx, ty, 20);
                                if (repeat == 23) {
                                    break tiling;
                                }
                                if (repeat == 21) {
                                    break;
                                }
                            }
                            if (repeat == 22) {
                                break;
                            }
                        }
                        // tiles to the left of and above the start position
                        if (repeat != 23) {
                            // The backward pass starts one tile before the start and runs until a
                            // tile lies wholly outside the left or top edge; for 21 it moves left
                            // along the start row, for 22 up the start column.
                            for (int tx = repeat == 22 ? startX : startX - width; tx >= x - width; tx -= width) {
                                for (int ty = repeat == 21 ? startY : startY - height; ty >= y - height; ty -= height) {
                                    g.drawImage(image, tx, ty, 20);
                                    if (repeat == 21) {
                                        break;
                                    }
                                }
                                if (repeat == 22) {
                                    break;
                                }
                            }
                        }
                        if (Platform.isEnhanced() && Resources.isDarkTheme()) {
                            paintPattern(g, x, y, w, h);
                        }
                        g.popClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a type-13 button: a drawn background image replaces the default, which is a gradient
     * from key 0 or from palette entries starting at 236, framed in the key-29 colour or in
     * palette or fixed colours; then the label, left out in visual mode when field 0 of buttonArgs
     * is 3.
     */
    private void paintButton(Graphics2 g, byte[] data, int slot, FormView doc, int paintFlags) {
        g.save();
        int x = getXWithScale(doc, slot);
        int y = getYWithScale(doc, slot);
        int w = measureItem(doc, slot);
        int h = measureItemHeight(doc, slot);
        boolean scaled = doc.isScaled();
        int attrIndex = attrIndexOf(data);
        int[] p = Resources.colors;
        String label = PageFactory.readTextOf(doc.docBytes, data);
        int buttonType = findFieldOffset(data, FormView.buttonArgs, 0);
        boolean dark = Resources.isDarkTheme();
        int textColor = p[242];
        int customColor;
        // The key-4 text colour applies only in the light theme.
        if (!dark && (customColor = attrValueOf(attrIndex, doc, 4)) != 0) {
            textColor = customColor;
        }
        if (!paintBackgroundImage(g, data, doc, x, y, w, h, paintFlags)) {
            int background = backgroundOf(attrIndex, doc);
            if (!dark && background != 0) {
                g.fillGradient(new int[]{background}, x + 1, y + 1, w - 3, h - 2, 0, 1);
            } else {
                g.fillGradient(p, x + 1, y + 1, w - 3, h - 2, 236, 4);
            }
            int borderColor;
            if ((borderColor = attrValueOf(attrIndex, doc, 29)) != 0) {
                g.setColor(borderColor);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(borderColor);
                g.drawBorder(x, y, w, h);
            } else {
                g.setColor(dark ? p[240] : background == 0 ? p[240] : 16777215);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(dark ? p[241] : background == 0 ? p[241] : 11382189);
                if (!dark && background != 0) {
                    g.drawRect(x, y, w - 1, h - 1);
                } else {
                    g.drawBorder(x, y, w, h);
                }
            }
        }
        if (label != null && (!doc.isVisualMode() || buttonType != 3)) {
            if (scaled) {
                // Scaled views show a bar instead of text: from 3/8 of the width, a quarter wide
                // and half the height.
                paintPlaceholderBar(g, x + (w >> 3) * 3, y + (h >> 2), w >> 2, h >> 1, textColor);
            } else {
                int font = fontOf(doc, attrIndex);
                g.setFont(font == -1 ? doc.font : font);
                g.setColor(textColor);
                g.drawString(new String(label), x, y, w, h, 2, 2);
            }
        }
        g.restore();
    }

    /**
     * Icon 16 when the record's text starts with '1', else 15; nothing is drawn in a scaled view.
     */
    private void paintRadio(Graphics2 g, byte[] data, int slot, FormView doc) {
        Image iconI = Strings.getImage(PageFactory.readBytesChars(doc.docBytes, data)[0] == '1' ? 16 : 15);
        int jx = getXWithScale(doc, slot);
        int jy = getYWithScale(doc, slot);
        if (!doc.isScaled()) {
            g.drawThemedImage(iconI, BrowserScreen.getInstance().getTheme(), jx, jy, 0);
        }
    }

    /**
     * Key-0 fill of the slot box, light theme only.
     */
    private void paintBackground(Graphics2 g, byte[] data, int slot, FormView doc) {
        if (Resources.isDarkTheme()) {
            return;
        }
        g.save();
        int jx = getXWithScale(doc, slot);
        int jy = getYWithScale(doc, slot);
        int w = measureItem(doc, slot);
        int h = measureItemHeight(doc, slot);
        int color;
        if ((color = backgroundOf(attrIndexOf(data), doc)) != 0) {
            g.setColor(color);
            g.fillRect(jx, jy, w, h);
        }
        g.restore();
    }

    /**
     * A one-pixel solid line along the box top in colour 299 or the key-4 colour; drawLine
     * includes both ends, so it covers width + 1 pixels.
     */
    private static void paintSeparator(Graphics2 g, byte[] data, int[] lm, FormView doc) {
        g.save();
        int x = lm[0];
        int y = lm[1];
        int width = lm[2];
        int color = Resources.colors[299];
        int custom;
        if ((custom = attrValueOf(attrIndexOf(data), doc, 4)) != 0) {
            color = custom;
        }
        g.setColor(color);
        g.setLineStyle(Graphics2.LINE_SOLID);
        g.drawLine(x, y, x + width, y);
        g.restore();
    }

    /**
     * Fills the box, centres icon 25 in it and draws two nested frames.
     */
    private static void paintEmptyIcon(Graphics2 g, int[] lm) {
        g.save();
        int x = lm[0];
        int y = lm[1];
        int w = lm[2];
        int h = lm[3];
        Image icon = Strings.getImage(25);
        g.setColor(14740470);
        g.fillRect(x, y, w, h);
        g.drawImage(icon, x + (w - icon.getWidth() >> 1), y + (h - icon.getHeight() >> 1), 20);
        g.setColor(11258341);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(15791611);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.restore();
    }

    /**
     * Small plus sign near the box's top left, made of a 2 by 4 and a 4 by 2 rectangle crossing.
     */
    private static void paintCursorMark(Graphics2 g, int[] lm) {
        g.save();
        int jx = lm[0];
        int jy = lm[1];
        g.setColor(Resources.colors[141]);
        g.fillRect(jx + 6, jy + 3, 2, 4);
        g.fillRect(jx + 5, jy + 4, 4, 2);
        g.restore();
    }

    /**
     * Drawn only when field 2 of headerArgs has flag 2. The node and slot are passed in
     * one-element arrays and read back when a call returns non-null, giving the heights of the
     * previous and next items; the arrays are reset between the calls, and the comparison tells
     * paintLinkRow whether the next is taller.
     */
    private final void paintSectionHeader(Graphics2 g, byte[] data, int slot, int[] bounds, FormView doc) {
        if (StringUtil.hasFlag(findFieldOffset(data, FormView.headerArgs, 2), 2)) {
            int nextHeight = 0;
            int previousHeight = 0;
            LayoutNode[] nodes = {this};
            int[] slots = {slot};
            if (doc.pageFactory.previousItem(nodes, slots) != null) {
                LayoutNode node = nodes[0];
                int index = slots[0];
                previousHeight = node.heights[index];
            }
            nodes[0] = this;
            slots[0] = slot;
            if (doc.pageFactory.nextItem(nodes, slots) != null) {
                LayoutNode node = nodes[0];
                int index = slots[0];
                nextHeight = node.heights[index];
            }
            BrowserTab.paintLinkRow(g, bounds, null, null, "", nextHeight > previousHeight, doc);
        }
    }

    /**
     * True only for a type-25 record whose field 1 of flagArgs is 1.
     */
    public static boolean isFlagSet(byte[] data) {
        if (data[0] == 25) {
            if (findFieldOffset(data, FormView.flagArgs, 1) == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets that field to 1; records of other types are left unchanged.
     */
    public static void setFlagged(byte[] data) {
        if (data[0] == 25) {
            writeField(data, FormView.flagArgs, 1, 1);
        }
    }

    /**
     * Sets that field back to 0; records of other types are left unchanged.
     */
    public static void clearFlagged(byte[] data) {
        if (data[0] == 25) {
            writeField(data, FormView.flagArgs, 1, 0);
        }
    }
}
