/*
 * Builds a selectable row from up to three widgets placed by ToolbarLayout. The row itself takes
 * pointer and focus input, while each child passes through prepareItem, which clears both flags,
 * so input goes to the row and not to its parts. The accent colour passed to the constructor is
 * kept in eventArg.
 */
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends ToolbarLayout {

    private ChoiceItem(final TreeNode lb, final Widget2 left, final Widget2 center,
                      final Widget2 right, final Image bgImage, final int hMargin,
                      final int vMargin, final int accentColor) {
        super(lb, prepareItem(left), prepareItem(center), prepareItem(right),
                bgImage, hMargin, vMargin);
        takesPointer = true;
        takesFocus = true;
        eventArg = accentColor;
    }

    public ChoiceItem(final Widget2 left, final Widget2 center, final Widget2 right,
                      final Image bgImage, final int hMargin, final int vMargin,
                      final int accentColor) {
        this(WidgetPainter.choiceItemKey, left, center, right, bgImage, hMargin, vMargin, accentColor);
    }

    public ChoiceItem(final int label, final char[] labelText, final Image bgImage,
                      final Image iconImage, final int hMargin, final int vMargin,
                      final int accentColor) {
        this(WidgetPainter.choiceItemKey, null, labelText != null ? new TextFieldItem(0, labelText, 1) : null, null, null, -1, vMargin, 0);
    }

    /**
     * Clears both input flags on a child and returns that same widget; a null child stays null, so
     * a slot can be left empty.
     */
    private static Widget2 prepareItem(final Widget2 item) {
        if (item == null) {
            return null;
        }
        item.takesPointer = false;
        item.takesFocus = false;
        return item;
    }
}
