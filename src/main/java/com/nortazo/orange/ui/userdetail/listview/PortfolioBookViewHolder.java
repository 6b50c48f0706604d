/*
 * Holds references to the child views of one book card, looked up once by id when the holder is
 * created, so an adapter can fill title, cover and empty-state image without repeating
 * findViewById on every bind. The fields are public for direct access by the binding code.
 */
package com.nortazo.orange.ui.userdetail.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class PortfolioBookViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBookParent;

    public LinearLayout layoutBook;

    public LinearLayout layoutImage;

    public CardView cardViewImage;

    public ImageView imgCover;

    public TextView txtTitle;

    public CardView cardViewImageEmpty;

    public ImageView imageViewEmptyIcon;

    /**
     * Each lookup assumes the inflated layout defines that id; a missing id leaves the field null.
     */
    public PortfolioBookViewHolder(View itemView) {
        super(itemView);

        this.layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        this.layoutBook = itemView.findViewById(R.id.layoutBook);

        this.layoutImage = itemView.findViewById(R.id.layoutImage);
        this.cardViewImage = itemView.findViewById(R.id.cardViewImage);
        this.imgCover = itemView.findViewById(R.id.imgCover);

        this.txtTitle = itemView.findViewById(R.id.txtTitle);

        this.cardViewImageEmpty = itemView.findViewById(R.id.cardViewImageEmpty);
        this.imageViewEmptyIcon = itemView.findViewById(R.id.imageViewEmptyIcon);
    }
}
