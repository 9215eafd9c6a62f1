import javax.microedition.lcdui.Image;

public final class LoadingScreen extends SlotPanel {

    public static LoadingScreen instance;
    static int sceneId = -999;
    public static boolean suppressed;
    private static Image tipImage = null;
    private static int midY;
    private static RepeatTimer progressTimer;
    private static Animation overlayAnim;

    /**
     * The tip image is loaded once and shared by every loading screen; the text box is sized
     * against one sixth of its width and height, scaled to the screen.
     */
    private LoadingScreen(int tipId, int durationSec) {
        super(false, false, false);
        if (tipImage == null) tipImage = Game.loadImage("/tip.png", -1, 0, 0);
        setFrameImage(tipImage);
        int imgW = GameMenu.scale(tipImage.getWidth() / 6);
        int imgH = GameMenu.scale(tipImage.getHeight() / 6);
        WrappedTextBox tipText = new WrappedTextBox(Game.getText(tipId), 0);
        tipText.setRowCount(0xff000000);
        Widget2 inner = new PaddedContainer(tipText, imgW, imgH);
        boolean needScroll = false;
        inner.setSize(Game.screenWidth, -1);
        int[] metrics = (int[]) tipText.getProp(WidgetPainter.metricsKey);
        int textH = metrics[6];
        // A duration of -1 means derive it from the text metrics, clamped against 2500; if that
        // fails it falls back to 5000.
        if (durationSec == -1) {
            try {
                durationSec = Game.max(2500, metrics[14]);
            } catch (Exception e) {
                durationSec = 5000;
            }
        }
        midY = Game.screenHeight / 2;
        // Text taller than the space above the image gets a scrolling pane
        if (textH > midY - tipImage.getHeight() / 3) {
            needScroll = true;
            inner = new ScrollPane(tipText, false, true);
            inner = new PaddedContainer(inner, imgW, imgH);
        }
        this.setFootSlot(inner, 0xf);
        if (needScroll) {
            this.setSize(-1, -1);
            // The scroll runs from offset 0 to the point where the text's bottom meets the space
            // above the image, starting at a quarter of the duration and lasting half of it.
            overlayAnim = new Animation(tipText, Navigator.topScreen(), WidgetPainter.topKey, 0,
                    -tipText.getHeight2() + (midY - tipImage.getHeight() / 3), durationSec / 4, durationSec / 2, false,
                    false);
            overlayAnim.start();
        }
        progressTimer = new RepeatTimer(this, durationSec, 1);
        progressTimer.start();
    }

    @Override
    public final void onEvent(Object src, int eventType, int param) {
        // Event type 7 from this screen's own timer ends the screen even when suppressed.
        if (eventType == 7 && src == progressTimer) {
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
        // A suppressed close is consumed once: the flag clears and the screen stays up.
        if (suppressed) {
            suppressed = false;
            return;
        }
        LoadingScreen ls = instance;
        // Instance is cleared before detaching so re-entrant calls return early.
        instance = null;
        ls.unlinkFromAncestors();
        ls.detach();
        progressTimer.stop();
        progressTimer = null;
        if (overlayAnim != null) {
            overlayAnim.stop();
            overlayAnim = null;
        }
        sceneId = -999;
    }

    public static void show(int newSceneId, int duration, boolean reset) {
        // Showing the scene already on screen does nothing.
        if (newSceneId == sceneId)
            return;
        // Any current screen is closed unconditionally, but the caller's suppression is kept for
        // the new one.
        boolean saved = suppressed;
        suppressed = false;
        hide();
        suppressed = saved;
        sceneId = newSceneId;
        if (reset) {
            Game.clearBuffer();
            Game.appendText(134, false);
            Game.appendText(newSceneId, false);
            // After a reset the text is looked up as id -2 instead of the scene id.
            newSceneId = -2;
        }
        LoadingScreen ls = new LoadingScreen(newSceneId, -1);
        instance = ls;
        Navigator.pinnedScreen = ls;
        Navigator.screens.addElement(ls);
        ls.setSize(-1, -1);
        ls.init();
    }

    public static void showStartScreen() {
        // Picks one of the nine ids 136 to 144.
        int id = 136 + Game.randomInt(9);
        show(id, -1, true);
    }

    public final boolean handleKeyEvent(int source, int keyCode, int modifiers) {
        // Any key closes the screen; keys 10 and 11 are dispatched and the queue flushed, others
        // go to the screen now on top.
        hide();
        if (keyCode == 10 || keyCode == 11) {
            Navigator.queueKey(source, keyCode);
            Navigator.clearKeyRepeatFlags();
            return true;
        }
        return Navigator.topScreen().handleKeyEvent(source, keyCode, modifiers);
    }
}
