/*
 * Binds books into grid items whose width is derived from the screen width and a column count,
 * showing the cover, the title (with the last-read chapter for comics) and reading progress, and
 * opening the detail screen on tap. Each item also has a delete control: its tag holds the bound
 * position, a tap builds a confirmation dialog with newAskOption, and the dialog buttons send
 * CONFIRM or CANCEL to a ConfirmDeletedItem handler. On confirm, that handler deletes the book
 * from ReadingBookRepository, removes it from the shared dataList, and on the main looper notifies
 * the RecyclerView and posts deletion events. Progress results are matched to their bind by an
 * identity token stored on the progress bar.
 */
package com.nortazo.orange.ui.home.continuousreading.listview.full;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.orange.model.event.OnDeleteOneReadBookWithDataEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.realmtime.OnDeleteRealtimeReadingProgressEvent;
import com.nortazo.orange.r23.R23Helper;
import com.nortazo.orange.r23.R23ServerHolder;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.List;
import java.util.Optional;

import org.readium.r2.testapp.bookshelf.BookUtils;

public class ContinuousReadingFullAdapter extends RecyclerView.Adapter<ContinuousReadingFullViewHolder> {
    /**
     * Message codes the dialog buttons send to the delete handler; only CONFIRM triggers any work.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Used only by resizeLayout for the screen width, tablet and orientation checks.
     */
    private Activity activity;
    /**
     * The same list instance is shrunk by ConfirmDeletedItem, so the positions the adapter reports
     * depend on it being the list the RecyclerView displays.
     */
    private List<Book> dataList;

    private AlertDialog progressDialog;

    /**
     * context must be a LifecycleOwner for checkProgression's cast to succeed; otherwise that cast
     * throws, the error is logged, and the bar stays at zero.
     */
    public ContinuousReadingFullAdapter(Context context, Activity activity, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.dataList = dataList;
    }

