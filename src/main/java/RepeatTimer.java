/**
 * Widget timer that posts event 7 each time its count runs down, then
 * restarts the count for the requested number of repeats.
 */
public final class RepeatTimer extends Widget {

    private int initialCount;
    private int initialRepeats;

    private int count;
    private int repeats;

    /**
     * @param owner the widget the timer belongs to
     * @param eventCount count to run down before each event
     * @param repeatCount number of events, or a negative value for unbounded
     */
    public RepeatTimer(Widget2 owner, int eventCount, int repeatCount) {
        super(owner);
        initialCount = eventCount;
        initialRepeats = repeatCount;
        count = eventCount;
        repeats = repeatCount;
    }

    public final void start() {
        // Does nothing while running; otherwise it posts event 5, reschedules, then either stops
        // when no repeats remain or checks the count with a zero step.
        if (isRunning()) {
            return;
        }
        Navigator.postEvent(this, 5);
        Navigator.addTimer(this);
        if (repeats == 0) {
            stop();
        } else {
            advance(0);
        }
    }

    public final void advance(int amount) {
        count -= amount;
        // The count may overshoot below zero; it is clamped to 0 so the event fires once per
        // run-down.
        if (count > 0) {
            return;
        }
        count = 0;
        // A negative repeat count is never decremented, so the timer repeats without end.
        if (repeats > 0) {
            repeats -= 1;
        }
        Navigator.postEvent(this, 7);
        if (repeats == 0) {
            stop();
        } else {
            count = initialCount;
        }
    }

    public final void halt() {
        count = initialCount;
        repeats = initialRepeats;
        super.halt();
    }

    public final void complete() {
        count = 0;
        // A negative, unbounded repeat count stays as it is.
        if (repeats > 0) {
            repeats = 0;
        }
        super.complete();
    }

    public final void reset() {
        count = initialCount;
        repeats = initialRepeats;
        super.reset();
    }
}
