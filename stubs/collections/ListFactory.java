package collections;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the Kotlin standard library's listOf(vararg). */
public final class ListFactory {
    private ListFactory() {
    }

    public static List listOf(Object[] items) {
        return Arrays.asList(items);
    }
}
