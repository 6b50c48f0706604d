/*
 * Holds the four views of one author grid cell. They are looked up by id once, when the cell is
 * created, so that AuthorLargeAdapter can fill and resize them on every bind without searching
 * again.
 */
package com.nortazo.orange.ui.activity.authorpage.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class AuthorLargeViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgCover;
    public TextView txtName;
    public LinearLayout layoutAuthor;
    public LinearLayout layoutImage;

    public AuthorLargeViewHolder(View itemView) {
        super(itemView);
        layoutAuthor = itemView.findViewById(R.id.layoutAuthor);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
