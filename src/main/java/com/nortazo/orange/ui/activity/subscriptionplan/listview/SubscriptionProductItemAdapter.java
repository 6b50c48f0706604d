/*
 * Binds a list of subscription products to rows and turns a tap on a product the user does not yet
 * own into a purchase request.
 */
package com.nortazo.orange.ui.activity.subscriptionplan.listview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.event.OnPurchaseBuyEvent;
import com.nortazo.orange.model.subscriptionplan.SubscriptionProductItem;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;

import java.util.List;

/**
 * Shows each subscription plan with its name, description and price. Tapping a plan the user has
 * not registered posts OnPurchaseBuyEvent, which SubscriptionPlanActivity turns into the billing
 * flow; the registered plan is marked and does nothing when tapped.
 */
public class SubscriptionProductItemAdapter extends RecyclerView.Adapter<SubscriptionProductItemViewHolder> {

    private Context context;
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<SubscriptionProductItem> dataList;

    public SubscriptionProductItemAdapter(Context context, List<SubscriptionProductItem> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public SubscriptionProductItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with the parent's context and is not attached to it, because
        // RecyclerView attaches it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_product_item, parent, false);
        return new SubscriptionProductItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionProductItemViewHolder holder, int position) {
        try {
            // Captured for the click listener below, so a tap always refers to the product bound
            // at this moment.
            SubscriptionProductItem item = dataList.get(position);
            // Null name, description or price is shown as empty text.
            holder.txtName.setText(item.getName() != null ? item.getName() : "");
            holder.txtDescription.setText(item.getDescription() != null ? item.getDescription() : "");
            holder.txtPrice.setText(item.getFormattedPrice() != null ? item.getFormattedPrice() : "");
            // GONE rather than INVISIBLE, so the badge takes no space on rows the user does not
            // own.
            holder.txtRegistered.setVisibility(item.isRegistered() ? View.VISIBLE : View.GONE);
            // A new listener is set on every bind, because recycled holders would otherwise keep
            // the previous row's product.
            holder.layoutProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The registered flag is read again when the row is tapped, not only when it
                    // was bound.
                    if (!item.isRegistered()) {
                        EventBusUtils.post(new OnPurchaseBuyEvent(item));
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only the reference is replaced; the caller must notify the adapter for the rows to refresh.
     */
    public void setDataList(List<SubscriptionProductItem> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
