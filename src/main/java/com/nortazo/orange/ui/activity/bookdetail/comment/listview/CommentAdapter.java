/*
 * Binds a list of book comments to RecyclerView rows and wires each row's actions: opening the
 * author, review or quote, liking, bookmarking, deleting and blocking. onBindViewHolder sets the
 * shared fields, picks one of three layouts by comment type, then calls checkAdminComment,
 * checkAction, checkUserVip and checkOpenQuote. Like and bookmark state is read on background
 * threads and applied on the main thread only if the holder's tag still points at the same
 * Comment. Deletion and blocking go through an AlertDialog whose buttons send CONFIRM or CANCEL to
 * a per-click Handler subclass. That Handler does the network work on a new thread and then
 * updates the list or posts events on the UI thread.
 */
package com.nortazo.orange.ui.activity.bookdetail.comment.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookStatistic;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnAddBlockedUserEvent;
import com.nortazo.orange.model.event.OnAddBookmarkCommentLogEvent;
import com.nortazo.orange.model.event.OnAddCommentStarEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnDeleteCommentEvent;
import com.nortazo.orange.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnOpenQuoteEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCommentCountEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.CommentBookmarkService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.service.UserCacheService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.orange.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.orange.ui.activity.review.ReviewActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the comment list by reference, so removals made here change the caller's list too. The row
 * context is cast to Activity for starting screens and running on the UI thread, so it must be an
 * Activity whenever those paths run.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    private AlertDialog progressDialog;
    private Context context;
    private Book book;
    private List<Comment> dataList;
    private LayoutInflater mInflater;

    /**
     * Message codes that newAskOption and newAskBlockOption send to their confirmation Handler.
     * Only CONFIRM triggers work; CANCEL is delivered but ignored.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * The list is stored as given, not copied. The book argument is kept in a field but is not
     * read anywhere in this adapter's methods.
     */
    public CommentAdapter(Context context, List<Comment> list, Book book) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = list;
        this.book = book;
    }

    /**
     * Each row is inflated from R.layout.comment_item with the parent's own inflater and
     * attachToRoot false, as RecyclerView requires.
     */
    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    /**
     * Every bind rewrites each visibility, text and listener, because holders are reused and would
     * otherwise keep values from an earlier comment. The whole body sits in one try, so an
     * exception part-way through leaves the row partly bound and only logs the message.
     */
    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        try {
            Comment comment = dataList.get(position);

            // A comment without a user shows "N/A" as the name. The user's name listener is not
            // reset in that case, so the name keeps any listener set on an earlier bind.
            if (comment.getUser() != null) {
                holder.txtUserName.setText(comment.getUser().getName());

                int commentUserColor = 0;

                // Admin status is decided by email through ConfigCacheService, and admins get the
                // highlight text colour. The colour is always set explicitly so a reused row does
                // not keep an admin colour.
                if (ConfigCacheService.isAdmin(comment.getUser().getEmail())) {
                    commentUserColor = context.getResources()
                            .getColor(R.color.colorTextHighlight, null);
                } else {
                    commentUserColor = context.getResources().getColor(R.color.colorText, null);
                }

                holder.txtUserName.setTextColor(commentUserColor);

                holder.txtUserName.setOnClickListener(v -> {
                    PublicUserDetailHelper.openUserDetail(context, comment.getUser());
                });
            } else {
                holder.txtUserName.setText("N/A");
            }

            // There are three layouts. A review shows only the review text, and tapping it opens
            // ReviewActivity. A quote shows the text plus a quoted passage with its book and
            // author. Any other type, including a null type, shows plain text.
            if (CommentType.review.equals(comment.getType())) {
                holder.txtContent.setVisibility(View.GONE);
                holder.layoutQuote.setVisibility(View.GONE);
                holder.txtContentReview.setVisibility(View.VISIBLE);
                holder.txtReviewNote.setVisibility(View.VISIBLE);
                holder.txtQuoteNote.setVisibility(View.GONE);
                holder.layoutOpenQuote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    holder.txtContentReview.setText(comment.getContent());
                } else {
                    holder.txtContentReview.setText("");
                }

                holder.txtContentReview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);

                            // The inner catch turns a failed launch into an error toast. The outer
                            // catch only logs a failure of the tap animation itself.
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("reviewId", comment.getId());
                                Intent intent = new Intent((Activity) context, ReviewActivity.class);
                                intent.putExtras(bundle);
                                ((Activity) context).startActivity(intent);
                            } catch (Exception e) {
                                EventBusUtils.post(OnShowToastEvent
                                        .fromMsgId("title_error", CuteToast.ERROR));
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
            } else if (CommentType.quote.equals(comment.getType())) {
                // For a quote the open-quote button starts hidden. It appears only after the
                // quoted passage is tapped, and then fades away on its own.
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.layoutQuote.setVisibility(View.VISIBLE);
                holder.txtContentReview.setVisibility(View.GONE);
                holder.txtReviewNote.setVisibility(View.GONE);
                holder.txtQuoteNote.setVisibility(View.VISIBLE);
                holder.layoutOpenQuote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    holder.txtContent.setText(comment.getContent());

                    // Sets 10dp margins on the left, top and right and 0 at the bottom of the text
                    // above the quote box. The params object is changed in place, so the new
                    // margins apply the next time the view lays out.
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) holder.txtContent.getLayoutParams();

                    params
                            .setMargins(
                                    UIUtils.dpiToPixel(context, 10),
                                    UIUtils.dpiToPixel(context, 10),
                                    UIUtils.dpiToPixel(context, 10),
                                    0
                            );
                } else {
                    holder.txtContent.setText("");
                }

                if (comment.getQuote() != null) {
                    holder.txtQuoteContent.setText(comment.getQuote());
                } else {
                    holder.txtQuoteContent.setText("");
                }

                // The book details come from a nested map stored under the "BOOK" key in the
                // extras. A missing "BOOK_NAME" or "BOOK_AUTHOR" entry shows as empty text rather
                // than null.
                if (comment.getExtras() != null
                        && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                    Map<String, Object> book =
                            (Map<String, Object>) MapUtils
                                    .getObject(comment.getExtras(), "BOOK");

                    holder.txtQuoteBookName.setText(MapUtils.getString(book, "BOOK_NAME", ""));
                    holder.txtQuoteAuthorName.setText(
                            MapUtils.getString(book, "BOOK_AUTHOR", ""));
                } else {
                    holder.txtQuoteBookName.setText("");
                    holder.txtQuoteAuthorName.setText("");
                }

                View.OnLongClickListener longClickQuoteListener = new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        openMenuQuote(holder, comment);

                        // Returning true consumes the long click, so the tap listener does not
                        // also fire when the finger lifts.
                        return true;
                    }
                };

                // The same long-press listener is set on the quote box and on each of its three
                // text views, so a long press anywhere on the quote opens the same menu.
                holder.layoutQuote.setOnLongClickListener(longClickQuoteListener);
                holder.txtQuoteContent.setOnLongClickListener(longClickQuoteListener);
                holder.txtQuoteBookName.setOnLongClickListener(longClickQuoteListener);
                holder.txtQuoteAuthorName.setOnLongClickListener(longClickQuoteListener);

                View.OnClickListener onClickOpenQuoteListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);

                            // Each tap makes the button fully visible again and starts a new
                            // timer. Any earlier timer keeps running and may hide the button
                            // first.
                            holder.layoutOpenQuote.setVisibility(View.VISIBLE);
                            holder.layoutOpenQuote.setAlpha(1f);

                            // Fade the open-quote button out during the last two seconds, then hide it.
                            new CountDownTimer(7000, 100) {

                                @Override
                                public void onTick(long seconds) {
                                    // onTick receives the milliseconds left out of 7000, at 100 ms
                                    // steps. Only ticks under 2000 ms fade the button, which gives
                                    // about 20 ticks at 0.02 each. Alpha therefore drops from 1 to
                                    // roughly 0.6 before onFinish sets the view to GONE.
                                    if (seconds < 2000) {
                                        try {
                                            holder.layoutOpenQuote
                                                    .setAlpha(holder.layoutOpenQuote.getAlpha() - 0.02f);
                                        } catch (Exception e) {
                                            Log.w("ORANGE", "Unexpected error: "
                                                    + e.getMessage(), e);
                                        }
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        holder.layoutOpenQuote.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: "
                                                + e.getMessage(), e);
                                    }
                                }
                            }.start();
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                };

                // Tapping the book or author name also shows the button. The quote text's tap goes
                // to layoutQuoteContent here, while txtContent is left to checkAddComment.
                holder.layoutQuoteContent.setOnClickListener(onClickOpenQuoteListener);
                holder.txtQuoteBookName.setOnClickListener(onClickOpenQuoteListener);
                holder.txtQuoteAuthorName.setOnClickListener(onClickOpenQuoteListener);
            } else {
                // The default layout covers plain comments and any type that is neither review nor
                // quote.
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.layoutQuote.setVisibility(View.GONE);
                holder.txtContentReview.setVisibility(View.GONE);
                holder.txtReviewNote.setVisibility(View.GONE);
                holder.txtQuoteNote.setVisibility(View.GONE);
                holder.layoutOpenQuote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    holder.txtContent.setText(comment.getContent());
                } else {
                    holder.txtContent.setText("");
                }
            }

            // For the row's own timestamp, createdTime is used first and time only as a fallback.
            // checkAdminComment uses the opposite order.
            Long timeComment =
                    comment.getCreatedTime() != null
                            ? comment.getCreatedTime()
                            : comment.getTime();

            if (timeComment != null) {
                // Shows a relative span from now, such as "3 hours ago", in the device locale.
                CharSequence time = DateUtils.getRelativeTimeSpanString(timeComment);

                holder.txtTime.setText(time);
            } else {
                holder.txtTime.setText("");
            }

            // With no user there is no avatar to load and no menu to offer, so the options button
            // is hidden. The avatar image and its listener are not cleared in that case.
            if (comment.getUser() == null) {
                holder.layoutDelete.setVisibility(View.GONE);
            } else {
                // A blank URL means null, empty or only whitespace. Those users get a round letter
                // avatar instead of a Glide load.
                boolean isNoPhoto = StringUtils.isBlank(comment.getUser().getPhotoUrl());

                if (!isNoPhoto) {
                    try {
                        Glide.with(context)
                                .load(comment.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        // Uses the first character of the name, so "Anna" gives "A". The colour
                        // comes from ColorGenerator keyed by the user id, so the same user gets
                        // the same colour on every bind. An empty or null name throws here, and
                        // the error is only logged.
                        String initialName =
                                String.valueOf(comment.getUser().getName().charAt(0));
                        int color =
                                ColorGenerator.MATERIAL.getColor(comment.getUser().getId());

                        TextDrawable myDrawable = TextDrawable.builder().buildRound(initialName, color);

                        holder.imgUserAvatar.setImageDrawable(myDrawable);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }

                // The options button shows only when someone is signed in and the screen is not
                // BookSnapActivity. A null context also counts as not BookSnapActivity.
                if (UserService.getInstance().getCurrentUser() != null) {
                    if (context == null || !(context instanceof BookSnapActivity)) {
                        holder.layoutDelete.setVisibility(View.VISIBLE);
                    } else {
                        holder.layoutDelete.setVisibility(View.GONE);
                    }
                } else {
                    holder.layoutDelete.setVisibility(View.GONE);
                }

                holder.imgUserAvatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PublicUserDetailHelper.openUserDetail(context, comment.getUser());
                    }
                });
            }

            // The listener is built on every bind but reads the row position from the view tag
            // when tapped. That lets later tag updates move it to the right item.
            View.OnClickListener deleteListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    // The tag holds the adapter position set at bind time. It stays current
                    // because the delete path rebinds every row after the removed one.
                    int deletePosition = (int) v.getTag();
                    Object deleteObj = dataList.get(deletePosition);

                    // Everyone gets the public menu. The owner's menu is used only when the
                    // signed-in user's id equals the comment author's id.
                    int menuId = R.menu.comment_item_options_menu_public;

                    if (UserService.getInstance().isSignedIn()
                            && UserService.getInstance().getCurrentUser().getId()
                            .equals(comment.getUser().getId())) {
                        menuId = R.menu.comment_item_options_menu;
                    }

                    // The popup is anchored to the author name so it opens beside the name,
                    // aligned to the start edge.
                    PopupMenu popup = new PopupMenu(context, holder.txtUserName);
                    popup.getMenuInflater().inflate(menuId, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();

                            // Handles three menu items. Edit posts an event for the editor. Block
                            // and Delete each open a confirmation dialog whose Handler keeps the
                            // comment and its position.
                            if (itemId == R.id.btnEdit) {
                                EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
                            } else if (itemId == R.id.btnBlock) {
                                newAskBlockOption(
                                        new ConfirmBlockedItem(deleteObj, deletePosition), comment
                                ).show();
                            } else if (itemId == R.id.btnDelete) {
                                newAskOption(new ConfirmDeletedItem(deleteObj, deletePosition))
                                        .show();
                            }

                            return true;
                        }
                    });

                    popup.setGravity(Gravity.START);
                    popup.show();
                }
            };

            holder.layoutDelete.setOnClickListener(deleteListener);
            // The tag is set after the listener because the listener reads it only when tapped,
            // not when it is created.
            holder.layoutDelete.setTag(position);

            // These four steps run after the common binding. Each one catches its own errors, so a
            // failure in one does not stop the others.
            checkAdminComment(holder, comment);
            checkAction(holder, comment);
            checkUserVip(holder, comment);
            checkOpenQuote(holder, comment);
        } catch (Exception e) {
            // Logs only the localized message, with no stack trace. A null message is passed
            // straight to Log.e.
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Handing on the quote is left to whoever listens for OnOpenQuoteEvent. The context is cast to
     * Activity for that event.
     */
    private void openQuote(Comment comment) {
        EventBusUtils.post(new OnOpenQuoteEvent(comment, (Activity) context));
    }

    /**
     * Only the first admin reply in the list is shown. An empty or null list hides the admin
     * block, so a reused row does not keep an earlier reply.
     */
    private void checkAdminComment(CommentViewHolder holder, Comment userComment) {
        try {
            if (CollectionUtils.isEmpty(userComment.getAdminComments())) {
                holder.layoutAdmin.setVisibility(View.GONE);
            } else {
                holder.layoutAdmin.setVisibility(View.VISIBLE);

                Comment comment = userComment.getAdminComments().get(0);

                if (comment.getContent() != null) {
                    holder.txtAdminContent.setText(comment.getContent());
                } else {
                    holder.txtAdminContent.setText("");
                }

                try {
                    // The admin avatar is always the share icon URL from ConfigCacheService, not a
                    // per-user photo. The placeholder, error and fallback images cover a null or
                    // failed URL.
                    Glide.with(context)
                            .load(ConfigCacheService.getSettingShareIconUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgAdminAvatar);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }

                // Admin replies prefer time over createdTime, the reverse of the main row, and
                // fall back to empty text when both are null.
                Long timeComment = comment.getTime() != null ? comment.getTime() : comment.getCreatedTime();

                if (timeComment != null) {
                    CharSequence time = DateUtils.getRelativeTimeSpanString(timeComment);

                    holder.txtAdminTime.setText(time);
                } else {
                    holder.txtAdminTime.setText("");
                }
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * The three strings are looked up by name through MainActivity.mainActivityInstance rather
     * than this adapter's context. That static instance must exist whenever the menu is used.
     */
    private AlertDialog newAskOption(final Handler confirmHandler) {
        String msgContent = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete");
        String title_ask_for_delete_yes = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_yes");
        String title_ask_for_delete_no = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_no");

        // Each button sends its code to the Handler before dismissing. The Handler posts to its
        // own looper, so the work runs after this click callback returns.
        return new AlertDialog.Builder(context)
                .setMessage(msgContent)
                .setPositiveButton(title_ask_for_delete_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmHandler.sendEmptyMessage(CONFIRM);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(title_ask_for_delete_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmHandler.sendEmptyMessage(CANCEL);

                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * The confirmation text is a format string with the blocked user's name filled in. A comment
     * with a null user throws here, before the dialog is built.
     */
    private AlertDialog newAskBlockOption(final Handler confirmHandler, Comment userComment) {
        String msgContent =
                String.format(new LangUtils(MainActivity.mainActivityInstance)
                        .getStringResourceByName("title_comment_block_ask"), userComment.getUser().getName());
        String titleBlockDialogOk = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_block_dialog_ok");
        String titleBlockDialogCancel = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_block_dialog_cancel");

        return new AlertDialog.Builder(context)
                .setMessage(msgContent)
                .setPositiveButton(titleBlockDialogOk, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmHandler.sendEmptyMessage(CONFIRM);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(titleBlockDialogCancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmHandler.sendEmptyMessage(CANCEL);

                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Shows the message as an INFO toast through the event bus, not directly.
     */
    private void showResult(String msg) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
    }

    /**
     * Wires the reply and like actions, starts the bookmark lookup, and fills both counters. These
     * run in that fixed order under one try, so an error in one skips the steps after it.
     */
    private void checkAction(CommentViewHolder holder, Comment comment) {
        try {
            checkAddComment(holder, comment);
            checkAddLike(holder, comment);
            checkAddBookmark(holder, comment);
            showActionResult(holder, comment);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The VIP badge shows only when the extras hold IS_PAID_USER set to true. A null extras map or
     * a missing key gives the FALSE default.
     */
    private void checkUserVip(CommentViewHolder holder, Comment comment) {
        try {
            boolean isPaidUser = MapUtils
                    .getBoolean(comment.getExtras(), "IS_PAID_USER", Boolean.FALSE);

            if (isPaidUser) {
                holder.imageUserVip.setVisibility(View.VISIBLE);
            } else {
                holder.imageUserVip.setVisibility(View.GONE);
            }

            // The tooltip comes from the static helper of the community-list CommentAdapter of the
            // same name, written out in full to avoid the name clash. The application context is
            // used when this adapter's context is null.
            holder.imageUserVip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Context ctx = context;

                    if (ctx == null) {
                        ctx = MyApplication.getAppContext();
                    }

                    com.nortazo.orange.ui.community.listview.CommentAdapter
                            .showTooltipVipUser(ctx, holder.imageUserVip);
                }
            });
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * The reply counter reads reviewCount from the comment's statistic and the like counter reads
     * favoriteCount. A missing statistic, a null count or a value of zero or less shows "0".
     */
    private void showActionResult(CommentViewHolder holder, Comment comment) {
        try {
            if (comment.getStatistic() != null) {
                BookStatistic bookStatistic = comment.getStatistic();

                if (bookStatistic.getReviewCount() != null
                        && bookStatistic.getReviewCount() > 0) {
                    holder.txtNumOfComments
                            .setText(NumberUtils.formatViewCount(bookStatistic.getReviewCount()));
                } else {
                    holder.txtNumOfComments.setText("0");
                }
            } else {
                holder.txtNumOfComments.setText("0");
            }

            if (comment.getStatistic() != null) {
                BookStatistic bookStatistic = comment.getStatistic();

                if (bookStatistic.getFavoriteCount() != null
                        && bookStatistic.getFavoriteCount() > 0) {
                    holder.txtNumOfLiked
                            .setText(NumberUtils.formatViewCount(bookStatistic.getFavoriteCount()));
                } else {
                    holder.txtNumOfLiked.setText("0");
                }
            } else {
                holder.txtNumOfLiked.setText("0");
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Tapping the comment text or the reply button opens the comment's detail screen. Both views
     * share one listener.
     */
    private void checkAddComment(CommentViewHolder holder, Comment comment) {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Runs off the main thread because the StateRepository write may block. The whole
                // comment is stored as JSON under LAST_COMMENT_NAVIGATE before the screen opens,
                // so the stored copy is written before the intent is sent.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("commentId", comment.getId());

                            StateRepository stateRepository =
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext());

                            stateRepository.save(
                                    new RealmState(
                                            "LAST_COMMENT_NAVIGATE",
                                            JsonUtils.objectToJson(comment)
                                    )
                            );

                            // Only the comment id travels in the Intent. The rest of the comment
                            // goes through the saved state above.
                            Intent intent = new Intent(context, CommentDetailActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        };

        holder.txtContent.setOnClickListener(listener);
        holder.layoutAddComment.setOnClickListener(listener);
    }

    /**
     * The like state is kept locally under the key "HAS_COMMENT_LIKED_" plus the comment id. This
     * adapter only reads that key; it never writes it.
     */
    private void checkAddLike(CommentViewHolder holder, Comment comment) {
        // The tag marks which comment this holder was last bound to. The background result below
        // uses it to drop stale answers.
        holder.btnLike.setTag(comment);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String key = "HAS_COMMENT_LIKED_" + comment.getId();
                    StateRepository stateRepository =
                            new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    boolean isLiked  = stateRepository.isExists(key);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        // The holder may have been rebound to another comment before the lookup
                        // finished. The identity check skips the update in that case, so one row's
                        // like state never lands on another.
                        if (holder.btnLike.getTag() != comment) {
                            return;
                        }

                        showLikeInfo(holder, isLiked);
                        // The listener is set only after the stored state is known. Liked and
                        // unliked both go to handleLikeClick, which decides the direction from
                        // storage, not from the button.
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

        // Tapping anywhere in the like area forwards to the button's own click, so both go through
        // the same listener.
        holder.layoutAddLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    holder.btnLike.performClick();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Works out the direction from the stored key, not from the button. Example: favoriteCount 5
     * with no stored key gives star +1, a shown count of 6 and an add event. With the key present
     * it gives star -1, a count of 4 and a delete event.
     */
    private void handleLikeClick(CommentViewHolder holder, Comment comment) {
        try {
            String key = "HAS_COMMENT_LIKED_" + comment.getId();
            StateRepository stateRepository =
                    new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // This storage read happens on whichever thread calls the method, which is the
            // LikeButton's listener thread.
            boolean isLikedSecond  = stateRepository.isExists(key);

            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A missing statistic or count counts as 0, so the first like on such a
                        // comment shows 1.
                        long formerLike = 0L;

                        if (comment.getStatistic() != null
                                && comment.getStatistic().getFavoriteCount() != null) {
                            formerLike = comment.getStatistic().getFavoriteCount();
                        }

                        long latestLike = formerLike + (isLikedSecond ? (-1) : 1);
                        int star = isLikedSecond ? (-1) : 1;

                        // The star event carries the old count plus the +1 or -1 change. Listeners
                        // work out the new count themselves.
                        OnAddCommentStarEvent addCommentStarEvent =
                                new OnAddCommentStarEvent(comment.getId(), formerLike, star);

                        addCommentStarEvent.setBookId(comment.getBookId());

                        EventBusUtils.post(addCommentStarEvent);

                        // This post is queued behind the current UI-thread work. The favourite
                        // events below are therefore sent before the count text and button change.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                BookStatistic bookStatistic = comment.getStatistic();

                                // Creates a statistic when there is none, so the new count is
                                // stored on the Comment and showActionResult shows it on later
                                // binds.
                                if (bookStatistic == null) {
                                    bookStatistic = new BookStatistic();
                                    comment.setStatistic(bookStatistic);
                                }

                                bookStatistic.setFavoriteCount(latestLike);

                                holder.txtNumOfLiked.setText(NumberUtils
                                        .formatViewCount(comment.getStatistic().getFavoriteCount()));

                                showLikeInfo(holder, !isLikedSecond);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        });

                        // Only one of the add or delete favourite events is sent. The log event is
                        // sent only when adding a like.
                        Object eventLater =
                                !isLikedSecond
                                        ? new OnAddFavouriteCommentEvent(comment.getId())
                                        : new OnDeleteFavouriteCommentEvent(comment.getId());

                        EventBusUtils.post(eventLater);

                        if (!isLikedSecond) {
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
     * Always posts to the main looper, so it can be called from a worker thread. When already on
     * the main thread the change happens on a later loop pass.
     */
    private void showLikeInfo(CommentViewHolder holder, boolean isThumbed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                holder.btnLike.setLiked(isThumbed);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Switches between the filled and outline bookmark icons. Like showLikeInfo, it posts so that
     * callers on any thread are handled.
     */
    private void showBookmarkStatus(CommentViewHolder holder, boolean isBookmarked) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (isBookmarked) {
                    holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_fill_19);
                } else {
                    holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_19);
                }
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Shows a sign-in-required toast and opens LoginActivity with an empty bundle. If the launch
     * fails, an error toast is shown instead.
     */
    private void askLogin(Context context) {
        try {
            EventBusUtils.post(OnShowToastEvent
                    .fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);

            EventBusUtils.post(OnShowToastEvent
                    .fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Rebinds the bookmark control from stored state. It runs once per bind and again two seconds
     * after each tap. Each run replaces the click listener, so only the most recent one's flag is
     * used.
     */
    private void checkAddBookmark(CommentViewHolder holder, Comment comment) {
        holder.layoutAddBookmark.setTag(comment);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The local check comes first, and the remote check runs only when the local
                    // one says no. A null current user is passed to the remote check unchanged.
                    User currentUser = UserService.getInstance().getCurrentUser();
                    boolean isBookmark = CommentBookmarkService.getInstance().isLocalBookmark(comment);

                    if (!isBookmark) {
                        isBookmark = CommentBookmarkService.getInstance().isRemoteBookmark(comment, currentUser);
                    }

                    // A one-element array lets the click listener below change the flag captured
                    // by the lambda.
                    boolean[] currentIsBookmark = {isBookmark};

                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Same guard as the like lookup: the result is dropped if the holder now
                        // shows a different comment.
                        if (holder.layoutAddBookmark.getTag() != comment) {
                            return;
                        }

                        showBookmarkStatus(holder, currentIsBookmark[0]);
                        holder.layoutAddBookmark.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            try {
                                // Signed-out users are sent to login, and nothing is toggled for
                                // them.
                                if (!UserService.getInstance().isSignedIn()) {
                                    askLogin(context);
                                } else {
                                    // currentIsBookmark flips on every tap, and the delayed
                                    // recheck below re-reads the stored state and replaces the
                                    // listener.
                                    if (currentIsBookmark[0]) {
                                        CommentBookmarkService.getInstance().onDeleteBookmark(comment);
                                    } else {
                                        CommentBookmarkService.getInstance().onAddBookmark(comment);

                                        EventBusUtils
                                                .post(new OnAddBookmarkCommentLogEvent(comment));
                                    }

                                    currentIsBookmark[0] = !currentIsBookmark[0];
                                    showBookmarkStatus(holder, currentIsBookmark[0]);
                                    // Clears three cached screens, because each of them can list
                                    // bookmarked comments.
                                    UserCacheService.getInstance().cleanBookmarkCommentScreen();
                                    UserCacheService.getInstance().cleanAllActivityScreen();
                                    UserCacheService.getInstance().cleanMyselfActivityScreen();

                                    int DELAY = 2000;

                                    // The recheck runs on the Handler of the thread that builds
                                    // it, here the main thread. The tag test skips it if the row
                                    // was rebound during the delay.
                                    new Handler().postDelayed(() -> {
                                        if (holder.layoutAddBookmark.getTag() == comment) {
                                            checkAddBookmark(holder, comment);
                                        }
                                    }, DELAY);
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                        });
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Offers two actions: go to the quote through an event, or copy it. The popup is anchored to
     * the quote box and aligned to the end edge.
     */
    private void openMenuQuote(CommentViewHolder holder, Comment comment) {
        try {
            PopupMenu popup = new PopupMenu(context, holder.layoutQuote);
            popup.getMenuInflater().inflate(R.menu.quote_item_options_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();

                    if (itemId == R.id.btnGoto) {
                        openQuote(comment);
                    } else if (itemId == R.id.btnCopy) {
                        ClipboardManager clipboard = (ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);

                        // The copied text is built from what the three views show, as quote, book
                        // name and author on separate lines. An empty view gives an empty line.
                        ClipData clip = ClipData.newPlainText("content",
                                holder.txtQuoteContent.getText().toString()
                                        + "\n"
                                        + holder.txtQuoteBookName.getText().toString()
                                        + "\n"
                                        + holder.txtQuoteAuthorName.getText().toString());
                        clipboard.setPrimaryClip(clip);

                        // The toast joins two named strings with a space, the quote title then the
                        // copied word. Both are read through MainActivity.mainActivityInstance.
                        String quoteTitle = new LangUtils(MainActivity.mainActivityInstance)
                                .getStringResourceByName("title_write_comment_quote");
                        String copiedTitle = new LangUtils(MainActivity.mainActivityInstance)
                                .getStringResourceByName("title_copied");

                        EventBusUtils.post(OnShowToastEvent
                                .fromMsg(quoteTitle + " " + copiedTitle, CuteToast.INFO));
                    }

                    return true;
                }
            });

            popup.setGravity(Gravity.END);
            popup.show();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The open-quote button shown after tapping a quote opens the same menu as a long press on the
     * quote.
     */
    private void checkOpenQuote(CommentViewHolder holder, Comment comment) {
        try {
            holder.layoutOpenQuote.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    openMenuQuote(holder, comment);
                }
            });
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Replaces the list reference without calling any notify method. The RecyclerView picks up the
     * new items only after a notify call.
     */
    public void setDataList(List<Comment> dataList) {
        this.dataList = dataList;
    }

    /**
     * A null list counts as empty, so the adapter shows no rows instead of throwing.
     */
    @Override
    public int getItemCount() {
        if (this.dataList == null) {
            return 0;
        }

        return this.dataList.size();
    }

    /**
     * Stops pending Glide loads for both avatars. This keeps a late image from landing in a holder
     * that is being reused for another comment.
     */
    @Override
    public void onViewRecycled(CommentViewHolder holder) {
        try {
            super.onViewRecycled(holder);

            Glide.with(context).clear(holder.imgUserAvatar);
            Glide.with(context).clear(holder.imgAdminAvatar);
        } catch(Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }


    /**
     * Receives the delete dialog's answer on the looper of the thread that created it. It keeps
     * the comment and the adapter position it had when the menu was opened.
     */
    private class ConfirmDeletedItem extends Handler {

        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // The service is picked for every message, even CANCEL, though only CONFIRM uses it.
            final INewsSearchService searchService =
                    NewsSearchFactory
                            .pickService(NewsProvider.TAMARIND_FIREBASE);

            if (msg.what == CONFIRM) {
                try {
                    final Comment comment = (Comment) object;

                    // The remote delete runs on a new thread. The list and the row are changed
                    // only after deleteComment returns without throwing.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                searchService.deleteComment(comment.getId());

                                ((Activity) context).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // Removes by object, not by index, so the right
                                            // comment goes even if its index moved. The stored
                                            // position is still used for the animation.
                                            dataList.remove(comment);

                                            notifyItemRemoved(position);
                                            // Rebinds every row after the removed one, so their
                                            // tags carry their new positions. Example: with five
                                            // rows and position 1 deleted, four remain and rows 1
                                            // to 3 are rebound.
                                            notifyItemRangeChanged(position, dataList.size() - position);

                                            String msgSuccess = new LangUtils(MainActivity.mainActivityInstance)
                                                    .getStringResourceByName("title_delete_comment_success");

                                            showResult(msgSuccess);
                                            EventBusUtils
                                                    .post(new OnDeleteCommentEvent(comment.getId(), comment.getBookId()));
                                            EventBusUtils.post(new OnUpdateCommentCountEvent(comment.getId(), comment.getBookId(), -1));
                                        } catch (Exception e) {
                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);

                                            return;
                                        }

                                        // The community cache event is sent in its own try, and
                                        // any failure is ignored. An error in the block above
                                        // returns early, so this event is then skipped too.
                                        try {
                                            EventBusUtils.post(new OnCleanAllCommunityEvent());
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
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

    /**
     * Receives the block dialog's answer. It adds the author to the current user's block list
     * without changing dataList; the stored position is not read.
     */
    private class ConfirmBlockedItem extends Handler {

        private Object object;
        private Integer position;

        public ConfirmBlockedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    final Comment comment = (Comment) object;

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Blocks by passing the signed-in user's id and the comment's
                                // whole user object. This runs on a new thread, before any UI
                                // work.
                                UserBlockListService
                                        .getInstance()
                                        .addBlockedUserId(
                                                UserService.getInstance().getCurrentUser().getId(),
                                                comment.getUser()
                                        );

                                ((Activity) context).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // The success text is a format string with the blocked
                                            // user's name filled in, shown as a SUCCESS toast.
                                            String blockedMessage = String
                                                    .format(new LangUtils(MainActivity.mainActivityInstance)
                                                    .getStringResourceByName("title_comment_block_success"), comment.getUser().getName());

                                            EventBusUtils.post(OnShowToastEvent
                                                    .fromMsg(blockedMessage,CuteToast.SUCCESS));

                                            // Sends the blocked user's id so listeners can act on
                                            // it. This adapter does not remove the row itself.
                                            EventBusUtils.post(new OnAddBlockedUserEvent(comment.getUser().getId()));
                                        } catch (Exception e) {
                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);

                                            return;
                                        }
                                    }
                                });
                            } catch (Exception e) {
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
}
