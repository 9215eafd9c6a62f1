/**
 * Row or column container that resizes each child along the cross-axis and
 * stacks children sequentially along the layout axis.
 */
public final class ListLayout extends WidgetGroup {

    /**
     * Selects the stacking axis for measuring, sizing and positioning; every layout method
     * branches on it.
     */
    private boolean horizontal;
    /**
     * Only adjustLastChild reads this and removeChild clears it; nothing in this class assigns it
     * a widget.
     */
    private Widget2 pendingChild = null;

    private ListLayout(TreeNode key, boolean horizontal) {
        super(key, 0, 0, 1, 1);
        // The horizontal argument is ignored, so every instance stacks children top to bottom.
        this.horizontal = false;
    }

    public ListLayout() {
        this(WidgetPainter.listKey, false);
    }

    /**
     * The horizontal branch passes the given height down to the child measurement, while the
     * vertical branch ignores h and passes -1.
     */
    public final int computeWidth(int h) {
        return horizontal ? measureSumWidth(1, h) : measureWidth(1, -1);
    }

    public final int computeHeight(int w) {
        return horizontal ? measureMaxHeight(1, -1) : measureSumHeight(1, w);
    }

    /**
     * Order matters: each child is first stretched to the container's cross-axis size, with -1 for
     * the stacking axis. Only then does the private layoutChildren() restack the positions,
     * because each offset depends on the sizes just set.
     */
    public final void layoutChildren(boolean enforceSizing) {
        super.layoutChildren(enforceSizing);
        ListLayout self = this;
        if (this.horizontal) {
            for (int i = 0; i < self.childCount(); i++) {
                self.getChild(i).setSize(-1, this.getHeight2());
            }

        } else {
            for (int i = 0; i < self.childCount(); i++) {
                self.getChild(i).setSize(this.getWidth2(), -1);
            }
        }

        this.layoutChildren();
    }

    /**
     * Positions only the newly appended child, directly after its predecessor, rather than
     * restacking every child. For example, a previous child at top 10 with height 20 puts the new
     * child at top 30; the first child goes to 0.
     */
    public final void addChild(Widget2 widget) {
        super.addChild(widget);
        ListLayout self = this;
        int i = self.childCount();
        Widget2 last = self.getChild(i - 1);
        Widget2 previous = i >= 2 ? self.getChild(i - 2) : null;
        if (this.horizontal) {
            last.setLeft(previous != null ? previous.getLeft() + previous.getWidth2() : 0);
            last.setTop(0);
            last.setSize(-1, this.getHeight2());
        } else {
            last.setLeft(0);
            last.setTop(previous != null ? previous.getTop() + previous.getHeight2() : 0);
            last.setSize(this.getWidth2(), -1);
        }

        if (last == null) {
            this.adjustLastChild();
        }
    }

    public final void removeChild(Widget2 widget) {
        if (widget == null) {
            this.pendingChild = null;
        }

        super.removeChild(widget);
        this.layoutChildren();
    }

    /**
     * Restacks all children from a running offset, so removals close the gap. For example, heights
     * 12, 8 and 20 give tops 0, 12 and 20.
     */
    private void layoutChildren() {
        int extent;
        if (this.horizontal) {
            extent = 0;

            for (int i = 0; i < this.childCount(); i++) {
                this.getChild(i).setLeft(extent);
                this.getChild(i).setTop(0);
                extent += this.getChild(i).getWidth2();
            }
        } else {
            extent = 0;

            for (int i = 0; i < this.childCount(); i++) {
                this.getChild(i).setLeft(0);
                this.getChild(i).setTop(extent);
                extent += this.getChild(i).getHeight2();
            }
        }
    }

    /**
     * This has an effect only on the horizontal axis. Any width left after summing the children
     * goes to pendingChild: a container 100 wide with children summing to 80 grows it by 20.
     */
    private void adjustLastChild() {
        if (this.horizontal) {
            int extent = 0;

            for (int i = 0; i < this.childCount(); i++) {
                extent += this.getChild(i).getWidth2();
            }

            if (extent < this.getWidth2()) {
                this.pendingChild.setSize(this.pendingChild.getWidth2() + (this.getWidth2() - extent), this.pendingChild.getHeight2());
            }
        }

    }
}
