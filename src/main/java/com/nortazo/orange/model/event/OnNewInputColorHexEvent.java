/*
 * Carries a color hex string exactly as given, with no format checking.
 */
package com.nortazo.orange.model.event;

public class OnNewInputColorHexEvent {
    private String colorHex;

    public OnNewInputColorHexEvent(String colorHex) {
        this.colorHex = colorHex;
    }

    public String getColorHex() {
        return colorHex;
    }
}
