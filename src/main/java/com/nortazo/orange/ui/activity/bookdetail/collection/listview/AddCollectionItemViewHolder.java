/*
 * Holds the views of one collection row, looked up by id once when the row view is created, so
 * each bind of a recycled row reuses them without further lookups.
 */
package com.nortazo.orange.ui.activity.bookdetail.collection.listview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class AddCollectionItemViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutNameParent;
    public LinearLayout layoutName;
    public TextView txtName;
    public TextView txtNumOfBooks;
    public CheckBox cbSelect;

    public AddCollectionItemViewHolder(@NonNull View itemView) {
        super(itemView);
        layoutNameParent = itemView.findViewById(R.id.layoutNameParent);
        layoutName = itemView.findViewById(R.id.layoutName);
        txtName = itemView.findViewById(R.id.txtName);
        txtNumOfBooks = itemView.findViewById(R.id.txtNumOfBooks);
        // Both the light and the dark row layouts must declare these ids, or the matching field is
        // null and binding fails.
        cbSelect = itemView.findViewById(R.id.cbSelect);
    }
}
