/*
 * Shows a book's public comments in a bottom sheet, with paging, a comment count, a box for
 * sending new comments, and routing to the editor that matches a comment's type. onCreateView
 * builds the views through init, and each onResume loads the first page when the list is empty.
 * Network, cache and count work runs on background threads, and all view and list changes are
 * posted back to the main looper. dataList is shared with CommentAdapter, and page and
 * lastDocument carry the paging cursor between requests. After a comment is sent, the list, cursor
 * and cached first page are reset, and the list is fetched again.
 */
package com.nortazo.orange.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnNewCommentEvent;
import com.nortazo.orange.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.orange.ui.activity.review.ReviewEditorActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.community.CommentDialog;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookCommentBottomDialog extends BottomSheetDialogFragment {

    /**
     * Used for intents, system services, colours and dialogs. onMessageEvent casts it to
     * FragmentActivity, so quote and normal comments can only be opened from a FragmentActivity
     * host.
     */
    private Activity activity;
    private BottomSheetDialogFragment dialog;

    private View root;
    private RecyclerView recyclerView;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutClose;
    private LinearLayout layoutMaximize;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNumOfComments;

    /**
     * One-based page number passed to searchComment. fetchDataList resets it to 1, and each
     * load-more pre-increments it before the request.
     */
    private int page = 1;
    private CommentAdapter recyclerViewAdapter;
    private List<Comment> dataList = new ArrayList<>();
    /**
     * Paging cursor returned by the last non-empty page and passed back to searchComment.
     * postToReloadDataList sets it to null before the list is fetched again.
     */
    private DocumentSnapshot lastDocument = null;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Allows only one load-more thread at a time. The scroll listener sets it on the main thread,
     * and loadMoreHandler clears it after the thread ends.
     */
    private boolean isLoadingMore = false;

    private Book book;

    private LinearLayout layoutSendComment;
    private TextInputLayout txtInputComment;
    private ImageView imageViewSendComment;
    private AlertDialog progressDialog;

    /**
     * Leaves activity and book unset. setBook can supply the book, but only the two-argument
     * constructor sets activity.
     */
    public BookCommentBottomDialog() {
    }

    public BookCommentBottomDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so the style is in place before the dialog window is created.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_comment, container, false);
        dialog = this;
        init(root);
        return root;
    }

    /**
     * Steps run in order inside one try. The views must be found before the listeners, the adapter
     * and resizeLayout use them. An exception is logged and skips every step after it.
     */
    private void init(View root) {
        try {
            layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
            txtNoData = root.findViewById(R.id.txtNoData);
            progressSearchResult = root.findViewById(R.id.progressSearchResult);
            progressLoadMore = root.findViewById(R.id.progressLoadMore);
            txtNumOfComments = root.findViewById(R.id.txtNumOfComments);
            layoutClose = root.findViewById(R.id.layoutClose);
            layoutMaximize = root.findViewById(R.id.layoutMaximize);
            layoutSendComment = root.findViewById(R.id.layoutSendComment);
            txtInputComment = root.findViewById(R.id.txtInputComment);
            imageViewSendComment = root.findViewById(R.id.imageViewSendComment);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    dismiss();
                }
            });

            layoutMaximize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        // Stores the whole book as JSON under the LAST_BOOK_NAVIGATE state key,
                        // then opens the full-screen comment activity with only the id and name as
                        // extras.
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                        Bundle bundle = new Bundle();
                        bundle.putString("bookId", book.getId());
                        bundle.putString("bookName", book.getName());
                        Intent intent = new Intent(activity, BookCommentActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    }
                }
            });

            // Returns at once; the count is computed on its own thread and written into
            // txtNumOfComments later.
            asyncCalcBookComments(book.getId());

            initDataList(root);

            // dataList is still empty here, so this only hides the result layout and leaves the
            // no-data text as it is.
            showResult(false);

            resizeLayout(root);

            checkSendComment();
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Gives the no-data text and the first-load spinner a third of the screen height each. For
     * example, a screen 2400 px tall makes each 800 px.
     */
    private void resizeLayout(View root) {
        int heightScreen = UIUtils.getScreenHeight(activity);
        txtNoData.getLayoutParams().height = (heightScreen / 3);
        txtNoData.requestLayout();

        progressSearchResult.getLayoutParams().height = (heightScreen / 3);
        progressSearchResult.requestLayout();
    }

    /**
     * With an empty list the result layout is hidden, otherwise the adapter is rebound and shown.
     * The flag decides whether txtNoData is touched at all. init and load-more pass false, so an
     * empty load-more never shows the no-data text. Clearing the recycled view pool makes rows
     * bind again from fresh views.
     */
    private void showResult(boolean isShowTxtNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowTxtNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowTxtNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // A grid with a span count of 1 lays items out as a single column.
        recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // The adapter holds the same list instance that addDataItem changes, so
        // notifyDataSetChanged is enough to show new items.
        recyclerViewAdapter = new CommentAdapter(activity, dataList, book);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Created without a Looper, so it binds to the thread running initDataList, which is the
        // main thread from onCreateView. The reset therefore runs where the views live.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reached the bottom of the list: load the next page
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // ++page runs before the call. After fetchDataList sets page to 1,
                                // the first load-more asks for page 2, the next for page 3, and so
                                // on.
                                Page<Comment> commentPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchComment(book.getId(), null, PublicAccessEnum.public_mode, null, ++page, Const.PAGE_SIZE_10, lastDocument);
                                // The cursor moves only on a non-empty page, so an empty page
                                // keeps the previous end. page has still been incremented.
                                if (commentPage.getRows().size() > 0) {
                                    lastDocument = commentPage.getLast();
                                }

                                // List changes must happen on the main thread. This runnable is
                                // queued before the message sent in finally, so the items are
                                // added before isLoadingMore is cleared.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    addDataItem(commentPage.getRows(), false);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                    showResult(false);
                                });
                            } catch (Exception exception) {
                                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                            } finally {
                                // Sent in finally, so a failed request still hides the spinner and
                                // allows a later load-more.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Returns null when the device has no active network. fetchDataList treats that as being
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns early when the list already holds items,
        // so only an empty list triggers a load.
        fetchDataList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so onMessageEvent receives events only while the
        // sheet is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Shown on the main thread before the worker starts. The worker's finally always posts the
        // hide, including when offline or after an error.
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Offline: an error dialog is posted and nothing is loaded, so the list stays
                    // empty until a later resume.
                    if (getNetwork(activity) == null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            AppDialog.showDialog(activity, "title_error_no_internet");
                        });
                    } else {
                        page = 1;

                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // The cache entry is per book and is cleared again by postToReloadDataList
                        // after a send.
                        String lastDataRelatedBookDetailCommentCacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId();
                        // Returns a page built from cached rows if the entry is within the
                        // Const._1_HOUR expiry, otherwise null. On a hit, lastDocument is left as
                        // it is.
                        Page<Comment> commentPage = BookCacheService.getInstance().loadCacheData(activity, lastDataRelatedBookDetailCommentCacheKey, Const._1_HOUR, new TypeToken<List<Comment>>() {
                        });
                        if (commentPage == null) {
                            commentPage = newsSearchService.searchComment(book.getId(), null, PublicAccessEnum.public_mode, null, page, Const.PAGE_SIZE_10, lastDocument);
                            if (commentPage.getRows().size() > 0) {
                                lastDocument = commentPage.getLast();
                            }
                            // Only the rows are cached, not the cursor, so a later cache hit
                            // restores the comments without a cursor.
                            BookCacheService.getInstance().saveCacheData(activity, lastDataRelatedBookDetailCommentCacheKey, commentPage.getRows());
                        }
                        final List<Comment> rows = commentPage.getRows();

                        new Handler(Looper.getMainLooper()).post(() -> {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true lets showResult show the no-data text when the first page is
                            // empty and hide it otherwise.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        });
                    }
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                } finally {
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Wires the send button. Its enabled state follows the text through the watcher, and each tap
     * either asks the user to sign in or sends on a worker thread.
     */
    private void checkSendComment() {
        txtInputComment.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the programmatic setText("") in
                // postToReloadDataList, so clearing the box disables the button again.
                checkSendButtonStatus();
            }
        });

        layoutSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(imageViewSendComment);

                // Without a signed-in Firebase user, nothing is sent: a toast is posted and the
                // login screen opens.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    // The modal progress dialog covers the send and is dismissed in the worker's
                    // finally whether the send worked or not.
                    progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The comment gets a random UUID id, the normal type, the current
                                // user and the current time in milliseconds. The text is read from
                                // the input box at this moment.
                                Comment comment = new Comment();
                                comment.setId(UUID.randomUUID().toString());
                                comment.setType(CommentType.normal);
                                comment.setBookId(book.getId());
                                comment.setContent(txtInputComment.getEditText().getText().toString());
                                comment.setUser(UserService.getInstance().getCurrentUser());
                                comment.setTime(System.currentTimeMillis());

                                // This local map is named book and hides the field, so the field
                                // is reached through BookCommentBottomDialog.this.book. A missing
                                // author is stored as an empty string.
                                Map<String, Object> book = new HashMap<>();
                                book.put("BOOK_ID", BookCommentBottomDialog.this.book.getId());
                                book.put("BOOK_NAME", BookCommentBottomDialog.this.book.getName());
                                book.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(BookCommentBottomDialog.this.book));
                                book.put("BOOK_AUTHOR", BookCommentBottomDialog.this.book.getAuthor() != null ? BookCommentBottomDialog.this.book.getAuthor().getName() : "");
                                Map<String, Object> extras = new HashMap<>();
                                comment.setExtras(extras);
                                extras.put("BOOK", book);

                                // Stored with the comment as a boolean from
                                // SubscriptionPlanService.hasRegistered.
                                extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                                // If this throws, control jumps to the catch. The error toast is
                                // shown, the text stays in the box, and no reload happens.
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);

                                // Posted from the worker thread so realtime subscribers see the
                                // new comment without waiting for the reload.
                                EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));

                                clearFocus();
                                new Handler(Looper.getMainLooper()).post(() -> checkSendButtonStatus());
                                // The community lists show book comments too, so their
                                // cached pages are cleared.
                                com.nortazo.orange.ui.community.CommentDialog.clearParentData();

                                // Runs only after addComment returned, so the reload follows a
                                // successful send.
                                postToReloadDataList();
                            } catch (Exception e) {
                                new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_send_error_fail", CuteToast.ERROR)));
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Posted to the main thread because it touches the keyboard and the input view. Failures are
     * printed and ignored.
     */
    private void clearFocus() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(txtInputComment.getWindowToken(), 0);
                txtInputComment.clearFocus();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Resets the list state on the main thread so the first page is fetched again. The text is
     * emptied, the list and cursor cleared, and the cached first page dropped, so fetchDataList
     * passes its empty-list check and queries the service. After one second the fetch runs. After
     * two seconds the list scrolls to the top and the count is computed again.
     */
    private void postToReloadDataList() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                txtInputComment.getEditText().setText("");
                recyclerView.getRecycledViewPool().clear();
                dataList.clear();
                lastDocument = null;
                txtNoData.setVisibility(View.GONE);

                String lastDataRelatedBookDetailCommentCacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId();
                BookCacheService.getInstance().clearCacheData(activity, lastDataRelatedBookDetailCommentCacheKey);

                // Tells other subscribers that this book has a new comment.
                EventBusUtils.post(new OnNewCommentEvent(book.getId()));

                new Handler(Looper.getMainLooper()).postDelayed(() -> fetchDataList(), 1000);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        recyclerView.getLayoutManager().scrollToPosition(0);
                        asyncCalcBookComments(book.getId());
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 2000);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * A blank text, meaning empty or only whitespace, disables the button and tints the icon
     * colorTextGray. Any other text enables it with colorText.
     */
    private void checkSendButtonStatus() {
        if (StringUtils.isBlank(txtInputComment.getEditText().getText().toString())) {
            layoutSendComment.setEnabled(false);
            layoutSendComment.setClickable(false);
            imageViewSendComment.setColorFilter(ContextCompat.getColor(activity, R.color.colorTextGray), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            layoutSendComment.setEnabled(true);
            layoutSendComment.setClickable(true);
            imageViewSendComment.setColorFilter(ContextCompat.getColor(activity, R.color.colorText), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The count is stored as a string under BOOK_REVIEW_COUNT_ plus the book id. It is reused
     * while isExistsWithExpiration accepts it for Const.TWO_DAY, otherwise it is queried with
     * countOfBookComments and saved again. The text is set on the main thread.
     */
    private void asyncCalcBookComments(String bookId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String key = "BOOK_REVIEW_COUNT_" + book.getId();
                    RealmState realmState = null;

                    long count = 0;
                    // Use the cached count if it is still fresh, otherwise query and cache it
                    if (stateRepository.isExistsWithExpiration(key, Const.TWO_DAY)) {
                        // The stored value was written with String.valueOf, so Long.valueOf reads
                        // it back. A bad value throws and is only logged.
                        count = Long.valueOf(stateRepository.getValueById(key));
                    } else {
                        count = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfBookComments(bookId);

                        realmState = new RealmState(key, String.valueOf(count));
                        stateRepository.save(realmState);
                    }

                    long finalCount = count;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // The label is looked up by resource name through
                            // MainActivity.mainActivityInstance and formatted with the count made
                            // by NumberUtils.formatViewCount.
                            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                            String text = langUtils.getStringResourceByName("title_book_comment_num_of_comments");
                            text = String.format(text, NumberUtils.formatViewCount(finalCount));
                            txtNumOfComments.setText(text);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

    }

    /**
     * Skips a null list and any comment the list already contains by Comment.equals. Every shown
     * caller appends.
     */
    private void addDataItem(Comment comment, boolean atHeader) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(comment)) {
            return;
        }

        if (atHeader) {
            dataList.add(0, comment);
        } else {
            dataList.add(comment);
        }
    }

    /**
     * Adds items one at a time in list order. With atHeader true, each item goes to the front, so
     * [a, b] ends up as [b, a, ...].
     */
    private void addDataItem(List<Comment> commentList, boolean atHeader) {
        for (Comment comment : commentList) {
            addDataItem(comment, atHeader);
        }
    }

    /**
     * Posts the hide so it can be called from the worker threads.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                progressBar.setVisibility(View.GONE);
            });
        } catch (Exception ignored) {
        }

    }


    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * Runs on the main thread. A review opens ReviewEditorActivity with the review id and the
     * book's id and name. A quote opens QuoteDialog, and any other type opens CommentDialog. Both
     * dialogs are non-cancelable, and they are shown outside any try, so a failed cast of activity
     * throws here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
        if (CommentType.review.equals(comment.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", book.getId());
                bundle.putString("bookName", book.getName());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } catch (Exception exception) {
                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
            }
        } else if (CommentType.quote.equals(comment.getType())) {
            QuoteDialog quoteDialog = new QuoteDialog(activity, book, event.getComment());
            quoteDialog.setCancelable(false);
            quoteDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
        } else {
            CommentDialog commentDialog = new CommentDialog(activity, book, event.getComment());
            commentDialog.setCancelable(false);
            commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
