import java.util.ArrayList;
import java.util.List;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the MIDlet headless in MicroEmulator (set up as org.microemu.app.Headless does, memory record store). */
public class Harness {
    static GameCanvas canvas;

    static Common common;

    static synchronized GameCanvas start() {
        if (canvas != null) {
            return canvas;
        }
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the test classpath.
            public java.io.InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        List params = new ArrayList();
        // The system class loader lets the tests read the same static fields (NET_Lizard.canvas,
        // GameCanvas) that the MIDlet sets.
        params.add("--usesystemclassloader");
        params.add("--rms");
        // The memory record store lives as long as the JVM, so saves survive each launch().
        params.add("memory");
        params.add("NET_Lizard");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        launch();
        return canvas;
    }

    /** Starts the MIDlet (again) in the running host; the memory record store is kept. */
    static void launch() {
        // Clearing instance makes startApp take its first-start branch and build a new canvas.
        // Clearing canvas keeps the wait below from seeing the old one.
        NET_Lizard.instance = null;
        NET_Lizard.canvas = null;
        common.initMIDlet(true);
        waitFor(new Cond() { boolean ok() { return NET_Lizard.canvas != null; } }, 10000);
        canvas = NET_Lizard.canvas;
    }

    /** Exits the program as the menu does (stopGame) and starts it again, up to the main menu. */
    static GameCanvas restart() {
        final GameCanvas old = canvas;
        old.stopGame();
        // Waits for the old thread to end, so its exit-time save is finished before the new launch
        // reads the store.
        waitFor(new Cond() { boolean ok() { return !old.gameThread.isAlive(); } }, 10000);
        launch();
        toMenu();
        return canvas;
    }

    /** Starts the program if needed and passes the splashes and the sound prompt (sound off). */
    static GameCanvas toMenu() {
        start();
        // Key codes are the MIDP ones: 53 is '5', 56 '8', 50 '2', 52 '4', 54 '6', 35 '#'.
        waitFor(new Cond() { boolean ok() { return canvas.introPhase == 4 && canvas.introRunning; } }, 15000);
        key(53);
        // Screen 100 (the sound prompt) appears only when it is asked; otherwise the main menu 200
        // opens directly.
        waitFor(new Cond() { boolean ok() { return !canvas.introRunning && (canvas.hud.screenId == 100 || canvas.hud.screenId == 200); } }, 5000);
        if (canvas.hud.screenId == 100) {
            // Moves down to the second answer (sound off) before selecting.
            key(56);
            key(53);
        }
        waitFor(new Cond() { boolean ok() { return canvas.hud.screenId == 200; } }, 5000);
        return canvas;
    }

    /** Holds a key down for ms, as a player keeps a direction pressed. */
    static void hold(int code, long ms) {
        canvas.keyPressed(code);
        sleep(ms);
        canvas.keyReleased(code);
        // The pause after release keeps the next key from merging with this one.
        sleep(150);
    }

    abstract static class Cond {
        abstract boolean ok();
    }

    static boolean waitFor(Cond c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            sleep(20);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return c.ok();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** A key as the host sends it: press, a few frames, release. */
    static void key(int code) {
        canvas.keyPressed(code);
        sleep(150);
        canvas.keyReleased(code);
        sleep(150);
    }

    /** A tap through the host's event queue, in turn with painting, as the device sends it. */
    static void tap(int x, int y) {
        // Going through the host's DisplayAccess, not the canvas, queues the tap with painting as
        // a device would.
        DisplayAccess screen = MIDletBridge.getMIDletAccess(NET_Lizard.instance).getDisplayAccess();
        screen.pointerPressed(x, y);
        sleep(150);
        screen.pointerReleased(x, y);
        sleep(150);
    }

    static void check(String what, Cond cond, long ms) {
        org.junit.Assert.assertTrue(what, waitFor(cond, ms));
    }

    /** A level runs and no menu, dialog or story page holds it. */
    static boolean playing() {
        return canvas.isRunningLevel && !canvas.menuActive && !canvas.paused;
    }

    /** Waits for screen id to open, then lets it settle. */
    static void screen(final int id) {
        check("screen " + id, new Cond() { boolean ok() { return canvas.hud.screenId == id; } }, 5000);
        sleep(200);
    }

    /** Holds a key until cond holds (or ms pass), then releases it. */
    static void holdUntil(int key, Cond cond, long ms) {
        canvas.keyPressed(key);
        boolean ok = waitFor(cond, ms);
        canvas.keyReleased(key);
        // The key is released before the assert, so a failure never leaves it held down.
        sleep(300);
        org.junit.Assert.assertTrue("held key " + key, ok);
    }
}
