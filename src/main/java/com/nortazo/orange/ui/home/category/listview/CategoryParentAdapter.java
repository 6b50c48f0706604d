/*
 * Shows parent categories as RecyclerView rows, reusing the category_item layout and
 * CategoryViewHolder, and opens CategoryDetailActivity for the tapped one. Binding sets the name
 * text and a click listener. A click plays an alpha animation and, on a new thread, serializes the
 * whole Category with Gson into the intent extras under parentCategory, so the detail screen
 * receives the full object rather than only an id.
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

import com.nortazo.orange.CategoryDetailActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.List;

public class CategoryParentAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    private List<Category> dataList;

    private AlertDialog progressDialog;

    public CategoryParentAdapter(Context context, List<Category> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;

    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        try {
            // Any exception from indexing or binding is caught below and logged, leaving the
            // holder's previous content in place.
            final Category category = dataList.get(position);
            // A null name is shown as empty text so recycled rows do not keep stale names.
            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }

            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // animation
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                // Gson serializes every field of the Category, so the detail
                                // screen must parse the same model class back.
                                bundle.putString("parentCategory", new Gson().toJson(category));

                                // jump to detail activity
                                Intent intent = new Intent(context, CategoryDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                            catch (Exception e) {
                                // Errors while starting the detail screen are logged with their
                                // stack trace and swallowed.
                                Log.e("ORANGE", e.getLocalizedMessage(), e);
                            }
                        }
                    }).start();
                }
            });

        }
        catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * The given reference replaces the current list without a copy or a notify call.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // dataList must be non-null here, since there is no null guard as in CategoryAdapter; the
        // constructor and setDataList must receive a list.
        return dataList.size();
    }

}
