/*
 * Stand-in for libxposed's service library (io.github.libxposed:service), which no registry here
 * serves: the framework's service as the module's own app sees it, backed by XposedFramework.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedFramework;

public final class XposedService {
    public static final int RELOAD_SUCCESS = 0;
    /** The running module declined the reload, or it failed. */
    public static final int RELOAD_DECLINED = 1;
    /** No process of the package runs the module. */
    public static final int RELOAD_NO_TARGET = 2;
    /** The framework cannot hot-reload. */
    public static final int RELOAD_UNSUPPORTED = 3;

    XposedService() {
    }

    /** The same preferences that the module reads through XposedModule.getRemotePreferences. */
    public SharedPreferences getRemotePreferences(String group) {
        return XposedFramework.preferences(group);
    }

    /** Hot-reloads the module in the package's process; blocks until it has run. */
    public int requestHotReload(String packageName) {
        return XposedFramework.hotReload(packageName);
    }
}
