/*
 * Hooks the target app's audio path through the libxposed module API and keeps those hooks across
 * module hot reloads. onPackageReady runs install once in the target process, using a SinkBinding
 * resolved from the base and split APKs. onHotReloading hands the hooked method and DSP context to
 * the next instance, and onHotReloaded rebuilds the binding and replaces old hooks by id. The
 * configure hook swaps in matrix processors only for the duration of the host call, and only while
 * the "enabled" preference is true.
 */
package net.renvezo.galaxydownmixervector;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class HookEntry extends XposedModule {
    private static final String TAG = "GalaxyDownmixerVector";
    static final String TARGET = "com.apple.android.music";

    private final ReloadGate gate = new ReloadGate();
    private final DspRuntime dsp = new DspRuntime(this::remotePreferences);
    private volatile Method installed;
    private volatile SharedPreferences preferences;
    /**
     * Set before trying, so a failed install is not retried. The synchronized method keeps two
     * callbacks from both installing.
     */
    private boolean attempted;
    private boolean targetProcess;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        targetProcess = TARGET.equals(param.getProcessName());
    }

    @Override
    public synchronized void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (attempted || !targetProcess || !param.isFirstPackage()
                || !TARGET.equals(param.getPackageName())) {
            return;
        }
        attempted = true;
        try {
            ApplicationInfo app = param.getApplicationInfo();
            ArrayList<String> paths = new ArrayList<>();
            paths.add(app.sourceDir);
            if (app.splitSourceDirs != null) paths.addAll(List.of(app.splitSourceDirs));
            install(AppleDexResolver.resolve(param.getClassLoader(), paths.toArray(new String[0])),
                    List.of());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Failures are logged, not rethrown, and leave the app's own audio unchanged.
            Log.i(TAG, "Apple Music PCM layout unavailable; kept stock audio", e);
        }
    }

    @Override
    public boolean onHotReloading(XposedModuleInterface.HotReloadingParam param) {
        Method method = installed;
        // Declines when nothing was installed or the gate cannot be retired, so the old instance
        // keeps running. The saved state has one or two entries, matching what onHotReloaded
        // accepts.
        if (method == null || !gate.retire()) return false;
        param.setSavedInstanceState(new Object[] {method, dsp.context()});
        dsp.close();
        preferences = null;
        return true;
    }

    @Override
    public void onHotReloaded(XposedModuleInterface.HotReloadedParam param) {
        if (TARGET.equals(param.getProcessName())) {
            Object state = param.getSavedInstanceState();
            // Any other state shape falls through, unhooks the old handles and throws.
            if (state instanceof Object[] values && values.length >= 1 && values.length <= 2
                    && values[0] instanceof Method method) {
                if (values.length == 2 && values[1] instanceof Context context) {
                    dsp.context(context);
                }
                try {
                    install(SinkBinding.fromCandidate(method), param.getOldHookHandles());
                    return;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    throw new IllegalStateException("Could not reload Apple Music audio hooks", e);
                }
            }
        }
        param.getOldHookHandles().forEach(XposedInterface.HookHandle::unhook);
        throw new IllegalStateException("Missing Apple Music reload state");
    }

    private void install(SinkBinding binding, List<XposedInterface.HookHandle> previous)
            throws ReflectiveOperationException {
        HookInstaller installer = new HookInstaller(this, previous);
        try {
            // Only when no Context came from a previous instance. The Application is captured
            // after attach has run.
            if (dsp.context() == null) {
                installer.add(Application.class.getDeclaredMethod("attach", Context.class),
                        "apple-music-meter-context", chain -> {
                                Object result = chain.proceed();
                                if (chain.getThisObject() instanceof Application app
                                    && TARGET.equals(app.getPackageName())) {
                                dsp.context(app);
                            }
                            return result;
                        });
            }
            new TrackRouting(binding, dsp)
                    .install(this, binding.configure.getDeclaringClass().getClassLoader(), installer);
            installer.add(binding.configure, "apple-music-stereo-matrix", chain -> {
                if (!SinkBinding.accepts((Integer) chain.getArg(0), (Integer) chain.getArg(1),
                        (Integer) chain.getArg(2), chain.getArg(4)) || !gate.enter()) {
                    return chain.proceed();
                }
                try {
                    if (!enabled()) return chain.proceed();
                    SinkBinding.ScopedProcessors scoped;
                    try {
                        scoped = binding.attach(chain.getThisObject(), gate, dsp);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        Log.w(TAG, "Could not attach PCM matrix", e);
                        return chain.proceed();
                    }
                    // Null means no processors were swapped.
                    if (scoped == null) return chain.proceed();
                    try {
                        return chain.proceed();
                    } finally {
                        // Host processor arrays are restored after the call even if it throws. A
                        // restore failure is only logged.
                        try {
                            scoped.close();
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            Log.e(TAG, "Could not restore host processor arrays", e);
                        }
                    }
                } finally {
                    gate.leave();
                }
            });
            // Old hooks that were not reused are removed first, and only then is the gate opened
            // and the method recorded for a later reload.
            installer.finish();
            gate.open();
            installed = binding.configure;
            Log.i(TAG, "Apple Music PCM hook ready, version=" + BuildConfig.VERSION_NAME);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Unhooks both new and leftover old hooks before rethrowing.
            installer.clear();
            throw e;
        }
    }

    /**
     * A missing key or an unreadable store counts as disabled.
     */
    private boolean enabled() {
        try {
            return remotePreferences().getBoolean("enabled", false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Cached after the first fetch. It is cleared on hot reload.
     */
    private SharedPreferences remotePreferences() {
        SharedPreferences value = preferences;
        if (value != null) return value;
        return preferences = getRemotePreferences("downmixer");
    }
}
