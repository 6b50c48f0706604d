/*
 * Holds the views of one table-of-contents row, looked up by id once when the row is inflated so
 * that each bind skips the tree search. Both the regular and the audio view sets are looked up for
 * every row, and the adapter makes one set visible per book type. A field stays null when its id
 * is absent from the inflated layout; the adapter checks for that only on the divider.
 */
package com.nortazo.orange.ui.activity.bookdetail.toc.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class TocItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Target of the fade animation on both row kinds.
     */
    public LinearLayout layoutNameParent;
    public LinearLayout layoutName;
    public TextView txtName;
    public LinearLayout layoutDownload;
    public ImageView btnDownload;

    public LinearLayout layoutNameAudio;
    public TextView txtWeight;
    public TextView txtNameAudio;
    public LinearLayout layoutDownloadAudio;
    public ImageView btnDownloadAudio;
    public TextView txtDurationAudio;
    public View layoutDivider;

    public TocItemViewHolder(View itemView) {
        super(itemView);
        layoutNameParent = itemView.findViewById(R.id.layoutNameParent);
        layoutName = itemView.findViewById(R.id.layoutName);
        txtName = itemView.findViewById(R.id.txtName);
        layoutDownload = itemView.findViewById(R.id.layoutDownload);
        btnDownload = itemView.findViewById(R.id.btnDownload);

        layoutNameAudio = itemView.findViewById(R.id.layoutNameAudio);
        txtWeight = itemView.findViewById(R.id.txtWeight);
        txtNameAudio = itemView.findViewById(R.id.txtNameAudio);
        layoutDownloadAudio = itemView.findViewById(R.id.layoutDownloadAudio);
        btnDownloadAudio = itemView.findViewById(R.id.btnDownloadAudio);
        txtDurationAudio = itemView.findViewById(R.id.txtDurationAudio);
        layoutDivider = itemView.findViewById(R.id.layoutDivider);
    }
}
