/**
 * Modal slot-panel prompt with an icon footer and a message panel; it reports
 * whether it was accepted (event 4) or declined (event 5).
 */
public final class PromptScreen extends SlotPanel {

    private boolean showing;

    private PromptScreen(int buttonAction, int firstIcon, int secondIcon) {
        super(true, true, false);
        this.setBodySlot(GameMenu.buildFooter(firstIcon, secondIcon, 4, 5), false);
        // While a page is busy the footer image shown is images[8].
        if (PageScreen.busy) {
            PromptScreen self = this;
            this.bodySlot.setImage(GameMenu.images[8]);
        }

        this.setFootSlot(MessagePanel.buildPanel(buttonAction, null), 15);
    }

    public final boolean handleKeyEvent(int keyCode, int quantity, int modifierMask) {
        boolean result = super.handleKeyEvent(keyCode, quantity, modifierMask);
        // With modifier bit 0 clear, an unhandled key 9 accepts the prompt by posting event 4.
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
        // Only event classes 3 and 4 can close the prompt; event id 4 accepts and 5 declines.
        if (eventClass != 3 && eventClass != 4) {
            return;
        }
        switch (eventId) {
            case 4:
                this.setShowing(true);
                return;
            case 5:
                this.setShowing(false);
                return;
            default:
                return;
        }
    }

    public final void init() {
        this.setLeft(0);
        // Centred vertically; the shift right halves the free height.
        this.setTop(Game.screenHeight - this.getHeight2() >> 1);
    }

    private void setShowing(boolean showing) {
        this.showing = showing;
        this.detach();
    }

    public static boolean showDialog(int buttonAction, int firstIcon, int secondIcon) {
        PromptScreen prompt;
        (prompt = new PromptScreen(buttonAction, firstIcon, secondIcon)).showModal();
        // Declining action 72 also brings up the loading screen for scene 131.
        if (buttonAction == 72 && !prompt.showing) {
            LoadingScreen.suppressed = true;
            LoadingScreen.show(101, -1, false);
            LoadingScreen.sceneId = 131;
        }

        return prompt.showing;
    }

    public static boolean showPrompt(int buttonAction) {
        int firstIcon;
        switch (buttonAction) {
            case 72:
            case 148:
                firstIcon = 67;
                break;
            default:
                firstIcon = 66;
        }

        return showDialog(buttonAction, firstIcon, 58);
    }
}
