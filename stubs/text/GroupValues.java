package text;

import java.util.AbstractList;
import java.util.regex.Matcher;

import androidx.lifecycle.u0_2;

/** Stand-in for the Kotlin standard library's MatchResult.groupValues: "" for a group that did not match. */
public final class GroupValues extends AbstractList {
    public final u0_2 match;

    public GroupValues(u0_2 match) {
        this.match = match;
    }

    @Override
    public Object get(int index) {
        String group = ((Matcher) match.a).group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return ((Matcher) match.a).groupCount() + 1;
    }
}
