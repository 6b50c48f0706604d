/*
 * Carries one ColorSettingInReel object, set at construction and read through getColor; no setter
 * replaces it.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.ColorSettingInReel;

public class OnChangeSnapBackgroundColorEvent {

    private ColorSettingInReel color;

    public OnChangeSnapBackgroundColorEvent(ColorSettingInReel color) {
        this.color = color;
    }

    public ColorSettingInReel getColor() {
        return color;
    }
}
