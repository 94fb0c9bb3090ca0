/*
 * Runs the hooked audio path end to end inside Robolectric. installTarget registers the target
 * package and makes MeterProvider see the target's package and uid as its caller. startTarget
 * loads the module through XposedFramework and then attaches a new Application through the
 * framework's dispatch, so the module's attach hook runs. play enables the module in the shared
 * "downmixer" preferences and walks both encodings and all twelve channels, printing the last
 * stereo frame that each pcm buffer produces, as read back by lastFrame. XposedFramework.start
 * must come before startTarget, and stopFramework stops the framework after each test.
 */
package net.renvezo.galaxydownmixervector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import standin.player.AudioSink;

/**
 * Does the host's part for the hooked side: the framework stand-in loads the module into the
 * target's process with the stand-in app's APK, the target's Application attaches, and 12-channel
 * PCM plays through the stand-in sink, one channel at a time. Prints the stereo frames that reach
 * the track. Robolectric is Android's host here.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Package name the module is loaded into, also used as the process name of the target's main
     * process.
     */
    static final String TARGET = "com.apple.android.music";
    /**
     * Given both to the installed package and to Binder's calling identity; HookEntryTest shows
     * that the provider refuses the call when the two differ.
     */
    static final int TARGET_UID = 10_123;
    /**
     * Frames per buffer in play: 256 frames of 12 channels.
     */
    static final int FRAMES = 256;

    /**
     * Installs the target and gives its calls to MeterProvider the calling identity that Binder
     * would give them.
     */
    static ApplicationInfo installTarget(String apk) {
        var info = new ApplicationInfo();
        info.packageName = TARGET;
        info.sourceDir = apk;
        info.uid = TARGET_UID;
        var pkg = new PackageInfo();
        pkg.packageName = TARGET;
        pkg.applicationInfo = info;
        // Registering the package lets createPackageContext(TARGET, 0) in startTarget resolve it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        // Sets up the provider under the authority of MeterProvider.URI and makes its calls appear
        // to come from the target package.
        shadowOf(Robolectric.setupContentProvider(MeterProvider.class,
                MeterProvider.URI.getAuthority())).setCallingPackage(TARGET);
        // The calling uid is global to ShadowBinder, so it also applies to later provider calls in
        // the same test.
        ShadowBinder.setCallingUid(TARGET_UID);
        return info;
    }

    /**
     * Loads the module into a process of the target as its first package, and attaches the
     * target's Application through the framework's dispatch.
     */
    static Application startTarget(String processName, String apk) throws Throwable {
        var info = installTarget(apk);
        // Passing true marks the target as the process's first package; HookEntryTest shows that
        // with false, or in a process other than the target's own, no hooks are installed.
        XposedFramework.load(processName, TARGET, true, info, HostExample.class.getClassLoader());
        var target = new Application();
        // attach is not public, so it is looked up by reflection and made accessible before it is
        // invoked.
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        // XposedFramework.invoke runs the call through any hooks on attach, with attach::invoke as
        // the last step, so the module sees the target's package context attaching.
        XposedFramework.invoke(attach, target, new Object[] {RuntimeEnvironment.getApplication()
                .createPackageContext(TARGET, 0)}, attach::invoke);
        return target;
    }

    /** Frames of 12-channel PCM with one channel at half scale and the others silent. */
    static ByteBuffer pcm(int encoding, int channel, int frames) {
        // Only PCM_16 gives 2-byte samples; every other encoding is written as 4-byte ints.
        int bytes = encoding == AudioSink.PCM_16 ? 2 : 4;
        var buffer = ByteBuffer.allocate(frames * 12 * bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < frames * 12; index++) {
            // Samples are interleaved, so index % 12 picks the channel. 1 << (bits - 2) is half of
            // full scale: 1 << 14 = 16384 = 0.5 × 32768 for 16-bit, and 1 << 30 = 0.5 × 2^31 for
            // 32-bit.
            int value = index % 12 == channel ? 1 << (bytes * 8 - 2) : 0;
            if (bytes == 2) buffer.putShort((short) value); else buffer.putInt(value);
        }
        // flip sets the limit to the bytes written and the position to 0, so the sink reads the
        // whole buffer from the start.
        return buffer.flip();
    }

    /** The last stereo frame written, as left and right in [-1, 1]. */
    static double[] lastFrame(AudioSink sink, int encoding) {
        // played() holds all output so far, so the last frame sits at the end of the buffer.
        var played = ByteBuffer.wrap(sink.played()).order(ByteOrder.LITTLE_ENDIAN);
        if (encoding == AudioSink.PCM_16) {
            // A 16-bit stereo frame is two shorts (4 bytes), so left is at limit − 4 and right at
            // limit − 2; dividing by 32768 maps them into [-1, 1).
            return new double[] {played.getShort(played.limit() - 4) / 32768.0,
                played.getShort(played.limit() - 2) / 32768.0};
        }
        // Non-16-bit input produces float stereo output, 8 bytes per frame.
        return new double[] {played.getFloat(played.limit() - 8), played.getFloat(played.limit() - 4)};
    }

    @After
    public void stopFramework() {
        // Stopping after every test lets the next test start the framework with no hooks left
        // over.
        XposedFramework.stop();
    }

    @Test
    public void play() throws Throwable {
        XposedFramework.start();
        startTarget(TARGET, System.getProperty("target.apk"));
        // commit writes synchronously, so the module is enabled and the default route has a −6 dB
        // preamp before the first buffer asks for the settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("downmixer", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", true)
                .putString(DspRuntime.eqKey("default"), "Preamp: -6 dB").commit();
        var sink = new AudioSink();
        for (int encoding : new int[] {AudioSink.PCM_16, AudioSink.PCM_32}) {
            System.out.println(encoding == AudioSink.PCM_16 ? "16-bit PCM in, 16-bit stereo out"
                    : "32-bit PCM in, float stereo out");
            for (int channel = 0; channel < 12; channel++) {
                // Reconfiguring for every channel gives the sink a new 12-channel, 48 kHz
                // configuration each time.
                sink.configure(encoding, 12, 48_000, 0, null, 0, 0);
                sink.handleBuffer(pcm(encoding, channel, FRAMES), 0);
                // The settings that the first buffer asked for are read on the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                // Only this second buffer is played with the settings read at the idle above, so
                // it is the one whose last frame is printed.
                sink.handleBuffer(pcm(encoding, channel, FRAMES), 0);
                double[] frame = lastFrame(sink, encoding);
                // LABELS is indexed by input channel.
                System.out.printf("  %-4s at 0.5 -> L %+.5f  R %+.5f%n", MeterView.LABELS[channel],
                        frame[0], frame[1]);
            }
        }
    }
}
