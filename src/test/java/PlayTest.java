import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Single-player play from the main menu, driven by keys. */
public class PlayTest {
    static GameCanvas c;

    /** Back to the main menu from wherever the last test left the program. */
    private static void toMainMenu() {
        if (c == null) {
            c = Harness.toMenu();
            return;
        }
        // At most 20 tries. '#' backs out of most screens.
        for (int i = 0; i < 20 && c.hud.screenId != 200; i++) {
            if (c.paused && c.isRunningLevel) {
                toPlay(); // through the story pages
            } else if (c.hud.screenId == 700) {
                Harness.key(50); // wraps to "Main menu"
                Harness.key(53);
            } else {
                Harness.key(35);
            }
            Harness.sleep(200);
        }
        Harness.screen(200);
    }

    /** Main menu: the first item (Continue when a game is saved) or New game; difficulty 0 has no story pages. */
    private static void menuFirst(boolean newGame, int difficulty) {
        toMainMenu();
        // The difficulty is set directly before the game starts, so that level load uses it.
        GameCanvas.difficulty = (byte) difficulty;
        Harness.key(35); // back puts the cursor on the last item
        Harness.key(56); // down wraps to the first
        // When a saved game exists, Continue is the first item, so one more step down reaches New
        // game.
        if (newGame && Loader.readRecord("dedmorozx2_sp") != null) {
            Harness.key(56);
        }
        Harness.key(53);
        Harness.check("level loaded", new Harness.Cond() { boolean ok() { return c.isRunningLevel || newGame && c.hud.screenId == 750; } }, 15000);
        if (newGame) {
            Harness.screen(750); // a new game opens on the touch hint
        }
    }

    /** Presses 5 through the touch hint, the help page, the prologue and the dialog. */
    private static void toPlay() {
        for (int i = 0; i < 40 && !Harness.playing(); i++) {
            c.keyPressed(53); // short presses; a missed one is simply repeated
            Harness.sleep(90);
            c.keyReleased(53);
            Harness.sleep(90);
        }
        Harness.check("playing", new Harness.Cond() { boolean ok() { return Harness.playing(); } }, 5000);
        final long tick = GameCanvas.lastTickTime; // a key pressed before the frame that started play ends is dropped
        Harness.check("next frame", new Harness.Cond() { boolean ok() { return GameCanvas.lastTickTime > tick; } }, 5000);
    }

    private static String pageText() {
        StringBuffer sb = new StringBuffer();
        // With no text lines this returns an empty string.
        for (int i = 0; c.hud.textLines != null && i < c.hud.textLines.length; i++) {
            sb.append(c.hud.textLines[i]).append(' ');
        }
        return sb.toString();
    }

