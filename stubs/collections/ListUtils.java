package collections;

import java.util.List;

import functions.Callback1;

/** Stand-in for the Kotlin standard library's collection helpers joinToString and firstOrNull. */
public final class ListUtils {
    private ListUtils() {
    }

    /**
     * Joins the items with the separator between prefix and postfix (null for none), each item
     * mapped by transform, or by String.valueOf without one. The mask is the Kotlin default-argument
     * mask and only says which arguments were left out.
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Callback1 transform, int mask) {
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) sb.append(separator);
            first = false;
            sb.append(transform != null ? String.valueOf(transform.invoke(item)) : String.valueOf(item));
        }
        return sb.append(postfix == null ? "" : postfix).toString();
    }

    public static Object firstOrNull(List list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
