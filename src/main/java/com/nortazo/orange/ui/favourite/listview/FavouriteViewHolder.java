/*
 * Holds the views of one list item, each looked up once by id in the constructor so an adapter can
 * bind rows without calling findViewById again. One item layout may hold a book card with cover,
 * labels, title and author, a circular progress indicator, or a native ad template. findViewById
 * returns null for any id missing from the inflated layout, so code that binds these fields must
 * handle null for the views that layout lacks.
 */
package com.nortazo.orange.ui.favourite.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.nortazo.orange.R;
import com.google.android.ads.nativetemplates.TemplateView;

public class FavouriteViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBookParent;
    public CardView cardViewBook;
    public LinearLayout layoutBook;

    public LinearLayout layoutImage;
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public TextView txtTitle;
    public TextView txtAuthor;

    /**
     * Public and mutable; it starts at 1 and nothing in this class changes it, so any other value
     * has to be set from outside.
     */
    public int viewType = 1;

    // Used to circle progress indicator
    public LinearLayout circularProgressLayout;
    public CircularProgressIndicator circularProgress;

    // Used to native ads
    public TemplateView nativeAdsTemplateViewBookItem;

    /**
     * Every lookup searches only the item view passed in, so these fields stay tied to this one
     * recycled row for its whole life.
     */
    public FavouriteViewHolder(View view) {
        super(view);

        layoutBookParent = view.findViewById(R.id.layoutBookParent);
        cardViewBook = view.findViewById(R.id.cardViewBook);
        layoutBook = view.findViewById(R.id.layoutBook);

        layoutImage = view.findViewById(R.id.layoutImage);
        cardViewImage = view.findViewById(R.id.cardViewImage);
        imgCover = view.findViewById(R.id.imgCover);
        imgFullLabel = view.findViewById(R.id.imgFullLabel);
        layoutLabelHot = view.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = view.findViewById(R.id.layoutLabelStatus);
        layoutIconType = view.findViewById(R.id.layoutIconType);
        txtTitle = view.findViewById(R.id.txtTitle);
        txtAuthor = view.findViewById(R.id.txtAuthor);

        // These two belong to the progress variant of the row and are null when the layout being
        // bound is a book or ad item.
        circularProgressLayout = view.findViewById(R.id.circularProgressLayout);
        circularProgress = view.findViewById(R.id.circularProgress);

        nativeAdsTemplateViewBookItem = view.findViewById(R.id.nativeAdsTemplateViewBookItem);
    }
}
