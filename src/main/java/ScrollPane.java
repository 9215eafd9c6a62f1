import javax.microedition.lcdui.Graphics;

public final class ScrollPane extends WidgetGroup {
	
	private ScrollPane( TreeNode paintLayout,
						Widget2 embedded,
						Widget2 horizontalBar,
						Widget2 verticalBar,
						int extra ) {
		super( paintLayout,
				0,
				0,
				( embedded != null ? embedded.getWidth2() : 1 ) + ( verticalBar != null ? verticalBar.getWidth2() + Widget2.scaleUnits( extra, 0 ) : 0 ),
				( embedded != null ? embedded.getHeight2() : 1 ) + ( horizontalBar != null ? horizontalBar.getHeight2() + Widget2.scaleUnits( extra, 0 ) : 0 ) );
		
		if ( embedded != null ) {
			addChild( embedded );
		} // end if

		if ( horizontalBar != null ) {
			addChild( horizontalBar );
		} // end if
		
		if ( verticalBar != null ) {
			addChild( verticalBar );
		} // end if
		
		// The fields are set after the children are added and before layout(false), which reads
		// them.
		content = embedded;		
		horizontalHandle = -1;
		verticalHandle = -1;
		horizontalScrollBar = horizontalBar;
		verticalScrollBar = verticalBar;
		gap = extra;
		layout( false );
		takesPointer = true;
		takesFocus = true;
		// fixed is final and set here to true, so setFocusChild always scrolls to the focused
		// child.
		clipsChildren = true;
		fixed = true;
	}
	
	/**
	 * @param embedded The scrollable main panel.
	 * @param horizontal Adds the horizontal scroll bar below the main
	 * panel, if TRUE.
	 * @param vertical Adds the vertical scroll bar right of the main
	 * panel, if TRUE.
	 */		
	public ScrollPane( Widget2 embedded, boolean horizontal, boolean vertical ) {
		this( WidgetPainter.scrollPaneKey, embedded, horizontal ? new ScrollIndicator() : null, vertical ? new ScrollIndicator() : null, 20 );
	}
	
	/**
	 * Creates a pane with only a vertical scroll bar; the flags are unused.
	 *
	 * @param embedded Scrollable main panel.
	 */		
	public ScrollPane( Widget2 embedded, boolean horizontal, boolean vertical, int unused ) {
		// The boolean flags are ignored: this pane always has only a vertical bar and a gap of 10.
		this( WidgetPainter.scrollPaneKey, embedded, null, new ScrollIndicator(), 10 );
	}
	
	/**
	 * Gets the width of the pane, based on the content.
	 *
	 * @param heightRemaining Max height of the pane.
	 * @return Current width.
	 */		
	public final int computeWidth( int heightRemaining ) {

		// No content computes as a minimal width
		
		int cW = 1;
		
		if ( content != null ) {

			// Takes the granted height, and splits between the horizontal bar and the
			// content.

			if ( ( horizontalScrollBar != null ) && ( heightRemaining > 0 ) ) {
				heightRemaining -= horizontalScrollBar.computeHeight( -1 );
				heightRemaining -= Widget2.scaleUnits( gap, 0 );

				if ( heightRemaining <= 0 ) {
					heightRemaining = 1;
				} // end if
			} // end if
		
			cW = content.computeWidth( heightRemaining );
		} // end if

		if ( verticalScrollBar != null ) {
			cW += verticalScrollBar.computeWidth( -1 );
			cW += Widget2.scaleUnits( gap, 0 );
		} // end if
		
		return cW;
	}

	/**
	 * Gets the height of the pane, based on the content.
	 *
	 * @param heightRemaining Max width of the pane.
	 * @return Current height.
	 */		
	public final int computeHeight( int heightRemaining ) {
		int cH = 1;
		
		if ( content != null ) {
			// Takes the granted width, and splits between the vertical bar and the
			// content.

			if ( ( verticalScrollBar != null ) && ( heightRemaining > 0 ) ) {
				heightRemaining -= verticalScrollBar.computeWidth( -1 );
				heightRemaining -= Widget2.scaleUnits( gap, 0 );

				if ( heightRemaining <= 0 ) {
					heightRemaining = 1;
				} // end if

			} // end if
			
			cH = content.computeHeight( heightRemaining );
		} // end if
		
		if ( horizontalScrollBar != null ) {
			cH += horizontalScrollBar.computeHeight( -1 );
			cH += Widget2.scaleUnits( gap, 0 );
		} // end if
		
		return cH;
	}
	
