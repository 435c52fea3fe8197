/*
 * Cancels a pending SOS by setting the shared cancelled flag, removing the scheduled FIRE_SOS
 * alarm and dismissing notification 44.
 */
package mg.matokia.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mesh.SosStateHolder;

public final class CancelSosReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The flag is set first, so a FireSosReceiver call that is already under way returns early
        // even if the alarm has fired.
        SosStateHolder.cancelled.set(true);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pending = new Intent(context, FireSosReceiver.class).setAction("mg.matokia.FIRE_SOS");

        // AlarmManager.cancel only finds the alarm if this PendingIntent matches the scheduled one
        // in request code 1003, target class and action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1003, pending, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        alarm.cancel(pendingIntent);
        context.getSystemService(NotificationManager.class).cancel(44);
    }
}
