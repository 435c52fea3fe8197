package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair;

/** Stand-in for the Kotlin standard library's mapOf: a map in the pairs' order. */
public final class Maps {
    private Maps() {
    }

    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (Pair pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
