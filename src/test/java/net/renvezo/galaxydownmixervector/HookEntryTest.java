/*
 * Tests HookEntry as XposedFramework loads it into the target's process under Robolectric. Most
 * tests start the target through HostExample.startTarget, write settings into the same "downmixer"
 * preferences, and play HostExample.pcm buffers through AudioSink. step keeps the order that
 * settings need: a short buffer asks for them, the main looper reads them, and a fresh
 * configuration plays. The tests cover where hooks install, per-channel gains, the stock chain
 * when the module is off, EQ route fallback, swap and mute, parse errors with their line numbers,
 * track attributes and reuse, the meter lease and the provider's caller checks, and hot reload.
 * The framework is stopped after each test.
 */
package net.renvezo.galaxydownmixervector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.XposedService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import standin.player.AudioSink;

/** The hooked side, with HookEntry loaded by the framework stand-in into the target's process. */
@RunWith(RobolectricTestRunner.class)
public class HookEntryTest {
    /**
     * Path to the target APK, taken from the target.apk system property.
     */
    private static final String APK = System.getProperty("target.apk");
    private static final String TARGET = HookEntry.TARGET;
    /**
     * 10^-0.9 ≈ 0.126, an amplitude of −18 dB; every expected output level is scaled by it.
     */
    private static final double HEADROOM = Math.pow(10, -0.9);
    /**
     * 960 frames is 20 ms at 48 kHz. DELAY is the frame index at which a non-LFE channel first
     * reaches its settled value; both sides are silent before it.
     */
    private static final int FRAMES = 960, DELAY = 172;
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("downmixer", Context.MODE_PRIVATE);
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @After
    public void stopFramework() {
        XposedFramework.stop();
    }

    /**
     * The seven-argument configure, looked up so its hooks can be counted and intercepted.
     */
    private static Method configure() throws NoSuchMethodException {
        return AudioSink.class.getDeclaredMethod("configure", int.class, int.class, int.class,
                int.class, int[].class, int.class, int.class);
    }

    private AudioSink enabledTarget() throws Throwable {
        HostExample.startTarget(TARGET, APK);
        preferences.edit().putBoolean("enabled", true).commit();
        return new AudioSink();
    }

    /** Plays one buffer and returns the stereo frames that reached the track for it. */
    private static double[][] play(AudioSink sink, int encoding, ByteBuffer pcm) {
        // played() accumulates all output, so only the bytes past this point belong to this
        // buffer.
        int before = sink.played().length;
        sink.handleBuffer(pcm, 0);
        var out = ByteBuffer.wrap(sink.played()).order(ByteOrder.LITTLE_ENDIAN).position(before);
        // 4 bytes per frame for 16-bit stereo, 8 for float.
        var frames = new double[out.remaining() / (encoding == AudioSink.PCM_16 ? 4 : 8)][2];
        for (double[] frame : frames) {
            for (int side = 0; side < 2; side++) {
                frame[side] = encoding == AudioSink.PCM_16 ? out.getShort() / 32768.0 : out.getFloat();
            }
        }
        return frames;
    }

    /**
     * Half scale on one channel from frame 0 on, once the runtime has read the settings: the
     * first buffer asks for them, the main looper reads them, then a new configuration plays.
     */
    private double[][] step(AudioSink sink, int encoding, int channel) {
        // Advances the clock 600 ms before the settings are asked for again.
        looper.idleFor(Duration.ofMillis(600));
        sink.configure(encoding, 12, 48_000, 0, null, 0, 0);
        // The 16-frame buffer only triggers the settings request; its output is discarded.
        play(sink, encoding, HostExample.pcm(encoding, channel, 16));
        looper.idle();
        // Reconfiguring makes the next playback use the settings just read.
        sink.configure(encoding, 12, 48_000, 0, null, 0, 0);
        return play(sink, encoding, HostExample.pcm(encoding, channel, FRAMES));
    }

    /**
     * Only the last frame is checked, within 1e-3, after filters and delays have settled.
     */
    private void assertSettled(double left, double right, double[][] frames) {
        assertEquals(left, frames[FRAMES - 1][0], 1e-3);
        assertEquals(right, frames[FRAMES - 1][1], 1e-3);
    }

