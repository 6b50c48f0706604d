/*
 * Holds a background's settings: a type and an image type, an image URI with its alpha and blur
 * flag, and four ARGB colours with an alpha and a gradient flag. equals and hashCode compare only
 * the two type fields, so settings that differ only in colours, image or alpha count as equal and
 * hash alike. defaultSetting builds a colour background with four random opaque colours, and
 * BackgroundSettingDefaultHolder keeps one such instance.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Objects;

public class BackgroundSetting implements Serializable {
    private BackgroundType backgroundType;

    private BackgroundImageType backgroundImageType;
    private String imageUri;
    private float customImageAlpha = 33;
    private boolean customImageBlur = true;

    /**
     * The colours are boxed Integers and stay null until a setter or defaultSetting fills them.
     */
    private Integer color1;
    private Integer color2;
    private Integer color3;
    private Integer color4;
    private float colorAlpha = 33;
    private boolean colorGradient = true;

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public BackgroundImageType getBackgroundImageType() {
        return backgroundImageType;
    }

    public void setBackgroundImageType(BackgroundImageType backgroundImageType) {
        this.backgroundImageType = backgroundImageType;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public Integer getColor1() {
        return color1;
    }

    public void setColor1(Integer color1) {
        this.color1 = color1;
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

    public float getCustomImageAlpha() {
        return customImageAlpha;
    }

    public void setCustomImageAlpha(float customImageAlpha) {
        this.customImageAlpha = customImageAlpha;
    }

    public boolean isCustomImageBlur() {
        return customImageBlur;
    }

    public void setCustomImageBlur(boolean customImageBlur) {
        this.customImageBlur = customImageBlur;
    }

    public float getColorAlpha() {
        return colorAlpha;
    }

    public void setColorAlpha(float colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public boolean isColorGradient() {
        return colorGradient;
    }

    public void setColorGradient(boolean colorGradient) {
        this.colorGradient = colorGradient;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackgroundSetting that = (BackgroundSetting) o;
        // Only the type pair counts: two random_color settings with different colours are equal.
        return backgroundType == that.backgroundType && backgroundImageType == that.backgroundImageType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(backgroundType, backgroundImageType);
    }

    public static BackgroundSetting defaultSetting() {
        BackgroundSetting result = new BackgroundSetting();
        result.setBackgroundType(BackgroundType.color);
        result.setBackgroundImageType(BackgroundImageType.random_color);
        // Math.random() * 0xFFFFFF gives 0 to 16777214 for the RGB bits, and OR-ing 0xFF000000
        // makes the colour fully opaque. For example, 0x123456 becomes 0xFF123456, which is a
        // negative int.
        int c1 = (((int) (Math.random() * 0xFFFFFF)) | 0xFF000000);
        int c2 = (((int) (Math.random() * 0xFFFFFF)) | 0xFF000000);
        int c3 = (((int) (Math.random() * 0xFFFFFF)) | 0xFF000000);
        int c4 = (((int) (Math.random() * 0xFFFFFF)) | 0xFF000000);

        result.setColor1(c1);
        result.setColor2(c2);
        result.setColor3(c3);
        result.setColor4(c4);

        return result;
    }
}
