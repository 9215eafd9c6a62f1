/**
 * Screen with three slots. Head is pinned to the top, the footer to the bottom, and the content
 * is aligned inside whatever space is left between them.
 */
public abstract class SlotPanel extends Scene {

    /**
     * When set, computeWidth or computeHeight returns the full screen size instead of measuring
     * the slots.
     */
    private boolean fixedWidth;
    private boolean fixedHeight;
    Widget2 headSlot;
    Widget2 footerSlot;
    /**
     * slideFooter makes layoutSlots animate the footer after each layout; slideSerial holds the
     * running animation's serial, or -1 when none is running.
     */
    private boolean slideFooter;
    private int slideSerial;
    Widget2 contentSlot;
    /**
     * Alignment code handed to WidgetGroup.alignChild when placing the content slot.
     */
    private int slotAlign;

    private SlotPanel(final TreeNode lb, final boolean fixedWidth, final boolean fixedHeight, final boolean opaque) {
        // Starts at the screen size, using 1 in any dimension where the screen size is not yet
        // positive.
        super(lb, 0, 0, Game.screenWidth > 0 ? Game.screenWidth : 1, Game.screenHeight > 0 ? Game.screenHeight : 1);
        this.slideSerial = -1;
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
        // Without a fixed width, the result is the widest of the three slots, at least 1 and at
        // most the screen width.
        int max = 1;
        int w;
        if (this.headSlot != null && (w = this.headSlot.computeWidth(-1)) > max) {
            max = w;
        }
        if (this.footerSlot != null && (w = this.footerSlot.computeWidth(-1)) > max) {
            max = w;
        }
        if (this.contentSlot != null && (w = this.contentSlot.computeWidth(-1)) > max) {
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
        // Sums the slot heights and clamps the result to between 1 and the screen height.
        int h = 0;
        if (this.headSlot != null) {
            h += this.headSlot.computeHeight(hWeight);
        }
        if (this.footerSlot != null) {
            h += this.footerSlot.computeHeight(hWeight);
        }
        if (this.contentSlot != null) {
            h += this.contentSlot.computeHeight(hWeight);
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
        // super.removeChild bypasses this class's override, which would clear the slot field and
        // lay out again mid-swap; here the field is set and layout runs only after the new slot is
        // added.
        if (this.headSlot != null) {
            super.removeChild(this.headSlot);
        }
        if (slot != null) {
            this.addChild(slot);
        }
        this.headSlot = slot;
        this.layoutSlots();
    }

    public final void setFooterSlot(final Widget2 slot, final boolean pending) {
        if (this.footerSlot != null) {
            super.removeChild(this.footerSlot);
        }
        if (slot != null) {
            this.addChild(slot);
        }
        this.footerSlot = slot;
        // A pending footer slides in through the animation started at the end of layoutSlots.
        this.slideFooter = pending;
        this.layoutSlots();
    }

    public final void setContentSlot(final Widget2 slot, final int alignment) {
        if (this.contentSlot != null) {
            super.removeChild(this.contentSlot);
        }
        if (slot != null) {
            this.addChild(slot);
        }
        this.contentSlot = slot;
        this.slotAlign = alignment;
        this.layoutSlots();
    }

    public final void removeChild(final Widget2 child) {
        // Removing a slot widget through this method clears its field first, so the relayout
        // leaves it out.
        if (child == this.headSlot) {
            this.headSlot = null;
            this.layoutSlots();
        } else if (child == this.footerSlot) {
            this.footerSlot = null;
            this.layoutSlots();
        } else if (child == this.contentSlot) {
            this.contentSlot = null;
            this.layoutSlots();
        }
        super.removeChild(child);
    }

    private void layoutSlots() {
        // A slide still running from the previous layout is completed and forgotten before the
        // slots are placed again.
        if (this.slideSerial >= 0) {
            final Widget w = Navigator.findTimer(this.slideSerial);
            if (w != null) {
                w.complete();
            }
            this.slideSerial = -1;

        }
        int yOff = 0;
        // left tracks the height not yet taken. With panel height 320, head 40 and footer 50, the
        // content gets top 40 and height 230, and the footer top is 40+280-50 = 270.
        int left = this.getHeight2();
        if (this.headSlot != null) {
            this.headSlot.setLeft(0);
            this.headSlot.setTop(0);
            this.headSlot.setSize(this.getWidth2(), -1);
            int h = this.headSlot.getHeight2();
            // Each slot is capped at the remaining height minus 1, so the content slot always keeps
            // at least 1 pixel.
            if (h >= left) {
                h = left - 1;
            }
            yOff += h;
            left -= h;
        }
        if (this.footerSlot != null) {
            this.footerSlot.setSize(this.getWidth2(), -1);
            this.footerSlot.setLeft(0);
            // Places the footer slot against the bottom of the space that remains below the head
            // slot.
            this.footerSlot.setTop(yOff + left - this.footerSlot.getHeight2());
            int h = this.footerSlot.getHeight2();
            if (h >= left) {
                h = left - 1;
            }
            left -= h;
        }
        if (this.contentSlot != null) {
            // The content is aligned with slotAlign inside the band between head and footer.
            WidgetGroup.alignChild(this.contentSlot, this.slotAlign, 0, yOff, this.getWidth2(), left, true);
        }
        if (this.footerSlot != null && this.slideFooter) {
            final Widget pending = WidgetPainter.createSlideAnimation(this.footerSlot);
            if (pending != null) {
                // The serial is kept so the next layoutSlots can find this animation through
                // Navigator.findTimer and complete it.
                this.slideSerial = pending.serial;
                pending.start();
            }
        }
    }
}
