/*
 * Hooks an audio sink's track-building path so that tracks built for a configuration with a matrix
 * are registered with the DSP runtime and, on API 32 and up, kept out of platform spatialization
 * when stereo. install looks up the build, reuse, legacy-create, initialize and handleBuffer
 * methods by reflection, checks their return types, then registers hooks through the installer.
 * The build hook raises a thread-local flag for the length of the original call. The AudioTrack
 * constructor hook reads that flag on the same thread, so it only alters tracks constructed from
 * inside a matrix build.
 */
package net.renvezo.galaxydownmixervector;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

final class TrackRouting {
    private final SinkBinding binding;
    private final DspRuntime runtime;
    /**
     * True only on a thread that is inside a matrix build call; otherwise unset.
     */
    private final ThreadLocal<Boolean> creatingMatrixTrack = new ThreadLocal<>();

    TrackRouting(SinkBinding binding, DspRuntime runtime) {
        this.binding = binding;
        this.runtime = runtime;
    }

    void install(XposedModule module, ClassLoader classLoader, HookInstaller installer)
            throws ReflectiveOperationException {
        Class<?> configuration = binding.configurationClass;
        Class<?> audioAttributes = classLoader.loadClass(
                binding.configure.getDeclaringClass().getPackage().getName() + ".AudioAttributes");
        Method build = configuration.getMethod("buildAudioTrack", boolean.class,
                audioAttributes, int.class);
        Method reuse = configuration.getMethod("canReuseAudioTrack", configuration);
        Method legacy = configuration.getDeclaredMethod("createAudioTrackV21", boolean.class,
                audioAttributes, int.class);
        Class<?> sink = binding.configure.getDeclaringClass();
        Method initialize = sink.getDeclaredMethod("initialize", long.class);
        Method handleBuffer = sink.getMethod("handleBuffer", ByteBuffer.class, long.class);
        // A mismatched return type aborts with NoSuchMethodException before any hook is added.
        if (build.getReturnType() != AudioTrack.class
                || reuse.getReturnType() != boolean.class
                || legacy.getReturnType() != AudioTrack.class
                || initialize.getReturnType() != void.class
                || handleBuffer.getReturnType() != boolean.class) {
            throw new NoSuchMethodException("Apple Music track routing");
        }
        // setSpatializationBehavior exists only from API 32, so older devices get the build and
        // reuse hooks without the attribute change.
        if (Build.VERSION.SDK_INT >= 32) installSpatialization(installer);
        installer.add(build, "apple-music-matrix-track", chain -> {
            if (!binding.hasMatrix(chain.getThisObject())) return chain.proceed();
            // Saving and restoring the previous value keeps the flag right if builds nest on one
            // thread; with no earlier value the entry is removed rather than left behind.
            Boolean previous = creatingMatrixTrack.get();
            creatingMatrixTrack.set(true);
            try {
                Object result = chain.proceed();
                // Only a non-null AudioTrack result is handed to the runtime; other results pass
                // through untouched.
                if (result instanceof AudioTrack track) runtime.track(track);
                return result;
            } finally {
                if (previous == null) creatingMatrixTrack.remove();
                else creatingMatrixTrack.set(previous);
            }
        });
        // A track is only reused when both configurations agree on having a matrix.
        installer.add(reuse, "apple-music-matrix-track-reuse", chain -> {
            boolean currentMatrix = binding.hasMatrix(chain.getThisObject());
            boolean otherMatrix = binding.hasMatrix(chain.getArg(0));
            if (currentMatrix != otherMatrix) return false;
            return chain.proceed();
        });
        // These methods are deoptimized rather than hooked, so their calls into hooked methods are
        // not inlined past the hooks.
        module.deoptimize(legacy);
        module.deoptimize(initialize);
        module.deoptimize(handleBuffer);
    }

    // Stereo tracks built for a matrix are excluded from platform spatialization.
    private void installSpatialization(HookInstaller installer) throws NoSuchMethodException {
        installer.add(AudioTrack.class.getConstructor(AudioAttributes.class, AudioFormat.class,
                        int.class, int.class, int.class),
                "apple-music-matrix-attributes", chain -> {
                    // Tracks created outside a matrix build, or on another thread, pass through
                    // unchanged.
                    if (!Boolean.TRUE.equals(creatingMatrixTrack.get())) return chain.proceed();
                    if (!(chain.getArg(0) instanceof AudioAttributes attributes)) {
                        return chain.proceed();
                    }
                    // Only the exact stereo mask qualifies; a multichannel mask such as 5.1 keeps
                    // its original attributes.
                    if (!(chain.getArg(1) instanceof AudioFormat format)
                            || format.getChannelMask()
                            != AudioFormat.CHANNEL_OUT_STEREO) return chain.proceed();
                    // Copying through the Builder keeps every other attribute and changes only the
                    // spatialization behavior.
                    AudioAttributes hinted = new AudioAttributes.Builder(attributes)
                            .setSpatializationBehavior(
                                    AudioAttributes.SPATIALIZATION_BEHAVIOR_NEVER)
                            .build();
                    // The argument array is copied so only the attributes slot changes; the other
                    // four arguments proceed as passed.
                    Object[] arguments = chain.getArgs().toArray();
                    arguments[0] = hinted;
                    return chain.proceed(arguments);
                });
    }
}
