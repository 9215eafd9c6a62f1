/*
 * Shows a single line of text, an image, or both, sized to the wider and taller of the two plus
 * margins scaled from maxColumns and maxRows. Text too wide for the available width is scrolled by
 * an animation from WidgetPainter, tracked by serial in scrollAnimSerial. Changes to bounds,
 * parent, focus, or the font, text or alignment property rerun updateTextScroll, which halts the
 * old animation and decides afresh whether a new one is needed. The constructors restore cached
 * font, alignment and color values first, then override them with given arguments.
 */
import javax.microedition.lcdui.Image;

public class TextFieldItem extends Widget2 {

	/** Set once construction is done */
	private final boolean wrapEnabled;

	/**
	 * Scaled through scaleUnits into the horizontal margin on each side; maxRows does the same
	 * vertically.
	 */
	private int maxColumns;
	private int maxRows;

	/**
	 * Serial of the running scroll animation, or -1 when none is tracked.
	 */
	private int scrollAnimSerial = -1;
	

	/** Width, if positive, reserved beside the text */
	int gap = 0;

	/**
	 * Sizes are computed statically before any property exists; a font index below 0, null text or
	 * image, or a justification of -16 leaves the restored cached value in place.
	 */
	public TextFieldItem(@SuppressWarnings("hiding") TreeNode parent,
			int fontIndex, char text[], int justification, Image image,
			int maxColumns, int maxRows, boolean wordwrap, boolean restrictWordwrapHeight, int flags) {
		super(parent, 0, 0, computeWidth(fontIndex, text, image, maxColumns), computeHeight(
				fontIndex, text, image, maxRows));
		WidgetPainter
				.restoreCachedValues(this, WidgetPainter.fontKey);
		WidgetPainter
				.restoreCachedValues(this, WidgetPainter.alignKey);
		WidgetPainter
				.restoreCachedValues(this, WidgetPainter.colorKey);
		if (fontIndex >= 0)
			setIntPropInternal(WidgetPainter.fontKey, fontIndex, false);
		if (text != null)
			setPropInternal(WidgetPainter.textKey, text, false, false);
		if (justification != -16)
			setIntPropInternal(WidgetPainter.alignKey, justification, false);
		if (image != null)
			setPropInternal(WidgetPainter.imageKey, image, false, false);
		this.maxColumns = maxColumns;
		this.maxRows = maxRows;
		this.takesPointer = false;
		this.takesFocus = false;
		this.eventArg = 0;
		// wrapEnabled still reads false here, so the property sets above skipped updateTextScroll
		// and it runs once now with all fields set.
		updateTextScroll();
		wrapEnabled = true;
	}
	
	public TextFieldItem(char[] text) {
		this(WidgetPainter.labelKey, -1, text, 0, null, 0, 0, false, false, 0);
	}

	public TextFieldItem(char[] text, int justification) {
		this(WidgetPainter.labelKey, -1, text, justification, null, 0, 0, false, false, 0);
	}

	public TextFieldItem(int fontIndex, char[] text, int styleIndex) {
		this(WidgetPainter.labelKey, fontIndex, text, 1, null, 0, 0, false, false, 0);
	}

	public TextFieldItem(int width, char[] text, int fontIndex, int style, int height) {
		this(WidgetPainter.labelKey, -1, text, fontIndex, null, style, 0, false, false, 0);
	}

	public TextFieldItem(Image image) {
		this(WidgetPainter.labelKey, -1, null, -16, image, 0, 0, false, false, 0);
	}

	/**
	 * The font index stays -1 without text, so the static helper then measures only the image.
	 */
	public int computeWidth(int boundWidth) {
		char[] text = (char[]) getProp(WidgetPainter.textKey);
		int fontIndex = -1;
		if (text != null) {
			fontIndex = getIntProp(WidgetPainter.fontKey);
		}
		// The image is the one stored under the imageKey child for the current status.
		Image image = (Image) getProp(WidgetPainter.imageKey.getChildAt(getStatus()));
		int width = computeWidth(fontIndex, text, image, maxColumns);
		return width;
	}

	public int computeHeight(int boundHeight) {
		char[] text = (char[]) getProp(WidgetPainter.textKey);
		int fontIndex = -1;
		if (text != null) {
			fontIndex = getIntProp(WidgetPainter.fontKey);
		}
		Image image = (Image) getProp(WidgetPainter.imageKey.getChildAt(getStatus()));
		int height = computeHeight(fontIndex, text, image, maxRows);
		return height;
	}

	/**
	 * Capped at (width - 1) / 2, e.g. a 10-pixel-wide item with an 8-pixel margin gets 4, so the
	 * two paddings never cover the whole width.
	 */
	public final int getHPadding() {
		return Math.min(scaleUnits(maxColumns, 0),
				(getWidth2() - 1) / 2);
	}

	public final int getVPadding() {
		return Math.min(scaleUnits(maxRows, 0),
				(getHeight2() - 1) / 2);
	}

