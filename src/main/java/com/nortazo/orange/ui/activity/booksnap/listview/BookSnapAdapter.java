/*
 * Binds a list of books into full-page swipeable cards, choosing a portrait or landscape item
 * layout and filling each card with title, author, HTML description, cover, counters, category
 * chips and a tinted background. Each bind also wires the card's actions: close the screen, open
 * the book or its author, toggle a favourite, open comments and share. Slow work such as remote
 * favourite lookups, star counters, storage writes and share text runs on plain background
 * threads, which post their view changes back through a main-looper Handler. State is shared with
 * BookSnapActivity's static caches (colours, category heights, one-line chip height) and with
 * StateRepository entries keyed by book id, which carry the favourite flag, the cached review
 * count and the once-a-day star guard between binds and clicks.
 */
package com.nortazo.orange.ui.activity.booksnap.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.ColorSettingInReel;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.ReadingStatus;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnAddFavouriteBookEvent;
import com.nortazo.orange.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.bookdetail.BookNameDialog;
import com.nortazo.orange.ui.activity.bookdetail.comment.BookCommentBottomDialog;
import com.nortazo.orange.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.orange.ui.activity.booksnap.colorcategory.ColorCategoryAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.HtmlUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIConst;
import com.nortazo.orange.utils.UINavBottomUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * One adapter instance serves every page, so per-book data lives only in the holder fields and
 * closures created during each bind.
 */
public class BookSnapAdapter extends RecyclerView.Adapter<BookSnapViewHolder> {

    /**
     * Caps the chips shown on normal screens; the same value is the divisor in
     * randomGradientOrientation and the chip count that triggers the three-line minimum height.
     */
    public static final int MAX_CATEGORY_SIZE = 5;
    /**
     * Chip cap for screens no taller than the H1280 threshold, so small devices show only the
     * first category.
     */
    public static final int MAX_CATEGORY_SIZE_SMALL_DEVICE = 1;

    /**
     * Used for inflating choices, Glide requests, screen-size checks and most activity launches.
     */
    private Context context;
    /**
     * Needed where a real Activity is required: finishing the screen, dialogs, runOnUiThread and
     * the fragment manager, which assumes it is a FragmentActivity.
     */
    private Activity activity;
    /**
     * Held by reference, so changes made through the caller's list show up here too.
     */
    private List<Book> dataList;
    private ViewPager2 viewPager;
    /**
     * One field shared by every card; each share click overwrites it with a new dialog, and the
     * share thread's finally block dismisses whatever dialog the field holds at that moment.
     */
    private AlertDialog progressDialog;

    /**
     * Stores the given references as they are; nothing is copied or validated.
     */
    public BookSnapAdapter(Context context
            , Activity activity
            , List<Book> dataList
            , ViewPager2 viewPager) {
        this.context = context;
        this.activity = activity;
        this.dataList = dataList;
        this.viewPager = viewPager;
    }

