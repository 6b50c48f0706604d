/*
 * Shows a public profile for a user passed as JSON in the launching intent: avatar, name, short
 * description, counts of collections and comments, a share button and a grid of the user's
 * portfolio books. onCreate decodes the user, then init binds the header through checkLogin and
 * the grid through initPortfolio. Each remote load (portfolio title, both counts, description,
 * portfolio books) runs on its own plain thread and hands results back through a main-looper
 * Handler or runOnUiThread before touching views. The shared dataList backs the grid adapter, and
 * onResume redraws it and fetches books only while it is still empty.
 */
package com.nortazo.orange.ui.userdetailpublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.PortfolioService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.userdetail.UserDetailCollectionActivity;
import com.nortazo.orange.ui.userdetail.UserDetailCommentActivity;
import com.nortazo.orange.ui.userdetail.listview.PortfolioBookAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers with the app event bus between onStart and onStop, so it only receives events while
 * visible.
 */
public class PublicUserDetailActivity extends NoInternetBarActivity {
    private View root;
    private Activity activity;
    private PublicUserDetailViewModel viewModel;
    private PortfolioBookAdapter recyclerViewAdapter;
    /**
     * This same list instance is handed to the PortfolioBookAdapter and only grows through
     * addDataItem, so a non-empty list also marks the books as already fetched for
     * fetchPortfolioDataList.
     */
    private List<UserPortfolioBook> dataList = new ArrayList<>();
    /**
     * Stays empty until getUserPortfolio runs on a worker thread, which reassigns it;
     * updatePortfolioNumOfBooks later reads it on the main thread.
     */
    private Optional<UserPortfolio> userPortfolioOptional = Optional.empty();
    private RecyclerView recyclerView;
    private AlertDialog progressDialog;
    public String lastCacheCoverUrl = null;
    private TextView txtPortfolioTitle;
    private TextView txtPortfolioNumOfBooks;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutNoData;
    private ProgressBar progressSearchResult;

    /**
     * Stays null when the intent has no "user" extra; showLoginResult then shows the launcher icon
     * and hides the name section.
     */
    private User user;

    private LinearLayout layoutSignOut;
    private LinearLayout layoutDesc;
    private TextView txtDesc;
    private LinearLayout layoutSignOutParent;
    private LinearLayout layoutCountOfCollection;
    private LinearLayout layoutCountOfComment;
    private TextView txtCountOfCollection;
    private TextView txtCountOfComment;
    private Gson gson = new Gson();

