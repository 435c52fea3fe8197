/*
 * verifyActive throws IllegalStateException once deleted is set.
 */
package appcore;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/** Stand-in for FirebaseApp: its context and its data-collection settings, usable until deleted. */
public final class AppInstance {
    public final Context context;
    public final Supplier<Object> dataCollection;
    public final AtomicBoolean deleted = new AtomicBoolean();

    public AppInstance(Context context, Supplier<Object> dataCollection) {
        this.context = context;
        this.dataCollection = dataCollection;
    }

    public void verifyActive() {
        if (deleted.get()) throw new IllegalStateException("FirebaseApp was deleted");
    }
}