	public final char[] getChars() {
		return (char[]) getProp(WidgetPainter.textKey);
	}

	public final void setBounds(int left, int top, int width, int height) {
		super.setBounds(left, top, width, height);
		updateTextScroll();
	}

	public final void onParentChanged(WidgetGroup oldParent, WidgetGroup newParent) {
		super.onParentChanged(oldParent, newParent);
		updateTextScroll();
	}

	public final void focusGained() {
		super.focusGained();
		updateTextScroll();
	}

	public final void onAncestorFocusGained(WidgetGroup ancestor) {
		super.onAncestorFocusGained(ancestor);
		updateTextScroll();
	}

	public final void focusLost() {
		super.focusLost();
		updateTextScroll();
	}

	public final void onAncestorFocusLost(WidgetGroup ancestor) {
		super.onAncestorFocusLost(ancestor);
		updateTextScroll();
	}

	/**
	 * The scroll is only rechecked when the superclass reports a change and construction has
	 * finished.
	 */
	public final boolean setPropInternal(TreeNode node, Object prop,
			boolean dependentsTermination, boolean update) {
		boolean changed;
		if ((changed = super.setPropInternal(node, prop,
				dependentsTermination, update)) && wrapEnabled
				&& (node == WidgetPainter.fontKey
						|| node == WidgetPainter.textKey 
				|| node == WidgetPainter.alignKey))
			updateTextScroll();
		return changed;
	}

	public final TextFieldItem setText(char[] text) {
		setProp(WidgetPainter.textKey, text);
		return this;
	}

	public final TextFieldItem setFlags(int flags) {
		setIntProp(WidgetPainter.colorKey, flags);
		return this;
	}

	/**
	 * Result is at least 1; e.g. text 40 pixels wide with 3-pixel margins gives 46, and a 30-pixel
	 * image gives 36, so 46 wins.
	 */
	private static int computeWidth(int fontIndex, char[] text, Image image,
			int minCrop) {
		int width = 1;
		int aggWidth;
		int margins = scaleUnits(minCrop, 0);
		if (text != null && fontIndex >= 0) {
			aggWidth = Game.charsWidth(fontIndex, text, 0, text.length) + 2 * margins;
			if (aggWidth > width) {
				width = aggWidth;
			}
		}
		if (image != null) {
			aggWidth = image.getWidth() + 2 * margins;
			if (aggWidth > width) {
				width = aggWidth;
			}
		}
		return width;
	}

	/**
	 * Text height is the font height plus its line spacing; the taller of text and image, each
	 * with both margins, is returned, never below 1.
	 */
	private static int computeHeight(int fontIndex, char[] text, Image image,
			int minCrop) {
		int height = 1;
		int aggHeight;
		int margins = scaleUnits(minCrop, 0);
		if (text != null && fontIndex >= 0) {
			aggHeight = Game.fontHeight(fontIndex) + Game.lineSpacing(fontIndex) 
					+ 2 * margins;
			if (aggHeight > height) {
				height = aggHeight;
			}
		}
		if (image != null) {
			aggHeight = image.getHeight() + 2 * margins;
			if (aggHeight > height) {
				height = aggHeight;
			}
		}
		return height;
	}

	/**
	 * Any running animation is halted first, so at most one is tracked in scrollAnimSerial.
	 */
	private void updateTextScroll() {
		// Halting the previous animation before any early return stops scrolling once the text
		// fits or focus moves away.
		Widget lac = scrollAnimSerial >= 0 ? Navigator.findTimer(scrollAnimSerial)
				: null;
		if (lac != null)
			lac.halt();
		scrollAnimSerial = -1;
		char[] text;
		if ((text = (char[]) getProp(WidgetPainter.textKey)) == null)
			return;
		int fontIndex = getIntProp(WidgetPainter.fontKey);
		int width, originalWidth = width = Game.charsWidth(fontIndex, text, 0, text.length);
		// Available width is the widget width minus both margins and a positive gap, at least 1;
		// e.g. 100 wide, 4-pixel margins, gap 10 leaves 82.
		width = getWidth2() - 2 * scaleUnits(maxColumns, 0);
		width = gap > 0 ? width - gap : width;
		if (width <= 0)
			width = 1;
		if (originalWidth <= width)
			return;
		// Disabled items keep their text static.
		if (isDisabled())
			return;
		// Animate only inside the focused pane
		Widget2 pane = this;
		// Scroll panes and widgets that take no focus are skipped; the animation is only created when
		// the first other widget is the focused one.
		while (pane != null) {
			if (!pane.takesFocus || (pane instanceof ScrollPane))
				pane = pane.parent;
			else if (pane == Navigator.focusedWidget)
				break;
			else
				return;
		}
		Widget lac2;
		if ((lac2 = WidgetPainter.createTextScrollAnimation(this, originalWidth,
				width)) != null) {
			// The animation is stored by serial and started at once.
			scrollAnimSerial = lac2.serial;
			lac2.start();
		}
	}
}
