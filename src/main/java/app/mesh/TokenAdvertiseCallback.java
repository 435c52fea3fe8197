package app.mesh;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

/**
 * Only logs the outcome of starting a BLE advertisement. The token and data are used for nothing
 * but the log text.
 */
public final class TokenAdvertiseCallback extends AdvertiseCallback {
    public final byte[] data;
    public final String token;

    public TokenAdvertiseCallback(String token, byte[] data) {
        super();
        this.token = token;
        this.data = data;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        Log.e("MatokiaMesh", "advertise FAILED code=" + errorCode + " (1=DATA_TOO_LARGE 5=NOT_SUPPORTED)");
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        int length = this.data.length;
        Log.i("MatokiaMesh", "advertise STARTED token=" + this.token + " dataLen=" + length);
    }
}
