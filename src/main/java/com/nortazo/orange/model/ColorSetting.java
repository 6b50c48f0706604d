/*
 * The gradient's first colour is fixed when the object is built.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * One gradient of the background colour list: four ARGB colours; selected marks the list's chosen
 * one.
 */
public class ColorSetting implements Serializable {
    /**
     * The constructor takes this value, and there is no setter for it, so it never changes
     * afterwards.
     */
    private Integer color1;
    /**
     * color2 to color4 are boxed and stay null until set; unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer color2;
    private Integer color3;
    private Integer color4;
    /**
     * Both flags start false.
     */
    private boolean colorGradient;
    private boolean selected;

    /**
     * Sets only color1; the other colours stay null and the flags false.
     */
    public ColorSetting(Integer color1) {
        this.color1 = color1;
    }

    public Integer getColor1() {
        return color1;
    }

    public Integer getColor2() {
        return color2;
    }

    public void setColor2(Integer color2) {
        this.color2 = color2;
    }

    public Integer getColor3() {
        return color3;
    }

    public void setColor3(Integer color3) {
        this.color3 = color3;
    }

    public Integer getColor4() {
        return color4;
    }

    public void setColor4(Integer color4) {
        this.color4 = color4;
    }

    public boolean isColorGradient() {
        return colorGradient;
    }

    public void setColorGradient(boolean colorGradient) {
        this.colorGradient = colorGradient;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
