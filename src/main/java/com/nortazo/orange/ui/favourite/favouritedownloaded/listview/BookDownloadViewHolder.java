/*
 * Holds the views of one downloaded-book row, looked up by id once when the holder is created, so
 * BookDownloadAdapter can fill them on each bind without searching the layout again. The fields
 * are public because the adapter reads and writes them directly.
 */
package com.nortazo.orange.ui.favourite.favouritedownloaded.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class BookDownloadViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutBook;
    public LinearLayout layoutInfo;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageButton imageStorage;
    public TextView txtSize;
    public LinearLayout layoutDelete;
    public ImageButton btnDelete;
    public TextView txtLabelHot;

    /**
     * Each field is found in the inflated book_item_download layout; an id the layout lacks leaves
     * its field null, and the adapter's use of that field then fails inside its catch blocks.
     */
    public BookDownloadViewHolder(View v) {
        super(v);
        // Get views
        layoutBook = v.findViewById(R.id.layoutBook);
        layoutInfo = v.findViewById(R.id.layoutInfo);
        layoutImage = v.findViewById(R.id.layoutImage);
        cardViewImage = v.findViewById(R.id.cardViewImage);
        imgCover = v.findViewById(R.id.imgCover);
        imgFullLabel = v.findViewById(R.id.imgFullLabel);
        layoutLabelHot = v.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = v.findViewById(R.id.layoutLabelStatus);
        txtTitle = v.findViewById(R.id.txtTitle);
        txtAuthor = v.findViewById(R.id.txtAuthor);
        imageStorage = v.findViewById(R.id.imageStorage);
        txtSize = v.findViewById(R.id.txtSize);
        layoutDelete = v.findViewById(R.id.layoutDelete);
        btnDelete = v.findViewById(R.id.btnDelete);
        txtLabelHot = v.findViewById(R.id.txtLabelHot);
    }
}
