/*
 * Runnable that MainActivityCallback mode 1 posts to the UI thread; it sends one RSSI reading to
 * the activity's action channel as "onRadarRssi" and drops it if the channel is null.
 */
package app.mesh;

import channel.ActionChannel;
import mg.matokia.app.MainActivity;

public final class RadarRssiNotifier implements Runnable {
    public final MainActivity activity;
    public final int rssi;

    public RadarRssiNotifier(MainActivity activity, int rssi) {
        this.activity = activity;
        this.rssi = rssi;
    }

    @Override
    public final void run() {
        ActionChannel actionChannel = this.activity.actionChannel;
        if (actionChannel != null) {
            actionChannel.invokeMethod("onRadarRssi", this.rssi, null);
        }
    }
}
