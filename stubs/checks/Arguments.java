package checks;

/** Stand-in for the Kotlin standard library's require failure. */
public final class Arguments {
    private Arguments() {
    }

    public static void illegal(String message) {
        throw new IllegalArgumentException(message);
    }
}
