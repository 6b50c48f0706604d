/*
 * Binds a list of books to selectable cover cards, each showing title, author, cover image and
 * labels, with a checkbox mirroring the book's own selected flag. Tapping a card toggles that
 * flag, refuses a new selection once the count of selected books would pass
 * Const.MAX_PORTFOLIO_BOOK_SIZE, and posts an OnSelectBookEvent so other screens learn of each
 * change. Selection state lives on the Book objects in the shared list, so countSelected and the
 * checkboxes always read the same data. Card size is recomputed at every bind from the screen
 * width, the device class and the chosen size type.
 */
package com.nortazo.orange.ui.userdetail.listview;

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
import com.nortazo.orange.ui.favourite.mycollection.listview.FavouriteSelectionViewHolder;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.LabelBookTypeUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class PortfolioBookSelectionAdapter extends RecyclerView.Adapter<FavouriteSelectionViewHolder> {

    private Context context;
    private LayoutInflater mInflater;
    private List<Book> dataList;
    private AlertDialog progressDialog;
    /**
     * Layout variant used by resize; the two-argument constructor keeps this default.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.SCREEN_1_3;


    /**
     * The context must be an Activity, because resize casts it to read the screen width.
     */
    public PortfolioBookSelectionAdapter(Context context, List<Book> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    public PortfolioBookSelectionAdapter(Context context, List<Book> data, ListItemSizeTypeEnum sizeType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
        this.sizeType = sizeType;
    }

    // 创建新views (由layout manager调用)
    @Override
    public FavouriteSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建新 view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_item_favourite_selection, parent, false);
        return new FavouriteSelectionViewHolder(view);
    }

    // 替换view的内容 (由 layout manager调用)
    @Override
    public void onBindViewHolder(final FavouriteSelectionViewHolder holder, int position) {

        // Any failure while binding is logged, leaving the row only partly filled instead of
        // crashing the list.
        try {
            // 从dataList设置数据
            final Book book = dataList.get(position);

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

            // Cover loading has its own catch so a Glide failure still lets sizing, checkbox and
            // labels be bound.
            try {

                Glide.with(context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);

            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

            resize(holder);

            // Rows are recycled, so the checkbox is reset from the book each time rather than kept
            // from an earlier item.
            holder.checkboxSelect.setChecked(book.isSelected());

            View.OnClickListener onItemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlphaAnimationUtils.start(holder.layoutBookParent);

                    try {

                        // Refuse to select more books than the portfolio allows
                        if (!book.isSelected() && countSelected() + 1 > Const.MAX_PORTFOLIO_BOOK_SIZE) {
                            EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_portfolio_book_exceed_size"), CuteToast.WARN));
                            return;
                        }

                        // The flag is flipped on the shared Book, so countSelected sees it on the
                        // next tap.
                        book.setSelected(!book.isSelected());

                        holder.checkboxSelect.setChecked(book.isSelected());

                        boolean selected = book.isSelected();
                        // Listeners receive the book together with its new state, true when just
                        // selected and false when just cleared.
                        EventBusUtils.post(new OnSelectBookEvent(book, selected));

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }

                }
            };

            holder.layoutBook.setOnClickListener(onItemClickListener);

            LabelHotUtils.customizeLabelBookItemSelection(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookItemSelection(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItemSelection(book, holder.layoutIconType);


        } catch (Exception e) {
            Log.e("ORANGE", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Widths are in pixels after a fixed 15 px side padding on each edge. Example on a 1080 px
     * phone with SCREEN_1_3: content 1050, cover 350 wide, 350 × 20.5 / 14.5 = 494.8 truncated to
     * 494 high, card 564 high. Size types other than the two handled keep the one-third width.
     */
    private void resize(final FavouriteSelectionViewHolder holder) {

        int screenWidthPx = UIUtils.getScreenWidth((Activity) context);
        int paddingWidth = 15 * 2;
        int contentWidthPx = screenWidthPx - paddingWidth;

        int coverWidthPx = contentWidthPx / 3;

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                coverWidthPx = contentWidthPx / 6;
            } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                // On a 1600 px tablet this gives 1600 × 1.6 / 10 − 10 = 246 px, based on the full
                // screen width rather than the padded width.
                coverWidthPx = (int) ((double) screenWidthPx * 1.6 / 10) - 10;
            }
        } else {
            if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                coverWidthPx = contentWidthPx / 3;
            } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                coverWidthPx = (int) ((double) screenWidthPx * 3.2 / 10) - 10;
            }
        }

        int coverWidth = coverWidthPx;

        // Keep the cover's 14.5:20.5 aspect ratio
        int coverHeight = (int) ((double) coverWidth * 20.5 / 14.5);

        holder.layoutImage.getLayoutParams().width = coverWidth;
        holder.layoutImage.getLayoutParams().height = coverHeight;
        holder.layoutImage.requestLayout();

        holder.layoutBookParent.getLayoutParams().width = coverWidth;
        // The extra 70 px below the cover leaves room for the text under it.
        holder.layoutBookParent.getLayoutParams().height = coverHeight + 70;
        holder.layoutBookParent.requestLayout();
    }

    // 设置数据的便捷方法
    public void setDataList(List<Book> newBooks) {
        this.dataList = newBooks;
    }

    // 数据项数量 (由layout manager调用)
    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        if (dataList == null)
            return 0;
        return dataList.size();
    }


    /**
     * @return number of selected books in the list
     */
    private int countSelected() {
        int count = 0;
        // Scans the whole list on every tap, so the count always matches the current flags.
        for (Book book : dataList) {
            count += book.isSelected() ? 1 : 0;
        }
        return count;
    }

}
