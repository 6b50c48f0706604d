/*
 * Shows one comment, which is a review, a quote or a plain comment, together with its author, its
 * content, an optional book card, like, bookmark, reply and share actions, and its child replies.
 * The comment is first drawn from a JSON snapshot stored under a fixed state key. On every resume,
 * a worker thread takes the fresh comment from a two-minute cache or from the remote service,
 * copies its statistics onto the shown comment, sorts its replies by time and hands them to the
 * main thread, which rebuilds the list adapter. Like and bookmark states are read off the main
 * thread and applied through main-looper posts. Event-bus handlers, registered only between
 * onStart and onStop, reload the comment or open editors.
 */
package com.nortazo.orange.ui.activity.commentdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BookStatistic;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnAddBookmarkCommentLogEvent;
import com.nortazo.orange.model.event.OnAddCommentStarEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.orange.model.event.OnDeleteCommentEvent;
import com.nortazo.orange.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnNewCommentEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnOpenQuoteEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCommentEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.CommentBookmarkService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserCacheService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.commentdetail.listview.ChildCommentAdapter;
import com.nortazo.orange.ui.activity.review.ReviewActivity;
import com.nortazo.orange.ui.activity.review.ReviewEditorActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.community.CommentDialog;
import com.nortazo.orange.ui.community.listview.CommentAdapter;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.HtmlUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for a single comment and its replies. Nearly every step catches and logs its own
 * exceptions, so a missing view, field or map entry leaves that part of the screen unchanged
 * instead of closing the activity.
 */
public class CommentDetailActivity extends NoInternetBarActivity {

    private static final String APP_LOG_TAG = "ORANGE";

    /**
     * Set to this in onCreate, and used as the Context for views, dialogs, Glide and started
     * activities, including from listeners and worker-thread callbacks.
     */
    private Activity activity;

    private AlertDialog progressDialog;
    /**
     * Id taken from the launching intent; every call to getCommentDetail, from onResume or from an
     * event handler, reloads using this id.
     */
    private String commentId;
    /**
     * The comment on display. It is loaded from the navigation snapshot in onCreate and never
     * replaced afterwards; refreshes only overwrite its statistic through mergeCommentStats.
     */
    private Comment comment;

    private View root;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;

    private FloatingActionButton btnAddComment;

    private RecyclerView recyclerView;

    public  ImageView imgUserAvatar;
    public  TextView txtUserName;
    public  ImageView imageUserVip;
    public  ReadMoreTextView txtContent;
    public  TextView txtContentReview;
    public  TextView txtTime;
    /**
     * Child replies shown in the list. getCommentDetail clears it in place, and sortChildComments
     * later replaces the reference on the main thread, so the adapter must be rebuilt
     * (initDataList) to see the new list.
     */
    private List<Comment> dataList = new ArrayList<>();
    /**
     * Recreated by every initDataList call and bound to the dataList reference that exists at that
     * moment.
     */
    private ChildCommentAdapter recyclerViewAdapter;

    public TextView txtReviewNote;
    public TextView txtQuoteNote;

    public  LinearLayout layoutOpenQuote;
    public  RelativeLayout layoutQuote;
    public  LinearLayout layoutQuoteContent;
    public  ReadMoreTextView txtQuoteContent;
    public  TextView txtQuoteBookName;
    public  TextView txtQuoteAuthorName;

    public LinearLayout layoutBook;
    public LinearLayout layoutBookCardView;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageView imgCover;

    public LinearLayout layoutAction;
    public TextView txtNumOfComments;
    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    public LikeButton btnLike;
    public LinearLayout layoutAddBookmark;
    public ImageButton imageBookmark;

