/*
 * Keeps the per-track processing state that the audio path reads without blocking: the current
 * Settings (EQ profile, channel swap and mute mask) and an optional meter writer. The audio thread
 * calls poll with a timestamp, and at most once per 500 units this posts refresh to the main
 * looper. refresh reads the shared preferences and picks a route key from the device the weakly
 * held AudioTrack is routed to. It rebuilds Settings only when the stored values change, and opens
 * or drops the meter writer according to a time lease. close drops the writer and blocks later
 * refreshes.
 */
package net.renvezo.galaxydownmixervector;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.Supplier;

final class DspRuntime implements AutoCloseable {
    /**
     * Preference key for an int bitmask that is copied into Settings.muteMask.
     */
    static final String MUTE = "mute_inputs";
    /**
     * Preference key holding the elapsedRealtime in milliseconds when metering was requested; the
     * request stays valid for METER_LEASE, which is 9 seconds.
     */
    static final String METER = "meter_since";
    static final long METER_LEASE = 9_000;
    /**
     * ROUTES[0] is the fallback key when the device is unknown or no configuration is saved for
     * it.
     */
    static final String[] ROUTES = {"default", "speaker", "wired", "bluetooth", "usb"};

    private final Supplier<SharedPreferences> preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::refresh;
    /**
     * A weak reference, so this holder does not keep the track reachable; a cleared reference is
     * treated as having no device.
     */
    private volatile WeakReference<AudioTrack> track = new WeakReference<>(null);
    private volatile Context context;
    private volatile Settings settings = Settings.FLAT;
    private volatile MeterProvider.Writer writer;
    /**
     * Guarded by the lock taken in poll and written nowhere else.
     */
    private long nextPoll;
    private volatile boolean closed;

    DspRuntime(Supplier<SharedPreferences> preferences) {
        this.preferences = preferences;
    }

    Context context() {
        return context;
    }

    void context(Context context) {
        this.context = context;
    }

    void track(AudioTrack value) {
        track = new WeakReference<>(value);
    }

    /**
     * Throttles refreshes: poll(1000) posts and sets nextPoll to 1500, poll(1200) does nothing,
     * and poll(1500) posts again.
     */
    synchronized void poll(long now) {
        if (!closed && now >= nextPoll) {
            nextPoll = now + 500;
            handler.post(refresh);
        }
    }

    Settings settings() {
        return settings;
    }

    /**
     * Returns null unless the writer reports itself visible at now, so callers skip metering.
     */
    MeterProvider.Writer meter(long now) {
        final var current = writer;
        return current == null || !current.visible(now) ? null : current;
    }

    private void refresh() {
        if (closed) {
            return;
        }
        try {
            final var saved = preferences.get();
            final var value = track.get();
            final var device = value == null ? null : value.getRoutedDevice();
            final var fallback = route(device);
            // The hashed per-device key is preferred; the coarse type route is the first fallback.
            final var current = device == null ? fallback : deviceKey(device);
            // For example, wired headphones with no saved apo_device_… key but with apo_wired
            // saved resolve to "wired"; if neither key exists, "default" is used.
            final var route = saved.contains(eqKey(current)) ? current
                    : saved.contains(eqKey(fallback)) ? fallback : ROUTES[0];
            final var configuration = saved.getString(eqKey(route), "");
            final var swap = saved.getBoolean(swapKey(route), false);
            final var mute = saved.getInt(MUTE, 0);
            final var previous = settings;
            // Skips parsing when nothing changed; when only swap or mute changed, the already
            // parsed profile is reused.
            if (!previous.apo.equals(configuration) || previous.swap != swap
                    || previous.muteMask != mute) {
                try {
                    final var profile = previous.apo.equals(configuration)
                            ? previous.profile : EqProfile.parse(configuration);
                    settings = new Settings(configuration, profile, swap, mute);
                } catch (IllegalArgumentException rejected) {
                    // A rejected configuration also resets swap and mute, because FLAT carries
                    // false and 0.
                    settings = Settings.FLAT;
                }
            }

            final var now = SystemClock.elapsedRealtime();
            final var requestedAt = saved.getLong(METER, 0);
            // Drops the writer when there is no request, when the stamp lies ahead of now (the
            // clock restarts at boot), or when the lease has run out. With requestedAt 1000, now
            // 9999 keeps it and now 10000 drops it.
            if (requestedAt <= 0 || requestedAt > now || now - requestedAt >= METER_LEASE) {
                replaceWriter(null);
            } else if (meter(now) == null && context != null) {
                replaceWriter(MeterProvider.Writer.connect(context));
            }
        } catch (ErrnoException | RuntimeException transientPlatformOrStoreFailure) {
            // The realtime path must never observe UI/platform metadata failures.
        }
    }

    /**
     * The old writer is closed only after the field is swapped. After close, any incoming writer
     * is closed at once instead of being stored.
     */
    private synchronized void replaceWriter(MeterProvider.Writer value) {
        if (closed) {
            if (value != null) {
                value.close();
            }
            return;
        }
        final var previous = writer;
        writer = value;
        if (previous != null) {
            previous.close();
        }
    }

    @Override
    public synchronized void close() {
        replaceWriter(null);
        closed = true;
        handler.removeCallbacks(refresh);
    }

    static String eqKey(String route) {
        return "apo_" + route;
    }

    static String swapKey(String route) {
        return "swap_" + route;
    }

    static String labelKey(String route) {
        return "label_" + route;
    }

    /** Stable persisted identity for an individual route while keeping BT separate from wired. */
    static String deviceKey(AudioDeviceInfo device) {
        // The identity is the device type plus its address, or the product name when the address
        // is null or blank.
        final var address = device.getAddress();
        final var source = device.getType() + ":"
                + (address == null || address.isBlank() ? device.getProductName() : address);
        try {
            final var digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            final var result = new StringBuilder("device_");
            // Keeps the first 16 of the 32 digest bytes as 32 lowercase hex digits, so byte 0xA3
            // becomes "a3".
            for (var index = 0; index < 16; index++) {
                final var value = digest[index] & 0xff;
                result.append(Character.forDigit(value >>> 4, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Falls back to the coarse type route, so the value is still a usable key.
            return route(device);
        }
    }

    /**
     * Maps a device type to a coarse route key. Null and unlisted types give "default", and the
     * earpiece is grouped with the speaker.
     */
    static String route(AudioDeviceInfo device) {
        if (device == null) {
            return ROUTES[0];
        }
        return switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_LINE_ANALOG -> "wired";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_HEARING_AID,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BLE_SPEAKER,
                    AudioDeviceInfo.TYPE_BLE_BROADCAST -> "bluetooth";
            case AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_ACCESSORY,
                    AudioDeviceInfo.TYPE_USB_HEADSET -> "usb";
            default -> ROUTES[0];
        };
    }

    /**
     * FLAT is the starting value and the result of a rejected configuration: empty text, no bands,
     * no swap, no mutes.
     */
    record Settings(String apo, EqProfile profile, boolean swap, int muteMask) {
        static final Settings FLAT = new Settings("", EqProfile.FLAT, false, 0);
    }
}
