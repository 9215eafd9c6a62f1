public final class MessagePopup extends Scene {

	public MessagePopup() {
		super( WidgetPainter.popupKey,
				0,
				0,
				Game.screenWidth,
				Game.screenHeight );
		
		// The pop-up hides the screens below it.

		opaque = true;
		
		// The pop-up displays a background image

		setProp( WidgetPainter.tileKey, GameMenu.images[ 8 ] );

		// Create the progress bar at the bottom of the pop-up

		progressTrack = new ToolbarLayout( null, null, null );
		ToolbarLayout bar;
		// The bar is created with progressTrack as a child, so progressTrack.parent later refers to this
		// bar; setChars relies on that to find the bar height.
		bar = new ToolbarLayout( null, progressTrack, null );
		bar.setIntProp( WidgetPainter.fillKey, 0xffd3d3d3 );
		bar.setLeft( 0 );
		bar.setTop( Game.screenHeight - 20 );
		bar.setSize( Game.screenWidth, 20 );
		
		progressTrack.setLeft( 5 );
		progressTrack.setTop( 5 );
		progressTrack.setSize( Game.screenWidth - 10, 10 );
		progressTrack.setIntProp( WidgetPainter.outlineKey, 0xff000000 );
		
		Widget2 spacer;		
		// The spacer is the filled part of the progress bar; setProgress and getProgress reach it
		// through progressTrack.leftChild.
		spacer = new LayoutConstraints( 1, 10, 0, 0 );
		spacer.setIntProp( WidgetPainter.fillKey, 0xff000000 );
		progressTrack.setLeftChild( spacer );
		
		spacer.setLeft( 0 );
		addChild( bar );
	}

	/**
	 * This pop-up is always placed at (0,0).
	 */		
	public final void init() {
		setLeft( 0 );
		setTop( 0 );
	}

	/**
	 * Returns the width of the display area.
	 *
	 * @param available Unused value for compatibility.
	 * 
	 * @return Display width
	 */
	public final int computeWidth( int available ) {
		return Game.screenWidth;
	}
	
	/**
	 * Returns the height of the display area.
	 *
	 * @param available Unused value for compatibility.
	 * 
	 * @return Display height
	 */
	public final int computeHeight( int available ) {
		return Game.screenHeight;
	}
	
	/**
	 * Events are ignored by this pop-up.
	 */
	public final void onEvent( Object event, int id, int state ) {						
	} // end event

	/**
	 * This method creates the pop-up and sets it as the root widget, or
	 * removes it.
	 * 
	 * @param show Show the pop-up if true; remove it otherwise.
	 */
	public static void setVisible( boolean show ) {
		if ( show && ( instance == null ) ) {
			instance = new MessagePopup();
			// Text given before the pop-up existed is stored in pendingText and applied here, once
			// the instance exists.
			setChars( pendingText );
			Navigator.showScreen( instance, true );
			Game.redrawScreen();
			// The background tile is shown only for the first refresh and then cleared.
			instance.setProp( WidgetPainter.tileKey, null );
		}
		else if ( !show && ( instance != null ) ) {
			// The static references are cleared so the next setVisible(true) builds a new pop-up.
			instance.unlinkFromAncestors();
			instance.detach();
			instance = null;
			progressTrack = null;
			textLabel = null;
			pendingText = null;
		} // end if
	}
	
	/**
	 * Checks if a pop-up is visible at the moment.
	 *
	 * @return TRUE if the pop-up was created, FALSE if it has been dismissed.
	 */
	public static boolean isShowing() {
		return ( instance != null );
	}
		
	/**
	 * Modifies the width ratio of the filled part of the progress bar.
	 * The height of the filled part is fixed.
	 *
	 * @param percentage Width of the filled part inside the bar.
	 */
	public static void setProgress( int percentage ) {

		if ( progressTrack != null ) {
			// The filled width is a share of the bar width; with a width of 230 and 50 percent it
			// is 115. The percentage is not clamped, so values outside 0-100 give negative or
			// overflowing widths.
			progressTrack.leftChild.setSize( progressTrack.getWidth2() * percentage / 100, 10 );
		} // end if
		
		// The display is flushed and refreshed even without a pop-up.
		Game.paintNow();
		Game.redrawScreen();
	}
	
	/**
	 * Gets the ratio of the filled part of the progress bar.
	 * 
	 * @return percentage 0-100. Returns 0 if the pop-up is dismissed.
	 */
	public static int getProgress() {
		if ( progressTrack != null ) {
			// Integer division rounds down, so getProgress may return less than the value given to
			// setProgress; a zero bar width divides by zero.
			return ( progressTrack.leftChild.getWidth2() * 100 ) / progressTrack.getWidth2();
		} // end if
		
		return 0;
	}
	
	/**
	 * Sets a message defined by a message string ID.
	 * 
	 * @param mesg Message string ID
	 * @see #setText( String )
	 */
	public static void showMessage( int mesg ) {
		setText( Game.getTextString( mesg ) );
	}
	
	/**
	 * Changes the label that contains the string data in the popup.
	 * Specify a new string to replace the current message string.
	 * @param value The provided new string.
	 */
	public static void setText( String value ) {
		// A null value throws here before it reaches setChars.
		setChars( value.toCharArray() );
	}
	
	/**
	 * Equivalent to {@link #setText(String)}.
	 * 
	 * @param value The provided new text array.
	 */
	private static void setChars( char[] value ) {
		// Without a pop-up, the text is kept until one is created.
		// Otherwise the old label is replaced and placed above the
		// progress bar.

		if ( value != null ) {
			// Only the latest text is kept while no pop-up exists.
			if ( instance == null ) {
				pendingText = value;
			} else {
				WrappedTextBox textBox;
				
				if ( textLabel != null ) {
					instance.removeChild( textLabel );
				} // end if
				
				textBox = new WrappedTextBox( value, 0 );
				textBox.setRowCount( 0xff000000 );
				textLabel = new PaddedContainer( textBox, 10 );
				textLabel.setSize( Game.screenWidth, -1 );
				textLabel.setIntProp( WidgetPainter.fillKey, 0xffd3d3d3 );

				instance.addChild( textLabel );
				// The label sits directly above the bar: display height minus label height minus
				// bar height; with a height of 320, a label of 40 and a bar of 20, top is 260.
				textLabel.setTop( Game.screenHeight - textLabel.getHeight2() - progressTrack.parent.getHeight2() );
			} // end if
		} // end if	
	}

	public static void redrawBackground() {
		if ( instance != null ) {
			// For one refresh the screens below show through and the background tile is drawn,
			// then both are switched back.
			instance.opaque = false;
			instance.setProp( WidgetPainter.tileKey, GameMenu.images[ 8 ] );
			Game.redrawScreen();
			instance.opaque = true;
			instance.setProp( WidgetPainter.tileKey, null );
		} // end if
	}
	
	private static MessagePopup instance;
	private static ToolbarLayout progressTrack;
	private static PaddedContainer textLabel;
	private static char[] pendingText = null;
}
