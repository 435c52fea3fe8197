package app.nativebridge;

import java.util.HashMap;

/** Stand-in for the Firebase core plugin: cache holds the apps it has initialised, by name. */
public final class CorePlugin {
    public static final HashMap cache = new HashMap();

    private CorePlugin() {
    }
}
