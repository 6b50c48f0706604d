/*
 * Shows categories as clickable rows and sends each click to a screen chosen by the category's
 * place in the hierarchy and by its type. Binding writes the label into a CategoryViewHolder built
 * from the category_item layout, then attaches a click listener that captures that row's category.
 * A click animates the row and starts a background thread that fills the Intent extras and
 * launches the screen. It also posts an event to save the category as a favourite. The list is
 * held by reference and can be replaced through setDataList.
 */
package com.nortazo.orange.ui.search.category.listview;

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
import com.nortazo.orange.CategoryDetailActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.CategoryType;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.home.category.listview.CategoryViewHolder;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class CategoryDynamicAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    private Context context;
    private AlertDialog progressDialog;
    private List<Category> dataList;
    private LayoutInflater mInflater;

    public CategoryDynamicAdapter(Context context, List<Category> list) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = list;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context, not the stored inflater; attachToRoot is false
        // because the RecyclerView adds the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        // Any failure while binding, such as a position past the end of the list, is logged and
        // skips the rest of the binding for that row.
        try {
            final Category category = dataList.get(position);
            final String name = category.getName();
            if (name != null) {
                // With a parent the label is the parent name, a slash, then the name: parentName
                // "Science" and name "Physics" give "Science / Physics". Without a parent only the
                // name shows.
                holder.txtName.setText((category.getParentName() != null ? category.getParentName() + " / " : "") + category.getName());
            } else {
                // Cleared so a recycled holder does not keep the label of the row it showed
                // before.
                holder.txtName.setText("");
            }

            // Set on every bind, replacing the listener a recycled holder had, so each click acts
            // on the category bound last.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // animate
                    AlphaAnimationUtils.start(holder.layoutCatParent);

                    // create thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Branch order matters: a category with no parent id opens its
                                // detail screen whatever its type. Types other than normal,
                                // subject or topic open nothing.
                                if (category.getParentId() == null) {
                                    Bundle bundle = new Bundle();
                                    // The whole category is passed as Gson JSON under
                                    // parentCategory.
                                    bundle.putString("parentCategory", new Gson().toJson(category));

                                    Intent moveToActivity = new Intent(context, CategoryDetailActivity.class);
                                    moveToActivity.putExtras(bundle);
                                    context.startActivity(moveToActivity);
                                } else if (CategoryType.normal == category.getType()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                    // relatedId holds a JSON array with the single id, so the
                                    // receiving screen reads a list.
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(new String[]{category.getId()})));
                                    bundle.putString("relatedNote", category.getName());

                                    Intent moveToActivity = new Intent(context, BookRelatedActivity.class);
                                    moveToActivity.putExtras(bundle);
                                    context.startActivity(moveToActivity);
                                } else if (CategoryType.subject == category.getType() ||
                                        CategoryType.topic == category.getType()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("categoryId", category.getId());
                                    bundle.putString("title", category.getName());
                                    // prefix carries the parent name and is null when the category
                                    // has none.
                                    bundle.putString("prefix", category.getParentName());

                                    Intent moveToActivity = new Intent(context, QuotationsSubjectDetailActivity.class);
                                    moveToActivity.putExtras(bundle);
                                    context.startActivity(moveToActivity);
                                }
                            } catch (Exception e) {
                                // Errors on this thread are only logged, and no screen opens.
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                    // fire for save one favourite
                    EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
                }
            });

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    public void setDataList(List<Category> data) {
        // Only swaps the reference. No notify call is made here, so the rows on screen change only
        // when the adapter is next notified.
        this.dataList = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return dataList == null ? 0 : dataList.size();
    }
}
