/*
 * Server-side GATT callback. It keeps one connected peer in BluetoothPttRelay.connectedDevice and
 * reports "connected" or "disconnected" through LinkCallback.reportState. Values written to TX go
 * to onFrameReceived, and write requests are answered with GATT_SUCCESS through the static
 * gattServer. A changed MTU resizes frameSize, and each finished notification calls signalAck.
 */
package app.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

/**
 * The server side of a resaka link, handed to openGattServer by resakaServerStart. It keeps the
 * connected peer, passes frames written on TX on and frees the in-flight slot after each
 * notification.
 */
public final class PendingWriteQueue extends BluetoothGattServerCallback {

    /**
     * Answers through whatever server BluetoothPttRelay holds; if gattServer is already null, the
     * request gets no response.
     */
    private static void respond(BluetoothDevice device, int requestId, int offset, byte[] value) {
        BluetoothGattServer server = BluetoothPttRelay.gattServer;
        if (server != null) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Only one peer is kept: a second connection replaces the first, and any disconnect
            // clears the field, whichever device it comes from.
            BluetoothPttRelay.connectedDevice = device;
            LinkCallback.reportState("connected");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BluetoothPttRelay.connectedDevice = null;
            LinkCallback.reportState("disconnected");
        }
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        if (BluetoothPttRelay.TX_CHAR_UUID.equals(characteristic.getUuid())) BluetoothPttRelay.onFrameReceived(value);
        // The frame is passed on even for writes without response. Only when a response is asked
        // for is success sent back, with no value.
        if (responseNeeded) respond(device, requestId, offset, null);
    }

    /**
     * The written value is echoed back in the response and is not stored here.
     */
    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        // The CCCD write is the client subscribing to RX notifications.
        if (responseNeeded) respond(device, requestId, offset, value);
    }

    @Override
    public final void onMtuChanged(BluetoothDevice device, int mtu) {
        // Unlike the client side there is no status here. Example: mtu 185 gives frameSize 182.
        BluetoothPttRelay.frameSize = mtu - 3;
    }

    @Override
    public final void onNotificationSent(BluetoothDevice device, int status) {
        // Each notification the stack reports as sent frees the slot for the next frame.
        BluetoothPttRelay.signalAck();
    }
}