    /** Paints a frame and measures the columns in the scroll track's colour (/scroll.png, 8 px wide). */
    private static int trackWidth() {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight, left = w, right = -1;
        Image frame = Image.createImage(w, h);
        c.paint(frame.getGraphics());
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off before comparing. If no pixel matches, the result is
            // -w, not 0.
            if ((rgb[i] & 0xFFFFFF) == 0xA0A0B0) {
                left = Math.min(left, i % w);
                right = Math.max(right, i % w);
            }
        }
        return right - left + 1;
    }

    @Test
    public void newGameLoadsLevelOneWithPrologue() {
        toMainMenu();
        GameCanvas.loadPercent = -1;
        menuFirst(true, 1);
        assertEquals("the loading bar ran to the end", 100, GameCanvas.loadPercent);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(3, c.giftGoal);
        // Positions are 8.8 fixed point: 2 << 8 = 512 is tile column 2.
        assertEquals(2 << 8, c.player.x);
        assertEquals(6 << 8, c.player.y);
        Harness.check("prologue page (difficulty 1)", new Harness.Cond() {
            boolean ok() { return c.paused && pageText().indexOf("snowstorm") >= 0; }
        }, 5000);
        for (int i = 0; i < 10 && c.storyBackground != null; i++) {
            // storyBackground turns null once the prologue pages are done.
            Harness.key(53); // past the prologue pages to the level's dialog
        }
        assertEquals("the dialog's scroll track is drawn whole", 8, trackWidth());
        toMainMenu();
        Harness.key(35);
        for (int i = 0; i < 3; i++) {
            Harness.key(56); // last item, wrap to Continue, New game, Select level
        }
        Harness.key(53);
        Harness.screen(250);
        GameCanvas.loadPercent = -1;
        Harness.key(53); // level 1, the one unlocked
        Harness.check("level 1 from level select", new Harness.Cond() { boolean ok() { return c.isRunningLevel && c.levelSelectPlay; } }, 15000);
        assertEquals(100, GameCanvas.loadPercent);
        assertEquals(0, GameCanvas.levelIndex);
        Harness.check("with its prologue", new Harness.Cond() {
            boolean ok() { return c.paused && pageText().indexOf("snowstorm") >= 0; }
        }, 5000);
    }

    @Test
    public void walkDigCollectAndReachExit() {
        menuFirst(true, 0);
        toPlay();
        // '8' digs down until the player stands on row 7.
        Harness.holdUntil(56, new Harness.Cond() { boolean ok() { return c.player.y == 7 << 8; } }, 3000);
        assertEquals("earth dug to floor", 29, c.levelTiles[7][2]);
        // '2' climbs back to row 6 and waits for the move to finish.
        Harness.holdUntil(50, new Harness.Cond() { boolean ok() { return c.player.y == 6 << 8 && !c.player.isMoving(); } }, 3000);
        Harness.holdUntil(54, new Harness.Cond() { boolean ok() { return c.levelState == 2; } }, 10000);
        assertEquals("every gift", 3, c.giftCount);
        // x >> 8 is the tile column, so 13 is the exit tile.
        assertEquals("on the exit", 13, c.player.x >> 8);
    }

    @Test
    public void resultScreenThenNextLevel() {
        menuFirst(true, 1);
        toPlay();
        Harness.holdUntil(54, new Harness.Cond() { boolean ok() { return c.levelState == 2; } }, 10000);
        for (int i = 0; i < 40 && c.hud.screenId != 850; i++) {
            Harness.sleep(150);
            if (c.paused) {
                Harness.key(53); // the end-of-level dialog
            }
        }
        Harness.screen(850);
        // 3 gifts make 150, so the rest needs a time bonus over 400, which means more than 200 s
        // left of 360.
        assertTrue("gifts (50 each) and time bonus (2 a second left of 360) scored", c.levelScore > 3 * 50 + 400);
        assertEquals(c.levelScore, c.totalScore);
        assertTrue(c.elapsedTime > 0);
        Harness.key(53); // next level
        Harness.check("level 2", new Harness.Cond() { boolean ok() { return GameCanvas.levelIndex == 1 && c.isRunningLevel; } }, 15000);
        assertEquals(4, c.giftGoal);
    }

    @Test
    public void inGameMenu() {
        menuFirst(true, 0);
        toPlay();
        // '6' walks right until the first gift is picked up.
        Harness.holdUntil(54, new Harness.Cond() { boolean ok() { return c.giftCount == 1; } }, 5000);
        Harness.key(35);
        Harness.screen(700);
        assertFalse(c.isRunningLevel);
        Harness.key(53); // continue
        Harness.check("continued", new Harness.Cond() { boolean ok() { return Harness.playing(); } }, 5000);
        Harness.key(35);
        Harness.screen(700);
        Harness.key(56);
        Harness.key(56);
        Harness.key(53); // help
        Harness.screen(750);
        Harness.key(35);
        Harness.screen(700);
        Harness.key(56);
        Harness.key(53); // restart the level
        Harness.check("restarted", new Harness.Cond() { boolean ok() { return c.isRunningLevel && c.giftCount == 0; } }, 15000);
        toPlay();
        assertEquals(2 << 8, c.player.x);
        Harness.key(35);
        Harness.screen(700);
        Harness.key(50);
        Harness.key(53); // main menu
        Harness.screen(200);
    }

    private static String snapshot() {
        StringBuffer sb = new StringBuffer("L" + GameCanvas.levelIndex + " p" + (c.player.prevX >> 8) + "," + (c.player.prevY >> 8)
                + " c" + c.giftCount + "/" + c.giftGoal + " hp" + c.lives + " |");
        // Entities start from index 2, and those with flag 8 set are left out.
        for (int i = 2; i < c.entities.length; i++) {
            Actor a = c.entities[i];
            if (a != null && (a.flags & 8) == 0) {
                sb.append(' ').append(a.type).append('@').append(a.prevX >> 8).append(',').append(a.prevY >> 8);
            }
        }
        for (int y = 0; y < c.mapRows; y++) {
            for (int x = 0; x < c.mapCols; x++) {
                // Each tile becomes one character: 0 is '.', and others are 'A' plus the tile mod
                // 26, for example 29 gives 'D'.
                sb.append(c.levelTiles[y][x] == 0 ? '.' : (char) ('A' + c.levelTiles[y][x] % 26));
            }
        }
        return sb.toString();
    }

    @Test
    public void saveQuitAndContinue() {
        menuFirst(true, 1);
        toPlay();
        Harness.holdUntil(54, new Harness.Cond() { boolean ok() { return c.giftCount == 1; } }, 5000);
        Harness.holdUntil(56, new Harness.Cond() { boolean ok() { return c.player.y == 7 << 8; } }, 3000);
        Harness.key(35);
        Harness.screen(700);
        String before = snapshot();
        c = Harness.restart(); // quits mid-level: the exit saves; a new canvas reads it back
        menuFirst(false, 1); // Continue
        Harness.check("restored level paused on its prologue", new Harness.Cond() { boolean ok() { return c.paused; } }, 5000);
        // Equal snapshots show that position, gifts, lives, actors and map all came back from the
        // save.
        assertEquals(before, snapshot());
    }
}
