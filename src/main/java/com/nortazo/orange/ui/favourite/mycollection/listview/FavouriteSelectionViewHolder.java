package com.nortazo.orange.ui.favourite.mycollection.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Holds the child views of book_item_favourite_selection, looked up once per holder rather than on
 * every bind. Each cast must match the view type in the layout, or creating the holder throws.
 */
public class FavouriteSelectionViewHolder extends RecyclerView.ViewHolder {

    /**
     * The adapter sizes and animates layoutBookParent, while layoutBook receives the tap that
     * toggles selection.
     */
    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    public ImageView imgCover;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public TextView txtTitle;
    public TextView txtAuthor;
    public MaterialCheckBox checkboxSelect;

    public FavouriteSelectionViewHolder(View viewItem) {
        super(viewItem);
        layoutBookParent = (LinearLayout) viewItem.findViewById(R.id.layoutBookParent);
        layoutBook = (LinearLayout) viewItem.findViewById(R.id.layoutBook);
        layoutImage = (LinearLayout) viewItem.findViewById(R.id.layoutImage);
        cardViewImage = (CardView) viewItem.findViewById(R.id.cardViewImage);
        imgCover = (ImageView) viewItem.findViewById(R.id.imgCover);
        layoutLabelHot = (CardView) viewItem.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = (CardView) viewItem.findViewById(R.id.layoutLabelStatus);
        layoutIconType = (CardView) viewItem.findViewById(R.id.layoutIconType);
        txtTitle = (TextView) viewItem.findViewById(R.id.txtTitle);
        txtAuthor = (TextView) viewItem.findViewById(R.id.txtAuthor);
        checkboxSelect = (MaterialCheckBox) viewItem.findViewById(R.id.checkboxSelect);
    }

}
