package app.mesh;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import channel.ActionChannel;
import mg.matokia.app.MainActivity;

/**
 * Forwards one mesh SOS on the UI thread as a map with keys token, lat and lng.
 */
public final class MeshSosNotifier implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final double lat;
    public final double lng;

    public MeshSosNotifier(MainActivity activity, String token, double lat, double lng) {
        this.activity = activity;
        this.token = token;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public final void run() {
        ActionChannel actionChannel = this.activity.actionChannel;
        // Without an action channel the SOS can't be shown; its token leaves seenTokens, so the
        // scan raises it again once the channel is back.
        if (actionChannel == null) {
            MeshBle.seenTokens.remove(this.token);
        } else {
            // NaN coordinates are sent as null.
            actionChannel.invokeMethod("onMeshSos",
                    MapsKt.mapOf(
                            new Pair("token", this.token),
                            new Pair(
                                    "lat",
                                    Double.isNaN(this.lat) ? null : Double.valueOf(this.lat)),
                            new Pair(
                                    "lng",
                                    Double.isNaN(this.lng) ? null : Double.valueOf(this.lng))),
                    null);
        }
    }
}
