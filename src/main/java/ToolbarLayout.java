/*
 * Lays out up to three optional children in one row: left from the left edge, right against the
 * right edge, and center taking what remains between them. Preferred width and height come from
 * static helpers that take the children's sizes plus a spacing from computeGap. That spacing is
 * either the scaled configured gap or a quarter of the tallest child. An image stored under
 * hBarImageKey overrides the height. Each child setter and removeChild updates the slot field and
 * then calls placeChildren, which repositions, and on a real layout pass resizes, every present
 * child.
 */
import javax.microedition.lcdui.Image;

/**
 * Three-slot row layout with left, center and right children. Spacing comes
 * from the configured gap or from a quarter of the tallest child; an icon, if
 * set, fixes the height.
 */
public class ToolbarLayout extends WidgetGroup {

    /**
     * These slot fields must stay in step with the group's children, because placeChildren
     * positions only what these fields reference.
     */
    Widget2 leftChild;
    Widget2 centerChild;
    private Widget2 rightChild;
    /**
     * A negative gap means the spacing is derived from the child heights; otherwise it is scaled.
     */
    private int gap;
    /**
     * This is passed as the configured gap to the height helper only, so it sets vertical margins
     * independently of the horizontal gap.
     */
    private int padding;

    public ToolbarLayout(TreeNode key, Widget2 left, Widget2 center, Widget2 right, Image icon, int gap, int padding) {
        // The static helpers are used because instance fields cannot be set before the super call.
        // Absent children measure as 0 width and height.
        super(key, 0, 0, computeWidth(left != null ? left.getWidth2() : 0, left != null ? left.getHeight2() : 0, center != null ? center.getWidth2() : 0, center != null ? center.getHeight2() : 0, right != null ? right.getWidth2() : 0, right != null ? right.getHeight2() : 0, gap), computeHeight(left != null ? left.getHeight2() : 0, center != null ? center.getHeight2() : 0, right != null ? right.getHeight2() : 0, icon, padding));
        // Cached values for the bar image key are restored first, so an explicit icon set next
        // overrides them.
        WidgetPainter.restoreCachedValues(this, WidgetPainter.hBarImageKey);
        if (icon != null) {
            this.setPropInternal(WidgetPainter.hBarImageKey, icon, false, false);
        }

        this.leftChild = left;
        this.centerChild = center;
        this.rightChild = right;
        this.gap = gap;
        this.padding = padding;
        // Uses the children's current sizes without resizing them, before they are added to the
        // group.
        this.placeChildren(false);
        if (left != null) {
            this.addChild(left);
        }

        if (center != null) {
            this.addChild(center);
        }

        if (right != null) {
            this.addChild(right);
        }
    }

    public ToolbarLayout(Widget2 left, Widget2 center, Widget2 right) {
        this(WidgetPainter.rootKey, left, center, right, null, -1, -1);
    }

    public final int computeWidth(int h) {
        // Ignores h and asks every child for its unconstrained size (-1), then applies the same
        // formula as the constructor.
        return computeWidth(this.leftChild != null ? this.leftChild.computeWidth(-1) : 0, this.leftChild != null ? this.leftChild.computeHeight(-1) : 0, this.centerChild != null ? this.centerChild.computeWidth(-1) : 0, this.centerChild != null ? this.centerChild.computeHeight(-1) : 0, this.rightChild != null ? this.rightChild.computeWidth(-1) : 0, this.rightChild != null ? this.rightChild.computeHeight(-1) : 0, this.gap);
    }

    public final int computeHeight(int w) {
        // The image used is the one for the current status, so switching status can change the
        // height.
        return computeHeight(this.leftChild != null ? this.leftChild.computeHeight(-1) : 0, this.centerChild != null ? this.centerChild.computeHeight(-1) : 0, this.rightChild != null ? this.rightChild.computeHeight(-1) : 0, (Image) this.getProp(WidgetPainter.hBarImageKey.getChildAt(this.getStatus())), this.padding);
    }

    public final Widget2 getCenterChild() {
        return this.centerChild;
    }

    public final void layoutChildren(boolean enforceSizing) {
        super.layoutChildren(enforceSizing);
        this.placeChildren(true);
    }

