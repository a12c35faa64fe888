/*
 * Runs a two-player session between the hosting canvas in this JVM and a joining copy in a child
 * JVM, and checks that both sides agree. A reader thread parses the child's stdout lines that
 * start with "S " into the partner array, indexed by the constants below. The test steers the
 * child with "k" and "h" lines on its stdin. Each test calls connect first: it starts a fresh
 * child, drives both menus through the lobby and the start handshake, and returns once level 1
 * runs on both sides. The second test freezes the child with POSIX signals to set off the host's
 * watchdog.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * Two players over Bluetooth through BlueCove's emulated radio. The radio's RMI server
 * and the hosting instance run in this JVM; the joining instance runs in a child JVM (Partner),
 * which takes key commands on stdin and prints its state on stdout.
 */
public class TwoPlayerTest {
    /**
     * Positions of the values in the line that state() builds, in that order. PX and CX are a
     * side's own player x and companion x; COINS and PCOINS are its player's and its companion's
     * gift counts.
     */
    static final int SCREEN = 0, BOARD = 1, PX = 2, CX = 3, COINS = 4, PCOINS = 5, POPUP = 6, LEVEL = 7, RUN = 8, WANTS_NEXT = 9, PID = 10;
    /**
     * Port of the emulated radio's RMI server, chosen once; 0 means the server has not been
     * started yet.
     */
    static int port;
    static Process child;
    static PrintStream toChild;
    /**
     * The reader thread replaces the whole array and the test thread reads it. It stays empty
     * until the child's first state line, so waits check its length first.
     */
    static volatile int[] partner = new int[0];
    static boolean hostLeftOnTwoPlayers; // the main menu keeps the cursor on the item last chosen
    static GameCanvas c;

    @Test
    public void playTogetherThenHostLeaves() throws Exception {
        connect();
        // a move made on one side is seen on the other
        final int px = partner[PX];
        send("h 54 1500"); // the joiner walks right over the first gift
        assertTrue("partner's move seen by the host", waitFor(new Harness.Cond() {
            // The host's companion must match the partner's player, and the host's player must
            // match the partner's companion.
            boolean ok() { return partner[PX] > px && c.companion.x == partner[PX] && c.player.x == partner[CX]; } }, 10000));
        assertTrue("partner's gift counts on both sides", waitFor(new Harness.Cond() {
            // The partner's own gift count must show as the host's companion count, and the host's
            // count as the partner's companion count.
            boolean ok() { return partner[COINS] > 0 && c.companionGifts == partner[COINS] && c.giftCount == partner[PCOINS]; } }, 10000));
        final int hx = c.player.x;
        Harness.hold(52, 300);
        assertTrue("host's move seen by the partner", waitFor(new Harness.Cond() {
            boolean ok() { return c.player.x < hx && partner[CX] == c.player.x; } }, 10000));
        // the joiner collects the other gifts: both see the two-player result screen
        send("h 54 3000");
        assertTrue("result screen on both", waitFor(new Harness.Cond() {
            boolean ok() { return c.hud.screenId == 850 && partner[SCREEN] == 850; } }, 20000));
        // Between them, the two players hold every gift the level asks for.
        assertEquals(c.giftGoal, c.giftCount + c.companionGifts);
        // next level only when both agree
        Harness.sleep(500); // a key within a frame of the screen change counts as still held
        Harness.key(53);
        assertTrue("partner is told", waitFor(new Harness.Cond() { boolean ok() { return partner[WANTS_NEXT] == 1; } }, 10000));
        // While only its own side has agreed, the host stays on the result screen and shows a
        // popup.
        assertTrue("host waits for the partner", c.hud.screenId == 850 && c.hud.popupText != null && partner[SCREEN] == 850);
        send("k 53");
        assertTrue("next level on both", waitFor(new Harness.Cond() {
            boolean ok() { return GameCanvas.levelIndex == 1 && partner[LEVEL] == 1 && c.isRunningLevel && partner[RUN] == 1; } }, 20000));
        // the host leaves through the in-game menu: the partner loses the link and goes back too
        Harness.key(35);
        for (int i = 0; i < 4; i++) {
            Harness.key(56);
        }
        Harness.key(53);
        assertTrue("both back at the menu", waitFor(new Harness.Cond() {
            boolean ok() { return c.hud.screenId == 200 && c.boardType == 0 && partner[SCREEN] == 200 && partner[BOARD] == 0; } }, 15000));
        // Closing stdin ends the child's read loop, and the child then exits.
        toChild.close();
        child.waitFor();
    }

    @Test
    public void partnerGoneWatchdogEndsTheGame() throws Exception {
        connect();
        signal("STOP"); // the partner falls silent mid-level: the host's exchange blocks until the watchdog breaks the link
        assertTrue("host back at the menu", waitFor(new Harness.Cond() {
            // The host must drop the session and go back to the menu on its own.
            boolean ok() { return c.hud.screenId == 200 && c.boardType == 0 && !c.session.connected; } }, 20000));
        // Once resumed, the child must find the link gone and return to its menu as well.
        signal("CONT");
        assertTrue("partner back at the menu " + both(), waitFor(new Harness.Cond() {
            boolean ok() { return partner[SCREEN] == 200 && partner[BOARD] == 0; } }, 20000));
    }

    @AfterClass
    public static void stop() {
        // startPartner also calls this, to end the child left by an earlier test.
        if (child != null) {
            child.destroyForcibly();
        }
    }

