// Stand-in for a vendor overlay layer (platform services) that lives outside the game.
// Nothing in the game opens it, so every query answers "nothing to do".
import javax.microedition.lcdui.Graphics;

public class Platform {
    private static GameCanvas canvas;
    private static BitmapFont font;

    public static void init(GameCanvas c, BitmapFont f) {
        canvas = c;
        font = f;
    }

    public static boolean checkPause(boolean allowed) {
        return false;
    }

    public static String getLabel() {
        return "";
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isExitRequested() {
        return false;
    }

    public static boolean isSuspended() {
        return false;
    }

    public static boolean keyPressed(int keyCode) {
        return false;
    }

    public static boolean paintOverlay(Graphics g) {
        return false;
    }

    public static boolean resolveSync(boolean sync) {
        return sync;
    }
}
