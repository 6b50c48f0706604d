/*
 * Shows QuotationsAlphabet entries as tappable names in a RecyclerView, one alphabet_item row
 * each. A tap animates the row and then does two things. On a new thread it opens
 * QuotationsSubjectActivity with the adapter's parentId and categoryType, the tapped name and a
 * note built from a localized title. On the click thread it posts an OnSaveFavouriteCategoryEvent
 * with the entry's id. The list is held by reference, so after setDataList the caller must call a
 * notify method before the rows change.
 */
package com.nortazo.orange.ui.quotations.activity.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.QuotationsAlphabet;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;

import java.util.List;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetViewHolder> {
    private List<QuotationsAlphabet> dataList;
    private LayoutInflater mInflater;
    private Context context;
    private AlertDialog progressDialog;
    /**
     * Passed unchanged, with categoryType, into every Intent this adapter starts.
     */
    private String parentId;
    private String categoryType;


    public AlphabetAdapter(Context context, List<QuotationsAlphabet> data, String parentId, String categoryType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
        this.parentId = parentId;
        this.categoryType = categoryType;
    }

    @NonNull
    @Override
    public AlphabetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false, so the RecyclerView adds the row itself, while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alphabet_item, parent, false);

        return new AlphabetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlphabetViewHolder holder, int pos) {
        try {
            final QuotationsAlphabet alphabet = dataList.get(pos);
            // A null name shows as an empty string, so a recycled row does not keep the text of
            // its earlier item.
            if (alphabet.getName() != null) {
                holder.txtName.setText(alphabet.getName());
            } else {
                holder.txtName.setText("");
            }

            // The listener is replaced on every bind, so it captures the entry now at this
            // position.
            holder.layoutName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutNameParent);
                    // The event post at the end of onClick does not wait for this thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("parentId", parentId);
                                bundle.putString("categoryType", categoryType);
                                bundle.putString("alphabet", alphabet.getName());
                                // The title comes through MainActivity.mainActivityInstance, not
                                // this adapter's context; for name "A" the note reads "<title>:
                                // A".
                                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                String title = langUtils.getStringResourceByName("title_nav_quotations_subject_alphabet");
                                String relatedNote = title + ": " + alphabet.getName();
                                bundle.putString("relatedNote", relatedNote);
                                Intent intent = new Intent(context, QuotationsSubjectActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception x) {
                                Log.w("ORANGE", "Unexpected error: " + x.getMessage(), x);
                            }
                        }

                    }).start();

                    EventBusUtils.post(new OnSaveFavouriteCategoryEvent(alphabet.getId()));
                }
            });
        } catch (Exception e) {
            // Any failure while binding, such as an index past the list end, is only logged and
            // leaves the row as it was.
            Log.e("ORANGE", e.getLocalizedMessage());
        }

    }


    public void setDataList(List<QuotationsAlphabet> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

}