	/**
	 * Scales a given amount by the ratio of the view width to the content width.
	 *
	 * @param amount Horizontal amount.
	 * @return {@code amount} if the content fits the view, else the scaled amount (at least 1).
	 */
	public final int scaleWidth( int amount ) {
		if ( ( content != null ) && ( content.getWidth2() > viewWidth ) ) {
			// Maps a length in content units to bar units; with a view of 100, content of 400 and
			// an amount of 80 it gives 20. Rounding down to zero is raised to 1.
			int newAmount = ( viewWidth * amount ) / content.getWidth2();
			if ( newAmount > 0 ) {
				return newAmount;
			} // end if
				
			return 1;
		} // end if
				
		return amount;
	}
		
	/**
	 * Scales a given amount by the ratio of the view height to the content height.
	 * @param amount Vertical amount.
	 * @return The same amount, if the content fits the view.
	 */							
	public final int scaleHeight( int amount ) {
		if ( ( content != null ) && ( content.getHeight2() > viewHeight ) ) {
			int newAmount = ( viewHeight * amount ) / content.getHeight2();
			if ( newAmount > 0 ) {
				return newAmount;
			} // end if
					
			return 1;
		} // end if
					
		return amount;	
	}	
		
	/**
	 * Checks if the pane itself takes the focus.
	 *
	 * @return FALSE if the widget takes no focus, there is no content,
	 * or a child inside the viewport can take the focus.
	 * TRUE otherwise.
	 */		
	public final boolean isFocusable() {
		if ( !super.isFocusable() ) {
			return false;
		} // end if

		if ( content == null ) {
			return false;
		} // end if

		// A child that can take the focus inside the viewport gets it instead of the pane.
		if ( Navigator.hasFocusableChild( this, true, getViewX(), getViewY(), viewWidth, viewHeight ) ) {
			return false;
		} // end if
				
		return true;
	}

	public final void layoutChildren( boolean complete ) {
		super.layoutChildren( complete );
		layout( true );
	}
	
	/**
	 * Moves the content, limited to the scrollable range.
	 *
	 * @param x Left (X) of the content to display.
	 * @param y Top (Y) of the content to display.
	 */		
	public final void scrollTo( int x, int y, boolean dismissHandle ) {
		int newX, newY; // Real left (X) and top (Y) where the content goes
		
		// Any running scroll animation handle is dropped before moving, so later reads use the new
		// position and not the animation offset.
		stopScrollAnimations();
		
		if ( horizontalScrollBar != null ) {
			newX = x;
			
			// Keep the right edge of the content at or beyond the viewport edge.

			if ( ( newX + content.getWidth2() ) < viewWidth ) {
				newX = viewWidth - content.getWidth2();
			} // end if

			if ( newX > 0 ) {
				newX = 0 ; // Limits value to left corner
			} // end if
		} else {
			newX = 0; // No horizontal scrolling
		} // end if
				
		// Horizontal offset changed
				
		if ( newX != content.getLeft() ) {
			content.setLeft( newX );
			if ( horizontalScrollBar != null ) {
				horizontalScrollBar.refresh();
			} // end if
		} // end if
				
		if ( verticalScrollBar != null ) {
			newY = y;
				
			// Keep the bottom edge of the content at or beyond the viewport edge.
				
			if ( ( newY + content.getHeight2() ) < viewHeight ) {
				newY = viewHeight - content.getHeight2();
			} // end if
				
			if ( newY > 0 ) {
				newY = 0; // Limits value to top corner
			} // end if
		} else {
			newY = 0;	// No vertical scrolling
		} // end if
				
		// Vertical shift value
				
		if ( newY != content.getTop() ) {
			content.setTop( newY );
			if ( verticalScrollBar != null ) {
				verticalScrollBar.refresh();
			} // end if
		} // end if
	}
		
