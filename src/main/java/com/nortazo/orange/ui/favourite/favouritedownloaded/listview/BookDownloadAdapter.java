/*
 * Binds a list of downloaded books into RecyclerView rows, filling title, author, cover, file size
 * and labels, and wiring two touch targets per row. Tapping the cover or info area saves the book
 * as the last navigated state and opens the detail screen from a background thread. Tapping the
 * delete area runs category and VIP lookups off the main thread, then posts a popup menu to the
 * main looper. Delete goes through a confirmation dialog whose buttons message a
 * ConfirmDeletedItem handler, which edits dataList, local files and the repository before
 * notifying the adapter. Export shares the book file through a FileProvider URI, gated by download
 * permission, VIP status and subscription.
 */
package com.nortazo.orange.ui.favourite.favouritedownloaded.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnDeleteBookDownloadEvent;
import com.nortazo.orange.model.event.OnDeleteBookDownloadingFileEvent;
import com.nortazo.orange.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.orange.model.realtime.BookMetaInfo;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BookDownloadAdapter extends RecyclerView.Adapter<BookDownloadViewHolder> {
    /**
     * Message codes sent by the confirmation dialog's buttons and switched on in
     * ConfirmDeletedItem.handleMessage.
     */
    public final static int CONFIRM = 0;
    public final static int CANCEL = 1;

    /**
     * Backing list read by binding and getItemCount; the delete handler removes entries from this
     * same list in place.
     */
    private List<Book> dataList;
    private LayoutInflater mInflater;
    private Context context;
    private AlertDialog progressDialog;

    /**
     * The context is kept for inflation, Glide, dialogs and navigation; resize casts it to
     * Activity, so it needs to be an Activity.
     */
    public BookDownloadAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public BookDownloadViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.book_item_download, viewGroup, false);
        return new BookDownloadViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BookDownloadViewHolder holder, final int position) {
        // Any exception during binding is logged, leaving the row partly bound rather than failing
        // the whole list.
        try {
            Book book = dataList.get(position);
            // Set name
            if (book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }
            // Set author
            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            // Show image
            try {
                // The default image covers three cases: while loading, on load error, and when the
                // cover URL is null (fallback).
                Glide.with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
            // Show full label
            if (BookType.story_epub == book.getBookType()) {
                // The full label shows only for story_epub books whose status equals "Full"
                // ignoring case; every other path sets GONE, which also resets a recycled row.
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }
            // Show size of file
            holder.txtSize.setText(DataUtils.getFileSize(book.getLocalSize()));

            View.OnClickListener onBookClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutBook);

                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    // Saving state and starting the activity run on a new thread, so the tap
                    // returns right away; only the bookId goes into the intent extras.
                    new Thread(
                            () -> {
                                try {
                                    // Open detail page
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bookId", book.getId());
                                    // Save last book navigate
                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    // The whole book is stored as JSON under "LAST_BOOK_NAVIGATE"
                                    // before startActivity, so the saved state is written before
                                    // the detail screen is requested.
                                    stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
                                    // Navigate
                                    Intent intent = new Intent(context, BookDetailActivity.class);
                                    intent.putExtras(bundle);

                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                    ).start();
                }
            };
            // Image and info areas share one listener, so a tap on either opens the same book; the
            // delete area has its own.
            holder.layoutImage.setOnClickListener(onBookClickListener);
            holder.layoutInfo.setOnClickListener(onBookClickListener);
            // Delete event
            View.OnClickListener onDeleteClick = new View.OnClickListener() {
                public void onClick(View v) {
                    // Get position of delete event
                    int deletedPosition = (int) v.getTag();
                    // Get deleted object
                    Object deletedObject = dataList.get(deletedPosition);

                    final PopupMenu popup = new PopupMenu(context, holder.layoutDelete);
                    popup.getMenuInflater().inflate(R.menu.download_item_options_menu, popup.getMenu());

                    // Category and VIP lookups go to the realtime service off the main thread;
                    // their results are captured as locals that the menu listener reuses.
                    new Thread(
                            () -> {
                                try {
                                    boolean enableBookDownload = isEnableBookDownload(book);
                                    boolean isVipBook = isVipBook(book);

                                    // Popup changes and show must happen on the main thread, so
                                    // the menu work is posted to the main looper.
                                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                    mainHandler.post(
                                            () -> {
                                                // Show or hide some item
                                                adjustPopupMenu(popup, book, enableBookDownload);
                                                // Set listener
                                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                    public boolean onMenuItemClick(MenuItem item) {
                                                        int itemId = item.getItemId();
                                                        if (itemId == R.id.btnDelete) {
                                                            // Delete is not immediate: the dialog's buttons
                                                            // message a handler that holds the book and its row
                                                            // position.
                                                            newAskOption(new ConfirmDeletedItem(deletedObject, deletedPosition)).show();
                                                        } else if (itemId == R.id.btnExport) {
                                                            shareFile(deletedObject, enableBookDownload, isVipBook);
                                                        }
                                                        // Returning true consumes the click for every item,
                                                        // including ones matched by neither branch.
                                                        return true;
                                                    }
                                                });

                                                popup.setGravity(Gravity.END);
                                                // Show popup
                                                popup.show();
                                            }
                                    );
                                } catch (Exception e) {
                                    Log.e("ORANGE", e.getLocalizedMessage());
                                }
                            }
                    ).start();
                }
            };

            // Event handle for click of delete image button
            holder.layoutDelete.setOnClickListener(onDeleteClick);
            // The tag is rewritten on every bind, so a recycled row reports its current position
            // to the delete listener.
            holder.layoutDelete.setTag(position);

            // Show tooltip on the first item
            if (position == 0) {
                // Runs whenever position 0 is bound, so each rebind of the first row shows the
                // tooltip again.
                showDownloadedTooltip(holder);
            }
            // Resize card view
            resize(holder);
            // Resize layout weights
            resizeLayout(holder);
            // Show label hot if need
            LabelHotUtils.customizeLabelBookChart(book, holder.layoutLabelHot);
            // Show label status
            LabelStatusUtils.customizeLabelBookChart(book, holder.layoutLabelStatus);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Sets the export title from the download flag and hides export for comic, quotations and
     * audio books; for example an audio book shows only Delete, while a story book shows Delete
     * and Export. Errors, such as a missing menu item, are logged and the menu is shown as
     * inflated.
     */
    private void adjustPopupMenu(PopupMenu popup, Book book, boolean enableBookDownload) {
        try {
            // Show or hide some item
            MenuItem deleteItem = popup.getMenu().findItem(R.id.btnDelete);
            MenuItem exportItem = popup.getMenu().findItem(R.id.btnExport);
            if (enableBookDownload) {
                exportItem.setTitle(R.string.title_download_export_no_require_subs);
            } else {
                exportItem.setTitle(R.string.title_download_export);
            }
            switch (book.getBookType()) {
                case comic:
                case quotations:
                case audio: {
                    // Show delete only
                    deleteItem.setVisible(true);
                    exportItem.setVisible(false);
                    break;
                }
                default: {
                    // Show delete and export
                    deleteItem.setVisible(true);
                    exportItem.setVisible(true);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Collects the main and supplementary category ids into a set, so a category repeated in both
     * lists is looked up once. Returns true as soon as any category found in the realtime service
     * has download enabled. With no categories, no matches or any exception, the result is false.
     */
    private boolean isEnableBookDownload(Book book) {
        try {
            // Parse all category to check
            Set<String> categoryIds = new HashSet<>();
            if (book.getCategory() != null) {
                categoryIds.add(book.getCategory().getId());
            }
            if (book.getSupplementCategories() != null) {
                for (Category category : book.getSupplementCategories()) {
                    categoryIds.add(category.getId());
                }
            }
            // Check
            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
            for (String categoryId : categoryIds) {
                Optional<Category> categoryOpt = realtimeService.getCategoryById(categoryId);
                if (categoryOpt.isPresent() && categoryOpt.get().isEnableDownload()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * True only when book info exists and is marked VIP; missing info gives false. On an exception
     * the book is treated as VIP, so shareFile blocks export for it unless its category allows
     * download.
     */
    private boolean isVipBook(Book book) {
        try {
            Optional<BookMetaInfo> bookMetaInfoOpt = RealtimeServiceFactory.pickService().getBookInfo(book.getId());
            return bookMetaInfoOpt.isPresent() && bookMetaInfoOpt.get().isVip();
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
        return true;
    }

    /**
     * Cover width is 32% of the screen minus 10 px, or 19% minus 10 on tablets, and height keeps a
     * 14.5:20.5 ratio. Example: a 1080 px phone screen gives (int) 345.6 = 345, minus 10 = 335
     * wide, and 335 × 20.5 / 14.5 = 473.6, so 473 high.
     */
    private void resize(BookDownloadViewHolder holder) {
        Activity activity = (Activity) context;
        // Get width of screen
        double width = UIUtils.getScreenWidth(activity);
        int newWidth = (int) (width * 3.2 / 10);
        newWidth = newWidth - 10;

        if (UIUtils.isTablet(context)) {
            newWidth = (int) (width * 1.9 / 10);
            newWidth = newWidth - 10;
        }

        int newHeight = (int) (newWidth * 20.5 / 14.5);
        // Resize
        ViewGroup.LayoutParams params = holder.layoutImage.getLayoutParams();
        params.width = newWidth;
        params.height = newHeight;
        // Set
        holder.layoutImage.requestLayout();

        // Set max width label hot
        holder.txtLabelHot.setMaxWidth(newWidth - 60);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Replaces the layout params of the image and info areas with weighted ones, picking landscape
     * or portrait weights from integer resources.
     */
    private void resizeLayout(BookDownloadViewHolder holder) {
        LinearLayout layoutImage = holder.layoutImage;
        LinearLayout layoutInfo = holder.layoutInfo;
        // Resize
        if (UIUtils.isLandscape(context)) {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_image_weight_landscape)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_info_weight_landscape)));
        } else {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_image_weight)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_info_weight)));
        }
    }

    /**
     * Gathers chapter files for audio and comic books, then the book file and the cover, skipping
     * blank paths, and deletes them afterwards. If collection throws, for example on a null
     * chapter list, the error is logged and no file is deleted.
     */
    private void deleteLocalFiles(Book book) {
        try {
            List<String> filePathList = new ArrayList<>();
            if (BookType.audio == book.getBookType()) {
                for (Chapter chapter : book.getChapters()) {
                    if (chapter.getChapterFile() != null && StringUtils.isNotBlank(chapter.getChapterFile().getLocalFile())) {
                        filePathList.add(chapter.getChapterFile().getLocalFile());
                    }
                }
            }
            if (BookType.comic == book.getBookType()) {
                for (Chapter chapter : book.getChapters()) {
                    if (chapter.getChapterFile() != null && StringUtils.isNotBlank(chapter.getChapterFile().getLocalFile())) {
                        filePathList.add(chapter.getChapterFile().getLocalFile());
                    }
                }
            }
            if (book.getBookFile() != null && StringUtils.isNotBlank(book.getBookFile().getLocalFile())) {
                filePathList.add(book.getBookFile().getLocalFile());
            }
            if (book.getCover() != null && StringUtils.isNotBlank(book.getCover().getLocalFile())) {
                String localFile = book.getCover().getLocalFile();
                // A remote cover carries the base64 encoded local path after "="
                if(localFile.contains("http")){
                    try{
                        localFile = localFile.split("=")[1];
                        localFile = DataUtils.base64DecodeNoWrap(localFile);
                    }catch (Exception e){}
                }
                filePathList.add(localFile);
            }
            // Delete
            for (String filePath : filePathList) {
                FileCacheUtils.deleteFile(filePath);
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    // Alert to notify deleted
    private AlertDialog newAskOption(final Handler uiActionHandler) {
        // The dialog texts come from LangUtils built on the MainActivity instance, so that
        // instance has to exist when the dialog is created.
        String titleAskForDelete = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String titleAskForDeleteYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String titleAskForDeleteNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        // Each button sends its code to the handler before dismissing; the dialog does no deleting
        // itself.
        return new AlertDialog.Builder(this.context).setMessage(titleAskForDelete)
                .setPositiveButton(titleAskForDeleteYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uiActionHandler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(titleAskForDeleteNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uiActionHandler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * If the book's categories allow download, sharing goes ahead. Otherwise a VIP book gets a
     * warning toast, and a non-VIP book needs a registered subscription or a subscription-required
     * event is posted. For example, a non-VIP book without download permission is shared only when
     * hasRegistered returns true.
     */
    private void shareFile(Object deletedObject, boolean enableBookDownload, boolean isVipBook) {
        try {
            Book book = (Book) deletedObject;
            if (!enableBookDownload) {
                if (isVipBook) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_download_is_vip", CuteToast.WARN));
                    return;
                } else if (!SubscriptionPlanService.hasRegistered()) {
                    EventBusUtils.post(new OnSubscriptionPlanRequiredEvent());
                    return;
                }
            }
            // Get book file
            String localFile = book.getBookFile().getLocalFile();
            // Create file URI
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider",
                    new File(localFile));

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            if (localFile.endsWith(".pdf")) {
                intent.setType("application/pdf");
            } else if (localFile.endsWith(".epub")) {
                intent.setType("application/epub+zip");
            } else {
                intent.setType("text/*");
            }
            // Subject
            intent.putExtra(Intent.EXTRA_SUBJECT, book.getName());
            // Text
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // Uri
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The receiving app needs this read grant to open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Start share activity
            try {
                String title_share = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_share");
                // A missing share target gives its own warning toast; any other failure, such as a
                // null book file, ends in the outer "can not share" error toast.
                context.startActivity(Intent.createChooser(intent, title_share));
            } catch (ActivityNotFoundException e) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
            }
        } catch (Exception e) {
            // Show message
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    /**
     * Only swaps the list reference; callers need to notify the adapter themselves for rows to
     * update.
     */
    public void setDataList(List<Book> newData) {
        this.dataList = newData;
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(BookDownloadViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the Glide request for a recycled row stops a pending cover load from
            // landing in an ImageView that now shows another book.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    // Class to notify deleted
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONFIRM: {
                    try {
                        final Book book = (Book) this.object;
                        // The book is removed from the shared list by equality first, even when no
                        // downloaded record exists for it.
                        dataList.remove(book);
                        // Delete downloaded item
                        DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                        // Files, the downloading-file event and the repository record are handled
                        // only when the repository holds a record for this book id.
                        Optional<RealmDownloadedBook> optDownloadedBook = downloadedBookRepository.getById(book.getId());
                        if (optDownloadedBook.isPresent()) {
                            // Delete file
                            deleteLocalFiles(book);
                            // Update status of book
                            EventBusUtils.post(new OnDeleteBookDownloadingFileEvent(book.getId()));
                            // Delete
                            downloadedBookRepository.delete(book.getId());
                        }
                        // Notifications and events run through the MainActivity instance on the UI
                        // thread.
                        MainActivity.mainActivityInstance.runOnUiThread(
                                () -> {
                                    try {
                                        //After update, need to notify adapter additionally
                                        notifyItemRemoved(this.position);
                                        // Rows from the removed position to the end rebind so
                                        // their delete tags pick up the shifted positions.
                                        // Example: with 5 books and row 1 deleted, the list holds
                                        // 4, so the range is (1, 3) and rows 1 to 3 rebind.
                                        notifyItemRangeChanged(this.position, dataList.size() - this.position);
                                        // Fire event
                                        EventBusUtils.post(new OnDeleteBookDownloadEvent(book.getId()));
                                        // Fire event to update all book page
                                        EventBusUtils.post(new OnDeleteOneReadBookEvent(book.getId()));
                                    } catch (Exception e) {
                                        Log.e("ORANGE", e.getLocalizedMessage());
                                    }
                                }
                        );
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage());
                    }
                    break;
                }
                // CANCEL falls through to default and does nothing.
                case CANCEL:
                    // Do nothings
                default:
                    break;
            }
        }
    }

    /**
     * Anchors a cancelable tooltip to the storage icon, falling back to the application context
     * when the adapter context is null. Colors come from resources and the text from LangUtils;
     * any failure is logged as a warning and no tooltip appears.
     */
    private void showDownloadedTooltip(BookDownloadViewHolder holder) {
        try {
            ImageButton imageButton = holder.imageStorage;
            if (this.context == null) {
                this.context = MyApplication.getAppContext();
            }
            // Create text tooltip
            int backgroundColor = this.context.getResources().getColor(R.color.colorSearchTooltip, null);
            int textColor = this.context.getResources().getColor(R.color.colorTextPrimaryLight, null);
            String tooltip = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tooltip_localize_book_downloaded");

            // Set tooltip
            new Tooltip.Builder(imageButton)
                    .setText(tooltip)
                    .setTextColor(textColor)
                    .setBackgroundColor(backgroundColor)
                    .setCornerRadius(16.0f)
                    .setPadding(14.0f)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