    private FloatingActionButton btnClose;
    private TextView txtMainTitle;
    private FloatingActionButton btnShare;

    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    private BookRelatedViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen draws its own title bar and close and share buttons, so the framework action
        // bar is hidden.
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_comment_detail);

        activity = this;

        // The extras bundle is read without a null check, so this activity expects to be started
        // with extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("commentId")) {
            commentId = bundle.getString("commentId");

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The snapshot is read from a fixed key, not from a key built with commentId, so
            // whoever opens this screen must first save the comment JSON under
            // LAST_COMMENT_NAVIGATE. If commentId is absent, comment stays null and the later
            // display steps fail inside their own catch blocks.
            String commentDataBlogKey = "LAST_COMMENT_NAVIGATE";
            String commentDataJson = stateRepository.getValueById(commentDataBlogKey);
            comment = JsonUtils.jsonToObject(commentDataJson, new TypeToken<Comment>(){});
        }

        // Builds the UI synchronously from the snapshot. Fresh data arrives later, through
        // onResume after a 500 ms delay.
        init(activity);
    }

    /**
     * Reloads the comment's statistics and replies. It resets the list and shows the spinner on
     * the calling (main) thread, then does storage and network work on a new thread. With
     * showCacheData true, a cached copy no older than two minutes is reused; with false, the
     * remote copy is always fetched and the cache is rewritten.
     */
    private void getCommentDetail(String commentId, boolean showCacheData) {
        try {
            // Clearing and notifying before the worker starts empties the visible list at once, so
            // stale replies are not shown while loading. This needs recyclerViewAdapter to exist
            // already, which init guarantees.
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            progressSearchResult.setVisibility(View.VISIBLE);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                        // One cache entry per comment id, for example COMMENT_DATA_abc for id abc,
                        // holding the whole comment as JSON.
                        String commentDataBlogKey = "COMMENT_DATA_" + commentId;
                        // This local shadows the field of the same name: it holds the freshly
                        // loaded copy, while the field keeps the displayed one.
                        Comment comment = null;
                        if (showCacheData && stateRepository.isExistsWithExpiration(commentDataBlogKey, Const._2_MINUTES)) {
                            String commentDataJson = stateRepository.getValueById(commentDataBlogKey);
                            comment = JsonUtils.jsonToObject(commentDataJson, new TypeToken<Comment>(){});
                        } else {
                            List<String> commentIds = Arrays.asList(commentId);
                            // The id is wrapped in a one-element list because the service takes a
                            // batch of ids; only the first result is used, and an empty or null
                            // result leaves comment null so nothing is redrawn.
                            List<Comment> comments = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getComment(commentIds);
                            if (!CollectionUtils.isEmpty(comments)) {
                                comment = comments.get(0);
                                // Only a remote fetch writes the cache, which restarts its
                                // two-minute window; a cache hit does not extend it.
                                stateRepository.save(new RealmState(commentDataBlogKey, JsonUtils.objectToJson(comment)));
                            }
                        }
                        if (comment != null) {
                            // Both helpers run on this worker thread, but sortChildComments posts
                            // its dataList assignment to the main looper before the UI runnable
                            // below is posted. Main-looper messages posted from the same thread
                            // run in order, so initDataList sees the new list.
                            mergeCommentStats(comment);
                            sortChildComments(comment);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        hideProgressBar(progressSearchResult);

                                        // A new adapter is built here, instead of notifying the
                                        // old one, because dataList was replaced by reference and
                                        // the old adapter still holds the cleared list.
                                        initDataList(activity);
                                        showResult(false);
                                        // Re-runs the like and bookmark checks and redraws the
                                        // counters from the statistic just merged in.
                                        checkAction(activity);
                                    } catch (Exception e) {
                                        Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Runs even when no comment was found or an exception was thrown, so the
                        // spinner never stays visible; in the success path it is simply hidden
                        // twice.
                        hideProgressBar(progressSearchResult);
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Copies only the statistic from the fresh copy onto the displayed comment. Content, user,
     * type and extras stay as in the navigation snapshot. For example, a fresh favorite count of
     * 12 replaces a snapshot value of 10, while edited text is not taken over.
     */
    private void mergeCommentStats(Comment detailed) {
        try {
            comment.setStatistic(detailed.getStatistic());
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the reply list from the values of the userComments map, which have no defined order.
     * They pass through the service's mapCommentUser and are then ordered by time, oldest first.
     */
    private void sortChildComments(Comment detailed) {
        List<Comment> sorted = null;
        try {
            // A null map gives an empty list, so a comment without replies ends with an empty
            // dataList instead of keeping the old one.
            List<Comment> childComments = (detailed.getUserComments() == null) ? new ArrayList<>() : new ArrayList<Comment>(detailed.getUserComments().values());
            sorted = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).mapCommentUser(childComments);
            Collections.sort(sorted, new Comparator<Comment>()
            {
                @Override
                public int compare(Comment lhs, Comment rhs) {
                    // Ascending order, so with times 300, 100 and 200 the list becomes 100, 200,
                    // 300. A reply with a null time makes compareTo throw, and that throw is
                    // caught below.
                    return lhs.getTime().compareTo(rhs.getTime());
                }
            });
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
        // If the mapping call threw, sorted is still null and dataList keeps its current content.
        if (sorted != null) {
            final List<Comment> result = sorted;
            // Assigning on the main thread keeps every write to dataList on one thread, the same
            // one that reads it in showResult and initDataList.
            new Handler(Looper.getMainLooper()).post(() -> dataList = result);
        }
    }

    /**
     * Runs once from onCreate. It sets up ads, binds every view and then fills the screen from the
     * snapshot comment.
     */
    private void init(Activity activity) {
        loadAds(activity);

        imgUserAvatar = activity.findViewById(R.id.imgUserAvatar);
        txtUserName = activity.findViewById(R.id.txtUserName);
        imageUserVip = activity.findViewById(R.id.imageUserVip);
        txtReviewNote = activity.findViewById(R.id.txtReviewNote);
        txtQuoteNote = activity.findViewById(R.id.txtQuoteNote);
        txtContent = activity.findViewById(R.id.txtContent);
        layoutQuote = activity.findViewById(R.id.layoutQuote);
        layoutQuoteContent = activity.findViewById(R.id.layoutQuoteContent);
        txtQuoteContent = activity.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName = activity.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName = activity.findViewById(R.id.txtQuoteAuthorName);
        txtContentReview = activity.findViewById(R.id.txtContentReview);
        txtTime = activity.findViewById(R.id.txtTime);
        layoutOpenQuote = activity.findViewById(R.id.layoutOpenQuote);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnAddComment = activity.findViewById(R.id.btnAddComment);

        layoutBook = activity.findViewById(R.id.layoutBook);
        layoutBookCardView = activity.findViewById(R.id.layoutBookCardView);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtAuthor = activity.findViewById(R.id.txtAuthor);
        imgCover = activity.findViewById(R.id.imgCover);

        layoutAction = activity.findViewById(R.id.layoutAction);
        txtNumOfComments = activity.findViewById(R.id.txtNumOfComments);
        layoutAddLike = activity.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = activity.findViewById(R.id.txtNumOfLiked);
        btnLike = activity.findViewById(R.id.btnLike);
        layoutAddBookmark = activity.findViewById(R.id.layoutAddBookmark);
        imageBookmark = activity.findViewById(R.id.imageBookmark);

        btnClose = activity.findViewById(R.id.btnClose);
        txtMainTitle = activity.findViewById(R.id.txtMainTitle);
        btnShare = activity.findViewById(R.id.btnShare);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        // initDataList has to run before showResult, because showResult touches
        // recyclerViewAdapter and recyclerView whenever dataList is not empty.
        initDataList(activity);
        showCommentInfo();
        checkBookInfo(activity);
        showResult(false);
        checkAddComment(activity);
        checkAction(activity);
        checkUserVip(activity);
        checkOpenQuote(activity);
        checkShare(activity);
        doOnChangeHomeCover();
    }

    /**
     * Fills the author, body, time and avatar. It then switches the layout by comment type: a
     * review shows a tappable review text, a quote shows the quote block with book name and
     * author, and any other type shows only the plain text. Each branch sets the visibility of all
     * six affected views, so none keeps a state from an earlier layout.
     */
    private void showCommentInfo() {
        try {
            if(comment.getUser() != null) {
                txtUserName.setText(comment.getUser().getName());

                // Authors whose email the config service lists as admin get the highlight color;
                // everyone else gets the normal text color.
                int color = ConfigCacheService.isAdmin(comment.getUser().getEmail()) ? activity.getResources().getColor(R.color.colorTextHighlight, null):  activity.getResources().getColor(R.color.colorText, null);

                txtUserName.setTextColor(color);
                txtUserName.setOnClickListener(v -> PublicUserDetailHelper.openUserDetail(activity, comment.getUser()));
            } else {
                txtUserName.setText("N/A");
            }

            // The constant is the receiver of equals, so a null type on the comment falls through
            // to the plain-comment branch.
            if (CommentType.review.equals(comment.getType())) {
                txtContent.setVisibility(View.GONE);
                layoutQuote.setVisibility(View.GONE);
                txtContentReview.setVisibility(View.VISIBLE);
                txtReviewNote.setVisibility(View.VISIBLE);

                txtQuoteNote.setVisibility(View.GONE);
                layoutOpenQuote.setVisibility(View.GONE);
                if(comment.getContent() != null) {
                    txtContentReview.setText(comment.getContent());
                } else {
                    txtContentReview.setText("");
                }

                txtContentReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);
                            try {
                                Bundle bundle = new Bundle();
                                // The review screen receives only the comment id, under the key
                                // reviewId.
                                bundle.putString("reviewId", comment.getId());
                                Intent intent = new Intent(activity, ReviewActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                        } catch (Exception e) {
                            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
            } else if (CommentType.quote.equals(comment.getType())) {
                txtContent.setVisibility(View.VISIBLE);
                layoutQuote.setVisibility(View.VISIBLE);
                txtContentReview.setVisibility(View.GONE);
                txtReviewNote.setVisibility(View.GONE);

                txtQuoteNote.setVisibility(View.VISIBLE);
                layoutOpenQuote.setVisibility(View.GONE);

                if(comment.getContent() != null) {
                    txtContent.setText(comment.getContent());
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txtContent.getLayoutParams();
                    // Sets margins of 10 dp on the left, top and right and none at the bottom, on
                    // the layout params object that the text view already holds.
                    layoutParams.setMargins(UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10), 0);
                } else {
                    txtContent.setText("");
                }

                if(comment.getQuote() != null) {
                    txtQuoteContent.setText(comment.getQuote());
                } else {
                    txtQuoteContent.setText("");
                }

                // The book name and author come from the nested BOOK map in extras; a missing map,
                // or missing keys inside it, leave both fields empty.
                if(comment.getExtras() != null && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                    Map<String, String> bookInfo = (Map)MapUtils.getObject(comment.getExtras(), "BOOK");

                    txtQuoteBookName.setText(MapUtils.getString(bookInfo, "BOOK_NAME", ""));
                    txtQuoteAuthorName.setText(MapUtils.getString(bookInfo, "BOOK_AUTHOR", ""));
                } else {
                    txtQuoteBookName.setText("");
                    txtQuoteAuthorName.setText("");
                }

                View.OnLongClickListener menuQuoteOptionsListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        openMenuQuote(activity, comment);
                        // Returning true consumes the long press, so txtQuoteBookName and
                        // txtQuoteAuthorName, which also carry openQuoteListener, receive no
                        // click on release.
                        return true;
                    }
                };

                layoutQuote.setOnLongClickListener(menuQuoteOptionsListener);
                txtQuoteContent.setOnLongClickListener(menuQuoteOptionsListener);
                txtQuoteBookName.setOnLongClickListener(menuQuoteOptionsListener);
                txtQuoteAuthorName.setOnLongClickListener(menuQuoteOptionsListener);

                // Shows the "open quote" button for 7 seconds, fading it out during the last 2
                View.OnClickListener openQuoteListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            AlphaAnimationUtils.start(view);

                            layoutOpenQuote.setVisibility(View.VISIBLE);
                            layoutOpenQuote.setAlpha(1.0f);
                            // Each tap starts a new timer without stopping earlier ones.
                            // Overlapping timers each lower the alpha, and the first one to finish
                            // hides the button. With a 100 ms tick, about 20 ticks fall in the
                            // last two seconds, so a single timer lowers the alpha from 1.0 to
                            // roughly 0.6 before onFinish hides it.
                            new CountDownTimer(7000, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (millisUntilFinished < 2000) {
                                        try {
                                            layoutOpenQuote.setAlpha(layoutOpenQuote.getAlpha() - 0.02f);
                                        } catch (Exception e) {
                                            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        layoutOpenQuote.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            }.start();
                        } catch (Exception e) {
                            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                };

                layoutQuoteContent.setOnClickListener(openQuoteListener);
                txtQuoteBookName.setOnClickListener(openQuoteListener);
                txtQuoteAuthorName.setOnClickListener(openQuoteListener);
            } else {
                txtContent.setVisibility(View.VISIBLE);
                layoutQuote.setVisibility(View.GONE);
                txtContentReview.setVisibility(View.GONE);
                txtReviewNote.setVisibility(View.GONE);

                txtQuoteNote.setVisibility(View.GONE);
                layoutOpenQuote.setVisibility(View.GONE);

                if(comment.getContent() != null) {
                    txtContent.setText(comment.getContent());
                } else {
                    txtContent.setText("");
                }
            }

            // The creation time is preferred, and the generic time is the fallback. For example, a
            // value from five minutes ago is shown as a relative phrase such as "5 minutes ago".
            Long time = comment.getCreatedTime() != null ? comment.getCreatedTime() : comment.getTime();
            if(time != null) {
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(time);
                txtTime.setText(timeAgo);
            } else {
                txtTime.setText("");
            }

            // Without a user there is no avatar to draw, so the method returns and the avatar gets
            // no click listener.
            if(comment.getUser() == null) {
                return;
            }
            boolean isBlankUserAvatar = StringUtils.isBlank(comment.getUser().getPhotoUrl());
            if (!isBlankUserAvatar) {
                try {
                    Glide.with(activity).load(comment.getUser().getPhotoUrl()).transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imgUserAvatar);
                } catch (Exception e) {
                    Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                }
            } else {
                try {
                    // Falls back to a round letter avatar: the first character of the name on a
                    // color chosen from the user id, so one user always gets the same color. An
                    // empty or null name throws here; the catch then leaves the image view as it
                    // was.
                    String nameAvatar = String.valueOf(comment.getUser().getName().charAt(0));
                    int color = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());
                    TextDrawable textDrawable = TextDrawable.builder().buildRound(nameAvatar, color);
                    imgUserAvatar.setImageDrawable(textDrawable);
                } catch (Exception e) {
                    Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
            try {
                imgUserAvatar.setOnClickListener(v -> PublicUserDetailHelper.openUserDetail(activity, comment.getUser()));
            } catch (Exception e) {
                Log.e(APP_LOG_TAG, e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Log.e(APP_LOG_TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Opening the quote is delegated to whichever event-bus subscriber handles OnOpenQuoteEvent;
     * this screen only posts the event.
     */
    private void openQuote(Comment comment) {
        EventBusUtils.post(new OnOpenQuoteEvent(comment, activity));
    }

    /**
     * The book card is hidden first and shown only when the comment has a non-blank bookId and
     * extras holds a BOOK map. Comments without a book therefore never show a card.
     */
    private void checkBookInfo(Activity activity) {
        try {
            layoutBook.setVisibility(View.GONE);

            Map extras = comment.getExtras();
            if (StringUtils.isNotBlank(comment.getBookId()) && extras != null && MapUtils.getObject(extras, "BOOK") != null) {
                Map<String, String> book = (Map<String, String>)extras.get("BOOK");

                showBookInfo(activity, book);
            }
        } catch (Exception e) {
            Log.e(APP_LOG_TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fills the book card from the BOOK map's string entries. A missing name or author becomes
     * empty text. A missing cover skips the Glide call, so the image view keeps its layout
     * default.
     */
    private void showBookInfo(Activity activity, Map<String, String> book) {
        try {
            layoutBook.setVisibility(View.VISIBLE);

            if(MapUtils.getString(book, "BOOK_NAME") != null) {
                txtTitle.setText(MapUtils.getString(book, "BOOK_NAME"));
            } else {
                txtTitle.setText("");
            }

            if(MapUtils.getString(book, "BOOK_AUTHOR") != null) {
                txtAuthor.setText(MapUtils.getString(book, "BOOK_AUTHOR"));
            } else {
                txtAuthor.setText("");
            }

            if(MapUtils.getString(book, "BOOK_COVER") != null) {
                try {
                    Glide.with(this.activity).load(MapUtils.getString(book, "BOOK_COVER"))
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imgCover);
                } catch (Exception e) {
                    Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }

            // Read once here and captured by the listener below; the card is clickable only when
            // this id exists.
            String bookId = MapUtils.getString(book, "BOOK_ID");
            View.OnClickListener openBookListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(layoutBookCardView);

                    OpenBookService.getInstance().openBook(CommentDetailActivity.this.activity, bookId);
                }
            };
            if(MapUtils.getString(book, "BOOK_ID") != null) {
                layoutBookCardView.setClickable(true);
                layoutBookCardView.setOnClickListener(openBookListener);
            } else {
                layoutBookCardView.setClickable(false);
            }
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Starts the like and bookmark checks, which finish on worker threads, and then sets the
     * counters at once from the current statistic. The counters are therefore ready before the
     * button states.
     */
    private void checkAction(Activity activity) {
        try {
            checkAddLike(activity, comment);
            checkAddBookmark(activity, comment);

            showActionResult(activity);
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The VIP badge depends on the IS_PAID_USER flag in the comment's extras. Commons MapUtils
     * returns the default false for a null map or a missing key, so only an explicit true shows
     * the badge.
     */
    private void checkUserVip(Activity activity) {
        try {
            boolean isVipUser = MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false);

            if(isVipUser) {
                imageUserVip.setVisibility(View.VISIBLE);
            } else {
                imageUserVip.setVisibility(View.GONE);
            }

            imageUserVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = CommentDetailActivity.this.activity;
                    // Falls back to the application context if activity is null, so the tooltip
                    // always gets a context.
                    CommentAdapter.showTooltipVipUser(context == null ? MyApplication.getAppContext() : context, imageUserVip);
                }
            });
        } catch (Exception e) {
            Log.e(APP_LOG_TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * reviewCount drives the reply counter and favoriteCount drives the like counter. A missing
     * statistic, a null count or a count of zero or less shows "0"; positive counts go through
     * formatViewCount.
     */
    private void showActionResult(Activity activity) {
        try {
            if(comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();
                if(statistic.getReviewCount() != null && statistic.getReviewCount() > 0) {
                    String totalViewedFormatted = NumberUtils.formatViewCount(statistic.getReviewCount());
                    txtNumOfComments.setText(totalViewedFormatted);
                } else {
                    txtNumOfComments.setText("0");
                }
            } else {
                txtNumOfComments.setText("0");
            }

            if(comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();
                if(statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0) {
                    String totalLikesFormatted = NumberUtils.formatViewCount(statistic.getFavoriteCount());
                    txtNumOfLiked.setText(totalLikesFormatted);
                } else {
                    txtNumOfLiked.setText("0");
                }
            } else {
                txtNumOfLiked.setText("0");
            }
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The reply button is shown only while the reply count is below 100: a count of 99 shows it,
     * and 100 hides it. A missing statistic or count also shows it. Its visibility is set only
     * here at init and is not re-evaluated after a refresh.
     */
    private void checkAddComment(Activity activity) {
        if(comment.getStatistic() == null || comment.getStatistic().getReviewCount() == null || comment.getStatistic().getReviewCount() < 100) {
            btnAddComment.setVisibility(View.VISIBLE);
        } else {
            btnAddComment.setVisibility(View.GONE);
        }

        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users get a notice and are sent to the login screen instead of the
                // reply dialog.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    // The dialog opens in reply mode, with the displayed comment as parent, and
                    // cannot be dismissed by tapping outside or pressing back.
                    CommentDialog commentDialog = new CommentDialog(activity, comment);
                    commentDialog.setReply(true);
                    commentDialog.setCancelable(false);
                    commentDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "commentDialog");
                }
            }
        });
    }

    /**
     * Reads the stored like flag off the main thread, sets the button state and then installs the
     * listener on the main thread. The flag is only a key's presence in the state store, for
     * example HAS_COMMENT_LIKED_abc for comment abc.
     */
    private void checkAddLike(Activity hostActivity, Comment comment) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String savedDataBlogKey = "HAS_COMMENT_LIKED_" + comment.getId();

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    boolean isLiked = stateRepository.isExists(savedDataBlogKey);
                    showLikeInfo(hostActivity, isLiked);

                    // Both callbacks go to the same handler, which decides the direction from the
                    // stored flag rather than from the button's new state.
                    new Handler(Looper.getMainLooper()).post(() -> btnLike.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void liked(LikeButton l) {
                            handleLikeClick(hostActivity, comment);
                        }

                        @Override
                        public void unLiked(LikeButton l) {
                            handleLikeClick(hostActivity, comment);
                        }
                    }));
                } catch (Exception e) {
                    Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    /**
     * Toggles the like. The stored flag, read on the calling thread, decides the direction. The
     * method posts an OnAddCommentStarEvent with the old count and a +1 or -1 operator, updates
     * the local counter and button, and posts the add or delete favourite events. It does not
     * write the stored flag itself.
     */
    private void handleLikeClick(Activity hostActivity, Comment comment) {
        try {
            String savedDataBlogKey = "HAS_COMMENT_LIKED_" + comment.getId();

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            boolean isLiked = stateRepository.isExists(savedDataBlogKey);

            // Called from the like listener on the main thread, so runOnUiThread runs this block
            // at once; the count update below is still deferred by a post.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long currentFavoriteCount = 0;
                        if (comment.getStatistic() != null && comment.getStatistic().getFavoriteCount() != null) {
                            currentFavoriteCount = comment.getStatistic().getFavoriteCount();
                        }
                        long oldFavoriteCount = currentFavoriteCount;
                        // A missing statistic or count counts as 0. For example, a count of 5 that
                        // is not liked yields the event (5, +1) and a display of 6; if it is
                        // liked, it yields (5, -1) and a display of 4.
                        long newFavoriteCount = currentFavoriteCount + (isLiked ? -1 : 1);

                        int operator = isLiked ? -1 : 1;
                        OnAddCommentStarEvent event = new OnAddCommentStarEvent(comment.getId(), oldFavoriteCount, operator);
                        event.setBookId(comment.getBookId());
                        EventBusUtils.post(event);

                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                BookStatistic stats = comment.getStatistic();
                                if (stats == null) {
                                    // A statistic is created when absent, so the new count has
                                    // somewhere to live and later refreshes of the counter read
                                    // it.
                                    stats = new BookStatistic();
                                    comment.setStatistic(stats);
                                }
                                stats.setFavoriteCount(newFavoriteCount);
                                txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));

                                // Shows the opposite of the flag read at the start of this call.
                                showLikeInfo(hostActivity, !isLiked);
                            } catch (Exception e) {
                                Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                            }
                        });

                        if (isLiked) {
                            EventBusUtils.post(new OnDeleteFavouriteCommentEvent(comment.getId()));
                        } else {
                            EventBusUtils.post(new OnAddFavouriteCommentEvent(comment.getId()));
                            EventBusUtils.post(new OnAddFavouriteCommentLogEvent(comment));
                        }
                    } catch (Exception e) {
                        Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts to the main looper so that worker threads, such as the one in checkAddLike, can call
     * it.
     */
    private void showLikeInfo(final Activity hostActivity, final boolean checkLike) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                btnLike.setLiked(checkLike);
            } catch (Exception e) {
                Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Switches between the filled and outlined bookmark icons. Like showLikeInfo, it posts to the
     * main looper and is safe to call from worker threads.
     */
    private void showBookmarkStatus(final Activity hostActivity, final boolean isBookmark) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (isBookmark) {
                    imageBookmark.setImageResource(R.drawable.baseline_bookmark_fill_19);
                } else {
                    imageBookmark.setImageResource(R.drawable.baseline_bookmark_19);
                }
            } catch (Exception e) {
                Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Shows the sign-in notice and starts the login screen from the given context. If starting it
     * fails, an error notice is posted instead.
     */
    private void askLogin(Context context) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Finds out whether the comment is bookmarked, first from local storage and then, only if that
     * says no, from the remote service for the current user. It then shows the icon and installs a
     * tap listener bound to that result.
     */
    private void checkAddBookmark(final Activity hostActivity, final Comment comment) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User currentUser = UserService.getInstance().getCurrentUser();

                    boolean isBookmark = CommentBookmarkService.getInstance().isLocalBookmark(comment);

                    if (!isBookmark) {
                        isBookmark = CommentBookmarkService.getInstance().isRemoteBookmark(comment, currentUser);
                    }

                    showBookmarkStatus(hostActivity, isBookmark);

                    // The listener captures this snapshot. Until the delayed re-check below
                    // installs a new listener, every tap acts on the same captured value.
                    boolean finalIsBookmark = isBookmark;
                    new Handler(Looper.getMainLooper()).post(() -> layoutAddBookmark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (!UserService.getInstance().isSignedIn()) {
                                    askLogin(activity);
                                } else {
                                    if (finalIsBookmark) {
                                        // Only a new bookmark also posts the log event; removing
                                        // one posts nothing.
                                        CommentBookmarkService.getInstance().onDeleteBookmark(comment);
                                    } else {
                                        CommentBookmarkService.getInstance().onAddBookmark(comment);
                                        EventBusUtils.post(new OnAddBookmarkCommentLogEvent(comment));
                                    }

                                    // Flips the icon at once, before the bookmark services have
                                    // finished.
                                    showBookmarkStatus(hostActivity, !finalIsBookmark);

                                    // Clears the cached bookmark and activity screens so that they
                                    // reload and reflect this change.
                                    UserCacheService.getInstance().cleanBookmarkCommentScreen();
                                    UserCacheService.getInstance().cleanAllActivityScreen();
                                    UserCacheService.getInstance().cleanMyselfActivityScreen();

                                    // Rechecks after 2000 ms, which redraws the icon from the
                                    // stored state and replaces this listener with one bound to
                                    // the new value. This runs inside a click on the main thread,
                                    // so the handler is bound to the main looper.
                                    new Handler().postDelayed(() -> checkAddBookmark(hostActivity, comment), 2000);
                                }
                            } catch (Exception e) {
                                Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }));
                } catch (Exception e) {
                    Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    /**
     * Opens the quote options menu anchored at the quote block. Copy puts the quote, book name and
     * author on the clipboard, one per line, and posts a confirmation notice; Go to posts the
     * open-quote event. Every item click reports itself as handled.
     */
    private void openMenuQuote(Activity activity, final Comment comment) {
        try {
            PopupMenu popup = new PopupMenu(activity, layoutQuote);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.quote_item_options_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.btnCopy) {
                        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("content", txtQuoteContent.getText().toString() + "\n" + txtQuoteBookName.getText().toString() + "\n" + txtQuoteAuthorName.getText().toString());
                        clipboardManager.setPrimaryClip(clipData);

                        // The notice text is built from string resources looked up through
                        // MainActivity.mainActivityInstance, not through this screen.
                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_write_comment_quote") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                    } else if (id == R.id.btnGoto) {
                        openQuote(comment);
                    }

                    return true;
                }
            });
            popup.setGravity(Gravity.END);
            popup.show();
        } catch (Exception e) {
            Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The floating open-quote button, shown for a while after tapping the quote, opens the same
     * menu as a long press.
     */
    private void checkOpenQuote(Activity activity) {
        try {
            layoutOpenQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMenuQuote(activity, comment);
                }
            });
        } catch (Exception e) {
            Log.e(APP_LOG_TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Shares a plain-text message with the author's name, an invite line, a snippet of the comment
     * and a link. The link is the configured base URI followed by /comments/ and the comment id.
     */
    private void checkShare(final Activity activity) {
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri BASE_URI = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.comments.name() + "/" + comment.getId());
                    // The invite template receives the author's name and the app name, in that
                    // order. A comment without a user throws here, and the outer catch shows the
                    // cannot-share notice.
                    String mess = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_detail_invite"), comment.getUser().getName(), new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name"));
                    String titleToShared = comment.getUser().getName();
                    String commentContentToShared = HtmlUtils.htmlToText(comment.getContent());
                    // The snippet keeps at most 50 characters of the plain text: a 120-character
                    // comment becomes its first 50 characters followed by "...", while a
                    // 40-character comment is kept whole.
                    String commentContentSharedNote = commentContentToShared.length() > 50 ? commentContentToShared.substring(0, 50) + "..." : commentContentToShared;
                    String toShared = titleToShared + "\n\n" + mess + "\n\n" + commentContentSharedNote;
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, titleToShared);
                    share.putExtra(Intent.EXTRA_TEXT, toShared + "\n\n" + BASE_URI);
                    try {
                        startActivity(Intent.createChooser(share, "Share"));
                    } catch (ActivityNotFoundException ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                    }
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Shows the reply list only when dataList has items. The no-data text changes only when
     * showNoDataNotice is true; every call here passes false, so it stays as the layout set it.
     */
    private void showResult(boolean showNoDataNotice) {
        if(CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if(showNoDataNotice) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool before notifying keeps old view holders from being
            // reused with the new data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if(showNoDataNotice) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a new adapter to the list each time it is called. It holds the displayed comment as
     * parent and the current dataList reference. A one-column grid lays the replies out as a
     * vertical list.
     */
    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerViewAdapter = new ChildCommentAdapter(this.activity, comment, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Posts through runOnUiThread so the worker thread in getCommentDetail can call it; any
     * exception is swallowed.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads, with the cache allowed, on every resume, including the first one after onCreate and
     * every return from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The 500 ms delay lets the first layout pass finish before the list is cleared and
        // reloaded.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                getCommentDetail(commentId, true);
            } catch (Exception e) {
                Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
            }
        }, 500);
    }

    private void loadAds(Activity activity) {
        String version = AppUtils.getVersion();
        boolean isFilterVersion = ConfigCacheService.isFilterCopyright(version);
        if(isFilterVersion) {
            return;
        }

        boolean googlePlayVersion = SubscriptionPlanService.hasRegistered();

        if(!googlePlayVersion) {
            FrameLayout adContainer = activity.findViewById(R.id.adViewContainerBottom);

            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainer, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the subscribers below get events only
        // while the screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Opens the editor for a comment chosen elsewhere. A review opens the review editor screen
     * with its id and book id; any other type opens the comment dialog in edit mode, with the
     * displayed comment as parent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment commentEdit = event.getComment();

        if(CommentType.review.equals(commentEdit.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", commentEdit.getId());
                bundle.putString("bookId", commentEdit.getBookId());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);

                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w(APP_LOG_TAG, "Unexpected error: " + e.getMessage(), e);
            }
        } else {
            CommentDialog commentDialog = new CommentDialog(activity, comment, event.getComment());
            commentDialog.setCancelable(false);
            commentDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    /**
     * A new reply reloads the comment without the cache, which fetches the remote copy and
     * rewrites the cache entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewCommentEvent event) {
        getCommentDetail(commentId, false);
    }

    /**
     * An updated comment triggers the same uncached reload, so edits to replies show up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentEvent event) {
        getCommentDetail(commentId, false);
    }

    /**
     * A deleted comment also triggers the uncached reload, so the removed reply disappears from
     * the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentEvent event) {
        getCommentDetail(commentId, false);
    }
}
