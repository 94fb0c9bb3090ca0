/*
 * Turns 12-channel PCM into stereo inside a host audio pipeline whose processor interface and
 * format class are only found at run time. Shape checks both reflectively, and each ExoProcessor
 * is exposed as a dynamic proxy of that interface, with invoke routing the host's calls. configure
 * stores a pending MatrixDownmixer and flush promotes it to running. queueInput accepts data only
 * after that, and it re-reads DspRuntime settings and the meter sink at each buffer boundary.
 */
package net.renvezo.galaxydownmixervector;

import android.os.SystemClock;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ExoProcessor implements InvocationHandler {
    /**
     * Construction fails with NoSuchMethodException or NoSuchFieldException unless every check
     * passes. The interface must have exactly these eight public methods and signatures. The
     * format must have a public (int, int, int) constructor and three non-static int fields.
     * EMPTY_BUFFER must be a static ByteBuffer with nothing remaining.
     */
    static final class Shape {
        final Class<?> processor;
        final Class<?> arrayType;
        final Constructor<?> formatConstructor;
        final Field channels;
        final Field sampleRate;
        final Field encoding;
        final ByteBuffer empty;

        Shape(Class<?> processor, Class<?> format) throws ReflectiveOperationException {
            this.processor = processor;
            if (!processor.isInterface()) throw new NoSuchMethodException("AudioProcessor interface");
            arrayType = Array.newInstance(processor, 0).getClass();
            method("configure", format, format);
            method("queueInput", void.class, ByteBuffer.class);
            method("getOutput", ByteBuffer.class);
            method("isActive", boolean.class);
            method("isEnded", boolean.class);
            method("queueEndOfStream", void.class);
            method("flush", void.class);
            method("reset", void.class);
            // Counted after each named method resolved, so any extra method makes the shape
            // unknown rather than compatible.
            if (processor.getMethods().length != 8) throw new NoSuchMethodException("AudioProcessor ABI");
            formatConstructor = format.getConstructor(int.class, int.class, int.class);
            channels = intField(format, "channelCount");
            sampleRate = intField(format, "sampleRate");
            encoding = intField(format, "encoding");
            Field field = processor.getField("EMPTY_BUFFER");
            if (field.getType() != ByteBuffer.class) throw new NoSuchFieldException("EMPTY_BUFFER");
            Object value = field.get(null);
            if (!(value instanceof ByteBuffer buffer) || buffer.hasRemaining()) {
                throw new NoSuchFieldException("EMPTY_BUFFER");
            }
            empty = buffer;
        }

        private void method(String name, Class<?> result, Class<?>... args)
                throws ReflectiveOperationException {
            if (processor.getMethod(name, args).getReturnType() != result) {
                throw new NoSuchMethodException(name);
            }
        }

        private static Field intField(Class<?> owner, String name) throws ReflectiveOperationException {
            Field field = owner.getField(name);
            if (field.getType() != int.class || Modifier.isStatic(field.getModifiers())) {
                throw new NoSuchFieldException(name);
            }
            return field;
        }
    }

    private final Shape shape;
    private final DspRuntime runtime;
    private final MatrixMeter meter = new MatrixMeter();
    private MeterProvider.Writer meterWriter;
    private long publishAt;
    /**
     * Set by the last accepted configure. Null means the format was passed through and isActive
     * reports false.
     */
    private MatrixDownmixer pending;
    /**
     * Only taken from pending in flush, so a new configure affects queueInput after the next flush
     * or reset.
     */
    private MatrixDownmixer running;
    private DspRuntime.Settings applied = DspRuntime.Settings.FLAT;
    /**
     * Usually points at storage, which is reused, so returned bytes are overwritten by the next
     * queueInput that produces output.
     */
    private ByteBuffer output;
    private ByteBuffer storage;
    private boolean ended;

    ExoProcessor(Shape shape, DspRuntime runtime) {
        this.shape = shape;
        this.runtime = runtime;
        storage = output = shape.empty;
    }

    Object asHostProcessor() {
        return Proxy.newProxyInstance(
                shape.processor.getClassLoader(), new Class<?>[] {shape.processor}, this);
    }

    /**
     * True only for a proxy backed by an ExoProcessor holding an accepted configuration. Null,
     * plain objects and foreign proxies give false.
     */
    static boolean isActiveMatrix(Object processor) {
        if (processor == null || !Proxy.isProxyClass(processor.getClass())) return false;
        InvocationHandler handler = Proxy.getInvocationHandler(processor);
        return handler instanceof ExoProcessor owner && owner.pending != null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws ReflectiveOperationException {
        return switch (method.getName()) {
            case "configure" -> configure(args[0]);
            case "isActive" -> pending != null;
            case "queueInput" -> {
                queueInput((ByteBuffer) args[0]);
                yield null;
            }
            case "getOutput" -> {
                ByteBuffer value = output;
                output = shape.empty;
                yield value;
            }
            case "isEnded" -> ended && !output.hasRemaining();
            case "queueEndOfStream" -> {
                ended = true;
                yield null;
            }
            case "flush" -> {
                flush();
                yield null;
            }
            // Also forgets pending and the grown storage, so flush then leaves running null and
            // queueInput throws until configure and flush run again.
            case "reset" -> {
                pending = null;
                storage = shape.empty;
                flush();
                yield null;
            }
            case "toString" -> "Galaxy Downmixer PCM";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> throw new UnsupportedOperationException(method.toString());
        };
    }

    /**
     * Any other format clears pending and is returned unchanged. Example: 12 channels, 48000 Hz,
     * float comes back as a new format of 48000 Hz, 2 channels, float. The constructor takes the
     * sample rate, the channel count and the encoding, in that order.
     */
    private Object configure(Object with) throws ReflectiveOperationException {
        int channels = shape.channels.getInt(with);
        int sampleRate = shape.sampleRate.getInt(with);
        int encoding = shape.encoding.getInt(with);
        pending = null;
        if (channels != MatrixDownmixer.CHANNELS || sampleRate < 32000
                || sampleRate > 192000
                || (encoding != MatrixDownmixer.PCM_16 && encoding != MatrixDownmixer.PCM_FLOAT)) {
            return with;
        }
        pending = new MatrixDownmixer(sampleRate, encoding);
        // Report the downmixed stereo format to the next stage.
        return shape.formatConstructor.newInstance(sampleRate, 2, encoding);
    }

    private void queueInput(ByteBuffer input) {
        MatrixDownmixer active = running;
        if (active == null) throw new IllegalStateException("PCM processor is inactive");
        long now = 0;
        if (runtime != null) {
            now = SystemClock.elapsedRealtime();
            runtime.poll(now);
            DspRuntime.Settings current = runtime.settings();
            // Compared by reference, so any new Settings object rebuilds correction even if its
            // values are equal.
            if (current != applied) {
                active.correction(current.profile(), current.swap(), current.muteMask());
                applied = current;
            }
            MeterProvider.Writer sink = runtime.meter(now);
            // A changed sink restarts accumulation and delays the first snapshot by 100 ms. The
            // downmixer only measures while a sink exists.
            if (sink != meterWriter) {
                meter.clear();
                meterWriter = sink;
                publishAt = now + 100;
                active.meter(sink == null ? null : meter);
            }
        }
        // Example, 16-bit: 10 held bytes plus 100 new bytes make 110 / 24 = 4 frames, so 16 output
        // bytes.
        int bytes = active.outputBytes(input.remaining());
        if (storage.capacity() < bytes) {
            storage = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }
        // A sub-frame input is still processed so its bytes wait in the downmixer's remainder.
        if (bytes == 0) {
            active.process(input, shape.empty);
            output = shape.empty;
            return;
        }
        ((Buffer) storage).clear();
        active.process(input, storage);
        if (meterWriter != null && now >= publishAt) {
            meter.publish(meterWriter);
            publishAt = now + 100;
        }
        ((Buffer) storage).flip();
        output = storage;
    }

    /**
     * Resetting applied and meterWriter forces the next queueInput to push current settings and
     * sink again. This is needed because the downmixer is set back here to flat, unswapped,
     * unmuted and unmetered.
     */
    private void flush() {
        output = shape.empty;
        ended = false;
        running = pending;
        applied = DspRuntime.Settings.FLAT;
        meterWriter = null;
        meter.clear();
        if (running != null) {
            running.flush();
            running.correction(EqProfile.FLAT, false, 0);
            running.meter(null);
        }
    }
}
