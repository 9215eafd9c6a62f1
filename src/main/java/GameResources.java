/*
 * Loads shared images, stores default style integers and then builds three menus. It also extends
 * the widget painter with a backdrop pass for widgets inside menu, message and prompt screens. The
 * style values have to be in place before GameMenu.recreate runs. The buffer helpers keep the
 * Navigator, WidgetGroup and Widget2 traversal storage sized together, so it fits the largest
 * widget tree seen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources extends WidgetPainter 
{
    public static Image spriteSheet;

    public static Image waitImage;

    public static Image frameImage;

    /**
     * The colour values are stored on the shared style keys before any screen is opened, so
     * widgets built by recreate can pick them up when they are constructed.
     */
    public static void loadResources()
    {
        // Copies the reference Game already holds, so it stays null unless Game has loaded its
        // frame image earlier.
        frameImage = Game.frameImage;

        waitImage = Game.loadImage("/wait.png", -1, 0, 0);
        
        GameMenu.images = Game.loadImageSet("/menu.bin", null, 0, 0);

        // Base values go under rootKey; the blocks after it set entries under the scroll bar,
        // choice item, label, scroll pane, text box and editor style keys.
        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.fillKey, 0xFF00FF);
        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.outlineKey, 0xFF00FF);
        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.focusedOutlineKey, 0xFF00FF);

        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.colorKey, 0xFF000000);
        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.selectedColorKey, 0xFF90EE90);
        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.focusedColorKey, 0xFF90EE90);
        
        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.disabledColorKey, 0xFF777777);

        WidgetPainter.storeInteger(WidgetPainter.rootKey, WidgetPainter.fontKey, 0);

        WidgetPainter.storeInteger(WidgetPainter.scrollBarKey, WidgetPainter.fillKey, 0xFF718852);
        WidgetPainter.storeInteger(WidgetPainter.scrollBarKey, WidgetPainter.disabledFillKey, 0xFF00FF);
        WidgetPainter.storeInteger(WidgetPainter.scrollBarKey, WidgetPainter.barFillKey, 0xFF839D63);

        WidgetPainter.storeInteger(WidgetPainter.choiceItemKey, WidgetPainter.focusedFillKey, 0xFF006400);
        WidgetPainter.storeInteger(WidgetPainter.labelKey, WidgetPainter.focusedFillKey, 0xFF006400);

        WidgetPainter.storeInteger(WidgetPainter.scrollPaneKey, WidgetPainter.focusedFillKey, 0xFF00FF);
        WidgetPainter.storeInteger(WidgetPainter.textBoxKey, WidgetPainter.colorKey, 0xFFFFFFFF);
        WidgetPainter.storeInteger(WidgetPainter.textBoxKey, WidgetPainter.focusedFillKey, 0xFF00FF);
        WidgetPainter.storeInteger(WidgetPainter.editorKey, WidgetPainter.shadowKey, 0xFF000000);
        WidgetPainter.storeInteger(WidgetPainter.editorKey, WidgetPainter.popupFillKey, 0xFF006400);
        WidgetPainter.storeInteger(WidgetPainter.editorKey, WidgetPainter.popupTextKey,  0xFF90EE90);
        WidgetPainter.storeInteger(WidgetPainter.editorKey, WidgetPainter.popupBorderKey,  0xFF000000);

        // Runs after every storeInteger call above, so the menus built here are constructed with
        // those values.
        GameMenu.recreate(0);
        GameMenu.recreate(1);
        GameMenu.recreate(11);
    }

    public final void paintWidget(Graphics g, final Widget2 widget)
    {
        // The backdrop step applies only to widgets whose direct parent is one of these three
        // screen types. While PageScreen.busy is set, the page screen behind is marked dirty over
        // this widget's dirtyRect and repainted; otherwise the game background is drawn.
        if (widget.parent instanceof GameMenu || widget.parent instanceof MessagePanel || widget.parent instanceof PromptScreen)
        {
            if (PageScreen.busy)
            {
                if (PageScreen.instance != null)
                {
                    // dirtyRect still holds the pending area here, because Widget2.paint clears it
                    // only after paintWidget returns.
                    PageScreen.instance.refreshRegion(widget.dirtyRect[0], widget.dirtyRect[1], widget.dirtyRect[2], widget.dirtyRect[3]);
                    PageScreen.instance.paint(g);
                }
            }
            else 
            {
                Game.drawBackground(g); 
            }
        }
        super.paintWidget(g, widget);
        
        if (widget instanceof PointerHandler)
        {
            // This runs after the normal paint, so for PointerHandler widgets the background is
            // drawn last.
            Game.drawBackground(g);
        }
    }
    
    // Grows the shared traversal buffers when a group holds more widgets than they fit.
    public static final void ensureBufferCapacity(final WidgetGroup group)
    {
        int req;
        // The +1 counts the group itself, so a group with 10 descendants needs 11 slots. The
        // buffers grow only when that exceeds Navigator.capacity and are never shrunk here.
        if ((req = group.countAllDescendants() + 1) > Navigator.capacity)
        {
            setBufferCapacity(req);
        }
    }

    public static final void setBufferCapacity(final int size)
    {
        // All three buffers get the same size; Widget2.resizeBuffers then scales its own stacks
        // from it.
        Navigator.setCapacity(size);
        WidgetGroup.resizeBuffers(size);
        Widget2.resizeBuffers(size);
    }
}
