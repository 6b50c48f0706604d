/*
 * Looks up the outer row, the inner tap area and the name text from an inflated category_item_mini
 * row.
 */
package com.nortazo.orange.ui.activity.bookdetail.category.normal;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class MiniCategoryViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Animated on click, while layoutCatName receives the click itself.
	 */
	public LinearLayout layoutCatParent;
	public LinearLayout layoutCatName;
	public TextView txtName;

	public MiniCategoryViewHolder(View itemView) {
		super(itemView);
		layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
		layoutCatName = itemView.findViewById(R.id.layoutCatName);
		txtName = itemView.findViewById(R.id.txtName);
	}

}
