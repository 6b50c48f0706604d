/*
 * Binds a list of Book objects to selectable grid cells, each showing a cover, title, author,
 * three labels and a checkbox. onCreateViewHolder inflates the cell and
 * FavouriteSelectionViewHolder caches its views. onBindViewHolder fills those views, sizes the
 * cell through resize and sets a click listener that flips the book's selected flag. Selection
 * state lives on the Book objects in the list, so countSelected reads it from there, and every
 * change is posted as an OnSelectBookEvent through EventBusUtils.
 */
package com.nortazo.orange.ui.favourite.mycollection.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.event.OnSelectBookEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.LabelBookTypeUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class FavouriteSelectionAdapter extends RecyclerView.Adapter<FavouriteSelectionViewHolder> {

    /**
     * Supplied by the caller and read in place; selection flags are written back onto its Book
     * objects.
     */
    private List<Book> dataList;
    private LayoutInflater mInflater;
    private AlertDialog progressDialog;
    private Context context;
    /**
     * Picks the width formula in resize; the two-argument constructor leaves this SCREEN_1_3
     * default in place.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.SCREEN_1_3;  // default value

    public FavouriteSelectionAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public FavouriteSelectionAdapter(Context context, List<Book> dataList, ListItemSizeTypeEnum sizeType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.sizeType = sizeType;
    }

    @Override
    public FavouriteSelectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.book_item_favourite_selection, viewGroup, false);
        return new FavouriteSelectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FavouriteSelectionViewHolder holder, int i) {
        // An exception from here on is logged and ends the binding early, so any step after the
        // failing one (listener, labels) is skipped for this row.
        try {
            final Book book = dataList.get(i);

            // title
            if (book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }

            // author
            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            // cover
            try {
                // A failed cover load is caught here so the listener and labels are still bound;
                // default_image is shown while loading, on error and for a null URL.
                String url = BookCoverUtils.getCoverUrl(book);
                Glide.with(this.context)
                        .load(url)
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }

            // resize
            resize(holder);

            // Set from the model on every bind because a recycled holder still shows the previous
            // book's checkbox state.
            holder.checkboxSelect.setChecked(book.isSelected());

            // toggle selection
            View.OnClickListener layoutListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookParent);

                    // Only an unselected book is checked against the limit, so deselecting is
                    // never blocked. When the limit is already reached, countSelected() + 1
                    // exceeds Const.MAX_COLLECTION_SIZE, a warning toast is posted and the method
                    // returns before any state changes.
                    try {
                        // max selection checker...
                        if (!book.isSelected()) {
                            // will be add a new selection
                            if (FavouriteSelectionAdapter.this.countSelected() + 1 > Const.MAX_COLLECTION_SIZE) {
                                // over limited
                                String title = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_collection_add_full"), Const.MAX_COLLECTION_SIZE);
                                // The warning text is a string resource looked up by name through
                                // MainActivity.mainActivityInstance and formatted with the limit.
                                EventBusUtils.post(OnShowToastEvent.fromMsg(title, CuteToast.WARN));
                                return;
                            }
                        }

                        // The model is updated first, then the checkbox, then the event is posted,
                        // so receivers of OnSelectBookEvent see the flag already changed.
                        boolean isSelected = !book.isSelected();
                        book.setSelected(isSelected);

                        holder.checkboxSelect.setChecked(book.isSelected());

                        EventBusUtils.post(new OnSelectBookEvent(book, isSelected));
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            };

            // Replaced on every bind so the listener always refers to the book now at this
            // position, not one bound to the holder earlier.
            holder.layoutBook.setOnClickListener(layoutListener);

            // special label
            LabelHotUtils.customizeLabelBookItemSelection(book, holder.layoutLabelHot);

            // done status
            LabelStatusUtils.customizeLabelBookItemSelection(book, holder.layoutLabelStatus);

            // book type
            LabelBookTypeUtils.customizeLabelBookItemSelection(book, holder.layoutIconType);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }

    }

    /**
     * Sizes the cover box and the whole cell from the screen width, keeping a 14.5:20.5 cover
     * ratio and adding 70 pixels below it. For a phone with SCREEN_1_3 at 1080: (1080 - 30) / 3 =
     * 350 wide, (int)(350 * 20.5 / 14.5) = 494 high, cell 564 high. For a tablet with
     * SCREEN_2_7_10 at 2000: 320 - 10 = 310. Any other sizeType keeps the one-third width.
     */
    private void resize(FavouriteSelectionViewHolder holder) {
        // The cast throws unless the adapter was built with an Activity context; the outer catch
        // in onBindViewHolder then skips the rest of that binding.
        final int screenWidth = UIUtils.getScreenWidth((Activity) this.context);
        int imageWidth = (screenWidth - 30) / 3;
        if (this.context.getResources().getBoolean(R.bool.isTablet)) {
            if (this.sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                imageWidth = (screenWidth - 30) / 6;
            } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                imageWidth = (int) (screenWidth * 1.6 / 10) - 10;
            }
        } else {
            if (this.sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                // 1/3 of screen size
                imageWidth = (screenWidth - 30) / 3;
            } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                imageWidth = (int) (screenWidth * 3.2 / 10) - 10;
            }
        }

        int imageHeight = (int) (imageWidth * (20.5 / 14.5));
        holder.layoutImage.getLayoutParams().width = imageWidth;
        holder.layoutImage.getLayoutParams().height = imageHeight;
        holder.layoutImage.requestLayout();

        holder.layoutBookParent.getLayoutParams().width = imageWidth;
        holder.layoutBookParent.getLayoutParams().height = imageHeight + 70;
        holder.layoutBookParent.requestLayout();
    }

    /**
     * Replaces the list without notifying the RecyclerView; callers need a notify call for the
     * rows to refresh.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        if (this.dataList == null) return 0;
        return this.dataList.size();
    }

    /**
     * Counts selected books across the whole list, not only the visible rows, walking every item
     * on each add attempt.
     */
    private int countSelected() {
        int ret = 0;
        for (Book book : this.dataList) {
            ret += book.isSelected() ? 1 : 0;
        }
        return ret;
    }

    /**
     * Does the same count as countSelected but reports whether it has reached
     * Const.MAX_COLLECTION_SIZE.
     */
    private boolean isFull() {
        int ret = 0;
        for (Book book : this.dataList) {
            ret += book.isSelected() ? 1 : 0;
        }
        return ret >= Const.MAX_COLLECTION_SIZE;
    }

}
