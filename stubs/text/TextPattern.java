package text;

import java.util.regex.Pattern;

/** Stand-in for the Kotlin standard library's Regex: holds the compiled pattern. */
public final class TextPattern {
    public final Pattern pattern;

    public TextPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
