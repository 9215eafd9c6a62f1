import javax.microedition.lcdui.Image;

// Character picker screen.
public final class CharPickerScreen extends SlotPanel
{
    // Text view.
    TextEditor view;
    // Selected text.
    public static char[] selectedText;
    // Backup character table.
    private static char[][][] charTable;

    /**
     * Constructor.
     * @param title title, or null to turn off the header toolbar
     * @param text current text value
     * @param yesIcon panel icon
     * @param cancelIcon icon of the footer's first and fifth cells
     * @param fontID unused
     * @param multiline flag indicating if the text is multi-line
     * @param allowed list of authorized characters
     */
    public CharPickerScreen(char[] title, char[] text, Image yesIcon, Image cancelIcon, 
                            int fontID, boolean multiline, String allowed)
    {
        // The header toolbar is built only when a title is given.
        super(true, true, false);
        if (title != null)
        {
            TextFieldItem titleLabel = new TextFieldItem(title);
            titleLabel.setIntProp(WidgetPainter.colorKey, -1);
            setHeadSlot(new ToolbarLayout(null, titleLabel, null));
        }

        // Create a view.
        PaddedContainer editorBox = TextEditor.create(text, multiline, 40);
        setContentSlot(editorBox, 15);
        ScrollPane pane = (ScrollPane)editorBox.child;
        view = (TextEditor)pane.content;

        // Update the in-edition character list. Remove the unwanted characters, if any.
        PageScreen.applyTheme(view.parent);
        if (allowed != null && allowed.length() > 0)
        {
            // The original table is kept in charTable so it can be restored when the text is
            // accepted. It is only set when a filter applies.
            char[][][] values = charTable = TextEditor.getCharSets();
            char[][][] newValues = new char[values.length][][];
            for (int x = 0; x < values.length; x += 1)
            {
                // Null sets and null rows are left null in the filtered copy, keeping the table's
                // shape.
                if (values[x] == null)
                {
                    continue;
                }
                newValues[x] = new char[values[x].length][];
                for (int y = 0; y < values[x].length; y += 1)
                {
                    if (values[x][y] == null)
                    {
                        continue;
                    }
                    StringBuffer buffer = new StringBuffer();
                    for (int z = 0; z < values[x][y].length; z += 1)
                    {
                        // Only characters found in allowed are kept, in their original order; a
                        // row can end up empty.
                        if (allowed.indexOf(values[x][y][z]) >= 0)
                        {
                            buffer.append(values[x][y][z]);
                        }
                    }
                    newValues[x][y] = buffer.toString().toCharArray();
                }
            }
            // The filtered sets replace the global ones and are shared by every editor until
            // restored.
            TextEditor.setCharSets(newValues, TextEditor.getKeyCodes());
        }

        // Set the view colors.
        view.setIntProp(WidgetPainter.focusedColorKey, -16777216);
        view.setIntProp(WidgetPainter.cursorKey, -16777216);
        view.setIntProp(WidgetPainter.popupFillKey, Game.blend(-1, -16777216));
        view.setIntProp(WidgetPainter.popupTextKey, -1);
        view.setIntProp(WidgetPainter.popupBorderKey, -16777216);

        // Switch the screen mode.
        view.setMode(-1);
        // Set the footer.
        setFooterSlot(GameMenu.buildFooter(59, 54, 4, 5), false);
        // buildFooter is expected to produce a GridPanel; the cast fails otherwise.
        GridPanel footerGrid = (GridPanel)footerSlot;
        setFrameImage(yesIcon);
        // Cells 0 and 4 of the first footer row get the cancel icon.
        footerGrid.getCell(0, 0).setFrameImage(cancelIcon);
        footerGrid.getCell(4, 0).setFrameImage(cancelIcon);
    }

    /**
     * Called when an event is posted to the widget.
     * @param source source object
     * @param type event type
     * @param subID subsequent event information
     */
    public final void onEvent(Object source, int type, int subID)
    {
        switch (type)
        {
            case 3:
            case 4:
                switch (subID)
                {
                    case 4:                                // Accept the text.
                        selectedText = view.getText();
                        detach();
                        // Restore the original character table.
                        if (charTable != null)
                        {
                            // Restoration happens only on accept, and only if a filtered table was
                            // installed.
                            TextEditor.setCharSets(charTable, TextEditor.getKeyCodes());
                        }
                        break;
                    case 5:                                // Clear button.
                        Navigator.queueKey(Game.keyCodeFor(11), 11);
                        // This is the last case in the switch, so no break is needed.
                        Navigator.clearKeyRepeatFlags();
                }
                break;
            case 7:
                // Only type 7 passes a repeat timer's tick on to its editor; other types end without it.
                if ((source instanceof RepeatTimer) && 
                ((RepeatTimer)source).owner instanceof TextEditor)
                {
                    ((TextEditor)((RepeatTimer)source).owner).onTimer();
                }
                break;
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
