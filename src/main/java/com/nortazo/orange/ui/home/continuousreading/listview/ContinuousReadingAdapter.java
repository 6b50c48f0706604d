/*
 * Binds a list of books to item views that show a cover, a title (with the last-read chapter name
 * for comics) and a reading-progress bar, and opens the book's detail screen when any part of an
 * item is tapped. onBindViewHolder sets the plain title and the cover, then checkLastReadChapter
 * and checkProgression read per-book keys from StateRepository and adjust the same holder.
 * Progress arrives asynchronously through a Handler passed to BookUtils, so the callback first
 * checks that the holder still shows the same book. setDataList only replaces the list reference
 * and does not itself notify the RecyclerView.
 */
package com.nortazo.orange.ui.home.continuousreading.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.r23.R23Helper;
import com.nortazo.orange.r23.R23ServerHolder;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.readium.r2.testapp.bookshelf.BookUtils;

public class ContinuousReadingAdapter extends RecyclerView.Adapter<ContinuousReadingViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Held by reference, not copied; getItemCount treats null as empty, and the progress callback
     * rereads it to confirm the bound position still holds the requested book.
     */
    private List<Book> dataList;

    private AlertDialog progressDialog;

    /**
     * The context is used for Glide, resources and starting activities, and is cast to
     * LifecycleOwner in checkProgression, so unless it is one (an activity, for example) that cast
     * throws, is logged, and the progress bar stays at zero.
     */
    public ContinuousReadingAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public ContinuousReadingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_item_continuous_reading, viewGroup, false);
        return new ContinuousReadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContinuousReadingViewHolder holder, int position) {
        // Any failure while binding one item is logged here instead of crashing the list, which
        // can leave that row only partly filled.
        try{
            Book book = this.dataList.get(position);
            // A null name is written as an empty string so a recycled holder never keeps the
            // previous book's title.
            if(book.getName() != null) holder.txtTitle.setText(book.getName());
            else holder.txtTitle.setText("");

            try{
                // The default image shows while loading and also replaces the cover on a load
                // error or when the cover URL is null (Glide's fallback case).
                Glide.with(context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
            }catch (Exception e){
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
            // One listener is shared by four views so that tapping anywhere on the item behaves
            // the same way.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    // Each tap starts a new thread; the book is saved as JSON under
                    // LAST_BOOK_NAVIGATE before the detail activity is started with its id in the
                    // "bookId" extra, so the saved state already exists when the launch call is
                    // made.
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

            // checkLastReadChapter must run after the title is set above because it may overwrite
            // it; checkProgression first resets the bar to zero and then loads the value
            // asynchronously.
            checkLastReadChapter(holder, book);
            checkProgression(holder, book);

            holder.layoutBook.setOnClickListener(clickListener);
            holder.layoutInfo.setOnClickListener(clickListener);
            holder.layoutImage.setOnClickListener(clickListener);
            holder.txtTitle.setOnClickListener(clickListener);

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only a comic whose stored LAST_READ_CHAPTER_<id> matches one of its chapters gets a title
     * such as "Book A - Chapter 3" and the wider max width; every other book falls through to the
     * standard width.
     */
    private void checkLastReadChapter(ContinuousReadingViewHolder holder, Book book){
        try{
            if(BookType.comic.equals(book.getBookType())){
                String id = "LAST_READ_CHAPTER_" + book.getId();

                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                if(stateRepository.isExists(id)){
                    String chapterId = stateRepository.getValueById(id);
                    // Takes the first chapter whose id equals the stored id; a chapter with a null
                    // id throws here, the catch logs it, and the width reset below is skipped.
                    Optional<Chapter> findChapter = book.getChapters().stream()
                            .filter(chapter -> chapter.getId().equals(chapterId)).findFirst();
                    if(findChapter.isPresent()){
                        String chapterName = findChapter.get().getName();
                        holder.txtTitle.setText(String.format("%s - %s", book.getName(), chapterName));

                        // The layout params are changed in place, so requestLayout is needed for
                        // the new width to take effect.
                        holder.layoutBook.getLayoutParams().width = (int)context.getResources().getDimension(R.dimen.continuous_reading_max_width);
                        holder.layoutBook.requestLayout();

                        return;
                    }
                }
            }

            // Resetting the width matters for recycled holders that last showed a comic at the
            // wider size.
            holder.layoutBook.getLayoutParams().width = (int)context.getResources().getDimension(R.dimen.continuous_reading_width);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    private void checkProgression(ContinuousReadingViewHolder holder, Book book){
        try{
            // Clearing the bar without animation first means a reused holder never shows another
            // book's progress while the lookup runs or after it fails.
            holder.progressBar.setProgressPercentage(0d, false);
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The file hash is stored as a decimal string. If it is missing or not numeric,
            // Long.valueOf throws and the bar stays at zero.
            String id = "BOOK_FILE_HASH_CODE_" + book.getId();
            String hashCode = stateRepository.getValueById(id);

            long fileHashCode = Long.valueOf(hashCode);

            // Casting the context to LifecycleOwner requires the adapter to have been built with
            // one.
            BookUtils bookUtils = new BookUtils((LifecycleOwner)this.context,
                    R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());

            // new Handler(callback) binds to the current thread's looper; binding happens on the
            // main thread, so the callback can touch views.
            bookUtils.getProgression(fileHashCode, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    try{
                        // what == 0 with a non-null obj is the only handled result; other messages
                        // return false and fall through to Handler's own handling.
                        if(msg.what == 0 && msg.obj != null){
                            // By the time the result arrives the holder may have been recycled for
                            // another book or removed (NO_POSITION), so the book id at its current
                            // position is compared and stale results are dropped.
                            int pos = holder.getAdapterPosition();
                            if(pos == RecyclerView.NO_POSITION || dataList == null || pos >= dataList.size()
                                    || !Objects.equals(dataList.get(pos).getId(), book.getId())) return true;
                            Double progression = (Double)msg.obj;
                            // The value is treated as a fraction and scaled to a percentage, so
                            // 0.42 shows as 42 percent with animation.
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
        if(this.dataList == null) return 0;
        return this.dataList.size();
    }

    /**
     * Clearing the Glide request stops a pending cover load from landing in an ImageView that is
     * about to be reused for another book.
     */
    @Override
    public void onViewRecycled(@NonNull ContinuousReadingViewHolder holder) {
        try{
            super.onViewRecycled(holder);

            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }
}
