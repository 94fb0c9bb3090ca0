/*
 * Finds one Apple Music audio-sink configure method by scanning app code with DexKit. Each APK
 * path that contains a classes.dex is searched for void methods whose parameters equal
 * SinkBinding.CONFIGURE_PARAMETERS. Each hit is loaded through the app's class loader and kept
 * only if it is an instance method on a class that passes SinkBinding.hasProcessorFields. Exactly
 * one distinct survivor must remain, and it is turned into a binding by SinkBinding.fromCandidate.
 */
package net.renvezo.galaxydownmixervector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.zip.ZipFile;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

final class AppleDexResolver {
    private AppleDexResolver() {
    }

    static SinkBinding resolve(ClassLoader loader, String[] apks)
            throws ReflectiveOperationException {
        // Loads the native dexkit library before any bridge is created.
        System.loadLibrary("dexkit");
        // The set merges equal Method objects, so the same method reached twice counts once toward
        // the uniqueness check.
        final var methods = new LinkedHashSet<Method>();
        for (var apk : apks) {
            // Paths with no classes.dex entry, or that cannot be opened, are skipped rather than
            // handed to DexKit.
            if (hasDex(apk)) {
                try (var bridge = DexKitBridge.create(apk)) {
                    for (var data : bridge.findMethod(FindMethod.create().matcher(
                            MethodMatcher.create()
                                    .returnType(void.class)
                                    .paramTypes(SinkBinding.CONFIGURE_PARAMETERS)))) {
                        try {
                            final var method = data.getMethodInstance(loader);
                            if (!Modifier.isStatic(method.getModifiers())
                                    && SinkBinding.hasProcessorFields(method.getDeclaringClass())) {
                                methods.add(method);
                            }
                        } catch (LinkageError | ReflectiveOperationException ignored) {
                            // Apparent matches must still resolve through the app loader.
                        }
                    }
                }
            }
        }
        // Zero hits and several hits both fail; the message carries the count, e.g. 2.
        if (methods.size() != 1) {
            throw new NoSuchMethodException("Ambiguous Apple Music audio sink: " + methods.size());
        }
        return SinkBinding.fromCandidate(methods.iterator().next());
    }

    /**
     * Any IOException, such as a missing or unreadable file, is reported as having no dex.
     */
    private static boolean hasDex(String path) {
        try (var apk = new ZipFile(path)) {
            return apk.getEntry("classes.dex") != null;
        } catch (IOException ignored) {
            return false;
        }
    }
}