    @NonNull
    @Override
    public BookSnapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId;
        if (UIUtils.isLandscape(context)) {
            layoutId = R.layout.book_snap_item_landscape;
        } else {
            layoutId = R.layout.book_snap_item;
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new BookSnapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookSnapViewHolder holder, int position) {
        // Any exception stops the rest of this bind, leaving later fields showing the values from
        // the book this holder displayed before.
        try {
            Book book = dataList.get(position);

            // Sizing and background run before the text is set, so the max-line limits are in
            // place when the title's layout listener checks for an ellipsis.
            adjustMarginBottom(holder);
            randomBackground(holder, position);
            resizeLayout(holder);
            resizeLayoutAction(holder);
            checkFavourite(holder, book);
            checkComment(holder, book);
            checkShare(holder, book);

            // Closing finishes the host activity; the slide animation runs after finish, and its
            // failure is only logged.
            holder.layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    activity.finish();
                    try {
                        Animatoo.INSTANCE.animateSlideRight(activity);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            // txt_title
            if (book.getName() != null) {
                // The alt name goes on its own line in brackets, e.g. name "Dune" with alt name
                // "Xứ Cát" shows "Dune\n(Xứ Cát)"; a blank alt name adds nothing.
                holder.txtTitle.setText(book.getName()
                        + (StringUtils.isNotBlank(book.getAltName()) ? "\n(" + book.getAltName() + ")" : StringUtils.EMPTY));

                // A recycled holder drops the name dialog of the book it showed before.
                holder.txtTitle.setOnClickListener(null);
                // Ellipsis can be checked only after the TextView has laid out, so the check waits
                // for a global layout pass.
                holder.txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // title is ellipsized: tap it to see the full name
                            Layout layout = holder.txtTitle.getLayout();
                            if (layout != null) {
                                int lineCount = layout.getLineCount();
                                if (lineCount > 0) {
                                    // The listener removes itself only once a layout with lines
                                    // exists; while the layout is null or empty it stays
                                    // registered and runs again on the next pass.
                                    holder.txtTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                // Only the last visible line reports an ellipsis when text is cut
                                // by maxLines, so a count above zero there means the title was
                                // shortened and the tap-to-see-full-name listener is added.
                                if (lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0) {
                                    holder.txtTitle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlphaAnimationUtils.start(v);
                                            // The cast requires the host activity to be a
                                            // FragmentActivity; this click handler has no catch of
                                            // its own.
                                            new BookNameDialog(activity, book)
                                                    .show(((FragmentActivity) activity).getSupportFragmentManager(), "bookNameDialog");
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
            } else {
                holder.txtTitle.setText(StringUtils.EMPTY);
            }
            // The whole read-button area opens the book detail screen via openBook.
            holder.layoutDocSach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    BookSnapAdapter.this.openBook(book);
                }
            });

            // txt_author_name
            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText(StringUtils.EMPTY);
            }
            // The listener is set even when the author is null; openAuthor then fails inside its
            // own thread, where the exception is caught and logged.
            holder.txtAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    BookSnapAdapter.this.openAuthor(book.getAuthor());
                }
            });

            // txtContent
            if (book.getDescription() != null) {
                // Descriptions are HTML; compact mode keeps block elements separated by single
                // line breaks instead of blank lines.
                holder.txtContent.setText(Html.fromHtml(book.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText(StringUtils.EMPTY);
            }

            // img_cover
            try {
                // Placeholder shows while loading, error on a failed load, fallback when
                // getCoverUrl returns null; the request is cleared again in onViewRecycled.
                Glide
                        .with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .centerCrop()
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

            // Missing statistics or a null count show "0" instead of leaving the recycled holder's
            // old number.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(
                        NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }
            if (book.getStatistic() != null && book.getStatistic().getReviewCount() != null) {
                holder.txtComment.setText(
                        NumberUtils.formatViewCount(book.getStatistic().getReviewCount()));
                // Two seconds after binding, a review count cached in StateRepository within the
                // last two days replaces the server figure, so a count updated locally shows
                // before the book data refreshes.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        // The holder may have been rebound to another page during the delay; the
                        // position and identity check stops this book's count from landing on that
                        // page, e.g. if the holder now shows position 7 with a different Book
                        // object, dataList.get(7) != book and the update is skipped.
                        int currentPosition = holder.getAdapterPosition();
                        if (currentPosition == RecyclerView.NO_POSITION || dataList.get(currentPosition) != book) {
                            return;
                        }
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        String stateId = "BOOK_REVIEW_COUNT_" + book.getId();
                        if (stateRepository.isExistsWithExpiration(stateId, Const.TWO_DAY)) {
                            // The stored value is text; a non-numeric value throws
                            // NumberFormatException, which is caught below and leaves the server
                            // count shown.
                            Long reviewCount = Long.valueOf(stateRepository.getValueById(stateId));
                            holder.txtComment.setText(NumberUtils.formatViewCount(reviewCount));
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 2000L);
            } else {
                holder.txtComment.setText("0");
            }

            // Runs last because chip height measurement needs the rest of the card bound first.
            initCategory(holder, book);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Adds bottom padding equal to the navigation bar margin when UINavBottomUtils has measured
     * one, otherwise zero, so the action row is not hidden behind the bar.
     */
    private void adjustMarginBottom(BookSnapViewHolder holder) {
        // layoutNavPadding
        holder.layoutNavPadding.getLayoutParams().height = UINavBottomUtils.marginBottom.isPresent() ? UINavBottomUtils.marginBottom.get() : 0;
        holder.layoutNavPadding.requestLayout();
    }

    /**
     * Picks this page's background from BookSnapActivity.colorCache and dims it to a third of full
     * opacity; failures are logged and leave the recycled background in place.
     */
    private void randomBackground(BookSnapViewHolder holder, int position) {
        try {
            // Positions cycle through the colour cache, so colorCache must hold an entry for every
            // index below COLOR_SIZE or get() fails and the background is left unchanged.
            int index = position % BookSnapActivity.COLOR_SIZE;

            ColorSettingInReel colorSettingInReel = BookSnapActivity.colorCache.get(index);
            if (colorSettingInReel.isColorGradient()) {
                // Gradient settings use all four configured colours; the direction comes from the
                // page position.
                int[] colors = {colorSettingInReel.getColor1(), colorSettingInReel.getColor2(), colorSettingInReel.getColor3(), colorSettingInReel.getColor4()};
                GradientDrawable gd = new GradientDrawable(randomGradientOrientation(position), colors);
                float[] radius8 = new float[8];
                for (int i = 0; i < radius8.length; i++) {
                    radius8[i] = 30;
                }
                gd.setCornerRadii(radius8);
                gd.setCornerRadius(0f);
                holder.layoutBackground.setBackground(gd);
            } else {
                // Passing the same colour twice makes a two-stop gradient with no visible change,
                // i.e. a solid fill.
                int[] colors = {colorSettingInReel.getColor1(), colorSettingInReel.getColor1()};
                GradientDrawable gd = new GradientDrawable(randomGradientOrientation(position), colors);
                holder.layoutBackground.setBackground(gd);
            }
            // The background view is drawn at 33% opacity, so the gradient reads as a tint behind
            // the content.
            holder.layoutBackground.setAlpha(0.33f);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Despite the name, the result is fixed by position: it changes every MAX_CATEGORY_SIZE pages
     * and repeats every 40. For position 12: 12/5 = 2, 2 % 8 = 2, giving RIGHT_LEFT; positions 0
     * to 4 all give TOP_BOTTOM.
     */
    public static GradientDrawable.Orientation randomGradientOrientation(int position) {
        switch ((position/MAX_CATEGORY_SIZE) % 8) {
            case 0:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 1:
                return GradientDrawable.Orientation.TR_BL;
            case 2:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 3:
                return GradientDrawable.Orientation.BR_TL;
            case 4:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 5:
                return GradientDrawable.Orientation.BL_TR;
            case 6:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
        }
        // Reached only when the switch value is negative, e.g. position -6 gives -1 % 8 = -1,
        // which no case matches.
        return GradientDrawable.Orientation.TOP_BOTTOM;
    }

    /**
     * A new wrapping Flexbox manager and adapter are created on each bind, so chips from the
     * previously shown book never carry over into the recycled holder.
     */
    private void initCategory(BookSnapViewHolder holder, Book book) {
        final FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.CENTER);
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        holder.recyclerViewCategory.setLayoutManager(layoutManager);

        // Must run before the adapter is built, since the adapter is constructed over
        // holder.dataListCategory.
        prepareCategoryList(holder, book);

        holder.recyclerViewAdapterCategory = new ColorCategoryAdapter(context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);

        // Runs after the new adapter is attached so a fresh measurement reflects this book's
        // chips.
        calcCategoryHeightCache(holder, book);

    }

    /**
     * Reuses the height measured for this book id when one is cached; otherwise measures once
     * after layout and stores it. In both paths the height is raised to at least three one-line
     * heights for 5 or more chips, or two for 3 or 4 chips. Example: one-line height 40, five
     * chips, cached 80 → set to 120; three chips, cached 60 → set to 80.
     */
    private void calcCategoryHeightCache(BookSnapViewHolder holder, Book book) {
        try {
            if (BookSnapActivity.categoryHeightCache.containsKey(book.getId())) {
                int height = BookSnapActivity.categoryHeightCache.get(book.getId());
                if (holder.dataListCategory != null && BookSnapActivity.categoryHeightOneLine.isPresent()) {
                    if (holder.dataListCategory.size() >= MAX_CATEGORY_SIZE && height < BookSnapActivity.categoryHeightOneLine.get() * 3) {
                        height = BookSnapActivity.categoryHeightOneLine.get() * 3;
                    } else if (holder.dataListCategory.size() >= 3 && height < BookSnapActivity.categoryHeightOneLine.get() * 2) {
                        height = BookSnapActivity.categoryHeightOneLine.get() * 2;
                    }
                }
                // Cached heights are always applied explicitly, including when no minimum applies,
                // so the recycled view drops the previous book's height.
                holder.recyclerViewCategory.getLayoutParams().height = height;
                holder.recyclerViewCategory.requestLayout();
            } else {
                // No cached height yet: wait for the first layout pass to measure the chips as the
                // Flexbox manager wrapped them.
                holder.recyclerViewCategory.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    holder.recyclerViewCategory.getViewTreeObserver().removeOnGlobalLayoutListener(this); // only once

                                    int height = holder.recyclerViewCategory.getMeasuredHeight();
                                    // cache it here
                                    BookSnapActivity.categoryHeightCache.put(book.getId(), height);
                                    // The one-line reference height is learned from the first
                                    // measured book showing exactly one chip and is never replaced
                                    // afterwards; until then no minimums apply.
                                    if (!BookSnapActivity.categoryHeightOneLine.isPresent() && holder.dataListCategory != null && holder.dataListCategory.size() == 1) {
                                        BookSnapActivity.categoryHeightOneLine = Optional.of(height);
                                    }
                                    if (holder.dataListCategory != null && BookSnapActivity.categoryHeightOneLine.isPresent()) {
                                        if (holder.dataListCategory.size() >= MAX_CATEGORY_SIZE && height < BookSnapActivity.categoryHeightOneLine.get() * 3) {
                                            holder.recyclerViewCategory.getLayoutParams().height = BookSnapActivity.categoryHeightOneLine.get() * 3;
                                            holder.recyclerViewCategory.requestLayout();
                                            return;
                                        } else if (holder.dataListCategory.size() >= 3 && height < BookSnapActivity.categoryHeightOneLine.get() * 2) {
                                            holder.recyclerViewCategory.getLayoutParams().height = BookSnapActivity.categoryHeightOneLine.get() * 2;
                                            holder.recyclerViewCategory.requestLayout();
                                            return;
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Story, summary, audio and comic books show their supplement categories; every other type
     * shows its single main category, which is added even when it is null. The list is then cut to
     * the device cap, e.g. a book with 7 supplement categories shows the first 5 on a large screen
     * and only the first on a small one.
     */
    private void prepareCategoryList(BookSnapViewHolder holder, Book book) {
        List<Category> categories = new ArrayList<>();
        if (BookType.story_epub == book.getBookType()) {
            categories.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            categories.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            categories.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            categories.addAll(book.getSupplementCategories());
        } else {
            categories.add(book.getCategory());
        }
        int maxCategorySize = UIUtils.getScreenHeight(context) <= UIConst.ScreenHeight.H1280.getValue()
                ? MAX_CATEGORY_SIZE_SMALL_DEVICE
                : MAX_CATEGORY_SIZE;
        if (categories.size() > maxCategorySize) {
            categories = categories.subList(0, maxCategorySize);
        }
        // subList is only a view over the full list, so it is copied into the ArrayList the holder
        // keeps.
        holder.dataListCategory = new ArrayList<>(categories);
    }

    /**
     * Sets text line limits and whether the padded cover area shows, from orientation, tablet
     * status and screen height. Landscape: phones 4 (small) or 8 content lines and 2 title lines,
     * tablets 12 and 4, cover shown only on tablets. Portrait: small 5 and 2, larger 10 and 3,
     * tablets 14 content and 4 title lines, cover shown whenever the screen is above the small
     * threshold.
     */
    private void resizeLayout(BookSnapViewHolder holder) {
        boolean smallDevice = UIUtils.getScreenHeight(context) <= UIConst.ScreenHeight.H1280.getValue();
        boolean showImageOutside;
        if (UIUtils.isLandscape(context)) {
            showImageOutside = UIUtils.isTablet(context);
            int maxLineContent = smallDevice ? 4 : 8;
            if (UIUtils.isTablet(context)) {
                maxLineContent = 12;
            }
            int maxLineTitle = 2;
            if (UIUtils.isTablet(context)) {
                maxLineTitle = 4;
            }
            holder.txtContent.setMaxLines(maxLineContent);
            holder.txtContent.requestLayout();
            holder.txtTitle.setMaxLines(maxLineTitle);
            holder.txtTitle.requestLayout();
        } else {
            // In portrait, whether the cover area shows depends only on height, so a tablet no
            // taller than the threshold also hides it.
            showImageOutside = !smallDevice;
            int maxLineContent = smallDevice ? 5 : 10;
            if (UIUtils.isTablet(context)) {
                maxLineContent = 14;
            }
            int maxLineTitle = 2;
            if (!smallDevice) {
                maxLineTitle = 3;
            }
            if (UIUtils.isTablet(context)) {
                maxLineTitle = 4;
            }
            holder.txtContent.setMaxLines(maxLineContent);
            holder.txtContent.requestLayout();
            holder.txtTitle.setMaxLines(maxLineTitle);
            holder.txtTitle.requestLayout();
        }
        if (showImageOutside) {
            holder.layoutImageParentPadding.setVisibility(View.VISIBLE);
        } else {
            holder.layoutImageParentPadding.setVisibility(View.GONE);
        }
    }

    /**
     * Only landscape holders get a weighted action column, with a tablet-specific weight from
     * resources; portrait keeps the layout params from XML.
     */
    private void resizeLayoutAction(BookSnapViewHolder holder) {
        if (UIUtils.isLandscape(context)) {
            if (UIUtils.isTablet(context)) {
                holder.layoutAction.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.book_snap_landscape_action_weight_tablet)));
            } else {
                holder.layoutAction.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.book_snap_landscape_action_weight)));
            }
        }
    }

    /**
     * Runs on a new thread: the full book is saved as JSON under the fixed key LAST_BOOK_NAVIGATE
     * before the detail screen is launched with only the book id, so the saved copy is written
     * before the launch is requested.
     */
    private void openBook(Book book) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("bookId", book.getId());

                    new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(
                            new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                    Intent intent = new Intent(context, BookDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Authors without a description open the related-books list filtered by their id, passed as a
     * one-element JSON array with the name as a note; authors with a description are saved as JSON
     * under LAST_AUTHOR_NAVIGATE and open the author detail screen by id.
     */
    private void openAuthor(Author author) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (StringUtils.isBlank(author.getDescription())) { // ko có mô tả
                        Bundle bundle = new Bundle();
                        bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                        bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));
                        bundle.putString("relatedNote", author.getName());
                        Intent intent = new Intent(activity, BookRelatedActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("authorId", author.getId());

                        new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(
                                new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                        Intent intent = new Intent(activity, AuthorDetailActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Signed-in Firebase users get the live favourite toggle; anyone else gets a button that only
     * asks them to sign in.
     */
    private void checkFavourite(BookSnapViewHolder holder, Book book) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            checkFavouriteRemote(holder, book);
        } else {
            checkFavouriteLocalAskLogin(holder);
        }
    }

    /**
     * Shows the empty-heart icon and replaces any earlier click listener, so a holder previously
     * bound for a signed-in user stops toggling favourites.
     */
    private void checkFavouriteLocalAskLogin(BookSnapViewHolder holder) {
        final LinearLayout layoutBtnFavourite = holder.layoutBtnFavourite;
        final ImageButton btnFavourite = holder.btnFavourite;

        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border);

        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                BookSnapAdapter.this.askLogin(holder);
            }
        });
    }

    /**
     * Posts a sign-in hint toast event and opens the login screen; if the launch throws, an error
     * toast event is posted instead.
     */
    private void askLogin(BookSnapViewHolder holder) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);

            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * A Firebase user can exist while UserService has no loaded user; that case falls back to the
     * ask-login button, since the add and delete paths read the user from UserService.
     */
    private void checkFavouriteRemote(BookSnapViewHolder holder, Book book) {
        if (UserService.getInstance().getCurrentUser() == null) {
            checkFavouriteLocalAskLogin(holder);
            return;
        }

        final LinearLayout layoutBtnFavourite = holder.layoutBtnFavourite;
        final ImageButton btnFavourite = holder.btnFavourite;
        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        // First time only, check the exists in favourite or not
        layoutBtnFavourite.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-blank result means the book is already a favourite. The flag entry
                    // HAD_FAVOURITE_BOOK_<id> is saved with the value "true" in that case and
                    // deleted otherwise; the click handler below reads only whether that entry
                    // exists to choose between removing and adding.
                    String favouriteBookId = searchService.isFavouriteBook(book.getId(), FirebaseAuth.getInstance().getUid());
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String stateBookId = "HAD_FAVOURITE_BOOK_" + book.getId();
                    if (StringUtils.isNotBlank(favouriteBookId)) {
                        stateRepository.save(new RealmState(stateBookId, Boolean.valueOf(StringUtils.isNotBlank(favouriteBookId)).toString()));
                    } else {
                        stateRepository.delete(stateBookId);
                    }

                    if (StringUtils.isNotBlank(favouriteBookId)) {
                        // View changes are posted to the main looper because this code runs on the
                        // lookup thread.
                        new Handler(Looper.getMainLooper()).post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_red));
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border));
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(true));
                }
            }
        }).start();

        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                try {
                    // Disables further taps right away so one request finishes before the next;
                    // each path re-enables the button in its own finally block.
                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(false));

                    // Existence of the flag entry, not the icon shown, decides the action, so the
                    // toggle direction depends on the last lookup made during a bind.
                    if (new StateRepository(MyApplication.getAppContext().getApplicationContext())
                            .isExists("HAD_FAVOURITE_BOOK_" + book.getId())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Remove path: delete the favourite on the server, then switch
                                    // to the empty icon, notify listeners, show the deleted toast
                                    // and lower the shown count by one.
                                    final String userId = UserService.getInstance().getCurrentUser().getId();
                                    searchService.deleteFavouriteBook(userId, book.getId());
                                    new Handler(Looper.getMainLooper()).post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border));
                                    EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_deleted", CuteToast.DELETE));
                                    // update real time favourite count
                                    updateFavouriteCount(holder, book, -1);
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(true));
                                }
                            }
                        }).start();
                    } else {
                        // Add path, part one: on the UI thread, bump the star counters at most
                        // once per book per day; the record itself is written by the separate
                        // thread below, which starts whether or not the stars are counted.
                        BookSnapAdapter.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    String stateId = "LAST_ADD_FAVOURITE_TIME_" + book.getId();
                                    if (stateRepository.isExists(stateId)) {
                                        // Example: stars last added at time T; a tap before T +
                                        // ONE_DAY returns here and leaves the counters untouched.
                                        // The return only ends this Runnable, so the favourite
                                        // record thread still runs.
                                        if ((System.currentTimeMillis() - Long.valueOf(stateRepository.getValueById(stateId))) < Const.ONE_DAY) {
                                            return;
                                        }
                                    }
                                    // The timestamp is saved before the counter threads start, so
                                    // a failure in those threads still blocks another star for a
                                    // day.
                                    stateRepository.save(new RealmState(stateId, String.valueOf(System.currentTimeMillis())));

                                    // The current count is read on the UI thread and passed along,
                                    // with null treated as zero; a null statistic object throws
                                    // here and is caught below, so neither counter thread starts.
                                    final long previous = book.getStatistic().getFavoriteCount() == null ? 0 : book.getStatistic().getFavoriteCount();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // add star all time
                                                searchService.addStar(book.getId(), previous, 1);
                                            } catch (Exception e) {
                                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }).start();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Each period key is a fixed prefix plus the current
                                                // day, week, month or year from DateTimeUtils, and
                                                // each counter, plus the lifetime one, is raised by
                                                // one for this book.
                                                String currentDay = "top_day_" + DateTimeUtils.currentDay();
                                                String currentWeek = "top_week_" + DateTimeUtils.currentWeek();
                                                String currentMonth = "top_month_" + DateTimeUtils.currentMonth();
                                                String currentYear = "top_year_" + DateTimeUtils.currentYear();
                                                searchService.addStar(currentDay, book.getId(), 1);
                                                searchService.addStar(currentWeek, book.getId(), 1);
                                                searchService.addStar(currentMonth, book.getId(), 1);
                                                searchService.addStar(currentYear, book.getId(), 1);
                                                searchService.addStar("top_lifetime", book.getId(), 1);
                                            } catch (Exception e) {
                                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Add path, part two: build the favourite record with a random
                                    // UUID id and search keywords made from the book name and
                                    // author name joined by a space. A null author throws here, so
                                    // nothing is stored, but the finally block still re-enables
                                    // the button.
                                    final UserFavouriteBook userFavouriteBook = new UserFavouriteBook();
                                    userFavouriteBook.setId(UUID.randomUUID().toString());
                                    userFavouriteBook.setBookId(book.getId());
                                    final String authorName = book.getAuthor().getName();
                                    userFavouriteBook.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(book.getName() + " " + authorName)));
                                    userFavouriteBook.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(book.getName() + " " + authorName)));
                                    userFavouriteBook.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteBook.setTime(System.currentTimeMillis());

                                    // Extras keep the book type, language, status and author name
                                    // on the record, with reading status starting at UNREAD.
                                    Map<String, Object> extras = new HashMap<>();
                                    extras.put("BOOK_TYPE", book.getBookType().name());
                                    extras.put("LANG", book.getLang());
                                    extras.put("STATUS", book.getStatus());
                                    extras.put("AUTHOR_NAME", authorName);
                                    extras.put("READING_STATUS", ReadingStatus.UNREAD.name());
                                    userFavouriteBook.setExtras(extras);

                                    // The icon, count and events are updated only after
                                    // addFavouriteBook returns without throwing.
                                    searchService.addFavouriteBook(userFavouriteBook);

                                    new Handler(Looper.getMainLooper()).post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_red));
                                    // update real time favourite count
                                    updateFavouriteCount(holder, book, 1);
                                    EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_added", CuteToast.SAVE));
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(true));
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Opens the comment bottom sheet for this book; the host activity must be a FragmentActivity,
     * and any failure is only logged.
     */
    private void checkComment(BookSnapViewHolder holder, Book book) {
        holder.layoutBtnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    BookCommentBottomDialog bottomSheetDialogFragment =
                            new BookCommentBottomDialog(activity, book);
                    bottomSheetDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),
                            "bookCommentBottomDialog");

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Changes the count on the shared Book object itself, so a later bind of the same book shows
     * the new value; callers run on background threads, so the text change is posted to the main
     * looper. Example: count 12 and a delete gives 11. When the statistic or count is null nothing
     * is changed and "0" is shown.
     */
    private void updateFavouriteCount(BookSnapViewHolder holder, Book book, int updated) {
        try {
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                book.getStatistic().setFavoriteCount(book.getStatistic().getFavoriteCount() + updated);
                new Handler(Looper.getMainLooper()).post(() -> holder.txtFavourite.setText(
                        NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount())));
            } else {
                new Handler(Looper.getMainLooper()).post(() -> holder.txtFavourite.setText("0"));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The progress dialog appears on the click thread, while the share text and chooser are built
     * on a new thread.
     */
    private void checkShare(BookSnapViewHolder holder, Book book) {
        holder.layoutBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The link is the base URI string resource, then "/books/", then
                                // the book id, e.g. id abc gives base/books/abc.
                                Uri resultShareUri = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri")
                                        + "/" + PathEnum.books.name() + "/" + book.getId());
                                String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String appNameDescription = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String shareTitle = book.getName();
                                String shareDescription = HtmlUtils.htmlToText(book.getDescription());
                                // Long descriptions are cut to their first 200 characters plus
                                // "...", e.g. a 250-character text keeps characters 0 to 199.
                                if (shareDescription.length() > 200) {
                                    shareDescription = shareDescription.substring(0, 200) + "...";
                                }
                                // Title, short description, app name, app tagline and link, each
                                // separated by a blank line.
                                String shareMessage = shareTitle + "\n\n"
                                        + shareDescription + "\n\n"
                                        + appName + "\n\n"
                                        + appNameDescription + "\n\n"
                                        + resultShareUri;

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);// for send email
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                                try {
                                    // Having no app that accepts the text/plain send intent gives
                                    // a warning toast instead of an error.
                                    context.startActivity(Intent.createChooser(shareIntent, "Share"));
                                } catch (ActivityNotFoundException ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                try {
                                    // Runs after success or failure, so the waiting dialog does
                                    // not stay on screen when building the share text throws.
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Only creating or showing the dialog can land here; in that case no share
                    // thread is started.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Only swaps the reference; no notify call is made here, so the pager shows the new list only
     * after the caller notifies the adapter.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    /**
     * Clearing the Glide target cancels a pending cover load, so an image requested for an earlier
     * book cannot appear on the reused view.
     */
    @Override
    public void onViewRecycled(@NonNull BookSnapViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

}
