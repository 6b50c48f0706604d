/*
 * Holds a purchase row's views: the outer layout used for the tap fade, the clickable name layout
 * and the name text. Each is looked up once when the holder is built, so binding does not search
 * the view tree again.
 */
package com.nortazo.orange.ui.activity.bookdetail.purchase.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class PurchaseItemViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutCatParent;
    public LinearLayout layoutCatName;
    
    public TextView txtName;

    public PurchaseItemViewHolder(View itemView) {
        super(itemView);

        layoutCatParent = itemView.findViewById(R.id.layoutCatParent);

        layoutCatName = itemView.findViewById(R.id.layoutCatName);

        txtName = itemView.findViewById(R.id.txtName);
    }
}
