/*
 * Reports whether the device's primary ABI, the first entry of Build.SUPPORTED_ABIS, matches by
 * name one of the three in SUPPORT_ABIS; any exception yields false.
 */
package com.nortazo.orange.flutter;

import android.os.Build;

import com.nortazo.orange.model.system.ABI;

import java.util.Arrays;
import java.util.List;

public final class FlutterUtils {
    private static List<ABI> SUPPORT_ABIS = Arrays.asList(
            ABI.ARM64_V8A,
            ABI.ARMEABI_V7A,
            ABI.X86_64
    );

    public static boolean isAbiSupported() {
        try {
            String supportedAbi = Build.SUPPORTED_ABIS[0];
            return SUPPORT_ABIS.stream().anyMatch(abi -> abi.getName().equals(supportedAbi));
        } catch (Exception ignore) {
        }
        return false;
    }
}
