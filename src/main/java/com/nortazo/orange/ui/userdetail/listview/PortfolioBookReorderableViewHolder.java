/*
 * Looks up the child views of one portfolio_book_reorderable_item row once, when the holder is
 * created. PortfolioBookReorderableAdapter can then bind rank, title and cover and re-weight the
 * columns through these public fields without searching the view tree again.
 */
package com.nortazo.orange.ui.userdetail.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class PortfolioBookReorderableViewHolder extends RecyclerView.ViewHolder {

	public LinearLayout layoutRank;
	public TextView txtRank;
	public LinearLayout layoutImage;
	public CardView cardViewImage;
	public ImageView imgCover;
	public LinearLayout layoutInfo;
	public TextView txtTitle;
	public CardView cardViewImageEmpty;
	public ImageView imageViewEmptyIcon;
	public LinearLayout layoutBook;
	public LinearLayout layoutBookParent;

	public PortfolioBookReorderableViewHolder(View itemView) {
		super(itemView);

		// A field stays null if the inflated layout has no view with that id; the adapter would
		// then fail on first use inside its logged try block.
		this.layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
		this.layoutBook = itemView.findViewById(R.id.layoutBook);
		this.layoutImage = itemView.findViewById(R.id.layoutImage);
		this.layoutInfo = itemView.findViewById(R.id.layoutInfo);
		this.cardViewImage = itemView.findViewById(R.id.cardViewImage);
		this.imgCover = itemView.findViewById(R.id.imgCover);
		this.txtTitle = itemView.findViewById(R.id.txtTitle);
		this.cardViewImageEmpty = itemView.findViewById(R.id.cardViewImageEmpty);
		this.imageViewEmptyIcon = itemView.findViewById(R.id.imageViewEmptyIcon);
		this.layoutRank = itemView.findViewById(R.id.layoutRank);
		this.txtRank = itemView.findViewById(R.id.txtRank);
	}
}
