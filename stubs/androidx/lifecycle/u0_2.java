package androidx.lifecycle;

import extras.ProviderExtras;
import viewmodel.ViewModelFactory;

/** Stand-in for AndroidX ViewModelProvider (a, the store; b, the factory; c, the extras). */
public final class u0_2 {
    public final Object a;
    public final Object b;
    public final Object c;

    public u0_2(v0_2 store, ViewModelFactory factory, ProviderExtras extras) {
        this.a = store;
        this.b = factory;
        this.c = extras;
    }

    /** The store's model under key when it is of that class, else a new one from the factory, kept. */
    public p0_2 q(Class modelClass, String key) {
        v0_2 store = (v0_2) a;
        p0_2 existing = store.map.get(key);
        if (modelClass.isInstance(existing)) return existing;
        p0_2 created = ((ViewModelFactory) b).create(modelClass);
        p0_2 old = store.map.put(key, created);
        if (old != null) old.a();
        return created;
    }
}
