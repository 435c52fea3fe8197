package background;

import android.content.Intent;
import android.os.PowerManager;

/** Stand-in for Firebase's WakeLockHolder: a wakeful intent's wake lock, released when its work ends. */
public final class WakeLockHolder {
    public static final String EXTRA_WAKEFUL_INTENT = "com.google.firebase.iid.WakeLockHolder.wakefulintent";
    public static PowerManager.WakeLock wakeLock;

    private WakeLockHolder() {
    }

    public static synchronized void completeWakefulIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_WAKEFUL_INTENT, false)) {
            intent.removeExtra(EXTRA_WAKEFUL_INTENT);
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
    }
}
