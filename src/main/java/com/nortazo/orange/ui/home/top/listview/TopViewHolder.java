/*
 * Holds the views of one book_item row, looked up by id once in the constructor, so TopAdapter can
 * fill them on every bind without searching the layout again. It also carries the row's category
 * list and category adapter, which TopAdapter replaces on each bind.
 */
package com.nortazo.orange.ui.home.top.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutInfo;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public TextView txtTitle;
    public TextView txtAuthor;

    public RecyclerView recyclerViewCategory;
    /**
     * Null until the first bind; TopAdapter creates a new adapter on every bind.
     */
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;
    /**
     * Starts empty; prepareCategoryList replaces it with at most three categories, which may be a
     * subList view of a longer list.
     */
    public List<Category> dataListCategory = new ArrayList<>();

    public TextView txtFavourite;
    public TextView txtTime;

    public LinearLayout layoutFavourite;
    public LinearLayout layoutTime;

    public TextView txtLabelHot;

    public LinearLayout layoutDuplicate;

    public TopViewHolder(View view) {
        super(view);
        layoutInfo = view.findViewById(R.id.layoutInfo);
        layoutBook = view.findViewById(R.id.layoutBook);
        layoutImage = view.findViewById(R.id.layoutImage);
        cardViewImage = view.findViewById(R.id.cardViewImage);
        imgCover = view.findViewById(R.id.imgCover);
        imgFullLabel = view.findViewById(R.id.imgFullLabel);
        layoutLabelHot = view.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = view.findViewById(R.id.layoutLabelStatus);
        layoutIconType = view.findViewById(R.id.layoutIconType);
        txtTitle = view.findViewById(R.id.txtTitle);
        txtAuthor = view.findViewById(R.id.txtAuthor);
        recyclerViewCategory = view.findViewById(R.id.recyclerViewCategory);
        txtFavourite = view.findViewById(R.id.txtFavourite);
        txtTime = view.findViewById(R.id.txtTime);
        layoutFavourite = view.findViewById(R.id.layoutFavourite);
        layoutTime = view.findViewById(R.id.layoutTime);
        txtLabelHot = view.findViewById(R.id.txtLabelHot);
        layoutDuplicate = view.findViewById(R.id.layoutDuplicate);
    }
}
