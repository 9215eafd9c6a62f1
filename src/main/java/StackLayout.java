/**
 * Container whose size is the bounding box of its children: after every add or remove it becomes
 * as wide as the furthest right edge and as tall as the lowest bottom edge, at least 1 by 1. The
 * measure methods return that stored size rather than measuring again.
 */
public final class StackLayout extends WidgetGroup {

    public StackLayout() {
        super(WidgetPainter.rootKey, 0, 0, 1, 1);
    }

    public final void addChild(final Widget2 child) {
        super.addChild(child);
        this.relayout();
    }

    public final void removeChild(final Widget2 child) {
        super.removeChild(child);
        this.relayout();
    }

    public final int computeWidth(final int hWeight) {
        return this.getWidth2();
    }

    public final int computeHeight(final int hWeight) {
        return this.getHeight2();
    }

    private void relayout() {
        int maxHeight = 1;
        final int count = this.childCount();
        int maxWidth = 1;
        for (int i = 0; i < count; ++i) {
            final Widget2 child = this.getChild(i);
            final int right = child.getLeft() + child.getWidth2();
            final int bottom = child.getTop() + child.getHeight2();
            if (maxWidth < right) {
                maxWidth = right;
            }
            if (maxHeight < bottom) {
                maxHeight = bottom;
            }
        }
        this.setSize(maxWidth, maxHeight);
    }
}
