/*
 * BLE scan callback for the SOS mesh. It reads the data stored under MeshBle.SOS_SERVICE_UUID in
 * each result, decodes it with MeshBle.decodeSosBeacon, and passes each new token and its
 * coordinates to a MeshSosCallback. The set MeshBle.seenTokens is shared with MeshSosNotifier, and
 * it keeps a token from being reported twice unless the notifier removes it again.
 */
package app.mesh;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import kotlin.Triple;
import kotlin.text.StringsKt;

public final class MeshScanCallback extends ScanCallback {
    public final MeshSosCallback callback;

    public MeshScanCallback(MeshSosCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // A result can lack a scan record or lack data for the SOS UUID; both cases end in the
        // same null and the same drop.
        byte[] data = record != null ? record.getServiceData(MeshBle.SOS_SERVICE_UUID) : null;
        if (data == null) {
            Log.d("MatokiaMesh", "scan hit but no service data");
            return;
        }
        Triple<String, Double, Double> beacon = MeshBle.decodeSosBeacon(data);
        if (beacon == null) {
            Log.w("MatokiaMesh", "scan hit, decode failed len=" + data.length);
            return;
        }
        String token = beacon.getFirst(); Double lat = beacon.getSecond(); Double lng = beacon.getThird();
        // Only the first four token characters are logged.
        Log.i("MatokiaMesh", "MESH SOS heard token=" + StringsKt.take(token, 4)
                + "\u2026 lat=" + lat + " lng=" + lng);
        // HashSet.add returns false for a token already present, so repeated beacons from the same
        // sender stop here.
        if (!MeshBle.seenTokens.add(token)) return; // already reported
        // A missing coordinate becomes NaN, and MeshSosNotifier turns NaN back into null before
        // sending.
        callback.invoke(token,
                lat != null ? lat.doubleValue() : Double.NaN,
                lng != null ? lng.doubleValue() : Double.NaN);
    }

    @Override
    public void onScanFailed(int errorCode) {
        // A failure is only logged, and the scan is not restarted here.
        Log.e("MatokiaMesh", "scan FAILED code=" + errorCode);
    }
}
