/* Stand-in for DexKit's method query (see DexKitBridge): holds the matcher. */
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.MethodMatcher;

public final class FindMethod {
    public MethodMatcher matcher = MethodMatcher.create();

    public static FindMethod create() {
        return new FindMethod();
    }

    public FindMethod matcher(MethodMatcher value) {
        matcher = value;
        return this;
    }
}
