/*
 * Shows the replies under one parent comment as RecyclerView rows, each with author name, avatar,
 * relative time, like count, paid-user badge and an options menu shown only to the reply's author.
 * onBindViewHolder fills each row and then calls checkAction and checkUserVip; the liked state is
 * read from StateRepository on a background thread and applied on the main thread. A like goes
 * through handleLikeClick, which changes the comment's statistic in place and posts events for
 * other components to act on. A delete goes from the options menu to a confirm dialog, whose
 * buttons send CONFIRM or CANCEL to a ConfirmDeletedItem handler; it deletes remotely on a worker
 * thread, then removes the item from dataList on the UI thread. The list passed in is stored as
 * given, so a delete here also removes the item from the caller's list.
 */
package com.nortazo.orange.ui.activity.commentdetail.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BookStatistic;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.event.OnAddChildCommentStarEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.orange.model.event.OnDeleteCommentEvent;
import com.nortazo.orange.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.community.listview.CommentAdapter;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ChildCommentAdapter extends RecyclerView.Adapter<ChildCommentViewHolder>{

    private LayoutInflater mInflater;
    private List<Comment> dataList;
    private Context context;
    /**
     * Replies whose author id matches this comment's author id get the txtPrimaryAuthor badge.
     */
    private Comment parentComment;
    private android.app.AlertDialog progressDialog;

    /**
     * Message codes that the delete dialog's buttons send to ConfirmDeletedItem; its handleMessage
     * acts only on CONFIRM, so CANCEL just dismisses the dialog.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * handleLikeClick and ConfirmDeletedItem cast context to Activity to reach runOnUiThread, so
     * likes and deletes need an Activity context here.
     */
    public ChildCommentAdapter(Context context, Comment parentComment, List<Comment> dataList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.parentComment = parentComment;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ChildCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row inflates with the parent's context; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_child, parent, false);
        return new ChildCommentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ChildCommentViewHolder holder, int position) {
        // A failure in any step below is logged and stops the bind there, so the fields not yet
        // reached keep what the recycled holder last showed.
        try {
            Comment item = this.dataList.get(position);
            if (item.getUser() != null) {
                holder.txtUserName.setText(item.getUser().getName());
                // An author whose email ConfigCacheService treats as admin gets the highlight text
                // color; everyone else gets the normal text color.
                int userNameColor = ConfigCacheService.isAdmin(item.getUser().getEmail())? context.getResources().getColor(R.color.colorTextHighlight, null) : context.getResources().getColor(R.color.colorText, null);
                holder.txtUserName.setTextColor(userNameColor);
                holder.txtUserName.setOnClickListener( v-> {
                    PublicUserDetailHelper.openUserDetail(context, item.getUser());
                });
            } else {
                // With no user, the name click listener is cleared further down with the avatar
                // reset.
                holder.txtUserName.setText("N/A");
            }
            if(item.getContent() != null) {
                holder.txtContent.setText(item.getContent());
            } else {
                holder.txtContent.setText("");
            }
            // Uses createdTime when set and falls back to getTime; if both are null the time text
            // is blanked. getRelativeTimeSpanString measures from now, giving text such as "5
            // minutes ago".
            Long createdTime = item.getCreatedTime() != null ? item.getCreatedTime() : item.getTime();
            if (createdTime != null) {
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(createdTime);
                holder.txtTime.setText(relativeTime);
            } else {
                holder.txtTime.setText("");
            }

            // With no user, the options button is hidden, the avatar is reset to the default
            // image and the click listeners are cleared.
            if (item.getUser() == null) {
                holder.layoutDelete.setVisibility(View.GONE);
                Glide.with(context).clear(holder.imgUserAvatar);
                holder.imgUserAvatar.setImageResource(R.drawable.default_image);
                holder.imgUserAvatar.setOnClickListener(null);
                holder.txtUserName.setOnClickListener(null);
            } else {
                // A non-blank photo URL loads through Glide as a circle, with the default image as
                // placeholder, error and fallback.
                if (!StringUtils.isBlank(item.getUser().getPhotoUrl())) {
                    try {
                        Glide.with(context).load(item.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image).into(holder.imgUserAvatar);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        // With no photo, the avatar is a round letter tile. The color is chosen
                        // from the user id, so one user keeps one color across rows. A null or
                        // empty name throws here; the error is logged and the image stays as it
                        // was.
                        String userNameFirstChar = String.valueOf(item.getUser().getName().charAt(0));
                        int color = ColorGenerator.MATERIAL.getColor(item.getUser().getId());
                        TextDrawable drawable = TextDrawable.builder().buildRound(userNameFirstChar, color);
                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
                // The options button shows only when a user is signed in and their id equals the
                // reply author's id.
                if (UserService.getInstance().getCurrentUser() != null && UserService.getInstance().getCurrentUser().getId().equals(item.getUser().getId())
                ) {
                    holder.layoutDelete.setVisibility(View.VISIBLE);
                } else {
                    holder.layoutDelete.setVisibility(View.GONE);
                }
                try {
                    // If the parent comment has no user, this throws and is swallowed, and the
                    // badge keeps its previous visibility.
                    if(item.getUser().getId().equals(parentComment.getUser().getId())){
                        holder.txtPrimaryAuthor.setVisibility(View.VISIBLE);
                    } else {
                        holder.txtPrimaryAuthor.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
                holder.imgUserAvatar.setOnClickListener( v-> {
                    PublicUserDetailHelper.openUserDetail(context, item.getUser());
                });
            }
            // The click reads the row position from the view tag set just below, uses it to look
            // up the item to delete, and anchors the popup to the user name. Edit posts an event
            // with the item bound here.
            View.OnClickListener txtDeleteClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    Integer clickPos = (Integer) view.getTag();
                    Object deleteItem = dataList.get(clickPos);
                    PopupMenu popupMenu = new PopupMenu(context, holder.txtUserName);
                    popupMenu.getMenuInflater().inflate(R.menu.comment_item_options_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            if (itemId == R.id.btnDelete) {
                                // The handler is built on the main thread inside this callback, so
                                // the dialog's message is handled on the main looper. It carries
                                // the item and the position the tag held at click time.
                                newAskOption(new ConfirmDeletedItem(deleteItem, clickPos)).show();
                            } else if (itemId == R.id.btnEdit) {
                                //Open editor
                                EventBusUtils.post(new OnOpenEditorCommentEvent(item));
                            }
                            return true;
                        }
                    });
                    popupMenu.setGravity(Gravity.TOP | Gravity.LEFT);
                    popupMenu.show();
                }
            };
            // The tag is set after the listener because the click reads it only when the button is
            // tapped.
            holder.layoutDelete.setOnClickListener(txtDeleteClicked);
            holder.layoutDelete.setTag(position);

            // Like state and count are bound after the text fields; the VIP badge comes last.
            checkAction(holder, item);
            checkUserVip(holder, item);

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }

    }

    /**
     * The dialog's message and button labels are looked up by resource name through
     * MainActivity.mainActivityInstance. Each button sends its code to the handler and then
     * dismisses the dialog.
     */
    private android.app.AlertDialog newAskOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        return new android.app.AlertDialog.Builder(context)
                .setMessage(title)
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(ChildCommentAdapter.CONFIRM);
                                // sendEmptyMessage() the event to recipient handler
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(ChildCommentAdapter.CANCEL);
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Shows the message as an INFO toast by posting an event instead of showing the toast
     * directly.
     */
    private void showResult(String message) {
        EventBusUtils.post( OnShowToastEvent.fromMsg(message, CuteToast.INFO));
    }


    /**
     * Sets the like button state and listeners, then the like count; any failure is only logged.
     */
    private void checkAction(ChildCommentViewHolder holder, Comment item) {
        try {
            checkAddLike(holder, item);
            showActionResult(holder, item);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkUserVip(ChildCommentViewHolder holder, Comment item) {
        try {
            // MapUtils.getBoolean returns false when the extras map is null or has no IS_PAID_USER
            // entry, so the badge is hidden by default.
            if (MapUtils.getBoolean(item.getExtras(), "IS_PAID_USER", false)) {
                holder.imageUserVip.setVisibility(View.VISIBLE);
            } else {
                holder.imageUserVip.setVisibility(View.GONE);
            }
            // The tooltip listener is attached even when the badge is hidden.
            holder.imageUserVip.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If context is null, the application context is used for the tooltip.
                            final Context wrapper
                                    = context == null? MyApplication.getAppContext() : context;
                            CommentAdapter.showTooltipVipUser(wrapper, holder.imageUserVip);
                        }
                    }
            );
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }


    private void showActionResult(ChildCommentViewHolder holder, Comment comment) {
        try {
            if (comment.getStatistic()!=null) {
                BookStatistic statistic = comment.getStatistic();
                // The count is formatted through NumberUtils only when it is above zero; a null
                // statistic or count shows "0".
                if(statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0) {
                    holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(statistic.getFavoriteCount()));
                } else {
                    holder.txtNumOfLiked.setText("0");
                }
            } else {
                holder.txtNumOfLiked.setText("0");
            }
        } catch(Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }


    private void checkAddLike(ChildCommentViewHolder holder, Comment comment) {
        // The old listener is removed at once, so a recycled row cannot report taps for the
        // comment it showed before until the lookup below reattaches one.
        holder.btnLike.setOnLikeListener(null);
        // A new thread per bind keeps the repository lookup off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The presence of this key marks the comment as liked; for example, comment id
                    // "c1" gives key "HAS_COMMENT_LIKED_c1".
                    String key = "HAS_COMMENT_LIKED_" + comment.getId();
                    StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    boolean isExists = repository.isExists(key);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // The result is applied only if the row still shows this comment, and
                    // setLiked runs before this listener is attached.
                    mainHandler.post( () -> {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION || dataList == null || pos >= dataList.size() || dataList.get(pos) != comment) {
                            return;
                        }
                        holder.btnLike.setLiked(isExists);
                        holder.btnLike.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                handleLikeClick(holder, comment);
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                handleLikeClick(holder, comment);
                            }
                        });

                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

        // A tap anywhere in the like area becomes a tap on the button, which toggles it and fires
        // the listener if one is attached.
        holder.layoutAddLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    holder.btnLike.performClick();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });


    }


    /**
     * The direction comes from the stored key, not from the button's state: key present means
     * unlike (-1), absent means like (+1). The key is not written here; the favourite events
     * posted below are left to the components that handle them.
     */
    private void handleLikeClick(ChildCommentViewHolder holder, Comment comment) {
        try {
            String key = "HAS_COMMENT_LIKED_" + comment.getId();
            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            boolean isExists = repository.isExists(key);
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing statistic or count counts as 0. For example, with a count of 4
                        // and no key, the new count is 5 and the event delta is +1.
                        long oldRealFavoriteCount = comment.getStatistic() != null && comment.getStatistic().getFavoriteCount() != null ? comment.getStatistic().getFavoriteCount() : 0L;
                        long newRealFavoriteCount = oldRealFavoriteCount + (isExists ? -1 : 1);
                        // Listeners get the parent id, the reply id, the count before the change
                        // and the delta.
                        EventBusUtils.post(new OnAddChildCommentStarEvent(comment.getParentId(), comment.getId(), oldRealFavoriteCount, isExists? -1 : 1));
                        // Posted to the main looper, so it runs after this runnable finishes. It
                        // creates a statistic if the comment has none, so the new count can be
                        // stored and shown.
                        new Handler(Looper.getMainLooper()).post( () -> {
                            try {
                                BookStatistic statistic = comment.getStatistic();
                                if (statistic == null) {
                                    statistic = new BookStatistic();
                                    comment.setStatistic(statistic);
                                }
                                statistic.setFavoriteCount(newRealFavoriteCount);
                                holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));
                                // Sets the button to liked exactly when the key was absent,
                                // matching the direction used for the count.
                                showLikeInfo(holder, !isExists);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }

                        });
                        // Posts delete-favourite when unliking and add-favourite when liking; the
                        // log event is posted only for a like.
                        EventBusUtils.post(isExists? new OnDeleteFavouriteCommentEvent(comment.getId()) : new OnAddFavouriteCommentEvent(comment.getId()));
                        if (!isExists) {
                            EventBusUtils.post(new OnAddFavouriteCommentLogEvent(comment));
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * The flag is the liked state to show; setLiked runs in a later main-looper turn and any error
     * is logged.
     */
    private void showLikeInfo(ChildCommentViewHolder holder, boolean isExists) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post( () -> {
            try {
                holder.btnLike.setLiked(isExists);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Only swaps the list reference; the caller must notify the adapter of the change.
     */
    public void setDataList(List<Comment> newComments) {
        this.dataList = newComments;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (dataList == null) return 0;
        return dataList.size();
    }

    /**
     * Holds the reply to delete and its adapter position, both taken when the menu was opened.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The service is picked for every message, CANCEL included.
            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            if (msg.what == ChildCommentAdapter.CONFIRM) {
                try {
                    Comment commentToDelete = (Comment) object;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Order: delete remotely, lower the parent's comment count by 1,
                                // then remove locally on the main thread.
                                newsSearchService.deleteChildComment(commentToDelete.getParentId(), commentToDelete.getId());
                                // The -1 lowers the parent's stored reply count by one after the
                                // remote delete returns.
                                newsSearchService.addCommentCount(commentToDelete.getParentId(), 0L,-1);

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Removes by object, then notifies using the saved
                                        // position. For example, with 5 items and the delete at
                                        // position 1, the list shrinks to 4 and rows 1 to 3 rebind
                                        // so their position tags refresh.
                                        dataList.remove(commentToDelete);
                                        notifyItemRemoved(position); //item position
                                        notifyItemRangeChanged(position, dataList.size() - position); //'list' is changed
                                        showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_delete_comment_success"));
                                        // The toast and delete event follow only after the remote
                                        // calls succeed.
                                        EventBusUtils.post(new OnDeleteCommentEvent(commentToDelete.getId()));
                                    }
                                });

                            } catch (Exception e) {
                                // If the remote delete or count update throws, the local list is
                                // left as it was and no toast is shown.
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }

            }

        }
    }

    @Override
    public void onViewRecycled(@NonNull ChildCommentViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the Glide request stops a load still in flight from landing in the reused
            // avatar view.
            Glide.with(context).clear(holder.imgUserAvatar);
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

}
