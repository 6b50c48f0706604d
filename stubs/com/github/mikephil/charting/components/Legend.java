// Stand-in for MPAndroidChart's Legend (refused here): how the chart lists each slice's colour and
// label under the pie.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class Legend {

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    public int textColor = Color.BLACK;
    public Typeface typeface;
    public float textSize = 10f;
    public float xEntrySpace = 6f;
    public float yEntrySpace;
    public float yOffset = 3f;

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    /** The legend is always drawn below the pie here. */
    public void setDrawInside(boolean drawInside) {
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    /** A horizontal legend always wraps its entries here. */
    public void setWordWrapEnabled(boolean enabled) {
    }
}
