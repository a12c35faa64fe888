// Stand-in for a vendor menu overlay layer that lives outside the game.
// Nothing in the game opens it, so every query answers "nothing to do".
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    private static GameCanvas canvas;
    private static BitmapFont font;

    public static void setup(GameCanvas c, BitmapFont f) {
        canvas = c;
        font = f;
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean keyPressed(int keyCode) {
        return false;
    }

    public static boolean paintOverlay(Graphics g) {
        return false;
    }
}
