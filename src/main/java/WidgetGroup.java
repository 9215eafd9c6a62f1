/*
 * Holds an ordered, growable array of child widgets and forwards detach, parent changes and focus
 * gained or lost to each child. addChild and removeChild keep each child's parent link, bounds and
 * the navigator's focus consistent: adding may hand focus to the new child, and removing a child
 * that holds focus moves the focus elsewhere. The measuring helpers give the widest or tallest
 * child, or the sum of widths or heights, never less than 1, and alignChild places one child in an
 * area according to alignment bits.
 */
import javax.microedition.lcdui.Graphics;

public abstract class WidgetGroup extends Widget2 {

    boolean clipsChildren;
    /**
     * Starts with 8 slots; the first childCount entries are in use and the rest are null.
     */
    private Widget2[] children = new Widget2[8];
    private int childCount;
    /**
     * Set only through setFocusChild; addChild relinks a nested group's focusChild when that group
     * is added.
     */
    public Widget2 focusChild;

    protected WidgetGroup(TreeNode parent, int dx, int dy, int w, int h) {
        super(parent, dx, dy, w, h);
    }

    /**
     * Layout runs only when the superclass reports a change, and layoutChildren(false) returns at
     * once here, so only overriding classes act on that call.
     */
    public final boolean setSize(int w, int h) {
        boolean changed = super.setSize(w, h);
        if (changed)
            layoutChildren(false);
        return changed;
    }

    /**
     * With force set, the call recurses into every nested group; the base class does nothing else.
     */
    public void layoutChildren(boolean force) {
        if (!force)
            return;
        for (int i = 0; i < childCount; i++) {
            if (children[i] instanceof WidgetGroup) {
                ((WidgetGroup) children[i]).layoutChildren(true);
            }
        }
    }

    protected boolean paintChild(Graphics g, Widget2 child) {
        return false;
    }

    public void addChild(Widget2 child) {
        // A child still in another group is removed from it first, so it never sits in two groups.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        // When full, the array grows by 8 slots, so 8 children in 8 slots become 8 in 16.
        if (childCount >= children.length) {
            Widget2[] temp = children;
            children = new Widget2[childCount + 8];
            System.arraycopy(temp, 0, children, 0, childCount);
        }
        children[childCount++] = child;
        child.parent = this;
        child.updateBounds();
        child.onParentChanged(null, this);
        // When nothing has focus and this group is on the current screen, focus goes to the new
        // child or the first widget inside it that can take the focus.
        if (Navigator.focusedWidget == null && isCurrentScreen()) {
            if (child.isFocusable()) {
                Navigator.setFocus(child);
                return;
            } else if (child instanceof WidgetGroup) {
                Widget2 f = Navigator.pickChild((WidgetGroup) child);
                if (f != null) {
                    Navigator.setFocus(f);
                    return;
                }
            }
        }
        // Otherwise the widget that would hold focus inside the child, the child itself or a
        // nested group's focusChild, is passed to linkToAncestors(false).
        Widget2 f;
        if (child.isFocusable()) {
            f = child;
        } else if (child instanceof WidgetGroup) {
            f = ((WidgetGroup) child).focusChild;
        } else {
            f = null;
        }
        if (f != null) {
            f.linkToAncestors(false);
        }
    }

    public void removeChild(Widget2 child) {
        // The child is unlinked before the search, so a widget not in this group is still
        // unlinked, but its parent and this array stay unchanged.
        child.unlinkFromAncestors();
        int idx = -1;
        for (int i = 0; i < childCount; i++) {
            if (children[i] == child) {
                idx = i;
                break;
            }
        }
        if (idx < 0)
            return;
        childCount--;
        // Shifting left keeps the remaining children in order, and the freed last slot is nulled.
        for (int i = idx; i < childCount; i++) {
            children[i] = children[i + 1];
        }
        children[childCount] = null;
        // Shrink the array once it has plenty of unused slots
        if (childCount <= children.length - 16) {
            Widget2[] temp = children;
            children = new Widget2[childCount + 8];
            System.arraycopy(temp, 0, children, 0, childCount);
        }
        child.parent = null;
        // The old area is repainted from the child's bounds before updateBounds recomputes them
        // for the now parentless child.
        refreshRegion(child.absBounds[0], child.absBounds[1], child.absBounds[2], child.absBounds[3]);
        child.updateBounds();
        child.onParentChanged(this, null);
        // If focus was on the removed child or inside it, focus moves to a widget that can take it in
        // this group or its screen.
        for (Widget2 f = Navigator.focusedWidget; f != null; f = f.parent) {
            if (f == child) {
                Navigator.setFocus(Navigator.pickChild(isFocusable() ? this : findScreen()));
                return;
            }
        }
    }

    public final Widget2 findChildAt(int absX, int absY) {
        if (!containsPoint(absX, absY))
            return null;
        // Children are tested from last added to first, so a later child wins where children
        // overlap; only direct children are returned, and a point outside this group gives null.
        for (int i = childCount - 1; i >= 0; i--) {
            if (children[i].containsPoint(absX, absY))
                return children[i];
        }
        return null;
    }

