/*
 * Binds a list of Quotations to full-card items and wires each card's clicks. onBindViewHolder
 * fills the quote, author, author note, favourite count and subject categories, resetting every
 * view because holders are reused. Tapping the quote or author opens the quotation detail page on
 * a worker thread, after saving the quotation as JSON state. Tapping the author note title opens
 * either the author detail page or an author subject page. The next and previous buttons only post
 * events on the event bus, and a tap on the card brightens those buttons for two seconds.
 */
package com.nortazo.orange.ui.quotations.activity.home.highlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.CategoryType;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnNextPageEvent;
import com.nortazo.orange.model.event.OnPreviousPageEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.orange.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 名言记录页签的高亮列表
 */

public class HighlightQuotationsAdapter extends RecyclerView.Adapter<HighlightQuotationsViewHolder> {

    private Context context;
    /**
     * Kept by reference, not copied, and read by position during binding; setDataList replaces the
     * reference.
     */
    private List<Quotations> dataList;
    private ViewPager2 viewPager;
    private AlertDialog progressDialog;

    public HighlightQuotationsAdapter(Context context, List<Quotations> list, ViewPager2 viewPager) {
        this.context = context;
        this.dataList = list;
        this.viewPager = viewPager;
    }

    @Override
    public HighlightQuotationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item itself, while passing
        // parent still gives the item layout params from the parent.
        View listItem = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.quotations_item_highlight, parent, false);
        return new HighlightQuotationsViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(final HighlightQuotationsViewHolder holder, int position) {
        // The whole bind is guarded, so an exception part-way is only logged, and any views not
        // yet set keep what the recycled holder showed before.
        try {
            final Quotations quotations = this.dataList.get(position);
            // 名言内容
            if (quotations.getDescription() != null) {
                // The description is parsed as HTML in compact mode; a null description sets empty
                // text so the previous quote of a reused holder does not remain.
                holder.txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }
            // 作者名称
            if (quotations.getAuthor() != null) {
                holder.txtAuthor.setText(quotations.getAuthor().getName());
                // The author note block is shown only for a non-blank author description, and its
                // title repeats the author's name.
                if (StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                    holder.layoutAuthorNoteParent.setVisibility(View.VISIBLE);
                    holder.txtAuthorNoteTitle.setText(quotations.getAuthor().getName());
                    holder.txtAuthorNoteDesc.setText(quotations.getAuthor().getDescription());
                } else {
                    holder.layoutAuthorNoteParent.setVisibility(View.GONE);
                }
            } else {
                // Without an author both the name and the note block are cleared, again because
                // the holder may still show an earlier quotation.
                holder.txtAuthor.setText("");
                holder.layoutAuthorNoteParent.setVisibility(View.GONE);
            }
            // 收藏数
            if (quotations.getStatistic() != null && quotations.getStatistic().getFavoriteCount() != null) {
                // A count is shown in the form NumberUtils.formatViewCount gives; a missing
                // statistic or a null count shows "0" instead.
                holder.txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount()
                        .longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }
            // 分类信息
            initCategory(holder, quotations);
            // 点击事件
            View.OnClickListener quotationClickListener = new View.OnClickListener() {
                // 跳转到详情页
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutQuotations);
                    // Saving state and starting the activity run on a new thread, not the UI
                    // thread; a failure there is only logged on that thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle pageNav = new Bundle();
                                // The detail page gets just the id under "quotationsId", while the
                                // whole quotation is stored as JSON under "LAST_BOOK_NAVIGATE"
                                // before the activity starts.
                                pageNav.putString("quotationsId", quotations.getId());
                                // 保存状态
                                new StateRepository(MyApplication.getAppContext().getApplicationContext())
                                        .save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(quotations)));
                                Intent intent = new Intent(context, QuotationsDetailActivity.class);
                                intent.putExtras(pageNav);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };
            // The content text and the author name both open the same quotation detail page.
            holder.txtContent.setOnClickListener(quotationClickListener);
            holder.txtAuthor.setOnClickListener(quotationClickListener);
            // 作者简介的点击事件
            View.OnClickListener authorNoteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Author author = quotations.getAuthor();
                                // A blank author description opens the subject page with the
                                // author's id, name as title and the localized "title_tab_author"
                                // prefix; otherwise the author is saved as "LAST_AUTHOR_NAVIGATE"
                                // JSON and the author detail page opens. A null author throws here
                                // and is only logged.
                                if (StringUtils.isBlank(author.getDescription())) {
                                    Bundle pageNav = new Bundle();
                                    pageNav.putString("authorId", quotations.getAuthor().getId());
                                    pageNav.putString("title", quotations.getAuthor().getName());
                                    // The localized string is read through the static MainActivity
                                    // instance, not through the adapter's context.
                                    pageNav.putString("prefix", new LangUtils(MainActivity.mainActivityInstance).
                                            getStringResourceByName("title_tab_author"));
                                    Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(pageNav);
                                    context.startActivity(intent);
                                } else {
                                    Bundle pageNav = new Bundle();
                                    pageNav.putString("authorId", author.getId());

                                    // 保存状态
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext())
                                            .save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                    Intent intent = new Intent(context, AuthorDetailActivity.class);
                                    intent.putExtras(pageNav);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                }
            };
            // Only the note title is clickable; the note description has no listener.
            holder.txtAuthorNoteTitle.setOnClickListener(authorNoteClickListener);
            // 滑动按钮功能
            checkSlideButton(holder);
            // 自动调整布局和字体大小
            QuotationsAdapter.adjustLayoutContent(context, holder.layoutContent);
            // The raw description, which may hold HTML markup or be null, is what decides the text
            // sizing.
            QuotationsAdapter.resizeTextView(quotations.getDescription(), holder.txtContent, holder.txtAuthor);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * 设置分类信息
     */
    private void initCategory(HighlightQuotationsViewHolder holder, Quotations quotations) {
        // A new layout manager and category adapter are made on every bind; WRAP lets the category
        // chips flow onto further lines when a row is full.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        // 允许换行
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        holder.recyclerViewCategory.setLayoutManager(flexboxLayoutManager);
        // 设置分类信息
        prepareCategoryList(holder, quotations);

        // 列表数据设置到分类列表中
        holder.recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(this.context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
    }

    /**
     * 准备分类数据
     */
    private void prepareCategoryList(HighlightQuotationsViewHolder holder, Quotations quotations) {
        try {
            // A fresh list each bind keeps categories of the holder's previous quotation from
            // carrying over. Only subject-type supplement categories are added, and only when the
            // book type is quotations; if an exception is thrown the list stays empty.
            holder.dataListCategory = new ArrayList<>();
            if (BookType.quotations.equals(quotations.getBookType())) {
                List<Category> categories = quotations.getSupplementCategories().stream().
                        filter(row -> CategoryType.subject.equals(row.getType())).collect(Collectors.toList());
                holder.dataListCategory.addAll(categories);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * 滑动按钮功能
     */
    private void checkSlideButton(HighlightQuotationsViewHolder holder) {
        // 点击时播放一个透明度变化的动画
        // 高亮显示按钮，2秒后自动变成半透明
        holder.layoutQuotations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // Both buttons go fully opaque at once; the delayed task below dims them to half
                // opacity.
                holder.layoutNext.setAlpha(1.0f);
                holder.layoutPrevious.setAlpha(1.0f);
                // Each tap posts its own delayed fade, so fades are not merged: taps at 0 s and 1.5 s
                // dim the buttons at 2 s and again at 3.5 s, only 0.5 s after the second tap.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            holder.layoutNext.setAlpha(0.5f);
                            holder.layoutPrevious.setAlpha(0.5f);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }, 2000);
            }
        });
        // 下一页
        holder.layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter does not move the page itself; it only posts the event, and the page
                // change is left to whatever receives it.
                EventBusUtils.post(new OnNextPageEvent());
            }
        });
        // 上一页
        holder.layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtils.post(new OnPreviousPageEvent());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is the current size of whichever list the adapter holds now.
        return dataList.size();
    }

    /**
     * 设置列表数据
     */
    public void setDataList(List<Quotations> dataList) {
        // Only the reference is swapped; the list is not copied.
        this.dataList = dataList;
    }

    @Override
    public void onViewRecycled(HighlightQuotationsViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // 释放图片资源
            Glide.with(context).clear(holder.layoutBackground);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }
}
