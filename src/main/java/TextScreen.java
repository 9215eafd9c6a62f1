// Text editing screen.
public final class TextScreen extends SlotPanel
{
    // Text view.
    TextEditor view;
    // Selected text.
    public static char[] selectedText;

    /**
     * Constructor.
     * @param labelID label identifier
     * @param text current text value
     * @param editable flag indicating if the text can be changed
     */
    public TextScreen(int labelID, char[] text, boolean editable)
    {
        // The constructor builds the header, then the body, then the footer slot, and only then
        // configures the editor.
        super(true, true, false);

        LayoutConstraints frameBox = new LayoutConstraints(Game.screenWidth, 
                                                     Game.screenHeight, 0, 0);
        frameBox.setFrameImage(GameResources.frameImage);
        addChild(frameBox);

        // Build the header label.
        TextFieldItem titleLabel = new TextFieldItem(Game.getText(19));
        titleLabel.setIntProp(WidgetPainter.colorKey, -1);

        // Create the header toolbar and assign it to the dialog.
        setHeadSlot(new ToolbarLayout(null, titleLabel, null));
        // Create the footer.
        setFooterSlot(GameMenu.buildFooter(59, 54, 4, 5), false);

        // Create a view.
        PaddedContainer editorBox = TextEditor.create(text, false, 40);
        setContentSlot(editorBox, 15);
        // TextEditor.create wraps a ScrollPane in the container; the editor is that pane's
        // content.
        ScrollPane pane = (ScrollPane)editorBox.child;
        view = (TextEditor)pane.content;
        // Set the view properties.
        view.setIntProp(WidgetPainter.focusedColorKey, -1);
        view.setIntProp(WidgetPainter.cursorKey, -1);
        // A green background.
        setBackgroundColor(-16744448);
        // The editor mode is switched last, after its properties are set.
        view.setMode(-1);
    }

    /**
     * Called when an event is posted to the widget.
     * @param source source object
     * @param type event type
     * @param subID subsequent event information
     */
    public final void onEvent(Object source, int type, int subID)
    {
        // Types 3 and 4 handle the button sub-IDs, type 7 does nothing of its own, and any other
        // type returns before the timer check.
        switch (type)
        {
            case 3:
            case 4:
                switch (subID)
                {
                    case 4:                                // Accept the text.
                        // The accepted text is published through the static field before detach is
                        // called.
                        selectedText = view.getText();
                        detach();
                        break;
                    case 5:                                // Clear button.
                        // The right soft key goes to the editor, which deletes a character.
                        Navigator.queueKey(Game.keyCodeFor(11), 11);
                        Navigator.clearKeyRepeatFlags();
                        break;
                }
                break;
            case 7:
                break;
            default:
                return;
        }
        // After a handled event, a repeat timer of a text editor passes its tick on to the editor.
        if ((source instanceof RepeatTimer) && 
        ((RepeatTimer)source).owner instanceof TextEditor)
        {
            ((TextEditor)((RepeatTimer)source).owner).onTimer();
        }
    }

    /**
     * Computes the preferred width of the control.
     * @param height available height, or -1
     * @return desired width
     */
    public final int computeWidth(int height)
    {
        return getWidth2();
    }

    /**
     * Computes the preferred height of the control.
     * @param width available width, or -1
     * @return desired height
     */
    public final int computeHeight(int width)
    {
        return getHeight2();
    }

    /**
     * Prepares the activation of this dialog screen.
     */
    public final void init()
    {
    }
}
