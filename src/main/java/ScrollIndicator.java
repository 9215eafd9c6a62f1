import javax.microedition.lcdui.Image;

// Scroll indicator bar.
public final class ScrollIndicator extends Widget2
{
    /**
     * Constructor.
     * @param parent parent in tree
     */
    private ScrollIndicator(TreeNode parent)
    {
        // Default size is 18 scaled units square; computeWidth and computeHeight fall back to the
        // same value when no bar image is set.
        super(parent, 0, 0, Widget2.scaleUnits(18, 1), Widget2.scaleUnits(18, 1));

        // Initialize user properties.
        WidgetPainter.restoreCachedValues(this, WidgetPainter.barFillKey);
        // The bar images are read back per status in computeWidth and computeHeight, so both image
        // keys must be restored here.
        WidgetPainter.restoreCachedValues(this, WidgetPainter.hBarImageKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.vBarImageKey);
    }

    /**
     * Constructor.
     */
    public ScrollIndicator()
    {
        this(WidgetPainter.scrollBarKey);
    }

    /**
     * Gets the indicator offset within the bar.
     * @return the indicator offset
     */
    public final int getIndicatorOffset()
    {
        // If the parent is a scrollpane, compute the indicator offset from the parent.
        if (parent == null || (!(parent instanceof ScrollPane)))
        {
            // Outside a ScrollPane there is nothing to track, so the indicator sits at the start.
            return 0;
        }

        ScrollPane pane = (ScrollPane)parent;
        if (pane.isHorizontalScrollBar(this))
        {
            int nb_w = getWidth2();

            if (pane.content == null || pane.content.getLeft() >= 0)
            {
                return 0;
            }
            // The content's right edge is inside the view, so the indicator is pinned to the far
            // end of the bar.
            if ((pane.content.getLeft() + pane.content.getWidth2()) <= pane.viewWidth)
            {
                return nb_w - pane.scaleWidth(nb_w);
            }

            // The offset is proportional to how far the content has scrolled. Example: left -200,
            // content width 1000, bar 100 gives 200 * 100 / 1000 = 20.
            int offset = (-pane.content.getLeft()) * nb_w / pane.content.getWidth2();
            // Clamp so the offset stays inside the bar, at most nb_w - 1.
            if (offset >= nb_w)
            {
                return (nb_w - 1);
            }
            return offset;
        }
        else if (pane.isVerticalScrollBar(this))
        {
            int nb_h = getHeight2();

            if (pane.content == null || pane.content.getTop() >= 0)
            {
                return 0;
            }
            if ((pane.content.getTop() + pane.content.getHeight2()) <= pane.viewHeight)
            {
                return nb_h - pane.scaleHeight(nb_h);
            }

            // Vertical counterpart of the horizontal case. Example: top -300, content height 600,
            // bar 60 gives 30.
            int offset = (-pane.content.getTop()) * nb_h / pane.content.getHeight2();
            if (offset >= nb_h)
            {
                return (nb_h - 1);
            }
            return offset;
        }
        return 0;
    }

    /**
     * Gets the indicator size within the bar.
     * @return the indicator size
     */
    public final int getIndicatorSize()
    {
        // If the parent is a scrollpane, compute the indicator size from the parent.
        if (parent == null || (!(parent instanceof ScrollPane)))
        {
            return 0;
        }

        ScrollPane pane = (ScrollPane)parent;
        if (pane.isHorizontalScrollBar(this))
        {
            int w = pane.scaleWidth(getWidth2());
            // A scaled size that fills the whole bar means the content fits, so 0 reports that no
            // indicator is shown.
            if (w >= getWidth2())
            {
                return 0;
            }
            return w;
        }
        else if (pane.isVerticalScrollBar(this))
        {
            int h = pane.scaleHeight(getHeight2());
            if (h >= getHeight2())
            {
                return 0;
            }
            return h;
        }
        return 0;
    }

    /**
     * Computes the preferred width of the control.
     * @param height available height, or -1
     * @return desired width
     */
    public final int computeWidth(int height)
    {
        int status_id = getStatus();
        // getChildAt returns the key itself when there is no child for this status, so a status
        // without its own image falls back to the shared one.
        Image img = (Image)getProp(WidgetPainter.vBarImageKey.getChildAt(status_id));
        if (img != null)
        {
            return img.getWidth();
        }
        return Widget2.scaleUnits(18, 1);
    }

    /**
     * Computes the preferred height of the control.
     * @param width available width, or -1
     * @return desired height
     */
    public final int computeHeight(int width)
    {
        int status_id = getStatus();
        Image img = (Image)getProp(WidgetPainter.hBarImageKey.getChildAt(status_id));
        if (img != null)
        {
            return img.getHeight();
        }
        return Widget2.scaleUnits(18, 1);
    }
}
