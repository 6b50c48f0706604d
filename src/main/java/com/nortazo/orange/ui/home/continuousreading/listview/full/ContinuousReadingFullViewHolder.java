/*
 * Looks up one grid item's child views once by id for reuse on every bind; it has the same views
 * as the list item plus layoutDelete, whose tag the adapter sets to the bound position.
 */
package com.nortazo.orange.ui.home.continuousreading.listview.full;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;

public class ContinuousReadingFullViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutInfo;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public RoundedProgressBar progressBar;
    /**
     * Tapping this opens the delete confirmation; its tag must hold an Integer position for the
     * adapter's cast to succeed.
     */
    public LinearLayout layoutDelete;

    public ContinuousReadingFullViewHolder(View itemView) {
        super(itemView);

        this.layoutInfo = itemView.findViewById(R.id.layoutInfo);
        this.layoutBook = itemView.findViewById(R.id.layoutBook);
        this.layoutImage = itemView.findViewById(R.id.layoutImage);
        this.imgCover = itemView.findViewById(R.id.imgCover);
        this.txtTitle = itemView.findViewById(R.id.txtTitle);
        this.progressBar = itemView.findViewById(R.id.progressBar);
        this.layoutDelete = itemView.findViewById(R.id.layoutDelete);
    }
}
