/*
 * Holds the view references of one highlight quotation card, looked up by id once in the
 * constructor so that each bind reuses them instead of searching the view tree again. The fields
 * are public and written by the adapter, which replaces the category list and the category adapter
 * on every bind.
 */
package com.nortazo.orange.ui.quotations.activity.home.highlight;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 名言与记录的高亮列表
 */

public class HighlightQuotationsViewHolder extends RecyclerView.ViewHolder {

    // 名言内容布局
    public LinearLayout layoutQuotations;
    // 内容布局
    public LinearLayout layoutContent;
    // 背景图
    public ImageView layoutBackground;
    // 名言内容
    public TextView txtContent;
    // 作者
    public TextView txtAuthor;
    // 作者小传
    public LinearLayout layoutAuthorNoteParent;
    public LinearLayout layoutAuthorNote;
    public TextView txtAuthorNoteTitle;
    public TextView txtAuthorNoteDesc;
    // 按钮
    public ImageView layoutNext;
    /**
     * The adapter sets the alpha of both buttons to 1.0 on a card tap and back to 0.5 after two
     * seconds.
     */
    public ImageView layoutPrevious;
    // 分类
    public RecyclerView recyclerViewCategory;
    /**
     * Set again on each bind, together with a new layout manager, in the adapter's initCategory.
     */
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;
    /**
     * Starts empty, and prepareCategoryList replaces it with a new list on each bind, so adding to
     * the old list has no effect on the display.
     */
    public List<Category> dataListCategory = new ArrayList<>();
    // 收藏人数
    public TextView txtFavourite;

    /**
     * Each lookup yields null if the inflated layout lacks that id, and binding would then fail on
     * first use of the view.
     */
    public HighlightQuotationsViewHolder(View quotationsView) {
        super(quotationsView);
        //名言内容
        layoutQuotations = quotationsView.findViewById(R.id.layoutQuotations);
        //内容布局
        layoutContent = quotationsView.findViewById(R.id.layoutContent);
        //背景图
        layoutBackground = quotationsView.findViewById(R.id.layoutBackground);
        //名言内容
        txtContent = quotationsView.findViewById(R.id.txtContent);
        //作者
        txtAuthor = quotationsView.findViewById(R.id.txtAuthor);
        //作者信息
        layoutAuthorNoteParent = quotationsView.findViewById(R.id.layoutAuthorNoteParent);
        layoutAuthorNote = quotationsView.findViewById(R.id.layoutAuthorNote);
        txtAuthorNoteTitle = quotationsView.findViewById(R.id.txtAuthorNoteTitle);
        txtAuthorNoteDesc = quotationsView.findViewById(R.id.txtAuthorNoteDesc);
        //按钮
        layoutNext = quotationsView.findViewById(R.id.layoutNext);
        layoutPrevious = quotationsView.findViewById(R.id.layoutPrevious);
        //分类
        recyclerViewCategory = quotationsView.findViewById(R.id.recyclerViewCategory);
        // 收藏数
        txtFavourite = quotationsView.findViewById(R.id.txtFavourite);
    }
}
