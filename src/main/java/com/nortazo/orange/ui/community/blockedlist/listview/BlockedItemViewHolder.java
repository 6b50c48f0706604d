/*
 * Holds the views of one blocked_item row so the adapter can bind them without repeated lookups.
 */
package com.nortazo.orange.ui.community.blockedlist.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class BlockedItemViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public LinearLayout layoutDelete;

    /**
     * Each view is found by id once per inflated row; layoutImage is kept but not used by
     * BlockedItemAdapter.
     */
    public BlockedItemViewHolder(View rowView) {
        super(rowView);
        layoutImage = rowView.findViewById(R.id.layoutImage);
        imgCover = rowView.findViewById(R.id.imgCover);
        txtTitle = rowView.findViewById(R.id.txtTitle);
        layoutDelete = rowView.findViewById(R.id.layoutDelete);
    }
}
