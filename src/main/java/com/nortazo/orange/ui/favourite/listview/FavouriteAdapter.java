/*
 * Binds a list of books to a RecyclerView, where each row is either a book card or, for any view
 * type other than 1, a native ad shown in the same layout. A book row gets its title, author,
 * cover, labels and a size worked out from screen width, device class, orientation and sizeType.
 * When enabled, it also gets a reading-progress ring that is looked up one second after binding.
 * Tapping a card opens a quick-view bottom sheet or the detail screen from a worker thread. On the
 * favourites screen, a long press opens a menu that changes the reading status or deletes the
 * favourite remotely, then posts bus events and updates the list on the UI thread.
 */
package com.nortazo.orange.ui.favourite.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.ReadingStatus;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.orange.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.r23.R23Helper;
import com.nortazo.orange.r23.R23ServerHolder;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.orange.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelBookTypeUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NativeAdsUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.readium.r2.testapp.bookshelf.BookUtils;

/**
 * The row kind is not computed from the position here: getItemViewType reads each Book's own view
 * type, and calcItemType is a separate static rule that places ads.
 */
public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteViewHolder> {
    /**
     * Spacing used by calcItemType: with 15, positions 15, 30, 45 and so on can be ad slots, and
     * position 0 never is.
     */
    public final static int ADS_ITEMS_STEP = 15;

    /**
     * Backing list for every row, read by position during binding and long press, and shrunk by
     * ConfirmDeletedItem on the UI thread after a delete.
     */
    private List<Book> dataList;
    /**
     * Cast to Activity in resize and in the tap handler, and to LifecycleOwner in the progress
     * lookup, so it must be an activity that is both; passing any other Context makes those casts
     * throw.
     */
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Chooses the width formula in resize; only the second constructor replaces this default.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.SCREEN_1_3;
    /**
     * Replaced with a new dialog on each card tap.
     */
    private AlertDialog progressDialog;
    /**
     * When true, each book row schedules the delayed progress lookup; only the third constructor
     * sets it.
     */
    private boolean showCurrentProgress = false;
    /**
     * Set through setInFavouriteScreen. When true, long-press menus are attached, and taps skip
     * the quick view and always open the detail screen.
     */
    private boolean isInFavouriteScreen = false;

    /**
     * The three constructors share the same setup and differ only in the one optional field each
     * sets; the other fields keep their defaults.
     */
    public FavouriteAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public FavouriteAdapter(Context context, List<Book> dataList, ListItemSizeTypeEnum sizeType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.sizeType = sizeType;
    }

    public FavouriteAdapter(Context context, List<Book> dataList, boolean showCurrentProgress) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.showCurrentProgress = showCurrentProgress;
    }

    @NonNull
    @Override
    public FavouriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type inflates the same book_item_favourite layout, which holds both the book
        // card and the ad template, and onBindViewHolder chooses which one is visible.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_favourite, parent, false);
        var viewHolder = new FavouriteViewHolder(view);
        // Stored on the holder because onBindViewHolder branches on holder.viewType and does not
        // call getItemViewType again.
        viewHolder.viewType = viewType;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final FavouriteViewHolder holder, int position) {
        // Any failure while binding is caught and logged, which can leave a row partly bound.
        try {
            // Read before the branch, so an out-of-range position throws and neither kind of row
            // is bound.
            var book = dataList.get(position);
            if (holder.viewType == 1) {
                // A holder last used for an ad has its card hidden; the card comes back and the ad
                // is hidden only while the book-item ads setting is on.
                if (ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_BOOK_ITEM")) {
                    holder.cardViewBook.setVisibility(View.VISIBLE);
                    holder.nativeAdsTemplateViewBookItem.setVisibility(View.GONE);
                }

                // A null name or author sets empty text, so a recycled row does not keep the
                // previous book's text.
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
                try {
                    // Loads the cover with the shared cache strategy and options. The same default
                    // image covers loading, failure and a null model, and onViewRecycled clears
                    // this request.
                    Glide.with(context)
                            .load(BookCoverUtils.getCoverUrl(book))
                            .diskCacheStrategy(GlideConst.defaultDiskCacheStrategy()
                            )
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
                // Runs on every bind so a recycled holder is sized for the current settings and
                // orientation.
                resize(holder);


                // The full label shows only for EPUB stories whose status equals Full, ignoring
                // case; every other case hides it explicitly so a recycled holder does not keep
                // it.
                if (BookType.story_epub == book.getBookType()) {
                    if ("Full".equalsIgnoreCase(book.getStatus())) {
                        holder.imgFullLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgFullLabel.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }

                if (!showCurrentProgress) {
                    holder.circularProgressLayout.setVisibility(View.GONE);
                } else {
                    // The lookup runs on the main looper one second after binding, so quick
                    // scrolling can rebind the holder before it fires.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The ring is reset and tagged with this book, so a recycled holder shows no
                    // ring from its previous book and a late lookup for that book is dropped.
                    holder.circularProgressLayout.setVisibility(View.GONE);
                    holder.circularProgressLayout.setTag(book);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (holder.circularProgressLayout.getTag() != book) {
                                    return;
                                }
                                // The book's file hash code is stored as text under
                                // BOOK_FILE_HASH_CODE_ plus the book id. A missing or non-numeric
                                // value makes Long.valueOf throw, and the catch at the end hides
                                // the ring.
                                var stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                var key = "BOOK_FILE_HASH_CODE_" + book.getId();
                                var value = stateRepository.getValueById(key);
                                long bookIdHashCode = Long.valueOf(value);

                                // The progression result comes back as a Message on the handler
                                // built here, on the thread that creates it, which is the main
                                // thread inside this posted runnable.
                                BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
                                bookUtils.getProgression(bookIdHashCode, new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        try {
                                            if (holder.circularProgressLayout.getTag() != book) {
                                                return true;
                                            }
                                            // A result is what 0 with a Double fraction in obj.
                                            // The fraction is scaled to percent, so 0.42 becomes
                                            // 42.0 and is drawn against Const.MAX_PROGRESS; a
                                            // value of 0 or below hides the ring.
                                            if (msg.what == 0 && msg.obj != null) {
                                                var totalProgression = 100 * ((Double) msg.obj);
                                                if (totalProgression > 0) {
                                                    holder.circularProgressLayout.setVisibility(View.VISIBLE);
                                                    holder.circularProgress.setProgress(totalProgression, Const.MAX_PROGRESS);
                                                } else {
                                                    holder.circularProgressLayout.setVisibility(View.GONE);
                                                }
                                                return true;
                                            }
                                        } catch (Exception e) {
                                            holder.circularProgressLayout.setVisibility(View.GONE);
                                            Log.e("ORANGE", e.getLocalizedMessage(), e);
                                        }

                                        // Any other message, or a failure above, returns false, so
                                        // the message is not reported as handled.
                                        return false;
                                    }
                                }));
                            } catch (Exception e) {
                                holder.circularProgressLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 1000);

                }

                // The decision runs on a new thread. Only the quick view is posted back to the UI
                // thread; the detail screen is started from the worker thread itself.
                View.OnClickListener openBookListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap animation plays on the card's parent before any navigation
                        // starts.
                        AlphaAnimationUtils.start(holder.layoutBookParent);
                        FavouriteAdapter.this.progressDialog = new SpotsDialog(context, R.style.Custom);
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && !isInFavouriteScreen && HomeSettingService.getEnableQuickView()) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    BookQuickViewBottomDialog bookQuickViewBottomDialog = new BookQuickViewBottomDialog(context, book);
                                                    BookQuickViewBottomDialogService.getInstance().show(context, bookQuickViewBottomDialog);
                                                } catch (Exception e) {
                                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                                }
                                            }
                                        });
                                    } else {
                                        Bundle bundle = new Bundle();
                                        // The detail screen gets the id under bookId, and the
                                        // whole book is saved as JSON under LAST_BOOK_NAVIGATE
                                        // before that screen starts.
                                        bundle.putString("bookId", book.getId());

                                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                        stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                        Intent bookIntent = new Intent(context, BookDetailActivity.class);
                                        bookIntent.putExtras(bundle);
                                        context.startActivity(bookIntent);
                                    }
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });
                        thread.start();
                    }
                };
                // Set again on every bind, so the listener on a recycled holder refers to the
                // current book.
                holder.layoutBook.setOnClickListener(openBookListener);


                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // The position comes from the tag on layoutBook, not from the
                            // bind-time position, and it picks the item used for deletion; the
                            // status actions use the book captured at bind time.
                            var position = (int) view.getTag();
                            var obj = dataList.get(position);

                            final PopupMenu popup = new PopupMenu(context, holder.layoutBook);
                            popup.getMenuInflater().inflate(R.menu.book_favourite_options_menu, popup.getMenu());

                            // Hides the action that matches the book's current reading status
                            // before the menu is shown.
                            adjustPopupMenu(popup, book);

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    int menuItemId = item.getItemId();
                                    switch (menuItemId) {
                                        case R.id.btnMarkAsRead: {
                                            markAsRead(popup, book);
                                            break;
                                        }
                                        case R.id.btnMarkAsUnRead: {
                                            markAsUnread(popup, book);
                                            break;
                                        }
                                        case R.id.btnMarkAsReading: {
                                            markAsReading(popup, book);
                                            break;
                                        }
                                        case R.id.btnDelete: {
                                            // A delete asks for confirmation first.
                                            // ConfirmDeletedItem keeps the item and position as
                                            // they were at this long press.
                                            newAskOption(new ConfirmDeletedItem(obj, position)).show();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // Every click reports handled, including ids the switch does
                                    // not know.
                                    return true;
                                }
                            });
                            popup.show();
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                        // Returns false after showing the popup, so the long press is reported as
                        // not consumed.
                        return false;
                    }
                };

                // The long-press menu exists only on the favourites screen. The tag stores the
                // bind position that onLongClick reads back.
                if (this.isInFavouriteScreen) {
                    holder.layoutBook.setOnLongClickListener(longClickListener);
                    holder.layoutBook.setTag(position);
                }

                // The hot, status and type labels are filled in by helper classes that receive the
                // book and the target layout.
                LabelHotUtils.customizeLabel(book, holder.layoutLabelHot);
                LabelStatusUtils.customizeLabelBookFavourite(book, holder.layoutLabelStatus);
                LabelBookTypeUtils.customizeLabelBookFavourite(book, holder.layoutIconType);
            } else {
                // A row of any type other than 1 is an ad: the card is hidden and a new native ad
                // is requested on each bind, using the unit id returned by
                // NativeAdsUtils.randomAdsId.
                holder.cardViewBook.setVisibility(View.GONE);
                holder.nativeAdsTemplateViewBookItem.setVisibility(View.VISIBLE);
                AdLoader adLoader = new AdLoader.Builder(MyApplication.getAppContext(), NativeAdsUtils.randomAdsId(context))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                                try {
                                    // Only the main background of the template is styled, using
                                    // the colorForeground resource.
                                    ColorDrawable colorDrawable
                                            = new ColorDrawable(MyApplication.getAppContext().getColor(R.color.colorForeground));

                                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                                            .withMainBackgroundColor(colorDrawable)
                                            .build();

                                    TemplateView template = holder.nativeAdsTemplateViewBookItem;
                                    template.setStyles(styles);
                                    template.setNativeAd(nativeAd);
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        })
                        .build();

                adLoader.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }

    }

    /**
     * Reads the status from the book's extras under READING_STATUS and defaults to ALL when the
     * extras or the key are missing. ALL shows all three actions, and any other status hides only
     * its own action. A value that is not a ReadingStatus name makes valueOf throw; the error is
     * logged and the items stay as they were.
     */
    private void adjustPopupMenu(PopupMenu popup, Book book) {
        try {
            var extras = book.getExtras() == null ? new HashMap<String, Object>() : book.getExtras();
            String readingStatusString = MapUtils.getString(extras, "READING_STATUS", ReadingStatus.ALL.name());
            ReadingStatus status = ReadingStatus.valueOf(readingStatusString);

            var btnMarkAsRead = popup.getMenu().findItem(R.id.btnMarkAsRead);
            var btnMarkAsUnread = popup.getMenu().findItem(R.id.btnMarkAsUnRead);
            var btnMarkAsReading = popup.getMenu().findItem(R.id.btnMarkAsReading);

            // For example, READING offers mark as read and mark as unread, and READ offers unread
            // and reading.
            switch (status) {
                case ALL: {
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnread.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                }
                break;
                case READ: {
                    btnMarkAsRead.setVisible(false);
                    btnMarkAsUnread.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                }
                break;
                case UNREAD: {
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnread.setVisible(false);
                    btnMarkAsReading.setVisible(true);
                }
                break;
                case READING: {
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnread.setVisible(true);
                    btnMarkAsReading.setVisible(false);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Works out a card width, then sets the image to that width with height width × 20.5 / 14.5,
     * and the parent to the same width with 70 more in height. On a phone in portrait with
     * SCREEN_1_3 and 1080 px: (1080 − 30) / 3 = 350 wide, 494 high, parent 564.
     */
    private void resize(FavouriteViewHolder holder) {
        // This cast is why the context must be an Activity.
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        int newWidth = screenWidth - 30;
        int itemWidth = newWidth / 3;

        // Size types other than SCREEN_1_3 and SCREEN_2_7_10 match no branch and keep newWidth /
        // 3.
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    // Tablet in landscape: on 2000 px, 2000 × 1.2 / 10 − 10 = 230.
                    itemWidth = (int) (screenWidth * 1.2 / 10) - 10;
                } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    itemWidth = (int) (screenWidth * 1.25 / 10) - 10;
                }
            } else {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    // Tablet in portrait: on 1200 px, 1200 × 1.85 / 10 − 10 = 212.
                    itemWidth = (int) (screenWidth * 1.85 / 10) - 10;
                } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    itemWidth = (int) (screenWidth * 1.9 / 10) - 10;
                }

            }

        } else {
            if (UIUtils.isLandscape(context)) {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    // Phone in landscape with SCREEN_1_3: on 2000 px, (2000 − 30) / 6 = 328 after
                    // integer division.
                    itemWidth = newWidth / 6;
                } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    double rate = 1.6;
                    itemWidth = (int) (screenWidth * rate / 10) - 10;
                }
            } else {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    // keeps the default width of a third of the screen
                } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    // Phone in portrait with SCREEN_2_7_10: on 1080 px, 345.6 truncates to 345,
                    // minus 10 gives 335.
                    double rate = 3.2;
                    itemWidth = (int) (screenWidth * rate / 10) - 10;
                }
            }
        }
        int itemHeight = (int) (itemWidth * 20.5 / 14.5);
        holder.layoutImage.getLayoutParams().width = itemWidth;
        holder.layoutImage.getLayoutParams().height = itemHeight;
        holder.layoutImage.requestLayout();

        //resize parent view
        holder.layoutBookParent.getLayoutParams().width = itemWidth;
        holder.layoutBookParent.getLayoutParams().height = itemHeight + 70;
        holder.layoutBookParent.requestLayout();
    }

    /**
     * Uses the view type stored on the Book itself. A failed lookup, such as a null list or a bad
     * position, falls back to 1, a book row.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            return dataList.get(position).getViewType();
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns 0 for an ad slot and 1 for a book row. Ad slots exist only while book-item ads are
     * enabled, and only at nonzero multiples of ADS_ITEMS_STEP; an error also gives 1. For
     * example, 30 % 15 = 0 gives 0, and 31 gives 1.
     */
    public static int calcItemType(int position) {
        try {
            if (!ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_BOOK_ITEM")) {
                return 1;
            }

            if (position == 0 || (position % ADS_ITEMS_STEP) != 0) {
                return 1;
            }

            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Builds the delete confirmation but does not show it. Its strings come from LangUtils bound
     * to the static main activity instance. Each button sends CONFIRM or CANCEL to the callback
     * and then dismisses the dialog.
     */
    private AlertDialog newAskOption(Handler callback) {
        var title_ask_for_delete = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        var title_ask_for_delete_yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        var title_ask_for_delete_no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(context)
                .setMessage(title_ask_for_delete)
                .setPositiveButton(title_ask_for_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(title_ask_for_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Only swaps the reference, so the caller must notify the adapter of the change.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    /**
     * Message codes sent by the delete dialog; ConfirmDeletedItem acts only on CONFIRM.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * The Handler is bound to the looper of the thread that creates it, which is the UI thread
     * during a long press. On CONFIRM it deletes the favourite remotely on a worker thread; CANCEL
     * does nothing.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object; //item delete
        private Integer position; //position of delete item

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    // Assumes the captured item is a Book; any other type throws here and is
                    // logged.
                    var book = (Book) object;
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The remote delete is keyed by the current user's id and the book
                                // id. A null current user or a failing call is caught and logged,
                                // and the list stays unchanged.
                                var newsProvider = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                newsProvider.deleteFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId());
                                // The book leaves the list, with the adapter notified, and the
                                // delete event is sent only after the remote delete returns
                                // without throwing. They go through the main activity so they run
                                // on the UI thread.
                                MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dataList.remove(book);
                                        notifyItemRemoved(position);
                                        // Rebinds the rows after the removed one so their tags
                                        // hold the shifted positions: removing position 4 from 10
                                        // items refreshes positions 4 to 8, the 5 that remain
                                        // after it.
                                        notifyItemRangeChanged(position, dataList.size() - position);
                                        EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    }
                                });

                            } catch (Exception ex) {
                                Log.e("ORANGE", ex.getLocalizedMessage());
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    Log.e("ORANGE", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Sets the status to READ remotely on a worker thread. Only after that call returns does it
     * post a success toast event and a status-change event, then store READ in the book's extras
     * so the next menu hides mark as read.
     */
    private void markAsRead(PopupMenu popup, Book book) {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        var newsProvider = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsProvider.updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READ.name());

                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_read", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        var extras = book.getExtras() == null ? new HashMap<String, Object>() : book.getExtras();
                        extras.put("READING_STATUS", ReadingStatus.READ.name());

                        // Refreshes which menu items are visible, using the status just stored.
                        adjustPopupMenu(popup, book);
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as markAsRead, with UNREAD and its own toast message id.
     */
    private void markAsUnread(PopupMenu popup, Book book) {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        var newsProvider = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsProvider.updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.UNREAD.name());

                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_unread", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        var extras = book.getExtras() == null ? new HashMap<String, Object>() : book.getExtras();
                        extras.put("READING_STATUS", ReadingStatus.UNREAD.name());

                        adjustPopupMenu(popup, book);
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as markAsRead, with READING and its own toast message id.
     */
    private void markAsReading(PopupMenu popup, Book book) {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        var newsProvider = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsProvider.updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READING.name());

                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_reading", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        var extras = book.getExtras() == null ? new HashMap<String, Object>() : book.getExtras();
                        extras.put("READING_STATUS", ReadingStatus.READING.name());

                        adjustPopupMenu(popup, book);
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }


    @Override
    public int getItemCount() {
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

    /**
     * Read while binding, so set it before rows are bound; rows that are already bound keep the
     * listeners they got.
     */
    public void setInFavouriteScreen(boolean inFavouriteScreen) {
        isInFavouriteScreen = inFavouriteScreen;
    }

    @Override
    public void onViewRecycled(FavouriteViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Grid span: the first item takes 3 spans and every other item takes 1, whatever the view
     * type.
     */
    public static int getItemSpanSize(int position) {
        if (position == 0) {
            return 3;
        }
        return 1;
    }
}
