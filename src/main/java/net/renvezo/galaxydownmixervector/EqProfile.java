/*
 * Parses a text equalizer configuration into peaking bands and preamp gains for common, left and
 * right targets. Each line has everything after '#' and any BOM removed. Blank and OFF filter
 * lines are skipped, Channel lines switch the target list, and Preamp lines set that target's
 * gain. Every other line must be an ON PK filter within fixed ranges. Any failure throws
 * IllegalArgumentException whose message is the 1-based line number.
 */
package net.renvezo.galaxydownmixervector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

record EqProfile(List<Band> common, List<Band> left, List<Band> right,
        double commonGain, double leftGain, double rightGain) {
    /**
     * No bands and zero gain on every target.
     */
    static final EqProfile FLAT = new EqProfile(List.of(), List.of(), List.of(), 0, 0, 0);
    private static final int MAX_BANDS = 24;
    /**
     * Accepts an optional sign, digits and an optional fraction; exponents such as 1e3 and forms
     * like .5 fail to match.
     */
    private static final String NUMBER = "([-+]?[0-9]+(?:\\.[0-9]+)?)";
    private static final Pattern FILTER = Pattern.compile("Filter(?:\\s+\\d+)?\\s*:\\s*ON\\s+PK\\s+Fc\\s+"
            + NUMBER + "\\s+Hz\\s+Gain\\s+" + NUMBER + "\\s+dB\\s+Q\\s+" + NUMBER,
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PREAMP = Pattern.compile(
            "Preamp\\s*:\\s*" + NUMBER + "\\s+dB", Pattern.CASE_INSENSITIVE);
    private static final Pattern OFF = Pattern.compile(
            "Filter(?:\\s+\\d+)?\\s*:\\s*OFF(?:\\s+.*)?", Pattern.CASE_INSENSITIVE);

    EqProfile {
        // Copies make the record immutable regardless of the lists the caller passes in.
        common = List.copyOf(common);
        left = List.copyOf(left);
        right = List.copyOf(right);
    }

    static EqProfile parse(String text) {
        // Text over 32768 chars is rejected with message "0", since no line is at fault.
        if (text.length() > 32 * 1024) {
            throw new IllegalArgumentException(Integer.toString(0));
        }
        var common = new ArrayList<Band>();
        var left = new ArrayList<Band>();
        var right = new ArrayList<Band>();
        var target = common;
        var commonGain = 0.0;
        var leftGain = 0.0;
        var rightGain = 0.0;
        var lineNumber = 0;
        for (var raw : text.split("\\R")) {
            lineNumber++;
            // For example, "Preamp: -6 dB # quiet" becomes "Preamp: -6 dB".
            var line = raw.split("#", 2)[0].replace("\uFEFF", "").strip();
            if (line.isEmpty() || OFF.matcher(line).matches()) {
                continue;
            }
            if (line.regionMatches(true, 0, "Channel:", 0, 8)) {
                // Matches "Channel:" case-insensitively and collapses spacing, so "l   r" becomes
                // "L R" and selects common; any other name, such as "C", throws.
                target = switch (line.substring(8).strip().replaceAll("\\s+", " ")
                        .toUpperCase(Locale.ROOT)) {
                    case "L" -> left;
                    case "R" -> right;
                    case "ALL", "L R", "R L" -> common;
                    default -> throw new IllegalArgumentException(Integer.toString(lineNumber));
                };
                continue;
            }
            var preamp = PREAMP.matcher(line);
            if (preamp.matches()) {
                // Preamp must be -36 to 18 dB and applies to the current target; a later Preamp
                // line for the same target overwrites an earlier one.
                final var gain = value(preamp.group(1), -36, 18, lineNumber);
                if (target == common) {
                    commonGain = gain;
                } else if (target == left) {
                    leftGain = gain;
                } else {
                    rightGain = gain;
                }
                continue;
            }
            var filter = FILTER.matcher(line);
            // Unrecognized lines throw, and so does a 25th band in a single target list.
            if (!filter.matches() || target.size() == MAX_BANDS) {
                throw new IllegalArgumentException(Integer.toString(lineNumber));
            }
            // Frequency must be 10 to 48000 Hz, gain -36 to 18 dB, and Q 0.05 to 32.
            target.add(new Band(value(filter.group(1), 10, 48_000, lineNumber),
                    value(filter.group(2), -36, 18, lineNumber),
                    value(filter.group(3), 0.05, 32, lineNumber)));
        }
        return new EqProfile(common, left, right, commonGain, leftGain, rightGain);
    }

    private static double value(String raw, double minimum, double maximum, int lineNumber) {
        final var value = Double.parseDouble(raw);
        // A digit string too long for a double parses to infinity and is rejected here, as are
        // values outside the range; both report the line number.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(Integer.toString(lineNumber));
        }
        return value;
    }

    record Band(double frequency, double gain, double q) {
    }
}
