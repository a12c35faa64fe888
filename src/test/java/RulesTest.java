/*
 * Drives single-player rules through the game's running loop on level 1 and checks the result of
 * each. Every test starts with newGame, which brings the program from whatever screen it is on to
 * a fresh level. All tests share one canvas. To set up a case, a test pauses into the in-game
 * menu, edits actors, the cell grid and tiles with put, retype and open, then resumes. The at()
 * conditions wait for an actor to settle on a cell. Actor coordinates are cell numbers shifted
 * left by 8, so cell 9 is 2304.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The rules single-player play rests on, run by the game's own loop on level 1. Where the level
 * cannot show a case, the test edits its state while the in-game menu holds the loop.
 */
public class RulesTest {
    /**
     * Shared by all tests: the first newGame creates it, and later tests reuse it.
     */
    static GameCanvas c;

    /** New game from the main menu, wherever the last test left the program; difficulty 0 skips the story. */
    private static void newGame(int difficulty) {
        if (c == null) {
            c = Harness.toMenu();
        }
        // Tries up to 20 times, 200 ms apart. On the in-game menu (700) it presses 2 and then 5.
        // On any other screen it presses # until the main menu (200) shows.
        for (int i = 0; i < 20 && c.hud.screenId != 200; i++) {
            if (c.hud.screenId == 700) {
                Harness.key(50); // wraps to "Main menu"
                Harness.key(53);
            } else {
                Harness.key(35);
            }
            Harness.sleep(200);
        }
        Harness.screen(200);
        // Written straight to the static field rather than chosen through the menu.
        GameCanvas.difficulty = (byte) difficulty;
        Harness.key(35);
        Harness.key(56);
        // A saved single-player record adds a Continue item, so the wanted item sits one press of
        // 8 further down.
        if (Loader.readRecord("dedmorozx2_sp") != null) {
            Harness.key(56); // past Continue
        }
        Harness.key(53);
        Harness.screen(750); // the new game's touch hint comes first
        // Presses 5 directly on the canvas, up to 40 times and 180 ms apart, to step through the
        // hint and any pages before play. The check below fails the test if play has not begun
        // within 5 s.
        for (int i = 0; i < 40 && !Harness.playing(); i++) {
            c.keyPressed(53);
            Harness.sleep(90);
            c.keyReleased(53);
            Harness.sleep(90);
        }
        Harness.check("playing", new Harness.Cond() { boolean ok() { return Harness.playing(); } }, 5000);
    }

    private static void pause() {
        Harness.key(35);
        Harness.screen(700);
    }

    private static void resume() {
        Harness.key(53);
        Harness.check("resumed", new Harness.Cond() { boolean ok() { return Harness.playing(); } }, 5000);
    }

