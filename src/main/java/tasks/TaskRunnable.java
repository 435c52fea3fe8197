package tasks;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import app.mesh.BluetoothPttRelay;
import app.mesh.HelpPhraseListener;
import app.mesh.MainActivityCallback;
import app.mesh.SosStateHolder;
import app.mesh.WakeWordNotifier;
import mg.matokia.app.MainActivity;

/**
 * One task class for the app's small jobs; mode picks the job and the target's type:
 * 0 flushes the received talk (no target), 2 finishes a broadcast's PendingResult, 3 plays the
 * mu-law bytes in a Ref.ObjectRef, 4 raises the SOS from a voice-guard Service, 5 records and sends
 * a talk (no target), 7 sends onWakeWord "voice" from a MainActivity, 8 restarts a
 * HelpPhraseListener.
 */
public final class TaskRunnable implements Runnable, Function0 {
    private static final int SAMPLE_RATE = 8000;
    public final int mode;
    public final Object target;

    public TaskRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BluetoothPttRelay.flushRecording();
                return;
            case 2:
                ((BroadcastReceiver.PendingResult) target).finish();
                return;
            case 3:
                play((byte[]) ((Ref.ObjectRef) target).element);
                return;
            case 4:
                SosStateHolder.INSTANCE.triggerSos(((Service) target).getApplicationContext(), "voice");
                return;
            case 5:
                try {
                    BluetoothPttRelay.recordAndTransmit();
                } finally {
                    // Cleared only now, even when the recorder fails, so a next talk can start.
                    BluetoothPttRelay.active = false;
                }
                return;
            case 7:
                new WakeWordNotifier((MainActivity) target, "voice", 0).run();
                return;
            default:
                ((HelpPhraseListener) target).startListening();
        }
    }

    /** The inverse of the mu-law encoder in BluetoothPttRelay.recordAndTransmit. */
    public static short decodeMuLaw(byte encoded) {
        int u = ~encoded & 0xFF;
        int exponent = (u >> 4) & 0x07;
        int sample = ((((u & 0x0F) << 3) + 0x84) << exponent) - 0x84;
        return (short) ((u & 0x80) != 0 ? -sample : sample);
    }

    private static void play(byte[] ulaw) {
        short[] pcm = new short[ulaw.length];
        for (int i = 0; i < ulaw.length; i++) pcm[i] = decodeMuLaw(ulaw[i]);
        MainActivityCallback peer = BluetoothPttRelay.playingListener;
        if (peer != null) peer.invoke(Boolean.TRUE);
        AudioTrack track = null;
        try {
            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minBuffer, 3200))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();
            track.write(pcm, 0, pcm.length);
            // write returns once the samples are queued; waiting their length lets them sound.
            Thread.sleep(pcm.length * 1000L / SAMPLE_RATE);
            track.stop();
        } catch (Exception e) {
            Log.e("MatokiaResaka", "playback failed: " + e.getMessage());
        } finally {
            if (track != null) track.release();
            MainActivityCallback after = BluetoothPttRelay.playingListener;
            if (after != null) after.invoke(Boolean.FALSE);
        }
    }
}
