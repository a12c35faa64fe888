/*
 * Drives the running program through its keys to check the menus, settings, records, help, codes
 * and sound. The tests share one program instance through Harness.canvas and depend on one
 * another's effects, which is why JUnit runs them in name order: step1 answers the first-start
 * sound prompt, step7 resets the saved data, and step8 closes the program so that step9 starts it
 * afresh. Private screen fields are read by reflection, and keys go straight to the canvas, each
 * press then waiting for the game loop to consume it.
 */
import static org.junit.Assert.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, settings, records, help and sound through the keys of the running program (methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameCanvas c() {
        return Harness.canvas;
    }

    /**
     * Reads a private GameScreen field by reflection, so a renamed field fails the test with a
     * RuntimeException instead of a compile error.
     */
    private static Object hud(String field) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(c().hud);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first count entries of ids are menu items on the current screen; entries past count
     * are ignored.
     */
    private static boolean has(int id) {
        int[] ids = (int[]) hud("ids");
        for (int i = 0; i < ((Integer) hud("count")).intValue(); i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Moves the cursor to the item id (2/8 keys) and, if select, presses 5. */
    private static void item(int id, boolean select) {
        assertTrue("item " + id + " on screen " + c().hud.screenId, has(id));
        // Presses down until the cursor's id matches, at most 48 times; has already asserted the
        // item exists, so the cap only stops an endless loop.
        for (int i = 0; i < 48 && ((int[]) hud("ids"))[((Integer) hud("cursor")).intValue()] != id; i++) {
            tap(56);
        }
        if (select) {
            tap(53);
        }
    }

    private static void screen(final int id) {
        // Requires menuActive as well, so a screen id left over from a level in progress does not
        // count; 20 seconds allows for level loading.
        assertTrue("screen " + id + ", is " + c().hud.screenId, Harness.waitFor(new Harness.Cond() {
            boolean ok() { return c().menuActive && c().hud.screenId == id; }
        }, 20000));
    }

    private static void open(int item, int id) {
        item(item, true);
        screen(id);
    }

    /** A key pressed and released before the game loop handles it: one record in the code recorder. */
    private static void tap(int code) {
        c().keyPressed(code);
        c().keyReleased(code);
        // Waits until the loop has cleared activeKey, so consecutive taps are not merged into one
        // press.
        Harness.waitFor(new Harness.Cond() { boolean ok() { return c().activeKey == 0; } }, 2000);
        Harness.sleep(120);
    }

    /** The program on its main menu, started again if it was closed. */
    private static void menu() {
        // A dead game thread means an earlier test closed the program; launch resets the MIDlet
        // statics before toMenu starts it again.
        if (c() == null || !c().gameThread.isAlive()) {
            if (c() != null) {
                Harness.launch();
            }
            Harness.toMenu();
        }
        screen(200);
    }

    /** Exits as the menu does, waits for the shutdown (it saves), then runs reset (menu() starts again). */
    private static void stop(Runnable reset) {
        final GameCanvas old = c();
        old.stopGame();
        // Waiting for the thread to end ensures the exit has finished saving before reset changes
        // the in-memory values.
        assertTrue(Harness.waitFor(new Harness.Cond() { boolean ok() { return !old.gameThread.isAlive(); } }, 10000));
        if (reset != null) {
            reset.run();
        }
    }

    /** Dismisses hints, story pages and the in-game menu; true while the level runs. */
    private static boolean play() {
        GameCanvas g = c();
        // Hint popups, the in-game menu (700) and paused story pages take 5; the help screen 750
        // is closed with '#'; only a running level in state 0 counts as playing.
        if (g.menuActive && (g.hud.popupText != null || g.hud.screenId == 700) || g.isRunningLevel && g.paused) {
            tap(53);
        } else if (g.menuActive && g.hud.screenId == 750) {
            tap(35);
        } else if (g.isRunningLevel && !g.menuActive && g.levelState == 0) {
            return true;
        } else {
            Harness.sleep(100);
        }
        return false;
    }

    /** Plays on (walking right if walk: level 1 is won that way) until the level result (850). */
    private static void toResult(boolean walk) {
        long end = System.currentTimeMillis() + 40000;
        // Runs for at most 40 seconds, then screen(850) fails with the screen actually shown.
        while (!(c().menuActive && c().hud.screenId == 850) && System.currentTimeMillis() < end) {
            if (play() && walk) {
                Harness.hold(54, 400);
            }
        }
        screen(850);
    }

    @Test
    public void step1SoundPromptSetsSound() {
        // A program left running by other tests is closed and relaunched; start then returns that
        // canvas, which shows the sound prompt again.
        if (c() != null) {
            stop(null);
            Harness.launch();
        }
        Harness.start();
        assertTrue(Harness.waitFor(new Harness.Cond() { boolean ok() { return c().introPhase == 4 && c().introRunning; } }, 15000));
        Harness.key(53);
        screen(100);
        Harness.key(53); // yes
        screen(200);
        assertEquals(1, GameCanvas.soundMode);
        assertEquals(1, c().hud.lookupValue(300, 305));
    }

    @Test
    public void step2MainMenuReachesEveryScreen() {
        menu();
        // Pairs of main-menu item id and the screen it opens; each is opened and closed back to
        // the main menu 200.
        int[][] targets = {{3, 250}, {5, 300}, {6, 1000}, {7, 1100}, {8, 1300}, {9, 1200}, {10, 1500}, {4, 400}};
        for (int i = 0; i < targets.length; i++) {
            if (targets[i][0] == 4 && !has(4)) {
                continue; // two players only with a Bluetooth stack
            }
            open(targets[i][0], targets[i][1]);
            tap(targets[i][1] == 1200 ? 53 : 35); // '#' on 1200 is recorded, not back
            screen(200);
        }
        open(5, 300);
        // A pointer tap in the bottom-right corner goes through the host's event queue, as a real
        // screen tap does.
        Harness.tap(GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4); // right soft-key corner
        screen(200);
        open(5, 300); // the next key after the tap acts
        tap(35);
        screen(200);
    }

    @Test
    public void step3SettingsAppliedAndKept() {
        menu();
        open(5, 300);
        final int[] want = new int[4];
        int[] rows = {302, 304, 305, 306};
        for (int i = 0; i < 4; i++) {
            // Row 306 (music level) ranges 0..10, the other rows 0..1; a value below its maximum
            // is raised with 6, otherwise lowered with 4, e.g. music 7 becomes 8 and sound 1
            // becomes 0.
            int v = c().hud.lookupValue(300, rows[i]), max = rows[i] == 306 ? 10 : 1;
            item(rows[i], false);
            tap(v < max ? 54 : 52);
            want[i] = v < max ? v + 1 : v - 1;
            assertEquals(want[i], c().hud.lookupValue(300, rows[i]));
        }
        assertEquals(want[0], GameCanvas.displayMode); // applied at once (loadSettings)
        assertEquals(want[1], GameCanvas.difficulty);
        assertEquals(want[2], GameCanvas.soundMode);
        assertEquals(want[3], GameCanvas.musicLevel);
        // The volume is the music level times ten, e.g. level 8 gives 80.
        assertEquals(want[3] * 10, Settings.volume);
        tap(35);
        screen(200);
        stop(new Runnable() {
            public void run() {
                // Overwriting the statics after the shutdown means only the saved record can
                // restore the wanted values after menu() starts the program again.
                GameCanvas.displayMode = GameCanvas.difficulty = GameCanvas.musicLevel = 5;
                Settings.volume = -1;
            }
        });
        menu();
        assertEquals(want[0], GameCanvas.displayMode);
        assertEquals(want[1], GameCanvas.difficulty);
        assertEquals(want[3], GameCanvas.musicLevel);
        assertEquals("volume follows the loaded music level", want[3] * 10, Settings.volume);
    }

    @Test
    public void step4HighScoresFromNewGameKept() {
        menu();
        item(2, true); // new game
        toResult(true);
        assertTrue(GameCanvas.scoreCount() >= 1);
        final String name = GameCanvas.scoreName(0);
        final int score = GameCanvas.scoreValue(0);
        // The name expected in the score table is the text at textTable[12][0] followed by 1.
        assertEquals(c().hud.textTable[12][0] + "1", name);
        assertEquals(c().totalScore, score);
        assertTrue(score > 0);
        // Key 4 on the result screen returns to the main menu, which must now offer Continue (item
        // 1).
        open(52, 200);
        assertTrue("continue with a saved game", has(1));
        open(3, 250);
        // Winning level 1 unlocks level 2, so the level list has two entries.
        assertEquals("level 2 unlocked", 2, ((Integer) hud("count")).intValue());
        tap(35);
        screen(200);
        Harness.restart();
        assertEquals(name, GameCanvas.scoreName(0));
        assertEquals(score, GameCanvas.scoreValue(0));
        open(6, 1000);
        String[] info = (String[]) hud("info");
        // The score table line is "1. " plus the name, a tab and the score.
        assertEquals("1. " + name + "\t" + score, info[0]);
        tap(35);
        screen(200);
    }

    @Test
    public void step5StatisticsGrowAndKept() {
        menu();
        // The statistics are recorded before playing, so the checks below prove each value grew.
        int gifts = c().giftsCollected, steps = c().stepsWalked, time = c().elapsedMs;
        open(3, 250);
        tap(53);
        assertTrue(Harness.waitFor(new Harness.Cond() { boolean ok() { return play(); } }, 30000));
        Harness.hold(54, 1200); // past the first gift
        tap(35);
        // Item 44 of the in-game menu returns to the main menu.
        open(44, 200); // in-game menu: main menu
        final int[] now = {c().giftsCollected, c().stepsWalked, c().elapsedMs};
        assertTrue(now[0] > gifts);
        assertTrue(now[1] > steps);
        assertTrue(now[2] > time);
        String since = c().dateString();
        Harness.restart();
        assertEquals(now[0], c().giftsCollected);
        assertEquals(now[1], c().stepsWalked);
        assertEquals(now[2], c().elapsedMs);
        // The date string is compared across the restart, so it must come from the saved data and
        // not from the clock.
        assertEquals(since, c().dateString());
        open(7, 1100);
        String[] info = (String[]) hud("info");
        assertTrue(info[0].endsWith(since));
        // The last statistics line ends with the total play time in the form formatElapsed gives.
        assertTrue(info[info.length - 1].endsWith("\t" + c().formatElapsed(now[2], false)));
        tap(35);
        screen(200);
    }

    /**
     * Types a code on the records screen 1200: waits for the recorder to be empty, then '#', the
     * digit three times and 5; the popup confirms the toggle and a second 5 dismisses it.
     */
    private static void code(int digit) {
        assertTrue("recorder armed", Harness.waitFor(new Harness.Cond() { boolean ok() { return c().keyRecorderIndex == 0; } }, 3000));
        tap(35);
        for (int i = 0; i < 3; i++) {
            tap(digit);
        }
        tap(53);
        assertNotNull("toggle shown", c().hud.popupText);
        tap(53);
    }

    @Test
    public void step6HelpScrollsAboutCodesToggle() {
        menu();
        open(8, 1300);
        tap(56);
        tap(56);
        assertTrue("help page scrolls", ((Integer) hud("scrollY")).intValue() > 0);
        tap(35);
        screen(200);
        open(9, 1200);
        code(50);
        assertTrue(GameCanvas.debugKeys);
        code(56);
        assertTrue(GameCanvas.showFrameTime);
        tap(53);
        screen(200);
        open(3, 250);
        // With the debug code on, every level is unlocked in the level list.
        assertEquals("all levels open", GameCanvas.levelCount, ((Integer) hud("count")).intValue());
        tap(53);
        assertTrue(Harness.waitFor(new Harness.Cond() { boolean ok() { return play(); } }, 30000));
        tap(57); // debug key: finish the level
        assertTrue(Harness.waitFor(new Harness.Cond() { boolean ok() { return c().levelState == 2; } }, 3000));
        toResult(false);
        open(52, 200);
        open(9, 1200);
        // The same code entered again switches debugKeys back off.
        code(50); // typed again: off
        assertFalse(GameCanvas.debugKeys);
        tap(53);
        screen(200);
    }

    @Test
    public void step7ResetDataAfterConfirmation() {
        menu();
        open(5, 300);
        item(306, false);
        // Moves the music level off 7, so the reset to 7 can be seen.
        tap(GameCanvas.musicLevel == 7 ? 52 : 54);
        int music = GameCanvas.musicLevel;
        tap(35);
        screen(200);
        open(10, 1500);
        tap(53); // "no" is the default
        screen(200);
        assertEquals(music, GameCanvas.musicLevel);
        // A config record written here must be gone after the reset, so it shows that the reset
        // deletes records.
        Loader.writeRecord("dedmorozx2cfg", new byte[60]);
        open(10, 1500);
        // Key 4 moves the answer off the default "no"; 5 then confirms the reset.
        tap(52);
        tap(53);
        screen(200);
        assertNull(Loader.readRecord("dedmorozx2cfg"));
        assertNull(Loader.readRecord("dedmorozx2_sp"));
        assertNull(Loader.readRecord("dedmorozx2rtbl_0"));
        assertEquals(0, GameCanvas.scoreCount());
        assertFalse("no continue", has(1));
        // After the reset the defaults apply: music 7 (volume 70), difficulty 1, display mode 1.
        assertEquals(7, GameCanvas.musicLevel);
        assertEquals(70, Settings.volume);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(1, GameCanvas.displayMode);
    }

    @Test
    public void step8PauseWhenHiddenExitSaves() {
        menu();
        c().hideNotify();
        Harness.sleep(300);
        long t = GameCanvas.lastTickTime;
        Harness.sleep(400);
        // While hidden the loop does not tick, so lastTickTime must stay the same over 400 ms.
        assertEquals("paused while hidden", t, GameCanvas.lastTickTime);
        c().showNotify();
        final long t0 = t;
        assertTrue(Harness.waitFor(new Harness.Cond() { boolean ok() { return GameCanvas.lastTickTime > t0; } }, 3000));
        // The config store is deleted first, so a record present after the exit was written by the
        // exit itself.
        Loader.deleteStore("dedmorozx2cfg");
        final GameCanvas g = c();
        item(11, true); // exit
        assertTrue("closed", Harness.waitFor(new Harness.Cond() { boolean ok() { return !g.gameThread.isAlive(); } }, 10000));
        assertNotNull("settings saved at exit", Loader.readRecord("dedmorozx2cfg"));
    }

    @Test
    public void step9SoundAndMusicReachTheMediaApi() {
        menu(); // started again after the exit: the media API is opened again
        // channels is non-null only when open found the media API.
        assertNotNull("media API found", Settings.channels);
        open(5, 300);
        assertEquals(0, GameCanvas.soundMode);
        item(305, false);
        // The sound prompt was answered in step1, but the reset in step7 set sound back to 0;
        // turning it on here plays an effect on channel 0.
        tap(54); // sound on plays a random sound effect
        assertEquals(1, GameCanvas.soundMode);
        assertNotNull("sound effect player", ((javax.microedition.media.Player[]) Settings.channels)[0]);
        tap(35);
        screen(200);
        item(2, true); // new game: the level start plays music
        assertTrue(Harness.waitFor(new Harness.Cond() { boolean ok() { return play(); } }, 30000));
        javax.microedition.media.Player music = ((javax.microedition.media.Player[]) Settings.channels)[1];
        assertNotNull("level music player", music);
        // The music player on channel 1 loops, so it is still STARTED once play has begun.
        assertEquals("level music started (it loops)", javax.microedition.media.Player.STARTED, music.getState());
        assertTrue(c().gameThread.isAlive());
    }
}
