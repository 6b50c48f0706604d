/*
 * Looks up the flex container that takes taps and the text view for the category name from an
 * inflated category_item_mini_flex row.
 */
package com.nortazo.orange.ui.activity.bookdetail.category.flex;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.google.android.flexbox.FlexboxLayout;

public class MiniFlexCategoryViewHolder extends RecyclerView.ViewHolder {

	/**
	 * The tap target and the view that MiniFlexCategoryAdapter animates on click.
	 */
	public FlexboxLayout layoutCatName;
	public TextView txtName;

	public MiniFlexCategoryViewHolder(View itemView) {
		super(itemView);
		layoutCatName = itemView.findViewById(R.id.layoutCatName);
		txtName = itemView.findViewById(R.id.txtName);
	}

}
