package core;

/** Stand-in for the Kotlin standard library's Unit: the one value a callback returns when it has none. */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
