/*
 * Builds maps from lists of Pair, sizing hash maps with mapCapacity so that n entries fit under a
 * 0.75 load factor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtils extends AppUtils {
    public static int mapCapacity(int i) {
        if (i < 0) {
            return i;
        }
        // Sizes 0 to 2 get one spare slot.
        if (i < 3) {
            return i + 1;
        }
        if (i < 1073741824) {
            // For 12 entries, 12 / 0.75 + 1 gives 17.
            return (int) ((((float) i) / 0.75f) + 1.0f);
        }
        // From 2^30 upward the capacity saturates at Integer.MAX_VALUE.
        return Integer.MAX_VALUE;
    }

    public static Map toMap(ArrayList pairs) {
        int size = pairs.size();
        // No pairs give EmptyMap.INSTANCE and one gives an immutable singleton map. More give a
        // LinkedHashMap in insertion order, where a repeated key takes the later value but keeps
        // its first position.
        if (size != 0) {
            if (size == 1) {
                Pair pair = (Pair) pairs.get(0);
                pair.getClass();
                Map map = Collections.singletonMap(pair.first, pair.second);
                map.getClass();
                return map;
            } else {
                Map linkedHashMap = new LinkedHashMap(mapCapacity(pairs.size()));
                int count = pairs.size();
                for (int i = 0; i < count; i++) {
                    Pair pair = (Pair) pairs.get(i);
                    linkedHashMap.put(pair.first, pair.second);
                }
                return linkedHashMap;
            }
        } else {
            return EmptyMap.INSTANCE;
        }
    }
}
