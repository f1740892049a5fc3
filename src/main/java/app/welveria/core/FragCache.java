package app.welveria.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Values a fragment keeps for when it is shown again, by fragment and key.
 */
public class FragCache {
    private static final Map<String, String> cache = new HashMap<>();

    public static void put(String fragment, String key, String value) {
        cache.put(fragment + "/" + key, value);
    }
}
