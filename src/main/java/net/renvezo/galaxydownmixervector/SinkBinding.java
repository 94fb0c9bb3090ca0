/*
 * Locates, by reflection, the configure method, processor arrays and configuration fields of a
 * host audio sink. It checks names, exact types and a channel-mask helper's behavior, so a
 * mismatched sink fails with a reflective exception. attach appends one extra processor to both
 * the integer and float PCM chains when they hold the expected stages, and returns a
 * ScopedProcessors that puts the original arrays back. hasMatrix inspects a configuration's chain,
 * and accepts screens stream formats.
 */
package net.renvezo.galaxydownmixervector;

import android.media.AudioFormat;

import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/** Reflective binding to the audio sink. Required members are validated before use. */
final class SinkBinding {
    private static final int PCM_24 = 0x20000000, PCM_32 = 0x30000000;
    /**
     * Both processor fields must share one array type whose elements are an interface. A missing
     * field throws rather than returning false.
     */
    static boolean hasProcessorFields(Class<?> sinkClass) throws NoSuchFieldException {
        Class<?> integer = sinkClass.getDeclaredField("toIntPcmAvailableAudioProcessors").getType();
        Class<?> floating = sinkClass.getDeclaredField("toFloatPcmAvailableAudioProcessors").getType();
        return integer.isArray() && integer == floating && integer.getComponentType().isInterface();
    }

    /**
     * The exact parameter list configure must have: six ints, with an int array in fifth place.
     */
    static final Class<?>[] CONFIGURE_PARAMETERS = {int.class, int.class, int.class, int.class,
        int[].class, int.class, int.class};

    /**
     * The processor interface is the float array's element type. Its format type is the
     * non-primitive type that an interface method both takes as its only parameter and returns, as
     * in X configure(X). Binding fails if more than one method has that shape, or none does.
     */
    static SinkBinding fromCandidate(Method configure) throws ReflectiveOperationException {
        Class<?> processor = configure.getDeclaringClass().getDeclaredField(
            "toFloatPcmAvailableAudioProcessors").getType().getComponentType();
        if (processor == null || !processor.isInterface()) {
            throw new NoSuchFieldException("PCM processor array");
        }
        Class<?> format = null;
        for (Method method : processor.getMethods()) {
            Class<?> type = method.getReturnType();
            if (method.getParameterCount() == 1 && type == method.getParameterTypes()[0]
                && !type.isPrimitive()) {
                if (format != null) throw new NoSuchMethodException("Ambiguous AudioProcessor format");
                format = type;
            }
        }
        if (format == null) throw new NoSuchMethodException("AudioProcessor format");
        return new SinkBinding(configure, processor, format);
    }

    private final ExoProcessor.Shape shape;
    final Method configure;
    private final Field integerProcessors, floatProcessors, tunneling;
    final Class<?> configurationClass;
    private final Field availableProcessors;

