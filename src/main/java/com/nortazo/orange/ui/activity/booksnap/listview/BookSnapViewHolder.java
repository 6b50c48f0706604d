/*
 * Looks up the views of one book snap item once and keeps them, so the code that binds the row can
 * set text, images, visibility and click handlers without searching the view tree again. It also
 * carries a nested RecyclerView for the book's categories, together with the Category list and the
 * ColorCategoryAdapter slot meant for it. The constructor only finds views; it creates no adapter
 * and attaches no layout manager, so the binding code must set those up for the nested list.
 */
package com.nortazo.orange.ui.activity.booksnap.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.ui.activity.booksnap.colorcategory.ColorCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class BookSnapViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutClose;

    public LinearLayout layoutBackground;

    public LinearLayout layoutImageParentPadding;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtContent;

    public LinearLayout layoutLeftImage;
    public LinearLayout layoutCenterImage;
    public LinearLayout layoutRightImage;

    public RecyclerView recyclerViewCategory;
    /**
     * Starts empty and belongs to this holder; an adapter built over it keeps the same list by
     * reference, so refilling it and notifying that adapter updates the category chips.
     */
    public List<Category> dataListCategory = new ArrayList<>();
    /**
     * Null until the binding code assigns it; nothing in this class creates or attaches it.
     */
    public ColorCategoryAdapter recyclerViewAdapterCategory;

    public LinearLayout layoutDocSach;

    public LinearLayout layoutBtnFavourite;
    public ImageButton btnFavourite;
    public TextView txtFavourite;

    public LinearLayout layoutBtnComment;
    public TextView txtComment;

    public LinearLayout layoutBtnShare;

    public LinearLayout layoutAction;

    public LinearLayout layoutNavPadding;

    public BookSnapViewHolder(View itemView) {
        super(itemView);

        // Each lookup uses an id from the row layout; an id missing from that layout leaves its
        // field null.
        this.layoutClose = itemView.findViewById(R.id.layoutClose);

        this.layoutBackground = itemView.findViewById(R.id.layoutBackground);

        this.layoutImageParentPadding = itemView.findViewById(R.id.layoutImageParentPadding);
        this.imgCover = itemView.findViewById(R.id.imgCover);
        this.txtTitle = itemView.findViewById(R.id.txtTitle);
        this.txtAuthor = itemView.findViewById(R.id.txtAuthor);
        this.txtContent = itemView.findViewById(R.id.txtContent);

        this.layoutLeftImage = itemView.findViewById(R.id.layoutLeftImage);
        this.layoutCenterImage = itemView.findViewById(R.id.layoutCenterImage);
        this.layoutRightImage = itemView.findViewById(R.id.layoutRightImage);

        // Only the view is found here; its layout manager and adapter are set elsewhere.
        this.recyclerViewCategory = itemView.findViewById(R.id.recyclerViewCategory);

        this.layoutDocSach = itemView.findViewById(R.id.layoutDocSach);

        this.layoutBtnFavourite = itemView.findViewById(R.id.layoutBtnFavourite);
        this.btnFavourite = itemView.findViewById(R.id.btnFavourite);
        this.txtFavourite = itemView.findViewById(R.id.txtFavourite);

        this.layoutBtnComment = itemView.findViewById(R.id.layoutBtnComment);
        this.txtComment = itemView.findViewById(R.id.txtComment);

        this.layoutBtnShare = itemView.findViewById(R.id.layoutBtnShare);

        this.layoutAction = itemView.findViewById(R.id.layoutAction);

        this.layoutNavPadding = itemView.findViewById(R.id.layoutNavPadding);

    }
}
