/*
 * Looks up the clickable flexbox layout, the card and the name label of one color category row
 * once, so ColorCategoryAdapter can bind and color them without repeated view lookups.
 */
package com.nortazo.orange.ui.activity.booksnap.colorcategory;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.google.android.flexbox.FlexboxLayout;

public class ColorCategoryViewHolder extends RecyclerView.ViewHolder {
    public FlexboxLayout layoutCatName;
    public CardView cardViewCatName;
    public TextView txtName;

    public ColorCategoryViewHolder(View itemView) {
        super(itemView);

        this.layoutCatName = itemView.findViewById(R.id.layoutCatName);
        this.cardViewCatName = itemView.findViewById(R.id.cardViewCatName);
        this.txtName = itemView.findViewById(R.id.txtName);
    }
}
