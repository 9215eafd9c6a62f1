/**
 * Callback that receives an event's source object, type and code.
 */
public interface EventListener {
    void onEvent(final Object obj, final int typeEvent, final int code);
}
