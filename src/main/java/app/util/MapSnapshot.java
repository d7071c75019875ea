package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a map as it was when taken; later changes to the map do not reach it.
 */
public class MapSnapshot<K, V> extends HashMap<K, V> {

    public MapSnapshot(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
