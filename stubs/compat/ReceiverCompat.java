/*
 * Registers receivers, checks permissions and writes transport logs.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;
import android.util.Log;

/**
 * Stand-in for AndroidX ContextCompat (registerReceiver, checkSelfPermission) and the
 * data-transport Logging helpers.
 */
public final class ReceiverCompat {
    private ReceiverCompat() {
    }

    /** flags 4 is RECEIVER_NOT_EXPORTED, 2 RECEIVER_EXPORTED; before Android 13 they are dropped. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) return context.registerReceiver(receiver, filter, flags);
        // Flags are dropped here, unlike ContextCompat, which guards a not-exported receiver with
        // an app-only permission.
        return context.registerReceiver(receiver, filter);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static String getTag(String name) {
        return "TRuntime." + name;
    }

    public static void logError(String name, String message, Throwable error) {
        String tag = getTag(name);
        if (Log.isLoggable(tag, Log.ERROR)) Log.e(tag, message, error);
    }

    public static void logDebug(String name, String format, Object argument) {
        String tag = getTag(name);
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, String.format(format, argument));
    }
}
