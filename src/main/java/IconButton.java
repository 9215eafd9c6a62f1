import javax.microedition.lcdui.Image;

// Class that implements a minimal push button.
public final class IconButton
	extends Widget2
{
	public IconButton(TreeNode style)
	{
		super(style, 0, 0, 1, 1);
	}

	/**
	 * Computes the content width of this widget.
	 * @param statusID status idientifier
	 * @return content width
	 */
	public final int getContentWidth(int statusID)
	{
		Image img1 = (Image)getProp(WidgetPainter.centerKey.getChildAt(statusID));
		int wd1 = (img1 != null) ? img1.getWidth() : 0;
		Image img2 = (Image)getProp(WidgetPainter.imageKey.getChildAt(statusID));
		int wd2 = (img2 != null) ? img2.getWidth() : 0;
		// Width is the wider of the center image and the icon, at least 1 px.
		return Game.max(wd1, wd2, 1);
	}

	/**
	 * Computes the width of this widget.
	 * @param height available height
	 * @return desired width
	 */
	public final int computeWidth(int height)
	{
		return getContentWidth(getStatus());
	}

	/**
	 * Computes the height of the widget.
	 * @param width available height
	 * @return desired height
	 */
	public final int computeHeight(int width)
	{
		int sp_ht = 1;

		int statusID = getStatus();
		// Use the center image height, if taller than 1 px.
		Image img = (Image)getProp(WidgetPainter.centerKey.getChildAt(statusID));
		if (img != null)
		{
			int ht = img.getHeight();
			if (ht > sp_ht)
			{
				sp_ht = ht;
			}
		}
		// If an icon is set, use its height as the control height.
		img = (Image)getProp(WidgetPainter.imageKey.getChildAt(statusID));
		int icon_ht = (img != null) ? img.getHeight() : 0;
		// If text is set, increase the height according to the font height.
		Object text = getProp(WidgetPainter.textKey);
		if (text != null)
		{
			int fontID = getIntProp(WidgetPainter.fontKey.getChildAt(statusID));
			// The icon and text are stacked, so the text height adds to the icon height.
			icon_ht += Game.fontHeight(fontID) + Game.lineSpacing(fontID);
		}
		// If there is an icon and/or text, use its size instead.
		if (icon_ht > sp_ht)
		{
			sp_ht = icon_ht;
		}
		return sp_ht;
	}

	/**
	 * Opens the control, first selecting its position in a parent row.
	 */
	public final void open()
	{
		// If in a scrollable row, select this widget's position in the row's tab panel.
		if ((parent != null) && (parent instanceof ScrollableRow))
		{
			ScrollableRow row = (ScrollableRow)parent;
			if (row.itemCount() > 0)
			{
				// Find this widget's position, skipping empty child slots.
				int position = -1;
				int skipped = 0;
				int count = row.childCount();
				for (int x = 0; x < count; x += 1)
				{
					Widget2 child = row.getChild(x);
					if (child != null)
					{
						if (child == this)
						{
							// The tab position counts only non-null children before this one.
							// Example: null, A, this gives 1.
							position = x - skipped;
							break;
						}
					}
					else
					{
						skipped += 1;
					}
				}
				TabPanel tabs;
				if (position >= 0 && (tabs = row.findTabPanel()) != null)
				{
					tabs.selectTab(position);
				}
			}
		}
		// Open the control.
		super.open();
	}
}
