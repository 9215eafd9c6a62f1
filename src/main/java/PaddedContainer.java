/**
 * Single-child layout wrapper that measures its child plus scaled insets and
 * places the child using the widget alignment constants in the padded bounds.
 */
public final class PaddedContainer extends WidgetGroup {

    /**
     * This is the single wrapped widget. It is null when none was given or after it is removed.
     */
    Widget2 child;
    /**
     * Both paddings are kept in unscaled units and pass through Widget2.scaleUnits each time they
     * are used.
     */
    private int hPadding;
    private int vPadding;
    /**
     * This alignment constant is handed to WidgetGroup.alignChild, and the constructor sets it to
     * 15.
     */
    private int borderStyle;
    private boolean childTakesPointer = false;
    private boolean childTakesFocus = false;

    private PaddedContainer(TreeNode key, Widget2 button, int align, int hPadding, int vPadding, boolean drag) {
        // The static paddedSize is used because the fields cannot be set before the super call. An
        // absent button measures as 0, which yields the padding-only size.
        super(key, 0, 0, paddedSize(button != null ? button.getWidth2() : 0, hPadding), paddedSize(button != null ? button.getHeight2() : 0, vPadding));
        if (button != null) {
            // Focusability and dragging move from the child to this wrapper; childTakesPointer and
            // childTakesFocus record that, and the routing below depends on them.
            this.takesPointer = button.takesPointer;
            button.takesPointer = false;
            if (this.takesPointer) {
                this.childTakesPointer = true;
            }
            this.takesFocus = button.takesFocus;
            button.takesFocus = false;
            if (this.takesFocus) {
                this.childTakesFocus = true;
            }
            this.addChild(button);
        }
        this.child = button;
        this.borderStyle = 15;
        this.hPadding = hPadding;
        this.vPadding = vPadding;
        // Places the child inside the padded bounds without resizing it.
        this.layoutChild(false);
    }

    public PaddedContainer(Widget2 button, int padding) {
        this(WidgetPainter.rootKey, button, 15, padding, padding, true);
    }

    public PaddedContainer(Widget2 button, int hPadding, int vPadding) {
        this(WidgetPainter.rootKey, button, 15, hPadding, vPadding, true);
    }

    public final int computeWidth(int h) {
        if (this.child != null) {
            // Strips the vertical padding from the available height before asking the child, then
            // adds the horizontal padding to its answer. With a scaled padding of 4 on both axes
            // and h=50, the child is asked with 42; if it returns 30, the result is 38.
            return paddedSize(this.child.computeWidth(unpaddedSize(h, this.vPadding)), this.hPadding);
        } else {
            return paddedSize(0, this.hPadding);
        }
    }

    public final int computeHeight(int w) {
        if (this.child != null) {
            // This mirrors computeWidth with the axes swapped. A negative w stays negative through
            // unpaddedSize, so an unconstrained query stays unconstrained.
            return paddedSize(this.child.computeHeight(unpaddedSize(w, this.hPadding)), this.vPadding);
        } else {
            return paddedSize(0, this.vPadding);
        }
    }

    public final boolean isFocusable() {
        // While the child's takesFocus flag is copied from the wrapper's only for this query, the
        // child answers the focus check; the flag is restored afterwards.
        if (this.child != null && this.childTakesFocus) {
            if (super.isFocusable()) {
                boolean takesFocus = this.child.takesFocus;
                this.child.takesFocus = this.takesFocus;
                boolean result = this.child.isFocusable();
                this.child.takesFocus = takesFocus;
                return result;
            } else {
                return false;
            }
        } else {
            return super.isFocusable();
        }
    }

    public final void layoutChildren(boolean invalidateLayout) {
        super.layoutChildren(invalidateLayout);
        layoutChild(true);
    }

    public final void fire() {
        // Activation goes to the child only when focus handling was taken over from it in the
        // constructor.
        if (this.child != null && this.childTakesFocus) {
            this.child.fire();
        } else {
            super.fire();
        }
    }

    public final boolean handleKeyEvent(int keyCode, int quantity, int modifierMask) {
        // A key event is not handled here. Focus traversal is scheduled to the child and false is
        // returned.
        if (this.child != null && this.childTakesFocus) {
            Navigator.scheduleTraverse(this.child);
            return false;
        } else {
            return super.handleKeyEvent(keyCode, quantity, modifierMask);
        }
    }

