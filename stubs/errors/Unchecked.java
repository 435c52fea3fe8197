package errors;

/** Stand-in for the shrinker's throw for code it proved unreachable (a loader info that never exists). */
public final class Unchecked {
    private Unchecked() {
    }

    public static void fail() {
        throw new IllegalStateException("unreachable: no loader is ever registered");
    }
}
