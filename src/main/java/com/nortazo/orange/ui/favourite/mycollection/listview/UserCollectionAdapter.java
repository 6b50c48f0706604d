/*
 * Binds a list of UserCollection objects to cards showing up to four cover images, a title, an
 * access icon, a book count and a favourite count. onCreateViewHolder inflates the card and
 * onBindViewHolder fills it, sizing images through two resize overloads. onViewRecycled cancels
 * the Glide loads on the four cover views before a holder is reused. Tapping a card serializes its
 * collection to JSON on a new thread and starts UserCollectionDetailActivity with it in edit mode.
 */
package com.nortazo.orange.ui.favourite.mycollection.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.UserCollectionDetailActivity;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class UserCollectionAdapter extends RecyclerView.Adapter<UserCollectionViewHolder> {

    /**
     * Kept by reference: setDataList replaces this same list and getDataList exposes it.
     */
    private List<UserCollection> dataList;
    private LayoutInflater mInflater;
    private Context context;
    private AlertDialog progressDialog;

    public UserCollectionAdapter(Context context, List<UserCollection> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public UserCollectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.user_collection_item, viewGroup, false);
        return new UserCollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final UserCollectionViewHolder holder, int i) {
        // An exception in any step below is logged and stops the rest of the binding for this row.
        try {
            final UserCollection userCollection = dataList.get(i);

            // title
            if (userCollection.getName() != null) {
                holder.txtTitle.setText(userCollection.getName());
            } else {
                holder.txtTitle.setText("");
            }

            // cover
            holder.imgCover.setVisibility(View.GONE);
            holder.imgCover2.setVisibility(View.GONE);
            holder.imgCover3.setVisibility(View.GONE);
            holder.imgCover4.setVisibility(View.GONE);
            // All four covers are hidden first because a recycled holder may still show an earlier
            // collection's images. Only covers that exist are then made visible: with three
            // covers, imgCover to imgCover3 show and imgCover4 stays hidden, and with none all
            // four stay hidden.
            if (!CollectionUtils.isEmpty(userCollection.getCovers())) {
                try {
                    holder.imgCover.setVisibility(View.VISIBLE);
                    // The first cover is read through an iterator, so getCovers only has to be a
                    // collection; the later covers use the indexed copy made below.
                    String coverUrl = userCollection.getCovers().iterator().next();
                    Glide
                            .with(this.context)
                            .load(coverUrl)
                            .apply(GlideConst.defaultRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                    // Runs after the load request, so if Glide throws, this cover keeps its
                    // previous size.
                    resize(holder.imgCover);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    // do nothing
                }

                if (userCollection.getCovers().size() > 1) {
                    // Copied into an ArrayList once so covers two to four can be read by index,
                    // whatever collection type getCovers returns.
                    List<String> covers = new ArrayList<>(userCollection.getCovers());
                    holder.imgCover2.setVisibility(View.VISIBLE);

                    // Failures for covers two to four are swallowed without logging, and the view
                    // has already been made visible.
                    try {
                        String coverUrl = covers.get(1);
                        Glide
                                .with(this.context)
                                .load(coverUrl)
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgCover2);
                        resize(holder.imgCover2);
                    } catch (Exception ex) {
                        // do nothing
                    }

                    if (userCollection.getCovers().size() > 2) {
                        holder.imgCover3.setVisibility(View.VISIBLE);

                        try {
                            String coverUrl = covers.get(2);

                            // This cover builds its own options instead of defaultRequestOptions:
                            // no animation, no memory cache, a 0.6 size multiplier, and the decode
                            // format and maximum size from GlideConst.
                            Glide
                                    .with(this.context)
                                    .load(coverUrl)
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .sizeMultiplier(0.6f)
                                    .format(GlideConst.getDecodeFormat())
                                    .override(GlideConst.getMaxWidth(), GlideConst.getMaxHeight())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(holder.imgCover3);
                            resize(holder.imgCover3);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    } else {
                        holder.imgCover3.setVisibility(View.GONE);
                    }

                    if (userCollection.getCovers().size() > 3) {
                        holder.imgCover4.setVisibility(View.VISIBLE);

                        try {
                            String coverUrl = covers.get(3);
                            Glide
                                    .with(this.context)
                                    .load(coverUrl)
                                    .apply(GlideConst.defaultRequestOptions())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(holder.imgCover4);
                            resize(holder.imgCover4);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    } else {
                        holder.imgCover4.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgCover2.setVisibility(View.GONE);
                }
            }

            // public access
            if (userCollection.getPublicAccess() != null) {
                // Only public_mode shows the globe icon; any other non-null value shows the lock.
                // A null value clears the icon.
                if (PublicAccessEnum.public_mode == userCollection.getPublicAccess()) {
                    holder.imgPublicAccess.setImageResource(R.drawable.baseline_public_24);
                } else {
                    holder.imgPublicAccess.setImageResource(R.drawable.baseline_lock_24);
                }
            } else {
                holder.imgPublicAccess.setImageDrawable(null);
            }

            // items
            String patternNumOfBooks = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_collection_num_of_books_pattern");
            if (userCollection.getCollectionBooks() != null) {
                holder.txtNumOfItems.setText(String.format(patternNumOfBooks, userCollection.getCollectionBooks().size()));
            } else {
                holder.txtNumOfItems.setText(String.format(patternNumOfBooks, 0));
            }

            // favourite
            if (userCollection.getStatistic() != null && userCollection.getStatistic().getFavoriteCount() != null) {
                // A missing statistic or favourite count shows the literal 0 instead of going
                // through NumberUtils.formatViewCount.
                holder.txtFavourite.setText(NumberUtils.formatViewCount(userCollection.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }

            // view collection detail
            View.OnClickListener layoutListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fades the card as feedback for the tap before the detail screen starts.
                    AlphaAnimationUtils.start(holder.layoutBookParent);

                    progressDialog = new SpotsDialog(UserCollectionAdapter.this.context, R.style.Custom);

                    // Serialization and startActivity run on a new thread for each tap, so every
                    // tap spawns its own thread and its own startActivity call.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                // The detail screen receives the whole collection as a JSON string
                                // under the key collection, and editMode as the string true rather
                                // than as a boolean extra.
                                bundle.putString("collection", JsonUtils.objectToJson(userCollection));
                                bundle.putString("editMode", Boolean.TRUE.toString());
                                Intent intent = new Intent(context, UserCollectionDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);

                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };
            // Replaced on every bind so the listener always refers to the collection now at this
            // position.
            holder.layoutBook.setOnClickListener(layoutListener);

            // random background
            holder.layoutTitle.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));

            // resize
            resize(holder.cardViewImage);

        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }

    }

    /**
     * Makes a cover square, a quarter of the screen width minus 20, or an eighth on tablets. At
     * 1080 on a phone: 1060 * 2.5 / 10 = 265, so 265 x 265. At 2000 on a tablet: 1980 * 1.25 / 10
     * = 247.
     */
    private void resize(ImageView imgCover) {
        // The cast needs the adapter to have been built with an Activity; otherwise the outer
        // catch ends the binding for that row.
        int screenWidth = UIUtils.getScreenWidth((Activity) this.context) - 20;
        int imageWidth = (int) ((screenWidth * 2.5) / 10);
        if (this.context.getResources().getBoolean(R.bool.isTablet)) {
            imageWidth = (int) (screenWidth * 1.25 / 10);
        }

        int imageHeight = imageWidth;
        imgCover.getLayoutParams().width = imageWidth;
        imgCover.getLayoutParams().height = imageHeight;
        imgCover.requestLayout();
    }

    /**
     * Uses the same width formula but sets only the height, to twice that width: 530 at 1080 on a
     * phone, the height of two 265 covers. The card keeps its laid-out width.
     */
    private void resize(CardView layoutImage) {
        int screenWidth = UIUtils.getScreenWidth((Activity) this.context) - 20;
        int imageWidth = (int) ((screenWidth * 2.5) / 10);
        if (this.context.getResources().getBoolean(R.bool.isTablet)) {
            imageWidth = (int) (screenWidth * 1.25 / 10);
        }

        int imageHeight = imageWidth * 2;
        layoutImage.getLayoutParams().height = imageHeight;
        layoutImage.requestLayout();
    }

    /**
     * Does not notify the RecyclerView; callers need a notify call for the rows to refresh.
     */
    public void setDataList(List<UserCollection> dataList) {
        this.dataList = dataList;
    }

    /**
     * Returns the held list itself, so changes made through it affect what the adapter binds.
     */
    public List<UserCollection> getDataList() {
        return this.dataList;
    }

    @Override
    public int getItemCount() {
        if (this.dataList == null) return 0;
        return this.dataList.size();
    }

    /**
     * Clears the Glide requests on all four covers so that a late load for an earlier collection
     * cannot land in the reused views.
     */
    @Override
    public void onViewRecycled(UserCollectionViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(this.context).clear(holder.imgCover);
            Glide.with(this.context).clear(holder.imgCover2);
            Glide.with(this.context).clear(holder.imgCover3);
            Glide.with(this.context).clear(holder.imgCover4);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

}
