package app.mesh;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import kotlin.Triple;

/**
 * Reacts only to results whose SOS service data decodes to a beacon carrying this token. It then
 * keeps that device and reports its RSSI.
 */
public final class RadarScanCallback extends ScanCallback {
    public final MainActivityCallback listener;
    public final String token;

    public RadarScanCallback(String token, MainActivityCallback listener) {
        super();
        this.token = token;
        this.listener = listener;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        Log.e("MatokiaMesh", "radar scan FAILED code=" + errorCode);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if(scanRecord != null) {
                byte[] serviceData = scanRecord.getServiceData(MeshBle.SOS_SERVICE_UUID);
                if(serviceData != null) {
                        Triple<String, Double, Double> beacon = MeshBle.decodeSosBeacon(serviceData);
                        if(beacon != null && beacon.getFirst().equals(this.token)) {
                                // Every matching result overwrites the stored device.
                                MeshBle.connectedDevice = result.getDevice();
                                this.listener.invoke(result.getRssi());
                        }
                }
                return;
        }
    }
}
