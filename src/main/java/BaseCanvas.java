/*
 * A full-screen Canvas base that remembers the newest instance, so that a static key translator
 * can ask the device for key names and game actions, and that offers a translucent rectangle fill.
 * translateKey passes codes already in the game's scheme through unchanged. It maps other codes
 * first by key name to the soft keys -6 and -7, then by game action to -1..-5, and returns the raw
 * code when neither matches. drawAlphaRect reuses one shared row buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
    /**
     * One row of ARGB pixels shared by every drawAlphaRect call; it is replaced only when a wider
     * row is needed, so it does not shrink.
     */
    private static BaseCanvas current; // for getGameAction/getKeyName in translateKey
    private static int[] rowBuf;

    public BaseCanvas() {
        setFullScreenMode(true);
        // translateKey uses the most recently constructed canvas; until one exists, codes outside
        // the kept set come back unchanged.
        current = this;
    }

    // Keeps -1..-7, '#', '*' and the digits; folds other codes into arrows/fire (-1..-5) and soft keys (-6/-7).
    public static int translateKey(int keyCode) {
        if (keyCode >= -7 && keyCode <= -1 || keyCode == 35 || keyCode == 42 || keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        BaseCanvas c = current;
        if (c == null) {
            return keyCode;
        }
        try {
            // Canvas.getKeyName may throw IllegalArgumentException for codes the device does not
            // know; the catch lets the game-action lookup still run.
            String name = c.getKeyName(keyCode);
            if (name != null) {
                name = name.toUpperCase();
                if (name.indexOf("SOFT") >= 0) {
                    // A name such as "SOFT1" or "LEFT SOFTKEY" gives -6. A soft-key name with
                    // neither marker falls through to the game-action mapping.
                    if (name.indexOf('1') >= 0 || name.indexOf("LEFT") >= 0) {
                        return -6;
                    }
                    if (name.indexOf('2') >= 0 || name.indexOf("RIGHT") >= 0) {
                        return -7;
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            switch (c.getGameAction(keyCode)) {
                case UP:
                    return -1;
                case DOWN:
                    return -2;
                case LEFT:
                    return -3;
                case RIGHT:
                    return -4;
                case FIRE:
                    return -5;
            }
        } catch (Exception e) {
        }
        return keyCode;
    }

    // Fills (x, y, w, h) with rgb at the given alpha (0..255), row by row, inside the clip.
    public static void drawAlphaRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        // Intersect the rectangle with the clip. For example, x = -10, w = 30 and a clip starting
        // at 0 give x0 = 0, x1 = 20 and n = 20.
        int x0 = Math.max(x, cx);
        int y0 = Math.max(y, cy);
        int x1 = Math.min(x + w, cx + g.getClipWidth());
        int y1 = Math.min(y + h, cy + g.getClipHeight());
        int n = x1 - x0;
        if (n <= 0 || y1 <= y0) {
            return;
        }
        if (rowBuf == null || rowBuf.length < n) {
            rowBuf = new int[n];
        }
        int[] row = rowBuf;
        // Alpha goes into the top byte over the 24-bit colour, so alpha 128 and rgb 0x000000 give
        // 0x80000000.
        int argb = (alpha & 0xff) << 24 | rgb & 0xffffff;
        for (int i = 0; i < n; i++) {
            row[i] = argb;
        }
        for (int j = y0; j < y1; j++) {
            // With processAlpha true, each one-pixel-high drawRGB blends the row over what is
            // already drawn.
            g.drawRGB(row, 0, n, x0, j, n, 1, true);
        }
    }
}
