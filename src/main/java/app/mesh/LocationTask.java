/*
 * Runnable that pulls the last known location through SosStateHolder.lastKnownLocation and uses
 * the fallback from construction when none is known. It passes the chosen location, the shared
 * done flag, the failure callback and the callback reference to SosStateHolder.deliverLocation. It
 * follows the same path as LocationCallback, but it asks for the location instead of receiving
 * one.
 */
package app.mesh;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class LocationTask implements Runnable {
    public final Context context;
    public final Location location;
    public final AtomicBoolean done;
    public final Ref.ObjectRef callback;
    public final Function0 onFailure;

    public LocationTask(Context context, Location fallback, AtomicBoolean done,
                Function0 onFailure, Ref.ObjectRef callback) {
        this.context = context;
        this.location = fallback;
        this.done = done;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        // A null here means no location is cached, and that case falls through to the fallback,
        // which may itself be null.
        Location location = SosStateHolder.lastKnownLocation(this.context);
        if (location == null) {
            location = this.location;
        }
        SosStateHolder.deliverLocation(this.context, location, this.done, this.onFailure, this.callback);
    }
}
