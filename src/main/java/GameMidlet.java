import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static MainCanvas canvas;

    public GameMidlet() {
        canvas = new MainCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Saves on exit only in state 5 and only when saveOnExit is set, before release frees the
        // canvas.
        if(MainCanvas.state == 5 && MainCanvas.saveOnExit) {
            MainCanvas.save(true);
        }
        MainCanvas.release();
    }

    public void exitRequested() {
        destroyApp(false);
        // destroyApp runs first so saving and release finish before the platform is told the
        // midlet ended.
        super.notifyDestroyed();
    }
}
