import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static Game canvas;

    public GameMidlet() {
        canvas = new Game(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Saves on exit only in state 5 and only when dirty is set, before shutdown closes the
        // store.
        if(Game.state == 5 && Game.dirty) {
            Game.saveGame(true);
        }
        Game.shutdown();
    }

    public void exitRequested() {
        destroyApp(false);
        // destroyApp runs first so saving and shutdown finish before the platform is told the
        // midlet ended.
        super.notifyDestroyed();
    }
}
