public final class PointerHandler
extends SlotPanel {

    public PointerHandler() {
        super(true, true, true);
    }

    // Flag bit 0x01 rejects the event; bit 0x02 requires pointer input to be enabled.
    public final boolean handleKeyEvent(int keyCode, int time, int delay) {
        if (((delay & 0x01) != 0)) {
            return false;
        }
        if (((delay & 0x02) != 0) && (!Game.keyRepeatToGame)) {
            return false;
        }
        // Reached only when neither flag blocks the event; returning true marks it handled.
        Game.gameKey(keyCode, time);
        return true;
    }

    /**
     * Bit 0x01 rejects the release too; unlike handleKeyEvent, pointer enablement is not checked
     * and the pointer is left unchanged.
     */
    public final boolean onKeyRelease(int keyCode, int time, int delay) {
        if ((delay & 0x01) != 0) {
            return false;
        }
        return true;
    }

    public final void onEvent(Object source, int code, int pointer) {
    }
}
