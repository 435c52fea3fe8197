package util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import java.util.Collections;
import java.util.List;

import app.mesh.NotificationChannels;
import ranges.IndexRange;

/**
 * The fake call's ringing: the default ringtone in a loop and the vibrator, until stopRingtone.
 * Also the small range and list helpers its callers use.
 */
public final class FakeCallNotifier {
    private static final long RING_MS = 30_000L;
    public static Ringtone ringtone;

    public static void onFakeCall(Context context) {
        startRingtone(context);
    }

    public static synchronized void startRingtone(Context context) {
        // A second start replaces the ringing instead of adding another.
        stopRingtone(context);
        Ringtone tone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (tone != null) {
            if (Build.VERSION.SDK_INT >= 28) tone.setLooping(true);
            tone.play();
            ringtone = tone;
        }
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(NotificationChannels.create_VibrationEffect(RING_MS));
        }
    }

    public static synchronized void stopRingtone(Context context) {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null) vibrator.cancel();
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** from up to, but not including, until. */
    public static IndexRange rangeUntil(int from, int until) {
        return new IndexRange(from, until - 1);
    }

    public static List listOf(Object item) {
        return Collections.singletonList(item);
    }
}
