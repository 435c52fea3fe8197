package location;

/** Stand-in for Play services' LocationSettingsStates. */
public final class LocationSettingsStates {
    /**
     * Only two of Play services' states.
     */
    public final boolean gpsUsable;
    public final boolean networkLocationUsable;

    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }
}
