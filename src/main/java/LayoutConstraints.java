// Defines layout constraints for a widget.
public final class LayoutConstraints extends Widget2
{
    // Minimum width hint.
    private int widthHint;
    // Minimum height hint.
    private int heightHint;
    // Width weight.
    private int widthWeight;
    // Height weight.
    private int heightWeight;

    /**
     * Constructor.
     * @param parent parent tree node
     * @param preferredWidth preferred width
     * @param preferredHeight preferred height
     * @param widthWeight width allowance, in thousandths of the screen width
     * @param heightWeight height allowance, in thousandths of the screen height
     */
    public LayoutConstraints(TreeNode parent, int preferredWidth, int preferredHeight, 
                             int widthWeight, int heightWeight)
    {
        // The initial size comes from the same hint-or-weight rule used by the compute methods.
        super(parent, 0, 0, computeSize(preferredWidth, widthWeight, 
                                        Game.screenWidth), 
              computeSize(preferredHeight, heightWeight, 
                          Game.screenHeight));
        this.widthHint = preferredWidth;
        this.heightHint = preferredHeight;
        this.widthWeight = widthWeight;
        this.heightWeight = heightWeight;
    }

    /**
     * Constructor.
     */
    public LayoutConstraints(int width, int height, int widthWeight, int heightWeight)
    {
        // The weights passed in are not used; both are forced to 0, so size comes from the hints
        // or defaults to 1 px.
        this(WidgetPainter.spacerKey, width, height, 0, 0);
    }

    /**
     * Factory method: creates a constraint that sets a fixed width and a height of 
     * 1 px.
     * @param width preferred width
     * @return layout constraints
     */
    public static LayoutConstraints createFixedWidth(int width)
    {
        // A weight of -1 is not positive, so a zero or negative hint falls back to 1 px.
        return new LayoutConstraints(WidgetPainter.spacerKey, width, 1, -1, -1);
    }

    /**
     * Factory method: creates a constraint of 1 x 1 px; the argument is ignored.
     * @param padding unused
     * @return layout constraints
     */
    public static LayoutConstraints createFill(int padding)
    {
        return new LayoutConstraints(WidgetPainter.spacerKey, 1, 1, -1, -1);
    }

    /**
     * Factory method: creates a constraint 1 px wide whose height is 2% of the screen 
     * height; the argument is ignored.
     * @param padding unused
     * @return layout constraints
     */
    public static LayoutConstraints createRow(int padding)
    {
        // Height weight 20 per thousand is 2% of the screen height. Example: 320 px gives (6400 +
        // 999) / 1000 = 7.
        return new LayoutConstraints(WidgetPainter.spacerKey, 1, -1, -1, 20);
    }

    /**
     * Computes the preferred width of the control.
     * @param height available height, or -1
     * @return desired width
     */
    public final int computeWidth(int height)
    {
        return computeSize(widthHint, widthWeight, Game.screenWidth);
    }

    /**
     * Computes the preferred height of the control.
     * @param width available width, or -1
     * @return desired height
     */
    public final int computeHeight(int width)
    {
        return computeSize(heightHint, heightWeight, Game.screenHeight);
    }

    /**
     * Computes a size for a given hint and weight.
     */
    private static int computeSize(int hint, int weight, int total)
    {
        // If a hint is set, use that one. Otherwise, use the weight and compute the 
        // resulting size. If no weight is set, use a default size of 1 px.
        if (hint > 0)
        {
            // A positive hint always wins over the weight.
            return hint;
        }
        else if (weight > 0)
        {
            // Rounds up to whole pixels, so any positive weight yields at least 1 px. Example: 240
            // * 5 = 1200, and 2199 / 1000 gives 2.
            return ((total * weight) + 999) / 1000;
        }
        return 1;
    }
}
