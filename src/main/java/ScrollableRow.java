/*
 * Lays out child widgets in one horizontal row that scrolls as a window when they don't all fit.
 * layoutItems measures each child into slotSizes and works out the visible window (firstVisible,
 * visibleCount). It then orders children in the static orderBuffer with the shown ones first and
 * places them through the static positions array, pushing hidden children past the right edge.
 * Every add, remove and selection runs layoutItems again. Keys 2 and 4 compute a new index that
 * goes to the nearest TabPanel ancestor.
 */
import javax.microedition.lcdui.Image;

public final class ScrollableRow extends WidgetGroup {

    private Widget2 leftSlot;
    private Widget2 rightSlot;
    private int gap;
    private int padding;
    /**
     * These are the index of the first shown item and how many items are shown. Both are -1 when
     * there are no children; when everything fits, firstVisible is 0 and visibleCount equals the
     * item count.
     */
    private int firstVisible;
    private int visibleCount;
    /**
     * Holds four ints per child at offset index*4: natural width, focused width, the slot width
     * assigned by layout, and the width the child is actually given.
     */
    private int[] slotSizes;
    /**
     * Static scratch arrays shared by every instance and grown on demand with 8 spare entries;
     * they only hold values for the layout in progress.
     */
    private static int[] orderBuffer;
    private static int[] positions;
    private ScrollableRow(final TreeNode lb,
            final Image leftBg, final int defaultBubbleW, final int barWeight) {
        super(lb, 0, 0, 1, 1);
        this.firstVisible = -1;
        this.visibleCount = -1;
        this.gap = 0;
        this.padding = 0;
        this.takesFocus = true;
    }

    public ScrollableRow() {
        this(WidgetPainter.listKey, null, 0, 0);
    }

    /**
     * The scaled gap comes before every child and after the last one, so gap 2 with children 20
     * and 30 wide gives 2+22+32 = 56. A row with no items gives 1.
     */
    public final int computeWidth(final int hWeight) {
        int numItems = this.itemCount();
        if (numItems <= 0) {
            return 1;
        }
        int scaledGap = Widget2.scaleUnits(this.gap, 0);
        int width = scaledGap;
        int count = this.childCount();
        for (int i = 0; i < count; ++i) {
            final Widget2 child = this.getChild(i);
            if (child != null) {
                if (child == null) {
                    continue;
                }
                width += child.computeWidth(-1) + scaledGap;
            }
        }
        return width;
    }

    public final int computeHeight(final int hWeight) {
        // An overlay image for the current status fixes the height; with no image, or a
        // zero-height one, measureMaxHeight(1, -1) decides.
        final Image bg = (Image) this.getProp(WidgetPainter.overlayKey.getChildAt(this.getStatus()));
        if (bg != null) {
            final int h = bg.getHeight();
            if (h > 0) {
                return h;
            }
        }
        return measureMaxHeight(1, -1);
    }

    public final int itemCount() {
        final int n = this.childCount();
        return n;
    }

    /**
     * Maps an item index to a child, counting only non-null children; an index outside
     * 0..childCount-1 gives null.
     */
    private Widget2 itemAt(int index) {
        int numChildren = this.childCount();
        if (index < 0 || index >= numChildren) {
            return null;
        }
        for (int i = 0; i < numChildren; ++i) {
            final Widget2 child = this.getChild(i);
            if (child != null) {
                if (child == null) {
                    continue;
                }
                if (index == 0) {
                    return child;
                }
                --index;
            }
        }
        return null;
    }

    public final TabPanel findTabPanel() {
        // Walks up the parent chain and returns the closest TabPanel, or null once the root is
        // passed.
        for (Widget2 p = this.parent; p != null; p = p.parent) {
            if (p instanceof TabPanel) {
                return (TabPanel) p;
            }
        }
        return null;
    }

    public final void layoutChildren(final boolean force) {
        super.layoutChildren(force);
        this.layoutItems(1);
    }

