/*
 * Bottom-anchored menu sheet with an empty text banner in the head slot, a scrollable list of rows
 * built from label and action string pairs, and a footer with framed end cells. Focusing a row
 * stores its action in a static field. Confirming a row, or a footer event with code 4, detaches
 * the sheet and hands the action to PageScreen.runAction. The sheet spans the screen width, and
 * its height follows the list, capped at two thirds of the screen.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen extends SlotPanel {

    private ListLayout items;
    /**
     * Shared by every MenuScreen instance; it keeps the action of the most recently focused row,
     * and nothing here clears it when the sheet closes.
     */
    private static String focusedAction;

    public MenuScreen(final String[] itemMenu, final Image containerImg,
            final Image iconImg, final Image bg, final int fontId, final int color) {
        super(true, true, false);
        TextFieldItem banner = new TextFieldItem(new char[0]);
        banner.setIntProp(WidgetPainter.colorKey, fontId);
        setHeadSlot(banner);
        items = new ListLayout();
        char[] label;
        TextFieldItem labelItem;
        int innerHeight;
        // itemMenu holds pairs, with the label at the even index and its action right after, so
        // its length must be even; {"Play","play","Quit","quit"} gives two rows.
        for (int i = 0; i < itemMenu.length; i += 2) {
            label = itemMenu[i].toCharArray();
            labelItem = new TextFieldItem(-1, label, 1, 10, 0);
            labelItem.setIntProp(WidgetPainter.focusedColorKey, color);
            labelItem.setFlags(fontId);
            labelItem.setProp(WidgetPainter.focusedFillKey, null);

            // The row's own label is empty. The visible text is the label item set as its centre
            // child below, and the action string is carried on the row as a KEY_ACTION prop.
            ChoiceItem it = new ChoiceItem(0, new char[0], null, null, -1, 0, 0);
            it.setProp(WidgetPainter.focusedFrameKey, iconImg);
            it.setProp(PageScreen.KEY_ACTION, itemMenu[i + 1]);

            // The row takes the label's measured height.
            innerHeight = labelItem.getHeight2();

            it.setCenterChild(labelItem);
            it.setSize(-1, innerHeight);
            items.addChild(it);
        }
        items.takesFocus = false;
        ScrollPane pane = new ScrollPane(items, false, true, 10);
        int leftMargin = containerImg == null ? 0 : GameMenu.scale(containerImg.getWidth() / 6);
        // Both margins come from containerImg, the left one from its width and the second from its
        // height; without the theme image there are none.
        int rightMargin = containerImg == null ? 0 : GameMenu.scale(containerImg.getHeight() / 6);
        setContentSlot(new PaddedContainer(pane, leftMargin, rightMargin), 15);
        setFooterSlot(GameMenu.buildFooter(59, 51, 4, 5), false);
        setFrameImage(containerImg);
        ((GridPanel) footerSlot).getCell(0, 0).setFrameImage(bg);
        ((GridPanel) footerSlot).getCell(4, 0).setFrameImage(bg);
    }

    public final void onEvent(final Object source, final int type, final int code) {
        String action;
        boolean actionHandled;
        switch (type) {
            case 2: {
                if (source instanceof Widget2) {
                    Widget2 widget = (Widget2) source;
                    action = (String) widget.getProp(PageScreen.KEY_ACTION);
                    focusedAction = action;
                }
                break;
            }
            case 3:
            case 4: {
                actionHandled = false;
                if (source instanceof Widget2) {
                    Widget2 widget = (Widget2) source;
                    action = (String) widget.getProp(PageScreen.KEY_ACTION);
                    if (action != null) {
                        actionHandled = true;
                        // The sheet detaches before the action runs, so the action starts with the
                        // menu already closed.
                        detach();
                        PageScreen.runAction((Widget2) null, action);
                    }
                }
                if (!actionHandled) {
                    // This handles events whose source carries no action: code 4 replays the last
                    // focused row's action, and code 5 only closes the sheet.
                    switch (code) {
                        case 4: {
                            if (focusedAction != null) {
                                detach();
                                PageScreen.runAction((Widget2) null, focusedAction);
                            }
                            break;
                        }
                        case 5: {
                            detach();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    public final int computeWidth(final int hWeight) {
        return Game.screenWidth;
    }

    public final int computeHeight(final int hWeight) {
        // Adds the list height, the footer height twice and the head height, then caps the sum at
        // two thirds of the screen; with screenHeight 320 the cap is 213.
        int h = this.items.computeHeight(-1);
        h += this.footerSlot.getHeight2() * 2;
        h += super.headSlot.getHeight2();
        if (h > (Game.screenHeight << 1) / 3) {
            h = (Game.screenHeight << 1) / 3;
        }
        return h;
    }

    public final void init() {
        // Anchors the sheet to the bottom edge, starting at the left edge.
        this.setLeft(0);
        this.setTop(Game.screenHeight - this.getHeight2());
    }
}