	/**
	 * Scrolls the viewport vertically by one step.
	 * @param direction Non-negative directions scroll down;
	 * 	negative directions scroll up.
	 * 
	 * @return true if the content was scrolled.
	 */
	public final boolean scrollByDirection( int direction ) {		
		// Cannot scroll without the vertical bar
		
		if ( verticalScrollBar == null ) {
			return false;
		} // end if
				
		// content is read without a null check; it is non-null whenever verticalScrollBar exists and
		// content was not removed.
		int signum, contentY = content.getTop();
				
		signum = ( direction >= 0 ) ? +1 : -1;
				
		if ( signum == -1 ) {
			
			// Moving up is not possible when the top is already shown.
			if ( contentY >= 0 ) {
				return false;
			} // end if
		} else if ( ( contentY <= 0 ) && ( ( contentY + content.getHeight2() ) <= viewHeight ) ) {
			return false;
		} // end if
				
		// While a vertical scroll animation runs, continue from its offset
				
		if ( verticalHandle >= 0 ) {
			Widget animation = Navigator.findTimer( verticalHandle );
			if ( animation != null ){
				// Starting from the animation's target offset stops repeated key presses from
				// stepping from a position the animation has not reached yet.
				contentY = verticalOffset;
			} // end if
		} // end if
				
		// Move to the next position
				
		contentY = -contentY;
		contentY = -content.offsetByScaleAt( contentY, viewHeight, signum );

		scrollTo( content.getLeft(), contentY, true );
		return true;
	}
	
	// Scrolls the viewport horizontally by one step; returns true if the
	// content was scrolled.
	
	private boolean scrollHorizontally( int direction ) {
		if ( horizontalScrollBar == null ) {
			return false;
		} // end if
		
		int signum = ( direction >= 0 ) ? +1 : -1;
		int contentX = content.getLeft();
		
		if ( signum == -1 ) {
			if ( contentX >= 0 ) {
				return false;
			} // end if
		} else if ( ( contentX <= 0 ) && ( ( contentX + content.getWidth2() ) <= viewWidth ) ) {
			return false;
		} // end if
		
		// While a horizontal scroll animation runs, continue from its offset
		
		if ( ( horizontalHandle >= 0 ) && ( Navigator.findTimer( horizontalHandle ) != null ) ) {
			contentX = horizontalOffset;
		} // end if
		
		// Same negation as the vertical case: offsetByScale works on the positive distance and the
		// result becomes a left coordinate again.
		scrollTo( -Widget2.offsetByScale( -contentX, signum ), content.getTop(), true );
		return true;
	}
		
