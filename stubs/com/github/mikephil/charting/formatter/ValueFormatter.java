// Stand-in for MPAndroidChart's ValueFormatter (refused here): turns a value drawn on a chart into
// its text.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
