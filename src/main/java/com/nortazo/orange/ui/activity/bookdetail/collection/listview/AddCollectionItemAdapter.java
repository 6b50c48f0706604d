/*
 * Lists the user's collections as checkable rows for one book, so the book can be added to or
 * removed from each. onCreateViewHolder inflates a light or dark row. onBindViewHolder fills in
 * the name, the book count and the checkbox from each UserCollection. A check change edits that
 * collection's book list in place, updates the count, and posts an add or delete event with the
 * book id, collection id and cover URL. Rows whose collection already holds
 * Const.MAX_COLLECTION_SIZE or more books are made unclickable.
 */
package com.nortazo.orange.ui.activity.bookdetail.collection.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserCollectionBook;
import com.nortazo.orange.model.event.OnAddBookToCollectionEvent;
import com.nortazo.orange.model.event.OnDeleteBookToCollectionEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

public class AddCollectionItemAdapter extends RecyclerView.Adapter<AddCollectionItemViewHolder> {

    private AlertDialog progressDialog;

    private boolean fromDialog = false;

    private LayoutInflater mInflater;
    private Context context;
    private List<UserCollection> dataList;
    private Book book;
    private boolean lightTheme;

    /**
     * Leaves lightTheme false, so rows use the dark add_collection_item layout.
     */
    public AddCollectionItemAdapter(Context context, List<UserCollection> dataList, Book book) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.book = book;
    }

    public AddCollectionItemAdapter(Context context, List<UserCollection> dataList, Book book, boolean lightTheme) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.book = book;
        this.lightTheme = lightTheme;
    }

    @NonNull
    @Override
    public AddCollectionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is chosen for each new view, so lightTheme must be set in the constructor
        // before the first row is created.
        int layout = lightTheme ? R.layout.add_collection_item_light : R.layout.add_collection_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new AddCollectionItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddCollectionItemViewHolder holder, int position) {
        try {
            // Any exception while binding is logged under the ORANGE tag, and the row keeps
            // whatever was bound before the failure.
            UserCollection userCollection = dataList.get(position);
            if (userCollection.getName() != null) {
                holder.txtName.setText(userCollection.getName());
            } else {
                holder.txtName.setText("");
            }
            if (!CollectionUtils.isEmpty(userCollection.getCollectionBooks())) {
                this.setNumOfBooks(holder.txtNumOfBooks, userCollection.getCollectionBooks().size());
            } else {
                setNumOfBooks(holder.txtNumOfBooks, 0);
            }

            // detach the listener of a recycled holder so it does not react to the new state
            holder.cbSelect.setOnCheckedChangeListener(null);
            // If the old listener were still attached, this call would fire it and add or remove
            // the book on the collection that row showed before, posting a stray event.
            holder.cbSelect.setChecked(userCollection.isSelected());
            // A collection at or above the limit cannot be toggled by tapping, which keeps the
            // book from being added past the limit; its current checked state is still shown.
            if (!CollectionUtils.isEmpty(userCollection.getCollectionBooks()) && userCollection.getCollectionBooks().size() >= Const.MAX_COLLECTION_SIZE) {
                // disable control
                holder.layoutName.setClickable(false);
                holder.txtName.setClickable(false);
                holder.cbSelect.setClickable(false);
            } else {
                holder.layoutName.setClickable(true);
                holder.txtName.setClickable(true);
                holder.cbSelect.setClickable(true);
            }

            holder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        userCollection.setSelected(b);
                        // The count is read from the list before the change and adjusted by one,
                        // so it matches the list afterwards; for example, 3 books show 4 after a
                        // check or 2 after an uncheck.
                        int numOfBooks = 0;
                        if (!CollectionUtils.isEmpty(userCollection.getCollectionBooks())) {
                            numOfBooks = userCollection.getCollectionBooks().size();
                        }

                        // Taken from the adapter's Book before the local UserCollectionBook below
                        // shadows the name book; later lines reach the field through
                        // AddCollectionItemAdapter.this.
                        String bookCoverUrl = BookCoverUtils.getCoverUrl(book);
                        // Only the id is set, so remove below finds the matching entry through
                        // UserCollectionBook equality.
                        UserCollectionBook book = new UserCollectionBook();
                        book.setId(AddCollectionItemAdapter.this.book.getId());
                        if (b) {
                            // If the collection's list is null this throws, and the catch below
                            // logs it before the count or the event is touched.
                            userCollection.getCollectionBooks().add(book);
                            numOfBooks++;
                            setNumOfBooks(holder.txtNumOfBooks, numOfBooks);
                            EventBusUtils.post(new OnAddBookToCollectionEvent(AddCollectionItemAdapter.this.book.getId(), userCollection.getId(), bookCoverUrl));
                        } else {
                            userCollection.getCollectionBooks().remove(book);
                            numOfBooks--;
                            setNumOfBooks(holder.txtNumOfBooks, numOfBooks);
                            EventBusUtils.post(new OnDeleteBookToCollectionEvent(AddCollectionItemAdapter.this.book.getId(), userCollection.getId(), bookCoverUrl));
                        }
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    private void setNumOfBooks(TextView txtNumOfBooks, int numOfBooks) {
        // The pattern is looked up by resource name through the static MainActivity instance
        // rather than this adapter's context, and the count is its format argument.
        txtNumOfBooks.setText(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_collection_num_of_books_pattern"), numOfBooks));
    }

    public void setDataList(List<UserCollection> dataList) {
        // No notify call is made here, so the caller must refresh the RecyclerView after replacing
        // the list.
        this.dataList = dataList;
    }


    public void setFromDialog(boolean fromDialog) {
        this.fromDialog = fromDialog;
    }


    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }
}
