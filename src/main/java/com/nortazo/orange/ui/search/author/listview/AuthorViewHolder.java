/*
 * Looks up the row's views once per inflated row so that each bind reuses them. The name layout
 * receives clicks and the parent layout is the one that gets animated.
 */
package com.nortazo.orange.ui.search.author.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

@SuppressWarnings("WeakerAccess")
public class AuthorViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutAuthorName;
    public LinearLayout layoutAuthorParent;

    public TextView txtName;

    public AuthorViewHolder(View view) {
        super(view);

        layoutAuthorParent = view.findViewById(R.id.layoutAuthorParent);
        layoutAuthorName = view.findViewById(R.id.layoutAuthorName);

        txtName = view.findViewById(R.id.txtName);
    }

}