    public final void setLeftChild(Widget2 button) {
        if (this.leftChild != null) {
            // Removal goes through super.removeChild so the override below does not clear the slot
            // and re-place the children before the new widget is stored.
            super.removeChild(this.leftChild);
        }

        if (button != null) {
            this.addChild(button);
        }

        this.leftChild = button;
        this.placeChildren(true);
    }

    public final void setCenterChild(Widget2 button) {
        if (this.centerChild != null) {
            super.removeChild(this.centerChild);
        }

        if (button != null) {
            this.addChild(button);
        }

        this.centerChild = button;
        this.placeChildren(true);
    }

    public final void setRightChild(Widget2 button) {
        if (this.rightChild != null) {
            super.removeChild(this.rightChild);
        }

        if (button != null) {
            this.addChild(button);
        }

        this.rightChild = button;
        this.placeChildren(true);
    }

    public final void removeChild(Widget2 widget) {
        // Clears only the slot the widget occupies, then re-places the remaining children before
        // the group drops it.
        if (widget == this.leftChild) {
            this.leftChild = null;
            this.placeChildren(true);
        } else if (widget == this.centerChild) {
            this.centerChild = null;
            this.placeChildren(true);
        } else if (widget == this.rightChild) {
            this.rightChild = null;
            this.placeChildren(true);
        }

        super.removeChild(widget);
    }

    // Left child is placed first, right child against the right edge, center child fills the rest.
    private void placeChildren(boolean enforceSizing) {
        if (this.leftChild == null && this.centerChild == null && this.rightChild == null) {
            return;
        } else {
            int width = this.getWidth2();
            int height = this.getHeight2();
            int leftWidth;
            int leftHeight;
            int centerHeight;
            int rightWidth;
            int rightHeight;
            // A real layout pass asks the children for their preferred sizes; the constructor pass
            // uses their current sizes instead.
            if (enforceSizing) {
                leftWidth = this.leftChild != null ? this.leftChild.computeWidth(-1) : 0;
                leftHeight = this.leftChild != null ? this.leftChild.computeHeight(-1) : 0;
                centerHeight = this.centerChild != null ? this.centerChild.computeHeight(-1) : 0;
                rightWidth = this.rightChild != null ? this.rightChild.computeWidth(-1) : 0;
                rightHeight = this.rightChild != null ? this.rightChild.computeHeight(-1) : 0;
            } else {
                leftWidth = this.leftChild != null ? this.leftChild.getWidth2() : 0;
                leftHeight = this.leftChild != null ? this.leftChild.getHeight2() : 0;
                centerHeight = this.centerChild != null ? this.centerChild.getHeight2() : 0;
                rightWidth = this.rightChild != null ? this.rightChild.getWidth2() : 0;
                rightHeight = this.rightChild != null ? this.rightChild.getHeight2() : 0;
            }

            int spacing = computeGap(leftHeight, centerHeight, rightHeight, this.gap);
            // Caps each side child at an equal share of the width minus one spacing: a width of
            // 100, a spacing of 5 and three children give 31. The count is at least 1 here because
            // the all-null case returned earlier.
            int maxSlot = (width - spacing) / ((this.leftChild != null ? 1 : 0) + (this.centerChild != null ? 1 : 0) + (this.rightChild != null ? 1 : 0));
            if (maxSlot <= 0) {
                maxSlot = 1;
            }

            // Layout begins one spacing in from the left, and remaining tracks the width still
            // free to the right of x.
            int x = spacing;
            int remaining = width - spacing;
            int slotWidth;
            int slotHeight;
            if (this.leftChild != null) {
                slotWidth = leftWidth;
                if (leftWidth > maxSlot) {
                    slotWidth = maxSlot;
                }

                slotHeight = leftHeight;
                if (leftHeight > height) {
                    slotHeight = height;
                }

                this.leftChild.setLeft(x);
                // Children shorter than the bar are vertically centered; taller ones are clipped
                // to the bar height.
                this.leftChild.setTop((height - slotHeight) / 2);
                if (enforceSizing) {
                    this.leftChild.setSize(slotWidth, slotHeight);
                }

                x += slotWidth + spacing;
                remaining -= slotWidth + spacing;
            }

            // Reserves the trailing spacing at the right edge. With a width of 100, a spacing of
            // 5, a left width of 20 and a right width of 20: x becomes 30 and remaining 65. The
            // right child is placed at 75, which leaves 40 for the center child starting at 30.
            remaining -= spacing;
            if (this.rightChild != null) {
                slotWidth = rightWidth;
                if (rightWidth > maxSlot) {
                    slotWidth = maxSlot;
                }

                slotHeight = rightHeight;
                if (rightHeight > height) {
                    slotHeight = height;
                }

                this.rightChild.setLeft(x + remaining - slotWidth);
                this.rightChild.setTop((height - slotHeight) / 2);
                if (enforceSizing) {
                    this.rightChild.setSize(slotWidth, slotHeight);
                }

                remaining -= slotWidth + spacing;
            }

            if (this.centerChild != null) {
                slotHeight = centerHeight;
                if (centerHeight > height) {
                    slotHeight = height;
                }

                this.centerChild.setLeft(x);
                this.centerChild.setTop((height - slotHeight) / 2);
                if (enforceSizing) {
                    // The center child takes whatever width is left, with a minimum of 1.
                    this.centerChild.setSize(remaining > 0 ? remaining : 1, slotHeight);
                }
            }
        }
    }

