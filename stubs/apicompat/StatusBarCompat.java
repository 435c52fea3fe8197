/*
 * Forwards to StatusBarManager with a fixed tile label instead of a passed one.
 */
package apicompat;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Stand-in for the AndroidX API-33 helper around StatusBarManager.requestAddTileService. */
public final class StatusBarCompat {
    private StatusBarCompat() {
    }

    public static void requestAddTileService(StatusBarManager manager, ComponentName component, Icon icon,
            Executor executor, Consumer<Integer> callback) {
        manager.requestAddTileService(component, "SOS Matokia", icon, executor, callback);
    }
}
