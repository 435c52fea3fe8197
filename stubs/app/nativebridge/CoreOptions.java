package app.nativebridge;

/** Stand-in for the Firebase core plugin's options message. */
public final class CoreOptions {
    public final String apiKey;

    public CoreOptions(String apiKey) {
        this.apiKey = apiKey;
    }
}