    /**
     * A non-negative gap is scaled and used as is. Otherwise the result is the rounded-up quarter
     * of the tallest positive height: heights 10, 0 and 17 give 3, then 5.
     */
    private static int computeGap(int leftHeight, int centerHeight, int rightHeight, int configuredGap) {
        if (configuredGap >= 0) {
            return Widget2.scaleUnits(configuredGap, 0);
        } else {
            int resolvedGap = 0;
            if (leftHeight > 0) {
                resolvedGap = (leftHeight + 3) / 4;
            }

            if (centerHeight > 0 && (centerHeight + 3) / 4 > resolvedGap) {
                resolvedGap = (centerHeight + 3) / 4;
            }

            if (rightHeight > 0 && (rightHeight + 3) / 4 > resolvedGap) {
                resolvedGap = (rightHeight + 3) / 4;
            }

            return resolvedGap;
        }
    }

    /**
     * Sums a leading gap plus each present width followed by one gap. Widths 20, 40 and 20 with a
     * gap of 5 give 5+25+45+25 = 100, which matches the placement traced above. With no children,
     * only the gap remains and 1 is returned.
     */
    private static int computeWidth(int leftWidth, int leftHeight, int centerWidth, int centerHeight, int rightWidth, int rightHeight, int configuredGap) {
        int resolvedGap = computeGap(leftHeight, centerHeight, rightHeight, configuredGap);
        int totalWidth = resolvedGap;
        if (leftWidth > 0) {
            totalWidth = resolvedGap + (leftWidth + resolvedGap);
        }

        if (centerWidth > 0) {
            totalWidth = centerWidth + totalWidth + resolvedGap;
        }

        if (rightWidth > 0) {
            totalWidth = rightWidth + totalWidth + resolvedGap;
        }

        if (totalWidth > resolvedGap) {
            return totalWidth;
        } else {
            return 1;
        }
    }

    /**
     * An icon fixes the height outright. Otherwise the tallest child is taken plus the gap on both
     * sides, with a minimum of 1: heights 12 and 20 with a derived gap of 5 give 30.
     */
    private static int computeHeight(int leftHeight, int centerHeight, int rightHeight, Image icon, int configuredGap) {
        if (icon != null) {
            return icon.getHeight();
        } else {
            int resolvedGap = computeGap(leftHeight, centerHeight, rightHeight, configuredGap);
            int resultHeight = 1;
            if (leftHeight > 0 && leftHeight + resolvedGap * 2 > 1) {
                resultHeight = leftHeight + resolvedGap * 2;
            }

            if (centerHeight > 0 && centerHeight + resolvedGap * 2 > resultHeight) {
                resultHeight = centerHeight + resolvedGap * 2;
            }

            if (rightHeight > 0 && rightHeight + resolvedGap * 2 > resultHeight) {
                resultHeight = rightHeight + resolvedGap * 2;
            }

            return resultHeight;
        }
    }
}