	/**
	 * Moves the focus to a visible widget in the given direction, or
	 * scrolls the viewport.
	 * 
	 * @param keyCode Unused key code.
	 * @param direction Navigation direction; 1 and 3 are vertical, 2 and 4
	 * horizontal.
	 * @param flags Key event flags.
	 * 
	 * @return TRUE if viewport movement or widget focus took place,
	 * FALSE otherwise.
	 */
	public final boolean handleKeyEvent( int keyCode, int direction, int flags ) {
		// Flag 1 turns off key handling; there is nothing to navigate without content.
		if( ( content == null ) || ( ( flags & 1 ) != 0 ) ) {
			return false;
		} // end if

		// With flag 4 set, the current focus candidate is ignored.

		boolean isRepeat = ( ( flags & 4 ) != 0 );

		// The event is handled only when flag 4 or flag 8 is set.
		if ( !isRepeat && ( ( flags & 8 ) == 0 ) ) {
			return false;
		} // end if

		boolean vertical;
		boolean positive;

		switch( direction ) {
					
			case 1:
			vertical = true;
			positive = false;
			break;
					
			case 2:
			vertical = false;
			positive = true;
			break;						
					
			case 3:
			vertical = true;
			positive = true;
			break;
					
			case 4:
			vertical = false;
			positive = false;
			break;
			
			// Unknown direction; ignored
					
			default:
			return false;
		} // end switch
				
		// Leave if there is no bar for that direction.

		if( vertical ) {
			if( verticalScrollBar == null ) {
				return false;
			} // end if
		} else if( horizontalScrollBar == null ) {
			return false;
		} // end if

		int viewX = getViewX(), viewY = getViewY();
				
		// Look for a widget in the given direction inside the viewport.

		Widget2 candidate = null;
				
		// Focus moves first to a visible widget inside the viewport; the pane scrolls only if none
		// exists.
		candidate = Navigator.pickChildInDirection( this, isRepeat ? null : Navigator.focusedWidget, !vertical, positive ? 1 : -1, true, viewX, viewY, viewWidth, viewHeight );
				
		if ( ( candidate != null ) && candidate.isVisibleBetween( viewX, viewY, viewWidth, viewHeight, this ) ) {
			Navigator.setFocus( candidate );
			return true;		
		} // end if

		// No visible widget exists in that direction; scroll the viewport.

		boolean scrolled;

		if ( vertical ) {
			scrolled = scrollByDirection( positive ? 1 : -1 );
		} else {
			scrolled = scrollHorizontally( positive ? 1 : -1 );
		} // end if

		if ( !scrolled ) {
			return false;
		} // end if

		// Look again for a widget to focus after scrolling.
		
		viewX = getViewX();
		viewY = getViewY();

		candidate = Navigator.pickChildInDirection( this, isRepeat ? null : Navigator.focusedWidget, !vertical, positive ? 1 : -1, true, viewX, viewY, viewWidth, viewHeight );
				
		if ( ( candidate != null ) && candidate.isVisibleBetween( viewX, viewY, viewWidth, viewHeight, this ) ) {
			Navigator.setFocus( candidate );
		} else if( ( !isRepeat ) && ( Navigator.focusedWidget != null ) ) {
			// The pane takes the focus if the focused widget scrolled out of view
					
			if( !Navigator.focusedWidget.isVisibleBetween( viewX, viewY, viewWidth, viewHeight, this ) ) {
				Navigator.setFocus( this );
			} // end if
		} // end if
					
		return true;
	}
		
	/**
	 * Pointer Press event
	 * 
	 * @return always false
	 */
	public final boolean onPointerPressed( int x, int y, boolean N64 ) {
		stopScrollAnimations();
		lastX = x;
		lastY = y;
		return false;
	}
	
	/** 
	 * Pointer Event - Drag
	 * 
	 * @return always false
	 */
	public final boolean onPointerDragged( int x, int y, int unused1, int unused2, boolean killFocus ) {
		stopScrollAnimations();
		// Dragging moves the content by the pointer delta, clamped by scrollTo.
		if ( content != null ) {
			scrollTo( content.getLeft() + ( x - lastX ), content.getTop() + ( y - lastY ), false );
		} // end if
		lastX = x;
		lastY = y;
		return false;
	}
	
	/**
	 * Pointer Event - Drop
	 * 
	 * @return always false
	 */
	public final boolean onPointerReleased( int x, int y, int unused1, int unused2, boolean killFocus ) {
		// The release is handled as a last drag, so the final movement still scrolls the content.
		return onPointerDragged( x, y, unused1, unused2, killFocus );
	}
	
	/**
	 * Paints the content restricted to the viewport bounds.
	 *
	 * @param g Saved context.
	 * @param child Potential Widget2 to paint.
	 * @return true if the child is the content, false otherwise.
	 */				
	protected final boolean paintChild( Graphics g, Widget2 child ) {
				
		if ( child == content ) {
			// Only the viewport rectangle at the pane's absolute origin is drawn for the content,
			// which clips it to the visible area.
			Navigator.pushClip( g, absBounds[ 0 ], absBounds[ 1 ], viewWidth, viewHeight );
			return true;
		} // end if

		return false;
	}
	
	/**
	 * Checks if the parameter is the horizontal scroll bar.
	 *
	 * @param child Stored instance for checking.
	 * @return True if the Object parameter is valid and matches.
	 */
	public final boolean isHorizontalScrollBar( Widget2 child ) {
		if ( ( child != null ) && ( child == horizontalScrollBar ) ) {
			return true;
		} // end if

		return false;	
	}

	public final boolean isVerticalScrollBar( Widget2 child ) {
		if ( ( child != null ) && ( child == verticalScrollBar ) ) {
			return true;
		} // end if

		return false;	
	}
	
