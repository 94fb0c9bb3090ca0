/*
 * Settings screen for the module. onCreate wires views and listeners and registers for the Xposed
 * service. The controls stay disabled until onServiceBind supplies the remote "downmixer"
 * preferences, and every write goes through save, which commits synchronously and shows a toast on
 * failure. chooseRoute gathers route keys and labels. editEq edits one route's EQ text and swap
 * flag, taking imported files through onActivityResult. editMutes edits a channel bitmask, and
 * reload asks the service for a hot reload off the UI thread. Between onResume and onPause,
 * doFrame runs every display frame, renewing the meter lease in the preferences and sampling the
 * MeterProvider reader into MeterView.
 */
package net.renvezo.galaxydownmixervector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

/**
 * The module's settings: writes the remote preferences that DspRuntime and HookEntry read, shows
 * the live meters that the hooked side publishes, and asks the framework for a hot reload.
 */
public final class SettingsActivity extends Activity implements Choreographer.FrameCallback {
    /**
     * Request code for the document picker, matched in onActivityResult.
     */
    private static final int IMPORT = 1;
    /**
     * 32,768 bytes; readNBytes stops there, so a longer file is truncated. EqProfile.parse rejects
     * text of 32 × 1024 + 1 characters.
     */
    private static final int MAX_IMPORT = 32 * 1024;
    /** Renewed well inside DspRuntime.METER_LEASE. */
    private static final long LEASE_RENEWAL = DspRuntime.METER_LEASE / 3;
    /**
     * Indexed in step with DspRuntime.ROUTES in chooseRoute, so the two arrays must keep the same
     * order and length.
     */
    private static final int[] PROFILE_LABELS = {R.string.profile_default, R.string.profile_speaker,
        R.string.profile_wired, R.string.profile_bluetooth, R.string.profile_usb};

