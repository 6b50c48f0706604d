/*
 * Exportable form of a background's colours: four colours as hex strings plus an alpha and a
 * gradient flag, with no type or image fields. Two toExport factories build it, one from a
 * BackgroundSetting and one from a ColorSetting. Unlike BackgroundSetting, equals and hashCode
 * cover every field.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Objects;

public class BackgroundSettingToExport implements Serializable {
    private String color1;
    private String color2;
    private String color3;
    private String color4;
    /**
     * The defaults of 33 and true match those in BackgroundSetting.
     */
    private float colorAlpha = 33;
    private boolean colorGradient = true;

    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getColor2() {
        return color2;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public String getColor3() {
        return color3;
    }

    public void setColor3(String color3) {
        this.color3 = color3;
    }

    public String getColor4() {
        return color4;
    }

    public void setColor4(String color4) {
        this.color4 = color4;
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
        BackgroundSettingToExport that = (BackgroundSettingToExport) o;
        // Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0, unlike ==.
        return Float.compare(colorAlpha, that.colorAlpha) == 0 && colorGradient == that.colorGradient && Objects.equals(color1, that.color1) && Objects.equals(color2, that.color2) && Objects.equals(color3, that.color3) && Objects.equals(color4, that.color4);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color1, color2, color3, color4, colorAlpha, colorGradient);
    }

    public static BackgroundSettingToExport toExport(BackgroundSetting backgroundSetting) {
        BackgroundSettingToExport backgroundSettingToExport = new BackgroundSettingToExport();
        // %08X writes the ARGB int as eight uppercase hex digits and keeps the alpha byte. For
        // example, 0xFF123456 becomes #FF123456, and 0x00ABCDEF keeps its leading zeros as
        // #00ABCDEF.
        backgroundSettingToExport.color1 = String.format("#%08X", backgroundSetting.getColor1());
        backgroundSettingToExport.color2 = String.format("#%08X", backgroundSetting.getColor2());
        backgroundSettingToExport.color3 = String.format("#%08X", backgroundSetting.getColor3());
        backgroundSettingToExport.color4 = String.format("#%08X", backgroundSetting.getColor4());
        backgroundSettingToExport.colorAlpha = backgroundSetting.getColorAlpha();
        backgroundSettingToExport.colorGradient = backgroundSetting.isColorGradient();

        return backgroundSettingToExport;
    }

    public static BackgroundSettingToExport toExport(ColorSetting colorSetting) {
        BackgroundSettingToExport backgroundSettingToExport = new BackgroundSettingToExport();
        backgroundSettingToExport.color1 = String.format("#%08X", colorSetting.getColor1());
        backgroundSettingToExport.color2 = String.format("#%08X", colorSetting.getColor2());
        backgroundSettingToExport.color3 = String.format("#%08X", colorSetting.getColor3());
        backgroundSettingToExport.color4 = String.format("#%08X", colorSetting.getColor4());
        // ColorSetting supplies no alpha here, so this export takes the alpha of the shared
        // default background.
        backgroundSettingToExport.colorAlpha = BackgroundSettingDefaultHolder.getDefault().getColorAlpha();
        backgroundSettingToExport.colorGradient = colorSetting.isColorGradient();

        return backgroundSettingToExport;
    }
}
