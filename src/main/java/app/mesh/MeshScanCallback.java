package app.mesh;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import core.ValueTriple;
import text.ServiceNotifier;

public final class MeshScanCallback extends ScanCallback {
    public final MeshSosCallback callback;

    public MeshScanCallback(MeshSosCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Results without a scan record, or without service data under the SOS UUID, are dropped.
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getServiceData(MeshBle.SOS_SERVICE_UUID) : null;
        if (data == null) {
            Log.d("MatokiaMesh", "scan hit but no service data");
            return;
        }
        ValueTriple beacon = MeshBle.decodeSosBeacon(data);
        if (beacon == null) {
            Log.w("MatokiaMesh", "scan hit, decode failed len=" + data.length);
            return;
        }
        String token = beacon.first; Double lat = (Double) beacon.second; Double lng = (Double) beacon.third;
        Log.i("MatokiaMesh", "MESH SOS heard token=" + ServiceNotifier.take(4, token)
                + "\u2026 lat=" + lat + " lng=" + lng);
        // Set.add returns false for a token already present, so a beacon heard on later scan
        // results is logged but raised only once.
        if (!MeshBle.seenTokens.add(token)) return; // already reported
        // The callback takes plain doubles, so a missing coordinate is passed as NaN.
        callback.invoke(token,
                lat != null ? lat.doubleValue() : Double.NaN,
                lng != null ? lng.doubleValue() : Double.NaN);
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e("MatokiaMesh", "scan FAILED code=" + errorCode);
    }
}