	/**
	 * Sets the focus child and scrolls to it.
	 *
	 * @param child The new focus child, or null.
	 */		
	protected final void setFocusChild( Widget2 child ) {
		super.setFocusChild( child );
		
		if ( fixed ) {
			updateScroll( true );
		} // end if
		
	}

	/**
	 * Removes the given child from the ScrollPane.
	 * 
	 * @param child Child to be removed (through object pointer matching).
	 */
	public final void removeChild( Widget2 child ) {		
		if ( child == content ) {
			stopScrollAnimations();
			// Removing a child drops its reference before the relayout, so the layout never uses
			// it.
			content = null;
			layout( true );
		} else if ( child == horizontalScrollBar ) {
			stopScrollAnimations();
			horizontalScrollBar = null;
			layout( true );
		} else if ( child == verticalScrollBar ) {
			stopScrollAnimations();
			verticalScrollBar = null;
			layout( true );
		} // end if
				
		super.removeChild( child );
	}
	
	// Releases the scroll animations and clears their handles

	private void stopScrollAnimations() {
		if ( horizontalHandle >= 0 ) {
			Widget mine = Navigator.findTimer( horizontalHandle );
					
			if ( mine != null ) {
				Navigator.removeTimer( mine );
			} // end if

			horizontalHandle = -1;
		} // end if

		if ( verticalHandle >= 0 ) {
			Widget mine = Navigator.findTimer( verticalHandle );
			if ( mine != null ) {
				Navigator.removeTimer( mine );
			} // end if
					
			verticalHandle = -1;
		} // end if
	}
		
	// Viewport position, adjusted while a scroll animation runs
		
	private int getViewX() {
		int t = absBounds[ 0 ];

		if ( ( horizontalHandle >= 0 ) && ( Navigator.findTimer( horizontalHandle ) != null ) ) {
			// While an animation runs, the viewport origin is shifted by the distance the
			// animation still has to go.
			t += content.getLeft() - horizontalOffset;
		} // end if

		return t;
	}

	private int getViewY() {
		int t = absBounds[ 1 ];

		if ( ( verticalHandle >= 0 ) && ( Navigator.findTimer( verticalHandle ) != null ) ) {
			t += content.getTop() - verticalOffset;
		} // end if;

		return t;
	}

	// Scrolls the content so that the focused child is visible.
	
