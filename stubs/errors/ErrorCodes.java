package errors;

/** Stand-in for the geolocator plugin's ErrorCodes: the reason told to the Dart side. */
public enum ErrorCodes {
    errorWhileAcquiringPosition, locationServicesDisabled;

    public String toDescription() {
        return this == errorWhileAcquiringPosition ? "The position could not be read." : "Location is turned off on this device.";
    }
}
