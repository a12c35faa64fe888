/*
 * Plays level 1 through pointer events and keys, and checks the player, camera and path state that
 * the canvas keeps. level1 puts the game in play with the touch-path scheme and waits until the
 * player rests at (2,6). It starts a new game from the menu the first time and uses Restart level
 * after that. sx and sy turn a cell into the pixel where it is drawn, so taps and drags hit the
 * right cell wherever the camera is. Pointer events go through the emulator's display, and each
 * helper sleeps afterwards so the game loop can take them in.
 */
import static org.junit.Assert.*;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Touch play and the free camera on level 1, and the path search the taps rest on. */
public class TouchTest {
    /**
     * Shared between tests. After the first test, level1 restarts the level instead of starting a
     * new game.
     */
    static GameCanvas c;

    /** Level 1 in play with touch-path controls: a new game from the menu, later Restart level. */
    private static void level1() {
        // Scheme 0 is the touch-path controls. touchPlay later switches to scheme 2, so each test
        // sets it back first.
        GameCanvas.controlScheme = 0;
        if (c == null) {
            c = Harness.toMenu();
            key(53);
        } else {
            // From play, # opens the in-game menu, then 8 moves to Restart level and 5 chooses it.
            key(35);
            assertTrue("in-game menu", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.hud.screenId == 700 && c.menuActive; } }, 5000));
            key(56);
            key(53);
        }
        // Runs up to 30 rounds: each waits out loading, then presses 5 to clear whatever page
        // stands before play.
        for (int i = 0; i < 30 && !playing(); i++) {
            Harness.waitFor(new Harness.Cond() { boolean ok() { return !GameCanvas.loading; } }, 10000);
            if (!playing()) {
                key(53); // hint, help page, in-game menu, story page and dialog lines
            }
        }
        // Turns off with * a free camera that an earlier test left on.
        if (c.freeCameraOn) {
            key(42);
        }
        assertTrue("level 1 in play", playing() && GameCanvas.levelIndex == 0);
        assertTrue("player at its start", at(2, 6));
        // Waits until the d-pad has reached its target offset, so taps do not land while it is
        // still moving.
        assertTrue("d-pad settled", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.dpadOffset == c.dpadTargetOffset; } }, 3000));
    }

    /**
     * In play means no menu, no pause, a level running and nothing loading.
     */
    private static boolean playing() {
        return !c.menuActive && !c.paused && c.isRunningLevel && !GameCanvas.loading;
    }

    private static boolean at(final int col, final int row) {
        return Harness.waitFor(new Harness.Cond() { boolean ok() {
            return c.player.x >> 8 == col && c.player.y >> 8 == row && !c.player.isMoving(); } }, 8000);
    }

    // screen centre of a cell, placed as drawActor places the player
    private static int sx(int col) {
        // cameraX counts 1/256 of a cell, so cameraX * tileWidth * 256 >> 16 is the camera offset
        // in pixels. With tileWidth 16 and cameraX 512 (two cells), that term is -32, and column 2
        // lands at 32 + 8 - 32 = 8, plus origin and offset. The product is negated before the
        // shift, so the result rounds down rather than toward zero.
        return col * c.tileWidth + (c.tileWidth >> 1) + (-(c.cameraX * (c.tileWidth << 8)) >> 16) + c.originX + c.offsetX;
    }

    /**
     * Works like sx, on the vertical axis.
     */
    private static int sy(int row) {
        return row * c.tileHeight + (c.tileHeight >> 1) + (-(c.cameraY * (c.tileHeight << 8)) >> 16) + c.originY + c.offsetY;
    }

    /**
     * itemData holds 7 bytes per frame, read as unsigned values. The tests use bytes 2 and 3 as a
     * button's width and height.
     */
    private static int item(int frame, int col) {
        return c.itemData[frame * 7 + col] & 0xff;
    }

    /**
     * Waits up to 3 s for the free camera to reach the wanted state.
     */
    private static boolean camera(final boolean on) {
        return Harness.waitFor(new Harness.Cond() { boolean ok() { return c.freeCameraOn == on; } }, 3000);
    }

    // pointer events through the host's event queue, in turn with painting, as the device sends them
    private static DisplayAccess screen() {
        return MIDletBridge.getMIDletAccess(NET_Lizard.instance).getDisplayAccess();
    }

    /**
     * Pressing and releasing each wait 150 ms so the game loop sees one event before the next;
     * each drag step waits 20 ms.
     */
    private static void down(int x, int y) {
        screen().pointerPressed(x, y);
        Harness.sleep(150);
    }

    private static void drag(int x, int y) {
        screen().pointerDragged(x, y);
        Harness.sleep(20);
    }

    private static void up(int x, int y) {
        screen().pointerReleased(x, y);
        Harness.sleep(150);
    }

    private static void tap(int x, int y) {
        down(x, y);
        up(x, y);
    }

    // a key once the screen has taken in its first frames
    private static void key(int code) {
        Harness.sleep(200);
        Harness.key(code);
    }

    @Test
    public void touchPlay() {
        level1();
        int x = sx(2), y = sy(6), w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        // drag from the player three cells right: the path grows with its arrows, walked on release
        down(x, y);
        // The drag only starts if the press lands on the player, which sx and sy aim at.
        assertTrue("drag starts on the player", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.dragging; } }, 2000));
        // Thirteen moves of 4 px each, ending 52 px right of the player.
        for (int d = 4; d <= 52; d += 4) {
            drag(x + d, y);
        }
        assertTrue("three cells drawn", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.pathCount == 3; } }, 2000));
        // pathBuf holds x,y pairs, so index 4 is the third cell's column: 5.
        assertEquals(5, c.pathBuf[4]);
        // In pathDir, 0 marks a straight step and 6 marks the end of the path.
        assertEquals("straight arrows, end mark", "006", "" + c.pathDir[0] + c.pathDir[1] + c.pathDir[2]);
        up(x + 52, y);
        assertTrue("walked the drawn path", at(5, 6));
        assertFalse(c.dragging);

        tap(sx(8), sy(6));
        assertTrue("walked to the tapped cell", at(8, 6));

        // Two taps on the player, who now stands at (8,6), make a double tap.
        tap(sx(8), sy(6));
        tap(sx(8), sy(6));
        assertTrue("double tap on the player: free camera", camera(true));
        // Any point works for the double tap back; this one is 20 px above the screen centre.
        tap(w >> 1, (h >> 1) - 20);
        tap(w >> 1, (h >> 1) - 20);
        assertTrue("double tap anywhere: back", camera(false));

        // The action button is frame 0. Its tap point is three quarters of its width in from the
        // left and three quarters of its height up from the bottom: a 40 by 40 image gives (30, h
        // - 30).
        int aw = item(0, 2), ah = item(0, 3);
        tap((aw >> 1) + (aw >> 2), h - ((ah >> 1) + (ah >> 2)));
        assertTrue("action button: free camera", camera(true));
        tap((aw >> 1) + (aw >> 2), h - ((ah >> 1) + (ah >> 2)));
        assertTrue("action button again: back", camera(false));
        // Toggling the camera with the button must not move the player.
        assertTrue("no step taken meanwhile", at(8, 6));

        // The pause button is frame 2, tapped the same way from the bottom right corner, one pixel
        // higher.
        int pw = item(2, 2), ph = item(2, 3);
        tap(w - (pw >> 1) - (pw >> 2), h - 1 - (ph >> 1) - (ph >> 2));
        assertTrue("pause button: in-game menu", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.hud.screenId == 700 && c.menuActive; } }, 3000));
        // Three presses of 8 and one of 5 open the settings. Then 8 and 6 move the controls item
        // to the d-pad, scheme 2.
        key(56);
        key(56);
        key(56);
        key(53);
        assertTrue("settings", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.hud.screenId == 300; } }, 3000));
        key(56);
        key(54);
        assertEquals("controls: d-pad", 2, GameCanvas.controlScheme);
        // Taps 4 px in from the bottom corners: the right corner goes back and the left corner
        // continues.
        tap(w - 4, h - 4);
        assertTrue("right corner: back", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.hud.screenId == 700; } }, 3000));
        tap(4, h - 4);
        assertTrue("left corner: continue", Harness.waitFor(new Harness.Cond() { boolean ok() { return playing(); } }, 3000));

        // With the d-pad scheme, holding near the top centre acts as key 2, which moves up.
        down(w >> 1, 4); // the d-pad's upper zone
        assertTrue("d-pad up moves the player", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.player.y >> 8 < 6; } }, 3000));
        up(w >> 1, 4);
        // keyDown starts at key code 35, so index 15 is key 2. Letting go must clear both it and
        // activeKey.
        assertTrue("letting go stops it", Harness.waitFor(new Harness.Cond() { boolean ok() { return !c.keyDown[50 - 35] && c.activeKey == 0; } }, 2000));
    }

    @Test
    public void freeCamera() {
        level1();
        // The camera before panning, kept to check the return at the end.
        final int cx = c.cameraX, cy = c.cameraY;
        key(42);
        assertTrue("* turns the free camera on", camera(true));
        key(54);
        assertTrue("6 pans right", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.cameraX > cx; } }, 2000));
        key(50);
        assertTrue("2 pans up", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.cameraY < cy; } }, 2000));
        // Panning moves only the view, never the player.
        assertTrue("the player stays", at(2, 6));

        int x = GameCanvas.screenWidth >> 1, y = (GameCanvas.screenHeight >> 1) - 20;
        down(x, y);
        // The camera after the press, so only the drag's own pan is compared.
        final int dx = c.cameraX, dy = c.cameraY;
        for (int d = 4; d <= 24; d += 4) {
            drag(x - d, y - d);
        }
        assertTrue("a drag left and up pans right and down", Harness.waitFor(new Harness.Cond() { boolean ok() {
            return c.cameraX > dx && c.cameraY > dy; } }, 2000));
        up(x - 24, y - 24);

        key(42);
        // Turning the free camera off must put the camera back exactly where it was.
        assertTrue("* again: back to the player", camera(false) && Harness.waitFor(new Harness.Cond() { boolean ok() {
            return c.cameraX == cx && c.cameraY == cy; } }, 5000));
    }

    @Test
    public void pathSearchOpenFloorAroundWallNoWay() {
        level1();
        // open floor (earth digs): a shortest path along the corridor and one up
        tap(sx(10), sy(5));
        assertTrue("a path to the tapped cell", Harness.waitFor(new Harness.Cond() { boolean ok() {
            // (pathCount - 1) << 1 is the index of the last pair, because minus binds tighter than
            // shift. n >= 0 rules out an empty path.
            int n = c.pathCount - 1 << 1;
            return c.pathLength > 0 && n >= 0 && c.pathBuf[n] == 10 && c.pathBuf[n + 1] == 5; } }, 3000));
        // 9 steps: 8 columns from 2 to 10, plus one row up.
        assertEquals("shortest", 9, c.pathCount);
        // -1, -1 names no wall for this walk.
        assertPath(2, 6, 10, 5, -1, -1);
        assertTrue(at(10, 5));
        assertTrue("the view follows", Harness.waitFor(new Harness.Cond() { boolean ok() { return sx(12) < GameCanvas.screenWidth - 8; } }, 3000));

        // around a wall, and past a blocked cell above
        c.cellGrid[5][11] = 2;
        // Walls (code 2) at (11,5), straight ahead, and at (10,4), above the player, leave only
        // the way down: (10,6), (11,6), (12,6), (12,5).
        c.cellGrid[4][10] = 2;
        tap(sx(12), sy(5));
        assertTrue("a way round", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.pathTargetX == 12 && c.pathCount == 4; } }, 3000));
        assertPath(10, 5, 12, 5, 11, 5);
        assertEquals("down first", 6, c.pathBuf[1]);
        // The search window's left edge has moved off column 0 as the player went right.
        assertTrue("window off the map origin", c.visibleLeft > 0);
        assertTrue(at(12, 5));

        // no way through: the target is walled in, so the player stays and the target resets
        c.cellGrid[2][10] = c.cellGrid[2][12] = c.cellGrid[1][11] = c.cellGrid[3][11] = 2;
        down(sx(11), sy(2));
        assertTrue("searched from the target", Harness.waitFor(new Harness.Cond() { boolean ok() {
            // visibilityMap is indexed from the window's top-left. A 0 at the target is what the
            // test reads as a search started from the target.
            return c.visibilityMap[2 - c.visibleTop][11 - c.visibleLeft] == 0; } }, 3000));
        up(sx(11), sy(2));
        // With no path, the target goes back to the player's cell (12,5) and the path length is 0.
        // After 500 ms the player still stands there.
        assertTrue("target back on the player", Harness.waitFor(new Harness.Cond() { boolean ok() { return c.pathTargetX == 12 && c.pathTargetY == 5; } }, 3000));
        assertEquals(0, c.pathLength);
        Harness.sleep(500);
        assertTrue(at(12, 5));
    }

    // one cell a step from (px,py) to (col,row), never through (wx,wy)
    private static void assertPath(int px, int py, int col, int row, int wx, int wy) {
        // Checks that each step moves exactly one cell along a row or column and never onto the
        // wall cell, and that the last cell is the target.
        int n = c.pathCount;
        for (int i = 0; i < n; i++) {
            int x = c.pathBuf[i << 1], y = c.pathBuf[(i << 1) + 1];
            assertEquals("step " + i, 1, Math.abs(x - px) + Math.abs(y - py));
            assertFalse("through the wall", x == wx && y == wy);
            px = x;
            py = y;
        }
        assertEquals(col, px);
        assertEquals(row, py);
    }
}
