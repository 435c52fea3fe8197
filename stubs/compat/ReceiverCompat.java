package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.Closeable;

/**
 * Stand-in for AndroidX ContextCompat (registerReceiver, checkSelfPermission), the Kotlin
 * standard library's closeFinally, and the data-transport Logging helpers.
 */
public final class ReceiverCompat {
    private ReceiverCompat() {
    }

    /** flags 4 is RECEIVER_NOT_EXPORTED, 2 RECEIVER_EXPORTED; before Android 13 they are dropped. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) return context.registerReceiver(receiver, filter, flags);
        return context.registerReceiver(receiver, filter);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Closes the resource after a failure, keeping a failure of close as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause != null) cause.addSuppressed(closeFailure);
        }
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
