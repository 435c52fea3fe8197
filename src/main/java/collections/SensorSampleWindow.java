package collections;

import java.util.ArrayDeque;

/**
 * Recent timestamped samples (time in ms, value); samples older than the span before the newest are
 * dropped as new ones come.
 */
public final class SensorSampleWindow {
    private static final long SPAN_MS = 5_000L;
    private final ArrayDeque<double[]> samples = new ArrayDeque<>();

    public synchronized void add(long time, double value) {
        samples.addLast(new double[]{time, value});
        while (samples.peekFirst()[0] < time - SPAN_MS) samples.removeFirst();
    }

    /** How many samples since that time are above the threshold. */
    public synchronized int countAbove(double threshold, long since) {
        int count = 0;
        for (double[] sample : samples) {
            if (sample[0] >= since && sample[1] > threshold) count++;
        }
        return count;
    }

    public synchronized void clear() {
        samples.clear();
    }
}
