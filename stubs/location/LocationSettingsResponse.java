package location;

/** Stand-in for Play services' LocationSettingsResponse, wrapping its result. */
public final class LocationSettingsResponse {
    /** The wrapped LocationSettingsResult. */
    public static final class Result {
        public final LocationSettingsStates settingsStates;

        public Result(LocationSettingsStates settingsStates) {
            this.settingsStates = settingsStates;
        }
    }

    public final Result response;

    public LocationSettingsResponse(Result response) {
        this.response = response;
    }
}
