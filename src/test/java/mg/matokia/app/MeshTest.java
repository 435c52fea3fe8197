/*
 * Tests the Bluetooth mesh features through Harness: SOS beacons advertised and scanned, the radar
 * that follows one token's signal strength, and resaka push-to-talk over a GATT link as both
 * server and client. Each test turns the shadow adapter on, sends the Dart method over the
 * channel, then plays the radio by calling the recorded scan and GATT callbacks directly, and
 * finally reads what the app sent back to Dart. MeshBle and BluetoothPttRelay keep their state in
 * static fields, which the tests read directly and which the stop and disconnect calls clear. Work
 * done on the app's own threads is collected by polling with awaitToDart.
 */
package mg.matokia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Triple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.mesh.BluetoothPttRelay;
import app.mesh.MeshBle;
import channel.MethodCall;

/** Mesh beacons, radar and resaka push-to-talk, with Robolectric's Bluetooth as the radio. */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {
    /**
     * Twelve bytes written as 24 hex digits, the token size a beacon carries.
     */
    private static final String TOKEN = "0a1b2c3d4e5f60718293a4b5";

    private static BluetoothAdapter adapter(Harness host) {
        return host.app.getSystemService(BluetoothManager.class).getAdapter();
    }

    private static Harness radioOn() {
        Harness host = new Harness();
        shadowOf(adapter(host)).setEnabled(true);
        shadowOf(adapter(host)).setIsMultipleAdvertisementSupported(true);
        return host;
    }

    /** A beacon as advertised: 16-bit service data 0xfa57, then the payload. */
    private static ScanResult heard(String address, byte[] beacon, int rssi) {
        // One advertising data structure: a length byte counting the type byte, the two UUID bytes
        // and the payload, then the service-data type, then the UUID low byte first. A 21-byte
        // beacon gives a 25-byte record whose length byte is 24.
        byte[] record = new byte[beacon.length + 4];
        record[0] = (byte) (beacon.length + 3);
        record[1] = 0x16;
        record[2] = 0x57;
        record[3] = (byte) 0xfa;
        System.arraycopy(beacon, 0, record, 4, beacon.length);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L);
    }

    private static byte[] beacon(String token, int lat, int lng) {
        // Version byte 1, the 12 token bytes, then latitude and longitude in millionths of a
        // degree at offsets 13 and 17.
        byte[] payload = new byte[21];
        payload[0] = 1;
        for (int i = 0; i < 12; i++) payload[1 + i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
        MeshBle.writeBigEndianInt(payload, 13, lat);
        MeshBle.writeBigEndianInt(payload, 17, lng);
        return payload;
    }

    private static ScanCallback onlyScan(Harness host) {
        // Takes the first registered scan callback, so callers expect exactly one scan to be
        // running.
        return shadowOf(adapter(host).getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private static List<MethodCall> awaitToDart(Harness host, int count) throws InterruptedException {
        List<MethodCall> calls = new ArrayList<>();
        // Polls every 20 ms for up to 500 rounds, about ten seconds, to catch calls made on other
        // threads; it returns fewer than count if they never come.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(20);
            calls.addAll(host.toDart());
        }
        return calls;
    }

    @Test
    public void meshSupportedFollowsTheRadio() {
        Harness host = radioOn();
        assertEquals(true, host.call("meshSupported", (Object) null).value);
        shadowOf(adapter(host)).setEnabled(false);
        // Support follows the adapter's enabled state at the moment of the call.
        assertEquals(false, host.call("meshSupported", (Object) null).value);
    }

    @Test
    public void advertisesTheBeacon() throws Exception {
        Harness host = radioOn();
        assertEquals(true, host.call("meshAdvertiseStart", "{\"token\":\"" + TOKEN + "\",\"lat\":-18.91,\"lng\":47.52}").value);
        byte[] data = shadowOf(adapter(host).getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceData().get(MeshBle.SOS_SERVICE_UUID);
        // Degrees are scaled by a million: -18.91 becomes -18910000.
        assertArrayEquals(beacon(TOKEN, -18910000, 47520000), data);
        // A token of only ten hex digits is refused, and no advertiser is kept.
        assertEquals(false, host.call("meshAdvertiseStart", "{\"token\":\"0a1b2c3d4e\"}").value);
        assertNull(MeshBle.advertiser);
        // The call still succeeds without lat and lng.
        assertEquals(true, host.call("meshAdvertiseStart", "{\"token\":\"" + TOKEN + "\"}").value);
        host.call("meshAdvertiseStop", (Object) null);
        assertNull(MeshBle.advertiseCallback);
    }

    @Test
    public void scanRaisesEachBeaconOnce() throws Exception {
        Harness host = radioOn();
        assertEquals(true, host.call("meshScanStart", (Object) null).value);
        ScanCallback scan = onlyScan(host);
        scan.onScanResult(1, heard("AA:BB:CC:DD:EE:01", beacon(TOKEN, -18910000, 47520000), -70));
        List<MethodCall> sent = host.toDart();
        // The first hearing of a token raises onMeshSos, with the position converted back to
        // degrees.
        assertEquals("onMeshSos", sent.get(0).method);
        Map sos = (Map) sent.get(0).arguments;
        assertEquals(TOKEN, sos.get("token"));
        assertEquals(-18.91, sos.get("lat"));
        assertEquals(47.52, sos.get("lng"));
        scan.onScanResult(1, heard("AA:BB:CC:DD:EE:01", beacon(TOKEN, -18910000, 47520000), -70));
        // Hearing the same token again raises nothing.
        assertTrue(host.toDart().isEmpty());
        String other = "ffeeddccbbaa998877665544";
        scan.onScanResult(1, heard("AA:BB:CC:DD:EE:02", beacon(other, Integer.MIN_VALUE, Integer.MIN_VALUE), -70));
        sos = (Map) host.toDart().get(0).arguments;
        assertEquals(other, sos.get("token"));
        // Integer.MIN_VALUE marks a missing position: the lat and lng keys are present with null
        // values.
        assertTrue(sos.containsKey("lat") && sos.get("lat") == null && sos.get("lng") == null);
        // Heard while the UI is detached, a beacon is raised once the channel is back.
        channel.ActionChannel attached = host.activity.actionChannel;
        String unseen = "112233445566778899aabbcc";
        host.activity.actionChannel = null;
        // While the channel is null the beacon cannot be raised, and it is not marked as seen, so
        // the next hearing raises it.
        scan.onScanResult(1, heard("AA:BB:CC:DD:EE:03", beacon(unseen, 0, 0), -70));
        shadowOf(Looper.getMainLooper()).idle();
        host.activity.actionChannel = attached;
        scan.onScanResult(1, heard("AA:BB:CC:DD:EE:03", beacon(unseen, 0, 0), -70));
        assertEquals(unseen, ((Map) host.toDart().get(0).arguments).get("token"));
        host.call("meshScanStop", (Object) null);
        // Stopping unregisters the scan callback from the scanner.
        assertTrue(shadowOf(adapter(host).getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void beaconDecodeBounds() {
        // A 20-byte payload is one byte short of a beacon's 21 and is refused, as is any version
        // other than 1.
        assertNull(MeshBle.decodeSosBeacon(new byte[20]));
        byte[] wrongVersion = beacon(TOKEN, 0, 0);
        wrongVersion[0] = 2;
        assertNull(MeshBle.decodeSosBeacon(wrongVersion));
        Triple<String, Double, Double> decoded = MeshBle.decodeSosBeacon(beacon(TOKEN, -1, Integer.MIN_VALUE));
        assertEquals(TOKEN, decoded.getFirst());
        // -1 millionth decodes to -0.000001 degrees, while Integer.MIN_VALUE decodes to null.
        assertEquals(-0.000001, decoded.getSecond(), 0);
        assertNull(decoded.getThird());
    }

    private static BluetoothDevice radarFinds(Harness host) throws Exception {
        assertEquals(true, host.call("radarStart", "{\"token\":\"" + TOKEN + "\"}").value);
        ScanCallback radar = onlyScan(host);
        radar.onScanResult(1, heard("AA:BB:CC:DD:EE:03", beacon("ffeeddccbbaa998877665544", 0, 0), -40));
        // The radar ignores a beacon carrying another token.
        assertTrue(host.toDart().isEmpty());
        ScanResult found = heard("AA:BB:CC:DD:EE:04", beacon(TOKEN, 0, 0), -60);
        radar.onScanResult(1, found);
        List<MethodCall> sent = host.toDart();
        assertEquals("onRadarRssi", sent.get(0).method);
        // The matching token reports its RSSI, -60, and its device becomes the one to connect to.
        assertEquals(-60, sent.get(0).arguments);
        assertEquals(found.getDevice(), MeshBle.connectedDevice);
        host.call("radarStop", (Object) null);
        assertNull(MeshBle.radarCallback);
        // The device is returned for the client test, which connects to it after the radar has
        // stopped.
        return found.getDevice();
    }

    @Test
    public void radarReportsTheTokensRssi() throws Exception {
        radarFinds(radioOn());
    }

    private static byte[] audioFrame(int seq) {
        // A 20-byte frame: type 1, the sequence number, then a fixed byte pattern.
        byte[] frame = new byte[20];
        frame[0] = 1;
        frame[1] = (byte) seq;
        for (int i = 2; i < 20; i++) frame[i] = (byte) (i * 7);
        return frame;
    }

    @Test
    public void serverPlaysWhatThePeerSays() throws Exception {
        Harness host = radioOn();
        assertEquals(true, host.call("resakaServerStart", (Object) null).value);
        BluetoothGattService service = BluetoothPttRelay.gattServer.getService(BluetoothPttRelay.SERVICE_UUID);
        BluetoothGattCharacteristic rx = service.getCharacteristic(BluetoothPttRelay.RX_CHAR_UUID);
        // The RX characteristic only notifies, and it carries the CCCD descriptor that lets a
        // client subscribe.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY, rx.getProperties());
        assertNotNull(rx.getDescriptor(BluetoothPttRelay.CCCD_UUID));
        BluetoothGattCharacteristic tx = service.getCharacteristic(BluetoothPttRelay.TX_CHAR_UUID);
        BluetoothDevice peer = adapter(host).getRemoteDevice("AA:BB:CC:DD:EE:05");
        BluetoothPttRelay.pendingWrites.onConnectionStateChange(peer, 0, BluetoothProfile.STATE_CONNECTED);
        assertEquals(peer, BluetoothPttRelay.connectedDevice);
        BluetoothPttRelay.pendingWrites.onMtuChanged(peer, 100);
        // An MTU of 100 leaves 97 bytes per frame once the 3-byte ATT header is taken off.
        assertEquals(97, BluetoothPttRelay.frameSize);
        for (int seq = 0; seq < 3; seq++) {
            // Each audio write asks for a response, so the server sends three.
            BluetoothPttRelay.pendingWrites.onCharacteristicWriteRequest(peer, seq, tx, false, true, 0, audioFrame(seq));
        }
        assertEquals(3, shadowOf(BluetoothPttRelay.gattServer).getResponses().size());
        // A frame starting with 2 closes the spurt and asks for no response.
        BluetoothPttRelay.pendingWrites.onCharacteristicWriteRequest(peer, 3, tx, false, false, 0, new byte[]{2, 3});
        // The app then reports connected, playback starting and playback ending, in that order.
        List<MethodCall> sent = awaitToDart(host, 3);
        assertEquals("onResakaState", sent.get(0).method);
        assertEquals("connected", sent.get(0).arguments);
        assertEquals("onResakaPlaying", sent.get(1).method);
        assertEquals(true, sent.get(1).arguments);
        assertEquals(false, sent.get(2).arguments);
        host.call("resakaServerStop", (Object) null);
        // Stopping clears both the server and the connected peer.
        assertNull(BluetoothPttRelay.gattServer);
        assertNull(BluetoothPttRelay.connectedDevice);
    }

    @Test
    public void silentLinkFlushesAfterTimeout() throws Exception {
        Harness host = radioOn();
        host.call("resakaServerStart", (Object) null);
        BluetoothPttRelay.onFrameReceived(audioFrame(0));
        // One frame followed by 600 ms of silence raises nothing yet; by 700 ms playback has
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(host.toDart().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(true, awaitToDart(host, 1).get(0).arguments);
        // Also collects the next call before the server stops.
        awaitToDart(host, 1);
        host.call("resakaServerStop", (Object) null);
    }

    @Test
    public void ackWaitIsBounded() throws Exception {
        // A signal given beforehand lets the next wait return at once.
        BluetoothPttRelay.signalAck();
        long start = System.currentTimeMillis();
        BluetoothPttRelay.waitForAck();
        assertTrue(System.currentTimeMillis() - start < 200);
        // With no signal pending, the wait returns only when its bound runs out, so the time since
        // start reaches at least 400 ms.
        BluetoothPttRelay.waitForAck();
        assertTrue(System.currentTimeMillis() - start >= 400);
        // A signal sent from another thread after 50 ms releases the wait well before that bound.
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            BluetoothPttRelay.signalAck();
        }).start();
        long released = System.currentTimeMillis();
        BluetoothPttRelay.waitForAck();
        assertTrue(System.currentTimeMillis() - released < 300);
        BluetoothPttRelay.signalAck();
    }

    @Test
    public void clientConnectsAndTalks() throws Exception {
        Harness host = radioOn();
        BluetoothDevice device = radarFinds(host);
        // The radar left behind a device to connect to, so connect opens a client GATT to it.
        assertEquals(true, host.call("resakaConnect", (Object) null).value);
        assertNotNull(BluetoothPttRelay.clientGatt);
        // Builds the peer's service with the UUIDs the relay looks for: RX with its CCCD
        // descriptor, and TX.
        BluetoothGattService service = new BluetoothGattService(BluetoothPttRelay.SERVICE_UUID, 0);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothPttRelay.RX_CHAR_UUID, 16, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(BluetoothPttRelay.CCCD_UUID, 17));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothPttRelay.TX_CHAR_UUID, 12, 16));
        shadowOf(BluetoothPttRelay.clientGatt).addDiscoverableService(service);
        // Drives the link through connection, service discovery and an MTU of 185; only after that
        // does the app report connected.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        BluetoothPttRelay.linkCallback.onServicesDiscovered(BluetoothPttRelay.clientGatt, 0);
        BluetoothPttRelay.linkCallback.onMtuChanged(BluetoothPttRelay.clientGatt, 185, 0);
        assertEquals("connected", awaitToDart(host, 1).get(0).arguments);
        assertNotNull(BluetoothPttRelay.clientWriteCharacteristic);
        // The client subscribed by writing the enable-notification value into the RX descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(BluetoothPttRelay.CCCD_UUID).getValue());
        // The microphone hears 1600 samples of sound, then nothing.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int given;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Hands out 1600 samples of value 1000 in total, then 0 on every later read.
                int n = Math.min(size, 1600 - given);
                for (int i = 0; i < n; i++) buffer[offset + i] = 1000;
                given += n;
                return n;
            }
        });
        host.call("resakaTalkStart", (Object) null);
        Thread.sleep(100);
        host.call("resakaTalkStop", (Object) null);
        // Waits up to about ten seconds for the talk thread to finish sending.
        for (int i = 0; i < 500 && BluetoothPttRelay.active; i++) Thread.sleep(20);
        assertFalse(BluetoothPttRelay.active);
        // Eight full frames hold 1440 samples, and the 160 left over fill a ninth, so the last
        // write is the end frame.
        byte[] last = shadowOf(BluetoothPttRelay.clientGatt).getLatestWrittenBytes();
        // 1600 one-byte samples in frames of 180: the end frame carries the count, 9.
        assertArrayEquals(new byte[]{2, 9}, last);
        host.call("resakaDisconnect", (Object) null);
        // Disconnecting closes and clears the client GATT.
        assertNull(BluetoothPttRelay.clientGatt);
    }

    @Test
    public void failedRecorderLeavesTheNextTalkFree() throws Exception {
        // The radio is left off; only the recorder's failure is under test here.
        Harness host = new Harness();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                throw new IllegalStateException("microphone lost");
            }
        });
        host.call("resakaTalkStart", (Object) null);
        for (int i = 0; i < 250 && BluetoothPttRelay.active; i++) Thread.sleep(20);
        // A recorder that throws on its first read still lets active fall back to false within
        // about five seconds.
        assertFalse(BluetoothPttRelay.active);
    }
}
