/* Stand-in for DexKit's method result (see DexKitBridge): resolves to a Method through a loader. */
package org.luckypray.dexkit.result;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class MethodData {
    private static final Map<String, Class<?>> PRIMITIVES = Map.of("Z", boolean.class,
            "B", byte.class, "C", char.class, "S", short.class, "I", int.class, "J", long.class,
            "F", float.class, "D", double.class);
    private final String declaringClass;
    private final String name;
    private final List<String> parameterTypes;

    public MethodData(String declaringClass, String name, List<String> parameterTypes) {
        this.declaringClass = declaringClass;
        this.name = name;
        this.parameterTypes = parameterTypes;
    }

    public Method getMethodInstance(ClassLoader loader)
            throws ClassNotFoundException, NoSuchMethodException {
        var parameters = new Class<?>[parameterTypes.size()];
        for (int index = 0; index < parameters.length; index++) {
            parameters[index] = type(parameterTypes.get(index), loader);
        }
        return type(declaringClass, loader).getDeclaredMethod(name, parameters);
    }

    private static Class<?> type(String descriptor, ClassLoader loader)
            throws ClassNotFoundException {
        var primitive = PRIMITIVES.get(descriptor);
        if (primitive != null) return primitive;
        // Lpackage/Name; names a class, and an array keeps its descriptor with dots.
        var name = descriptor.startsWith("[") ? descriptor.replace('/', '.')
                : descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        return Class.forName(name, false, loader);
    }
}
