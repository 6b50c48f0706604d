/*
 * Looks up the child views of one reading item once by id, so every later bind by the adapter
 * reuses these fields for the title, cover, progress bar and click targets.
 */
package com.nortazo.orange.ui.home.continuousreading.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;

public class ContinuousReadingViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutInfo;
    /**
     * Besides being a click target, this view's width is set by the adapter per book.
     */
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public RoundedProgressBar progressBar;

    public ContinuousReadingViewHolder(View itemView) {
        super(itemView);

        this.layoutInfo = itemView.findViewById(R.id.layoutInfo);
        this.layoutBook = itemView.findViewById(R.id.layoutBook);
        this.layoutImage = itemView.findViewById(R.id.layoutImage);
        this.imgCover = itemView.findViewById(R.id.imgCover);
        this.txtTitle = itemView.findViewById(R.id.txtTitle);
        this.progressBar = itemView.findViewById(R.id.progressBar);
    }
}
