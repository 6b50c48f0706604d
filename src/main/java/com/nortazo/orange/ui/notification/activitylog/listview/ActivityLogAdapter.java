/*
 * Shows activity log entries as notification rows. Each row has a formatted title, an optional
 * body, a round avatar, a relative time and a background that marks it read or unread.
 * convertToNotification turns each entry's type and extras map into a Notification, which
 * onBindViewHolder renders, with getCommentTypeName supplying the localized comment kind. Tapping
 * a row's text opens the related comment or collection, and tapping its image opens the sender's
 * profile. Each of these paths shows a progress dialog and runs its work on a new thread, then
 * posts an OnUpdateActivityLogToReadEvent, sets the entry's read flag and recolors the row on the
 * main thread.
 */
package com.nortazo.orange.ui.notification.activitylog.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.UserCollectionViewerActivity;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Notification;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.event.OnUpdateActivityLogToReadEvent;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class ActivityLogAdapter extends RecyclerView.Adapter<ActivityLogViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Backing list read by adapter position. It may be null, and getItemCount then reports zero.
     * Entries are changed in place when they are marked read.
     */
    private List<ActivityLog> dataList;
    /**
     * Holds the most recently shown progress dialog. Every open handler replaces it with a new
     * SpotsDialog, and that handler's worker thread dismisses whatever dialog the field holds in
     * its finally block.
     */
    private AlertDialog progressDialog;

    public ActivityLogAdapter(Context context, List<ActivityLog> dataList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public ActivityLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the parent's context and attachToRoot false, since RecyclerView attaches
        // the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activit_log_item, parent, false);
        return new ActivityLogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ActivityLogViewHolder holder, int position) {
        // Any exception during binding is only logged, so a row that fails partway keeps whatever
        // its views held before.
        try {
            ActivityLog activityLog = dataList.get(position);
            Map<String, Object> extras = activityLog.getExtras();

            // All displayed text and the image come from the derived Notification. If conversion
            // fails, its title, body and image stay unset, and the null branches below blank the
            // title and hide the body.
            Notification notification = convertToNotification(activityLog);

            if (notification.getTitle() != null) {
                // Title and body are rendered as HTML, so tags in the localized templates or in
                // the short content show as formatting.
                holder.txtTitle.setText(Html.fromHtml(notification.getTitle(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtTitle.setText("");
            }

            if (notification.getBody() != null) {
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.txtContent.setText(Html.fromHtml(notification.getBody(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setVisibility(View.GONE);
            }

            try {
                // A missing avatar falls back to the app icon URL from the config cache. If that
                // load fails Glide shows the launcher drawable through error, and if the URL is
                // null it shows the same drawable through fallback.
                String img = notification.getImage() == null ? ConfigCacheService.getSettingAppIconUrl() : notification.getImage();
                Glide.with(context)
                        .load(img)
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions())
                        .error(R.drawable.ic_launcher_xxxhdpi)
                        .fallback(R.drawable.ic_launcher_xxxhdpi)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

            // Relative phrasing is computed from the createdTime set by convertToNotification,
            // which holds the negated updated time.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(notification.getCreatedTime());
            holder.txtTime.setText(timeAgo);

            // Open the detail of the related comment or collection
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutNotification);
                    // Only BOOKMARK, LIKE and REPLY open a comment, and only LIKE_COLLECTION opens
                    // a collection. A type not listed here just plays the fade animation.
                    switch (activityLog.getType()) {
                        case BOOKMARK:
                        case LIKE:
                        case REPLY:
                            openCommentDetail(holder, activityLog);
                            break;
                        case LIKE_COLLECTION:
                            openCollectionDetail(holder, activityLog);
                            break;
                    }
                }
            };
            holder.layoutInfo.setOnClickListener(clickListener);

            // Open User Detail
            View.OnClickListener openUser = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutNotification);

                    // The dialog is shown on the UI thread before the worker starts. The worker's
                    // finally block dismisses it whether or not the profile opened.
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    progressDialog.show();

                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Sender fields are read from the extras map captured when the row
                                // was bound. A missing key leaves that User field null.
                                String userId = MapUtils.getString(extras, "FROM_USER_ID");
                                String userName = MapUtils.getString(extras, "FROM_USER_NAME");
                                String userAvatar = MapUtils.getString(extras, "FROM_USER_AVATAR");

                                User user = new User();
                                user.setId(userId);
                                user.setName(userName);
                                user.setPhotoUrl(userAvatar);
                                PublicUserDetailHelper.openUserDetail(context, user, true);

                                // Marking the entry read is reported through the event bus with
                                // its id, owner and updated time. It is then mirrored locally by
                                // setting the flag on the list element.
                                EventBusUtils.post(new OnUpdateActivityLogToReadEvent(
                                        activityLog.getId(),
                                        activityLog.getUserId(),
                                        activityLog.getUpdatedTime()));

                                activityLog.setRead(true);
                                // Change item background
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    // View changes must run on the main thread, so the recolor is
                                    // posted to the main looper instead of running on this worker.
                                    checkColor(holder, activityLog.isRead());
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    mThread.start();
                }
            };
            // The image area opens the sender's profile, while the text area above opens the
            // related content.
            holder.layoutImage.setOnClickListener(openUser);

            // Change item background
            this.checkColor(holder, activityLog.isRead());


        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }

    }

    /**
     * Fetches the comment on a worker thread and opens CommentDetailActivity for it. Only after
     * the comment is found does it mark the entry read and recolor the row.
     */
    private void openCommentDetail(ActivityLogViewHolder holder, ActivityLog activityLog) {
        try {
            progressDialog = new SpotsDialog(context, R.style.Custom);
            progressDialog.show();

            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String commentId = activityLog.getCommentId();
                        final String parentCommentId = activityLog.getParentCommentId();

                        /** Go detail comment (reply may have parentCommentId) */
                        String commentIdResult = commentId;
                        // A reply opens its parent thread. With commentId c2 and parentCommentId
                        // c1, c1 is fetched and passed on as commentId; with no parent, c2 is
                        // used.
                        if (parentCommentId != null) {
                            commentIdResult = parentCommentId;
                        }

                        // An empty or null result opens nothing and leaves the entry unread, but
                        // the finally block still dismisses the dialog.
                        List<Comment> commentList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getComment(Arrays.asList(commentIdResult));
                        if (!CollectionUtils.isEmpty(commentList)) {
                            Comment comment = commentList.get(0);
                            Bundle bundle = new Bundle();
                            bundle.putString("commentId", commentIdResult);
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // The fetched comment is saved as JSON under LAST_COMMENT_NAVIGATE
                            // before the activity starts. Only the id travels in the intent
                            // bundle.
                            stateRepository.save(new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(comment)));
                            Intent intent = new Intent(context, CommentDetailActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);

                            EventBusUtils.post(new OnUpdateActivityLogToReadEvent(
                                    activityLog.getId(),
                                    activityLog.getUserId(),
                                    activityLog.getUpdatedTime()));
                            activityLog.setRead(true);

                            // Change item background
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // By the time this runs the holder may have been recycled for
                                // another row. The recolor is applied only while the holder sits
                                // at a valid position whose element is this same entry, compared
                                // by reference.
                                int pos = holder.getAdapterPosition();
                                if (pos != RecyclerView.NO_POSITION && dataList != null
                                        && pos < dataList.size() && dataList.get(pos) == activityLog) {
                                    checkColor(holder, activityLog.isRead());
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });
            mThread.start();

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Looks up the collection named in the extras on a worker thread and opens
     * UserCollectionViewerActivity with it. It marks the entry read only when the lookup returns
     * something.
     */
    private void openCollectionDetail(ActivityLogViewHolder holder, ActivityLog activityLog) {
        try {
            progressDialog = new SpotsDialog(context, R.style.Custom);
            progressDialog.show();

            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Map<String, Object> extras = activityLog.getExtras();
                        // A missing COLLECTION_ID becomes an empty string instead of null, so the
                        // lookup always receives a one-element list.
                        final String collectionId = MapUtils.getString(extras, "COLLECTION_ID", "");

                        List<UserCollection> collections = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getCollections(Arrays.asList(collectionId));
                        if (!CollectionUtils.isEmpty(collections)) {
                            UserCollection userCollection = collections.get(0);
                            Bundle bundle = new Bundle();
                            // The whole collection is handed to the viewer as JSON under the key
                            // collection, not just its id.
                            bundle.putString("collection", JsonUtils.objectToJson(userCollection));

                            Intent intent = new Intent(context, UserCollectionViewerActivity.class);
                            intent.putExtras(bundle);

                            context.startActivity(intent);

                            EventBusUtils.post(new OnUpdateActivityLogToReadEvent(
                                    activityLog.getId(),
                                    activityLog.getUserId(),
                                    activityLog.getUpdatedTime()));
                            activityLog.setRead(true);

                            // Change item background
                            new Handler(Looper.getMainLooper()).post(() -> {
                                checkColor(holder, activityLog.isRead());
                            });
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });
            mThread.start();

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds display fields from the entry's type. Each case fills a localized template with the
     * sender name and either the comment kind or the collection name, and uses the sender avatar
     * as the image. Templates are looked up by resource name through LangUtils built on
     * MainActivity.mainActivityInstance. A type with no case leaves title, body and image null.
     */
    public static Notification convertToNotification(ActivityLog activityLog) {
        Notification notification = new Notification();

        try {
            String title = null;
            String body = null;
            String image = null;
            final Map<String, Object> extras = activityLog.getExtras();
            // The stored time is the updated time negated, so an updatedTime of 1000 becomes
            // -1000.
            long updateTimeDesc = -1 * activityLog.getUpdatedTime();

            switch (activityLog.getType()) {
                case BOOKMARK:
                    String bookmarkCommentTypeTitle = getCommentTypeName(MapUtils.getString(extras, "COMMENT_TYPE"));
                    String bookmarkTitleTemplate = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_bookmark");
                    // MapUtils returns null for a missing key, and String.format prints a null
                    // argument as the text null.
                    title = String.format(bookmarkTitleTemplate,
                            MapUtils.getString(extras, "FROM_USER_NAME"),
                            bookmarkCommentTypeTitle
                    );
                    body = MapUtils.getString(extras, "SHORT_CONTENT");
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");
                    break;
                case REPLY:
                    String commentTypeTitle = getCommentTypeName(MapUtils.getString(extras, "COMMENT_TYPE"));
                    String titleTemplate = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_reply");
                    title = String.format(titleTemplate,
                            MapUtils.getString(extras, "FROM_USER_NAME"),
                            commentTypeTitle
                    );

                    body = MapUtils.getString(extras, "SHORT_CONTENT");
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");

                    break;
                case LIKE:
                    String commentTypeTitleLike = getCommentTypeName(MapUtils.getString(extras, "COMMENT_TYPE"));
                    String titleTemplateLike = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_like");
                    title = String.format(titleTemplateLike,
                            MapUtils.getString(extras, "FROM_USER_NAME"),
                            commentTypeTitleLike
                    );

                    body = MapUtils.getString(extras, "SHORT_CONTENT");
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");
                    break;

                case LIKE_COLLECTION:
                    String titleTemplateLikeCollection = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_like_collection");
                    title = String.format(titleTemplateLikeCollection,
                            MapUtils.getString(extras, "FROM_USER_NAME"),
                            MapUtils.getString(extras, "COLLECTION_NAME")
                    );
                    String descTemplateLikeCollection = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_like_collection_desc");
                    // For a liked collection the body is the localized description itself, with no
                    // arguments filled in.
                    body = descTemplateLikeCollection;
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");
                    break;

            }

            // Fields are set only after the switch finishes, so an exception above leaves every
            // field of the returned Notification unset.
            notification.setTitle(title);
            notification.setBody(body);
            notification.setImage(image);
            notification.setCreatedTime(updateTimeDesc);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }

        return notification;
    }

    /**
     * Maps a COMMENT_TYPE name to a localized label for review, quote or normal. A null name makes
     * valueOf throw NullPointerException, and an unknown one throws IllegalArgumentException. Both
     * are logged and the empty string is returned, so the title then gets an empty comment kind.
     */
    private static String getCommentTypeName(String commentType) {
        String result = "";

        try {
            CommentType commentTypeEnum = CommentType.valueOf(commentType);

            switch (commentTypeEnum) {
                case review: {
                    result = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_comment_type_review");
                    break;
                }
                case quote: {
                    result = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_comment_type_quote");
                    break;
                }
                case normal: {
                    result = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_comment_type_comment");
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Read rows get colorNotificationBackgroundRead and unread rows get
     * colorNotificationBackground. Because binding always calls this, a recycled holder never
     * keeps the previous row's color.
     */
    private void checkColor(ActivityLogViewHolder holder, boolean isRead) {
        try {
            if (isRead) {
                holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
            } else {
                holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackground, null));
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Only swaps the reference. Nothing here notifies the RecyclerView, so visible rows change
     * only after the caller issues a notify call.
     */
    public void setDataList(List<ActivityLog> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows.
        if (dataList == null) {
            return 0;
        } else {
            return dataList.size();
        }
    }

    @Override
    public void onViewRecycled(ActivityLogViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the Glide request cancels a pending avatar load, so it cannot land in the
            // view after the view is rebound to another row.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }
}
