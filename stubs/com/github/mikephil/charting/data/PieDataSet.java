// Stand-in for MPAndroidChart's PieDataSet (refused here): the slices with their colours and the
// space between them.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    public final List<PieEntry> entries;
    public List<Integer> colors = new ArrayList<>();
    public float sliceSpace;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public void setSliceSpace(float degrees) {
        sliceSpace = degrees;
    }

    /** No slice is highlighted on tap here, so there is nothing to shift. */
    public void setSelectionShift(float shift) {
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }
}
