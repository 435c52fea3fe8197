package errors;

/** Stand-in for the geolocator plugin's ErrorCodes. */
public enum ErrorCodes {
    errorWhileAcquiringPosition, locationServicesDisabled;

    public String toDescription() {
        switch (this) {
            case errorWhileAcquiringPosition:
                return "An unexpected error occurred while trying to acquire the device's position.";
            default:
                return "Location services are disabled. To receive location updates the location services should be enabled.";
        }
    }
}
