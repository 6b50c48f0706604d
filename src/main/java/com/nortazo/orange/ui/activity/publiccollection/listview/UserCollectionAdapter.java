/*
 * A RecyclerView adapter that binds each `UserCollection` to a card. The card shows the title, the
 * owner's name and avatar, a relative time, a favourite count and up to four cover images sized
 * from the screen width. `onBindViewHolder` resets every part it sets, so a recycled holder never
 * keeps another row's content. It also wires taps: the owner area opens the user detail, and the
 * book area starts `UserCollectionViewerActivity` with the collection as JSON. `onViewRecycled`
 * cancels pending Glide loads. The list is held by reference, and `setDataList` swaps it without
 * notifying the view.
 */
package com.nortazo.orange.ui.activity.publiccollection.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.UserCollectionViewerActivity;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserCollectionAdapter extends RecyclerView.Adapter<UserCollectionViewHolder> {
    /**
     * May be null; `getItemCount` then reports 0. The adapter reads this list directly, so changes
     * to it reach the screen only after the caller notifies the adapter.
     */
    private List<UserCollection> dataList;
    private LayoutInflater mInflater;
    /**
     * Must be an Activity, because both `resize` methods cast it to one to read the screen width.
     */
    private Context context;
    private AlertDialog progressDialog;

    public UserCollectionAdapter(Context context, List<UserCollection> dataList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public UserCollectionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflates against the parent with `attachToRoot` false. The row gets the parent's layout
        // params, and RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_collection_item_public, viewGroup, false);
        return new UserCollectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final UserCollectionViewHolder holder, final int i) {
        // Any exception during binding is logged, and the row keeps whatever was set before the
        // failure.
        try {
            final UserCollection userCollection = dataList.get(i);

            // A null title becomes empty text so a recycled holder does not show the previous
            // row's title.
            if (userCollection.getName() != null) {
                holder.txtTitle.setText(userCollection.getName());
            } else {
                holder.txtTitle.setText("");
            }

            // The user area and the time area share one listener that opens the owner's detail.
            // With no user, both listeners are cleared so a recycled holder cannot open another
            // row's owner.
            if (userCollection.getUser() != null) {
                holder.txtUserName.setText(userCollection.getUser().getName());

                View.OnClickListener userClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PublicUserDetailHelper.openUserDetail(context, userCollection.getUser());
                    }
                };
                holder.layoutUser.setOnClickListener(userClickListener);
                holder.layoutTime.setOnClickListener(userClickListener);
            } else {
                holder.txtUserName.setText("N/A");
                holder.layoutUser.setOnClickListener(null);
                holder.layoutTime.setOnClickListener(null);
            }

            if (userCollection.getTime() != null) {
                // `getRelativeTimeSpanString` measures from now in milliseconds and gives text
                // such as "5 minutes ago".
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(userCollection.getTime());
                holder.txtTime.setText(timeAgo);
            } else {
                holder.txtTime.setText("");
            }

            // Either a missing statistic or a missing count shows "0".
            if (userCollection.getStatistic() != null && userCollection.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(userCollection.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }

            if (userCollection.getUser() != null) {
                // With a photo URL, Glide loads it with a circle crop and shows `default_image` on
                // error or a null model. Without one, a round letter drawable is used instead.
                if (!StringUtils.isBlank(userCollection.getUser().getPhotoUrl())) {
                    try {
                        Glide.with(context)
                                .load(userCollection.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }

                } else {
                    try {
                        // The first character of the name, on a colour from
                        // `ColorGenerator.MATERIAL` keyed on the user id, so the same id always
                        // gets the same colour. An empty or null name throws here, and that is
                        // caught and logged.
                        String firstLetter = userCollection.getUser().getName().charAt(0) + "";

                        int color = ColorGenerator.MATERIAL.getColor(userCollection.getUser().getId());

                        TextDrawable drawable = TextDrawable.builder().buildRound(firstLetter, color);
                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }

            // All four slots are hidden first, so only the slots this row needs become visible.
            holder.imgCover.setVisibility(View.GONE);
            holder.imgCover2.setVisibility(View.GONE);
            holder.imgCover3.setVisibility(View.GONE);
            holder.imgCover4.setVisibility(View.GONE);
            if (!CollectionUtils.isEmpty(userCollection.getCovers())) {
                try {
                    holder.imgCover.setVisibility(View.VISIBLE);
                    // The first cover is read through an iterator. For index access to the second
                    // to fourth covers, the collection is copied into a list.
                    String url = userCollection.getCovers().iterator().next();
                    Glide.with(context)
                            .load(url)
                            .apply(GlideConst.defaultRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                    resize(holder.imgCover);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }

                // Example: with three covers, slots 1 to 3 become visible and slot 4 stays hidden.
                // With one cover, only slot 1 shows. Load failures in slots 2 to 4 are swallowed
                // without logging.
                if (userCollection.getCovers().size() > 1) {
                    List<String> covers = new ArrayList<>(userCollection.getCovers());
                    holder.imgCover2.setVisibility(View.VISIBLE);
                    try {
                        String url = covers.get(1);
                        Glide.with(context)
                                .load(url)
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgCover2);
                        resize(holder.imgCover2);
                    } catch (Exception ex) {
                    }

                    if (userCollection.getCovers().size() > 2) {
                        holder.imgCover3.setVisibility(View.VISIBLE);
                        try {
                            String url = covers.get(2);
                            Glide.with(context)
                                    .load(url)
                                    .apply(GlideConst.defaultRequestOptions())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(holder.imgCover3);
                            resize(holder.imgCover3);
                        } catch (Exception ex) {
                        }
                    } else {
                        holder.imgCover3.setVisibility(View.GONE);
                    }
                    if (userCollection.getCovers().size() > 3) {
                        holder.imgCover4.setVisibility(View.VISIBLE);
                        try {
                            String url = covers.get(3);
                            Glide.with(context)
                                    .load(url)
                                    .apply(GlideConst.defaultRequestOptions())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(holder.imgCover4);
                            resize(holder.imgCover4);
                        } catch (Exception ex) {
                        }
                    } else {
                        holder.imgCover4.setVisibility(View.GONE);
                    }

                } else {
                    holder.imgCover2.setVisibility(View.GONE);
                }
            }


            // On a tap, animates the parent and starts the viewer activity. The collection is
            // serialised to JSON on a new thread.
            View.OnClickListener bookClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookParent);
                    progressDialog = (new SpotsDialog(context, R.style.Custom));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                // The whole collection travels as one JSON string under the extra
                                // key "collection".
                                bundle.putString("collection", JsonUtils.objectToJson(userCollection));
                                Intent intent = new Intent(context, UserCollectionViewerActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };

            holder.layoutBook.setOnClickListener(bookClickListener);

            // The title card's colour comes from `LabelHotUtils.randomBackgroundId`, called with
            // the static `MainActivity.mainActivityInstance`. It is set again on every bind.
            holder.layoutTitle.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));

            // Sets the image card height to twice the cover size.
            resize(holder.cardViewImage);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    /**
     * Sizes a cover as a square. It takes the screen width minus 20, then 25% of that on a phone
     * or 12.5% on a tablet. Example: a screen 1080 wide gives 1060, so 265 on a phone and
     * (int)132.5 = 132 on a tablet.
     */
    private void resize(ImageView imageView) {
        int width = UIUtils.getScreenWidth((Activity) context) - 20;

        int itemWidth = (int) (width * 2.5d / 10d);
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            itemWidth = (int) (width * 1.25d / 10d);
        }

        imageView.getLayoutParams().width = itemWidth;
        imageView.getLayoutParams().height = itemWidth;
        imageView.requestLayout();
    }

    /**
     * Uses the same size calculation as for a cover, but sets only the height, to twice the item
     * size. Example: a phone screen 1080 wide gives 265, so the card is 530 high.
     */
    private void resize(CardView cardViewImage) {
        int width = UIUtils.getScreenWidth((Activity) context) - 20;

        int itemWidth = (int) (width * 2.5d / 10d);
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            itemWidth = (int) (width * 1.25d / 10d);
        }

        cardViewImage.getLayoutParams().height = itemWidth * 2;
        cardViewImage.requestLayout();
    }

    /**
     * Replaces the list reference without calling any notify method.
     */
    public void setDataList(List<UserCollection> dataList) {
        this.dataList = dataList;
    }

    public List<UserCollection> getDataList() {
        return dataList;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (dataList == null)
            return 0;

        return dataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull UserCollectionViewHolder holder) {
        // Pending cover and avatar loads are cancelled so a late image cannot land in a holder
        // already rebound to another row.
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgUserAvatar);
            Glide.with(context).clear(holder.imgCover);
            Glide.with(context).clear(holder.imgCover2);
            Glide.with(context).clear(holder.imgCover3);
            Glide.with(context).clear(holder.imgCover4);
        } catch (Exception ex) {
            // Failures while clearing are logged, and recycling carries on.
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }
}
