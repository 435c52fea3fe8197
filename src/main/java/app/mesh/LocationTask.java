package app.mesh;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;

import functions.Callback0;
import holder.FrameHolder;

/**
 * Tries the last known location, then the fallback. The done flag is passed to deliverLocation, so
 * deliverers given the same instance share it.
 */
public final class LocationTask implements Runnable {
    public final Context context;
    public final Location location;
    public final AtomicBoolean done;
    public final FrameHolder callback;
    public final Callback0 onFailure;

    public LocationTask(Context context, Location fallback, AtomicBoolean done,
                Callback0 onFailure, FrameHolder callback) {
        this.context = context;
        this.location = fallback;
        this.done = done;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        Location location = SosStateHolder.lastKnownLocation(this.context);
        if (location == null) {
            location = this.location;
        }
        SosStateHolder.deliverLocation(this.context, location, this.done, this.onFailure, this.callback);
    }
}
