/*
 * Shows one tip panel at the top of the screen, no taller than half of it, and keeps the current
 * panel, its close timer and its scroll animation in static fields. show() closes any earlier
 * panel, builds a new one, pins it in the navigator and adds it to the screen list. The
 * constructor wraps the tip text around the tip image, adds a scrolling animation when the text is
 * too tall, and starts a timer whose event closes the panel. hide() undoes all of this and resets
 * shownTipId, unless the suppressed flag is set, in which case one call only clears the flag.
 */
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends SlotPanel {

    public static LoadingScreen instance;
    static int shownTipId = -999;
    public static boolean suppressed;
    private static Image tipImage = null;
    private static int midY;
    private static RepeatTimer closeTimer;
    private static Animation scrollAnim;

    private LoadingScreen(int tipId, int durationMs) {
        super(false, false, false);
        if (tipImage == null) tipImage = Game.loadImage("/tip.png", -1, 0, 0);
        setFrameImage(tipImage);
        int imgW = GameMenu.scale(tipImage.getWidth() / 6);
        int imgH = GameMenu.scale(tipImage.getHeight() / 6);
        WrappedTextBox tipText = new WrappedTextBox(Game.getText(tipId), 0);
        tipText.setRowCount(0xff000000);
        Widget2 inner = new PaddedContainer(tipText, imgW, imgH);
        boolean needScroll = false;
        // The container is sized to the full screen width before the text's metrics are read, so
        // the height and duration below come from the text laid out at that width.
        inner.setSize(Game.screenWidth, -1);
        int[] metrics = (int[]) tipText.getProp(WidgetPainter.metricsKey);
        int textH = metrics[6];
        // A duration of -1 means derive it from the metrics: at least 2500 ms, or 5000 ms if
        // reading the metric throws, as an array with fewer than 15 entries would.
        if (durationMs == -1) {
            try {
                durationMs = Game.max(2500, metrics[14]);
            } catch (Exception e) {
                durationMs = 5000;
            }
        }
        // The text limit is midY minus a third of the image height; with a 320-pixel screen and a
        // 90-pixel image that is 160 - 30 = 130, so text 150 pixels tall scrolls.
        midY = Game.screenHeight / 2;
        // Text taller than the space above the image gets a scrolling pane
        if (textH > midY - tipImage.getHeight() / 3) {
            needScroll = true;
            inner = new ScrollPane(tipText, false, true);
            inner = new PaddedContainer(inner, imgW, imgH);
        }
        this.setContentSlot(inner, 0xf);
        if (needScroll) {
            this.setSize(-1, -1);
            // The text's top moves from 0 to the limit minus the text height, starting after a
            // quarter of the duration and running for half of it, without looping; for 8000 ms, a
            // 300-pixel text and a 130 limit, it waits 2000 ms and reaches -170 after 4000 ms
            // more.
            scrollAnim = new Animation(tipText, Navigator.topScreen(), WidgetPainter.topKey, 0,
                    -tipText.getHeight2() + (midY - tipImage.getHeight() / 3), durationMs / 4, durationMs / 2, false,
                    false);
            scrollAnim.start();
        }
        closeTimer = new RepeatTimer(this, durationMs, 1);
        closeTimer.start();
    }

    @Override
    public final void onEvent(Object src, int eventType, int param) {
        // Only event 7 from the current close timer closes the panel; suppressed is cleared first
        // so that hide() really closes it.
        if (eventType == 7 && src == closeTimer) {
            suppressed = false;
            hide();
        }
    }

    @Override
    public final int computeWidth(int hint) {
        return Game.screenWidth;
    }

    @Override
    public final int computeHeight(int hint) {
        int h = super.computeHeight(hint);
        return Game.min(h, Game.screenHeight / 2);
    }

    public final void init() {
        this.setLeft(0);
        this.setTop(0);
    }

    public static void hide() {
        if (instance == null)
            return;
        if (suppressed) {
            suppressed = false;
            return;
        }
        // instance is cleared before detaching, so a second hide() call returns at the null check.
        LoadingScreen ls = instance;
        instance = null;
        ls.unlinkFromAncestors();
        ls.detach();
        closeTimer.stop();
        closeTimer = null;
        if (scrollAnim != null) {
            scrollAnim.stop();
            scrollAnim = null;
        }
        shownTipId = -999;
    }

    public static void show(int newTipId, int duration, boolean withTipHeading) {
        // Showing the tip already on screen does nothing.
        if (newTipId == shownTipId)
            return;
        // suppressed is saved and restored around hide() so the old panel is always removed while
        // the flag still applies to the new one.
        boolean saved = suppressed;
        suppressed = false;
        hide();
        suppressed = saved;
        shownTipId = newTipId;
        if (withTipHeading) {
            Game.clearBuffer();
            Game.appendText(134, false);
            Game.appendText(newTipId, false);
            // With the heading the text is looked up as id -2 instead of the tip id.
            newTipId = -2;
        }
        LoadingScreen ls = new LoadingScreen(newTipId, -1);
        instance = ls;
        Navigator.pinnedScreen = ls;
        Navigator.screens.addElement(ls);
        ls.setSize(-1, -1);
        ls.init();
    }

    public static void showStartScreen() {
        int id = 136 + Game.randomInt(9);
        show(id, -1, true);
    }

    public final boolean handleKeyEvent(int keyCode, int action, int modifiers) {
        // Any key closes the screen; keys 10 and 11 are dispatched and the queue flushed, others
        // go to the screen now on top.
        hide();
        if (action == 10 || action == 11) {
            Navigator.queueKey(keyCode, action);
            Navigator.clearKeyRepeatFlags();
            return true;
        }
        return Navigator.topScreen().handleKeyEvent(keyCode, action, modifiers);
    }
}