    private SinkBinding(Method configure, Class<?> processor, Class<?> format)
        throws ReflectiveOperationException {
        Class<?> sinkClass = configure.getDeclaringClass();
        shape = new ExoProcessor.Shape(processor, format);
        this.configure = configure;
        // configure must be an instance method returning void, with exactly CONFIGURE_PARAMETERS.
        if (configure.getReturnType() != void.class || Modifier.isStatic(configure.getModifiers())
            || !Arrays.equals(configure.getParameterTypes(), CONFIGURE_PARAMETERS)) {
            throw new NoSuchMethodException("DefaultAudioSink.configure");
        }
        // Find the channel mask helper by its signature, then check its behavior:
        // 12 channels must map to the 7.1.4 mask and 2 channels to the stereo mask.
        Method helper = null;
        // Exactly one static int method taking (int, boolean) may exist; a second match is
        // rejected as ambiguous.
        for (Method method : sinkClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == int.class
                && Arrays.equals(method.getParameterTypes(), new Class<?>[]{int.class, boolean.class})) {
                if (helper != null) throw new NoSuchMethodException("Ambiguous channel mask helper");
                helper = method;
            }
        }
        if (helper == null) throw new NoSuchMethodException("Channel mask helper");
        helper.setAccessible(true);
        // Both probes must match or binding fails.
        if (!Integer.valueOf(AudioFormat.CHANNEL_OUT_7POINT1POINT4)
            .equals(helper.invoke(null, MatrixDownmixer.CHANNELS, true))
            || !Integer.valueOf(AudioFormat.CHANNEL_OUT_STEREO).equals(helper.invoke(null, 2, true))) {
            throw new NoSuchMethodException("Unexpected channel layout");
        }
        integerProcessors = field(sinkClass, "toIntPcmAvailableAudioProcessors", shape.arrayType);
        floatProcessors = field(sinkClass, "toFloatPcmAvailableAudioProcessors", shape.arrayType);
        tunneling = field(sinkClass, "tunneling", boolean.class);
        // Configuration is the nested class of the sink, loaded through the sink's own class
        // loader.
        configurationClass = sinkClass.getClassLoader().loadClass(sinkClass.getName() + "$Configuration");
        availableProcessors = field(configurationClass, "availableAudioProcessors", shape.arrayType);
        // inputPcmFrameSize and outputPcmFrameSize are not stored; they only have to exist as int
        // fields.
        field(configurationClass, "inputPcmFrameSize", int.class);
        field(configurationClass, "outputPcmFrameSize", int.class);
    }

    /**
     * True when the configuration's processor array is non-empty and its last element, the slot
     * append fills, is an active matrix processor. Any other object, a null or empty array, or a
     * denied read gives false.
     */
    boolean hasMatrix(Object configuration) {
        if (!configurationClass.isInstance(configuration)) return false;
        try {
            Object processors = availableProcessors.get(configuration);
            return processors != null && Array.getLength(processors) > 0
                && ExoProcessor.isActiveMatrix(Array.get(processors, Array.getLength(processors) - 1));
        } catch (IllegalAccessException ignored) { return false; }
    }

    ScopedProcessors attach(Object sink) throws ReflectiveOperationException {
        return attach(sink, null, null);
    }

    ScopedProcessors attach(Object sink, @Nullable ReloadGate gate,
        @Nullable DspRuntime runtime) throws ReflectiveOperationException {
        // A tunneling sink is left untouched and gets null.
        if (tunneling.getBoolean(sink)) return null;
        Object integer = integerProcessors.get(sink), floating = floatProcessors.get(sink);
        // The integer chain must start with resampling, channel mapping and trimming stages at
        // indices 0 to 2, and may hold more. The float chain must hold exactly one float
        // resampling stage. Any other layout leaves the sink unchanged and returns null.
        if (integer == null || floating == null || Array.getLength(integer) < 3
            || Array.getLength(floating) != 1 || !stage(integer, 0, "ResamplingAudioProcessor")
            || !stage(integer, 1, "ChannelMappingAudioProcessor")
            || !stage(integer, 2, "TrimmingAudioProcessor")
            || !stage(floating, 0, "FloatResamplingAudioProcessor")) return null;
        // Both new arrays are built before either field is written, so a failure while building
        // leaves the sink untouched.
        Object newInteger = append(integer, runtime), newFloating = append(floating, runtime);
        // Because the integer field is written first, a failed float write only needs the integer
        // field rolled back before the failure is rethrown.
        integerProcessors.set(sink, newInteger);
        try {
            floatProcessors.set(sink, newFloating);
        } catch (IllegalAccessException | RuntimeException failure) {
            // Restore the integer array if the float array cannot be set.
            integerProcessors.set(sink, integer);
            throw failure;
        }
        // The appended processors sit at the old lengths: index 3 of a 4-element integer array and
        // index 1 of a 2-element float array.
        if (gate != null) gate.track(Array.get(newInteger, Array.getLength(integer)),
            Array.get(newFloating, Array.getLength(floating)));
        return new ScopedProcessors(sink, integer, floating);
    }

    /**
     * Matches by simple class name only, so a class with that name from any package passes.
     */
    private static boolean stage(Object array, int index, String name) {
        Object processor = Array.get(array, index);
        return processor != null && processor.getClass().getSimpleName().equals(name);
    }

    /**
     * Copies the original into a new processor-typed array one slot longer and puts a fresh
     * processor in the last slot. The original stays unmodified, which lets ScopedProcessors
     * restore it. Each call creates its own processor, so the two chains never share one.
     */
    private Object append(Object original, DspRuntime runtime) {
        int length = Array.getLength(original);
        Object extended = Array.newInstance(shape.processor, length + 1);
        System.arraycopy(original, 0, extended, 0, length);
        Array.set(extended, length,
            new ExoProcessor(shape, runtime).asHostProcessor());
        return extended;
    }

    /**
     * Returns the field made accessible. Throws NoSuchFieldException when the field is static or
     * its type is not exactly the one given; a subtype does not count.
     */
    private static Field field(Class<?> owner, String name, Class<?> type)
        throws ReflectiveOperationException {
        Field result = owner.getDeclaredField(name);
        if (result.getType() != type || Modifier.isStatic(result.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        result.setAccessible(true);
        return result;
    }

    /**
     * Holds the sink and its processor arrays as they were before attach; closing it restores
     * both.
     */
    final class ScopedProcessors implements AutoCloseable {
        private final Object sink, intOriginal, floatOriginal;
        ScopedProcessors(Object sink, Object intOriginal, Object floatOriginal) {
            this.sink = sink; this.intOriginal = intOriginal; this.floatOriginal = floatOriginal;
        }

        /** Restores the original processor arrays. */
        @Override public void close() throws IllegalAccessException {
            // The float field is restored in finally, so it is put back even if restoring the
            // integer field throws.
            try {
                integerProcessors.set(sink, intOriginal);
            } finally {
                floatProcessors.set(sink, floatOriginal);
            }
        }
    }

    // 12 input channels, 32-192 kHz, no output channel map, 16/24/32-bit PCM.
    static boolean accepts(int encoding, int channels, int sampleRate,
        @Nullable Object outputChannels) {
        // Ranges are inclusive, so 32000 and 192000 Hz pass; any output channel map rejects.
        return channels == MatrixDownmixer.CHANNELS && sampleRate >= 32_000 && sampleRate <= 192_000
            && outputChannels == null
            && (encoding == MatrixDownmixer.PCM_16 || encoding == PCM_24 || encoding == PCM_32);
    }
}
