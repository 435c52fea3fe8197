/*
 * Client-side GATT callback for the resaka link. On connect it asks for a larger MTU, starts
 * service discovery and reports "connected". Once services are found, it stores the TX
 * characteristic in BluetoothPttRelay.clientWriteCharacteristic and subscribes to RX
 * notifications. Afterwards, RX values go to BluetoothPttRelay.onFrameReceived, and each completed
 * write calls signalAck. Its shared state is the static fields of BluetoothPttRelay: frameSize,
 * clientWriteCharacteristic and the client GATT closed on disconnect.
 */
package app.mesh;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

/**
 * The client side of a resaka link, handed to connectGatt by resakaConnect. It sets the link up
 * (MTU, services, RX notifications), passes received frames on and frees the in-flight slot after
 * each write.
 */
public final class LinkCallback extends BluetoothGattCallback {
    /**
     * The MTU asked of the peer. If it is granted, onMtuChanged sets frameSize to 185 - 3 = 182; a
     * peer may grant less, and the granted value is the one used.
     */
    private static final int WANTED_MTU = 185;

    /** The link state, sent to Dart as onResakaState. */
    static void reportState(String state) {
        // The listener is read into a local once, so it cannot become null between the check and
        // the call; with no listener the state is dropped.
        MainActivityCallback peer = BluetoothPttRelay.stateListener;
        if (peer != null) peer.invoke(state);
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The MTU result arrives later in onMtuChanged, and discovery results arrive in
            // onServicesDiscovered.
            gatt.requestMtu(WANTED_MTU);
            gatt.discoverServices();
            reportState("connected");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The client GATT is closed through BluetoothPttRelay before Dart hears the link is
            // down.
            BluetoothPttRelay.closeClientGatt();
            reportState("disconnected");
        }
    }

    /**
     * Example: a granted MTU of 185 gives frameSize 182. A failed request leaves frameSize as it
     * was.
     */
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // 3 bytes of each ATT packet are its header.
        if (status == BluetoothGatt.GATT_SUCCESS) BluetoothPttRelay.frameSize = mtu - 3;
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(BluetoothPttRelay.SERVICE_UUID);
        // Without the resaka service nothing is stored, so clientWriteCharacteristic keeps its
        // earlier value.
        if (service == null) return;
        BluetoothPttRelay.clientWriteCharacteristic = service.getCharacteristic(BluetoothPttRelay.TX_CHAR_UUID);
        BluetoothGattCharacteristic rx = service.getCharacteristic(BluetoothPttRelay.RX_CHAR_UUID);
        // With TX found but no RX, frames can be written but none will be received.
        if (rx == null) return;
        // This only enables local delivery; the peer starts notifying once the CCCD below is
        // written.
        gatt.setCharacteristicNotification(rx, true);
        BluetoothGattDescriptor cccd = rx.getDescriptor(BluetoothPttRelay.CCCD_UUID);
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications from any other characteristic are ignored.
        if (BluetoothPttRelay.RX_CHAR_UUID.equals(characteristic.getUuid())) BluetoothPttRelay.onFrameReceived(value);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The older two-argument form has no value parameter, so it reads the characteristic's
        // value and reuses the handler above.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Runs for every completed write, whatever its status, so the next frame can be sent.
        BluetoothPttRelay.signalAck();
    }
}
