/*
 * Binds a list of categories into RecyclerView rows, each showing the category name with its book
 * count as a small superscript. Tapping a row's name area fades the row, opens
 * QuotationsSubjectDetailActivity on a new thread with the category's id, name and parent name,
 * and posts an event carrying the category id. The list can be swapped with setDataList, and a
 * null list counts as empty.
 */
package com.nortazo.orange.ui.quotations.activity.subject.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {

    private LayoutInflater mInflater;
    private List<Category> dataList;
    private Context context;

    private AlertDialog progressDialog;

    public SubjectAdapter(Context context, List<Category> data) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item, parent, false);

        return new SubjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SubjectViewHolder holder, int position) {
        final Category category;

        try {
            category = dataList.get(position);

            if(category.getName() != null) {
                // For name "Love" with 12 books the markup is Love<sup><small> (12)</small></sup>,
                // so " (12)" appears raised and smaller after the name.
                holder.txtName.setText(Html.fromHtml(category.getName() + "<sup><small> (" + category.getBookCount() + ")</small></sup>", Html.FROM_HTML_MODE_COMPACT));
            }
            else {
                // Cleared rather than skipped, because a recycled holder would otherwise keep the
                // previous row's text.
                holder.txtName.setText("");
            }

            // A new listener replaces the previous one on every bind, so a recycled holder always
            // acts on its current category.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutCatParent);

                    Thread detailThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle listBundle = new Bundle();
                                listBundle.putString("categoryId", category.getId());
                                listBundle.putString("title", category.getName());
                                listBundle.putString("prefix", category.getParentName());

                                Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                intent.putExtras(listBundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    detailThread.start();

                    // Posted on the click's own thread right after the worker thread starts,
                    // without waiting for the activity launch.
                    EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
                }
            });

        } catch (Exception e) {
            // Any failure during binding, such as a position past the end of the list, is only
            // logged, and the row keeps what it showed before.
            Log.e("ORANGE", e.getLocalizedMessage());
        }

    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must call a notify
     * method before the rows change.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
