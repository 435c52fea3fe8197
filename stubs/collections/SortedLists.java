package collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the Kotlin standard library's sorted(): a new list in natural order. */
public final class SortedLists {
    private SortedLists() {
    }

    public static List sorted(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) list.add(item);
        Collections.sort(list);
        return list;
    }
}
