package fused;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import geolocator.PositionCallbacks;

/**
 * Stand-in for the geolocator plugin's FusedLocationClient, over the platform LocationManager:
 * locationOptions is the provider to follow, and each fix goes to the callbacks.
 */
public final class FusedLocationClient {
    public final Context context;
    public final PositionCallbacks callbacks;
    public final Object locationOptions;

    public FusedLocationClient(Context context, PositionCallbacks callbacks, Object locationOptions) {
        this.context = context;
        this.callbacks = callbacks;
        this.locationOptions = locationOptions;
    }

    public void requestPositionUpdates(Object options) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        manager.requestLocationUpdates((String) options, 0L, 0f, callbacks::onPositionChanged, Looper.getMainLooper());
    }
}
