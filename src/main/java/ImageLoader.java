import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public class ImageLoader {
    public static ImageLoader instance = new ImageLoader();
    public static boolean vibrationEnabled = true;
    private static Hashtable sizes = new Hashtable(); // path -> Integer, see resourceSize

    // Missing images throw IOException; OutOfMemoryError goes to the caller.
    public static Image load(String path) throws IOException {
        return Image.createImage(path);
    }

    // Adds the leading '/' and, when there is none, a ".png" extension.
    public static String resolvePath(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        // The first step guarantees a '/', so this tests only the last path segment: "hero"
        // becomes "/hero.png", and "img.v2/hero" becomes "/img.v2/hero.png" because its dot sits
        // before the last slash.
        if (name.lastIndexOf('.') < name.lastIndexOf('/')) {
            name = name + ".png";
        }
        return name;
    }

    // Size in bytes of a jar resource, 0 when missing.
    public int resourceSize(String path) {
        // Missing resources are cached as 0 too, so each path is read at most once until clear().
        Integer known = (Integer) sizes.get(path);
        if (known != null) {
            return known.intValue();
        }
        int size = 0;
        InputStream in = getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                byte[] buf = new byte[512];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    size += n;
                }
            } catch (IOException e) {
                // A stream that fails partway counts as missing, and that 0 is cached.
                size = 0;
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        sizes.put(path, new Integer(size));
        return size;
    }

    public static void clear() {
        sizes.clear();
        System.gc();
    }
}
