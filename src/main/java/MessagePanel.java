/*
 * Shows either a text message or a rich list of text and image lines, framed inside a scroll pane
 * above a button footer. The plain constructors build their content with buildPanel. The rich
 * constructor builds the same frame itself: a scroll pane padded by a sixth of the frame image,
 * placed between two fixed-width cells of a grid. Key 9 and footer events with code 4 or 5 all end
 * in detach, and init centres the panel vertically.
 */
import javax.microedition.lcdui.Image;

/**
 * Modal message box built on SlotPanel: a button footer in the footer slot and the framed,
 * scrollable message in the content slot, which fills the space left above the footer.
 */
public final class MessagePanel extends SlotPanel {

    public MessagePanel(final int bodyTextId, final boolean okButton, final Image iconImage) {
        super(true, true, false);
        // okButton decides which of the first two footer arguments is set and which is -1.
        setFooterSlot(GameMenu.buildFooter(
            okButton ? 59 : -1,
            okButton ? -1 : 51,
            4, 5), false);
        if (PageScreen.busy) {
            footerSlot.setImage(GameMenu.images[8]);
        }
        // Alignment 15 is passed on to SlotPanel, which hands it to alignChild for the content
        // slot.
        setContentSlot(buildPanel(bodyTextId, iconImage), 15);
    }

    public MessagePanel(final int bodyTextId, final boolean okButton) {
        this(bodyTextId, okButton, null);
    }

    /**
     * Rich layout: the text for titleTextId goes first, then one row per '\'-separated line of
     * bodyTextId's text.
     */
    public MessagePanel(final int bodyTextId, final int titleTextId, final Image[] richImages,
                        final boolean wantSprite, final Image bgImage) {
        super(true, true, false);
        setFooterSlot(GameMenu.buildFooter(-1, 51, 4, 5), false);
        if (PageScreen.busy) {
            footerSlot.setImage(GameMenu.images[8]);
        }
        // this layout never shows a banner image
        final Image bannerImage = null;
        int leftOuter = GameMenu.scale(GameResources.frameImage.getWidth() / 6);
        int topOuter  = GameMenu.scale(GameResources.frameImage.getHeight() / 6);
        ListLayout vBox = new ListLayout();
        if (bannerImage != null) {
    	   vBox.addChild(new TextFieldItem(bannerImage));
    	   vBox.addChild(LayoutConstraints.createRow(20));
    	}
    	// The split runs on bodyTextId's text while titleTextId supplies the heading, so the two ids
    	// must not be swapped.
    	char[][] lines = Game.split(Game.getText(bodyTextId), '\\', false, false);
    	vBox.addChild(new WrappedTextBox(Game.getText(titleTextId), 0));
    	int imgIdx = 0;
        for (int ci = 0; ci < lines.length; ci++) {
        	Widget2 lineItem;
        	// A line gets rich treatment only when its first three chars are ':', then '@' or '^',
        	// then ':'; ':@:Sword' becomes 'Sword'. Anything else, including lines shorter than
        	// three chars, becomes wrapped plain text.
        	if (lines[ci] == null || lines[ci].length < 3
        	    || lines[ci][1] != '@' && lines[ci][1] != '^'
        	    || lines[ci][0] != ':' || lines[ci][2] != ':') {
        	    // An empty or null line becomes a single space so it still takes up one row.
        	    char[] lineText = (lines[ci] == null || lines[ci].length == 0) ? " ".toCharArray() : lines[ci];
        	    lineItem = new WrappedTextBox(lineText, 1);
        	} else {
        	    char[] stripped = new char[lines[ci].length - 3];
        	    System.arraycopy(lines[ci], 3, stripped, 0, stripped.length);
        	    // Each ':@:' line takes the next richImages entry in order, so the array needs one
        	    // image per such line. ':^:' lines, and any marked line when richImages is null,
        	    // show their stripped text with no image.
        	    if (richImages != null && lines[ci][1] != '^') {
        	        Image[] one = { richImages[imgIdx++] };
        	        ImageStrip strip = new ImageStrip(stripped, 2, one, false, 1, 0, 0);
        	        strip.setIntProp(WidgetPainter.colorKey, -1);
        	        lineItem = strip;
        	    } else {
        	        lineItem = new TextFieldItem(stripped, 1);
        	    }
        	}
        	vBox.addChild(lineItem);
        }
        Widget2 inner = new PaddedContainer(new ScrollPane(vBox, false, true), leftOuter, topOuter);
    	GridPanel grid = new GridPanel(1, 3);
        grid.appendCell(LayoutConstraints.createFixedWidth(1));
        grid.appendCell(inner.setFrameImage(GameResources.frameImage));
        grid.appendCell(LayoutConstraints.createFixedWidth(1));
        grid.setRowFixed(1, true);
        if (PageScreen.busy) {
            grid.setImage(GameMenu.images[8]);
        }
        setContentSlot(grid, 15);
    }

    public final boolean handleKeyEvent(final int type, final int key, final int flags) {
        boolean consumed = super.handleKeyEvent(type, key, flags);
        // An unconsumed key 9 with flag bit 1 clear posts a type 4, code 4 event back to this
        // panel, which onEvent turns into detach.
        if (!consumed && (flags & 1) == 0) {
            if (key == 9) {
                Navigator.enqueueEvent(this, null, 4, 4);
                consumed = true;
            }
        }
        return consumed;
    }

    public final void onEvent(final Object src, final int type, final int code) {
        // Only event types 3 and 4 count; codes 4 and 5 close the panel, and any other code is
        // ignored.
        if (type != 3 && type != 4) {
            return;
        }
        switch (code) {
            case 4:
            case 5:
                detach();
                break;
            default:
                break;
        }
    }

    public final void init() {
        setLeft(0);
        // Centres the panel vertically: with screenHeight 320 and panel height 200, the top is 60.
        setTop((Game.screenHeight - this.getHeight2()) >> 1);
    }

    /**
     * Stacks an optional icon and a 20-unit spacer row above the wrapped body text, and puts the
     * stack in a scroll pane padded by the scaled sixth of the frame image's width and height. The
     * framed pane goes into the centre cell of the grid that is returned.
     */
    public static Widget2 buildPanel(final int bodyTextId, final Image iconImage) {
        Widget2 panel;
        int cornerW = GameMenu.scale(GameResources.frameImage.getWidth() / 6);
        int cornerH = GameMenu.scale(GameResources.frameImage.getHeight() / 6);
        ListLayout vBox = new ListLayout();
        if (iconImage != null) {
        	vBox.addChild(new TextFieldItem(iconImage));
        	vBox.addChild(LayoutConstraints.createRow(20));
        }
        vBox.addChild(new WrappedTextBox(Game.getText(bodyTextId), 0));
        panel = new PaddedContainer(new ScrollPane(vBox, false, true), cornerW, cornerH);
        GridPanel grid = new GridPanel(1, 3);
        grid.appendCell(LayoutConstraints.createFixedWidth(1));
        grid.appendCell(panel.setFrameImage(GameResources.frameImage));
        grid.appendCell(LayoutConstraints.createFixedWidth(1));
        grid.setRowFixed(1, true);
        if (PageScreen.busy) {
            grid.setImage(GameMenu.images[8]);
        }
        panel = grid;
        return panel;
    }
}
