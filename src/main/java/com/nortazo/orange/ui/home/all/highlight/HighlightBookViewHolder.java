/*
 * Keeps references to the views of one highlight row, each looked up once by id from the inflated
 * item view. The adapter can then set them on every bind without searching the hierarchy again.
 * HighlightAdapter reads and changes these public fields directly, setting texts, visibility,
 * click handling and sizes.
 */
package com.nortazo.orange.ui.home.all.highlight;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class HighlightBookViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Receives the row's click listener and the alpha animation played on tap.
	 */
	public LinearLayout layoutBook;

	// Left cover image
	public LinearLayout layoutImage;
	public LinearLayout cardViewImageParent;

	/**
	 * The adapter overwrites its layout width and height from the screen width on every bind.
	 */
	public CardView cardViewImage;

	public ImageView imgCover;

	public ImageView imgFullLabel;

	// Right book's info
	public LinearLayout layoutInfo;
	public TextView txtTitle;
	public TextView txtAuthor;
	public TextView txtCategory;

	public TextView txtFavourite;
	public LinearLayout layoutFavourite;
	public CardView layoutLabelHot;
	/**
	 * Its maximum width is capped by the adapter to a share of the cover width.
	 */
	public TextView txtLabelHot;
    public CardView layoutLabelStatus;


    public HighlightBookViewHolder(@NonNull View itemView) {
		super(itemView);
		layoutBook = itemView.findViewById(R.id.layoutBook);
		// Left cover image
		layoutImage = itemView.findViewById(R.id.layoutImage);
		layoutInfo = itemView.findViewById(R.id.layoutInfo);
		cardViewImageParent = itemView.findViewById(R.id.cardViewImageParent);
		cardViewImage = itemView.findViewById(R.id.cardViewImage);
		imgCover = itemView.findViewById(R.id.imgCover);
		imgFullLabel = itemView.findViewById(R.id.imgFullLabel);

		layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
		layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);

		// Right book's info
		txtTitle = itemView.findViewById(R.id.txtTitle);
		txtAuthor = itemView.findViewById(R.id.txtAuthor);
		txtAuthor = itemView.findViewById(R.id.txtAuthor);
		txtCategory = itemView.findViewById(R.id.txtCategory);
		txtFavourite = itemView.findViewById(R.id.txtFavourite);
		layoutFavourite = itemView.findViewById(R.id.layoutFavourite);
		txtLabelHot = itemView.findViewById(R.id.txtLabelHot);
	}

}
