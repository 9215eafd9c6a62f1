public abstract class Widget {
			
	public Widget( Widget2 owner ) {
		this.owner = owner;
		// Each instance takes the next number from a static counter shared by every subclass, so
		// the first serial is 1 and no two widgets share one; the counter is not synchronized.
		serial = ++serialCounter;
	}
	
	/**
	 * Checks if the Navigator holds this animation as running.
	 */
	public final boolean isRunning() {
		return Navigator.hasTimer( this );
	}
	
	/**
	 * Abstract method that needs to be overridden by Animation instances.
	 * The Animation updates itself by "delta" time units, through this
	 * method.
	 */		
	public abstract void advance( int delta );
			
	/**
	 * If the animation is not running, posts event 5, adds it to
	 * the Navigator and applies the initial step.
	 */		
	public void start() {
		// Runs only when the Navigator does not hold this widget as running; a running widget is
		// left untouched here.
		if ( !Navigator.hasTimer( this ) ) {
			Navigator.postEvent( this, 5 );
			Navigator.addTimer( this );
			// A zero step lets the subclass apply its current value without moving time forward.
			advance( 0 );
		} // end if
	}
	
	/**
	 * Starts the animation, then lets the Navigator run frames until
	 * it is no longer running.
	 */	
	public final void startAndWait() {
		start();
		
		if ( Navigator.hasTimer( this ) ) {
			Navigator.runModal( null, this );
		} // end if
	}
	
	/**
	 * Posts event 6 if the animation is queued in the Navigator.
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
	 * Starts the animation from its beginning.
	 */		
	public void reset() {
		start();
	}
		
	// Sets the parameter that the animation's events carry
	public final Widget withEventArg( int value ) {
		eventArg = value;
		return this;
	}
	
	private static int serialCounter;
	public final Widget2 owner;
	public final int serial;
	
	public int eventArg = 0;	
}
