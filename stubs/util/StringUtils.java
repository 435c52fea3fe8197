package util;

/** Stand-in for the Kotlin standard library's Intrinsics.areEqual: null-safe equals. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
