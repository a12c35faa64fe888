/*
 * Loads a jar resource into a byte array by copying its stream in 1 KB chunks, and checks whether
 * a path resolves to a resource at all. Both methods close any stream they opened, and turn every
 * exception into null or false, so callers only test the result.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// Reads resources from the MIDlet's jar.
public class ResourceLoader {

    // All bytes of the resource Loader.resourceName(name), or null when missing.
    public byte[] load(String name) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(Loader.resourceName(name));
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Uses the path exactly as given, whereas load first maps its name through
     * Loader.resourceName.
     */
    public boolean exists(String path) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(path);
            return in != null;
        } catch (Exception e) {
            return false;
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }
}
