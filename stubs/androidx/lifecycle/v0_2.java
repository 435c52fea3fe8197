package androidx.lifecycle;

import java.util.LinkedHashMap;

/** Stand-in for AndroidX ViewModelStore: the view models of one owner, by key. */
public final class v0_2 {
    public final LinkedHashMap<String, p0_2> map = new LinkedHashMap<>();

    /** Clears every model, then forgets them. */
    public void clear() {
        for (p0_2 model : map.values()) model.a();
        map.clear();
    }
}
