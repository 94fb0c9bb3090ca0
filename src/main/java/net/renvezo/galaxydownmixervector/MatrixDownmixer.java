/*
 * Folds interleaved 12-channel frames into stereo. Left and right sums go through a delay line,
 * while channel 3 is low-passed twice and added undelayed. The pair is scaled, optionally
 * corrected, clipped to ±1 and written in the input encoding. Partial frames are held in
 * remainder, so input need not be frame-aligned.
 */
package net.renvezo.galaxydownmixervector;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class MatrixDownmixer {
    static final int CHANNELS = 12;
    static final int PCM_16 = 2, PCM_FLOAT = 4;
    private static final double CENTER = Math.sqrt(0.5);
    private static final double LFE_GAIN = 2.26464431;
    private static final double HEADROOM = Math.pow(10, -0.9);

    /**
     * Second-order 125 Hz low-pass in transposed direct form II. Its z1 and z2 state carries
     * across frames until flush.
     */
    private static final class LowPass {
        private final double b0, b1, b2, a1, a2;
        private double z1, z2;

        LowPass(int sampleRate, double q) {
            double omega = 2 * Math.PI * 125 / sampleRate;
            double cos = Math.cos(omega), alpha = Math.sin(omega) / (2 * q);
            double a0 = 1 + alpha;
            b0 = (1 - cos) / (2 * a0);
            b1 = 2 * b0;
            b2 = b0;
            a1 = -2 * cos / a0;
            a2 = (1 - alpha) / a0;
        }

        double process(double in) {
            double out = b0 * in + z1;
            z1 = b1 * in - a1 * out + z2;
            z2 = b2 * in - a2 * out;
            return out;
        }

        void flush() {
            z1 = z2 = 0;
        }
    }

    final int sampleRate;
    final int frameBytes;
    private final boolean floating;
    private final double[] delayLeft, delayRight;
    private int delayIndex;
    private final LowPass lfe1, lfe2;
    private final ByteBuffer remainder;
    private StereoCorrection correction;
    private int muteMask;
    private MatrixMeter meter;

    /**
     * frameBytes is 24 for 16-bit and 48 for float. Example delay: 96000 Hz gives round(96000 ×
     * 172 / 48000) = 344 frames.
     */
    MatrixDownmixer(int sampleRate, int encoding) {
        if (sampleRate < 32_000 || sampleRate > 192_000
                || encoding != PCM_16 && encoding != PCM_FLOAT) {
            throw new IllegalArgumentException("Unsupported PCM format");
        }
        floating = encoding == PCM_FLOAT;
        this.sampleRate = sampleRate;
        frameBytes = CHANNELS * (floating ? 4 : 2);
        int delay = (int) Math.round(sampleRate * 172.0 / 48000.0);
        delayLeft = new double[delay];
        delayRight = new double[delay];
        lfe1 = new LowPass(sampleRate, 0.541196100146197);
        lfe2 = new LowPass(sampleRate, 1.306562964876377);
        remainder = ByteBuffer.allocate(frameBytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    void correction(EqProfile profile, boolean swap, int muteMask) {
        this.muteMask = muteMask;
        correction = swap || !profile.equals(EqProfile.FLAT)
                ? new StereoCorrection(profile, sampleRate, swap) : null;
    }

    void meter(MatrixMeter target) {
        meter = target;
    }

    int outputBytes(int input) {
        long bytes = (long) remainder.position() + input;
        // Two output samples per whole frame: frameBytes / 6 is 4 bytes for 16-bit and 8 for
        // float.
        return Math.toIntExact(bytes / frameBytes * (frameBytes / 6));
    }

    /**
     * The tail always fits in remainder. Either the remainder was completed and cleared, leaving
     * fewer than frameBytes bytes, or it is still partial and the input is already empty.
     */
    void process(ByteBuffer input, ByteBuffer output) {
        ByteOrder order = input.order();
        input.order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (remainder.position() > 0) {
                while (remainder.hasRemaining() && input.hasRemaining()) {
                    remainder.put(input.get());
                }
                if (!remainder.hasRemaining()) {
                    ((Buffer) remainder).flip();
                    mixFrame(remainder, output);
                    ((Buffer) remainder).clear();
                }
            }
            while (input.remaining() >= frameBytes) {
                mixFrame(input, output);
            }
            remainder.put(input);
        } finally {
            input.order(order);
        }
    }

    private void mixFrame(ByteBuffer input, ByteBuffer output) {
        // Reads are sequential, so channels must be read in index order.
        double l = channel(input, 0), r = channel(input, 1);
        double center = channel(input, 2) * CENTER;
        double lfe = lfe2.process(lfe1.process(channel(input, 3))) * LFE_GAIN;
        double left = l + (channel(input, 4) + center);
        double right = r + (center + channel(input, 5));
        left += channel(input, 6);
        right += channel(input, 7);
        left += channel(input, 8);
        right += channel(input, 9);
        left += channel(input, 10);
        right += channel(input, 11);
        // The summed bed leaves through the delay line; the filtered LFE is added undelayed.
        double outLeft = (delayLeft[delayIndex] + lfe) * HEADROOM;
        double outRight = (delayRight[delayIndex] + lfe) * HEADROOM;
        if (correction != null) {
            correction.process(outLeft, outRight);
            outLeft = correction.left;
            outRight = correction.right;
        }
        if (meter != null) {
            meter.add(12, limit(outLeft));
            meter.add(13, limit(outRight));
            meter.endFrame();
        }
        write(output, outLeft);
        write(output, outRight);
        // Stored after the read, so output lags input by the full delay, 172 frames at 48000 Hz.
        delayLeft[delayIndex] = left;
        delayRight[delayIndex] = right;
        if (++delayIndex == delayLeft.length) delayIndex = 0;
    }

    private double channel(ByteBuffer input, int index) {
        double sample = read(input);
        if (meter != null) meter.add(index, sample);
        // Metered before muting. Bit n mutes channel n, so mask 8 silences channel 3.
        return (muteMask & (1 << index)) == 0 ? sample : 0;
    }

    private double read(ByteBuffer input) {
        if (!floating) return input.getShort() / 32768.0;
        float sample = input.getFloat();
        // Non-finite floats become 0. Other samples are clipped to ±1.
        return Float.isFinite(sample) ? Math.max(-1, Math.min(1, sample)) : 0;
    }

    private void write(ByteBuffer output, double sample) {
        sample = limit(sample);
        if (floating) {
            output.putFloat((float) sample);
        } else {
            // Math.min keeps +1.0 × 32768 from wrapping negative in the short cast.
            output.putShort((short) Math.min(32_767, Math.round(sample * 32_768)));
        }
    }

    private static double limit(double sample) {
        return Math.max(-1, Math.min(1, sample));
    }

    void flush() {
        Arrays.fill(delayLeft, 0);
        Arrays.fill(delayRight, 0);
        delayIndex = 0;
        lfe1.flush();
        lfe2.flush();
        ((Buffer) remainder).clear();
        if (correction != null) correction.reset();
        if (meter != null) meter.clear();
    }
}