    public final boolean handleKeyEvent(final int eventType, final int keyCode, final int flags) {
        final boolean consumed = super.handleKeyEvent(eventType, keyCode, flags);
        // Acts only on keys the base class left unconsumed, with flag bit 1 clear and flag bit 4
        // set.
        if (!consumed && (flags & 0x1) == 0x0 && (flags & 0x4) != 0x0) {
            final int totalItems = this.itemCount();
            if (totalItems <= 0) {
                return consumed;
            }
            int focusedIdx = -1;
            int position = 0;
            if (this.focusChild != null) {
                // Finds the focused child's item position by counting non-null children before it;
                // -1 means no child of this row has focus.
                for (int count = this.childCount(), k = 0; k < count; ++k) {
                    final Widget2 slotChild = this.getChild(k);
                    if (slotChild != null) {
                        if (slotChild == null) {
                            continue;
                        }
                        if (slotChild == this.focusChild) {
                            focusedIdx = position;
                            break;
                        }
                        ++position;
                    }
                }
            }
            final boolean hasFocus = focusedIdx >= 0;
            final boolean windowed = this.firstVisible >= 0 && this.visibleCount > 0;
            navigate:
            {
                switch (keyCode) {
                    case 2: {
                        // Key 2 moves one item right. With no focus, or focus outside the shown
                        // window, it jumps to the window's first item (item 0 when not windowed);
                        // at the last item the key is left unconsumed.
                        if (!hasFocus || (windowed && (focusedIdx < this.firstVisible || focusedIdx >= this.firstVisible + this.visibleCount))) {
                            focusedIdx = (windowed ? this.firstVisible : 0);
                            break;
                        }
                        if (focusedIdx >= totalItems - 1) {
                            return consumed;
                        }
                        ++focusedIdx;
                        break;
                    }
                    case 4: {
                        // Key 4 mirrors key 2: it jumps to the window's last item, or to the last
                        // item overall, and at item 0 it does nothing.
                        if (!hasFocus || (windowed && (focusedIdx < this.firstVisible || focusedIdx >= this.firstVisible + this.visibleCount))) {
                            focusedIdx = (windowed ? (this.firstVisible + this.visibleCount - 1) : (totalItems - 1));
                            break;
                        }
                        if (focusedIdx == 0) {
                            return consumed;
                        }
                        --focusedIdx;
                        break;
                    }
                    default: {
                        break navigate;
                    }
                }
                // The new index is not applied here but sent to the enclosing TabPanel; without
                // one, the key stays unconsumed.
                final TabPanel tp = this.findTabPanel();
                if (tp == null) {
                    return consumed;
                }
                tp.selectTab(focusedIdx);
                return true;
            }
        }
        return consumed;
    }

    public final void selectIndex(final int idx) {
        // Unlinks every child except the target. If one of those children held Navigator focus,
        // focus moves to the target, or is cleared when there is no target. Otherwise the old
        // focus child is unlinked and the target is linked to its ancestors.
        final Widget2 target = this.itemAt(idx);
        boolean fRestoreAfter = false;
        for (int i = 0; i < this.childCount(); ++i) {
            final Widget2 child = this.getChild(i);
            if (child != target) {
                if (child.isLinked()) {
                    child.unlinkFromAncestors();
                }
                if (Navigator.focusedWidget == child) {
                    fRestoreAfter = true;
                }
            }
        }
        if (target != null) {
            if (fRestoreAfter) {
                Navigator.setFocus(target);
            } else {
                if (this.focusChild != null && this.focusChild != target) {
                    this.focusChild.unlinkFromAncestors();
                }
                target.linkToAncestors(false);
            }
        } else if (fRestoreAfter) {
            Navigator.setFocus((Widget2) null);
        }
        // Mode 0 reuses the widths measured earlier and only recomputes the window around the new
        // focus.
        this.layoutItems(0);
    }

    public final boolean removeAt(final int index) {
        // An out-of-range index returns false and changes nothing.
        final Widget2 target = this.itemAt(index);
        if (target == null) {
            return false;
        }
        super.removeChild(target);
        this.layoutItems(1);
        return true;
    }

    public final void addChild(final Widget2 child) {
        super.addChild(child);
        this.layoutItems(1);
    }

    public final void removeChild(final Widget2 child) {
        if (child == null) {
            this.leftSlot = null;
        } else if (child == null) {
            this.rightSlot = null;
        }
        super.removeChild(child);
        this.layoutItems(1);
    }

