/*
 * Shows a list of categories as tappable rows, each with the category name and a background that
 * marks whether it is selected. A tap animates the row and then, on the main thread, checks the
 * limit against CategoryFilterDialog.selectedDataList. If the limit allows, it flips the
 * category's selected flag, repaints the row and posts an OnSelectCategoryEvent with the new
 * state. The adapter changes the shared Category objects in place, and setDataList swaps the list
 * without telling the RecyclerView.
 */
package com.nortazo.orange.ui.activity.bookrelated.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.event.OnSelectCategoryEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class CategoryFilterAdapter extends RecyclerView.Adapter<CategoryFilterViewHolder> {

    private LayoutInflater mInflater;
    /**
     * May be null, in which case getItemCount reports 0 rows.
     */
    private List<Category> dataList;
    private Context context;
    private AlertDialog progressDialog;

    public CategoryFilterAdapter(Context context, List<Category> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public CategoryFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout params only; with false the row is not attached here,
        // because RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryFilterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CategoryFilterViewHolder holder, int position) {
        try {
            Category category = dataList.get(position);
            // show the category name, or nothing if it has none
            if (null != category.getName()) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }

            // Runs on every bind because holders are recycled; without it a reused row would keep
            // the previous category's background.
            checkLayoutNameColor(holder.layoutCatName, category.isSelected());

            // Category Name on click
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    // The limit check and toggle run in turn on the main thread, after the
                    // dialog has counted the previous tap's event.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // The limit applies only when turning a category on; deselecting
                            // always goes through. With a limit of 3 and 3 already selected,
                            // tapping an unselected row shows the warning and leaves it unchanged,
                            // while tapping a selected one clears it.
                            if (!category.isSelected() && CategoryFilterDialog.selectedDataList.size() >= Const.MAX_CATEGORY_DRAWER_SIZE) {
                                EventBusUtils.post(new OnShowToastEvent("title_category_drawer_exceed_size", CuteToast.WARN));
                                return;
                            }
                            category.setSelected(!category.isSelected());
                            // The repaint is deferred, so it checks that the holder still shows
                            // this same Category object. If the row was recycled or the list was
                            // replaced in the meantime, painting would colour the wrong row.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                int pos = holder.getAdapterPosition();
                                if (pos != RecyclerView.NO_POSITION && dataList != null && pos < dataList.size() && dataList.get(pos) == category) {
                                    checkLayoutNameColor(holder.layoutCatName, category.isSelected());
                                }
                            });
                            // Posted after the toggle, so the event carries the category's new
                            // state.
                            EventBusUtils.post(new OnSelectCategoryEvent(category, category.isSelected()));
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Any failure while binding is only logged, and the row may be left partly bound, for
            // example with the name set but no click listener.
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    /**
     * Picks the selected or plain background drawable from the flag and asks for a new layout
     * pass.
     */
    private void checkLayoutNameColor(LinearLayout layoutCatName, boolean isSelected) {
        try {
            if (isSelected) {
                layoutCatName.setBackground(context.getResources().getDrawable(R.drawable.background_button_selected_category, null));
                layoutCatName.requestLayout();
            } else {
                layoutCatName.setBackground(context.getResources().getDrawable(R.drawable.background_button, null));
                layoutCatName.requestLayout();
            }
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Does not notify the RecyclerView, so the caller must trigger a refresh for the new list to
     * show.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

}
