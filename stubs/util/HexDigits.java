package util;

/** Stand-in for the Kotlin standard library's Char.digitToInt(16). */
public final class HexDigits {
    private HexDigits() {
    }

    public static int digitValue(char ch) {
        int value = Character.digit(ch, 16);
        if (value < 0) throw new IllegalArgumentException("Char " + ch + " is not a digit in the given radix=16");
        return value;
    }
}
