/*
 * Holds direct references to the views of one selection cell so FavouriteSelectionAdapter can
 * bind, resize and animate them without repeated lookups.
 */
package com.nortazo.orange.ui.favourite.mycollection.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.google.android.material.checkbox.MaterialCheckBox;

public class FavouriteSelectionViewHolder extends RecyclerView.ViewHolder {

    /**
     * The adapter resizes this whole cell and fades it on each tap.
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

    /**
     * Looks up each view by id once, when the holder is created. A field is null if the inflated
     * layout lacks that id, and any binding that touches it then ends in the adapter's catch.
     */
    public FavouriteSelectionViewHolder(View viewItem) {
        super(viewItem);
        layoutBookParent = viewItem.findViewById(R.id.layoutBookParent);
        layoutBook = viewItem.findViewById(R.id.layoutBook);
        layoutImage = viewItem.findViewById(R.id.layoutImage);
        cardViewImage = viewItem.findViewById(R.id.cardViewImage);
        imgCover = viewItem.findViewById(R.id.imgCover);
        layoutLabelHot = viewItem.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = viewItem.findViewById(R.id.layoutLabelStatus);
        layoutIconType = viewItem.findViewById(R.id.layoutIconType);
        txtTitle = viewItem.findViewById(R.id.txtTitle);
        txtAuthor = viewItem.findViewById(R.id.txtAuthor);
        checkboxSelect = viewItem.findViewById(R.id.checkboxSelect);
    }

}
