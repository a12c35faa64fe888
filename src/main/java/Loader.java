/*
 * Static helpers shared across the program, holding one Random, one ResourceLoader and the record
 * store currently open. Resource bytes from the ResourceLoader become text in readText, which
 * loadStrings cuts into a row and column table. wrapText packs words into lines by the pixel width
 * the given font measures. The three record-store methods are synchronized and share openStore:
 * each opens the store, does its work and calls closeAll, so no store stays open between calls.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

// Static helpers: jar resources, string tables, text wrapping, ints in byte arrays, record stores.
public class Loader {
    public static ResourceLoader resources;
    private static Random random;
    private static RecordStore openStore; // the store an operation has open, if any

    static {
        resources = new ResourceLoader();
        random = new Random();
    }

    public static void init() {
        // Reseeds from the clock so each run draws a different sequence; until it is called the
        // seed is whatever new Random() chose.
        random.setSeed(System.currentTimeMillis());
    }

    // in [0, n)
    public static int nextRandom(int n) {
        // Zero or negative bounds give 0 instead of letting nextInt throw
        // IllegalArgumentException.
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    public static String resourceName(String name) {
        if (name.startsWith("/")) {
            return name;
        }
        return "/" + name;
    }

    // UTF-8 text of a resource, or null when missing.
    public static String readText(String name) {
        byte[] b = resources.load(name);
        if (b == null) {
            return null;
        }
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding when the runtime rejects the "UTF-8"
            // name.
            s = new String(b);
        }
        // Drops a leading byte-order mark so the first cell of a table does not start with U+FEFF.
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1);
        }
        return s;
    }

    // One row a line, columns split at TAB; an empty table when the resource is missing.
    public static String[][] loadStrings(String name) {
        String text = readText(name);
        if (text == null) {
            return new String[0][];
        }
        Vector rows = new Vector();
        int len = text.length();
        int start = 0;
        // A trailing '\n' adds no empty last row, because start then equals len; "a\n\nb" still
        // gives three rows, the middle one empty.
        while (start < len) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            rows.addElement(split(line, '\t'));
            start = end + 1;
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    private static String[] split(String s, char sep) {
        // One part more than separators, so "a\t\tb" gives ["a", "", "b"] and an empty line gives
        // [""].
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(sep, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    // Word wrap to width pixels: '\n' breaks, '\r' is ignored; splitLong also breaks words wider than a line.
    public static String[] wrapText(String text, BitmapFont font, int width, boolean splitLong) {
        Vector lines = new Vector();
        String line = "";
        if (text == null) {
            text = "";
        }
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line);
                line = "";
                i++;
                continue;
            }
            if (c == ' ' || c == '\r') {
                i++;
                continue;
            }
            int j = i;
            while (j < n && (c = text.charAt(j)) != ' ' && c != '\n' && c != '\r') {
                j++;
            }
            String word = text.substring(i, j);
            i = j;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.measureWidth(joined) <= width) {
                line = joined;
                continue;
            }
            // The current line is flushed before the word that does not fit; the word then starts
            // a new line.
            if (line.length() > 0) {
                lines.addElement(line);
            }
            // Cuts the longest prefix that fits, keeping at least one character so the loop always
            // advances; if three characters fit, "abcdefg" gives "abc" and "def" and leaves "g" as
            // the new line.
            while (splitLong && word.length() > 1 && font.measureWidth(word) > width) {
                int k = word.length() - 1;
                while (k > 1 && font.measureWidth(word.substring(0, k)) > width) {
                    k--;
                }
                lines.addElement(word.substring(0, k));
                word = word.substring(k);
            }
            line = word;
        }
        // Empty or null text still yields one empty line, so callers always get at least one
        // element.
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // 4-byte signed int, big-endian
    public static int readInt(byte[] b, int off) {
        // Masking each byte with 0xff stops sign extension; bytes FF FF FF FE read back as -2.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static void writeInt(int v, byte[] b, int off) {
        // The (byte) casts keep only the low eight bits of each shift, the inverse of readInt.
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    // Record 1 of the store, or null when missing.
    public static synchronized byte[] readRecord(String store) {
        try {
            // Opening with false makes a missing store throw, which the catch turns into null.
            openStore = RecordStore.openRecordStore(store, false);
            if (openStore.getNumRecords() == 0) {
                return null;
            }
            // Record IDs start at 1, and stores here only ever hold one record added by
            // writeRecord.
            return openStore.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeAll();
        }
    }

    // Creates or replaces record 1 of the store.
    public static synchronized void writeRecord(String store, byte[] data) {
        try {
            openStore = RecordStore.openRecordStore(store, true);
            if (openStore.getNumRecords() == 0) {
                openStore.addRecord(data, 0, data.length);
            } else {
                openStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            // Any failure is dropped silently; the finally still closes the store.
            closeAll();
        }
    }

    public static synchronized void deleteStore(String store) {
        // A store must be closed before deleteRecordStore will remove it.
        closeAll();
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    // Stores are closed after each use; this closes one an operation left open.
    public static synchronized void closeAll() {
        if (openStore != null) {
            try {
                openStore.closeRecordStore();
            } catch (Exception e) {
            }
            openStore = null;
        }
    }
}
