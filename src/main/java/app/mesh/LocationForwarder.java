/*
 * LocationListener adapter that passes each location update to a LocationCallback and does nothing
 * with provider or status changes; the getClass calls only make a null argument throw at once.
 */
package app.mesh;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationForwarder implements LocationListener {
    public final LocationCallback locationCallback;

    public LocationForwarder(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        // A null location throws a NullPointerException here, so this listener never reaches the
        // callback's null-to-fallback branch.
        location.getClass();
        this.locationCallback.invoke(location);
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
        str.getClass();
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
        str.getClass();
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