    @Override
    public ContinuousReadingFullViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_item_continuous_reading_full, viewGroup, false);
        return new ContinuousReadingFullViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContinuousReadingFullViewHolder holder, int position) {
        try{
            // A failure anywhere in this bind is logged by the outer catch, which can leave the
            // row only partly filled.
            final Book book = this.dataList.get(position);
            if(book.getName() != null) holder.txtTitle.setText(book.getName());
            else holder.txtTitle.setText("");

            try{
                // The default image is used as placeholder, on error, and when the cover URL is
                // null.
                Glide.with(context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
            }catch (Exception e){
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

            // The same listener is set on four views so a tap anywhere on the item saves the book
            // under LAST_BOOK_NAVIGATE and then, on a new thread, starts the detail activity with
            // "bookId".
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());

                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }catch (Exception e){
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };

            // The title set above may be replaced by checkLastReadChapter; resizeLayout sets the
            // width from the screen alone, whatever the book.
            checkLastReadChapter(holder, book);
            checkProgression(holder, book);
            resizeLayout(holder, book);

            holder.layoutBook.setOnClickListener(clickListener);
            holder.layoutInfo.setOnClickListener(clickListener);
            holder.layoutImage.setOnClickListener(clickListener);
            holder.txtTitle.setOnClickListener(clickListener);

            // The position is read from the view's tag at tap time rather than captured, because
            // the tag is rewritten on every bind and so follows items that moved after an earlier
            // deletion.
            View.OnClickListener deleteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Integer deletePosition = (Integer)v.getTag();
                        Book deleteObject = dataList.get(deletePosition);
                        // The book and position are fixed into the handler when the dialog opens,
                        // so the later confirm acts on exactly this item.
                        AlertDialog askOptionDialog = newAskOption(new ConfirmDeletedItem(deleteObject, deletePosition));
                        askOptionDialog.show();

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            };

            holder.layoutDelete.setOnClickListener(deleteClickListener);
            // notifyItemRangeChanged after a removal rebinds the following rows, which refreshes
            // their tags to the shifted positions.
            holder.layoutDelete.setTag(position);

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Labels are looked up by resource name through LangUtils on
     * MainActivity.mainActivityInstance, while the dialog itself is built with the adapter's
     * context; each button sends one empty message to the given handler and dismisses the dialog.
     */
    private AlertDialog newAskOption(Handler handler) {
        String confirm = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");

        String yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(context)
                .setMessage(confirm).setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Built with Handler's no-argument constructor during a tap on the main thread, so it is bound
     * to that looper and handleMessage runs there.
     */
    @SuppressLint("HandlerLeak")
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position){
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // CANCEL and any other code are ignored, leaving the list untouched.
            if(msg.what == CONFIRM){
                try{
                    Book book = (Book)this.object;

                    ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                    // The stored reading record is deleted before the in-memory list changes, so
                    // the notifications below already reflect the persisted removal.
                    readingBookRepository.delete(book.getId());

                    // remove(Object) matches by equals, not by the saved position.
                    dataList.remove(book);

                    // The RecyclerView notifications and events are posted to the main looper to
                    // run after this message has been handled.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        try{
                            notifyItemRemoved(position);
                            // Example: deleting position 2 from five books leaves four, so 4 - 2 =
                            // 2 rows (new positions 2 and 3) are rebound with fresh tags.
                            notifyItemRangeChanged(position, dataList.size() - position);

                            // A success toast and three deletion events (the book itself, its id,
                            // and its real-time progress) are posted in this order after the list
                            // update.
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_delete_reading_book_success", CuteToast.DELETE));

                            EventBusUtils.post(new OnDeleteOneReadBookWithDataEvent(book));

                            EventBusUtils.post(new OnDeleteOneReadBookEvent(book.getId()));
                            EventBusUtils.post(new OnDeleteRealtimeReadingProgressEvent(book.getId()));
                        }catch (Exception e){
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    Log.e("ORANGE", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Same chapter lookup as the list adapter but without any width change, since resizeLayout
     * owns the width here.
     */
    private void checkLastReadChapter(ContinuousReadingFullViewHolder holder, Book book){
        try{
            if(BookType.comic.equals(book.getBookType())){
                String id = "LAST_READ_CHAPTER_" + book.getId();

                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                if(stateRepository.isExists(id)){
                    String chapterId = stateRepository.getValueById(id);
                    Optional<Chapter> findChapter = book.getChapters().stream()
                            .filter(chapter -> chapter.getId().equals(chapterId)).findFirst();
                    if(findChapter.isPresent()){
                        String chapterName = findChapter.get().getName();
                        holder.txtTitle.setText(String.format("%s - %s", book.getName(), chapterName));

                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Column count is 6 for tablet landscape, 4 for tablet portrait, 3 for phone landscape and 2
     * for phone portrait. Example: a 1080 px phone in portrait uses 2 columns, space = 3 × 10 =
     * 30, width = (1080 − 30) / 2 = 525 px, with integer division dropping any remainder.
     */
    private void resizeLayout(ContinuousReadingFullViewHolder holder, Book book) {
        try{
            int screenWidth = UIUtils.getScreenWidth(activity);
            // The initial 2 is always overwritten by one of the branches below.
            int column = 2;
            if(UIUtils.isTablet(activity)){
                if(UIUtils.isLandscape(activity)) column = 6;
                else column = 4;
            }else{
                if(UIUtils.isLandscape(activity)) column = 3;
                else column = 2;
            }

            // 10 px gap on each side of every column
            int space = (column + 1) * 10;
            int width = (screenWidth - space) / column;
            holder.layoutBook.getLayoutParams().width = width;
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    private void checkProgression(ContinuousReadingFullViewHolder holder, Book book){
        try{
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The progress bar is reset first, so if the stored hash is missing or not numeric and
            // parsing throws, no earlier progress stays shown.
            final Object bindToken = new Object();
            // Each bind makes a new token object, so a reference comparison in the callback tells
            // whether the holder has been rebound since this request was made.
            holder.progressBar.setTag(bindToken);
            holder.progressBar.setProgressPercentage(0.0, false);
            String id = "BOOK_FILE_HASH_CODE_" + book.getId();
            String hashCode = stateRepository.getValueById(id);

            // Throws NumberFormatException when the stored value is missing or not a decimal
            // number, which the outer catch logs.
            long fileHashCode = Long.valueOf(hashCode);

            BookUtils bookUtils = new BookUtils((LifecycleOwner)this.context,
                    R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());

            // The Handler is bound to the binding thread's looper, the main thread, so the
            // callback may update the view.
            bookUtils.getProgression(fileHashCode, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    try{
                        // A result for an older bind is consumed without touching the bar.
                        if(holder.progressBar.getTag() != bindToken) return true;
                        if(msg.what == 0 && msg.obj != null){
                            Double progression = (Double)msg.obj;
                            // The value is a fraction scaled to a percentage: 0.75 becomes 75
                            // percent, animated.
                            holder.progressBar.setProgressPercentage(progression * 100, true);
                            return true;
                        }
                    }catch (Exception e){
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                    }

                    return false;
                }
            }));
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        if(this.dataList == null) return 0;
        return this.dataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull ContinuousReadingFullViewHolder holder) {
        try{
            super.onViewRecycled(holder);

            // Cancels any pending cover load so it cannot fill the ImageView after the holder is
            // reused for another book.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }
}
