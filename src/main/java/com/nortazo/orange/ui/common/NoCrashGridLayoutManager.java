package com.nortazo.orange.ui.common;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A GridLayoutManager that logs RecyclerView's "Inconsistency detected" IndexOutOfBoundsException
 * instead of crashing when an adapter's data changes during a layout pass.
 */
public class NoCrashGridLayoutManager extends GridLayoutManager {

    public NoCrashGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoCrashGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