    public final int childCount() {
        return childCount;
    }

    /**
     * Counts every descendant at all depths, not including this group itself.
     */
    public final int countAllDescendants() {
        int total = childCount;
        for (int i = 0; i < childCount; i++) {
            Widget2 child = children[i];
            if (child instanceof WidgetGroup) {
                total += ((WidgetGroup) child).countAllDescendants();
            }
        }
        return total;
    }

    public final Widget2 getChild(int idx) {
        return children[idx];
    }

    protected void setFocusChild(Widget2 child) {
        focusChild = child;
    }

    public void detach() {
        super.detach();
        for (int i = 0; i < childCount; i++)
            children[i].detach();
    }

    public final void onParentChanged(WidgetGroup oldP, WidgetGroup newP) {
        super.onParentChanged(oldP, newP);
        for (int i = 0; i < childCount; i++)
            children[i].onParentChanged(oldP, newP);
    }

    public final void focusGained() {
        super.focusGained();
        for (int i = 0; i < childCount; i++)
            children[i].onAncestorFocusGained(this);
    }

    public final void onAncestorFocusGained(WidgetGroup grp) {
        super.onAncestorFocusGained(grp);
        for (int i = 0; i < childCount; i++)
            children[i].onAncestorFocusGained(grp);
    }

    public final void focusLost() {
        super.focusLost();
        for (int i = 0; i < childCount; i++)
            children[i].onAncestorFocusLost(this);
    }

    public final void onAncestorFocusLost(WidgetGroup grp) {
        super.onAncestorFocusLost(grp);
        for (int i = 0; i < childCount; i++)
            children[i].onAncestorFocusLost(grp);
    }

    /**
     * Each child is asked for its width with a -1 hint; an empty group measures 1.
     */
    protected final int measureWidth(int pWidth, int pHeight) {
        int maxW = 1;
        for (int i = 0; i < childCount; i++) {
            int w = children[i].computeWidth(-1);
            if (w > maxW)
                maxW = w;
        }
        return maxW;
    }

    protected final int measureMaxHeight(int pWidth, int pHeight) {
        int maxH = 1;
        for (int i = 0; i < childCount; i++) {
            int h = children[i].computeHeight(-1);
            if (h > maxH)
                maxH = h;
        }
        return maxH;
    }

    /**
     * Both sums pass pHeight as the hint to every child, and a total of 0 becomes 1.
     */
    protected final int measureSumWidth(int pWidth, int pHeight) {
        int sumW = 0;
        for (int i = 0; i < childCount; i++) {
            sumW += children[i].computeWidth(pHeight);
        }
        return sumW > 0 ? sumW : 1;
    }

    protected final int measureSumHeight(int pWidth, int pHeight) {
        int sumH = 0;
        for (int i = 0; i < childCount; i++) {
            sumH += children[i].computeHeight(pHeight);
        }
        return sumH > 0 ? sumH : 1;
    }

    /**
     * Bits 1 and 2 set the horizontal alignment (1 or 3 left, 2 right, 0 centre) and bits 4 and 8
     * the vertical one (4 or 12 top, 8 bottom, 0 middle); for an area at x 10, 100 wide, and a
     * child 40 wide, 0 gives 10 + 30 = 40.
     */
    protected static void alignChild(Widget2 child, int align, int areaX, int areaY, int areaW, int areaH,
            boolean stretch) {
        int childW, childH;
        if (stretch) {
            // When stretching, an axis with both bits set takes the area's full size; the other
            // axis is measured from the child, and both are clamped to the area.
            int sw = (align & 3) == 3 ? areaW : -1;
            int sh = (align & 0xc) == 12 ? areaH : -1;
            childW = sw > 0 ? sw : child.computeWidth(sh);
            if (childW > areaW)
                childW = areaW;
            childH = sh > 0 ? sh : child.computeHeight(childW);
            if (childH > areaH)
                childH = areaH;
        } else {
            // Without stretching the child keeps its current size; clamping only limits the size
            // used to place it.
            childW = child.getWidth2();
            if (childW > areaW)
                childW = areaW;
            childH = child.getHeight2();
            if (childH > areaH)
                childH = areaH;
        }
        int lx;
        switch (align & 3) {
            case 1:
            case 3:
                lx = areaX;
                break;
            case 2:
                lx = areaX + areaW - childW;
                break;
            default:
                lx = areaX + (areaW - childW) / 2;
                break;
        }
        child.setLeft(lx);
        int ly;
        switch (align & 12) {
            case 4:
            case 12:
                ly = areaY;
                break;
            case 8:
                ly = areaY + areaH - childH;
                break;
            default:
                ly = areaY + (areaH - childH) / 2;
                break;
        }
        child.setTop(ly);
        if (stretch) {
            child.setSize(childW, childH);
        }
    }

    public static void resizeBuffers(int newSize) {
    }
}
