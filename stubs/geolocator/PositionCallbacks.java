package geolocator;

import android.location.Location;

import errors.ErrorCodes;

/** Stand-in for the geolocator plugin's position callbacks, handed in by the plugin. */
public interface PositionCallbacks {
    void onPositionChanged(Location location);

    void onError(ErrorCodes errorCode);
}
