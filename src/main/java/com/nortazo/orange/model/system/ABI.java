/*
 * CPU ABIs, each holding its standard Android ABI string, which getName returns.
 */
package com.nortazo.orange.model.system;

public enum ABI {

    ARM64_V8A("arm64-v8a"),
    ARMEABI_V7A("armeabi-v7a"),
    X86("x86"),
    X86_64("x86_64");

    private String name;

    ABI(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
