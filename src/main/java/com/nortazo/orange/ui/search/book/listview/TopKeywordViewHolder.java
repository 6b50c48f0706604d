/*
 * Caches the label and the clickable flex container of one top-keyword item, looked up once by id
 * so binding does not search the view tree again.
 */
package com.nortazo.orange.ui.search.book.listview;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.google.android.flexbox.FlexboxLayout;

public class TopKeywordViewHolder extends RecyclerView.ViewHolder {

	public TextView txtName;
	public FlexboxLayout layoutCatName;

	public TopKeywordViewHolder(View itemView) {
		super(itemView);
		layoutCatName = itemView.findViewById(R.id.layoutCatName);
		txtName = itemView.findViewById(R.id.txtName);
	}
}
