/*
 * Caches the three views of a category row so both category adapters can set the name and attach
 * click handling without looking views up on every bind. layoutCatParent is the view animated on a
 * tap, and layoutCatName is the view that receives the click.
 */
package com.nortazo.orange.ui.home.category.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutCatParent;
    public LinearLayout layoutCatName;
    public TextView txtName;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id absent from the inflated layout, so itemView must
        // come from category_item.
        layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
        layoutCatName = itemView.findViewById(R.id.layoutCatName);
        txtName = itemView.findViewById(R.id.txtName);
    }

}
