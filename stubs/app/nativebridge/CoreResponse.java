package app.nativebridge;

/** Stand-in for the Firebase core plugin's initialize-app response. */
public final class CoreResponse {
    public final String name;

    public CoreResponse(String name) {
        this.name = name;
    }
}
