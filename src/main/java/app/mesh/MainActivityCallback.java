/*
 * Function1 that turns one callback value into a UI-thread notification for the activity, chosen
 * by mode. Mode 0 sends the string as "onWakeWord", 1 sends the integer as a radar RSSI, and 2
 * sends the string as "onResakaState". Any other mode sends the boolean through BooleanNotifier.
 * Each cast throws ClassCastException if the value has another type.
 */
package app.mesh;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import mg.matokia.app.MainActivity;

public final class MainActivityCallback implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                this.activity.runOnUiThread(new WakeWordNotifier(this.activity, (String) obj, 0));
                return Unit.INSTANCE;
            case 1:
                this.activity.runOnUiThread(new RadarRssiNotifier(this.activity, ((Integer) obj).intValue()));
                return Unit.INSTANCE;
            case 2:
                this.activity.runOnUiThread(new WakeWordNotifier(this.activity, (String) obj, 1));
                return Unit.INSTANCE;
            default:
                // BooleanNotifier mode 1 treats its target as the activity, not as a Result.
                this.activity.runOnUiThread(new BooleanNotifier(this.activity, ((Boolean) obj).booleanValue(), 1));
                return Unit.INSTANCE;
        }
    }
}
