/*
 * Runnable with two modes. Mode 0 records one spoken sample from the microphone, saves it as a
 * voice template file for a slot, and reports through a Result whether the file was saved. Any
 * other mode hands an index and argument to a BindingOwner's delegate. The recording reads 160
 * samples at a time and keeps a 400-sample sliding window whose energy marks where speech starts
 * and ends. The kept audio then becomes mel feature frames through VoiceTemplates, which are
 * normalized and written big-endian. Mode 0 blocks for the whole recording and sleeps between
 * failed reads, and its answer is posted back with runOnUiThread.
 */
package app.mesh;

import android.content.Context;
import android.media.AudioRecord;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.io.CloseableKt;

import binding.ArgumentBinder;
import binding.BindingOwner;
import plugin.Result;
import mg.matokia.app.MainActivity;

public final class VoiceSampler implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object argument;

    public VoiceSampler(Object target, int index, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                try {
                    recordTemplate((MainActivity) this.target, this.index, (Result) this.argument);
                } catch (IOException e) {
                    // run cannot declare IOException, so sneakyThrow rethrows it unchanged; it
                    // never returns, and the throw keyword only marks this path as ending.
                    throw sneakyThrow(e);
                }
                return;
            default:
                ((ArgumentBinder) ((BindingOwner) this.target).delegate).bind(this.index, this.argument);
                return;
        }
    }

    // Records one spoken sample, keeps its voiced frames and stores them as a
    // template for `slot`; the result callback gets whether it was saved.
    private static void recordTemplate(MainActivity activity, int slot, Result result)
            throws IOException {
        Context applicationContext = activity.getApplicationContext();
        // A null recorder skips recording, so samples stays null and the Result gets false.
        AudioRecord record = VoiceTemplates.openRecorder(applicationContext);
        float[] samples = null;
        if (record != null) {
            // The first two reads only fill the window and do not count as frames, so at most 252
            // reads of 160 samples are kept, which is 40320 values. The list grows past its
            // initial 32000 when needed.
            ArrayList<Float> recorded = new ArrayList<>(32000);
            boolean finished = false;
            try {
                record.startRecording();
                short[] buffer = new short[160];
                float[] window = new float[400];
                int filled = 0;
                int frames = 0;
                int failedReads = 0;
                boolean speaking = false;
                int voicedFrames = 0;
                int silentFrames = 0;
                while (frames < 250) {
                    int read = record.read(buffer, 0, 160);
                    // A read of zero or less counts as a failure. After more than 40 failures in a
                    // row, about two seconds of 50 ms sleeps, the loop stops. That break still
                    // marks the recording as finished, so the audio gathered so far is kept.
                    if (read <= 0) {
                        failedReads++;
                        if (failedReads > 40) {
                            break;
                        }
                        Thread.sleep(50L);
                        continue;
                    }
                    for (int k = 0; k < read; k++) {
                        // Dividing by 32768 scales each 16-bit sample into the range -1 to just
                        // under 1.
                        recorded.add(buffer[k] / 32768.0F);
                    }
                    // Slide the 400-sample window forward by 160 samples.
                    System.arraycopy(window, 160, window, 0, 240);
                    for (int k = 0; k < 160; k++) {
                        // After a short read, the slots past read are zeroed so that old buffer
                        // contents from an earlier read never enter the window.
                        window[k + 240] = k < read ? buffer[k] / 32768.0F : 0.0F;
                    }
                    // filled goes 160, 320, 400 and then stays at 400, so energy is measured only
                    // once the window holds real samples.
                    filled = Math.min(400, filled + 160);
                    failedReads = 0;
                    if (filled < 400) {
                        continue;
                    }
                    double energy = VoiceTemplates.rms(window);
                    if (!speaking) {
                        // The thresholds are hysteretic. Speech starts only above 0.01 RMS. Once
                        // speaking, any window at 0.006 or above counts as voiced and resets the
                        // silence run.
                        if (energy > 0.01) {
                            speaking = true;
                            voicedFrames = 1;
                        }
                    } else {
                        if (energy < 0.006) {
                            silentFrames++;
                        } else {
                            voicedFrames++;
                            silentFrames = 0;
                        }
                        // Enough speech followed by a pause ends the sample.
                        if (silentFrames >= 18 && voicedFrames >= 12) {
                            break;
                        }
                    }
                    frames++;
                }
                finished = true;
            } catch (Exception e) {
                // A failed recording yields no sample.
            } finally {
                try {
                    // stop can throw when recording never started; catching it lets release still
                    // run.
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
            // At least 400 samples are needed to fill one analysis frame.
            if (finished && recorded.size() >= 400) {
                samples = new float[recorded.size()];
                for (int k = 0; k < samples.length; k++) {
                    samples[k] = recorded.get(k);
                }
            }
        }
        boolean saved = false;
        if (samples != null) {
            ArrayList<float[]> features = new ArrayList<>();
            float[] frame = new float[400];
            // Frames of 400 samples step by 160. For example, 1000 samples give offsets 0, 160,
            // 320 and 480, because 640 + 400 exceeds 1000. Samples past the last full frame are
            // dropped.
            for (int offset = 0; offset + 400 <= samples.length; offset += 160) {
                System.arraycopy(samples, offset, frame, 0, 400);
                // Frames quieter than 0.003 RMS, below both speech thresholds, are left out of the
                // template.
                if (VoiceTemplates.rms(frame) > 0.003) {
                    features.add(VoiceTemplates.melFeatures(frame));
                }
            }
            // With fewer than 12 loud frames no template is built, and the Result gets false.
            float[][] template = features.size() < 12 ? null
                    : VoiceTemplates.normalize(features.toArray(new float[0][]));
            if (template != null) {
                File file = VoiceTemplates.templateFile(applicationContext, slot);
                try {
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);
                    try {
                        // Frame count, then every value as big-endian float bits.
                        int length = template.length;
                        // write(int) keeps only the low 8 bits, so these four calls emit the
                        // highest byte first; 300 rows become 00 00 01 2C.
                        out.write(length >>> 24);
                        out.write(length >>> 16);
                        out.write(length >>> 8);
                        out.write(length);
                        for (float[] row : template) {
                            for (float value : row) {
                                int bits = Float.floatToIntBits(value);
                                out.write(bits >>> 24);
                                out.write(bits >>> 16);
                                out.write(bits >>> 8);
                                out.write(bits);
                            }
                        }
                    } catch (Throwable e) {
                        // The stream is closed before the error is rethrown.
                        CloseableKt.closeFinally(out, e);
                        throw e;
                    }
                    // close flushes the last buffered bytes, so a flush failure also reaches the
                    // IOException handler and saved stays false.
                    out.close();
                    saved = true;
                } catch (IOException e) {
                    // A file that can't be opened or written saves nothing; a partly written one
                    // would count as enrolled, so it is removed.
                    file.delete();
                }
            }
        }
        // Every path that reaches this line answers the Result on the UI thread, and saved is true
        // only after the file was fully written and closed.
        activity.runOnUiThread(new BooleanNotifier(result, saved, 0));
    }

    // Rethrows a checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast does nothing at run time because of erasure, so the original
        // throwable is thrown as it is and the method never returns normally.
        throw (T) thrown;
    }
}
