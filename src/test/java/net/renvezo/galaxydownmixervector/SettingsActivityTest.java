package net.renvezo.galaxydownmixervector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.github.libxposed.api.XposedFramework;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen as Robolectric starts it from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Read directly here; XposedFramework.preferences returns this same store for group
     * "downmixer", since it uses the running application's SharedPreferences.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("downmixer", Context.MODE_PRIVATE);
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void launch() throws ClassNotFoundException {
        // Started before launch, so any listener added through whenRunning has its bind posted at
        // once; idle() below runs it.
        XposedFramework.start();
        controller = ScreenExample.launch();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // stop clears the framework's static hooks, modules and listeners, which would otherwise
        // carry over into the next test.
        controller.close();
        XposedFramework.stop();
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void withoutServiceControlsAreOff() throws ClassNotFoundException {
        // Undoes the @Before launch and relaunches with the framework stopped, so no bind is
        // posted and the screen stays disconnected.
        controller.close();
        XposedFramework.stop();
        controller = ScreenExample.launch();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connect), text(R.id.service_status));
        for (int id : new int[] {R.id.enable, R.id.eq, R.id.mute, R.id.reload}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        activity.findViewById(R.id.enable).performClick();
        assertFalse(preferences.contains("enabled"));
    }

    @Test
    public void enableWritesTheSetting() {
        assertEquals(activity.getString(R.string.connected), text(R.id.service_status));
        activity.findViewById(R.id.enable).performClick();
        assertTrue(preferences.getBoolean("enabled", false));
    }

    /**
     * Opens two dialogs in turn: the route list, then the editor, whose custom view holds the
     * EditText as child 0. Route 2 is the one stored under the "wired" keys below.
     */
    private EditText openEq(int route) {
        activity.findViewById(R.id.eq).performClick();
        var routes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(routes).clickOnItem(route);
        var layout = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return (EditText) layout.getChildAt(0);
    }

    private void save() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
    }

    @Test
    public void eqIsCheckedSavedAndRemoved() {
        var field = openEq(2);
        field.setText("Preamp: -3 dB\nFilter: ON PK Fc 100 Hz Gain 99 dB Q 1");
        save();
        // The out-of-range filter line is rejected with a field error, and nothing is stored.
        assertEquals(activity.getString(R.string.eq_invalid, 2), field.getError().toString());
        assertFalse(preferences.contains(DspRuntime.eqKey("wired")));

        field.setText("Preamp: -3 dB");
        save();
        // Valid text is stored verbatim, and the same route's swap flag is written as false; the
        // default true would fail this.
        assertEquals("Preamp: -3 dB", preferences.getString(DspRuntime.eqKey("wired"), null));
        assertFalse(preferences.getBoolean(DspRuntime.swapKey("wired"), true));

        field = openEq(2);
        assertEquals("Preamp: -3 dB", field.getText().toString());
        // Saving empty text removes the key rather than storing an empty string.
        field.setText("");
        save();
        assertFalse(preferences.contains(DspRuntime.eqKey("wired")));
    }

    @Test
    public void muteDialogWritesTheMask() {
        activity.findViewById(R.id.mute).performClick();
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking items 0 and 3 sets bits 0 and 3: 1 + 8 = 0b1001.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The mask is read only after 100 ms of main-looper time, so a posted or delayed write is
        // still counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0b1001, preferences.getInt(DspRuntime.MUTE, 0));
    }

    @Test
    public void meterStatusFollowsTheWriter() throws Exception {
        HostExample.installTarget(null);
        var looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(20));
        assertEquals(activity.getString(R.string.meter_wait), text(R.id.meter_status));
        assertTrue(preferences.getLong(DspRuntime.METER, 0) > 0);
        try (var writer = MeterProvider.Writer.connect(RuntimeEnvironment.getApplication())) {
            writer.publish(new float[14], new float[14]);
            // Even all-zero levels count as a publish. Status is active 20 ms later and back to
            // wait 600 ms after that, so the timeout lies above 20 ms and at most 620 ms.
            looper.idleFor(Duration.ofMillis(20));
            assertEquals(activity.getString(R.string.meter_active), text(R.id.meter_status));
            looper.idleFor(Duration.ofMillis(600));
            assertEquals(activity.getString(R.string.meter_wait), text(R.id.meter_status));
        }
    }

    @Test
    public void reloadWithNothingLoaded() throws InterruptedException {
        activity.findViewById(R.id.reload).performClick();
        assertEquals(activity.getString(R.string.reload_loading), text(R.id.reload_status));
        // The result arrives asynchronously. The loop allows up to 100 × 20 ms of real time,
        // idling the main looper on each try to deliver it.
        for (int tries = 0; tries < 100 && text(R.id.reload_status).equals(
                activity.getString(R.string.reload_loading)); tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // hotReload answers RELOAD_NO_TARGET when no module is recorded for the process, and this
        // status shows that answer.
        assertEquals(activity.getString(R.string.reload_no_target), text(R.id.reload_status));
    }
}
