/*
 * Lists a book's affiliate purchase links, one row per link, showing the provider name with each
 * word capitalized. Tapping a row plays a short fade, shows a spinner dialog and starts a
 * background thread that opens the link URL through an ACTION_VIEW intent, then dismisses the
 * spinner. The list can be swapped with setDataList, and a null list counts as empty.
 */
package com.nortazo.orange.ui.activity.bookdetail.purchase.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.AffilicateLink;
import com.nortazo.orange.utils.AlphaAnimationUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class PurchaseItemAdapter extends RecyclerView.Adapter<PurchaseItemViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    private List<AffilicateLink> dataList;
    /**
     * Set to the spinner of the most recent tap; each tap overwrites it with a new dialog.
     */
    private AlertDialog progressDialog;

    // data is passed into the constructor
    public PurchaseItemAdapter(Context context, List<AffilicateLink> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    // inflates the row layout from xml when needed
    @Override
    public PurchaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item, parent, false);
        return new PurchaseItemViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(PurchaseItemViewHolder holder, final int position) {
        try{
            final AffilicateLink affilicateLink = dataList.get(position);
            if(affilicateLink.getProvider() != null){
                // WordUtils.capitalize uppercases the first letter of each space-separated word,
                // so "book shop" becomes "Book Shop".
                holder.txtName.setText(WordUtils.capitalize(affilicateLink.getProvider()));
            }else{
                // Clearing the text matters because holders are recycled, and a row without a
                // provider would otherwise keep the previous row's name.
                holder.txtName.setText("");
            }

            // The listener is attached again on every bind and captures this position's link, so a
            // recycled holder always opens the link it now shows.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    
                    final AlertDialog dialog = new SpotsDialog(context, R.style.Custom);
                    progressDialog = dialog;
                    dialog.show();
                    
                    // The dismiss sits in finally, so the spinner goes away even when parsing the
                    // URL or starting the activity throws.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String url = affilicateLink.getUrl();
                                Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
                                defaultBrowser.setData(Uri.parse(url));
                                context.startActivity(defaultBrowser);
                            }catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }finally {
                                dialog.dismiss();
                            }
                        }
                    });
                    thread.start();    
                }
            }); 

        }catch (Exception e) {
            // Any failure while binding, such as a position outside the list, is only logged and
            // leaves the row with whatever it showed before.
            Log.e("ORANGE", e.getLocalizedMessage());
        }

    }

    /**
     * Only swaps the reference and does not notify the RecyclerView, so the caller must call a
     * notify method to redraw the rows.
     */
    public void setDataList(List<AffilicateLink> data) {
        this.dataList = data;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than throwing.
        if (this.dataList == null) {
            return 0;
        }
        return this.dataList.size();
    }

}
