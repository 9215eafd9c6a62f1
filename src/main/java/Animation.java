public class Animation extends Widget {
		
	public Animation( Widget2 animatedWidget,
	 				  Widget2 listener,
					  TreeNode property,
					  int start,
					  int end,
					  int delay,
					  int span,
					  boolean looping,
					  boolean pingPong ) {
		
		super( animatedWidget );
		this.listener = listener;
		this.property = property;
		startValue = start;
		endValue = end;
		this.delay = delay;
		// The total length is the pause plus the span; with a delay of 100 and a span of 400,
		// duration becomes 500.
		this.duration = delay + span;
		this.span = span;
		this.looping = looping;
		this.pingPong = pingPong;
		progress = 0;
		reversed = false;

	}
	

	/**
	 * Starts the Animation, and stops it at once when it is running and
	 * its start and end values are equal.
	 */		
	public final void start() {
		super.start();
		
		// With equal start and end values every step gives the same value, so a running animation is
		// stopped at once.
		if ( ( startValue == endValue ) && isRunning() ) {
			stop();
		} // end if
	}
		
	/**
	 * Updates the Animation value by delta time from the last value determined
	 * by previous update.
	 */
	public final void advance( int delta ) {
		progress += delta;
		
		// Clamping keeps a large delta from moving past the end, so the final value is applied
		// exactly once before looping or stopping.
		if ( progress > duration ) {
			progress = duration;
		} // end if
		
		// The listener is notified before the end check, so the end value is applied even when the
		// animation then loops or stops.
		notifyListener();

		// The Animation is still running; after the pause time has elapsed, 
		// the interpolation continues for the span of the animation.
		
		if ( progress < duration ) {
			return;
		} // end if

		// When reaching the end, a looping animation restarts at 0;
		// otherwise it is stopped.

		if ( looping ) {
			if ( pingPong ) {
				// In ping-pong mode each completed pass swaps the direction used by getValue().
				reversed = !reversed;
			} // end if
			progress = 0;
		} else {
			stop();
		} // end if

	}
		
	/**
	 * Resets the progress to the start value, updates the property if running,
	 * and then stops the Animation.
	 */
	public final void halt() {
		progress = 0;
		reversed = false;
		
		if ( isRunning() ) {
			notifyListener();
		} // end if

		super.halt();
	}
		
	/**
	 * Moves the progress to the end of the animated step, updates the
	 * property if running, and then stops the Animation.
	 */
	public final void complete() {
		progress = duration;
		reversed = false;
		
		if ( isRunning() ) {
			notifyListener();
		} // end if

		super.complete();
	}


	/**
	 * This method sets the current value to the beginning, and then
	 * starts the Animation again.
	 */
	public final void reset() {
		progress = 0;
		reversed = false;

		if ( isRunning() ) {
			notifyListener();
		} // end if

		super.reset();
	}
	
	/**
	 * Sets a new start value and an end value of zero, and applies them
	 * if the Animation is running.
	 */		
	public final void restartFrom( int startX, int startY ) {
		startValue = startX;
		endValue = 0;

		if ( !isRunning() ) {
			return;
		} // end if
		
		// A zero step writes the new start value to the widget without moving the progress.
		advance( 0 ); // Applies the starting value to the instance

		// Stops immediately if the start value is zero (0)

		if ( startX == 0 ) {
			stop();
		} // end if

	}
	
	/**
	 * Returns the interpolated value for the current animated sub-step.
	 *
	 * @return Interpolated value.
	 */		
	public int getValue() {
		int temp = 0, percent = 0;
		
		// While the progress is not greater than the pause length, the interpolated value
		// stays at the start value.
		
		if ( progress > delay ) {
			temp = progress - delay;
			// Integer percentage of the span elapsed after the pause; with delay 100, span 400
			// and progress 300 it is 200 * 100 / 400 = 50. The product overflows int for very
			// large progress values, and a span of 0 divides by zero once the pause has passed.
			percent = ( temp * 100 ) / span;
		} // end if

		// A reversed pass interpolates from the end value back to the start value.
		if ( reversed ) {
			return Game.interpolate( endValue,
									  		startValue,
									  		percent );
		}
			
		return Game.interpolate( startValue,
									  	 endValue,
									  	 percent );
	}
	
	/**
	 * This method updates the property value of the animated object, and
	 * calls the update method of the listener, if there is any property
	 * change.
	 */		
	private void notifyListener() {
		
		// If the property of the animated widget changed, this animation notifies the
		// listener to repaint itself.

		if ( super.owner.setIntProp( property, getValue() ) ) {
			if ( listener != null ) {
				listener.refresh();
			} // end if
		} // end if

	}
	
	
	// The intended recipient for this Animation
	
	private Widget2 listener;
	public final TreeNode property;
	protected int startValue;		// Starting value for the sub-animation
	protected int endValue;			// Ending value for the sub-animation

	protected int delay;		// Pause length, before the Animation starts
	protected int span;				// Span of the Animation
	private int duration;			// Total time length of the sub-animation
	
	private boolean looping;		// True when the sub-animation is restarting
	private boolean pingPong;		// Alternates between animation values
	protected int progress;
	protected boolean reversed;
}
