/*
 * Function1 that takes a location fix, or the fallback given at construction when the fix is null,
 * and passes it to SosStateHolder.deliverLocation. The shared done flag, failure callback and
 * callback reference go along with it. It returns Unit so it can stand in for a Kotlin lambda, and
 * LocationForwarder calls it for each listener update.
 */
package app.mesh;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class LocationCallback implements Function1 {
    public final Context context;
    public final Location location;
    public final AtomicBoolean done;
    public final Function0 onFailure;
    public final Ref.ObjectRef callback;

    public LocationCallback(Context context, Location fallback, AtomicBoolean done,
                Function0 onFailure, Ref.ObjectRef callback) {
        this.location = fallback;
        this.done = done;
        this.callback = callback;
        this.context = context;
        this.onFailure = onFailure;
    }

    @Override
    public final Object invoke(Object obj) {
        Location location = (Location) obj;
        // A null fix means nothing arrived, so the fallback is sent instead; the constructor does
        // not check it, so it can be null too.
        if (location == null) {
            location = this.location;
        }
        SosStateHolder.deliverLocation(this.context, location, this.done, this.onFailure, this.callback);
        return Unit.INSTANCE;
    }
}
