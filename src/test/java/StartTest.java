/*
 * Starts the program and waits up to 15 s for intro phase 4 with its prompt. One press of 5 must
 * then end the intro on screen 100 or 200.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashesThenSoundPromptOrMenu() {
        final GameCanvas c = Harness.start();
        assertTrue("second splash with its prompt", Harness.waitFor(new Harness.Cond() {
            boolean ok() { return c.introPhase == 4 && c.promptText != null && c.introRunning; }
        }, 15000));
        Harness.key(53);
        assertTrue("sound prompt or main menu", Harness.waitFor(new Harness.Cond() {
            boolean ok() { return !c.introRunning && (c.hud.screenId == 100 || c.hud.screenId == 200); }
        }, 5000));
    }
}
