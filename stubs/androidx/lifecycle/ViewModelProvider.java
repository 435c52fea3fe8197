package androidx.lifecycle;

import extras.ProviderExtras;
import viewmodel.ViewModelFactory;

/** Stand-in for AndroidX ViewModelProvider: the store, the factory and the extras. */
public final class ViewModelProvider {
    public final ViewModelStore store;
    public final ViewModelFactory factory;
    public final ProviderExtras extras;

    public ViewModelProvider(ViewModelStore store, ViewModelFactory factory, ProviderExtras extras) {
        this.store = store;
        this.factory = factory;
        this.extras = extras;
    }

    /** The store's model under key when it is of that class, else a new one from the factory, kept. */
    public ViewModel get(Class modelClass, String key) {
        ViewModel existing = store.map.get(key);
        if (modelClass.isInstance(existing)) return existing;
        ViewModel created = factory.create(modelClass);
        ViewModel old = store.map.put(key, created);
        if (old != null) old.onCleared();
        return created;
    }
}
