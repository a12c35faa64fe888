/*
 * Plays sound effects and music through the MIDP media API and vibrates through the Display, all
 * from static state shared by synchronized methods. open must run first: it stores the Display and
 * creates the two-slot player array only when the Manager class can be loaded, so without the
 * media API every playback call returns at once. loadSoundFiles then fills the id-to-path table
 * that play reads. Each channel holds at most one player, closed before the next starts; pause
 * drops both players and the Display, so the next open sets them up again.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Sound, music and vibration. Channel 0 plays sound effects, channel 1 looping music.
public class Settings {
    public static Object display;   // the Display (vibration)
    public static Object soundFiles; // String[]: sound file by id, null where none ships
    public static Object channels;  // Player[] by channel; non-null while the media API can play
    public static int volume = 70; // music volume 0..100

    /**
     * Order sets the preference: if both /s3.wav and /s3.mid exist, id 3 plays the .wav.
     */
    private static final String[] EXTS = {".wav", ".mid", ".mp3"};

    public static void open(MIDlet midlet) {
        // A repeated open keeps the current state; pause sets display back to null, which lets the
        // next open run in full.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(midlet);
        try {
            // Probes for the media API by loading the class; catching Throwable also covers the
            // linkage error a device without it throws.
            Class.forName("javax.microedition.media.Manager");
            channels = new Player[2];
        } catch (Throwable t) {
            channels = null;
        }
    }

    // Sound ids 0..9 (9 is the forced id) map to /s<id>.wav, .mid or .mp3, whichever exists.
    public static void loadSoundFiles() {
        String[] names = new String[10];
        for (int i = 0; i < names.length; i++) {
            // Stops at the first extension found, so each id gets at most one file.
            for (int e = 0; e < EXTS.length && names[i] == null; e++) {
                String path = "/s" + i + EXTS[e];
                if (Loader.resources.exists(path)) {
                    names[i] = path;
                }
            }
        }
        soundFiles = names;
    }

    public static void play(int id) {
        String[] names = (String[]) soundFiles;
        // Ids outside 0..9, and ids with no shipped file, are skipped without a sound.
        if (names != null && id >= 0 && id < names.length && names[id] != null) {
            playFile(names[id], 0);
        }
    }

    public static synchronized void playFile(String path, int channel) {
        Player[] ch = (Player[]) channels;
        if (ch == null || channel < 0 || channel >= ch.length) {
            return;
        }
        // Closing the previous player first keeps one player per channel, so a new effect cuts off
        // the one still playing.
        stop(channel);
        InputStream in = Settings.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            Player p = Manager.createPlayer(in, contentType(path));
            // The stream is closed here because no player took it over.
            if (p == null) {
                in.close();
                return;
            }
            // Stored before realize, so if realize, prefetch or start throws, the stop in the
            // catch closes this player and clears the slot.
            ch[channel] = p;
            p.realize();
            if (channel == 1) {
                // A loop count of -1 repeats without end; only the music channel loops and gets
                // the volume.
                p.setLoopCount(-1);
                setLevel(p, volume);
            }
            p.prefetch();
            p.start();
        } catch (Throwable t) {
            stop(channel);
        }
    }

    public static synchronized void stop(int channel) {
        Player[] ch = (Player[]) channels;
        if (ch == null || channel < 0 || channel >= ch.length || ch[channel] == null) {
            return;
        }
        try {
            ch[channel].close();
        } catch (Throwable t) {
        }
        // The slot is cleared even when close throws, so the next playFile starts from an empty
        // channel.
        ch[channel] = null;
    }

    // Stops all playback.
    public static synchronized void resume() {
        stop(0);
        stop(1);
    }

    // Releases the players and the Display (at exit); the next start opens them again.
    public static synchronized void pause() {
        resume();
        channels = null;
        display = null;
    }

    public static synchronized void applyVolume() {
        // Clamps to the 0..100 range VolumeControl takes: -1 becomes 0 and 130 becomes 100.
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        Player[] ch = (Player[]) channels;
        // Only the music player gets the level; effects on channel 0 play at the player's own
        // level.
        if (ch != null && ch[1] != null) {
            setLevel(ch[1], volume);
        }
    }

    public static void vibrate(int ms) {
        try {
            // Errors from vibrate are swallowed, so vibration is a no-op where unsupported.
            if (display != null) {
                ((Display) display).vibrate(ms);
            }
        } catch (Throwable t) {
        }
    }

    private static void setLevel(Player p, int level) {
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
        } catch (Throwable t) {
        }
    }

    private static String contentType(String path) {
        // Anything not ending in .mid or .mp3 is treated as WAV.
        if (path.endsWith(".mid")) {
            return "audio/midi";
        }
        if (path.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "audio/x-wav";
    }
}