    /**
     * scrollDirection 1 remeasures every child; 2 pages the window back and 3 pages it forward by
     * visibleCount; any other value keeps the focused item inside the window. Modes other than 1
     * read slotSizes from an earlier measuring call, so the array must already hold an entry for
     * every child.
     */
    void layoutItems(final int scrollDirection) {
        final int numChildren = this.childCount();
        if (numChildren <= 0) {
            this.firstVisible = -1;
            this.visibleCount = -1;
            return;
        }
        int itemCount = this.itemCount();
        final int scaledGap = Widget2.scaleUnits(this.gap, 0);
        final int scaledPadding = Widget2.scaleUnits(this.padding, 0);
        if (scrollDirection == 1) {
            final int count = this.childCount();
            // A fresh array keeps 4 ints per child plus room for 8 more children; with 3 children
            // it holds (3+8)*4 = 44 ints.
            if (this.slotSizes == null || this.slotSizes.length < count << 2) {
                this.slotSizes = new int[count + 8 << 2];
            }
            int i = 0;
            int j = 0;
            while (i < count) {
                final Widget2 itemWidget = this.getChild(i);
                // IconButton reports separate plain and focused content widths; any other child
                // uses one computeWidth for both.
                if (itemWidget instanceof IconButton) {
                    final IconButton iconBtn = (IconButton) itemWidget;
                    this.slotSizes[j] = iconBtn.getContentWidth(-1);
                    this.slotSizes[j + 1] = iconBtn.getContentWidth(2);
                } else {
                    this.slotSizes[j] = (this.slotSizes[j + 1] = itemWidget.computeWidth(-1));
                }
                ++i;
                j += 4;
            }
        }
        int lw = 0;
        int rw = 0;
        int maxWidth = 1;
        int maxFocusedWidth = 1;
        int index = 0;
        int offset = 0;
        while (index < numChildren) {
            final Widget2 itemWidget = this.getChild(index);
            if (itemWidget == null) {
                lw = this.slotSizes[offset] + scaledGap;
            } else if (itemWidget == null) {
                rw = this.slotSizes[offset] + scaledGap;
            } else {
                // maxWidth and maxFocusedWidth start at 1 and end as the widest plain and focused
                // sizes, so every slot in the row is as wide as the widest child.
                int size = this.slotSizes[offset];
                if (maxWidth < size) {
                    maxWidth = size;
                }
                size = this.slotSizes[offset + 1];
                if (maxFocusedWidth < size) {
                    maxFocusedWidth = size;
                }
            }
            ++index;
            offset += 4;
        }
        // This is the width needed to show every item: two gaps, one focused slot and plain slots
        // for the rest. Gap 2, focused 30, plain 20 and 5 items need 4+30+80 = 114.
        final int naturalSpan = (itemCount > 0) ? (scaledGap * 2 + maxFocusedWidth + (itemCount - 1) * maxWidth) : 0;
        int focusedSlot = -1;
        int focusedIdx = 0;
        boolean hasFocus = false;
        int leftIndex = -1;
        int rightIndex = -1;
        // focusedSlot is the focused child's index and focusedIdx its item position; both end as
        // -1 when no child has focus.
        for (int i2 = 0; i2 < numChildren; ++i2) {
            final Widget2 item = this.getChild(i2);
            if (item == null) {
                leftIndex = i2;
            } else if (item == null) {
                rightIndex = i2;
            } else if (!hasFocus) {
                if (item == this.focusChild) {
                    focusedSlot = i2;
                    hasFocus = true;
                } else {
                    ++focusedIdx;
                }
            }
        }
        if (!hasFocus) {
            focusedIdx = -1;
        }
        int fillLeft = 0;
        int fillRight = 0;
        if (orderBuffer == null || orderBuffer.length < numChildren) {
            orderBuffer = new int[numChildren + 8];
        }
        int shownCount;
        if (itemCount <= 0) {
            int k = 0;
            shownCount = 0;
            while (k < numChildren) {
                orderBuffer[k] = k;
                ++k;
            }
            this.firstVisible = -1;
            this.visibleCount = -1;
        } else if (naturalSpan <= this.getWidth2()) {
            shownCount = itemCount;
            int k = 0;
            int l = numChildren - 1;
            int j2 = 0;
            while (j2 < numChildren) {
                final Widget2 child = this.getChild(j2);
                if (child == null || child == null) {
                    orderBuffer[l--] = j2;
                } else {
                    orderBuffer[k++] = j2;
                }
                ++j2;
            }
            this.firstVisible = 0;
            this.visibleCount = itemCount;
        } else {
            final int available = this.getWidth2() - lw - rw;
            int step = maxWidth + scaledGap;
            // The window holds one focused slot plus as many plain slots as fit in the rest.
            // Available 100, gap 2, focused 30 and plain 20 give 1 + (100-4-30)/22 = 4 shown
            // items, capped at itemCount.
            this.visibleCount = 1 + Game.max((available - scaledGap * 2 - maxFocusedWidth), 0) / step;
            if (this.visibleCount > itemCount) {
                this.visibleCount = itemCount;
            }
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
            }
            // Paging moves the window by a whole page; otherwise it shifts only as far as needed
            // to bring the focused item into view.
            if (scrollDirection == 2) {
                this.firstVisible -= this.visibleCount;
            } else if (scrollDirection == 3) {
                this.firstVisible += this.visibleCount;
            } else if (hasFocus) {
                if (focusedIdx < this.firstVisible) {
                    this.firstVisible = focusedIdx;
                } else if (focusedIdx >= this.firstVisible + this.visibleCount) {
                    this.firstVisible = focusedIdx - this.visibleCount + 1;
                }
            }
            // Clamps the window into range: 7 items with 4 shown and firstVisible 5 gives
            // firstVisible 3.
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
            } else if (this.firstVisible + this.visibleCount > itemCount) {
                this.firstVisible = itemCount - this.visibleCount;
            }
            shownCount = this.visibleCount;
            fillLeft = ((this.firstVisible == 0) ? 1 : 0);
            fillRight = ((this.firstVisible + this.visibleCount == itemCount) ? 1 : 0);
            int front = 0;
            int back = numChildren - 1;
            int pinned = -1;
            int itemPos = 0;
            for (int x = 0; x < numChildren; ++x) {
                final Widget2 child = this.getChild(x);
                if (child == null) {
                    orderBuffer[0] = x;
                } else if (child == null) {
                    pinned = x;
                } else {
                    // Items inside the window fill orderBuffer from the front in order and the
                    // rest fill it from the back, so the first shownCount entries are exactly the
                    // shown children.
                    if (itemPos >= this.firstVisible && itemPos < this.firstVisible + this.visibleCount) {
                        orderBuffer[front++] = x;
                    } else {
                        orderBuffer[back--] = x;
                    }
                    ++itemPos;
                }
                if (pinned >= 0) {
                    orderBuffer[front++] = pinned;
                }
            }
        }
        // Assigns each child's slot width and given width: the focused child gets maxFocusedWidth
        // and its focused size, and every other item gets maxWidth and its plain size.
        int i3 = 0;
        int base = 0;
        while (i3 < numChildren) {
            if (i3 == leftIndex || i3 == rightIndex) {
                this.slotSizes[base + 2] = (this.slotSizes[base + 3] = this.slotSizes[base]);
            } else if (i3 == focusedSlot) {
                this.slotSizes[base + 2] = maxFocusedWidth;
                this.slotSizes[base + 3] = this.slotSizes[base + 1];
            } else {
                this.slotSizes[base + 2] = maxWidth;
                this.slotSizes[base + 3] = this.slotSizes[base];
            }
            ++i3;
            base += 4;
        }
        if (positions == null || positions.length < numChildren) {
            positions = new int[numChildren + 8];
        }
        if (shownCount > 0) {
            int usedWidth = 0;
            for (int j = 0; j < shownCount; ++j) {
                usedWidth += this.slotSizes[(orderBuffer[j] << 2) + 2];
            }
            int spare = this.getWidth2() - usedWidth;
            if (spare < 0) {
                spare = 0;
            }
            // When each gap's share of the spare width is at most the scaled padding, the spare is
            // split into shownCount+1 equal gaps; otherwise slots are packed from the left with
            // the scaled gap between them. Either way a child is centred in its slot, so slot 20
            // and child 14 add 3.
            if (spare / (shownCount + 1) <= scaledPadding) {
                int cursor = 0;
                for (int k2 = 0; k2 < shownCount; ++k2) {
                    final int slot = orderBuffer[k2];
                    final int slotWidth = this.slotSizes[(slot << 2) + 2];
                    final int itemWidth = this.slotSizes[(slot << 2) + 3];
                    // Spare 40 over 3 shown items adds 10, 20 and 30 before the first, second and
                    // third slot, on top of the slot widths already passed.
                    positions[slot] = cursor + spare * (k2 + 1) / (shownCount + 1) + (slotWidth - itemWidth) / 2;
                    cursor += slotWidth;
                }
            } else {
                int cursor = scaledGap;
                for (int k2 = 0; k2 < shownCount; ++k2) {
                    final int slot = orderBuffer[k2];
                    final int slotWidth = this.slotSizes[(slot << 2) + 2];
                    final int itemWidth = this.slotSizes[(slot << 2) + 3];
                    positions[slot] = cursor + (slotWidth - itemWidth) / 2;
                    cursor += slotWidth + scaledGap;
                }
            }
        }
        // items outside the visible window are moved past the right edge
        for (int j = shownCount; j < numChildren; ++j) {
            positions[orderBuffer[j]] = this.getWidth2();
        }
        for (int x = 0; x < numChildren; ++x) {
            final Widget2 child = this.getChild(x);
            // Every child gets its given width and is centred vertically in the row.
            child.setSize(this.slotSizes[(x << 2) + 3], -1);
            if (child == null && fillLeft != 0 || child == null && fillRight != 0) {
                child.setLeft(this.getWidth2());
            } else {
                child.setLeft(positions[x]);
            }
            child.setTop((this.getHeight2() - child.getHeight2()) / 2);
        }
    }

}
