/* Stand-in for DexKit's method matcher (see DexKitBridge): return and parameter types. */
package org.luckypray.dexkit.query.matchers;

import java.util.Arrays;
import java.util.List;

public final class MethodMatcher {
    private String returnType;
    private List<String> paramTypes;

    public static MethodMatcher create() {
        return new MethodMatcher();
    }

    public MethodMatcher returnType(Class<?> type) {
        returnType = type.descriptorString();
        return this;
    }

    public MethodMatcher paramTypes(Class<?>... types) {
        paramTypes = Arrays.stream(types).map(Class::descriptorString).toList();
        return this;
    }

    /** Types are dex descriptors, such as V, I or [I; an unset part matches anything. */
    public boolean matches(String returns, List<String> parameters) {
        // Real DexKit matchers also test declaring class, modifiers and strings; only types count
        // here.
        return (returnType == null || returnType.equals(returns))
                && (paramTypes == null || paramTypes.equals(parameters));
    }
}