    @Test
    public void installsOnlyInTheTargetProcessWithItsDex() throws Throwable {
        HostExample.startTarget(TARGET, APK);
        // Each of the three methods carries exactly one hook.
        assertEquals(1, XposedFramework.hooks(configure()));
        assertEquals(1, XposedFramework.hooks(AudioSink.Configuration.class.getMethod(
                "canReuseAudioTrack", AudioSink.Configuration.class)));
        assertEquals(1, XposedFramework.hooks(Application.class.getDeclaredMethod("attach",
                Context.class)));
        // Stopped so the loads below start with no hooks.
        XposedFramework.stop();

        // A zip with a manifest entry but no dex.
        var noDex = File.createTempFile("nodex", ".apk");
        try (var zip = new ZipOutputStream(new FileOutputStream(noDex))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        var notZip = File.createTempFile("broken", ".apk");
        Files.writeString(notZip.toPath(), "not a zip");
        var info = HostExample.installTarget(APK);
        var loader = getClass().getClassLoader();
        // A secondary process, a target that is not the first package, and APKs with no dex or no
        // zip at all must each install nothing.
        XposedFramework.load(TARGET + ":remote", TARGET, true, info, loader);
        XposedFramework.load(TARGET, TARGET, false, info, loader);
        for (var apk : new File[] {noDex, notZip}) {
            var other = new ApplicationInfo(info);
            other.sourceDir = apk.getPath();
            XposedFramework.load(TARGET, TARGET, true, other, loader);
        }
        assertEquals(0, XposedFramework.hooks(configure()));
    }

    @Test
    public void downmixesEachChannelWhereTheMatrixSays() throws Throwable {
        var sink = enabledTarget();
        // full ≈ 0.5 × 0.126 ≈ 0.0629; centre ≈ 0.0445 on each side, which is 3 dB below full.
        double full = 0.5 * HEADROOM, centre = full * Math.sqrt(0.5);
        for (int encoding : new int[] {AudioSink.PCM_16, AudioSink.PCM_32}) {
            for (int channel = 0; channel < 12; channel++) {
                var frames = step(sink, encoding, channel);
                assertEquals(FRAMES, frames.length);
                if (channel == 3) {
                    // The LFE is low-passed, not delayed, and its DC gain reaches both sides.
                    assertTrue(frames[1][0] < 0.01 * full && frames[DELAY / 2][0] > 0.1 * full);
                    assertEquals(frames[DELAY][0], frames[DELAY][1], 0);
                    // The settled level is 2.26464431 × full on both sides.
                    assertSettled(2.26464431 * full, 2.26464431 * full, frames);
                    continue;
                }
                // Exact zero: nothing of the channel reaches either side before DELAY.
                assertEquals(0, frames[DELAY - 1][0] + frames[DELAY - 1][1], 0);
                // Channel 2 is split equally; the remaining even channels go left and odd channels
                // go right.
                if (channel == 2) assertSettled(centre, centre, frames);
                else if (channel % 2 == 0) assertSettled(full, 0, frames);
                else assertSettled(0, full, frames);
                // The output is already at its final level at DELAY, so it arrives without a ramp.
                assertEquals(frames[FRAMES - 1][0], frames[DELAY][0], 1e-4);
            }
        }
    }

    @Test
    public void disabledOrTenChannelsKeepTheStockChain() throws Throwable {
        var sink = enabledTarget();
        // The processors before any 12-channel configuration in this test.
        var stock = sink.integerProcessors();
        // A 10-channel stream and a disabled module both leave the chain untouched.
        sink.configure(AudioSink.PCM_16, 10, 48_000, 0, null, 0, 0);
        preferences.edit().putBoolean("enabled", false).commit();
        sink.configure(AudioSink.PCM_16, 12, 48_000, 0, null, 0, 0);
        assertSame(stock, sink.integerProcessors());
        // No processor was appended that could hold the reload back.
        assertEquals(XposedService.RELOAD_SUCCESS, XposedFramework.hotReload(TARGET));
        preferences.edit().putBoolean("enabled", true).commit();
        sink.configure(AudioSink.PCM_16, 12, 48_000, 0, null, 0, 0);
        assertSame(stock, sink.integerProcessors());
    }

    @Test
    public void eqFollowsDeviceThenTypeRouteThenDefault() throws Throwable {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        // Tracks report wired headphones as their routed device.
        ShadowAudioTrack.setRoutedDevice(device);
        var sink = enabledTarget();
        preferences.edit().putString(DspRuntime.eqKey("default"), "Preamp: -12 dB")
                .putString(DspRuntime.eqKey("wired"), "Preamp: -6 dB")
                .putString(DspRuntime.eqKey(DspRuntime.deviceKey(device)), "Preamp: -3 dB")
                .commit();
        double full = 0.5 * HEADROOM;
        // The device key wins: 0.0629 × 10^(−3/20) ≈ 0.0446. Removing it falls back to the wired
        // route (×0.501 ≈ 0.0315), and then to default (×0.251 ≈ 0.0158).
        assertSettled(full * Math.pow(10, -3 / 20.0), 0, step(sink, AudioSink.PCM_16, 0));
        preferences.edit().remove(DspRuntime.eqKey(DspRuntime.deviceKey(device))).commit();
        assertSettled(full * Math.pow(10, -6 / 20.0), 0, step(sink, AudioSink.PCM_16, 0));
        preferences.edit().remove(DspRuntime.eqKey("wired")).commit();
        assertSettled(full * Math.pow(10, -12 / 20.0), 0, step(sink, AudioSink.PCM_16, 0));
    }

    @Test
    public void swapMuteAndRejectedText() throws Throwable {
        var sink = enabledTarget();
        double full = 0.5 * HEADROOM;
        preferences.edit().putBoolean(DspRuntime.swapKey("default"), true).commit();
        // Swap moves channel 0 from the left side to the right.
        assertSettled(0, full, step(sink, AudioSink.PCM_32, 0));
        // Bit 1 set, so input channel 1 is silenced on both sides.
        preferences.edit().remove(DspRuntime.swapKey("default")).putInt(DspRuntime.MUTE, 0b10)
                .commit();
        assertSettled(0, 0, step(sink, AudioSink.PCM_32, 1));
        preferences.edit().remove(DspRuntime.MUTE)
                .putString(DspRuntime.eqKey("default"), "Filter: ON LP Fc 1000 Hz").commit();
        assertSettled(full, 0, step(sink, AudioSink.PCM_32, 0));
    }

    @Test
    public void eqRejectionsCarryTheirLineNumber() {
        var band = "Filter: ON PK Fc 1000 Hz Gain -3 dB Q 1\n";
        // Each case pairs a text with the line number expected in the message: 2 for a bad second
        // line, 25 for the twenty-fifth band, 1 for a 5 Hz filter, and 0 for text one character
        // past 32 × 1024.
        String[][] cases = {{"Preamp: 1 dB\nChannel: C", "2"}, {band.repeat(25), "25"},
            {"Filter 1: ON PK Fc 5 Hz Gain 0 dB Q 1", "1"}, {"#".repeat(32 * 1024 + 1), "0"}};
        for (String[] rejected : cases) {
            assertEquals(rejected[1], assertThrows(IllegalArgumentException.class,
                    () -> EqProfile.parse(rejected[0])).getMessage());
        }
    }

    @Test
    public void matrixTracksAreStereoWithoutSpatializationAndNotReusedAcrossModes()
            throws Throwable {
        var sink = enabledTarget();
        step(sink, AudioSink.PCM_16, 0);
        AudioTrack matrix = sink.audioTrack();
        // The matrix track is stereo and never spatialized.
        assertEquals(2, matrix.getChannelCount());
        assertEquals(AudioAttributes.SPATIALIZATION_BEHAVIOR_NEVER,
                matrix.getAudioAttributes().getSpatializationBehavior());
        step(sink, AudioSink.PCM_16, 0);
        // A matrix configuration after another matrix configuration keeps the same track.
        assertSame(matrix, sink.audioTrack());
        // A stereo stream has the same output, which the sink alone would reuse the track for.
        sink.configure(AudioSink.PCM_16, 2, 48_000, 0, null, 0, 0);
        // 64 bytes is 16 frames of 16-bit stereo.
        sink.handleBuffer(ByteBuffer.allocate(64), 0);
        AudioTrack stock = sink.audioTrack();
        assertNotSame(matrix, stock);
        assertEquals(AudioAttributes.SPATIALIZATION_BEHAVIOR_AUTO,
                stock.getAudioAttributes().getSpatializationBehavior());
        step(sink, AudioSink.PCM_16, 0);
        // Going back to matrix mode builds a new track instead of reusing the stock one.
        assertNotSame(stock, sink.audioTrack());
    }

    @Test
    public void metersFollowTheLeaseAndOnlyServeTheTarget() throws Throwable {
        var sink = enabledTarget();
        var app = RuntimeEnvironment.getApplication();
        // Indices 0–11 are the input channels; here index 12 carries the 0.5 × HEADROOM output
        // level.
        float[] peak = new float[14], rms = new float[14];
        try (var reader = MeterProvider.start(app)) {
            // A lease written now is still current.
            preferences.edit().putLong(DspRuntime.METER, SystemClock.elapsedRealtime()).commit();
            step(sink, AudioSink.PCM_16, 0);
            looper.idleFor(Duration.ofMillis(150));
            play(sink, AudioSink.PCM_16, HostExample.pcm(AudioSink.PCM_16, 0, FRAMES));
            assertTrue(reader.sample(peak, rms));
            assertEquals(0.5, peak[0], 1e-3);
            assertEquals(0.5 * HEADROOM, peak[12], 1e-3);
            // Exact zero for a channel that carried only silence.
            assertEquals(0, rms[1], 0);

            // A lease exactly METER_LEASE old is treated as expired.
            preferences.edit().putLong(DspRuntime.METER, SystemClock.elapsedRealtime()
                    - DspRuntime.METER_LEASE).commit();
            looper.idleFor(Duration.ofMillis(600));
            reader.sample(peak, rms);
            play(sink, AudioSink.PCM_16, HostExample.pcm(AudioSink.PCM_16, 0, FRAMES));
            looper.idle();
            looper.idleFor(Duration.ofMillis(600));
            reader.sample(peak, rms);
            play(sink, AudioSink.PCM_16, HostExample.pcm(AudioSink.PCM_16, 0, FRAMES));
            // Once the expired lease has been read, playback no longer publishes fresh levels.
            assertFalse(reader.sample(peak, rms));

            var provider = Robolectric.setupContentProvider(MeterProvider.class,
                    MeterProvider.URI.getAuthority());
            shadowOf(provider).setCallingPackage(TARGET);
            // The target's package with the target's uid may attach; another uid or another
            // package is refused.
            assertTrue(provider.call("attach", null, null).containsKey("frames"));
            ShadowBinder.setCallingUid(HostExample.TARGET_UID + 1);
            assertThrows(SecurityException.class, () -> provider.call("attach", null, null));
            ShadowBinder.setCallingUid(HostExample.TARGET_UID);
            shadowOf(provider).setCallingPackage(app.getPackageName());
            assertThrows(SecurityException.class, () -> provider.call("attach", null, null));
        }
    }

    @Test
    public void hotReloadWaitsForTheAudioPathThenReusesHooks() throws Throwable {
        var sink = enabledTarget();
        int[] during = new int[1];
        // The probe asks for a reload from inside configure, while the audio path is running.
        var probe = new XposedModule() {}.hook(configure()).intercept(chain -> {
            during[0] = XposedFramework.hotReload(TARGET);
            return chain.proceed();
        });
        sink.configure(AudioSink.PCM_16, 12, 48_000, 0, null, 0, 0);
        assertEquals(XposedService.RELOAD_DECLINED, during[0]);
        probe.unhook();
        // The sink still holds the processors that configure appended.
        assertEquals(XposedService.RELOAD_DECLINED, XposedFramework.hotReload(TARGET));
        XposedFramework.stop();

        // On a fresh target with nothing configured, the reload succeeds, and the hook count stays
        // at 1, so the hooks are reused rather than added again.
        sink = enabledTarget();
        assertEquals(XposedService.RELOAD_SUCCESS, XposedFramework.hotReload(TARGET));
        assertEquals(1, XposedFramework.hooks(configure()));
        // Audio still comes out at full × 1 on the left after the reload.
        assertSettled(0.5 * HEADROOM, 0, step(sink, AudioSink.PCM_16, 0));
    }

    @Test
    public void reloadWithoutStateRemovesTheOldHooks() throws Exception {
        // A hook left over from a previous load, under the id the module uses.
        var old = new XposedModule() {}.hook(configure()).setId("apple-music-stereo-matrix")
                .intercept(XposedInterface.Chain::proceed);
        var param = new XposedModuleInterface.HotReloadedParam() {
            @Override public String getProcessName() { return TARGET; }
            // No saved state comes with this reload.
            @Override public Object getSavedInstanceState() { return null; }
            @Override public List<XposedInterface.HookHandle> getOldHookHandles() {
                return List.of(old);
            }
        };
        // The reload fails with IllegalStateException, but the old hook is removed anyway.
        assertThrows(IllegalStateException.class, () -> new HookEntry().onHotReloaded(param));
        assertEquals(0, XposedFramework.hooks(configure()));
    }
}
