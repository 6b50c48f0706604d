/*
 * Holds one row's views, looked up once when the holder is created, for ExtendBookAdapter to fill
 * on each bind.
 */
package com.nortazo.orange.ui.activity.extend.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;

public class ExtendBookViewHolder extends RecyclerView.ViewHolder {
    public TextView txtName;
    public LinearLayout layoutTatCa;
    public ProgressBar progressData;
    public LinearLayout layoutData;
    public TextView txtNoData;
    public RecyclerView recyclerViewData;
    /**
     * Not set here. ExtendBookAdapter assigns a new FavouriteAdapter on every bind, so this field
     * stays null until the first bind.
     */
    public FavouriteAdapter recyclerViewAdapter;

    public ExtendBookViewHolder(View view) {
        super(view);
        this.txtName = view.findViewById(R.id.txtName);
        this.layoutTatCa = view.findViewById(R.id.layoutTatCa);
        this.progressData = view.findViewById(R.id.progressData);
        this.layoutData = view.findViewById(R.id.layoutData);
        this.txtNoData = view.findViewById(R.id.txtNoData);
        this.recyclerViewData = view.findViewById(R.id.recyclerViewData);
    }
}
