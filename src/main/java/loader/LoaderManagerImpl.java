/*
 * Creates a loader manager tied to a lifecycle owner. The constructor fetches a LoaderViewModel
 * from the supplied ViewModelStore, and toString identifies the manager and its owner by identity
 * hash for debugging.
 */
package loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import extras.ProviderExtras;

import viewmodel.ViewModelFactory;

public final class LoaderManagerImpl extends BaseLoaderManager {

    public final LifecycleOwner owner;

    public LoaderManagerImpl(LifecycleOwner owner,
            ViewModelStore store) {
        this.owner = owner;
        ProviderExtras extras = ProviderExtras.EMPTY;
        ViewModelFactory factory = LoaderViewModel.FACTORY;
        ViewModelProvider provider = new ViewModelProvider(store, factory, extras);
        String canonicalName = LoaderViewModel.class.getCanonicalName();
        // getCanonicalName returns null for local and anonymous classes, and the store key cannot
        // be built without it.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key is the canonical name after the default-key prefix, so later lookups with the
        // same key on the same store return the instance already held there.
        LoaderViewModel loaderViewModel = (LoaderViewModel) provider
                .get(LoaderViewModel.class,
                    "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName));
    }

    @Override
    public String toString() {
        // Produces, for example, LoaderManager{1b6d3586 in MainActivity{4554617c}}, or
        // LoaderManager{1b6d3586 in null}} when there is no owner.
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        LifecycleOwner lifecycleOwner = owner;
        if (lifecycleOwner == null) {
            sb.append("null");
        } else {
            String className = lifecycleOwner.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full name is cut after its last
            // dot; for example, a.b.Outer$1 becomes Outer$1.
            if (className.length() <= 0) {
                className = lifecycleOwner.getClass().getName();
                int dot = className.lastIndexOf('.');
                if (dot > 0)
                    className = className.substring(dot + 1);
            }
            sb.append(className);
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(lifecycleOwner)));
        }
        sb.append("}}");
        return sb.toString();
    }
}
