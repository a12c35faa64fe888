import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NET_Lizard extends MIDlet {
    public static NET_Lizard instance;
    public static GameCanvas canvas;

    protected void startApp() {
        // startApp also runs on every resume, so only the first call, with no instance yet, builds
        // the canvas and starts the game.
        if (instance == null) {
            instance = this;
            canvas = new GameCanvas();
            canvas.launch();
        } else if (canvas != null) {
            // resumed after pauseApp: show the canvas again
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    /**
     * This only asks the game to stop. The MIDlet is destroyed later, when the game thread calls
     * exit().
     */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopGame();
        }
    }

    // called by the game thread once it has saved and closed everything
    public static void exit() {
        if (instance != null) {
            instance.notifyDestroyed();
        }
    }
}