	private void updateScroll( boolean isEnclosed ) {
		int x, y; // Left corner and top of the panel
			
		// Cannot handle the case with no content or no focused child
				
		if ( ( content == null ) || ( focusChild == null ) ) {
			return;
		} // end if

		// Scrolling is needed if the width and height of the main panel is
		// bigger than the scroll panel viewport.

		boolean hScroll = ( horizontalScrollBar != null ) && ( content.getWidth2() > viewWidth );

		boolean vScroll = ( verticalScrollBar != null ) && ( content.getHeight2() > viewHeight );

		if ( !( hScroll || vScroll ) ) {
			// No scrolling is needed

			return;
		} // end if
		
		// The focused child must be inside the content.
					
		for( Widget2 i = focusChild.parent; i != content; i = i.parent ) {
			if ( i == null ) {
				return;
			} // end if
		} // end for
				
		x = content.getLeft();
				
		if ( hScroll ) {
			// Go up from the focused child until the parent is the content
			// or is wider than the viewport.
					
			Widget2 belowFocus;
			
			// Climbs while the parent still fits the viewport, so the largest ancestor that fits
			// is brought into view.
			for( belowFocus = focusChild; ( belowFocus.parent != content ) && ( belowFocus.parent.getWidth2() <= viewWidth ); belowFocus = belowFocus.parent ) {
			} // end for
					
			int nestedLeft = belowFocus.getLeft();
			// Adds the offsets of the ancestors between that widget and the content to get its
			// left position within the content.
			for( Widget2 parent2 = belowFocus.parent; parent2 != content; parent2 = parent2.parent ) {
				nestedLeft += parent2.getLeft();
			} // end for

			int xEnd = nestedLeft + belowFocus.getWidth2() + x;

			// The right boundary is beyond the view; right-align it.

			if ( xEnd > viewWidth ) {
				// Right-aligns the widget; with a view of 100, a widget at 150 with a width of 30
				// gives x = 100 - 30 - 150 = -80.
				x = viewWidth - belowFocus.getWidth2() - nestedLeft;
			} // end if

			// If the left boundary is off screen, left-align it, or go back
			// to x=0 when no child of the content has a left smaller
			// than the nested left offset.

			if ( ( x + nestedLeft ) < 0 ) {
				x = -nestedLeft;
				boolean clean = true;
						
				// This cast fails if the content is not a WidgetGroup.
				for( int i = 0; i < ( ( WidgetGroup )content ).childCount(); i++ ) {
					if( ( ( WidgetGroup )content ).getChild( i ).getLeft() < nestedLeft ) {
						clean = false;
						break;
					} // end if
				} // end for

				if ( clean ) {
					x = 0;
				} // end if
			} // end if
		} // end if
				
		y = content.getTop();
		
		// Align top in the same manner
				
		if ( vScroll ) {
			// Go up from the focused child until the parent is the content
			// or is taller than the viewport.
					
			Widget2 belowFocus;
					
			for( belowFocus = focusChild; ( belowFocus.parent != content ) && ( belowFocus.parent.getHeight2() <= viewHeight ); belowFocus = belowFocus.parent ) {
			} // end for
							
			int nestedTop = belowFocus.getTop();
			for( Widget2 parent2 = belowFocus.parent; parent2 != content; parent2 = parent2.parent ) {
				nestedTop += parent2.getTop();
			} // end for
					
			int yEnd = nestedTop + belowFocus.getHeight2() + y;
					
			if ( yEnd > viewHeight ) {
				y = viewHeight - belowFocus.getHeight2() - nestedTop;
			} // end if

			// If the top boundary is off screen, top-align it, or go back
			// to y=0 when no child of the content has a top smaller
			// than the nested top offset.

			if ( ( y + nestedTop ) < 0 ) {
				y = -nestedTop;
				boolean clean = true;
						
				for( int i = 0; i < ( ( WidgetGroup )content ).childCount(); i++ ) {
					if( ( ( WidgetGroup )content ).getChild( i ).getTop() < nestedTop ) {
						clean = false;
						break;
					} // end if
				} // end for

				if ( clean ) {
					y = 0;
				} // end if
			} // end if					
		} // end if

		// scrollTo clamps the result to the valid range.
		scrollTo( x, y, isEnclosed );
	}
	
