/*
 * Stand-in for libxposed's API (io.github.libxposed:api), which no registry here serves: the
 * members this module calls, backed by the framework stand-in in XposedFramework.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    enum ExceptionMode { PROTECTIVE }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        String getId();

        Executable getExecutable();

        HookHandle replaceHook(Hooker hooker);

        void unhook();
    }

    HookBuilder hook(Executable executable);

    boolean deoptimize(Executable executable);

    SharedPreferences getRemotePreferences(String group);
}
