/*
 * Fills a RecyclerView of chart rows from a list of Book objects, where each row shows a rank,
 * title, author, cover image, favourite count and several labels. onBindViewHolder writes into the
 * views cached by BookChartViewHolder, then sizes the cover and column weights from the screen
 * width, device type and orientation. It also attaches a click handler that runs config checks on
 * a background thread. That handler then either saves the book and opens BookDetailActivity, or
 * returns to the UI thread to show a quick-view bottom dialog. The constructor's context must be
 * an Activity, because resize and the quick-view path cast it to one.
 */
package com.nortazo.orange.ui.activity.chart.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.orange.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelBookTypeUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;

public class BookChartAdapter extends RecyclerView.Adapter<BookChartViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Backing list shared with the caller by reference; it may be null, in which case getItemCount
     * reports 0 rows.
     */
    private List<Book> dataList;
    private AlertDialog progressDialog;

    public BookChartAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public BookChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with the parent's context and attachToRoot false, because
        // RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_chart, parent, false);
        return new BookChartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookChartViewHolder holder, int position) {
        // Any exception while binding is logged and stops the rest of this row's binding, leaving
        // it partly filled rather than failing the whole list.
        try {
            Book book = dataList.get(position);
            // The rank shown comes from the list position (position 0 shows "1"), not from idx;
            // idx only decides whether any rank is shown.
            if (null != book.getIdx()) {
                holder.txtRank.setText(String.valueOf(position + 1));
            } else {
                holder.txtRank.setText("");
            }
            // Missing values are set to empty text explicitly, because a recycled holder still
            // shows the previous row's text.
            if (null != book.getName()) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }
            if (null != book.getAuthor()) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            try {
                // Cover loading has its own try, so a Glide failure still lets the labels, count
                // and click handler bind; the default image covers loading, failed loads and a
                // null URL.
                Glide
                        .with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .diskCacheStrategy(GlideConst.defaultDiskCacheStrategy())
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);

            } catch ( Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

            // Full label
            if (BookType.story_epub == book.getBookType()) {
                // The Full badge appears only for story_epub books whose status matches "Full"
                // ignoring case; every other branch hides it so a recycled row does not keep it.
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }
            // favourite count
            if ( null != book.getStatistic() && null != book.getStatistic().getFavoriteCount()) {
                // A missing statistic or favourite count shows "0"; otherwise the count is passed
                // as a long to NumberUtils for display formatting.
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }

            // A new listener is created on each bind and captures this row's book and holder,
            // replacing the one set for the row's previous item.
            View.OnClickListener action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    // The config lookups and state save run off the main thread; only the
                    // quick-view dialog is posted back to the UI thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())
                                        || !HomeSettingService.getEnableQuickView()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bookId", book.getId());
                                    bundle.putBoolean("fromChartScreen", true);
                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    // Before navigating, the whole book is stored as JSON under
                                    // LAST_BOOK_NAVIGATE, while the extras carry only its id and
                                    // the fromChartScreen flag.
                                    stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                    // go to book detail
                                    Intent intent = new Intent(context, BookDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } else {
                                    // use book quick view
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                BookQuickViewBottomDialog quickViewDialog = new BookQuickViewBottomDialog(context, book, true);
                                                BookQuickViewBottomDialogService.getInstance().show(context, quickViewDialog);
                                            } catch (Exception e) {
                                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    thread.start();
                }
            };

            holder.layoutBook.setOnClickListener(action);

            // resize if need
            resize(holder);
            resizeLayout(holder);

            // custom label
            LabelHotUtils.customizeLabelBookChart(book, holder.layoutLabelHot);

            LabelStatusUtils.customizeLabelBookChart(book, holder.layoutLabelStatus);

            LabelBookTypeUtils.customizeLabelBookChart(book, holder.layoutIconType);

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of throwing.
        if (dataList == null) {
            return 0;
        } else {
            return dataList.size();
        }
    }

    /**
     * Only the reference is replaced; the caller must call one of the adapter's notify methods for
     * the RecyclerView to redraw.
     */
    public void setDataList(List<Book> bookList) {
        this.dataList = bookList;
    }

    /**
     * The cover width is a share of the screen width minus 20: 29% on phone portrait, 14.5% on
     * phone landscape or tablet portrait, and 10% on tablet landscape. The height keeps a
     * 14.5:20.5 ratio. For a 1080-wide phone in portrait, width is 1060, widthUnit is (int) 307.4
     * = 307, and height is (int) 434.03 = 434.
     */
    private void resize(BookChartViewHolder holder) {
        double width = UIUtils.getScreenWidth((Activity) context) - 20;
        int widthUnit = (int) ((width * 2.9) / 10);
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                widthUnit = (int) ((width * 1) / 10);
            } else {
                widthUnit = (int) ((width * 1.45) / 10);
            }
        } else if (UIUtils.isLandscape(context)) {
            widthUnit = (int) ((width * 1.45) / 10);
        }
        int heightUnit = (int) (widthUnit * (20.5) / 14.5);
        holder.cardViewImage.getLayoutParams().width = widthUnit;
        holder.cardViewImage.getLayoutParams().height = heightUnit;
        // The layout params are changed in place, so requestLayout is needed for the new size to
        // take effect.
        holder.cardViewImage.requestLayout();

        // Caps the hot label at 60% of the cover width, for example (int) 184.2 = 184 for a
        // 307-wide cover.
        holder.txtLabelHot.setMaxWidth((int) (widthUnit * 0.6));
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Sets the horizontal weights of the rank, image and info columns from integer resources,
     * using a separate set of three for landscape so the split can differ by orientation.
     */
    private void resizeLayout(BookChartViewHolder viewHolder) {
        LinearLayout layoutRank = viewHolder.layoutRank;
        LinearLayout layoutImage = viewHolder.layoutImage;
        LinearLayout layoutInfo = viewHolder.layoutInfo;

        if (UIUtils.isLandscape(context)) {
            layoutRank.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight_landscape)));
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight_landscape)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight_landscape)));
        } else {
            layoutRank.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight)));
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight)));
        }
    }
}
