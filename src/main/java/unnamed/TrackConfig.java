package unnamed;

import java.util.Hashtable;

/**
 * A track's settings, read from a classpath text resource with one key=value a line. Numbers
 * that are absent read as -911, the code's "unset".
 */
public final class TrackConfig {

    private Hashtable values = new Hashtable();

    public TrackConfig(String name) {
        byte[] data = ResourceLoader.loadBytes(name);
        if (data == null) {
            return;
        }
        String[] lines = new String(data).split("\n");
        for (int n = 0; n < lines.length; n++) {
            int equals = lines[n].indexOf('=');
            if (equals > 0) {
                values.put(lines[n].substring(0, equals).trim(), lines[n].substring(equals + 1).trim());
            }
        }
    }

    public final String getString(String key) {
        return (String) values.get(key);
    }

    public final int getInt(String key) {
        return (int) getLong(key);
    }

    public final long getLong(String key) {
        String value = getString(key);
        if (value == null) {
            return -911L;
        }
        return Long.parseLong(value);
    }

    /** A comma-separated list as shorts, or null when the key is absent. */
    public final short[] getShorts(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        short[] result = new short[parts.length];
        for (int n = 0; n < parts.length; n++) {
            result[n] = Short.parseShort(parts[n].trim());
        }
        return result;
    }
}
