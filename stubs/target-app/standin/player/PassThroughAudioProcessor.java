/*
 * Stand-in for the stages of the target app's processor chains (the target app is not here): each
 * passes its input through unchanged and reports itself inactive, so the sink skips it.
 */
package standin.player;

import java.nio.ByteBuffer;

public class PassThroughAudioProcessor implements AudioProcessor {
    protected ByteBuffer output = EMPTY_BUFFER;
    private boolean ended;

    @Override public AudioFormat configure(AudioFormat inputAudioFormat) {
        return inputAudioFormat;
    }

    @Override public boolean isActive() {
        return false;
    }

    @Override public void queueInput(ByteBuffer inputBuffer) {
        output = inputBuffer.slice();
        inputBuffer.position(inputBuffer.limit());
    }

    @Override public void queueEndOfStream() {
        ended = true;
    }

    @Override public ByteBuffer getOutput() {
        ByteBuffer value = output;
        output = EMPTY_BUFFER;
        return value;
    }

    @Override public boolean isEnded() {
        return ended && !output.hasRemaining();
    }

    @Override public void flush() {
        output = EMPTY_BUFFER;
        ended = false;
    }

    @Override public void reset() {
        flush();
    }

    public static final class ResamplingAudioProcessor extends PassThroughAudioProcessor {
    }

    public static final class ChannelMappingAudioProcessor extends PassThroughAudioProcessor {
    }

    public static final class TrimmingAudioProcessor extends PassThroughAudioProcessor {
    }
}
