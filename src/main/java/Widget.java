public abstract class Widget {
			
	public Widget( Widget2 parent ) {
		this.parent = parent;
		// Each instance takes the next number from a static counter shared by every subclass, so
		// the first serial is 1 and no two widgets share one; the counter is not synchronized.
		serial = ++serialCounter;
	}
	
	/**
	 * Checks if the Navigator holds this animation as active.
	 */
	public final boolean isShown() {
		return Navigator.hasTimer( this );
	}
	
	/**
	 * Abstract method that needs to be overridden by Animation instances.
	 * The Animation updates itself by "delta" time units, through this
	 * method.
	 */		
	public abstract void advance( int delta );
			
	/**
	 * If the animation is not active, sets its state to 5, adds it to
	 * the Navigator and applies the initial step.
	 */		
	public void deactivate() {
		// Runs only when the Navigator does not hold this widget as active; an active widget is
		// left untouched here.
		if ( !Navigator.hasTimer( this ) ) {
			Navigator.postEvent( this, 5 );
			Navigator.addTimer( this );
			// A zero step lets the subclass apply its current value without moving time forward.
			advance( 0 );
		} // end if
	}
	
	/**
	 * Deactivates the animation, then lets the Navigator replace it
	 * if it is still active.
	 */	
	public final void dismiss() {
		deactivate();
		
		if ( Navigator.hasTimer( this ) ) {
			// deactivate() acts only on widgets that are not active, so this branch handles the
			// active case it skipped.
			Navigator.showOverlay( null, this );
		} // end if
	}
	
	/**
	 * Sets the state to 6 if the animation is queued in the Navigator.
	 * If it is not queued, nothing happens.
	 */		
	public final void stop() {
		if ( Navigator.removeTimer( this ) ) {
			Navigator.postEvent( this, 6 );
		} // end if
	}


	/**
	 * Stops the animation.
	 */		
	public void halt() {
		stop();
	}
			
	/**
	 * Stops the animation.
	 */	
	public void complete() {
		stop();
	}	
	
	/**
	 * Deactivates the animation.
	 */		
	public void reset() {
		deactivate();
	}
		
	// Set the priority of the widget
	public final Widget withPriority( int value ) {
		priority = value;
		return this;
	}
	
	private static int serialCounter;
	public final Widget2 parent;
	public final int serial;
	
	public int priority = 0;	
}
