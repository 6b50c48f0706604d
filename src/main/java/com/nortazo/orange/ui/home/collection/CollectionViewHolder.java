/*
 * Holds the views of a collection card so CollectionAdapter can bind them without repeated
 * lookups. layoutBook takes clicks and the tap animation, layoutImage is the container that resize
 * sets a size on, imgCover receives the Glide-loaded cover, and txtTitle shows the name.
 */
package com.nortazo.orange.ui.home.collection;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class CollectionViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBook;
    public RelativeLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;


    public CollectionViewHolder(View itemView) {
        super(itemView);
        // Each id must exist in collection_item, since findViewById returns null for a missing id
        // and the adapter uses every field.
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
    }

}
