/*
 * Stand-in for the target app's float chain (the target app is not here): turns 24- and 32-bit
 * integer PCM into float PCM, and passes any other encoding through.
 */
package standin.player;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FloatResamplingAudioProcessor extends PassThroughAudioProcessor {
    private int encoding;

    @Override public AudioFormat configure(AudioFormat input) {
        encoding = input.encoding;
        return isActive() ? new AudioFormat(input.sampleRate, input.channelCount, AudioSink.PCM_FLOAT)
                : input;
    }

    @Override public boolean isActive() {
        return encoding == AudioSink.PCM_24 || encoding == AudioSink.PCM_32;
    }

    @Override public void queueInput(ByteBuffer input) {
        input.order(ByteOrder.LITTLE_ENDIAN);
        int bytes = encoding == AudioSink.PCM_24 ? 3 : 4;
        output = ByteBuffer.allocateDirect(input.remaining() / bytes * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        while (input.remaining() >= bytes) {
            int sample = bytes == 4 ? input.getInt()
                    : (input.get() & 0xff) << 8 | (input.get() & 0xff) << 16 | input.get() << 24;
            output.putFloat(sample / 2147483648f);
        }
        output.flip();
    }
}
