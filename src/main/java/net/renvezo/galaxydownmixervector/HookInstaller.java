/*
 * Installs hooks under stable ids, reusing handles from a previous module instance. A handle with
 * the same id and the same target gets its hooker replaced, while one with the same id but another
 * target is unhooked and re-created. finish removes old hooks nobody re-added, and clear rolls
 * back everything after a failed install.
 */
package net.renvezo.galaxydownmixervector;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class HookInstaller {
    private final XposedModule module;
    private final HashMap<String, XposedInterface.HookHandle> old = new HashMap<>();
    private final List<XposedInterface.HookHandle> installed = new ArrayList<>();

    HookInstaller(XposedModule module, List<XposedInterface.HookHandle> previous) {
        this.module = module;
        for (XposedInterface.HookHandle hook : previous) old.put(hook.getId(), hook);
    }

    void add(Executable executable, String id, XposedInterface.Hooker hooker) {
        XposedInterface.HookHandle previous = old.remove(id);
        if (previous != null) {
            if (executable.equals(previous.getExecutable())) {
                installed.add(previous.replaceHook(hooker));
                return;
            }
            previous.unhook();
        }
        // Each new hook carries its id so a later reload can match it.
        installed.add(module.hook(executable)
                .setId(id)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(hooker));
    }

    void finish() {
        old.values().forEach(XposedInterface.HookHandle::unhook);
    }

    void clear() {
        for (Collection<XposedInterface.HookHandle> list : List.of(installed, old.values())) {
            for (XposedInterface.HookHandle hook : list) {
                // Each unhook is attempted even if an earlier one failed.
                try { hook.unhook(); } catch (RuntimeException ignored) {}
            }
        }
    }
}
