/*
 * Binds a list of Book objects into RecyclerView rows, each showing a cover, title, author, up to
 * three categories, a favourite count, a time and label badges. onBindViewHolder does all of the
 * per-row work. It fills the text fields and builds a wrapped category list through initCategory
 * and prepareCategoryList. It then loads the cover with Glide, wires the click handlers, and sizes
 * the cover from screen width, device type and orientation. The flags showTime and showFavourite,
 * set by the constructor or the setters, are read on every bind to decide whether the time and
 * favourite sections appear. Tapping a row stores the book as JSON under LAST_BOOK_NAVIGATE, then
 * opens BookDetailActivity with the book's id.
 */
package com.nortazo.orange.ui.home.recent.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelBookTypeUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentViewHolder> {
    /**
     * Upper bound on category chips per row; longer lists are cut to their first three entries in
     * prepareCategoryList.
     */
    public static final int MAX_CATEGORY_SIZE = 3;
    /**
     * By default the time is shown and the favourite count is hidden; both flags are read on every
     * bind, so a change only affects rows bound after it.
     */
    private boolean showTime = true;
    private boolean showFavourite = false;
    private LayoutInflater mInflater;
    /**
     * Used for Glide, resources and starting activities; resize casts it to Activity, so it must
     * be an Activity for the sizing step to run.
     */
    private Context context;
    /**
     * Holds the caller's list reference as given, not a copy, and may be null, in which case
     * getItemCount reports zero rows.
     */
    private List<Book> dataList;
    private AlertDialog progressDialog;

    /**
     * Keeps the default flags: time visible, favourite hidden.
     */
    public RecentAdapter(Context context, List<Book> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    public RecentAdapter(Context context, List<Book> data, boolean showTime, boolean showFavourite) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
        this.showTime = showTime;
        this.showFavourite = showFavourite;
    }

    @NonNull
    @Override
    public RecentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the viewType; it is inflated with attachToRoot
        // false because RecyclerView attaches the row itself.
        int layoutId = R.layout.book_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentViewHolder holder, int position) {
        // The whole bind sits in one try, so an exception at any step is logged and all later
        // steps for that row are skipped.
        try {
            Book book = dataList.get(position);

            // Each field is set even when the value is missing, because holders are reused and
            // would otherwise keep the previous book's text.
            if (book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }

            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            initCategory(holder, book);

            // Cover loading has its own try so a Glide error does not abort the rest of the bind;
            // placeholder, error and fallback all use default_image, so a null URL shows the same
            // image as a failed load.
            try {
                RequestBuilder<Drawable> glideRequest = Glide.with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions()).placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image);
                glideRequest.into(holder.imgCover);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }

            // The "Full" badge appears only for story_epub books whose status equals "Full"
            // ignoring case; every other type hides it.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }

            // A missing statistic or a missing count both show "0" rather than a blank.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                String favouriteText = NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount());
                holder.txtFavourite.setText(favouriteText);
            } else {
                holder.txtFavourite.setText("0");
            }

            if (book.getTime() != null) {
                String timeText = DateTimeUtils.formatTime(book.getTime(), Const.YYYYMMDDHHSS);
                holder.txtTime.setText(timeText);
            } else {
                holder.txtTime.setText("");
            }

            // The listener is rebuilt on every bind and captures this position's book, so a
            // recycled row opens the book it currently shows.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    // Runs on a new thread; the state record is written before the activity is
                    // started, and the id travels under the "bookId" extra.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                // A failure in either saving or starting is only logged; nothing
                                // is shown to the user.
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                }
            };

            holder.layoutBook.setOnClickListener(clickListener);

            checkDuplicate(holder, book);

            resize(holder);

            resizeLayout(holder);

            LabelHotUtils.customizeLabelBookItem(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookItem(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItem(book, holder.layoutIconType);

            // The visibility toggles come last and depend only on the adapter flags, not on the
            // book.
            holder.layoutFavourite.setVisibility(showFavourite ? View.VISIBLE : View.GONE);

            holder.layoutTime.setVisibility(showTime ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * A new FlexboxLayoutManager with WRAP is created on every bind, so category chips flow onto
     * further lines instead of scrolling sideways.
     */
    private void initCategory(RecentViewHolder holder, Book book) {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        holder.recyclerViewCategory.setLayoutManager(layoutManager);

        // This must run before the adapter is built, because the adapter is constructed from
        // holder.dataListCategory.
        prepareCategoryList(holder, book);

        holder.recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
    }

    private void prepareCategoryList(RecentViewHolder holder, Book book) {
        List<Category> allData = new ArrayList<>();

        // The types story_epub, summary_epub, audio and comic take all supplementary categories;
        // any other type contributes only its single primary category.
        if (BookType.story_epub == book.getBookType()) {
            allData.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            allData.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            allData.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            allData.addAll(book.getSupplementCategories());
        } else {
            allData.add(book.getCategory());
        }

        List<Category> dataListCategory;
        // Example: five categories give subList(0, 3), which keeps the first three as a view over
        // the local allData list.
        if (allData.size() > MAX_CATEGORY_SIZE) {
            dataListCategory = allData.subList(0, MAX_CATEGORY_SIZE);
        } else {
            dataListCategory = allData;
        }

        holder.dataListCategory = dataListCategory;
    }

    /**
     * Duplicates show the duplicate marker, and tapping it opens a tooltip; non-duplicates hide
     * the marker.
     */
    private void checkDuplicate(RecentViewHolder holder, Book book) {
        try {
            if (book.isDuplicate()) {
                holder.layoutDuplicate.setVisibility(View.VISIBLE);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The tooltip is built fresh on each tap, using app colour resources
                            // and the string named title_book_duplicate_note looked up through
                            // MainActivity.mainActivityInstance; it is cancelable and dismisses on
                            // click.
                            int backgroundColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
                            int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
                            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                            String msg = langUtils.getStringResourceByName("title_book_duplicate_note");
                            new Tooltip.Builder(holder.layoutDuplicate)
                                    .setText(msg)
                                    .setTextColor(textColor)
                                    .setBackgroundColor(backgroundColor)
                                    .setCornerRadius(16f)
                                    .setPadding(14f)
                                    .setCancelable(true)
                                    .setDismissOnClick(true)
                                    .show();
                        } catch (Exception ex) {
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                };
                holder.layoutDuplicate.setOnClickListener(onClickListener);
            } else {
                holder.layoutDuplicate.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Cover width is a fraction of screen width minus 30 px: 1/3 on a phone in portrait, 1/5 on a
     * phone in landscape, 1/6 on a tablet in portrait and 1/10 on a tablet in landscape. Example:
     * on a 1080 px phone in portrait, the card is 1050 px and the cover 350 px wide. The height is
     * then (350 × 20.5) / 14.5 = 494.8, truncated to 494.
     */
    private void resize(RecentViewHolder holder) {
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        int imageCardWidth = screenWidth - 30;
        int imageWidth = imageCardWidth / 3;

        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                imageWidth = imageCardWidth / 10;
            } else {
                imageWidth = imageCardWidth / 6;
            }
        } else {
            if (UIUtils.isLandscape(context)) {
                imageWidth = imageCardWidth / 5;
            }
        }
        // Cover keeps a 14.5 : 20.5 aspect ratio
        int imageHeight = (int) ((imageWidth * 20.5) / 14.5);
        holder.cardViewImage.getLayoutParams().width = imageWidth;
        holder.cardViewImage.getLayoutParams().height = imageHeight;
        holder.cardViewImage.requestLayout();

        // The hot label is capped at 60 px less than the cover width, for example 290 px for a 350
        // px cover.
        holder.txtLabelHot.setMaxWidth(imageWidth - 60);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Splits the row horizontally between image and info using integer weights read from
     * resources, with a separate pair of weights for landscape.
     */
    private void resizeLayout(RecentViewHolder holder) {
        LinearLayout layoutImage = holder.layoutImage;
        LinearLayout layoutInfo = holder.layoutInfo;
        if (UIUtils.isLandscape(context)) {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight_landscape)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight_landscape)));
        } else {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight)));
        }
    }

    /**
     * Only swaps the reference and does not notify RecyclerView; the caller must call a notify
     * method for visible rows to refresh.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setShowFavourite(boolean showFavourite) {
        this.showFavourite = showFavourite;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

    /**
     * Clearing the ImageView cancels any pending Glide request, so a late image from an earlier
     * book cannot land on a reused row.
     */
    @Override
    public void onViewRecycled(@NonNull RecentViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }
}
