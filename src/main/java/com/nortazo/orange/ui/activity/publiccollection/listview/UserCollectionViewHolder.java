/*
 * A RecyclerView holder that looks up every view of the `user_collection_item_public` row once, in
 * its constructor. It keeps them in public fields that `UserCollectionAdapter` reads and writes
 * directly while binding. The four cover images, the title card and the user and time areas are
 * all reached through these fields.
 */
package com.nortazo.orange.ui.activity.publiccollection.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class UserCollectionViewHolder extends RecyclerView.ViewHolder {

    /**
     * The adapter animates this view when the book area is tapped.
     */
    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    /**
     * Its height is set by the adapter's `resize(CardView)` to twice the cover size.
     */
    public CardView cardViewImage;
    /**
     * The adapter shows these four slots in order, one per cover, up to four covers.
     */
    public ImageView imgCover;
    public ImageView imgCover2;
    public ImageView imgCover3;
    public ImageView imgCover4;
    public CardView layoutTitle;
    public TextView txtTitle;
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public TextView txtTime;
    public TextView txtFavourite;
    /**
     * The user and time areas share a click listener that opens the owner's detail.
     */
    public LinearLayout layoutUser;
    public LinearLayout layoutTime;

    /**
     * Each lookup relies on the row layout having a view with that id. A missing id leaves the
     * field null.
     */
    public UserCollectionViewHolder(View itemView) {
        super(itemView);

        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgCover2 = itemView.findViewById(R.id.imgCover2);
        imgCover3 = itemView.findViewById(R.id.imgCover3);
        imgCover4 = itemView.findViewById(R.id.imgCover4);
        layoutTitle = itemView.findViewById(R.id.layoutTitle);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        txtTime = itemView.findViewById(R.id.txtTime);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        layoutUser = itemView.findViewById(R.id.layoutUser);
        layoutTime = itemView.findViewById(R.id.layoutTime);
    }
}
