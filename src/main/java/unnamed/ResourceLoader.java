package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

    /** The bytes of a classpath resource, or null when it is missing or cannot be read. */
    public static byte[] loadBytes(String path) {
        try (InputStream in = ResourceLoader.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