    private ImageView imageViewAvatar;
    private TextView txtUserName;
    private FloatingActionButton btnClose;
    private FloatingActionButton btnShare;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_public_user_detail);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        // The user arrives as a JSON string; the anonymous TypeToken subclass carries the User
        // type to JsonUtils for decoding.
        if(bundle.containsKey("user")) {
            String jsonObj = bundle.containsKey("user") ? (String) bundle.get("user") : null;
            TypeToken<User> typeToken = new TypeToken<User>() {};
            user = JsonUtils.jsonToObject(jsonObj, typeToken);
        }
        // Must follow setContentView, because every init step looks views up in the inflated
        // layout.
        init(activity);
    }

    private void init(Activity activity) {
        // Header views and their loaders are set up first, then the portfolio grid; neither step
        // waits for the other's worker threads.
        checkLogin(activity);
        initPortfolio(activity);
    }


    private void initPortfolio(Activity activity) {
        txtPortfolioTitle = activity.findViewById(R.id.txtPortfolioTitle);
        txtPortfolioNumOfBooks = activity.findViewById(R.id.txtPortfolioNumOfBooks);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        layoutNoData = activity.findViewById(R.id.layoutNoData);
        // The grid is built here in onCreate, so recyclerView and recyclerViewAdapter already
        // exist when onResume calls showPortfolioResult.
        initPortfolioDataList(activity);
        checkPortfolioTitle();
    }

    /**
     * isInitLoad is true only when called after a fetch and false from onResume, so only a
     * finished fetch may switch the no-data view. On the first resume the list is empty, so
     * results are hidden and no-data is left as laid out; if the fetch then returns zero books,
     * the call with true shows no-data.
     */
    private void showPortfolioResult(boolean isInitLoad) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isInitLoad) {
                layoutNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Drop recycled views before refreshing the list
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isInitLoad) {
                layoutNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initPortfolioDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        int numOfItems = UIUtils.calcNumOfItemsFavourite(this.activity);
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(this.activity, numOfItems, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Called from onCreate before any worker thread has filled userPortfolioOptional, so the
        // adapter receives null here as the portfolio, together with the shared dataList.
        recyclerViewAdapter = new PortfolioBookAdapter(this.activity, userPortfolioOptional.isPresent() ? userPortfolioOptional.get() : null,this.dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);
    }


    /**
     * Resolves the portfolio on a worker thread, then posts the title to the main thread. A
     * missing portfolio or a blank name, such as "  ", falls back to the localized
     * "title_user_detail_portfolio" string. As a side effect, getUserPortfolio also refreshes
     * userPortfolioOptional.
     */
    private void checkPortfolioTitle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String title;
                    String portfolioName;
                    portfolioName = "";
                    Optional<UserPortfolio> portfolio = getUserPortfolio();
                    if (portfolio.isPresent()) {
                        portfolioName = portfolio.get().getName();
                    }
                    if (StringUtils.isBlank(portfolioName)) {
                        title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_detail_portfolio");
                    } else {
                        title = portfolioName;
                    }
                    // TextView changes must run on the UI thread, so the title computed off-thread
                    // is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            txtPortfolioTitle.setText(title);
                        } catch (Exception ex) {
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Stores the result in the field as well as returning it, so updatePortfolioNumOfBooks, which
     * reads only the field, sees the portfolio just loaded.
     */
    private Optional<UserPortfolio> getUserPortfolio() {
        userPortfolioOptional = PortfolioService.getInstance().getUserPortfolioWithCache(this.user);
        return userPortfolioOptional;
    }

    /**
     * Runs at most once per screen while books exist: once dataList is non-empty, later resumes
     * return at once. If a fetch yields nothing, each resume tries again. The spinner is shown on
     * the main thread before the worker starts.
     */
    private void fetchPortfolioDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = getNetwork(activity);
                    // No active network means nothing is fetched; the error dialog must be posted
                    // to the UI thread, and the finally block still hides the spinner.
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }
                    Optional<UserPortfolio> portfolio = getUserPortfolio();
                    // Called only after getUserPortfolio has updated the field that the posted
                    // count reads.
                    updatePortfolioNumOfBooks();
                    List<UserPortfolioBook> portfolioBooks;
                    if (portfolio.isPresent()) {
                        // The map's values are copied into a new list, so the sort below reorders
                        // only this list, not the portfolio's own map.
                        portfolioBooks = new ArrayList<>(portfolio.get().getPortfolioBooks().values());
                    } else {
                        portfolioBooks = new ArrayList<>();
                    }
                    // Sorts by weight, ascending: weights 3, 1, 2 come out as 1, 2, 3. List.sort
                    // is stable, so equal weights keep the map's value order.
                    portfolioBooks.sort((b1, b2) -> {
                        return b1.getWeight().compareTo(b2.getWeight());
                    });
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Added on the UI thread that the grid reads the list on. Duplicates
                            // are skipped by equals(), so the shown list can be shorter than the
                            // count posted by updatePortfolioNumOfBooks, which uses the size of
                            // the portfolio's book map.
                            addDataItem(portfolioBooks, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            showPortfolioResult(true);
                            hideProgressBar(progressSearchResult);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // finally runs on every exit, including the no-network return and any caught
                    // exception, so the spinner is always asked to hide.
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Formats the book count on the main thread from whatever userPortfolioOptional holds when the
     * Runnable runs, counting 0 when it is empty. The resource pattern is wrapped in parentheses
     * before formatting: a pattern "%d books" with 4 books gives "(4 books)". The pattern must
     * therefore take one integer argument.
     */
    private void updatePortfolioNumOfBooks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    final int numOfBooks = userPortfolioOptional.isPresent() ? userPortfolioOptional.get().getPortfolioBooks().size() : 0;
                    String msg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_portfolio_num_of_books_pattern");
                    String displayMsg = String.format( "("+ msg +")", numOfBooks);
                    txtPortfolioNumOfBooks.setText(displayMsg);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Can be called from worker threads, because the visibility change goes through runOnUiThread;
     * any exception while posting is ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e){}
    }

    /**
     * A null list makes this a no-op, and an item already present by equals() is skipped. Pinned
     * items go to the front: adding C pinned to [A, B] gives [C, A, B], while adding A again
     * leaves the list unchanged.
     */
    private void addDataItem(UserPortfolioBook dataItem, boolean isPinned) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(dataItem)) {
            return;
        }
        if (isPinned) {
            dataList.add(0, dataItem);
        } else {
            dataList.add(dataItem);
        }
    }

    /**
     * Unpinned items keep their input order. Pinned items are each put at the front, so pinning
     * [X, Y] leaves Y before X at the head.
     */
    private void addDataItem(List<UserPortfolioBook> dataItems, boolean isPinned) {
        for(UserPortfolioBook item: dataItems) {
            addDataItem(item, isPinned);
        }
    }

    /**
     * Binds the header views and the close button, then the share, count and description loaders,
     * and fills avatar and name last. btnShare must be looked up before checkShare attaches its
     * listener.
     */
    private void checkLogin(Activity activity) {
        imageViewAvatar = activity.findViewById(R.id.imageViewAvatar);
        txtUserName = activity.findViewById(R.id.txtUserName);
        layoutSignOut = activity.findViewById(R.id.layoutSignOut);
        layoutSignOutParent = activity.findViewById(R.id.layoutSignOutParent);
        layoutCountOfCollection = activity.findViewById(R.id.layoutCountOfCollection);
        txtCountOfCollection = activity.findViewById(R.id.txtCountOfCollection);
        layoutCountOfComment = activity.findViewById(R.id.layoutCountOfComment);
        txtCountOfComment = activity.findViewById(R.id.txtCountOfComment);
        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        btnShare = activity.findViewById(R.id.btnShare);
        checkShare();
        checkCountOfCollection();
        checkCountOfComment();
        checkDesc();
        showLoginResult();

    }

    /**
     * A click opens UserDetailCollectionActivity for this user in public_mode. A worker thread
     * fills the count, reusing a value cached per user under
     * "LAST_DATA_USER_COLLECTION_COUNT_PUBLIC_" plus the user id when isExistsWithExpiration
     * accepts it for Const.ONE_DAY. Otherwise it asks the TAMARIND_FIREBASE service and saves the
     * new value.
     */
    private void checkCountOfCollection() {
        try {
            layoutCountOfCollection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", user.getId());
                        bundle.putString("userName", user.getName());
                        bundle.putString("publicAccess", PublicAccessEnum.public_mode.name());
                        Intent intent = new Intent(activity, UserDetailCollectionActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Long result;
                        String  cacheId = "LAST_DATA_USER_COLLECTION_COUNT_PUBLIC_" + user.getId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Long cachedCount = 0l;
                        if (stateRepository.isExistsWithExpiration(cacheId, Const.ONE_DAY)) {
                            String cachedValue = stateRepository.getValueById(cacheId);
                             // The count is stored as text with toString and read back with
                             // parseLong: 1234 becomes "1234" and then 1234 again.
                             cachedCount = Long.parseLong(cachedValue);
                             result = cachedCount;
                        } else {
                            Long remoteCount = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfUserCollection(user.getId(), PublicAccessEnum.public_mode);
                            result = remoteCount;
                            // Saving after a remote read lets the next open of this profile inside
                            // the expiry window skip the service call.
                            stateRepository.save(new RealmState(cacheId, remoteCount.toString()));
                        }
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                txtCountOfCollection.setText(NumberUtils.formatViewCount(result));
                            } catch (Exception ex) {
                            }
                        });

                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Works like checkCountOfCollection, but with its own cache key prefix, the comment count
     * service call and UserDetailCommentActivity as the click target.
     */
    private void checkCountOfComment() {
        try {
            layoutCountOfComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", user.getId());
                        bundle.putString("userName", user.getName());
                        bundle.putString("publicAccess", PublicAccessEnum.public_mode.name());
                        Intent intent = new Intent(activity, UserDetailCommentActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Long result;
                        String  cacheId = "LAST_DATA_USER_COMMENT_COUNT_PUBLIC_" + user.getId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Long cachedCount = 0l;
                        // The collection and comment counts keep separate cache entries, so one
                        // can come from the cache while the other is fetched.
                        if (stateRepository.isExistsWithExpiration(cacheId, Const.ONE_DAY)) {
                            String cachedValue = stateRepository.getValueById(cacheId);
                            cachedCount = Long.parseLong(cachedValue);
                            result = cachedCount;
                        } else {
                            Long remoteCount = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfUserComment(user.getId(), PublicAccessEnum.public_mode);
                            result = remoteCount;
                            stateRepository.save(new RealmState(cacheId, remoteCount.toString()));
                        }
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                txtCountOfComment.setText(NumberUtils.formatViewCount(result));
                            } catch (Exception ex) {
                            }
                        });

                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Loads the profile on a worker thread and makes two posts to the main looper. The first shows
     * the description block only when a profile exists and its short description is not blank. The
     * second sets the text, using "" for a null description. Posts to one looper run in order, so
     * visibility is settled before the text is set.
     */
    private void checkDesc() {
        try {
            layoutDesc = activity.findViewById(R.id.layoutDesc);
            txtDesc = activity.findViewById(R.id.txtDesc);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Optional<UserProfile> remoteProfileOptional = UserService.getInstance().getRemoteProfileWithCache(user.getId());
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (remoteProfileOptional.isPresent()) {
                                if (StringUtils.isNotBlank(remoteProfileOptional.get().getShortDesc())) {
                                    layoutDesc.setVisibility(View.VISIBLE);
                                } else {
                                    layoutDesc.setVisibility(View.GONE);
                                }
                            } else {
                                layoutDesc.setVisibility(View.GONE);
                            }
                        });
                        if (remoteProfileOptional.isPresent()) {
                            UserProfile remoteProfile = remoteProfileOptional.get();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtDesc.setText(remoteProfile.getShortDesc() == null ? "" : remoteProfile.getShortDesc());
                                } catch (Exception ex) {
                                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                }
                            });
                        }

                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds the link as the "cloudflare_links_uri" resource, then "/users/", then the user id.
     * The plain text is the name, a blank line, the invite message, a blank line and that link. An
     * HTML variant comes from a separate pattern with the name, app name and link.
     */
    private void checkShare() {
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri tamarindFirebaseEndpoint = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.users.name() + "/" + user.getId());
                    String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                    String message = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_detail_invite"), user.getName(), appName);
                    String htmlText = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_detail_invite_html"), user.getName(), appName, tamarindFirebaseEndpoint.toString());
                    String subject = user.getName();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/html");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + message + "\n\n" + tamarindFirebaseEndpoint);
                    shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
                    try {
                        // The inner catch handles only a missing share target, with a warning
                        // toast. Other failures, such as formatting the resource patterns, reach
                        // the outer catch and show the error toast instead.
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                    } catch (ActivityNotFoundException ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                    }
                } catch (Exception ex) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }

            }
        });
    }

    /**
     * With a photo URL, Glide loads it circle-cropped, using default_image on error or a null
     * model. Without one, a round letter avatar uses the name's first character and
     * ColorGenerator.MATERIAL keyed by user id, so the same user always gets the same color. An
     * empty name makes charAt throw; the exception is logged and the avatar is left as laid out.
     */
    private void showLoginResult() {
        if (user != null) {
            String userName = user.getName();
            String photoUrl = user.getPhotoUrl();
            if(photoUrl != null) {
                try {
                    // Loading through the application context ties the Glide request to the app's
                    // lifecycle rather than this activity's.
                    Glide.with(activity.getApplicationContext()).load(photoUrl)
                            .transform(new CircleCrop())
                            .apply(GlideConst.avatarRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imageViewAvatar);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            } else {
                try {
                    String letter = String.valueOf(userName.charAt(0));
                    int color = ColorGenerator.MATERIAL.getColor(user.getId());
                    TextDrawable drawable = TextDrawable.builder().buildRound(letter, color);
                    imageViewAvatar.setImageDrawable(drawable);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
            txtUserName.setText(userName);
            layoutSignOutParent.setVisibility(View.VISIBLE);
        } else {
            imageViewAvatar.setImageResource(R.drawable.ic_launcher_xxxhdpi);
            layoutSignOutParent.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when no network is active, which fetchPortfolioDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws any books already held before the fetch, so a returning screen shows its list at
        // once; the fetch itself does nothing once dataList is filled.
        showPortfolioResult(false);
        fetchPortfolioDataList();
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so each visible period has exactly one event bus
        // registration.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

}
