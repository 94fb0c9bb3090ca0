/*
 * Stand-in for DexKit (org.luckypray:dexkit), whose native library is built for Android alone and
 * cannot load on this JVM: reads every classes*.dex of an APK with dexlib2 and finds methods by
 * their return and parameter types.
 */
package org.luckypray.dexkit;

import com.android.tools.smali.dexlib2.Opcodes;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.result.MethodData;

public final class DexKitBridge implements AutoCloseable {
    private final List<DexBackedDexFile> dexes = new ArrayList<>();

    private DexKitBridge(String apkPath) throws IOException {
        try (var apk = new ZipFile(apkPath)) {
            for (var entries = apk.entries(); entries.hasMoreElements(); ) {
                var entry = entries.nextElement();
                if (entry.getName().matches("classes\\d*\\.dex")) {
                    try (var input = apk.getInputStream(entry)) {
                        dexes.add(new DexBackedDexFile(Opcodes.getDefault(), input.readAllBytes()));
                    }
                }
            }
        }
    }

    public static DexKitBridge create(String apkPath) {
        try {
            return new DexKitBridge(apkPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<MethodData> findMethod(FindMethod query) {
        var result = new ArrayList<MethodData>();
        for (var dex : dexes) {
            for (var type : dex.getClasses()) {
                for (var method : type.getMethods()) {
                    if (query.matcher.matches(method.getReturnType(), method.getParameterTypes())) {
                        result.add(new MethodData(method.getDefiningClass(), method.getName(),
                                method.getParameterTypes()));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        // Real DexKit releases its native index on close; this stub only drops the parsed dex
        // files, after which findMethod returns an empty list.
        dexes.clear();
    }
}