    private TextView serviceStatus, meterStatus, reloadStatus;
    private Switch enable;
    private View[] controls;
    private MeterView meters;
    /**
     * service and preferences are null while unbound; save and the lease write in doFrame check
     * preferences for that reason.
     */
    private XposedService service;
    private SharedPreferences preferences;
    /**
     * Non-null only between a successful onResume and onPause.
     */
    private MeterProvider.Reader reader;
    /**
     * Elapsed-realtime milliseconds at which the next lease write is due; 0 forces a write on the
     * next frame.
     */
    private long leaseAt;
    /**
     * The field of the most recently opened EQ dialog, which an import fills.
     */
    private EditText eqField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        serviceStatus = findViewById(R.id.service_status);
        meterStatus = findViewById(R.id.meter_status);
        reloadStatus = findViewById(R.id.reload_status);
        meters = findViewById(R.id.meters);
        enable = findViewById(R.id.enable);
        // These controls are enabled and disabled together by setControlsEnabled.
        controls = new View[] {enable, findViewById(R.id.eq), findViewById(R.id.mute),
            findViewById(R.id.reload)};
        // Disabled until the service binds, because their handlers read preferences.
        setControlsEnabled(false);
        enable.setOnCheckedChangeListener((view, checked) -> {
            // onServiceBind calls setChecked with the stored value, which fires this listener; the
            // comparison keeps that from writing the value back.
            if (preferences != null && checked != preferences.getBoolean("enabled", false)) {
                save(editor -> editor.putBoolean("enabled", checked));
            }
        });
        findViewById(R.id.eq).setOnClickListener(view -> chooseRoute());
        findViewById(R.id.mute).setOnClickListener(view -> editMutes());
        findViewById(R.id.reload).setOnClickListener(view -> reload());
        findViewById(R.id.about).setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(getString(R.string.about_text, BuildConfig.VERSION_NAME))
                .setPositiveButton(android.R.string.ok, null).show());
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override public void onServiceBind(XposedService bound) {
                service = bound;
                preferences = bound.getRemotePreferences("downmixer");
                serviceStatus.setText(R.string.connected);
                enable.setChecked(preferences.getBoolean("enabled", false));
                setControlsEnabled(true);
                // Forces the next frame to write the lease into the newly bound preferences.
                leaseAt = 0;
            }

            @Override public void onServiceDied(XposedService died) {
                // Clearing preferences makes save return false, which also stops the lease writes
                // in doFrame.
                service = null;
                preferences = null;
                serviceStatus.setText(R.string.connect);
                setControlsEnabled(false);
            }
        });
    }

    private void setControlsEnabled(boolean enabled) {
        for (View control : controls) control.setEnabled(enabled);
    }

    /** Commits one edit of the remote preferences; false, with save_failed shown, if it fails. */
    private boolean save(Consumer<SharedPreferences.Editor> edit) {
        // Returns false without a toast when unbound.
        if (preferences == null) return false;
        var editor = preferences.edit();
        edit.accept(editor);
        // commit writes synchronously and reports whether the write succeeded.
        if (editor.commit()) return true;
        Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** The five routes, the device routes saved before, then the outputs connected now. */
    private void chooseRoute() {
        // LinkedHashMap keeps insertion order, so the dialog items and the keys array built from
        // it line up by index.
        var routes = new LinkedHashMap<String, String>();
        for (int index = 0; index < DspRuntime.ROUTES.length; index++) {
            routes.put(DspRuntime.ROUTES[index], getString(PROFILE_LABELS[index]));
        }
        // An entry whose key starts with label_ marks a saved device route; the rest of the key is
        // the route and its value is the label.
        preferences.getAll().forEach((key, value) -> {
            if (key.startsWith("label_") && value instanceof String label) {
                routes.put(key.substring("label_".length()), label);
            }
        });
        for (AudioDeviceInfo device : getSystemService(AudioManager.class)
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // putIfAbsent keeps a saved label over the product name of a connected device with the
            // same key.
            routes.putIfAbsent(DspRuntime.deviceKey(device), String.valueOf(device.getProductName()));
        }
        var keys = routes.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(R.string.eq)
                .setItems(routes.values().toArray(new String[0]),
                        (dialog, which) -> editEq(keys[which], routes.get(keys[which])))
                .show();
    }

    private void editEq(String route, String label) {
        var layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels: at density 2 that gives 40 px at the sides and 20 px at the
        // top.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        var field = new EditText(this);
        field.setHint(getString(R.string.eq_hint, getString(R.string.eq_example)));
        // Empty when the route has no EQ of its own.
        field.setText(preferences.getString(DspRuntime.eqKey(route), ""));
        var swap = new CheckBox(this);
        swap.setText(R.string.eq_swap);
        swap.setChecked(preferences.getBoolean(DspRuntime.swapKey(route), false));
        layout.addView(field);
        layout.addView(swap);
        // A route without its own key falls back, as HookEntryTest shows, from the device to its
        // type route and then to default; the note tells the user so.
        if (!preferences.contains(DspRuntime.eqKey(route))) {
            var inherit = new TextView(this);
            inherit.setText(R.string.eq_inherit);
            layout.addView(inherit);
        }
        var importFile = new Button(this);
        importFile.setText(R.string.eq_import);
        // The picked file arrives in onActivityResult, which writes it into eqField.
        importFile.setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("text/*"), IMPORT));
        layout.addView(importFile);
        // Points imports at this dialog's field.
        eqField = field;
        // The positive button gets no listener here because the builder's listener would always
        // dismiss; the one set below dismisses only when saveEq succeeds.
        var dialog = new AlertDialog.Builder(this).setTitle(label).setView(layout)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(android.R.string.cancel, null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (saveEq(route, label, field, swap.isChecked())) dialog.dismiss();
        });
    }

    /** Checks the text with EqProfile.parse; a rejected text is marked and nothing is written. */
    private boolean saveEq(String route, String label, EditText field, boolean swap) {
        var text = field.getText().toString();
        // Blank text is not parsed; it removes the key below, so the route inherits again.
        if (!text.isBlank()) {
            try {
                EqProfile.parse(text);
            } catch (IllegalArgumentException rejected) {
                // parse's message is the number of the line it rejected, for example "2" for a bad
                // second line or "0" for text that is too long.
                field.setError(getString(R.string.eq_invalid,
                        Integer.parseInt(rejected.getMessage())));
                return false;
            }
        }
        // Any route outside the five fixed ones is a device route.
        var device = !Arrays.asList(DspRuntime.ROUTES).contains(route);
        // The EQ text, swap flag and label go out in one commit.
        return save(editor -> {
            if (text.isBlank()) editor.remove(DspRuntime.eqKey(route));
            else editor.putString(DspRuntime.eqKey(route), text);
            editor.putBoolean(DspRuntime.swapKey(route), swap);
            // Only device routes get a label, which chooseRoute later lists them under.
            if (device) editor.putString(DspRuntime.labelKey(route), label);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker, a missing result, and an import made before
        // any EQ dialog was opened.
        if (requestCode != IMPORT || resultCode != RESULT_OK || data == null || eqField == null) {
            return;
        }
        try (var input = getContentResolver().openInputStream(data.getData())) {
            if (input == null) throw new IOException("No stream");
            // The text is decoded as UTF-8 from at most MAX_IMPORT bytes and only fills the field;
            // it is checked when Save is pressed.
            eqField.setText(new String(input.readNBytes(MAX_IMPORT), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException failure) {
            Toast.makeText(this, R.string.eq_file_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** Bit n of mute_inputs silences input channel n. */
    private void editMutes() {
        // For example, a mask of 0b10 checks channel 1 only.
        int mask = preferences.getInt(DspRuntime.MUTE, 0);
        var checked = new boolean[MatrixDownmixer.CHANNELS];
        for (int channel = 0; channel < checked.length; channel++) {
            checked[channel] = (mask & (1 << channel)) != 0;
        }
        new AlertDialog.Builder(this).setTitle(R.string.input_mute_hint)
                .setMultiChoiceItems(Arrays.copyOf(MeterView.LABELS, MatrixDownmixer.CHANNELS),
                        checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    int value = 0;
                    for (int channel = 0; channel < checked.length; channel++) {
                        if (checked[channel]) value |= 1 << channel;
                    }
                    // The lambda needs an effectively final copy of the built mask.
                    final int muted = value;
                    save(editor -> editor.putInt(DspRuntime.MUTE, muted));
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void reload() {
        // The service is captured so that an unbind during the request, which nulls the field,
        // does not affect the running call.
        var bound = service;
        reloadStatus.setText(R.string.reload_loading);
        // The request runs off the UI thread; its result is posted back with runOnUiThread because
        // only that thread may touch the views.
        new Thread(() -> {
            int result = bound.requestHotReload(HookEntry.TARGET);
            runOnUiThread(() -> reloadStatus.setText(switch (result) {
                case XposedService.RELOAD_SUCCESS -> R.string.reload_success;
                case XposedService.RELOAD_NO_TARGET -> R.string.reload_no_target;
                case XposedService.RELOAD_UNSUPPORTED -> R.string.reload_unsupported;
                // Any other result, including RELOAD_DECLINED, asks the user to try again.
                default -> R.string.reload_retry;
            }));
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null when the meters cannot be started; then no frame callback is posted, so doFrame
        // never runs with a null reader.
        reader = MeterProvider.start(this);
        if (reader == null) {
            meterStatus.setText(R.string.meter_unavailable);
            return;
        }
        // Forces a lease write on the first frame after resuming.
        leaseAt = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        long now = SystemClock.elapsedRealtime();
        // leaseAt advances only when the commit succeeds, so a failed write is retried on the next
        // frame.
        if (preferences != null && now >= leaseAt
                && save(editor -> editor.putLong(DspRuntime.METER, now))) {
            leaseAt = now + LEASE_RENEWAL;
        }
        // Fills the view's peak and rms arrays and reports whether the data is fresh.
        boolean fresh = reader.sample(meters.peak, meters.rms);
        meters.update(fresh);
        meterStatus.setText(fresh ? R.string.meter_active : R.string.meter_wait);
        // Choreographer callbacks fire once, so each frame posts the next.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onPause() {
        // The callback is removed before the reader is closed, so doFrame never samples a closed
        // or null reader.
        Choreographer.getInstance().removeFrameCallback(this);
        if (reader != null) reader.close();
        reader = null;
        super.onPause();
    }
}
