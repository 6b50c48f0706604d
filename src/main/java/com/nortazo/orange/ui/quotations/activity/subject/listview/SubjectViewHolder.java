/*
 * Looks up the row's views once per inflated row so that each bind reuses them. The name layout
 * receives clicks and the parent layout is the one that gets animated.
 */
package com.nortazo.orange.ui.quotations.activity.subject.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

@SuppressWarnings("WeakerAccess")
public class SubjectViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutCatName;
    public LinearLayout layoutCatParent;
    public TextView txtName;

    public SubjectViewHolder(View view) {
        super(view);

        layoutCatParent = view.findViewById(R.id.layoutCatParent);
        layoutCatName = view.findViewById(R.id.layoutCatName);
        txtName = view.findViewById(R.id.txtName);
    }

}
