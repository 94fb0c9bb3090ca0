/*
 * Stand-in for libxposed's service library (io.github.libxposed:service), which no registry here
 * serves: binds the service while the framework stand-in, XposedFramework, runs.
 */
package io.github.libxposed.service;

import io.github.libxposed.api.XposedFramework;

public final class XposedServiceHelper {
    private static final XposedService SERVICE = new XposedService();

    private XposedServiceHelper() {
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    /** Called on the main thread: at once when the framework runs, else when it starts. */
    public static void registerListener(OnServiceListener listener) {
        XposedFramework.whenRunning(() -> listener.onServiceBind(SERVICE),
                () -> listener.onServiceDied(SERVICE));
    }
}
