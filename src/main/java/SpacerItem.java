/**
 * Blank opaque box placed at given coordinates whose computed width and height report its current
 * size, ignoring the bounding values.
 */
public final class SpacerItem extends WrappedTextBox {
	
	public SpacerItem(int left, int top, int width, int height) {
		super(null, 0);
		setSize(width, height);
		setLeft(left);
		setTop(top);
		opaque = true;
	}


	public final int computeWidth (int boundingWdith) {
		return width;
	}
	
	public final int computeHeight (int boundingHeight) {
		return height;
	}
	
		
}
