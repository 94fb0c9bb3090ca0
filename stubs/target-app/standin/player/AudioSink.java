/*
 * Stand-in for the target app's PCM audio sink (the target app is not here): configure picks the
 * integer or float processor chain and configures it, handleBuffer builds or reuses an AudioTrack,
 * runs the bytes through the active processors and writes what comes out to the track. Calls that
 * the Xposed framework's ART hooks would catch go through the framework stand-in's dispatch.
 */
package standin.player;

import android.media.AudioFormat;
import android.media.AudioTrack;

import io.github.libxposed.api.XposedFramework;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AudioSink {
    public static final int PCM_16 = 2, PCM_FLOAT = 4, PCM_24 = 0x20000000, PCM_32 = 0x30000000;
    private static final Method CONFIGURE;
    private static final Method BUILD;
    private static final Method REUSE;
    private static final Constructor<AudioTrack> TRACK;

    static {
        try {
            CONFIGURE = AudioSink.class.getDeclaredMethod("configure", int.class, int.class,
                    int.class, int.class, int[].class, int.class, int.class);
            BUILD = Configuration.class.getMethod("buildAudioTrack", boolean.class,
                    AudioAttributes.class, int.class);
            REUSE = Configuration.class.getMethod("canReuseAudioTrack", Configuration.class);
            TRACK = AudioTrack.class.getConstructor(android.media.AudioAttributes.class,
                    AudioFormat.class, int.class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private AudioProcessor[] toIntPcmAvailableAudioProcessors = {
        new PassThroughAudioProcessor.ResamplingAudioProcessor(),
        new PassThroughAudioProcessor.ChannelMappingAudioProcessor(),
        new PassThroughAudioProcessor.TrimmingAudioProcessor()};
    private AudioProcessor[] toFloatPcmAvailableAudioProcessors = {
        new FloatResamplingAudioProcessor()};
    private boolean tunneling;
    private Configuration pendingConfiguration;
    private Configuration configuration;
    private AudioProcessor[] activeProcessors = {};
    private AudioTrack audioTrack;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    public void configure(int inputEncoding, int inputChannelCount, int inputSampleRate,
            int specifiedBufferSize, int[] outputChannels, int trimStartFrames, int trimEndFrames) {
        dispatch(CONFIGURE, this, new Object[] {inputEncoding, inputChannelCount, inputSampleRate,
            specifiedBufferSize, outputChannels, trimStartFrames, trimEndFrames}, (self, args) -> {
                ((AudioSink) self).configureChain((Integer) args[0], (Integer) args[1],
                        (Integer) args[2], (Integer) args[3]);
                return null;
            });
    }

    private void configureChain(int encoding, int channels, int sampleRate, int bufferSize) {
        AudioProcessor[] processors = encoding == PCM_24 || encoding == PCM_32
                ? toFloatPcmAvailableAudioProcessors : toIntPcmAvailableAudioProcessors;
        var format = new AudioProcessor.AudioFormat(sampleRate, channels, encoding);
        for (AudioProcessor processor : processors) {
            var next = processor.configure(format);
            if (processor.isActive()) format = next;
        }
        int outputFrame = format.channelCount * bytes(format.encoding);
        pendingConfiguration = new Configuration(processors, channels * bytes(encoding),
                outputFrame, format.sampleRate, channelMask(format.channelCount, true),
                format.encoding, bufferSize > 0 ? bufferSize : outputFrame * format.sampleRate / 10);
    }

    private static int bytes(int encoding) {
        return encoding == PCM_16 ? 2 : encoding == PCM_24 ? 3 : 4;
    }

    /** The AudioTrack channel mask for a channel count; 7.1.4 only with the immersive layout. */
    static int channelMask(int channelCount, boolean immersive) {
        return switch (channelCount) {
            case 1 -> AudioFormat.CHANNEL_OUT_MONO;
            case 2 -> AudioFormat.CHANNEL_OUT_STEREO;
            case 6 -> AudioFormat.CHANNEL_OUT_5POINT1;
            case 8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            case 12 -> immersive ? AudioFormat.CHANNEL_OUT_7POINT1POINT4 : AudioFormat.CHANNEL_INVALID;
            default -> AudioFormat.CHANNEL_INVALID;
        };
    }

    private void initialize(long presentationTimeUs) {
        if (audioTrack != null) audioTrack.release();
        audioTrack = configuration.buildAudioTrack(tunneling, AudioAttributes.DEFAULT, 0);
    }

    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs) {
        if (pendingConfiguration != null) {
            boolean reuse = audioTrack != null
                    && pendingConfiguration.canReuseAudioTrack(configuration);
            configuration = pendingConfiguration;
            pendingConfiguration = null;
            if (!reuse) initialize(presentationTimeUs);
            activeProcessors = Arrays.stream(configuration.availableAudioProcessors)
                    .filter(AudioProcessor::isActive).toArray(AudioProcessor[]::new);
            for (AudioProcessor processor : activeProcessors) processor.flush();
        }
        ByteBuffer data = buffer;
        for (AudioProcessor processor : activeProcessors) {
            processor.queueInput(data);
            data = processor.getOutput();
        }
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        audioTrack.write(data, bytes.length, AudioTrack.WRITE_BLOCKING);
        played.write(bytes, 0, bytes.length);
        return true;
    }

    /** Everything written to the tracks so far, and the current track. */
    public byte[] played() {
        return played.toByteArray();
    }

    public AudioTrack audioTrack() {
        return audioTrack;
    }

    public AudioProcessor[] integerProcessors() {
        return toIntPcmAvailableAudioProcessors;
    }

    static Object dispatch(java.lang.reflect.Executable executable, Object self, Object[] args,
            XposedFramework.Original original) {
        try {
            return XposedFramework.invoke(executable, self, args, original);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Configuration {
        final AudioProcessor[] availableAudioProcessors;
        final int inputPcmFrameSize;
        final int outputPcmFrameSize;
        final int outputSampleRate;
        final int outputChannelConfig;
        final int outputEncoding;
        final int bufferSize;

        Configuration(AudioProcessor[] availableAudioProcessors, int inputPcmFrameSize,
                int outputPcmFrameSize, int outputSampleRate, int outputChannelConfig,
                int outputEncoding, int bufferSize) {
            this.availableAudioProcessors = availableAudioProcessors;
            this.inputPcmFrameSize = inputPcmFrameSize;
            this.outputPcmFrameSize = outputPcmFrameSize;
            this.outputSampleRate = outputSampleRate;
            this.outputChannelConfig = outputChannelConfig;
            this.outputEncoding = outputEncoding;
            this.bufferSize = bufferSize;
        }

        public AudioTrack buildAudioTrack(boolean tunneling, AudioAttributes audioAttributes,
                int audioSessionId) {
            return (AudioTrack) dispatch(BUILD, this, new Object[] {tunneling, audioAttributes,
                audioSessionId}, (self, args) -> ((Configuration) self).createAudioTrackV21(
                        (Boolean) args[0], (AudioAttributes) args[1], (Integer) args[2]));
        }

        public boolean canReuseAudioTrack(Configuration other) {
            return (Boolean) dispatch(REUSE, this, new Object[] {other}, (self, args) -> {
                var that = (Configuration) self;
                var previous = (Configuration) args[0];
                return previous.outputEncoding == that.outputEncoding
                        && previous.outputSampleRate == that.outputSampleRate
                        && previous.outputChannelConfig == that.outputChannelConfig
                        && previous.outputPcmFrameSize == that.outputPcmFrameSize;
            });
        }

        AudioTrack createAudioTrackV21(boolean tunneling, AudioAttributes audioAttributes,
                int audioSessionId) {
            var format = new AudioFormat.Builder().setSampleRate(outputSampleRate)
                    .setChannelMask(outputChannelConfig).setEncoding(outputEncoding).build();
            return (AudioTrack) dispatch(TRACK, null, new Object[] {audioAttributes.platform(),
                format, bufferSize, AudioTrack.MODE_STREAM, audioSessionId},
                (self, args) -> new AudioTrack((android.media.AudioAttributes) args[0],
                        (AudioFormat) args[1], (Integer) args[2], (Integer) args[3],
                        (Integer) args[4]));
        }
    }
}
