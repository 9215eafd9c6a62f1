/**
 * Screen with three slots. Head is pinned to the top, body to the bottom, and foot is aligned
 * inside whatever space is left between them.
 */
public abstract class SlotPanel extends Scene {

    private boolean fixedWidth;
    private boolean fixedHeight;
    Widget2 headSlot;
    Widget2 bodySlot;
    private boolean bodyPending;
    private int pendingId;
    Widget2 footSlot;
    private int slotAlign;

    private SlotPanel(final TreeNode lb, final boolean fixedWidth, final boolean fixedHeight, final boolean opaque) {
        // Falls back to 1 while the screen size is still unknown, so the scene never gets a zero
        // or negative size.
        super(lb, 0, 0, Game.screenWidth > 0 ? Game.screenWidth : 1, Game.screenHeight > 0 ? Game.screenHeight : 1);
        this.pendingId = -1;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        this.opaque = opaque;
    }

    protected SlotPanel(final boolean fixedWidth, final boolean fixedHeight, final boolean opaque) {
        this(WidgetPainter.panelKey, fixedWidth, fixedHeight, opaque);
    }

    public int computeWidth(final int hWeight) {
        if (this.fixedWidth || Game.screenWidth <= 0) {
            if (Game.screenWidth > 0) {
                return Game.screenWidth;
            }
            return 1;
        }
        // Uses the widest slot, but never less than 1 and never more than the screen width.
        int max = 1;
        int w;
        if (this.headSlot != null && (w = this.headSlot.computeWidth(-1)) > max) {
            max = w;
        }
        if (this.bodySlot != null && (w = this.bodySlot.computeWidth(-1)) > max) {
            max = w;
        }
        if (this.footSlot != null && (w = this.footSlot.computeWidth(-1)) > max) {
            max = w;
        }
        if (max <= Game.screenWidth) {
            return max;
        }
        return Game.screenWidth;
    }

    public int computeHeight(final int hWeight) {
        if (this.fixedHeight || Game.screenHeight <= 0) {
            if (Game.screenHeight > 0) {
                return Game.screenHeight;
            }
            return 1;
        }
        int h = 0;
        if (this.headSlot != null) {
            h += this.headSlot.computeHeight(hWeight);
        }
        if (this.bodySlot != null) {
            h += this.bodySlot.computeHeight(hWeight);
        }
        if (this.footSlot != null) {
            h += this.footSlot.computeHeight(hWeight);
        }
        if (h > Game.screenHeight) {
            return Game.screenHeight;
        }
        if (h <= 0) {
            return 1;
        }
        return h;
    }

    public final void layoutChildren(final boolean force) {
        super.layoutChildren(force);
        this.layoutSlots();
    }

    public final void setHeadSlot(final Widget2 slot) {
        if (this.headSlot != null) {
            // Calls super.removeChild here because this class's removeChild would clear the slot
            // field and lay out again before the new slot is in place.
            super.removeChild(this.headSlot);
        }
        if (slot != null) {
            this.addChild(slot);
        }
        this.headSlot = slot;
        this.layoutSlots();
    }

    public final void setBodySlot(final Widget2 slot, final boolean pending) {
        if (this.bodySlot != null) {
            super.removeChild(this.bodySlot);
        }
        if (slot != null) {
            this.addChild(slot);
        }
        this.bodySlot = slot;
        this.bodyPending = pending;
        this.layoutSlots();
    }

    public final void setFootSlot(final Widget2 slot, final int alignment) {
        if (this.footSlot != null) {
            super.removeChild(this.footSlot);
        }
        if (slot != null) {
            this.addChild(slot);
        }
        this.footSlot = slot;
        this.slotAlign = alignment;
        this.layoutSlots();
    }

    public final void removeChild(final Widget2 child) {
        if (child == this.headSlot) {
            this.headSlot = null;
            this.layoutSlots();
        } else if (child == this.bodySlot) {
            this.bodySlot = null;
            this.layoutSlots();
        } else if (child == this.footSlot) {
            this.footSlot = null;
            this.layoutSlots();
        }
        super.removeChild(child);
    }

    private void layoutSlots() {
        // Completes any pending widget left over from the previous layout before a new one can be
        // recorded.
        if (this.pendingId >= 0) {
            final Widget w = Navigator.findTimer(this.pendingId);
            if (w != null) {
                w.complete();
            }
            this.pendingId = -1;

        }
        int yOff = 0;
        int left = this.getHeight2();
        if (this.headSlot != null) {
            this.headSlot.setLeft(0);
            this.headSlot.setTop(0);
            this.headSlot.setSize(this.getWidth2(), -1);
            int h = this.headSlot.getHeight2();
            // Each slot is capped at the remaining height minus 1, so the foot slot always keeps
            // at least 1 pixel.
            if (h >= left) {
                h = left - 1;
            }
            yOff += h;
            left -= h;
        }
        if (this.bodySlot != null) {
            this.bodySlot.setSize(this.getWidth2(), -1);
            this.bodySlot.setLeft(0);
            // Places the body slot against the bottom of the space that remains below the head
            // slot.
            this.bodySlot.setTop(yOff + left - this.bodySlot.getHeight2());
            int h = this.bodySlot.getHeight2();
            if (h >= left) {
                h = left - 1;
            }
            left -= h;
        }
        if (this.footSlot != null) {
            WidgetGroup.alignChild(this.footSlot, this.slotAlign, 0, yOff, this.getWidth2(), left, true);
        }
        if (this.bodySlot != null && this.bodyPending) {
            final Widget pending = WidgetPainter.createSlideAnimation(this.bodySlot);
            if (pending != null) {
                this.pendingId = pending.serial;
                pending.start();
            }
        }
    }
}
