/*
 * Stand-in for libxposed's API (io.github.libxposed:api), which no registry here serves: the
 * module lifecycle and its parameters, as far as this module uses them.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.util.List;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    interface HotReloadedParam {
        String getProcessName();

        Object getSavedInstanceState();

        List<XposedInterface.HookHandle> getOldHookHandles();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    default void onHotReloaded(HotReloadedParam param) {
    }
}
