import java.util.Vector;

public final class TabPanel extends WidgetGroup {

	private TabPanel( TreeNode preferredLayout, ScrollableRow navigationRow ) {
		super( preferredLayout,
				0,
				0,
				Game.max( 1, Game.screenWidth > 0 ? Game.screenWidth : 1 ),
				Game.max( 1, Game.screenHeight > 0 ? Game.screenHeight : 1 ) );
		
		// Create the row hosting the tabs

		ScrollableRow row;

		row = new ScrollableRow();
		tabs = row;
		addChild( row );
	}

	public TabPanel() {
		this( WidgetPainter.tabPanelKey, null );
	}
			
	/**
	 * Gets the width of the tab, based on the content.
	 *
	 * @param heightRemaining Max height of the tab.
	 * @return Current width.
	 */		
	public final int computeWidth( int heightRemaining ) {
		// No content, minimal width
		
		if ( content == null ) {
			return 1;
		} // end if
		
		// Takes the granted height, and splits between the tab panel and the
		// content.
		
		int remainingSpace = heightRemaining;
		
		if ( tabs != null ) {
			// The tab row height is taken from the granted height first, and the content width is
			// computed from what remains, at least 1.
			remainingSpace -= tabs.computeHeight( -1 );
		} // end if
		
		if ( remainingSpace <= 0 ) {
			remainingSpace = 1;
		} // end if
		
		return content.computeWidth( remainingSpace );
	}

	/**
	 * Gets the height of the tab, based on the content.
	 *
	 * @param heightRemaining Max height of the tab.
	 * @return Current height.
	 */		
	public final int computeHeight( int heightRemaining ) {
		int dH = tabs != null ? tabs.computeHeight( heightRemaining ) : 0;
		int dC = content != null ? content.computeHeight( heightRemaining ) : 0;
		dH += dC;

		// Never returns less than 1, even with no tabs and no content.
		if ( dH > 0 ) {
			return dH;
		} // end if

		return 1;
	}
		
	public final void layoutChildren( boolean isAbsolute ) {
		super.layoutChildren( isAbsolute );
		layoutChildren();
	}
	
	public final boolean selectTab( int newTab ) {
		// Valid indexes are 0 to items.size() - 1; anything else, or the tab already selected,
		// returns false with no change.
		int index = items.size();
		
		if ( ( newTab < 0 ) || ( newTab >= index ) ) {
			return false;
		} // end if
		
		Widget2 selectedItem = content;
			
		content = (Widget2) items.elementAt( newTab );
			
		if ( content == selectedItem ) {
			return false;
		} // end if
			
		// The new content is added before the old one is removed, so the panel is never left
		// without content during the swap.
		addChild( content );
						
		// The previous content is removed after the new one was added.

		if ( selectedItem != null ) {
			// super.removeChild skips this class's override, which would otherwise delete the old
			// content from items and from the tab row.
			super.removeChild( selectedItem );
		} // end if

		updateSelection();
		layoutChildren();
		return true;
	}
	
	// Remove the child
	
	public final void removeChild( Widget2 child ) {
		
		// Removing the current content also removes its entry and its tab
	
		if ( child == tabs ) {
			tabs = null;
			layoutChildren();
		} else if ( child == content ) {
			content = null;
			// If the content is missing from items, indexOf returns -1 and removeElementAt throws.
			int element = items.indexOf( child );
			items.removeElementAt( element );
										
			if ( tabs != null ) {
				tabs.removeAt( element );
			} // end if
			
			updateSelection();
			layoutChildren();
		} // end if

		super.removeChild( child );
	}

	private void updateSelection() {
		int index = content != null ? items.indexOf( content ) : -1;
				
		if ( tabs != null ) {
			tabs.selectIndex( index );
		} // end if
		// Event 8 passes the selected index, or -1 when nothing is selected.
		Navigator.enqueueEvent( this, null, 8, index );
	}

	private void layoutChildren() {
		int tabHeight = 0;
				
		if ( tabs != null ) {
			tabs.setLeft( 0 );
			tabs.setTop( 0 );
			tabs.setSize( getWidth2(), -1 );
			tabHeight  += tabs.getHeight2();

			if ( tabHeight >= getHeight2() ) {
				// The tab row may take at most the panel height minus 1, so the content always
				// keeps at least 1 pixel of height.
				tabHeight = getHeight2() - 1;
			} // end if
		} // end if

		if ( content != null ) {
			content.setLeft( 0 );
			content.setTop( tabHeight );
			content.setSize( getWidth2(), getHeight2() - tabHeight );
		} // end if
	}
				
	private Vector items = new Vector();
	private Widget2 content;
	// Tabs row

	private ScrollableRow tabs;
	}
