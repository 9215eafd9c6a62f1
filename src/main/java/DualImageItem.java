/*
 * Sizes a widget from two images, read as props keyed by the widget's current status under
 * shadowKey and cursorKey, so the measured size follows status changes. Its height is the taller
 * of the two images.
 */
import javax.microedition.lcdui.Image;

public final class DualImageItem extends Widget2 {

    public DualImageItem(final TreeNode style) {
        super(style, 0, 0, 1, 1);
    }

    public final int computeWidth(final int hWeight) {
        // getStatus picks the child key, so each status can map to its own image; either image may
        // be null and is then skipped when measuring height.
        final Image primary = (Image) this.getProp(WidgetPainter.shadowKey.getChildAt(this.getStatus()));
        final Image secondary = (Image) this.getProp(WidgetPainter.cursorKey.getChildAt(this.getStatus()));
        int spacing = 0;
        Image image = secondary;
        Image image2 = primary;
        int count = 0;

        int stripW = 0;
        int offset;
        if (spacing > 0) {
            offset = Widget2.scaleUnits(spacing, 0);
            if (image2 != null) {
                stripW += (count - 1) * image2.getWidth();
            }
            if (image != null) {
                stripW += image.getWidth();
            }
            stripW += (count + 1) * offset;
            if (stripW > 0) {
                return stripW;
            }
        }
       return 1;
    }

    public final int computeHeight(final int hWeight) {
        final Image primary = (Image) this.getProp(WidgetPainter.shadowKey.getChildAt(this.getStatus()));
        final Image secondary = (Image) this.getProp(WidgetPainter.cursorKey.getChildAt(this.getStatus()));
        int h = 0;
        if (primary != null) {
            h = primary.getHeight();
        }
        int h2 = 0;
        if (secondary != null) {
            h2 = secondary.getHeight();
        }
        // Takes the taller image, so heights 16 and 24 give 24. With neither image it returns 1,
        // so the widget never measures zero.
        if ((h = Game.max(h, h2)) > 0) {
            return h;
        }
        return 1;
    }
}
