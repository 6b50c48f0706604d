/*
 * Binds a list of authors into fixed-width grid cells, each showing the author's name and a
 * circle-cropped cover loaded with Glide. onBindViewHolder fills in the text and image, sizes the
 * cell through resizeLayout from the screen width and orientation, and attaches one click listener
 * to both the image area and the name. A click runs on a new thread that picks the next screen
 * from the author's description. onViewRecycled cancels the image load when a cell leaves the
 * screen.
 */
package com.nortazo.orange.ui.activity.authorpage.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.UIUtils;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AuthorLargeAdapter extends RecyclerView.Adapter<AuthorLargeViewHolder> {

    private LayoutInflater mInflater;
    private List<Author> dataList;
    /**
     * Used for Glide loads and to start the next activity from the click thread.
     */
    private Context context;
    /**
     * Queried for the screen width, whether the device is a tablet, and the orientation each time
     * a cell is sized.
     */
    private Activity activity;
    private AlertDialog progressDialog;

    public AuthorLargeAdapter(Context context, Activity activity, List<Author> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.dataList = data;
    }

    @Override
    public AuthorLargeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without attaching it to parent because the RecyclerView adds the
        // returned view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.author_large_item, parent, false);
        return new AuthorLargeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AuthorLargeViewHolder holder, final int position) {
        // A failure while binding one row is logged, and that row may stay partly bound instead of
        // breaking the whole list.
        try {
            final Author author = dataList.get(position);
            // A null name is written as an empty string so that a recycled holder does not keep
            // showing the previous author's name.
            if (author.getName() != null) {
                holder.txtName.setText(author.getName());
            } else {
                holder.txtName.setText("");
            }
            // Only a non-blank URL starts a load, so with no cover nothing is loaded here. A
            // failed load shows default_image through error(), and a null model shows it through
            // fallback().
            if (author.getCover() != null && StringUtils.isNotBlank(author.getCover().getUrl())) {
                try {
                    Glide.with(context).load(author.getCover().getUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }

            // One listener instance is shared by the image area and the name. It captures this
            // row's author, so a click acts on the author bound at the time of binding.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutAuthor);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    // A new thread is started for each click, and any exception inside it is only
                    // logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Authors without a description open the related books list
                                if (StringUtils.isBlank(author.getDescription())){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                    // relatedId is a JSON array holding this single id, not the
                                    // bare id string.
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));
                                    bundle.putString("relatedNote", author.getName());
                                    Intent intent = new Intent(context, BookRelatedActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                    return;
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("authorId", author.getId());
                                // The whole author is stored as JSON under LAST_AUTHOR_NAVIGATE
                                // before AuthorDetailActivity starts, and that activity receives
                                // only the id in its extras.
                                StateRepository settingProvider = new StateRepository(
                                        MyApplication.getAppContext().getApplicationContext());
                                settingProvider.save(
                                        new RealmState("LAST_AUTHOR_NAVIGATE",
                                                JsonUtils.objectToJson(author)));
                                Intent intent = new Intent(context, AuthorDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };

            // Sizing runs on every bind, so a change in orientation or screen width takes effect
            // as rows are bound again.
            resizeLayout(holder, author);
            holder.layoutImage.setOnClickListener(onClickListener);
            holder.txtName.setOnClickListener(onClickListener);

        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Sets the cell width so that numColumn cells plus numColumn + 1 gaps of spaceBetween fill the
     * screen width, and makes the image area three quarters of that width.
     */
    private void resizeLayout(AuthorLargeViewHolder holder, Author author) {
        try {

            int screenWidth = UIUtils.getScreenWidth(activity);
            int spaceBetween = 10;
            int numColumn;     // number of column
            // Tablets get one more column than phones in each orientation: 4 or 6 against 3 or 5.
            if (UIUtils.isTablet(activity)) {
                if (UIUtils.isLandscape(activity)) {
                    numColumn = 6;
                } else {
                    numColumn = 4;
                }
            } else {
                if (UIUtils.isLandscape(activity)) {
                    numColumn = 5;
                } else {
                    numColumn = 3;
                }
            }

            // recalculate width
            int newWidth = (screenWidth - ((numColumn + 1) * spaceBetween)) / numColumn;

            // Example: a phone in portrait with screenWidth 1080 gets 3 columns, so (1080 - 4 *
            // 10) / 3 = 346 after integer division, and the image width is 346 * 75 / 100 = 259.
            holder.layoutAuthor.getLayoutParams().width = newWidth;
            holder.layoutImage.getLayoutParams().width = newWidth * 75 / 100;
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Only swaps the reference and sends no change notification. A null list makes getItemCount
     * report zero.
     */
    public void setDataList(List<Author> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(AuthorLargeViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Cancel any pending load and release the image of the recycled view
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }
}
