/*
 * Holds the same four colours and gradient flag as ColorSetting, but as primitives, and every
 * colour here has a setter.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * One random gradient of the book snap screen: four ARGB colours.
 */
public class ColorSettingInReel implements Serializable {
    /**
     * Primitive ints, so unset colours read as 0 rather than null.
     */
    private int color1;
    private int color2;
    private int color3;
    private int color4;
    private boolean colorGradient;

    /**
     * Sets only color1; color2 to color4 stay 0 and colorGradient stays false until set.
     */
    public ColorSettingInReel(int color1) {
        this.color1 = color1;
    }

    public int getColor1() {
        return color1;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public int getColor3() {
        return color3;
    }

    public void setColor3(int color3) {
        this.color3 = color3;
    }

    public int getColor4() {
        return color4;
    }

    public void setColor4(int color4) {
        this.color4 = color4;
    }

    public boolean isColorGradient() {
        return colorGradient;
    }

    public void setColorGradient(boolean colorGradient) {
        this.colorGradient = colorGradient;
    }
}
