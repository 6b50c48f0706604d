/*
 * Caches the views of one subscription product row for fast binding.
 */
package com.nortazo.orange.ui.activity.subscriptionplan.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

/**
 * Holds the views of one subscription_product_item row for SubscriptionProductItemAdapter.
 */
public class SubscriptionProductItemViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutProduct;
    public TextView txtName;
    public TextView txtDescription;
    public TextView txtPrice;
    public TextView txtRegistered;

    /**
     * The view must come from subscription_product_item. Any id missing from it leaves the
     * matching field null, and binding that row then fails inside the adapter's try block.
     */
    public SubscriptionProductItemViewHolder(View v) {
        super(v);
        layoutProduct = v.findViewById(R.id.layoutProduct);
        txtName = v.findViewById(R.id.txtName);
        txtDescription = v.findViewById(R.id.txtDescription);
        txtPrice = v.findViewById(R.id.txtPrice);
        txtRegistered = v.findViewById(R.id.txtRegistered);
    }
}
