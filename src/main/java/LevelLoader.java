/**
 * The link watchdog of a two-player level. GameCanvas creates and starts it when a two-player
 * level starts and clears running when the level is released.
 *
 * exchangeFrame sets GameCanvas.exchangeStartTime to the current time before each blocking exchange with
 * the partner and back to -1 after it. When one exchange has been blocked for longer than
 * TIMEOUT, the partner is gone: the watchdog breaks the link (session.disconnect()), so the
 * blocked receive fails and the game returns to the menu.
 */
public class LevelLoader extends Thread {

    /** Longest time one exchange may block, in ms. */
    private static final long TIMEOUT = 5000L;
    /** Poll period, in ms; well below the 200 ms the canvas waits after clearing running. */
    private static final long PERIOD = 100L;

    public volatile boolean running;

    private final GameCanvas canvas;

    public LevelLoader(GameCanvas canvas) {
        this.canvas = canvas;
        running = true;
    }

    public void run() {
        // The exchange this watchdog has already broken, so it is not broken twice.
        long handled = -1L;
        while (running) {
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
            }
            // Checked again after the sleep so that a watchdog stopped during it never disconnects
            // the next level's session.
            if (!running) {
                break;
            }
            // Read once, so the test and the subtraction use the same start even if the canvas
            // resets it to -1 meanwhile.
            long started = canvas.exchangeStartTime;
            if (started < 0 || started == handled) {
                continue;
            }
            // With a start of 1000, the link breaks on the first poll after 6000, so a stall lasts
            // at most about TIMEOUT plus PERIOD.
            if (System.currentTimeMillis() - started > TIMEOUT) {
                handled = started;
                // Read once, so the null check and the call see the same session.
                GameLevel session = canvas.session;
                if (session != null) {
                    session.disconnect();
                }
            }
        }
    }
}
