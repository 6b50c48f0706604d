/*
 * Holds direct references to the views of one collection card, including four cover slots, so
 * UserCollectionAdapter can bind, resize and clear them without repeated lookups.
 */
package com.nortazo.orange.ui.favourite.mycollection.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class UserCollectionViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    /**
     * The adapter fills these four slots in order, and the slots without a cover stay hidden.
     */
    public ImageView imgCover;
    public ImageView imgCover2;
    public ImageView imgCover3;
    public ImageView imgCover4;
    /**
     * The adapter sets this card's background colour again on every bind.
     */
    public CardView layoutTitle;
    public TextView txtTitle;
    public ImageView imgPublicAccess;
    public TextView txtNumOfItems;
    public TextView txtFavourite;

    /**
     * Looks up each view by id once, when the holder is created. A field is null if the inflated
     * layout lacks that id, and any bind that touches it then ends in the adapter's catch.
     */
    public UserCollectionViewHolder(View viewItem) {
        super(viewItem);
        layoutBookParent = viewItem.findViewById(R.id.layoutBookParent);
        layoutBook = viewItem.findViewById(R.id.layoutBook);
        layoutImage = viewItem.findViewById(R.id.layoutImage);
        cardViewImage = viewItem.findViewById(R.id.cardViewImage);
        imgCover = viewItem.findViewById(R.id.imgCover);
        imgCover2 = viewItem.findViewById(R.id.imgCover2);
        imgCover3 = viewItem.findViewById(R.id.imgCover3);
        imgCover4 = viewItem.findViewById(R.id.imgCover4);
        layoutTitle = viewItem.findViewById(R.id.layoutTitle);
        txtTitle = viewItem.findViewById(R.id.txtTitle);
        imgPublicAccess = viewItem.findViewById(R.id.imgPublicAccess);
        txtNumOfItems = viewItem.findViewById(R.id.txtNumOfItems);
        txtFavourite = viewItem.findViewById(R.id.txtFavourite);
    }

}
