/*
 * The client platforms a value can name; the empty constructor adds no state.
 */
package com.nortazo.orange.model.realtime;

public enum Platform {
    Android,
    iOS,
    Windows,
    Fuchsia,
    Linux,
    macOS,
    Web;

    Platform() {
    }
}
