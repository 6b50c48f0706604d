/*
 * Binds a list of authors into RecyclerView rows that show each author's name. Tapping a row's
 * name area fades the row and, on a new thread, opens one of two screens. An author without a
 * description opens BookRelatedActivity filtered to that author. Otherwise the author is first
 * saved as JSON to the state repository, and then AuthorDetailActivity opens. A null list counts
 * as empty, and setDataList swaps the list without notifying the view.
 */
package com.nortazo.orange.ui.search.author.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public class AuthorAdapter extends RecyclerView.Adapter<AuthorViewHolder> {

    private LayoutInflater mInflater;
    private List<Author> dataList;
    private Context context;

    private AlertDialog progressDialog;

    public AuthorAdapter(Context context, List<Author> data) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    @Override
    public AuthorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.author_item, parent, false);

        return new AuthorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AuthorViewHolder holder, int position) {
        final Author author;

        try {
            author = dataList.get(position);

            if(author.getName() != null) {
                holder.txtName.setText(author.getName());
            }
            else {
                // Cleared rather than skipped, because a recycled holder would otherwise keep the
                // previous author's name.
                holder.txtName.setText("");
            }

            // Built on every bind and capturing this row's author and holder, so a recycled holder
            // always acts on the author it currently shows.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutAuthorParent);

                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    Thread detailThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // isBlank treats a null, empty or whitespace-only description
                                // alike, so each of these leads to the related-books screen.
                                if (StringUtils.isBlank(author.getDescription())) {
                                    Bundle listBundle = new Bundle();
                                    listBundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                    // The single id is wrapped in a one-element list before JSON
                                    // conversion, so relatedId carries a list of ids rather than a
                                    // bare value.
                                    listBundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));
                                    listBundle.putString("relatedNote", author.getName());

                                    Intent intent = new Intent(context, BookRelatedActivity.class);
                                    intent.putExtras(listBundle);
                                    context.startActivity(intent);
                                }
                                else {
                                    // The detail screen gets only the id in its bundle. The whole
                                    // author object is stored under the key LAST_AUTHOR_NAVIGATE
                                    // before the activity is started.
                                    Bundle detailBundle = new Bundle();
                                    detailBundle.putString("authorId", author.getId());

                                    // для четения данных при обратной навигации
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                    Intent intent = new Intent(context, AuthorDetailActivity.class);
                                    intent.putExtras(detailBundle);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                // A failure in either branch, including the state save, is logged
                                // as a warning, and startActivity is then not reached in that
                                // branch.
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    detailThread.start();
                }
            };

            // Only the name area gets the click listener; the parent layout is used just for the
            // fade animation.
            holder.layoutAuthorName.setOnClickListener(listener);
            
        } catch (Exception e) {
            // Any failure during binding, such as a position past the end of the list, is only
            // logged, and the row keeps its previous content.
            Log.e("ORANGE", e.getLocalizedMessage());
        }

    }

    public void setDataList(List<Author> dataList) {
        // Replaces the list without notifying the RecyclerView, so the caller must call a notify
        // method before the rows change.
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so no bind is requested while the list is null.
        return dataList == null ? 0 : dataList.size();
    }
}
