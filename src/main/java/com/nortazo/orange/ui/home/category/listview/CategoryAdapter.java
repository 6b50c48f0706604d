/*
 * Binds a list of Category items into RecyclerView rows that show the category name, and turns a
 * tap on a row's name area into navigation. onCreateViewHolder inflates category_item into a
 * CategoryViewHolder, and onBindViewHolder fills it and attaches a click listener. On a tap, the
 * listener plays an alpha animation, opens a screen chosen by the category's type on a new thread,
 * and posts a favourite event carrying the category id. setDataList swaps the backing list without
 * calling any notify method, so callers must refresh the adapter themselves.
 */
package com.nortazo.orange.ui.home.category.listview;

import android.app.AlertDialog;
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

import java.util.Arrays;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    private List<Category> dataList;

    private AlertDialog progressDialog;

    public CategoryAdapter(Context context, List<Category> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        try {
            // position indexes dataList directly; any exception here, such as an out-of-range
            // position, is caught at the bottom and logged, and the recycled holder keeps whatever
            // it showed before.
            final Category category = dataList.get(position);
            // A null name clears the text so a recycled row does not keep the previous category's
            // name.
            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }

            // The listener is replaced on every bind, and it captures this binding's final
            // category, so a recycled holder always navigates for its current item.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // animation
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    // Navigation runs on its own thread, so the favourite event posted after this
                    // call is not ordered after the activity start.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only normal, subject and topic types open a screen; any other
                                // type opens nothing, but the favourite event is still posted.
                                if (CategoryType.normal == category.getType()) { // 常规目
                                    // show book list
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                    // The single id is wrapped in a one-element list before JSON
                                    // serialization, so the receiving screen gets a list of ids
                                    // rather than a bare id.
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
                                    bundle.putString("relatedNote", category.getName());
                                    Intent intent = new Intent(context, BookRelatedActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                                else if (CategoryType.subject == category.getType() || CategoryType.topic == category.getType()) {
                                    // 主题或课题
                                    Bundle bundle = new Bundle();
                                    bundle.putString("categoryId", category.getId());
                                    bundle.putString("title", category.getName());
                                    // The parent category's name travels as prefix alongside the
                                    // category's own name as title.
                                    bundle.putString("prefix", category.getParentName());
                                    Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            }
                            catch (Exception e) {
                                // Failures while building or starting the intent are logged as
                                // warnings and swallowed, so a tap never crashes the worker
                                // thread.
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                    // save to favourite
                    EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
                }
            });

        }
        catch (Exception e) {
            // Only the localized message is logged here, without the stack trace.
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * The list reference is stored as given, not copied, so later changes to the caller's list
     * show up on the next bind.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be created before data arrives.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

}
