/*
 * Runs when the SOS alarm fires. It dismisses the countdown notification and then, unless the SOS
 * was cancelled, starts the SOS through SosStateHolder.trigger.
 */
package mg.matokia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mesh.SosStateHolder;

import tasks.TaskRunnable;

public final class FireSosReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // REQUEST_CODE is 0, so this cancels notification 44, the same ID that CancelSosReceiver
        // dismisses. It is dismissed before the cancel check, so it goes away in both cases.
        context.getSystemService(NotificationManager.class).cancel(REQUEST_CODE + 44);
        SosStateHolder sosState = SosStateHolder.INSTANCE;
        if (SosStateHolder.cancelled.get())
            return;

        // goAsync keeps the broadcast alive after onReceive returns. The PendingResult is handed
        // to the task given to trigger, and it must be finished once that work ends.
        PendingResult pending = this.goAsync();
        SosStateHolder.trigger(sosState, context, new TaskRunnable(2, pending));
    }

    static {
        REQUEST_CODE = 0;
    }
}
