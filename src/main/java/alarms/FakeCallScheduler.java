package alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import mg.matokia.app.FakeCallReceiver;

/**
 * Undoes scheduleFakeCall: the alarm, the stored time and the incoming-call notification.
 */
public final class FakeCallScheduler {
    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code, component, action and flags match scheduleFakeCall, so cancel finds its alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 1004,
                new Intent(context, FakeCallReceiver.class).setAction("mg.matokia.FAKE_CALL"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(broadcast);
        // Without fakeCallAt, fakeCallRemaining answers 0.
        context.getSharedPreferences("matokia_native", Context.MODE_PRIVATE).edit().remove("fakeCallAt").apply();
        context.getSystemService(NotificationManager.class).cancel(72);
    }
}
