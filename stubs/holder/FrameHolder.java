package holder;

/** Stand-in for the Kotlin standard library's ObjectRef: one mutable value shared with a lambda. */
public final class FrameHolder {
    public Object value;
}
