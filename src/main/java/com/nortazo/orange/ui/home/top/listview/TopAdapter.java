/*
 * Binds a list of Book objects to book_item rows in a RecyclerView and wires each row's tap and
 * long-press actions. onBindViewHolder fills in the title, author, cover, category chips,
 * favourite count and time, then sizes the cover from the screen width and shows or hides optional
 * sections according to showTime and showFavourite. Tapping a row stores that book as JSON under
 * LAST_BOOK_NAVIGATE and opens BookDetailActivity with its id, both on a new thread. When
 * setInFavouriteScreen(true) was called before binding, a long press opens a popup that sets the
 * book's reading status or, after a confirm dialog, deletes it from favourites through
 * ConfirmDeletedItem. These actions call the remote service on worker threads and report results
 * through EventBusUtils events.
 */
package com.nortazo.orange.ui.home.top.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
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
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.ReadingStatus;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.orange.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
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
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class TopAdapter extends RecyclerView.Adapter<TopViewHolder> {
    /**
     * Message codes that newAskOption posts to its Handler: CONFIRM for the positive button,
     * CANCEL for the negative one. ConfirmDeletedItem acts only on CONFIRM.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    /**
     * Upper bound on category chips per row; prepareCategoryList keeps only the first three of a
     * longer list.
     */
    public static final int MAX_CATEGORY_SIZE = 3;

    /**
     * Backing rows for the adapter; getItemCount treats null as empty, and ConfirmDeletedItem
     * removes deleted books from this same list object.
     */
    private List<Book> dataList;
    private LayoutInflater mInflater;

    private Context context;
    private boolean showTime = false;
    private boolean showFavourite = true;

    private AlertDialog progressDialog;

    /**
     * Controls the long-press menu: only rows bound while this is true get the long-press listener
     * and a position tag.
     */
    private boolean isInFavouriteScreen = false;

    /**
     * Uses the field defaults, so time is hidden and the favourite count is shown.
     */
    public TopAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public TopAdapter(Context context, List<Book> dataList, boolean showTime, boolean showFavourite) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.showTime = showTime;
        this.showFavourite = showFavourite;
    }

    @NonNull
    @Override
    public TopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_item, parent, false);
        return new TopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopViewHolder holder, int position) {
        // Any exception during binding is logged, and the rest of the row is not updated, so later
        // views keep whatever a previous binding left in the recycled holder.
        try {
            final Book book = dataList.get(position);

            // Null fields are written as empty text rather than skipped, because a recycled holder
            // would otherwise still show the previous book's text.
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

            //init category
            initCategory(holder, book);
            // The cover load has its own try, so a Glide failure is logged and binding continues;
            // default_image is shown while loading, on error and when the URL is null.
            try {
                Glide.with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }
            // The Full badge appears only for story_epub books whose status is "Full", ignoring
            // case; every other book type hides it.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }
            // Missing statistics or a null favourite count show "0" instead of a formatted count.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }
            if (book.getTime() != null) {
                holder.txtTime.setText(DateTimeUtils.formatTime(book.getTime(), Const.YYYYMMDDHHSS));
            } else {
                holder.txtTime.setText("");
            }

            // Tap handler: fades the row, then on a worker thread saves the tapped book and starts
            // BookDetailActivity with the book id under the "bookId" extra.
            final View.OnClickListener onClickBook = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());

                                // last book navigate
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // Saved before the activity starts, so the stored last-navigated
                                // book matches the screen about to open.
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };
            holder.layoutBook.setOnClickListener(onClickBook);


            // Long-press handler: reads the row's adapter position back from the tag that is set
            // only in the favourites screen, and builds the options menu for that book.
            final View.OnLongClickListener longOnClickBook = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // The tag holds the position as of the last bind; the object at that index
                        // is captured for the delete confirmation.
                        final int deletedPosition = (int) v.getTag();
                        Object deletedObject =  dataList.get(deletedPosition);

                        PopupMenu popup = new PopupMenu(context, holder.layoutBook);
                        //Inflating the Popup using xml file
                        popup.getMenuInflater().inflate(R.menu.book_favourite_options_menu, popup.getMenu());
                        // Hides the entry that matches the book's current reading status before
                        // the menu is shown.
                        adjustPopupMenu(popup, book);
                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.btnMarkAsRead:
                                        markAsRead(popup, book);
                                        break;
                                    case R.id.btnMarkAsUnRead:
                                        markAsUnread(popup, book);
                                        break;
                                    case R.id.btnMarkAsReading:
                                        markAsReading(popup, book);
                                        break;
                                    case R.id.btnDelete:
                                        // Deletion asks first: the dialog posts CONFIRM or CANCEL
                                        // to this Handler, and only CONFIRM deletes anything.
                                        newAskOption(new ConfirmDeletedItem(deletedObject, deletedPosition)).show();
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        });

                        popup.show();
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    // Returning true consumes the long click, so the tap listener does not also
                    // open the detail screen on release.
                    return true;
                }
            };

            // The position tag set here is the index the long-press listener later reads back.
            if (isInFavouriteScreen) {
                holder.layoutBook.setOnLongClickListener(longOnClickBook);
                holder.layoutBook.setTag(position);
            }
            //check book duplicate
            checkDuplicate(holder, book);

            // Sizing runs on every bind because orientation and tablet status are read fresh each
            // time.
            resize(holder);
            resizeLayout(holder);
            LabelHotUtils.customizeLabelBookItem(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookItem(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItem(book, holder.layoutIconType);
            // Both sections are toggled on each bind, so changes made through setShowFavourite or
            // setShowTime reach rows as they are rebound.
            holder.layoutFavourite.setVisibility(showFavourite ? View.VISIBLE : View.GONE); //favourite

            holder.layoutTime.setVisibility(showTime ? View.VISIBLE : View.GONE); // time
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Reads READING_STATUS from the book's extras, defaulting to ALL when the map or key is
     * absent, and hides the one entry that would set the current status; ALL shows all three
     * entries. A string that is not a ReadingStatus name makes valueOf throw, which is logged and
     * leaves visibility unchanged.
     */
    private void adjustPopupMenu(PopupMenu popup, Book book) {
        try {
            Map<String, String> extras = book.getExtras() == null ? new HashMap<String, String>() : book.getExtras();
            ReadingStatus currentReadingStatus = ReadingStatus.valueOf(MapUtils.getString(extras, "READING_STATUS", ReadingStatus.ALL.name()));
            MenuItem btnMarkAsRead = popup.getMenu().findItem(R.id.btnMarkAsRead);
            MenuItem btnMarkAsUnRead = popup.getMenu().findItem(R.id.btnMarkAsUnRead);
            MenuItem btnMarkAsReading = popup.getMenu().findItem(R.id.btnMarkAsReading);
            switch (currentReadingStatus) {
                case ALL:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                    break;
                case READ:
                    btnMarkAsRead.setVisible(false);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                    break;
                case UNREAD:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(false);
                    btnMarkAsReading.setVisible(true);
                    break;
                case READING:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(false);
                    break;
            }
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    /**
     * Gives the row's category RecyclerView a wrapping flexbox layout, then a new
     * MiniFlexCategoryAdapter. prepareCategoryList must run first because the adapter is built
     * from holder.dataListCategory.
     */
    private void initCategory(TopViewHolder holder, Book book)  {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        holder.recyclerViewCategory.setLayoutManager(layoutManager);

        prepareCategoryList(holder, book);

        holder.recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
    }

    private void prepareCategoryList(TopViewHolder holder, Book book) {
        List<Category> tmpListCategory = new ArrayList<>();

        // story_epub, summary_epub, audio and comic books show their supplement categories; every
        // other type shows its single main category.
        if (BookType.story_epub == book.getBookType()) {
            tmpListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()){
            tmpListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            tmpListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            tmpListCategory.addAll(book.getSupplementCategories());
        } else {
            tmpListCategory.add(book.getCategory());
        }

        // Example: five supplement categories become the first three through a subList view; lists
        // of three or fewer are kept whole.
        holder.dataListCategory = tmpListCategory.size() > MAX_CATEGORY_SIZE ? tmpListCategory.subList(0, MAX_CATEGORY_SIZE) : tmpListCategory;
    }

    /**
     * Shows the duplicate badge only for books flagged as duplicates; tapping it opens a
     * dismissable tooltip with the localized title_book_duplicate_note text.
     */
    private void checkDuplicate(TopViewHolder holder, final Book book) {
        try {
            if (book.isDuplicate()) {
                holder.layoutDuplicate.setVisibility(View.VISIBLE);
                holder.layoutDuplicate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final int backgroundColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
                            final int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
                            String note = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_duplicate_note");

                            new Tooltip.Builder(holder.layoutDuplicate)
                                    .setText(note)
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
                });
            } else {
                holder.layoutDuplicate.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the cover card size from the screen width: width = (screenWidth - 30) / columns and
     * height = width * 20.5 / 14.5. Columns are 3 on a portrait phone, 5 on a landscape phone, 10
     * on a landscape tablet and 6 on a portrait tablet (10 * 2 / 3 in integer math). Example: a
     * 1080-pixel portrait phone gives (1080 - 30) / 3 = 350 wide and 494 high.
     */
    private void resize(TopViewHolder holder) {
        //WIDTH
        final int margin = 30;
        // The context must be an Activity; any other context throws here, and the outer catch in
        // onBindViewHolder logs it.
        final int screenWidth = UIUtils.getScreenWidth((Activity) context);
        int ratioDivision = 3;
        final double ratioWidth = 14.5;
        final double ratioHeight = 20.5;
        final int unit = 10;

        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                ratioDivision = unit;
            } else {
                ratioDivision = unit * 2 / 3;
            }
        } else {
            if (UIUtils.isLandscape(context)) {
                ratioDivision = 5;
            }
        }

        int expectedWidth = (screenWidth - margin) / ratioDivision;
        int expectedHeight = (int) (expectedWidth * ratioHeight / ratioWidth);
        holder.cardViewImage.getLayoutParams().width = expectedWidth;
        holder.cardViewImage.getLayoutParams().height = expectedHeight;

        holder.cardViewImage.requestLayout();

        //hot label
        holder.txtLabelHot.setMaxWidth(expectedWidth - unit * 6);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Splits the row horizontally between the image and info columns using integer weights from
     * resources, with a separate pair of weights for landscape.
     */
    private void resizeLayout(TopViewHolder holder){
        LinearLayout linearImage = holder.layoutImage;
        LinearLayout linearInfo = holder.layoutInfo;

        if (UIUtils.isLandscape(context)) {
            linearImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight_landscape)));
            linearInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight_landscape)));
        } else {
            linearImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight)));
            linearInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight)));
        }
    }

    /**
     * Builds, but does not show, a confirm dialog with a localized message and button labels. Each
     * button posts its code to the given Handler and then dismisses the dialog.
     */
    private AlertDialog newAskOption(final Handler OnYesEvent) {
        String message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setMessage(message);
        adb.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnYesEvent.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });
        adb.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnYesEvent.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });
        return adb.create();
    }

    /**
     * On a worker thread, sets the remote favourite record for the current user and book to READ,
     * posts a success toast event and a reading-status-change event, then records READ under
     * READING_STATUS in the extras map and refreshes the menu entries. Any failure, including the
     * absence of a current user, is logged and skips the remaining steps.
     */
    private void markAsRead(final PopupMenu popupMenu, final Book book) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READ.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_read", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());
                        Map<String, String> extras = book.getExtras() == null ? new HashMap<String, String>() : book.getExtras();
                        extras.put("READING_STATUS", ReadingStatus.READ.name());
                        adjustPopupMenu(popupMenu, book);
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    /**
     * Same sequence as markAsRead, but with UNREAD and its own toast message id.
     */
    private void markAsUnread(final PopupMenu popupMenu, final Book book) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.UNREAD.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_unread", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());
                        Map<String, String> extras = book.getExtras() == null ? new HashMap<String, String>() : book.getExtras();
                        extras.put("READING_STATUS", ReadingStatus.UNREAD.name());
                        adjustPopupMenu(popupMenu, book);
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    /**
     * Same sequence as markAsRead, but with READING and its own toast message id.
     */
    private void markAsReading(final PopupMenu popupMenu, final Book book) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READING.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_reading", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());
                        Map<String, String> extras = book.getExtras() == null ? new HashMap<String, String>() : book.getExtras();
                        extras.put("READING_STATUS", ReadingStatus.READING.name());
                        adjustPopupMenu(popupMenu, book);
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    /**
     * Receives the confirm dialog's answer for one row, holding the book and the position captured
     * when the long press happened.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // CANCEL and any other code are ignored, so the row stays unchanged.
            if (msg.what == CONFIRM) {
                try {
                    final Book book = (Book) object;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Deletes remotely first; the local list changes only if that call
                                // returns without an exception.
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId());
                                MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        //remove the book from the visible list
                                        dataList.remove(book);
                                        notifyItemRemoved(position);
                                        // Rebinds every row after the removed one so their
                                        // position tags shift down. Example: removing index 2 from
                                        // six books refreshes positions 2 to 4 (count 5 - 2 = 3).
                                        notifyItemRangeChanged(position, dataList.size() - position);
                                        EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("ORANGE", ex.getLocalizedMessage());
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    Log.e("ORANGE", ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * No notify call is made here, so the RecyclerView shows the new rows only after the caller
     * notifies the adapter.
     */
    public void setDataList(List<Book> data) {
        this.dataList = data;
    }

    /**
     * Takes effect only on rows bound after this call.
     */
    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setShowFavourite(boolean showFavourite) {
        this.showFavourite = showFavourite;
    }

    @Override
    public int getItemCount() {
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

    /**
     * Must be set before the rows are bound for long-press menus to be attached.
     */
    public void setInFavouriteScreen(boolean inFavouriteScreen) {
        isInFavouriteScreen = inFavouriteScreen;
    }

    /**
     * Clears any pending or loaded cover when a row is recycled, so a late Glide result does not
     * land in a reused ImageView.
     */
    @Override
    public void onViewRecycled(@NonNull TopViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(context)
                    .clear(holder.imgCover);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }
}
