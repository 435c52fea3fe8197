package settings;

/** Stand-in for Firebase's data-collection settings: whether automatic data collection is on. */
public final class DataCollectionSettings {
    public boolean enabled;

    public DataCollectionSettings(boolean enabled) {
        this.enabled = enabled;
    }
}
