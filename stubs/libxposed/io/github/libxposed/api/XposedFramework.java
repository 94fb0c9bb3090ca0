/*
 * Stand-in for the Xposed framework itself, which cannot run on this JVM: its module loader, its
 * hook registry, the dispatch that its ART hooks perform when the target calls a hooked method or
 * constructor, hot reload, and its remote preferences (the running application's own
 * SharedPreferences, the same ones that the service stand-in hands to the settings screen).
 */
package io.github.libxposed.api;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.service.XposedService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedFramework {
    private static final String TAG = "XposedFramework";
    private static final Map<Executable, List<Hook>> HOOKS = new HashMap<>();
    private static final Map<String, XposedModule> LOADED = new HashMap<>();
    private static final List<Runnable[]> SERVICE_LISTENERS = new ArrayList<>();
    private static boolean running;

    private XposedFramework() {
    }

    /** The body of a hooked method or constructor, run when its hookers' chain proceeds. */
    public interface Original {
        Object call(Object thisObject, Object[] args) throws Throwable;
    }

    /** Starts the framework: the service binds to every listener, now and later. */
    public static synchronized void start() {
        running = true;
        SERVICE_LISTENERS.forEach(listener -> post(listener[0]));
    }

    /** Stops the framework: hooks and loaded modules go, and the service dies for its listeners. */
    public static synchronized void stop() {
        if (running) SERVICE_LISTENERS.forEach(listener -> post(listener[1]));
        running = false;
        HOOKS.clear();
        LOADED.clear();
        SERVICE_LISTENERS.clear();
    }

    public static synchronized void whenRunning(Runnable bind, Runnable died) {
        SERVICE_LISTENERS.add(new Runnable[] {bind, died});
        if (running) post(bind);
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Loads each module that META-INF/xposed/java_init.list names into a process, as the framework
     * does when the process starts, and hands it the package that the process loads.
     */
    public static List<XposedModule> load(String processName, String packageName,
            boolean firstPackage, ApplicationInfo app, ClassLoader classLoader)
            throws IOException, ReflectiveOperationException {
        var modules = new ArrayList<XposedModule>();
        var list = XposedFramework.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/java_init.list");
        if (list == null) throw new IOException("META-INF/xposed/java_init.list");
        try (var reader = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank()) {
                    modules.add((XposedModule) Class.forName(line.strip()).getConstructor()
                            .newInstance());
                }
            }
        }
        for (var module : modules) {
            synchronized (XposedFramework.class) {
                LOADED.put(processName, module);
            }
            module.onModuleLoaded(() -> processName);
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                @Override public String getPackageName() { return packageName; }
                @Override public ApplicationInfo getApplicationInfo() { return app; }
                @Override public ClassLoader getClassLoader() { return classLoader; }
                @Override public boolean isFirstPackage() { return firstPackage; }
            });
        }
        return modules;
    }

    /**
     * Hot-reloads the module loaded in a process: the loaded entry may decline, else a new
     * instance of its class takes over its saved state and its hooks.
     */
    public static int hotReload(String processName) {
        XposedModule old;
        synchronized (XposedFramework.class) {
            old = LOADED.get(processName);
        }
        if (old == null) return XposedService.RELOAD_NO_TARGET;
        Object[] state = new Object[1];
        if (!old.onHotReloading(value -> state[0] = value)) return XposedService.RELOAD_DECLINED;
        try {
            var next = old.getClass().getConstructor().newInstance();
            var handles = new ArrayList<XposedInterface.HookHandle>(owned(old));
            next.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
                @Override public String getProcessName() { return processName; }
                @Override public Object getSavedInstanceState() { return state[0]; }
                @Override public List<XposedInterface.HookHandle> getOldHookHandles() {
                    return handles;
                }
            });
            synchronized (XposedFramework.class) {
                for (var hook : owned(old)) hook.owner = next;
                LOADED.put(processName, next);
            }
            return XposedService.RELOAD_SUCCESS;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            Log.w(TAG, "Hot reload failed", failure);
            return XposedService.RELOAD_DECLINED;
        }
    }

    private static synchronized List<Hook> owned(XposedModule module) {
        var result = new ArrayList<Hook>();
        HOOKS.values().forEach(list -> list.stream().filter(hook -> hook.owner == module)
                .forEach(result::add));
        return result;
    }

    /** How many hooks are in place on an executable. */
    public static synchronized int hooks(Executable executable) {
        return HOOKS.getOrDefault(executable, List.of()).size();
    }

    /** What the framework's ART hook does when a hooked executable is called. */
    public static Object invoke(Executable executable, Object thisObject, Object[] args,
            Original original) throws Throwable {
        List<Hook> hooks;
        synchronized (XposedFramework.class) {
            hooks = List.copyOf(HOOKS.getOrDefault(executable, List.of()));
        }
        return new Call(hooks, 0, thisObject, args, original).proceed();
    }

    public static SharedPreferences preferences(String group) {
        return ActivityThread.currentApplication().getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    static XposedInterface.HookBuilder hook(XposedModule module, Executable executable) {
        var hook = new Hook(module, executable);
        return new XposedInterface.HookBuilder() {
            @Override public XposedInterface.HookBuilder setId(String id) {
                hook.id = id;
                return this;
            }

            @Override public XposedInterface.HookBuilder setExceptionMode(
                    XposedInterface.ExceptionMode mode) {
                hook.mode = mode;
                return this;
            }

            @Override public XposedInterface.HookHandle intercept(XposedInterface.Hooker hooker) {
                hook.hooker = hooker;
                synchronized (XposedFramework.class) {
                    HOOKS.computeIfAbsent(executable, key -> new ArrayList<>()).add(hook);
                }
                return hook;
            }
        };
    }

    private static final class Hook implements XposedInterface.HookHandle {
        private final Executable executable;
        private XposedModule owner;
        private String id;
        private XposedInterface.ExceptionMode mode;
        private volatile XposedInterface.Hooker hooker;

        Hook(XposedModule owner, Executable executable) {
            this.owner = owner;
            this.executable = executable;
        }

        @Override public String getId() { return id; }

        @Override public Executable getExecutable() { return executable; }

        @Override public XposedInterface.HookHandle replaceHook(XposedInterface.Hooker value) {
            synchronized (XposedFramework.class) {
                if (!HOOKS.getOrDefault(executable, List.of()).contains(this)) {
                    throw new IllegalStateException("Hook " + id + " is not in place");
                }
            }
            hooker = value;
            return this;
        }

        @Override public void unhook() {
            synchronized (XposedFramework.class) {
                var list = HOOKS.get(executable);
                if (list != null && list.remove(this) && list.isEmpty()) HOOKS.remove(executable);
            }
        }
    }

    /** One link of a hooked call: the hookers from index on, then the original. */
    private static final class Call implements XposedInterface.Chain {
        private final List<Hook> hooks;
        private final int index;
        private final Object thisObject;
        private final Object[] args;
        private final Original original;
        private boolean proceeded;
        private Object result;
        private Throwable failure;

        Call(List<Hook> hooks, int index, Object thisObject, Object[] args, Original original) {
            this.hooks = hooks;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
            this.original = original;
        }

        @Override public Object getThisObject() { return thisObject; }

        @Override public Object getArg(int index) { return args[index]; }

        @Override public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override public Object proceed(Object[] with) throws Throwable {
            proceeded = true;
            try {
                return result = run(with);
            } catch (Throwable thrown) {
                throw failure = thrown;
            }
        }

        private Object run(Object[] with) throws Throwable {
            if (index == hooks.size()) return original.call(thisObject, with);
            var hook = hooks.get(index);
            var next = new Call(hooks, index + 1, thisObject, with, original);
            try {
                return hook.hooker.intercept(next);
            } catch (Throwable thrown) {
                // In PROTECTIVE mode a hooker's own exception is logged and the original runs;
                // what the original itself throws still reaches the caller.
                if (hook.mode != XposedInterface.ExceptionMode.PROTECTIVE || thrown == next.failure) {
                    throw thrown;
                }
                Log.e(TAG, "Hook " + hook.id + " threw; running the original", thrown);
                return next.proceeded ? next.result : next.proceed();
            }
        }
    }
}
