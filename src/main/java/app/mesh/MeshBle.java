package app.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.HashSet;

import kotlin.Triple;

import compat.ReceiverCompat;

public final class MeshBle {
    public static final ParcelUuid SOS_SERVICE_UUID =
            ParcelUuid.fromString("0000fa57-0000-1000-8000-00805f9b34fb");
    // Beacon layout: [1B version = 1][12B token][4B lat i32 BE][4B lng i32 BE]
    // => 21B, coordinates in millionths of a degree. INT_MIN = no location.
    private static final int NO_LOC = Integer.MIN_VALUE;
    // Tokens already reported, so each SOS is raised once.
    public static final HashSet<String> seenTokens = new HashSet<>();
    public static BluetoothLeScanner scanner;
    public static MeshScanCallback scanCallback;
    public static BluetoothLeAdvertiser advertiser;
    public static TokenAdvertiseCallback advertiseCallback;
    // The radar's scanner with its own callback, stopped separately from the SOS scan.
    public static BluetoothLeScanner radarScanner;
    public static RadarScanCallback radarCallback;
    /**
     * volatile so a write on one thread is seen by readers on other threads.
     */
    public static volatile BluetoothDevice connectedDevice;

    // Big-endian int into 4 bytes at `off`.
    public static void writeBigEndianInt(byte[] buf, int off, int v) {
        // The byte cast keeps the low 8 bits of each shift; readBigEndianInt reverses this.
        buf[off] = (byte) (v >>> 24);
        buf[off + 1] = (byte) (v >>> 16);
        buf[off + 2] = (byte) (v >>> 8);
        buf[off + 3] = (byte) v;
    }

    // BLUETOOTH_SCAN is needed on Android 12+; a pre-S phone never asks for
    // it, so its absence there is fine.
    public static boolean hasScanPermission(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ReceiverCompat.checkSelfPermission(ctx, android.Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static int readBigEndianInt(byte[] buf, int off) {
        // Each byte is masked with 0xFF so sign extension cannot leak into higher bits; bytes FF
        // FF FF FF read back as -1.
        return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16)
                | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
    }

    public static Triple<String, Double, Double> decodeSosBeacon(byte[] b) {
        // Shorter input or any version byte other than 1 gives null; bytes past index 20 are
        // ignored.
        if (b.length < 21 || b[0] != 1) return null;
        StringBuilder hex = new StringBuilder(24);
        // Bytes 1 to 12 become a 24-character lowercase hex token, two digits per byte.
        for (int i = 1; i < 13; i++) hex.append(String.format("%02x", b[i] & 0xFF));
        String token = hex.toString();
        int lat = readBigEndianInt(b, 13), lng = readBigEndianInt(b, 17);
        // Example: stored int -18900000 gives -18.9 degrees; only exactly Integer.MIN_VALUE maps
        // to null.
        Double latD = lat == NO_LOC ? null : lat / 1_000_000.0;
        Double lngD = lng == NO_LOC ? null : lng / 1_000_000.0;
        return new Triple<>(token, latD, lngD);
    }

    // The Bluetooth adapter from the system BluetoothManager, or null.
    public static BluetoothAdapter getBluetoothAdapter(Context ctx) {
        Object svc = ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothManager bm = svc instanceof BluetoothManager ? (BluetoothManager) svc : null;
        return bm != null ? bm.getAdapter() : null;
    }

    // BLUETOOTH_ADVERTISE is checked like BLUETOOTH_SCAN in hasScanPermission,
    // and a failing stop call is ignored.
    public static void stopAdvertising(Context ctx) {
        try {
            int advert = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ReceiverCompat.checkSelfPermission(ctx,
                    android.Manifest.permission.BLUETOOTH_ADVERTISE)
                    == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED
                    : PackageManager.PERMISSION_DENIED;
            if (advert == PackageManager.PERMISSION_GRANTED
                    && advertiseCallback != null && advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
        } catch (Exception ignored) {
        }
        // Cleared even when stopping was skipped or threw, so the fields never keep a stale
        // advertiser.
        advertiser = null;
        advertiseCallback = null;
    }

    // Stops the SOS scan and clears its state.
    public static void stopPrimaryScan(Context ctx) {
        try {
            if (hasScanPermission(ctx) && scanCallback != null && scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception ignored) {
        }
        // As in stopAdvertising, state is cleared whatever the stop call did.
        scanner = null;
        scanCallback = null;
    }

    public static void stopRadarScan(Context ctx) {
        try {
            if (hasScanPermission(ctx) && radarCallback != null && radarScanner != null) {
                radarScanner.stopScan(radarCallback);
            }
        } catch (Exception ignored) {
        }
        radarScanner = null;
        radarCallback = null;
    }
}
