/*
 * Binds a list of Category items to rows inflated from category_item_color, each showing the
 * category name in a card whose color LabelHotUtils picks from the row position. Tapping a row
 * plays an alpha animation and starts a background thread. For normal categories that thread opens
 * BookRelatedActivity, and for subject or topic categories it opens
 * QuotationsSubjectDetailActivity. The click also posts an OnSaveFavouriteCategoryEvent with the
 * category id. The list is held by reference, and setDataList only swaps that reference, so a
 * caller has to notify the adapter before the rows change.
 */
package com.nortazo.orange.ui.activity.booksnap.colorcategory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.CategoryType;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelHotUtils;

import java.util.Arrays;
import java.util.List;

public class ColorCategoryAdapter extends RecyclerView.Adapter<ColorCategoryViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Used from the click handler's background thread to start the detail activities.
     */
    private Context context;
    /**
     * Assigned directly from the constructor or setDataList, not copied, so changes the owner
     * makes to this list show at the next bind; it must be non-null for getItemCount, and an empty
     * list gives zero rows.
     */
    private List<Category> dataList;

    // data is passed into the constructor
    public ColorCategoryAdapter(Context context, List<Category> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ColorCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to RecyclerView, which adds it to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_color, parent, false);
        return new ColorCategoryViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final ColorCategoryViewHolder holder, final int position) {
        // A failure while binding is only logged, so one bad item leaves its row as it was instead
        // of crashing the list.
        try {
            final Category category = dataList.get(position);

            // A null name is written as an empty string so a recycled row does not keep the
            // previous category's text.
            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }

            // The listener is replaced on every bind, and it captures the category this position
            // held at bind time.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutCatName);
                    // The event below is posted from the click without waiting for this thread to
                    // start an activity.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Types other than normal, subject and topic open nothing here,
                                // but the favourite event is still posted.
                                if (CategoryType.normal == category.getType()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                    bundle.putString("relatedParentId", category.getParentId());
                                    // relatedId carries the id wrapped in a one-element list and
                                    // serialized by JsonUtils.objectToJson, not the bare id
                                    // string.
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
                                    bundle.putString("relatedNote", category.getName());
                                    Intent nextIntent = new Intent(context, BookRelatedActivity.class);
                                    nextIntent.putExtras(bundle);
                                    context.startActivity(nextIntent);
                                } else if (CategoryType.subject == category.getType() || CategoryType.topic == category.getType()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("categoryId", category.getId());
                                    bundle.putString("title", category.getName());
                                    // prefix carries the parent category's name to the subject
                                    // detail screen.
                                    bundle.putString("prefix", category.getParentName());
                                    Intent nextIntent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                    nextIntent.putExtras(bundle);
                                    context.startActivity(nextIntent);
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                    EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
                }
            });

            // Color follows the row position, not the category, so a category can change color
            // when the list order changes.
            LabelHotUtils.customizeLabelColorCategory(position, holder.cardViewCatName);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
