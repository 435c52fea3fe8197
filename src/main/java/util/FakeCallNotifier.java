/*
 * Plays the fake call's ringing. startRingtone first stops any current ringing, then loops the
 * default ringtone in a MediaPlayer kept in the static player field, and vibrates once for 30
 * seconds. stopRingtone releases that player and cancels the vibration. Both are synchronized on
 * the class, so a start and a stop never interleave.
 */
package util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

import app.mesh.NotificationChannels;

/**
 * The fake call's ringing: the default ringtone in a loop and the vibrator, until stopRingtone.
 */
public final class FakeCallNotifier {
    /**
     * Vibration ends after 30 s, while the ringtone keeps looping until stopRingtone.
     */
    private static final long RING_MS = 30_000L;
    /**
     * Null whenever nothing is ringing; tests read it to check the ringing.
     */
    public static MediaPlayer player;

    public static void onFakeCall(Context context) {
        startRingtone(context);
    }

    public static synchronized void startRingtone(Context context) {
        // A second start replaces the ringing instead of adding another.
        stopRingtone(context);
        MediaPlayer ringing = new MediaPlayer();
        try {
            ringing.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ringing.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            ringing.setLooping(true);
            ringing.prepare();
            ringing.start();
            // Stored only after start succeeds, so a player that failed is never kept.
            player = ringing;
        } catch (Exception e) {
            // Without a playable ringtone the call still vibrates.
            Log.e("MatokiaFakeCall", "ringtone failed: " + e.getMessage());
            // The failed player is freed here, since it was never stored.
            ringing.release();
        }
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(NotificationChannels.oneShotVibration(RING_MS));
        }
    }

    public static synchronized void stopRingtone(Context context) {
        if (player != null) {
            player.stop();
            player.release();
            // Cleared, so a second stop does nothing to the player.
            player = null;
        }
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        // Runs even when no player was set, ending vibration left from a failed ringtone.
        if (vibrator != null) vibrator.cancel();
    }
}
