package com.nortazo.orange.ui.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State shared between screens. MAIN_SCREEN_LOADED_DONE turns true once the home screen has
 * loaded, which lets MainActivity's splash screen go.
 */
public class AppShareData {
    public static final AtomicBoolean MAIN_SCREEN_LOADED_DONE = new AtomicBoolean(false);
}
