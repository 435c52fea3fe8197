/*
 * Runs voice listening as a foreground service. onCreate makes sure the notification channel
 * exists on Android O and later, then promotes the service with an ongoing notification.
 * onStartCommand checks the microphone permission before starting VoiceTemplates, and onDestroy
 * stops it. The static isRunning flag mirrors that span.
 */
package mg.matokia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import compat.ReceiverCompat;

import app.mesh.NotificationChannels;
import app.mesh.PlatformApiHelper;
import app.mesh.VoiceTemplates;


import notify.NotificationBuilder;

import tasks.TaskRunnable;

/**
 * Service au premier plan de la « garde à la voix » : garde le micro à l'écoute
 * tant qu'il tourne, avec une notification visible.
 */
public final class VoiceGuardService extends Service {
    /** Vrai tant que la garde à la voix est armée. */
    public static volatile boolean isRunning;

    public final Notification buildNotification() {
        // Tapping the notification opens MainActivity. The immutable flag is required for
        // PendingIntents on Android 12 and later, and request code 7 keeps this intent apart from
        // others with the same target.
        PendingIntent openApp = PendingIntent.getActivity(this, 7,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(this, "matokia_voice_guard");
        builder.notification.icon = android.R.drawable.ic_btn_speak_now;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Matokia");
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Mihaino \"Vonjeo\" / À l'écoute de \"Vonjeo\"");
        // The ongoing flag keeps the notification from being swiped away while the service runs.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.contentIntent = openApp;
        // Priorité basse
        builder.priority = Notification.PRIORITY_LOW;
        return builder.build();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through start
        // commands.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (NotificationChannels.getVoiceGuardChannel(nm) == null) {
                PlatformApiHelper.noop();
                nm.createNotificationChannel(NotificationChannels.createVoiceGuardChannel());
            }
        }
        try {
            // startForeground can throw, for example when a foreground start is not allowed, and
            // the service then stops itself.
            startForeground(71, buildNotification());
        } catch (Exception e) {
            // Démarrage au premier plan refusé : on abandonne.
            stopSelf();
        }
    }

    @Override
    public final void onDestroy() {
        isRunning = false;
        VoiceTemplates.stop();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Without the microphone permission the service stops, and START_NOT_STICKY keeps the
        // system from restarting it.
        if (ReceiverCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        isRunning = true;
        // After a START_STICKY restart the system may deliver a null intent, so the default
        // sensitivity of 0.35 is used.
        double sensitivity = intent != null ? intent.getDoubleExtra("sensitivity", 0.35) : 0.35;
        Context applicationContext = getApplicationContext();
        VoiceTemplates.start(applicationContext, sensitivity, new TaskRunnable(4, this));
        return START_STICKY;
    }
}
