/*
 * Function3 that unpacks a token and two Double coordinates and posts a MeshSosNotifier for them
 * to the activity's UI thread. The third parameter is typed Serializable but is cast to Double, so
 * any other type throws.
 */
package app.mesh;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import mg.matokia.app.MainActivity;

public final class MeshSosCallback implements Function3<Object, Object, Serializable, Object> {
    public final MainActivity activity;

    public MeshSosCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Serializable serializable) {
        String token = (String) obj;
        double lat = ((Double) obj2).doubleValue();
        double lng = ((Double) serializable).doubleValue();
        // MeshScanCallback calls this from the scan callback's thread, so the channel is only
        // reached on the UI thread.
        this.activity.runOnUiThread(new MeshSosNotifier(this.activity, token, lat, lng));
        return Unit.INSTANCE;
    }
}
