/**
 * Modal slot-panel prompt with an icon footer and a message panel; it reports
 * whether it was accepted (event 4) or declined (event 5).
 */
public final class PromptScreen extends SlotPanel {

    /**
     * closeWithAnswer sets this before detaching, and showDialog reads it after showModal returns.
     */
    private boolean answer;

    private PromptScreen(int messageId, int leftTextId, int rightTextId) {
        super(true, true, false);
        // The footer carries event ids 4 and 5, which onEvent maps to accept and decline
        // respectively.
        this.setFooterSlot(GameMenu.buildFooter(leftTextId, rightTextId, 4, 5), false);
        if (PageScreen.busy) {
            this.footerSlot.setImage(GameMenu.images[8]);
        }

        this.setContentSlot(MessagePanel.buildPanel(messageId, null), 15);
    }

    public final boolean handleKeyEvent(int keyCode, int quantity, int modifierMask) {
        boolean result = super.handleKeyEvent(keyCode, quantity, modifierMask);
        // Applies only to keys the panel left unhandled and only when bit 0 of modifierMask is
        // clear. In that case, quantity 9 enqueues event 4 on this prompt, which onEvent turns
        // into an accept.
        if (!result && (modifierMask & 1) == 0) {
            if (quantity == 9) {
                Navigator.enqueueEvent(this, null, 4, 4);
                return true;
            }
            return false;
        }
        return result;
    }

    public final void onEvent(Object widget, int eventClass, int eventId) {
        // Only event classes 3 and 4 close the prompt; any other class is ignored.
        if (eventClass != 3 && eventClass != 4) {
            return;
        }
        switch (eventId) {
            case 4:
                this.closeWithAnswer(true);
                return;
            case 5:
                this.closeWithAnswer(false);
                return;
            default:
                return;
        }
    }

    public final void init() {
        this.setLeft(0);
        // Centers vertically: a screen 320 high and a prompt 100 high give a top of 110.
        this.setTop(Game.screenHeight - this.getHeight2() >> 1);
    }

    private void closeWithAnswer(boolean answer) {
        this.answer = answer;
        this.detach();
    }

    public static boolean showDialog(int messageId, int leftTextId, int rightTextId) {
        PromptScreen prompt;
        (prompt = new PromptScreen(messageId, leftTextId, rightTextId)).showModal();
        // Declining message 72 shows tip 101 and marks tip 131 as already shown.
        if (messageId == 72 && !prompt.answer) {
            LoadingScreen.suppressed = true;
            LoadingScreen.show(101, -1, false);
            LoadingScreen.shownTipId = 131;
        }

        return prompt.answer;
    }

    public static boolean showPrompt(int messageId) {
        int leftTextId;
        // Messages 72 and 148 get left text 67 and all others get 66, while the right text is
        // always 58.
        switch (messageId) {
            case 72:
            case 148:
                leftTextId = 67;
                break;
            default:
                leftTextId = 66;
        }

        return showDialog(messageId, leftTextId, 58);
    }
}
