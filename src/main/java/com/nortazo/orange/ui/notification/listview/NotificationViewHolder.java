/*
 * Looks up seven child views of a row once, at construction, and stores them in public fields for
 * the adapter to bind on each reuse. The IDs are the same as in ActivityLogViewHolder, so both
 * holders expect them in their layouts.
 */
package com.nortazo.orange.ui.notification.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

/**
 * Holds the views of one notification_item row for NotificationAdapter.
 */
public class NotificationViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutNotification;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public LinearLayout layoutInfo;
    public TextView txtTitle;
    public TextView txtContent;
    public TextView txtTime;

    public NotificationViewHolder(View v) {
        // The row view goes to super first; an ID missing from the layout leaves its field null.
        super(v);
        layoutNotification = v.findViewById(R.id.layoutNotification);
        layoutImage = v.findViewById(R.id.layoutImage);
        imgCover = v.findViewById(R.id.imgCover);
        layoutInfo = v.findViewById(R.id.layoutInfo);
        txtTitle = v.findViewById(R.id.txtTitle);
        txtContent = v.findViewById(R.id.txtContent);
        txtTime = v.findViewById(R.id.txtTime);
    }
}
