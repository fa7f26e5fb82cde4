/*
 * Looks up a key in a LinkedHashMap, throwing NoSuchElementException when the key is absent and
 * returning null for a key mapped to null.
 */
package util.maps;

import app.watch.WatchUtils;

import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public abstract class MapUtils extends WatchUtils {

    public static Object getValueOrThrow(LinkedHashMap map, String key) {
        Object value = map.get(key);
        // containsKey runs only when get returned null, which tells a stored null apart from a
        // missing key; a missing key b gives the message Key b is missing in the map.
        if (value != null || map.containsKey(key)) {
            return value;
        }
        throw new NoSuchElementException("Key " + key + " is missing in the map.");
    }
}
