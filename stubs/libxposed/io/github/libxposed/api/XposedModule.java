/*
 * Stand-in for libxposed's API (io.github.libxposed:api), which no registry here serves: the base
 * class of a module entry. Hooks and preferences go to the framework stand-in, XposedFramework.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    public XposedModule() {
    }

    @Override
    public final HookBuilder hook(Executable executable) {
        return XposedFramework.hook(this, executable);
    }

    /** Nothing is inlined on this JVM, so there is nothing to deoptimize. */
    @Override
    public final boolean deoptimize(Executable executable) {
        return true;
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return XposedFramework.preferences(group);
    }
}
