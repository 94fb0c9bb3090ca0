/*
 * Draws the settings screen to target/settings-screen.png while the hooked target plays, so the
 * meters show live levels. launch resolves the launcher activity from the manifest's intent and
 * pauses the Choreographer, so display frames follow the looper's clock. show starts the
 * framework, starts the target through HostExample, launches the screen and turns on its enable
 * switch. It then plays buffers on channels 0, 5 and 10, advancing the clock after each so frame
 * callbacks sample the meters. Finally it draws the decor view into a bitmap and writes it out.
 */
package net.renvezo.galaxydownmixervector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Switch;

import io.github.libxposed.api.XposedFramework;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import standin.player.AudioSink;

/**
 * Starts the settings screen from the manifest's launcher intent, with the framework stand-in
 * running and the host example's target playing, and saves a picture of it as
 * target/settings-screen.png. Robolectric is Android's host here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ScreenExample {
    /** The launcher activity that the manifest names, started from its launcher intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        var app = RuntimeEnvironment.getApplication();
        // The launch intent's component names the launcher activity class, which is then loaded by
        // name.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Display frames come every 16 ms of the looper's clock, as a real display's do.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Class.forName returns Class<?>, hence the unchecked cast.
        var type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so onResume has already
        // started the meter reader and posted the first frame callback.
        return Robolectric.buildActivity(type, intent).setup();
    }

    @After
    public void stopFramework() {
        XposedFramework.stop();
    }

    @Test
    public void show() throws Throwable {
        XposedFramework.start();
        HostExample.startTarget(HostExample.TARGET, System.getProperty("target.apk"));
        // Closing the controller at the end of the block ends the activity.
        try (var controller = launch()) {
            var looper = shadowOf(Looper.getMainLooper());
            looper.idle();
            controller.get().<Switch>findViewById(R.id.enable).setChecked(true);
            var sink = new AudioSink();
            sink.configure(AudioSink.PCM_16, 12, 48_000, 0, null, 0, 0);
            // Plays channels 0, 5 and 10.
            for (int channel = 0; channel < 12; channel += 5) {
                // 4,800 frames at 48 kHz is 100 ms of audio.
                sink.handleBuffer(HostExample.pcm(AudioSink.PCM_16, channel, 4_800), 0);
                // Advancing 120 ms runs the frame callbacks that sample the meters and renew the
                // lease.
                looper.idleFor(Duration.ofMillis(120));
            }
            var root = controller.get().getWindow().getDecorView();
            // The size comes from the decor view as laid out by setup under the w400dp-h800dp
            // qualifiers.
            var bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (var out = new FileOutputStream("target/settings-screen.png")) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/settings-screen.png");
        }
    }
}
