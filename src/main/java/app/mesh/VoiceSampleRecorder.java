package app.mesh;

import android.content.Context;
import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/**
 * Runs until VoiceTemplates.running is false. It cuts speech segments out of microphone audio by
 * energy, compares each segment with the stored templates by DTW, and calls onMatch when the
 * median distance is below maxDistance.
 */
public final class VoiceSampleRecorder implements Runnable {
    public final Context context;
    public final ArrayList samples;
    public final double threshold;

    public VoiceSampleRecorder(Context context, ArrayList samples, double threshold) {
        super();
        this.context = context;
        this.samples = samples;
        this.threshold = threshold;
    }

    @Override
    public final void run() {
        Context context = this.context;
        ArrayList samples = this.samples;
        double threshold = this.threshold;
        AudioRecord record = VoiceTemplates.openRecorder(context);
        if (record == null) {
                VoiceTemplates.running = false;
                return;
        }
        double spread;
        // With fewer than 2 templates there are no pairs to measure, so a fixed spread of 5 is
        // used.
        if (samples.size() < 2) {
                spread = 5.0;
        } else {
                // median distance between the stored templates
                ArrayList distances = new ArrayList<>();
                int count = samples.size();
                for (int i = 0; i < count; i++) {
                        int other = samples.size();
                        for (int j = i + 1; j < other; j++) {
                                distances.add(Double.valueOf(VoiceTemplates.dtwDistance((float[][]) samples.get(i), (float[][]) samples.get(j))));
                        }
                }
                if (distances.size() > 1) {
                        Collections.sort(distances);
                }
                // This takes the upper median for an even count, and the result is clamped to [1,
                // 20] below.
                spread = ((Number) distances.get(distances.size() / 2)).doubleValue();
        }
        if (spread < 1.0) {
                spread = 1.0;
        } else if (spread > 20.0) {
                spread = 20.0;
        }
        // For example, threshold 1.0 with spread 5 gives (0.85 + 1.05) * 5 = 9.5.
        double maxDistance = (threshold * 0.85 + 1.05) * spread;
        ArrayList lengths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(samples, 10));
        int sampleCount = samples.size();
        for (int i = 0; i < sampleCount; i++) {
                lengths.add(Integer.valueOf(((float[][]) samples.get(i)).length));
        }
        List sortedLengths = CollectionsKt.sorted(lengths);
        // Needs at least one template, which start() guarantees before launching this.
        int medianLength = ((Number) sortedLengths.get(sortedLengths.size() / 2)).intValue();
        try {
                double typicalLength = medianLength;
                // For example, a median of 40 frames accepts segments of 22 to 68 frames. A median
                // of 10 gives a minimum of 12 and a maximum of 17.
                int minFrames = (int) (0.55 * typicalLength);
                if (minFrames < 12) {
                        minFrames = 12;
                }
                int maxFrames = (int) (typicalLength * 1.7);
                if (maxFrames < minFrames + 4) {
                        maxFrames = minFrames + 4;
                }
                record.startRecording();
                short[] buffer = new short[160];
                float[] frame = new float[400];
                ArrayList segment = new ArrayList<>();
                int emptyReads = 0;
                boolean inSpeech = false;
                int voicedFrames = 0;
                int silentFrames = 0;
                int buffered = 0;
                while (VoiceTemplates.running) {
                        int read = record.read(buffer, 0, 160);
                        if (read <= 0) {
                                // Up to 60 empty reads are allowed, 50 ms apart, which is about 3
                                // s, before the loop ends. Any real read resets the count.
                                if (emptyReads + 1 <= 60) {
                                        Thread.sleep(50L);
                                        emptyReads++;
                                        continue;
                                }
                                break;
                        }
                        // slide the 400-sample frame forward by one 160-sample hop
                        System.arraycopy(frame, 160, frame, 0, 240);
                        for (int i = 0; i < 160; i++) {
                                frame[i + 240] = i < read ? buffer[i] / 32768.0F : 0.0F;
                        }
                        buffered += 160;
                        // Features start only once the frame is full, which happens on the third
                        // read.
                        buffered = Math.min(400, buffered);
                        if (buffered >= 400) {
                                double level = VoiceTemplates.rms(frame);
                                if (!inSpeech) {
                                        // Two levels act as hysteresis: speech starts above 0.01
                                        // RMS, and a frame counts as silent below 0.006.
                                        if (level > 0.01) {
                                                segment.clear();
                                                segment.add(VoiceTemplates.melFeatures(frame));
                                                inSpeech = true;
                                                voicedFrames = 1;
                                                emptyReads = 0;
                                                silentFrames = 0;
                                                continue;
                                        }
                                } else {
                                        segment.add(VoiceTemplates.melFeatures(frame));
                                        if (level < 0.006) {
                                                silentFrames++;
                                        } else {
                                                voicedFrames++;
                                                silentFrames = 0;
                                        }
                                        // A segment ends after 18 silent frames or once it exceeds
                                        // 160 frames, and the trailing silent frames stay in it.
                                        // It is compared only if it has at least 12 voiced frames
                                        // and a length within [minFrames, maxFrames].
                                        if (silentFrames >= 18 || segment.size() > 160) {
                                                if (voicedFrames >= 12) {
                                                        int size = segment.size();
                                                        if (minFrames <= size && size <= maxFrames) {
                                                                float[][] features = VoiceTemplates.normalize((float[][]) segment.toArray(new float[0][]));
                                                                ArrayList matchDistances = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(samples, 10));
                                                                int count = samples.size();
                                                                for (int i = 0; i < count; i++) {
                                                                        matchDistances.add(Double.valueOf(VoiceTemplates.dtwDistance(features, (float[][]) samples.get(i))));
                                                                }
                                                                List sortedDistances = CollectionsKt.sorted(matchDistances);
                                                                // A match means the median distance to all templates
                                                                // is under maxDistance.
                                                                if (((Number) sortedDistances.get(sortedDistances.size() / 2)).doubleValue() < maxDistance) {
                                                                        Function0 callback = VoiceTemplates.onMatch;
                                                                        if (callback != null) {
                                                                                callback.invoke();
                                                                        }
                                                                        // pause so one utterance triggers only once
                                                                        for (int waited = 0; VoiceTemplates.running && waited < 1500; waited += 100) {
                                                                                Thread.sleep(100L);
                                                                        }
                                                                }
                                                        }
                                                }
                                                segment.clear();
                                                emptyReads = 0;
                                                inSpeech = false;
                                                continue;
                                        }
                                }
                        }
                        emptyReads = 0;
                }
                // running is cleared on every exit so that start() can launch a new thread later.
                VoiceTemplates.running = false;
        } catch (Exception e) {
                VoiceTemplates.running = false;
        } catch (Throwable e) {
                VoiceTemplates.running = false;
                try {
                        record.stop();
                } catch (Exception ignored) {
                }
                record.release();
                throw e;
        }
        try {
                record.stop();
        } catch (Exception ignored) {
        }
        record.release();
    }
}
