package collection;

/** Stand-in for AndroidX SparseArrayCompat: values by int key, size of them in use. */
public final class SparseValues {
    public int[] keys = new int[10];
    public Object[] values = new Object[10];
    public int size;
}
