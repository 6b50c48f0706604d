/*
 * Finds the parent layout, name layout and name text of a category_item row once, when the holder
 * is created, so that CategoryFilterAdapter can bind recycled rows without searching the view tree
 * again.
 */
package com.nortazo.orange.ui.activity.bookrelated.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class CategoryFilterViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutCatParent;

    public LinearLayout layoutCatName;

    public TextView txtName;

    public CategoryFilterViewHolder(View itemView) {
        super(itemView);

        this.layoutCatParent = itemView.findViewById(R.id.layoutCatParent);

        this.layoutCatName = itemView.findViewById(R.id.layoutCatName);

        this.txtName = itemView.findViewById(R.id.txtName);
    }
}