	/**
	 * Updates the bars, the viewport and the content size and position.
	 *
	 * @param isFixed TRUE recomputes the sizes of the bars and the content,
	 * FALSE keeps them.
	 */		
	private void layout( boolean isFixed ) {
		// Cannot do anything without any child.

		if ( ( content == null ) && ( horizontalScrollBar == null ) && ( verticalScrollBar == null ) ) {
			return;
		} // end if
				
		int vertical = getWidth2();		// Viewport width
		int horizontal = getHeight2();	// Viewport height
		int barWidth;	// Width of the vertical bar
		int barHeight;	// Height of the horizontal bar

		if ( verticalScrollBar != null ) {
			if ( isFixed ) {
				barWidth = verticalScrollBar.computeWidth( -1 );

				// The bar is kept between 1 and the pane width minus 1.
				if ( barWidth > ( vertical - 1 ) ) {
					barWidth = vertical - 1;
				} // end if
				
				if ( barWidth <= 0 ) {
					barWidth = 1;
				} // end if
			} else {
				barWidth = verticalScrollBar.getWidth2();
			} // end if
					
			// The viewport covers the rest of the width.
					
			vertical = vertical - barWidth - Widget2.scaleUnits( gap, 0 );
			if ( vertical <= 0 ) {
				vertical = 1;
			} // end if;					
		} else {
			barWidth = 0;
		} // end if
				
		if ( horizontalScrollBar != null ) {
			if ( isFixed ) {
				barHeight = horizontalScrollBar.computeHeight( -1 );
						
				if ( barHeight > ( horizontal - 1 ) ) {
					barHeight = horizontal - 1;
				} // end if
						
				if ( barHeight <= 0 ) {
					barHeight = 1;
				} // end if
			} else {
				barHeight = horizontalScrollBar.getHeight2();
			} // end if

			// The viewport covers the rest of the height.
					
			horizontal = horizontal - barHeight - Widget2.scaleUnits( gap, 0 );
					
			if ( horizontal <= 0 ) {
				horizontal = 1;
			} // end if;
					
		} else {
			barHeight = 0;
		} // end if
				
		// The vertical bar goes on the right edge.

		if ( verticalScrollBar != null ) {
			// The bar is placed flush with the right edge; the gap stays between it and the
			// viewport.
			verticalScrollBar.setLeft( getWidth2() - barWidth );
			verticalScrollBar.setTop( 0 );

			if ( isFixed ) {
				verticalScrollBar.setSize( barWidth, horizontal );
			} // end if

		} // end if
				
		// The horizontal bar goes on the bottom edge.

		if ( horizontalScrollBar != null ) {
			horizontalScrollBar.setLeft( 0 );
			horizontalScrollBar.setTop( getHeight2() - barHeight );

			if ( isFixed ) {
				horizontalScrollBar.setSize( vertical, barHeight );
			} // end if

		} // end if
				
		// Update the viewport size

		final int dhwo = viewWidth;
		final int dhho = viewHeight;
		viewWidth = vertical;
		viewHeight = horizontal;
				
		// Bars are repainted when the viewport size changed

		if ( ( viewWidth != dhwo ) && ( horizontalScrollBar != null ) ) {
			horizontalScrollBar.refresh();
		} // end if

		if ( ( viewHeight != dhho ) && ( verticalScrollBar != null ) ) {
			verticalScrollBar.refresh();
		} // end if
				
		// The content is resized only on a full layout
				
		if ( ( content != null ) && isFixed ) {
			int dx = content.getWidth2();
			int dy = content.getHeight2();

			// Without a bar, the content takes the viewport size in that
			// direction; otherwise its preferred size, at least the viewport size.
					
			if ( horizontalScrollBar == null ) {
				vertical = viewWidth;
			} else {
				vertical = -1;
			} // end if

			if ( verticalScrollBar == null ) {
				horizontal = viewHeight;
			} else {
				horizontal = -1;
			} // end if

			if( vertical <= 0 ) {
				vertical = content.computeWidth( horizontal );
						
				if ( vertical < viewWidth ) {
					vertical = viewWidth;
				} // end if
						
			} // end if
					
			if( horizontal <= 0 ) {
				horizontal = content.computeHeight( vertical );
						
				if ( horizontal < viewHeight ) {
					horizontal = viewHeight;
				} // end if
						
			} // end if
					
			content.setSize( vertical, horizontal );
					
			if ( ( horizontalScrollBar != null ) && ( vertical != dx ) ) {
				horizontalScrollBar.refresh();
			} // end if
			
			if ( ( verticalScrollBar != null ) && ( horizontal != dy ) ) {
				verticalScrollBar.refresh();
			} // end if

		} // end if
				
		// Clamp the content position and scroll to the focused child.

		if ( content != null ) {
			// Re-clamps the current position to the new sizes before bringing the focused child
			// into view.
			scrollTo( content.getLeft(), content.getTop(), false );
			updateScroll( false );
		} // end if
		
	}
	
	// When set, the pane scrolls to the focused child after the parent changes.
	
	private final boolean fixed;
	Widget2 content; // Scrolled content

	private int horizontalHandle;	// Id of the horizontal scroll animation
	/**
	 * Offset the running horizontal scroll animation is heading to.
	 */
	private int horizontalOffset;	// Previous horizontal offset
	private int verticalHandle;		// Id of the vertical scroll animation
	private int verticalOffset;		// Previous vertical offset
		
	// Scroll bars
		
	private Widget2 horizontalScrollBar;			// Horizontal scroll bar, along the bottom edge
	private Widget2 verticalScrollBar;		// Vertical scroll bar, along the right edge
	private int gap;				// Space between the content and the bars
		
	// Viewport size; updated when layout is performed
		
	int viewWidth;
	int viewHeight;
		
	private int lastX; // Last pointer X
	private int lastY; // Last pointer Y
}
