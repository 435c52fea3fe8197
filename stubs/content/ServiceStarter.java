/*
 * Always calls startForegroundService, unlike ContextCompat, which uses startService below Android
 * 8.
 */
package content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Stand-in for AndroidX ContextCompat.startForegroundService. */
public final class ServiceStarter {
    private ServiceStarter() {
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