    /** Host (here) and join (partner), lobby, start handshake, until the level runs on both sides. */
    static void connect() throws Exception {
        // Starts a new child on each call; the host canvas is made once and reused.
        startPartner();
        if (c == null) {
            c = Harness.toMenu();
        }
        assertTrue(waitFor(new Harness.Cond() { boolean ok() { return partner.length > 0 && partner[SCREEN] == 200; } }, 30000));
        // Only the first time do two presses of 8 reach the two-player item; after that the menu
        // still has it selected.
        if (!hostLeftOnTwoPlayers) {
            Harness.key(56);
            Harness.key(56);
        }
        hostLeftOnTwoPlayers = true;
        Harness.key(53); // two players
        Harness.key(53); // create game
        // The child takes the same route: down to two players, then down to join.
        send("k 56");
        send("k 56");
        send("k 53"); // two players
        send("k 56");
        send("k 53"); // join game
        assertTrue("lobby on both " + both(), waitFor(new Harness.Cond() {
            boolean ok() { return c.hud.screenId == 450 && partner[SCREEN] == 450; } }, 40000));
        // Pauses before the host's keys, as this class does after other screen changes.
        Harness.sleep(500);
        Harness.key(56);
        Harness.key(56);
        Harness.key(53); // start
        // POPUP 1 means the joiner shows a popup; the child's press of 5 accepts it.
        assertTrue("joiner is asked", waitFor(new Harness.Cond() { boolean ok() { return partner[POPUP] == 1; } }, 10000));
        send("k 53");
        assertTrue("level runs on both", waitFor(new Harness.Cond() {
            // Screen -1, a running level and board type 1 on both sides means the shared level is
            // in play.
            boolean ok() { return c.hud.screenId == -1 && c.isRunningLevel && partner[SCREEN] == -1 && partner[RUN] == 1 && partner[BOARD] == 1; } }, 20000));
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(0, partner[LEVEL]);
    }

    /**
     * The host's state, then the partner's values, used in assertion messages.
     */
    static String both() {
        String s = state(c) + " /";
        for (int i = 0; i < partner.length; i++) {
            s += " " + partner[i];
        }
        return s;
    }

    static void signal(String sig) throws Exception {
        // Runs the kill command against the process id the child reports; STOP freezes the child
        // and CONT resumes it.
        new ProcessBuilder("kill", "-" + sig, "" + partner[PID]).start().waitFor();
    }

    static boolean waitFor(Harness.Cond cond, long ms) {
        return Harness.waitFor(cond, ms);
    }

    /**
     * Waits 350 ms afterwards, longer than the 150 ms a "k" press lasts in the child.
     */
    static void send(String cmd) {
        toChild.println(cmd);
        toChild.flush();
        Harness.sleep(350);
    }

    /**
     * Builds one line of eleven numbers. A missing player or companion reads -1, and the flags
     * read 1 or 0. The last number is the part of the runtime name before '@', which is the
     * process id on common JVMs.
     */
    static String state(GameCanvas c) {
        Actor p = c.player, q = c.companion;
        return c.hud.screenId + " " + c.boardType + " " + (p == null ? -1 : p.x) + " " + (q == null ? -1 : q.x) + " " + c.giftCount + " "
                + c.companionGifts + " " + (c.hud.popupText != null ? 1 : 0) + " " + GameCanvas.levelIndex + " " + (c.isRunningLevel ? 1 : 0) + " " + (c.peerNextRequested ? 1 : 0) + " " + java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    static void radio() {
        // Points BlueCove at its emulated stack and at the RMI registry on this machine's port.
        // Host and child both call this, so they share one radio.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
    }

    static void startPartner() throws Exception {
        // On the first call only: finds a free port by opening and closing a socket on port 0,
        // writes emulator properties with a 2 s device inquiry and no random delay, and starts the
        // RMI server in this JVM.
        if (port == 0) {
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
            File f = File.createTempFile("bluecove", ".properties");
            f.deleteOnExit();
            FileWriter w = new FileWriter(f);
            w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
            w.close();
            System.setProperty("bluecove.emulator.properties", f.getPath());
            com.intel.bluetooth.rmi.Server.start("" + port);
            radio();
        }
        stop();
        partner = new int[0];
        // The child runs headless on the same Java and class path as this JVM, with the port
        // passed as a system property. Its stderr appears in this process's output.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Dport=" + port, "-cp", System.getProperty("java.class.path"), "TwoPlayerTest$Partner");
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        child = pb.start();
        toChild = new PrintStream(child.getOutputStream());
        final BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream()));
        Thread t = new Thread() {
            public void run() {
                try {
                    // Only lines starting with "S " carry state. Each is split on spaces and
                    // parsed into a fresh array, which is then published in one assignment.
                    for (String l; (l = in.readLine()) != null;) {
                        if (l.startsWith("S ")) {
                            String[] a = l.substring(2).split(" ");
                            int[] v = new int[a.length];
                            for (int i = 0; i < a.length; i++) {
                                v[i] = Integer.parseInt(a[i]);
                            }
                            partner = v;
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The joining instance: "k code" presses a key, "h code ms" holds it; prints "S state" every 50 ms. */
    public static class Partner {
        public static void main(String[] args) throws Exception {
            port = Integer.getInteger("port").intValue();
            radio();
            final PrintStream out = System.out;
            // The game's own output goes to stderr, so stdout carries only state lines.
            System.setOut(System.err);
            final GameCanvas c = Harness.toMenu();
            Thread t = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            out.println("S " + state(c));
                        } catch (Exception e) {
                        }
                        Harness.sleep(50);
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String l; (l = in.readLine()) != null;) {
                String[] a = l.split(" ");
                // "h code ms" holds the key for ms milliseconds; "k code" holds it for 150 ms.
                Harness.hold(Integer.parseInt(a[1]), a[0].equals("h") ? Long.parseLong(a[2]) : 150);
            }
            // Reaching the end of stdin ends the child.
            System.exit(0);
        }
    }
}
