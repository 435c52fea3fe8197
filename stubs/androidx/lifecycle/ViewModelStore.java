package androidx.lifecycle;

import java.util.LinkedHashMap;

/** Stand-in for AndroidX ViewModelStore: the view models of one owner, by key. */
public final class ViewModelStore {
    public final LinkedHashMap<String, ViewModel> map = new LinkedHashMap<>();

    /** Clears every model, then forgets them. */
    public void clear() {
        for (ViewModel model : map.values()) model.onCleared();
        map.clear();
    }
}
