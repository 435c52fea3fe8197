package text;

import java.util.regex.Pattern;

/** Stand-in for the Kotlin standard library's check behind toDoubleOrNull: a valid Java float literal. */
public final class NumberText {
    private static final Pattern FLOAT = Pattern.compile(
            "[\\x00-\\x20]*[+-]?(NaN|Infinity|((\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)[fFdD]?)[\\x00-\\x20]*");

    private NumberText() {
    }

    public static boolean isFloatLiteral(String text) {
        return FLOAT.matcher(text).matches();
    }
}
