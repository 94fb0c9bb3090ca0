/*
 * Accumulates peak and sum of squares for 12 input and 2 output channels. publish sends the peak
 * and RMS since the last clear and starts over, passing reused arrays that the next publish
 * overwrites.
 */
package net.renvezo.galaxydownmixervector;

import java.util.Arrays;

final class MatrixMeter {
    static final int CHANNELS = 14;
    interface Sink { void publish(float[] peak, float[] rms); }
    private final double[] sum = new double[CHANNELS];
    private final float[] peak = new float[CHANNELS];
    private final float[] rms = new float[CHANNELS];
    private int frames;
    void add(int channel, double sample) {
        peak[channel] = Math.max(peak[channel], (float) Math.abs(sample));
        sum[channel] += sample * sample;
    }
    void endFrame() { ++frames; }
    void publish(Sink sink) {
        if (frames == 0) return;
        for (int i = 0; i < CHANNELS; ++i) rms[i] = (float) Math.sqrt(sum[i] / frames);
        sink.publish(peak, rms);
        clear();
    }
    void clear() {
        Arrays.fill(sum, 0);
        Arrays.fill(peak, 0);
        frames = 0;
    }
}
