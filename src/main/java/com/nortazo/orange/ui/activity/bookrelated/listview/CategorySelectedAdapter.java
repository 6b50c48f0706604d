/*
 * Lists the chosen categories, each row showing its name and a delete control. Tapping delete
 * animates the row and posts an OnSelectCategoryEvent with false from a new thread. The adapter
 * changes neither its list nor the category; any removal or repaint depends on whatever handles
 * the event and then calls setDataList.
 */
package com.nortazo.orange.ui.activity.bookrelated.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.event.OnSelectCategoryEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;

import java.util.List;

public class CategorySelectedAdapter extends RecyclerView.Adapter<CategorySelectedViewHolder> {

    private LayoutInflater mInflater;
    private List<Category> dataList;
    private Context context;
    private AlertDialog progressDialog;

    public CategorySelectedAdapter(Context context, List<Category> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public CategorySelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_filter_selected_item, parent, false);
        return new CategorySelectedViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CategorySelectedViewHolder holder, int position) {
        try {
            // A null or short list throws here, and the error is caught and logged below, leaving
            // the row unbound.
            Category category = dataList.get(position);
            // show the category name, or nothing if it has none
            if (null != category.getName()) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }
            // Delete on click: deselect the category
            holder.layoutDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    // Each tap starts its own thread, so the post runs off the main thread, and
                    // two quick taps may deliver their events in either order.
                    new Thread(() -> {
                        try {
                            // Always false, a request to deselect, whatever category.isSelected()
                            // currently holds.
                            EventBusUtils.post(new OnSelectCategoryEvent(category, false));
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }).start();
                }
            });
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    /**
     * Does not notify the RecyclerView; the caller must refresh it after swapping the list.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

}
