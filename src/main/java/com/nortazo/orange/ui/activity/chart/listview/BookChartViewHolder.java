/*
 * Caches the views of one chart row, looked up once when the row is created, so that binding
 * reuses them instead of searching the view tree again. Its public fields are read and written
 * directly by BookChartAdapter during binding, click handling and resizing.
 */
package com.nortazo.orange.ui.activity.chart.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class BookChartViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    /**
     * The adapter overwrites the width and height of this card's layout params on each bind to
     * size the cover.
     */
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    /**
     * These three cards are handed to the label utility classes, which decide their content and
     * visibility per book.
     */
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtFavourite;
    public LinearLayout layoutRank;
    public TextView txtRank;
    public LinearLayout layoutInfo;
    public TextView txtLabelHot;

    /**
     * Each id must exist in the inflated book_item_chart layout; findViewById returns null
     * otherwise, and the adapter's later access to that field throws inside its catch-all.
     */
    public BookChartViewHolder(View itemView) {
        super(itemView);
        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgFullLabel = itemView.findViewById(R.id.imgFullLabel);
        layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);
        layoutIconType = itemView.findViewById(R.id.layoutIconType);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        layoutRank = itemView.findViewById(R.id.layoutRank);
        txtRank = itemView.findViewById(R.id.txtRank);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);
        txtLabelHot = itemView.findViewById(R.id.txtLabelHot);
    }

}
