/*
 * Caches the views of one downloading-file row so that the adapter can fill them without searching
 * the layout again.
 */
package com.nortazo.orange.ui.activity.downloadmanager.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;

/**
 * Holds the views of one downloading_file_item row for DownloadingFileAdapter.
 */
public class DownloadingFileViewHolder extends RecyclerView.ViewHolder {
    /**
     * Each field is set once in the constructor. A view id that is missing from the inflated
     * layout leaves its field null.
     */
    public CardView cardViewDownloadItem;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtTime;
    public LinearLayout layoutStatus;
    public TextView txtStatus;
    public TextView txtProgress;
    public RoundedProgressBar progressBar;
    public LinearLayout layoutStop;

    /**
     * The given view must be inflated from downloading_file_item, because every lookup below uses
     * that layout's ids.
     */
    public DownloadingFileViewHolder(View v) {
        super(v);
        cardViewDownloadItem = v.findViewById(R.id.cardViewDownloadItem);
        layoutImage = v.findViewById(R.id.layoutImage);
        imgCover = v.findViewById(R.id.imgCover);
        txtTitle = v.findViewById(R.id.txtTitle);
        txtTime = v.findViewById(R.id.txtTime);
        layoutStatus = v.findViewById(R.id.layoutStatus);
        txtStatus = v.findViewById(R.id.txtStatus);
        txtProgress = v.findViewById(R.id.txtProgress);
        progressBar = v.findViewById(R.id.progressBar);
        layoutStop = v.findViewById(R.id.layoutStop);
    }
}
