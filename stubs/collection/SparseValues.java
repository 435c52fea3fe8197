package collection;

/** Stand-in for AndroidX SparseArrayCompat: the values in use and their count. */
public final class SparseValues {
    public Object[] values = new Object[10];
    public int size;
}
