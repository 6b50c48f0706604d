/*
 * Displays Collection items as cover-image cards in a RecyclerView and opens
 * BookCollectionActivity when a card is tapped. onBindViewHolder sets the title, loads the cover
 * URL with Glide or resets the image to default_image when there is no cover, attaches a click
 * listener, and then sizes the image area with resize. Card size depends on sizeType, fixed at
 * construction, and on the isTablet resource flag. A click serializes the collection to JSON on a
 * new thread and passes it, with its name, as intent extras.
 */
package com.nortazo.orange.ui.home.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.BookCollectionActivity;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Collection;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.UIUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionViewHolder> {

    private LayoutInflater mInflater;
    private AlertDialog progressDialog;
    private Context context;
    private List<Collection> dataList;
    /**
     * The two-argument constructor keeps FULL, which in resize means screen width minus 32 and
     * half that as height.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.FULL;

    public CollectionAdapter(Context context, List<Collection> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public CollectionAdapter(Context context, List<Collection> dataList, ListItemSizeTypeEnum sizeType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.sizeType = sizeType;
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_item, parent, false);
        return new CollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CollectionViewHolder holder, int position) {
        try {
            // Any exception during binding, including an out-of-range position, is caught at the
            // bottom and logged.
            final Collection collection = dataList.get(position);
            if (collection.getName() != null) {
                holder.txtTitle.setText(collection.getName());
            }
            else {
                holder.txtTitle.setText("");
            }
            // With no cover, any pending load is cleared and default_image is shown.
            if (collection.getCover() != null) {
                try {
                    // Glide shows default_image while loading (placeholder), when the load fails
                    // (error) and when the URL is null (fallback).
                    Glide.with(context)
                            .load(collection.getCover().getUrl())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                }
                catch (Exception e) {
                    try {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                    catch (Exception inner) {
                        Log.w("ORANGE", "Unexpected error: " + inner.getMessage(), inner);
                    }
                }
            }
            else {
                // Clearing cancels any request still pending for this recycled view, so an earlier
                // item's cover cannot land on it after the default image is set.
                Glide.with(context).clear(holder.imgCover);
                holder.imgCover.setImageResource(R.drawable.default_image);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // animation
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                // collection data
                                bundle.putString("collection", JsonUtils.objectToJson(collection));
                                bundle.putString("relatedNote", collection.getName());
                                Intent intent = new Intent(context, BookCollectionActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                            catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                            finally {
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                }
            };

            holder.layoutBook.setOnClickListener(listener);
            // Size is recomputed from the current screen width on every bind.
            resize(holder);
        }
        catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    private void resize(final CollectionViewHolder holder) {
        // context must be an Activity; otherwise the cast throws ClassCastException, which
        // onBindViewHolder's catch logs, and the image keeps its previous size.
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        // Under FULL, a 1080 px screen gives a width of 1048 and a height of 524.
        int itemWidth = screenWidth - 32;
        int itemHeight = itemWidth / 2;
        if (!context.getResources().getBoolean(R.bool.isTablet)) {
            // Any sizeType other than SCREEN_9_10 keeps the FULL sizes computed above.
            if (sizeType != ListItemSizeTypeEnum.FULL) {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_9_10) {
                    // margins
                    itemWidth = (int) (screenWidth * 3.2 / 10) - 10;
                    itemWidth = itemWidth * 3 - 10;
                    itemHeight = (int) (itemWidth / 2 * 9.6 / 10);
                }
            }
        }
        else{
            if (sizeType != ListItemSizeTypeEnum.FULL) {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_9_10) {
                    // margins
                    itemWidth = (int) (screenWidth * 1.6 / 10) - 10;
                    itemWidth = itemWidth * 4 - 10;
                    itemHeight = (int) (itemWidth / 2 * 9.6 / 10);
                }
            }
        }

        // The existing layout params are mutated in place, and requestLayout is needed for the new
        // size to take effect.
        holder.layoutImage.getLayoutParams().width = itemWidth;
        holder.layoutImage.getLayoutParams().height = itemHeight;
        holder.layoutImage.requestLayout();
    }

    /**
     * The given reference replaces the list without copying or notifying observers.
     */
    public void setDataList(List<Collection> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero cards, so the adapter can exist before data loads.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

}
