/*
 * Records speech from the microphone and sends it to one Bluetooth LE peer in small numbered
 * frames. It also rebuilds speech received from that peer and hands it to a playback thread. All
 * state is kept in static fields. The GATT server fields or the GATT client fields choose the
 * sending path. ackLock and awaitingAck let at most one outgoing frame be in flight at a time.
 * Arriving audio frames build up in recordedBuffer until an end frame or a 700 ms gap flushes it.
 * recordAndTransmit blocks for up to ten seconds of capture plus the send time, so it must run off
 * the main thread.
 */
package app.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tasks.TaskRunnable;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Ref;

public final class BluetoothPttRelay {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fa58-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID = UUID.fromString("0000fa59-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("0000fa5a-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * One encoded byte is produced per sample, so at 8000 Hz one second of speech is 8000 bytes.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final long MAX_RECORD_MS = 10_000L;

    /** Frame types: audio payload and end of transmission. */
    private static final int FRAME_AUDIO = 0x01;
    private static final int FRAME_END = 0x02;

    /**
     * These three server-side fields must all be non-null for sendFrame to send by notification.
     * Otherwise it falls back to the client fields.
     */
    public static BluetoothGattServer gattServer;
    public static BluetoothDevice connectedDevice;
    public static BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * This is the full frame length, including the two header bytes. At the default of 20, each
     * audio frame carries 18 payload bytes.
     */
    public static volatile int frameSize = 20;

    public static BluetoothGatt clientGatt;
    public static BluetoothGattCharacteristic clientWriteCharacteristic;

    /**
     * recordAndTransmit keeps reading the microphone while this is true. It clears the flag itself
     * when capture ends, whether capture stopped normally or failed.
     */
    public static volatile boolean recording;
    public static volatile boolean active;
    public static MainActivityCallback stateListener;
    public static MainActivityCallback playingListener;

    // set while a frame is in flight; the next send waits up to 400 ms for it to be cleared
    public static volatile boolean awaitingAck;
    public static final Object ackLock = new Object();

    /**
     * This buffer is guarded by its own monitor, because onFrameReceived appends to it and
     * flushRecording drains it.
     */
    public static final ByteArrayOutputStream recordedBuffer = new ByteArrayOutputStream();

    public static final PendingWriteQueue pendingWrites = new PendingWriteQueue();
    public static final LinkCallback linkCallback = new LinkCallback();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final TaskRunnable frameTimeoutTask = new TaskRunnable(0, null);

    /**
     * Disconnects and closes the client link, ignoring any failure, then clears the client fields.
     * From then on, sendFrame returns false unless the server path is set. frameSize goes back to
     * the default of 20.
     */
    public static void closeClientGatt() {
        try {
            if (clientGatt != null) clientGatt.disconnect();
            if (clientGatt != null) clientGatt.close();
        } catch (Exception ignored) {}
        clientGatt = null;
        clientWriteCharacteristic = null;
        frameSize = 20;
    }

    // Collects audio frames until an end frame arrives or 700 ms pass without a new one,
    // then hands the whole buffer on at once.
    public static final void onFrameReceived(byte[] f) {
        // A zero-length frame has no type byte, so it is dropped. A frame's first byte is its type
        // and its second byte is its sequence number.
        if (f.length == 0) return;
        switch (f[0]) {
            case FRAME_AUDIO:
                // An audio frame of two bytes or fewer adds nothing to the buffer but still
                // restarts the 700 ms timer.
                if (f.length > 2) {
                    synchronized (recordedBuffer) {
                        recordedBuffer.write(f, 2, f.length - 2);
                    }
                }
                // The pending timeout is removed before it is posted again, so only the latest
                // frame's deadline counts.
                mainHandler.removeCallbacks(frameTimeoutTask);
                mainHandler.postDelayed(frameTimeoutTask, 700);
                break;
            case FRAME_END:
                mainHandler.removeCallbacks(frameTimeoutTask);
                flushRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the buffered bytes and resets the buffer in one locked step. Frames that arrive during
     * playback then start a new buffer instead of being lost or played twice.
     */
    public static void flushRecording() {
        Ref.ObjectRef holder = new Ref.ObjectRef();
        synchronized (recordedBuffer) {
            byte[] pcm = recordedBuffer.toByteArray();
            holder.element = pcm;
            recordedBuffer.reset();
        }
        // An empty buffer, such as an end frame arriving with no audio before it, starts no
        // playback thread.
        if (((byte[]) holder.element).length == 0) return;
        // Starts a non-daemon thread right away; a priority of -1 leaves the default priority in
        // place.
        ThreadsKt.thread(true, false, null, "resaka-play", -1, new TaskRunnable(3, holder));
    }

    public static void recordAndTransmit() {
        int sampleRate = SAMPLE_RATE;
        int channel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The buffer is at least 8000 * 2 / 5 = 3200 bytes, which is 200 ms of 16-bit mono audio.
        int bufSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channel, encoding), sampleRate * 2 / 5);
        AudioRecord recorder;
        try {
            // If the recorder cannot be built, recording is cleared so that callers do not see a
            // capture still in progress.
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channel, encoding, bufSize);
        } catch (Exception e) {
            Log.e("MatokiaResaka", "mic open failed: " + e.getMessage());
            recording = false;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            recorder.startRecording();
            // The read buffer holds 1600 samples, one 200 ms chunk, so the loop checks the stop
            // flag and the ten-second limit about five times a second.
            short[] buf = new short[sampleRate / 5];
            long start = System.currentTimeMillis();
            while (recording && (System.currentTimeMillis() - start) < MAX_RECORD_MS) {
                int r = recorder.read(buf, 0, buf.length);
                if (r > 0) {
                    // Each 16-bit sample is compressed to one byte with the standard G.711 mu-law
                    // rule. For example, silence (s = 0) gets the bias to become 132, ends the
                    // exponent search at 0, has mantissa (132 >> 3) & 0x0F = 0, and is stored as
                    // ~0, which is 0xFF.
                    byte[] ulaw = new byte[r];
                    for (int i = 0; i < r; i++) {
                        int s = buf[i];
                        // The arithmetic shift keeps a negative sample's sign, so bit 7 is set
                        // only for negative input. Clipping to 32635 makes sure that adding the
                        // 0x84 bias cannot carry past bit 14.
                        int sign = (s >> 8) & 0x80;
                        if (sign != 0) s = -s;
                        if (s > 32635) s = 32635;
                        s += 0x84;
                        int exponent = 7;
                        int exponentMask = 0x4000;
                        // The exponent is the position of the highest set bit from 14 down to 7.
                        // The loop stops at 0, so any value below 0x100 uses exponent 0.
                        while (exponent > 0 && (s & exponentMask) == 0) {
                            exponent--;
                            exponentMask >>= 1;
                        }
                        int mantissa = (s >> (exponent + 3)) & 0x0F;
                        ulaw[i] = (byte) ~(sign | (exponent << 4) | mantissa);
                    }
                    out.write(ulaw, 0, ulaw.length);
                }
            }
        } finally {
            try {
                recorder.stop();
            } catch (Exception ignored) {}
            recorder.release();
            recording = false;
        }
        byte[] pcm = out.toByteArray();
        if (pcm.length == 0) return;

        Log.i("MatokiaResaka", "PTT sending " + pcm.length + " bytes (~" + (pcm.length / (double) SAMPLE_RATE) + "s)");

        int seq = 0;
        int offset = 0;
        // The flag is cleared before the first frame so that a flag left over from an earlier send
        // does not delay the first frame by 400 ms.
        synchronized (ackLock) {
            awaitingAck = false;
        }
        while (offset < pcm.length) {
            // Each frame carries frameSize - 2 payload bytes, so offset only moves forward while
            // frameSize is above 2. With the default of 20, 8000 bytes become 445 frames: 444 full
            // frames and one of 8 bytes.
            int chunk = Math.min(frameSize - 2, pcm.length - offset);
            int idx = seq++;
            byte[] frame = new byte[2 + chunk];
            frame[0] = FRAME_AUDIO;
            // Only the low eight bits of the sequence go in the header, so numbering wraps after
            // 256 frames.
            frame[1] = (byte) (idx & 0xFF);
            System.arraycopy(pcm, offset, frame, 2, chunk);
            offset += chunk;
            // Sending stops without an end frame when neither the server path nor the client path
            // is set.
            if (!sendFrame(frame)) {
                Log.e("MatokiaResaka", "PTT aborted: no peer/link at frame " + seq);
                return;
            }
        }
        // seq now equals the number of audio frames sent. Its low byte goes into the end frame.
        sendFrame(new byte[]{FRAME_END, (byte) (seq & 0xFF)});
        Log.i("MatokiaResaka", "PTT sent in " + seq + " frames");
    }

