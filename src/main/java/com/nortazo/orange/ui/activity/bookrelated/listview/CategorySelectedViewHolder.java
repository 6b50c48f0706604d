/*
 * Holds the views of a category_filter_selected_item row, looked up by id once when the holder is
 * created. CategorySelectedAdapter sets the name text, attaches the click handler to the delete
 * layout and animates the parent layout.
 */
package com.nortazo.orange.ui.activity.bookrelated.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class CategorySelectedViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutCatParent;

    public LinearLayout layoutCatName;

    public TextView txtName;

    /**
     * The only view of the row that CategorySelectedAdapter makes clickable.
     */
    public LinearLayout layoutDelete;

    public CategorySelectedViewHolder(View itemView) {
        super(itemView);

        this.layoutCatParent = itemView.findViewById(R.id.layoutCatParent);

        this.layoutCatName = itemView.findViewById(R.id.layoutCatName);

        this.txtName = itemView.findViewById(R.id.txtName);

        this.layoutDelete = itemView.findViewById(R.id.layoutDelete);
    }
}
