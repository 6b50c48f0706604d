/*
 * Holds the three views of one alphabet_item row, found once by id when the holder is built, so
 * AlphabetAdapter can bind and animate them without searching again.
 */
package com.nortazo.orange.ui.quotations.activity.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class AlphabetViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutName;
    public LinearLayout layoutNameParent;
    public TextView txtName;

    public AlphabetViewHolder(View itemView) {
        super(itemView);
        layoutNameParent = itemView.findViewById(R.id.layoutNameParent);
        layoutName = itemView.findViewById(R.id.layoutName);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