    public final boolean onKeyRelease(int keyCode, int quantity, int modifierMask) {
        if (this.child != null && this.childTakesFocus) {
            Navigator.scheduleTraverse(this.child);
            return false;
        } else {
            return super.onKeyRelease(keyCode, quantity, modifierMask);
        }
    }

    public final void open() {
        // Opening and the three pointer handlers below follow childTakesPointer, not the focus
        // flag.
        if (this.child != null && this.childTakesPointer) {
            this.child.open();
        } else {
            super.open();
        }
    }

    public final boolean onPointerPressed(int deltaX, int currentX, boolean isFirstEvent) {
        return this.child != null && this.childTakesPointer ? this.child.onPointerPressed(deltaX, currentX, isFirstEvent) : super.onPointerPressed(deltaX, currentX, isFirstEvent);
    }

    public final boolean onPointerDragged(int touchId, int targetX, int targetY, int interactionMode, boolean timestamp) {
        return this.child != null && this.childTakesPointer ? this.child.onPointerDragged(touchId, targetX, targetY, interactionMode, timestamp) : super.onPointerDragged(touchId, targetX, targetY, interactionMode, timestamp);
    }

    public final boolean onPointerReleased(int targetX, int targetY, int touchId, int interactionMode, boolean timestamp) {
        return this.child != null && this.childTakesPointer ? this.child.onPointerReleased(targetX, targetY, touchId, interactionMode, timestamp) : super.onPointerReleased(targetX, targetY, touchId, interactionMode, timestamp);
    }

    public final void removeChild(Widget2 widget) {
        // Dropping the wrapped child also drops the interaction flags the wrapper took over from
        // it. After that, events fall through to the superclass handlers.
        if (widget == this.child) {
            if (this.childTakesPointer) {
                this.takesPointer = false;
                this.childTakesPointer = false;
            }
            if (this.takesFocus) {
                this.takesFocus = false;
                this.childTakesFocus = false;
            }
            this.child = null;
        }
        super.removeChild(widget);
    }

    private void layoutChild(boolean resize) {
        if (this.child == null) {
            return;
        } else {
            int hPadding = Widget2.scaleUnits(this.hPadding, 0);
            // Clamps the padding so at least one pixel remains inside. With a width of 10 and a
            // scaled padding of 6, 13 > 10, so the padding becomes 11/2-1 = 4, leaving an inner
            // width of 2.
            if (hPadding * 2 + 1 > this.getWidth2()) {
                hPadding = (this.getWidth2() + 1) / 2 - 1;
            }
            int vPadding = Widget2.scaleUnits(this.vPadding, 0);
            if (vPadding * 2 + 1 > this.getHeight2()) {
                vPadding = (this.getHeight2() + 1) / 2 - 1;
            }
            WidgetGroup.alignChild(this.child, this.borderStyle, hPadding, vPadding, this.getWidth2() - hPadding * 2, this.getHeight2() - vPadding * 2, resize);
            return;
        }
    }

    /**
     * An empty or zero-size child yields a single scaled padding, not a doubled one, or 1 if the
     * padding scales to 0 or less. Otherwise, with inner 20 and scaled padding 3, the result is
     * 26.
     */
    private static int paddedSize(int innerSize, int padding) {
        int scaled = Widget2.scaleUnits(padding, 0);
        if (innerSize <= 0) {
            if (scaled > 0) {
                return scaled;
            } else {
                return 1;
            }
        } else {
            return innerSize + scaled * 2;
        }
    }

    /**
     * A non-positive outer size, such as -1 for unconstrained, passes through unchanged. Otherwise
     * both paddings are removed with a floor of 1: an outer size of 5 with a scaled padding of 4
     * gives -3, which becomes 1.
     */
    private static int unpaddedSize(int outerSize, int padding) {
        if (outerSize <= 0) {
            return outerSize;
        }
        int innerSize = outerSize - Widget2.scaleUnits(padding, 0) * 2;
        if (innerSize > 0) {
            return innerSize;
        } else {
            return 1;
        }
    }
}
