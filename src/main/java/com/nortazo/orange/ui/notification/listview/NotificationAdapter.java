/*
 * Binds a list of notifications to RecyclerView rows, each showing a title, a body, a circular
 * image, a relative time and a read or unread background. Binding also sizes the image and splits
 * the row's columns by screen width, tablet and orientation. Tapping a row with non-empty meta
 * copies the meta into a Bundle, hands it to the messaging handler with the main activity, and
 * posts an open event. A row counts as read when it was created at or before the main activity's
 * last opened notification time, or when the state repository holds a flag for its id. setDataList
 * only swaps the list reference and does not notify the RecyclerView.
 */
package com.nortazo.orange.ui.notification.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Notification;
import com.nortazo.orange.model.event.OnOpenNotificationEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.MyFirebaseMessagingHandler;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.UIUtils;

import java.util.List;
import java.util.Map;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
    private AlertDialog progressDialog;
    private LayoutInflater mInflater;
    /**
     * Must be an Activity, because resize casts it to one to read the screen width.
     */
    private Context context;
    /**
     * Stored as given, without a copy, and may be null, in which case getItemCount reports zero
     * rows.
     */
    private List<Notification> dataList;

    public NotificationAdapter(Context context, List<Notification> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final @NonNull NotificationViewHolder holder, int position) {
        // Any exception is logged and the row is left partly bound rather than crashing the list.
        try {
            final Notification notification = dataList.get(position);

            // Null fields are cleared to empty text so a recycled holder does not keep the
            // previous row's text.
            if (notification.getTitle() != null) {
                holder.txtTitle.setText(notification.getTitle());
            } else {
                holder.txtTitle.setText("");
            }

            if (notification.getBody() != null) {
                holder.txtContent.setText(notification.getBody());
            } else {
                holder.txtContent.setText("");
            }

            try {
                String imageUrl;
                if (notification.getImage() != null) {
                    imageUrl = notification.getImage();
                } else {
                    // With no image of its own, the row shows the app icon URL from the cached
                    // settings.
                    imageUrl = ConfigCacheService.getSettingAppIconUrl();
                }

                // The error and fallback drawables cover a failed load and a null URL, such as
                // when the cached icon URL is also missing.
                Glide.with(context)
                        .load(imageUrl)
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions())
                        .error(R.drawable.ic_launcher_xxxhdpi)
                        .fallback(R.drawable.ic_launcher_xxxhdpi)
                        .into(holder.imgCover);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }

            if (notification.getCreatedTime() != null) {
                // The created time is read as epoch milliseconds and shown relative to now, for
                // example "5 minutes ago".
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(notification.getCreatedTime());
                holder.txtTime.setText(relativeTime);
            } else {
                holder.txtTime.setText("");
            }

            // The listener is set again on every bind so that a recycled holder acts on the
            // notification now shown, not an earlier one.
            holder.layoutNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutNotification);

                    try {
                        // Without meta, a tap only recolors the row as read and routes nothing.
                        if (notification.getMeta() != null && !notification.getMeta().isEmpty()) {
                            Bundle bundle = new Bundle();

                            Map<String, String> notificationData = notification.getMeta();
                            for (Map.Entry<String, String> entry : notificationData.entrySet()) {
                                bundle.putString(entry.getKey(), entry.getValue());
                            }

                            // Relies on the static main activity instance being set when the row
                            // is tapped.
                            MyFirebaseMessagingHandler.getInstance().onMessageReceived(MainActivity.mainActivityInstance, bundle);
                            EventBusUtils.post(new OnOpenNotificationEvent(notification));
                            // This changes only the view; the next bind recomputes the color in
                            // checkColor.
                            holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
                            return;
                        } else {
                            holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                }
            });

            // checkColor runs last, so its background overrides any color left on a recycled
            // holder.
            resize(holder);
            resizeLayout(holder);
            checkColor(holder, notification);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    private void checkColor(NotificationViewHolder holder, Notification notification) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            long lastOpenedNotificationTime = MainActivity.mainActivityInstance.getLastOpenedNotificationTime();

            // A null created time skips this time check, and the row is judged only by the stored
            // flag.
            if (notification.getCreatedTime() != null && notification.getCreatedTime() <= lastOpenedNotificationTime) {
                holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
                return;
            }

            // The flag is stored per notification under this prefix plus the id.
            if (stateRepository.isExists("LAST_NOTIFICATION_READ_FLAG_" + notification.getId())) {
                holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
            } else {
                holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackground, null));
            }
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    private void resize(NotificationViewHolder holder) {
        // A non-Activity context throws here, and the outer catch in onBindViewHolder logs it.
        int screenWidth = UIUtils.getScreenWidth((Activity) this.context);
        screenWidth = screenWidth - 10;
        // Phones in portrait fit five images per width, for example a width of 1090 minus 10 is
        // 1080, giving 216; tablets use 12 in landscape (90) and 8 in portrait (135), and phones
        // in landscape use 10 (108).
        int width = screenWidth / 5;
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                width = screenWidth / 12;
            } else {
                width = screenWidth / 8;
            }
        } else {
            if (UIUtils.isLandscape(context)) {
                width = screenWidth / 10;
            }
        }

        // Keeps a 14.5 to 20.5 width-to-height ratio, for example a width of 216 gives a height of
        // 305 after truncation.
        int height = (int) (width * 20.5 / 14.5);
        holder.imgCover.getLayoutParams().width = width;
        holder.imgCover.getLayoutParams().height = height;
        holder.imgCover.requestLayout();
    }

    private void resizeLayout(NotificationViewHolder holder) {
        // The image and info columns share the row by weights read from integer resources, with
        // separate values for landscape.
        if (UIUtils.isLandscape(this.context)) {
            holder.layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_image_weight_landscape)));
            holder.layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_info_weight_landscape)));
        } else {
            holder.layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_image_weight)));
            holder.layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_info_weight)));
        }
    }

    public void setDataList(List<Notification> data) {
        this.dataList = data;
    }

    @Override
    public int getItemCount() {
        if (dataList == null) {
            return 0;
        } else {
            return dataList.size();
        }
    }

    @Override
    public void onViewRecycled(@NonNull NotificationViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing cancels any pending Glide load so a finished request cannot draw an old
            // image into the reused row.
            Glide.with(this.context).clear(holder.imgCover);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }
}
