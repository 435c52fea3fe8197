/*
 * Function0 bound to the activity that acts by mode: mode 0 posts a TaskRunnable built with 7 and
 * the activity to the UI thread, and any other mode triggers an SOS through SosStateHolder with
 * the source "voice".
 */
package app.mesh;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mg.matokia.app.MainActivity;
import tasks.TaskRunnable;

public final class MainActivityAction implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.activity.runOnUiThread(new TaskRunnable(7, this.activity));
                return Unit.INSTANCE;
            default:
                // The SOS call receives the application context, not the activity.
                Context applicationContext = this.activity.getApplicationContext();
                SosStateHolder.INSTANCE.triggerSos(applicationContext, "voice");
                return Unit.INSTANCE;
        }
    }
}
