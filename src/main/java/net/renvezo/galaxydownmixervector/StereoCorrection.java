/*
 * Filters a stereo pair through two stages of peaking-EQ banks. Each input first passes its own
 * common bank, then the bank for the physical side it is routed to, and process leaves the results
 * in left and right. When swap is set, each input goes to the opposite physical bank, so the
 * channels trade sides while keeping their own common filter state.
 */
package net.renvezo.galaxydownmixervector;

import java.util.List;

/** Stereo EQ: a common bank per channel followed by a bank per physical side. */
final class StereoCorrection {
    private final Bank commonLeft, commonRight, physicalLeft, physicalRight;
    private final boolean swap;
    /**
     * Outputs of the latest process call, read by the caller after each call.
     */
    double left, right;

    StereoCorrection(EqProfile profile, int sampleRate, boolean swap) {
        this.swap = swap;
        commonLeft = new Bank(profile.common(), profile.commonGain(), sampleRate);
        // The two common banks use the same bands but keep separate filter state, one history per
        // channel.
        commonRight = new Bank(profile.common(), profile.commonGain(), sampleRate);
        physicalLeft = new Bank(profile.left(), profile.leftGain(), sampleRate);
        physicalRight = new Bank(profile.right(), profile.rightGain(), sampleRate);
    }

    void process(double leftInput, double rightInput) {
        left = physicalLeft.process(swap ? commonRight.process(rightInput)
            : commonLeft.process(leftInput));
        right = physicalRight.process(swap ? commonLeft.process(leftInput)
            : commonRight.process(rightInput));
    }

    /**
     * Clears the history of all four banks, so the next sample starts from silence.
     */
    void reset() {
        commonLeft.reset(); commonRight.reset(); physicalLeft.reset(); physicalRight.reset();
    }

    private static final class Bank {
        private final Peak[] filters;
        private final double gain;
        Bank(List<EqProfile.Band> bands, double gainDb, int sampleRate) {
            // Drops bands with zero gain and bands at or above Nyquist; at 48000 Hz, a 24000 Hz
            // band is left out.
            filters = bands.stream()
                .filter(band -> band.gain() != 0 && band.frequency() < sampleRate / 2.0)
                .map(band -> new Peak(band, sampleRate)).toArray(Peak[]::new);
            // Converts the bank gain from dB to a linear factor: -6 dB gives about 0.501.
            gain = Math.pow(10, gainDb / 20);
        }
        double process(double value) {
            double result = value;
            for (Peak filter : filters) result = filter.process(result);
            return result * gain;
        }
        void reset() { for (Peak filter : filters) filter.reset(); }
    }

    private static final class Peak {
        private final double b0, b1, b2, a1, a2; private double z1, z2;
        Peak(EqProfile.Band band, int sampleRate) {
            // RBJ Audio EQ Cookbook, peaking filter.
            double a = Math.pow(10, band.gain() / 40), omega = 2 * Math.PI * band.frequency() / sampleRate;
            double alpha = Math.sin(omega) / (2 * band.q()), norm = 1 + alpha / a;
            b0 = (1 + alpha * a) / norm;
            b1 = -2 * Math.cos(omega) / norm; b2 = (1 - alpha * a) / norm;
            a1 = -2 * Math.cos(omega) / norm; a2 = (1 - alpha / a) / norm;
        }
        double process(double input) {
            // Transposed direct form II: z1 and z2 carry state between samples until reset clears
            // them.
            double output = b0 * input + z1; z1 = b1 * input - a1 * output + z2;
            z2 = b2 * input - a2 * output; return output;
        }
        void reset() { z1 = z2 = 0; }
    }
}