    /**
     * Returns the first live actor of the given type, or null if none matches. A negative x
     * matches any column; otherwise x is a cell column compared with the fixed-point position.
     */
    private static Actor find(int type, int x) {
        for (int i = 0; i < c.entities.length; i++) {
            Actor a = c.entities[i];
            if (a != null && a.type == type && (x < 0 || a.x == x << 8)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The actor's slot in the entities array, or -1. The grid codes are built from this slot.
     */
    private static int index(Actor a) {
        for (int i = 0; i < c.entities.length; i++) {
            if (c.entities[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /** Moves an actor to a cell, taking it out of the cells it held. */
    private static void put(Actor a, int x, int y) {
        // A grid code puts the entity slot above a low byte that holds the type: slot 3 of type 11
        // gives 3 << 8 | 11 = 779. Every cell holding that code is cleared, so the actor occupies
        // only the new cell.
        int id = index(a) << 8 | a.type & 0xff;
        for (int r = 0; r < c.mapRows; r++) {
            for (int k = 0; k < c.mapCols; k++) {
                if (c.cellGrid[r][k] == id) {
                    c.cellGrid[r][k] = 0;
                }
            }
        }
        // Position, target and previous position all get the new cell, so no field still points at
        // the old one.
        a.x = a.targetX = a.prevX = (short) (x << 8);
        a.y = a.targetY = a.prevY = (short) (y << 8);
        a.oldX = a.x;
        a.oldY = a.y;
        c.cellGrid[y][x] = id;
    }

    /**
     * Changes the type and rewrites the actor's grid code to match. The low byte of that code
     * holds the type, so without this the grid would still show the old kind.
     */
    private static void retype(Actor a, int type) {
        int old = index(a) << 8 | a.type & 0xff;
        a.type = (byte) type;
        for (int r = 0; r < c.mapRows; r++) {
            for (int k = 0; k < c.mapCols; k++) {
                if (c.cellGrid[r][k] == old) {
                    c.cellGrid[r][k] = index(a) << 8 | type;
                }
            }
        }
    }

    /**
     * Makes a cell empty floor. Clearing the grid removes whatever stood there, and tile 29 is the
     * floor code the tests check for.
     */
    private static void open(int x, int y) {
        c.cellGrid[y][x] = 0;
        c.levelTiles[y][x] = 29;
    }

    /**
     * True only once the actor sits exactly on the cell and has stopped, so the check cannot pass
     * while the actor is only moving through that cell.
     */
    private static Harness.Cond at(final Actor a, final int x, final int y) {
        return new Harness.Cond() { boolean ok() { return a.x == x << 8 && a.y == y << 8 && !a.isMoving(); } };
    }

    @Test
    public void fallingRollingCrushingAndHurting() {
        newGame(0);
        // Finds the boulder and the enemy by type alone; the gift is the one in column 4.
        final Actor boulder = find(11, -1), gift = find(13, 4), enemy = find(52, -1);
        Harness.check("boulder falls down the shaft onto earth", at(boulder, 9, 4), 5000);
        pause();
        open(4, 7); // earth under a gift
        put(boulder, 10, 5); // on the gift at (10, 6), free cells to its left
        open(9, 5);
        resume();
        Harness.check("gift falls", at(gift, 4, 7), 5000);
        // After rolling left from (10,5) to (9,5), the boulder drops one cell and rests at (9,6).
        Harness.check("boulder rolls off the gift and falls", at(boulder, 9, 6), 5000);
        pause();
        // The enemy is placed three rows below the boulder. Walls (code 2) on both sides keep it
        // from walking out of the falling boulder's path.
        put(enemy, 9, 9); // walled in below the boulder
        c.cellGrid[9][8] = c.cellGrid[9][10] = 2;
        open(9, 7);
        open(9, 8);
        resume();
        Harness.check("falling boulder crushes the enemy", new Harness.Cond() { boolean ok() { return (enemy.flags & 8) != 0; } }, 10000);
        Harness.check("and comes to rest", at(boulder, 9, 9), 5000);
        // Crushing the enemy must cost the player nothing; a new game starts with 3 lives.
        assertEquals(3, c.lives);
        pause();
        put(boulder, 2, 4); // over the player at (2, 6)
        open(2, 5);
        resume();
        // A hit shows as one life lost while the blink timer runs.
        Harness.check("falling boulder hurts the player", new Harness.Cond() { boolean ok() { return c.lives == 2 && c.invulnTimer > 0; } }, 5000);
        Harness.check("and stops on him", at(boulder, 2, 5), 2000);
        // The boulder landing on the player does not push him aside.
        assertEquals(2 << 8, c.player.x);
    }

    @Test
    public void digFogAndPushing() {
        newGame(0);
        final Actor boulder = find(11, -1);
        Harness.check("boulder at rest", at(boulder, 9, 4), 5000);
        pause();
        put(boulder, 5, 6);
        c.fogLayer[7][3] = 1; // a fog cell beside the next dig, as a level's codes 75.. place it
        c.cellGrid[7][3] = 3;
        assertEquals(21, c.levelTiles[7][3]); // earth under it
        resume();
        // Holding 8 digs down from the start cell (2,6) into the earth at (2,7). The tile arrays
        // are indexed [y][x].
        Harness.holdUntil(56, new Harness.Cond() { boolean ok() { return c.player.y == 7 << 8; } }, 3000);
        assertEquals("dug", 29, c.levelTiles[7][2]);
        assertEquals("fog cell opened to floor", 29, c.levelTiles[7][3]);
        // Goes back up to (2,6), then right to (4,6), next to the boulder now at (5,6).
        Harness.holdUntil(50, at(c.player, 2, 6), 3000);
        Harness.holdUntil(54, at(c.player, 4, 6), 3000);
        Harness.key(54); // a short press does not push
        // One press moves neither actor: the boulder stays at (5,6) and the player at (4,6).
        assertEquals(5 << 8, boulder.x);
        assertEquals(4 << 8, c.player.x);
        // Holding the key pushes: the boulder moves to (6,6) and the player follows to (5,6).
        Harness.holdUntil(54, at(boulder, 6, 6), 3000);
        Harness.hold(54, 1000); // the gift at (7, 6) blocks the next push
        assertEquals(6 << 8, boulder.x);
        assertEquals(5 << 8, c.player.x);
    }

    @Test
    public void enemyFollowsWallsAttacksStunsAndLivesRunOut() {
        newGame(0);
        final Actor enemy = find(52, -1);
        // The test reads heading 3 as the enemy walking back west.
        Harness.check("enemy turns back at the corridor's end", new Harness.Cond() { boolean ok() { return enemy.heading == 3; } }, 5000);
        pause();
        open(11, 8); // an opening on its right hand (north while it walks west)
        resume();
        // Gives the wall-following enemy up to 12 s to reach the new cell.
        Harness.check("enemy takes the opening", at(enemy, 11, 8), 12000);
        // Digging down to row 9 puts the player in the enemy's corridor.
        Harness.holdUntil(56, new Harness.Cond() { boolean ok() { return c.player.y == 9 << 8; } }, 5000); // dig down into its corridor
        Harness.check("enemy hits: a life lost, blinking", new Harness.Cond() { boolean ok() { return c.lives == 2 && c.invulnTimer > 0; } }, 15000);
        // Waits for the blink timer to fall below 1500, which shows it counts down.
        Harness.check("blink runs down", new Harness.Cond() { boolean ok() { return c.invulnTimer < 1500; } }, 5000);
        pause();
        retype(enemy, 56); // a kind that stuns instead
        resume();
        // The test treats a player timer above 3000 as the stun.
        Harness.check("stunned", new Harness.Cond() { boolean ok() { return c.player.timer > 3000; } }, 15000);
        assertEquals("no hit while blinking or stunned", 2, c.lives);
        // Records the position before the held key, to show that a stunned player does not move.
        final int y = c.player.y;
        Harness.hold(56, 300);
        assertEquals("cannot move while stunned", y, c.player.y);
        Harness.holdUntil(56, new Harness.Cond() { boolean ok() { return c.player.y > y; } }, 6000); // digs on once it wears off
        pause();
        // Switches back to the kind that hits and leaves one life, so the next hit ends the level.
        retype(enemy, 52);
        c.lives = 1;
        resume();
        // Screen 850 with levelState 1 is the lost-level result.
        Harness.check("last life lost: level lost", new Harness.Cond() { boolean ok() { return c.hud.screenId == 850 && c.levelState == 1; } }, 20000);
        Harness.sleep(200);
        Harness.key(53); // retry
        Harness.check("level 1 again with three lives", new Harness.Cond() {
            boolean ok() { return c.isRunningLevel && GameCanvas.levelIndex == 0 && c.lives == 3 && c.levelState == 0; }
        }, 15000);
    }

    @Test
    public void exitOpensWithEveryGiftAndLastLevelEnds() {
        // Difficulty 1, so newGame's pressing loop also steps past the story pages.
        newGame(1);
        final Actor exit = find(15, -1);
        pause();
        c.giftGoal = 4; // one gift more than level 1 holds
        GameCanvas.levelIndex = 2; // and play it as the last level
        resume();
        // Walking right to (13,6) collects the three gifts on the way.
        Harness.holdUntil(54, at(c.player, 13, 6), 6000);
        Harness.sleep(300);
        // With 3 of 4 gifts, levelState stays 0 and the exit's frame count stays 0.
        assertEquals("3 of 4 gifts: exit shut", 0, c.levelState);
        assertEquals(0, exit.frameCount);
        pause();
        // Lowering the goal to the count already held must open the exit without another gift.
        c.giftGoal = 3;
        resume();
        Harness.check("exit open (animated)", new Harness.Cond() { boolean ok() { return exit.frameCount == 2; } }, 2000);
        // Steps left one cell, then holds right until levelState is 2, the won state.
        Harness.holdUntil(52, at(c.player, 12, 6), 3000);
        Harness.holdUntil(54, new Harness.Cond() { boolean ok() { return c.levelState == 2; } }, 3000);
        Harness.check("ending text after the last level", new Harness.Cond() {
            boolean ok() {
                String s = "";
                // Joins the text lines, but only while paused and only if lines are set. The
                // ending must contain the thanks line.
                for (int i = 0; c.paused && c.hud.textLines != null && i < c.hud.textLines.length; i++) {
                    s += c.hud.textLines[i];
                }
                return s.indexOf("Thank you for playing") >= 0;
            }
        }, 8000);
        Harness.sleep(300);
        // Presses 5 up to 10 times to page through the ending until screen 1200 shows.
        for (int i = 0; i < 10 && c.hud.screenId != 1200; i++) {
            Harness.key(53);
        }
        Harness.screen(1200);
    }
}