    /**
     * Returns false only when no path is set. A failed or throwing send still returns true, and
     * only releases the in-flight flag so the next frame does not wait.
     */
    public static boolean sendFrame(byte[] frame) {
        // The fields are read once into locals so that the null checks and the send use the same
        // objects.
        BluetoothDevice dev = connectedDevice;
        BluetoothGattCharacteristic notify = notifyCharacteristic;
        BluetoothGattServer srv = gattServer;
        if (srv != null && dev != null && notify != null) {
            waitForAck();
            notify.setValue(frame);
            try {
                // A successful notification leaves awaitingAck set. The next frame then waits
                // until signalAck is called or 400 ms pass.
                if (!srv.notifyCharacteristicChanged(dev, notify, false)) {
                    signalAck();
                }
                return true;
            } catch (Exception e) {
                Log.e("MatokiaResaka", "notify failed: " + e.getMessage());
                signalAck();
                return true;
            }
        }
        BluetoothGatt client = clientGatt;
        BluetoothGattCharacteristic write = clientWriteCharacteristic;
        if (client == null || write == null) {
            return false;
        }
        waitForAck();
        // Writes without a response are used for each frame, and the ack flag sets the pace
        // between writes.
        write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        write.setValue(frame);
        try {
            if (!client.writeCharacteristic(write)) {
                signalAck();
            }
            return true;
        } catch (Exception e) {
            Log.e("MatokiaResaka", "write failed: " + e.getMessage());
            signalAck();
            return true;
        }
    }

    /** Waits up to 400 ms for the previous frame to be released, then marks a new one in flight. */
    public static void waitForAck() {
        synchronized (ackLock) {
            long deadline = System.currentTimeMillis() + 400;
            // The loop re-checks both the flag and the deadline after each wake-up, so a spurious
            // or early wake-up cannot cut the wait short. Even after a timeout, the new frame is
            // still marked as in flight.
            while (awaitingAck && System.currentTimeMillis() < deadline) {
                try {
                    ackLock.wait(400);
                } catch (InterruptedException ignored) {}
            }
            awaitingAck = true;
        }
    }

    /**
     * Clears the in-flight flag and wakes every thread blocked in waitForAck.
     */
    public static void signalAck() {
        synchronized (ackLock) {
            awaitingAck = false;
            ackLock.notifyAll();
        }
    }
}
