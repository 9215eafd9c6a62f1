import javax.microedition.lcdui.Image;

// Displays a strip of images.
public class ImageStrip extends TextFieldItem
{
    // Array of images.
    Image[] images;
    // Spacing in pixels between strip images.
    int spacing;
    // Flag indicating the images are drawn after the text.
    boolean imagesAtEnd = true;
    // Maximum height of any strip image.
    private int maxHeight;

    /**
     * Constructor.
     * @param label text label, or null
     * @param imageSpacing size in pixels between images
     * @param images array of images
     * @param imagesAtEnd flag indicating the images follow the text
     * @param fontID unused
     * @param alignment text alignment flag
     * @param direction unused
     */
    public ImageStrip(char[] label, int imageSpacing, Image[] images, boolean imagesAtEnd, 
                      int fontID, int alignment, int direction)
    {
        // The fontID and direction arguments are not passed on; font 1 and direction 0 are used
        // instead.
        this(WidgetPainter.labelKey, label, imageSpacing, images, imagesAtEnd, 1, alignment, 0);
    }

    /**
     * Constructor.
     * @param images array of images
     * @param imagesAtEnd flag indicating the images follow the text
     * @param imageSpacing size in pixels between images
     * @param alignment text alignment flag
     * @param fontID font identifier
     */
    public ImageStrip(TreeNode parent, char[] label, int imageSpacing, Image[] images, 
                      boolean imagesAtEnd, int fontID, int alignment, int direction)
    {
        // With no label, the first image becomes the base item's image and the strip array is
        // dropped. A null label then needs an array of at least one entry.
        super(parent, -1, label, fontID, (label == null && images != null) ? images[0] : null, 
              alignment, direction, false, false, 0);
        // The images field stays null in the no-label case, so measureImages adds no padding and
        // setImage must not be used.
        this.images = (label == null && images != null) ? null : images;
        this.spacing = imageSpacing;
        this.imagesAtEnd = imagesAtEnd;
        measureImages();
    }

    /**
     * Computes the preferred width of the control.
     * @param height available height, or -1
     * @return desired width
     */
    public final int computeWidth(int height)
    {
        // padding holds the summed image widths plus one spacing; measureImages recomputes it.
        return super.computeWidth(height) + gap;
    }

    /**
     * Computes the preferred height of the control.
     * @param width available width, or -1
     * @return desired height
     */
    public final int computeHeight(int width)
    {
        // The row must be at least as tall as the tallest strip image.
        return Game.max(super.computeHeight(width), maxHeight);
    }

    /**
     * Sets an image in the array.
     */
    public final void setImage(int index, Image image)
    {
        images[index] = image;
        // The layout is recomputed before refresh so the repaint uses the new width and height.
        measureImages();
        refresh();
    }

    /**
     * Updates the layout.
     */
    private void measureImages()
    {
        gap = 0;
        maxHeight = 0;

        if (images == null)
        {
            return;
        }
        // Null entries are skipped and add neither width nor height.
        for (int x = images.length - 1; x >= 0; x -= 1)
        {
            if (images[x] != null)
            {
                gap += images[x].getWidth();
                maxHeight = Game.max(maxHeight, images[x].getHeight());
            }
        }
        // Spacing is added once, and only when at least one image has a width.
        if (gap != 0)
        {
            gap += Widget2.scaleUnits(spacing, 1);
        }
    }
}
