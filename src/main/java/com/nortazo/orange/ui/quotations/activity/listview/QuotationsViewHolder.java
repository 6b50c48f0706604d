/*
 * Caches the five views of one quotations_item row by id when the holder is built: the clickable
 * row, the padded content block, and the text views for quotation, author and favourite count,
 * which QuotationsAdapter fills on each bind.
 */
package com.nortazo.orange.ui.quotations.activity.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class QuotationsViewHolder extends RecyclerView.ViewHolder {
    public TextView txtContent;
    public TextView txtAuthor;
    public LinearLayout layoutQuotations;
    public LinearLayout layoutContent;
    public TextView txtFavourite;

    public QuotationsViewHolder(View itemView) {
        super(itemView);
        layoutQuotations = itemView.findViewById(R.id.layoutQuotations);
        layoutContent = itemView.findViewById(R.id.layoutContent);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
    }
}
