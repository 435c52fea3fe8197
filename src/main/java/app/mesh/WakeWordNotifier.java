/*
 * Runnable that MainActivityCallback posts to the UI thread; it sends one string payload to the
 * activity's action channel, as "onWakeWord" in mode 0 and as "onResakaState" in any other mode,
 * and drops the payload if the channel is null.
 */
package app.mesh;

import channel.ActionChannel;
import mg.matokia.app.MainActivity;

public final class WakeWordNotifier implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String payload;

    public WakeWordNotifier(MainActivity activity, String payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The channel is read when the runnable runs, not when it is built, so a channel
                // set or cleared in between is taken into account.
                ActionChannel actionChannel = this.activity.actionChannel;
                if (actionChannel != null) {
                    actionChannel.invokeMethod("onWakeWord", this.payload, null);
                    return;
                }
                return;
            default:
                ActionChannel actionChannel2 = this.activity.actionChannel;
                if (actionChannel2 != null) {
                    actionChannel2.invokeMethod("onResakaState", this.payload, null);
                    return;
                }
                return;
        }
    }
}
