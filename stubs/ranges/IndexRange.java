package ranges;

import java.util.Iterator;

/** Stand-in for the Kotlin standard library's IntRange with step 1, from first to last inclusive. */
public class IndexRange implements Iterable<Integer> {
    public final int first;
    public final int last;

    public IndexRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexRangeIterator(first, last);
    }
}
