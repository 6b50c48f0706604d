/*
 * Shows the signed-in user's own profile screen: avatar, name, email, short description, counts of
 * favourite books, collections and comments, and a grid of the books in the user's default
 * portfolio. onCreateView looks up and wires the views through checkLogin and initPortfolio, and
 * onResume reruns most of those steps to refresh the screen. Counts, description and portfolio
 * load on plain worker threads and hand their results back to the main thread through a Handler or
 * runOnUiThread. The portfolio and its book list live in static fields shared by every instance,
 * and EventBus handlers edit them as books are added, changed, removed or reordered and as the
 * user signs in or out.
 */
package com.nortazo.orange.ui.userdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnAddPortfolioBookEvent;
import com.nortazo.orange.model.event.OnChangedAvatarEvent;
import com.nortazo.orange.model.event.OnChangedDisplayNameEvent;
import com.nortazo.orange.model.event.OnChangedPortfolioNameEvent;
import com.nortazo.orange.model.event.OnChangedShortDescEvent;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.orange.model.event.OnDeletePortfolioBookEvent;
import com.nortazo.orange.model.event.OnLoginSuccessEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnMainActivityResultEvent;
import com.nortazo.orange.model.event.OnReLoginEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSyncMyUserdetailStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnUpdateMyUserdetailStatusEvent;
import com.nortazo.orange.model.event.OnUpdatePortfolioBookEvent;
import com.nortazo.orange.model.event.OnUpdatePortfolioOrderEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.BookCacheKey;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.PortfolioService;
import com.nortazo.orange.service.UserCacheService;
import com.nortazo.orange.service.UserProfileService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.login.UpdateAvatarDialog;
import com.nortazo.orange.ui.activity.login.UpdateDisplaynameDialog;
import com.nortazo.orange.ui.activity.login.UpdateShortDescDialog;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.IHiddenFragment;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.common.NoInternetFragment;
import com.nortazo.orange.ui.setting.SettingActivity;
import com.nortazo.orange.ui.userdetail.listview.PortfolioBookAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.EmailUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IHiddenFragment so the host can record whether the fragment is hidden. That flag is
 * saved in onSaveInstanceState and read back in onCreate.
 */
public class PrivateUserDetailFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Message codes that the logout confirmation dialog sends to ConfirmLogoutItem: CONFIRM from
     * the positive button, CANCEL from the negative one.
     */
    public static final int CANCEL = 1;
    public static final int CONFIRM = 0;

    // Books of the user's portfolio
    public static List<UserPortfolioBook> dataList = new ArrayList<>();
    /**
     * Replaced by a new PortfolioBookAdapter each time initPortfolioDataList runs. Because it is
     * static, every handler here notifies whichever adapter was built last, and that adapter reads
     * dataList.
     */
    public static PortfolioBookAdapter recyclerViewAdapter;
    /**
     * Cached default portfolio of the signed-in user. Empty means not loaded yet: getUserPortfolio
     * fills it on demand, while cleanPortfolio and the reorder handler reset it to force a reload.
     */
    public static Optional<UserPortfolio> userPortfolioOptional = Optional.empty();

    /**
     * The single instance handed out by getInstance.
     */
    private static PrivateUserDetailFragment INSTANCE;
    private PrivateUserDetailViewModel viewModel;
    private View root;

    private ImageView imageViewAvatarSignUp;
    private ImageView imageViewAvatar;
    private TextView txtUserName;
    private LinearLayout layoutEmail;
    private TextView txtEmail;
    private LinearLayout layoutSignUp;
    private LinearLayout layoutSignUpParent;
    private LinearLayout layoutSignOut;
    private LinearLayout layoutSignOutParent;
    private LinearLayout layoutEditProfile;
    private LinearLayout layoutSetting;
    private LinearLayout layoutShare;
    private LinearLayout layoutCountOfBook;
    private TextView txtCountOfBook;
    private LinearLayout layoutCountOfCollection;
    private TextView txtCountOfCollection;
    private LinearLayout layoutCountOfComment;
    private TextView txtCountOfComment;

    private FirebaseAuth firebaseAuth;
    /**
     * Firebase user cached by checkLogin and showLoginResult. The share and email-copy handlers
     * read it, and doSignOut sets it to null.
     */
    private FirebaseUser currentUser;
    /**
     * doSignOut creates a new progress dialog here on every call.
     */
    private AlertDialog progressDialog;
    /**
     * Kept so the image-picker result, which arrives later through OnMainActivityResultEvent, can
     * be handed to the avatar dialog that is on screen.
     */
    private UpdateAvatarDialog updateAvatarDialog;
    private LinearLayout layoutDesc;
    private TextView txtDesc;

    /**
     * Starts true. setHidden updates it, and onSaveInstanceState stores it so a recreated fragment
     * can hide itself again.
     */
    private boolean isHidden = true;
    private String lastCacheCoverUrl = null;
    private Activity activity;
    private RecyclerView recyclerView;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;

    private TextView txtPortfolioTitle;
    private LinearLayout layoutEditPortfolio;
    private TextView txtPortfolioNumOfBooks;

    /**
     * Returns one shared instance and creates it on first use. Each call, including the first,
     * also resets lastCacheCoverUrl to null.
     */
    public static PrivateUserDetailFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PrivateUserDetailFragment();
        }
        INSTANCE.cleanCacheCover();
        return INSTANCE;
    }

    private void cleanCacheCover() {
        this.lastCacheCoverUrl = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, the hidden flag saved by onSaveInstanceState decides whether the
        // parent fragment manager hides this fragment again. A missing key reads as false, which
        // leaves the fragment shown.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false);
            if (hidden) {
                getParentFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view and the activity are stored in fields before init runs, because the setup
        // methods read both: checkDesc finds its views through root, and the loaders post back
        // through activity.
        viewModel = ViewModelProviders.of(this).get(PrivateUserDetailViewModel.class);
        root = inflater.inflate(R.layout.fragment_private_user_detail, container, false);
        activity = getActivity();
        init(root);
        return root;
    }

    /**
     * The header and account section is set up first, then the portfolio section.
     */
    private void init(View root) {
        checkLogin(root);
        initPortfolio(root);
    }

    /**
     * Finds the portfolio views, attaches a fresh adapter, then wires the edit menu and starts
     * loading the title. The books themselves are loaded later, when onResume calls
     * fetchPortfolioDataList.
     */
    private void initPortfolio(View root) {
        this.txtPortfolioTitle = root.findViewById(R.id.txtPortfolioTitle);
        this.layoutEditPortfolio = root.findViewById(R.id.layoutEditPortfolio);
        this.txtPortfolioNumOfBooks = root.findViewById(R.id.txtPortfolioNumOfBooks);
        this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        this.progressSearchResult = root.findViewById(R.id.progressSearchResult);
        this.txtNoData = root.findViewById(R.id.txtNoData);

        initPortfolioDataList(root);

        checkEditPortfolio();
        checkPortfolioTitle();
    }

    /**
     * Switches between the results grid and the empty state based on the current dataList. When
     * isDoCheckEmpty is false, the no-data label is left as it was, so calls made before loading
     * finishes do not touch it. When it is true, the label is shown for an empty list and hidden
     * otherwise.
     */
    private void showPortfolioResult(boolean isDoCheckEmpty) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isDoCheckEmpty) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // Gives the adapter the current portfolio (or null when none is cached) and the list
            // before notifying it, since initPortfolioDataList may have built a new adapter in the
            // meantime.
            PrivateUserDetailFragment.recyclerViewAdapter.setPortfolio(userPortfolioOptional.isPresent() ? userPortfolioOptional.get() : null);
            PrivateUserDetailFragment.recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool makes the grid bind fresh holders instead of reusing
            // ones built for earlier data.
            recyclerView.getRecycledViewPool().clear();
            PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isDoCheckEmpty) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initPortfolioDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // The column count comes from UIUtils.calcNumOfItemsFavourite for this activity. The grid
        // scrolls vertically and is not reversed.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, numOfItems, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // call the constructor
        recyclerViewAdapter = new PortfolioBookAdapter(activity,
                userPortfolioOptional.isPresent() ? userPortfolioOptional.get() : null,
                dataList,
                false);

        // set the adapter object to the Recyclerview
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Shows the portfolio edit button only to a signed-in user and attaches its menu, which offers
     * renaming the portfolio, opening the reorder screen or adding a book. Each call attaches the
     * listener again, replacing the earlier one.
     */
    private void checkEditPortfolio() {
        try {
            if (UserService.getInstance().isSignedIn()) {
                layoutEditPortfolio.setVisibility(View.VISIBLE);
            } else {
                layoutEditPortfolio.setVisibility(View.GONE);
            }

            layoutEditPortfolio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Effect
                        AlphaAnimationUtils.start(view);

                        // Logic
                        Optional<UserPortfolio> userPortfolioOptional = getUserPortfolio();
                        // When there is no portfolio, the click does nothing. getUserPortfolio
                        // returns empty whenever nobody is signed in.
                        if (!userPortfolioOptional.isPresent()) {
                            return;
                        }

                        // maxWeight becomes the highest book weight in the list, counting null
                        // weights as 0, and stays 0 for an empty list. For example, weights 3,
                        // null and 7 give 7. The value is passed to AddPortfolioBookDialog.
                        Integer maxWeight = 0;
                        if (PrivateUserDetailFragment.dataList != null
                                && org.apache.commons.collections4.CollectionUtils.isNotEmpty(PrivateUserDetailFragment.dataList)) {
                            java.util.Comparator<Integer> comparator = (a, b) -> {
                                return a.compareTo(b);
                            };
                            maxWeight = PrivateUserDetailFragment.dataList
                                    .stream()
                                    .map(item -> {
                                        return item.getWeight() == null ? 0 : item.getWeight().intValue();
                                    })
                                    .max(comparator)
                                    .get();
                        }


                        final Integer finalMaxWeight = maxWeight;
                        // The menu is anchored on the portfolio title and opens centred.
                        PopupMenu popup = new PopupMenu(activity, txtPortfolioTitle);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.portfolio_options_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    switch (item.getItemId()) {
                                        case R.id.btnChangeName: {
                                            // The rename dialog starts from the title as currently
                                            // shown. That text may be the localized default title
                                            // rather than a stored portfolio name.
                                            UpdatePortfolioNameDialog updatePortfolioNameDialog = new UpdatePortfolioNameDialog(activity,
                                                    userPortfolioOptional.get(),
                                                    txtPortfolioTitle.getText().toString());
                                            updatePortfolioNameDialog.setCancelable(false);
                                            updatePortfolioNameDialog.show(getChildFragmentManager(), "updatePortfolioNameDialog");
                                        }
                                        break;
                                        case R.id.btnSort: {
                                            if (!userPortfolioOptional.isPresent()) {
                                                break;
                                            }
                                            Bundle bundle = new Bundle();
                                            // The reorder activity receives the whole portfolio
                                            // serialized to JSON under the key "portfolio".
                                            bundle.putString("portfolio", JsonUtils.objectToJson(userPortfolioOptional.get()));
                                            Intent intent = new Intent(activity, PortfolioBookReorderableActivity.class);
                                            intent.putExtras(bundle);
                                            activity.startActivity(intent);
                                        }
                                        break;
                                        case R.id.btnAddBook: {
                                            // Adding is refused once the list holds
                                            // Const.MAX_USER_PORTFOLIO_SIZE books or more: a
                                            // warning toast is posted and no dialog opens.
                                            if (PrivateUserDetailFragment.dataList.size() >= Const.MAX_USER_PORTFOLIO_SIZE) {
                                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_portfolio_exceed_size", CuteToast.WARN));
                                                return true;
                                            }
                                            AddPortfolioBookDialog addPortfolioBookDialog = new AddPortfolioBookDialog(activity,
                                                    userPortfolioOptional.get(),
                                                    finalMaxWeight);
                                            addPortfolioBookDialog.setCancelable(false);
                                            addPortfolioBookDialog.show(getChildFragmentManager(), "addPortfolioBookDialog");
                                        }
                                        break;
                                    }
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }

                                // Every menu item is reported as consumed, whether or not a case
                                // handled it.
                                return true;
                            }
                        });
                        popup.setGravity(Gravity.CENTER);
                        popup.show();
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
     * Resolves the title on a worker thread because getUserPortfolio may call PortfolioService,
     * then sets it on the main thread. A blank or missing portfolio name falls back to the
     * localized string title_user_detail_portfolio.
     */
    private void checkPortfolioTitle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String portfolioName = "";
                    Optional<UserPortfolio> userPortfolioOptional = getUserPortfolio();
                    if (userPortfolioOptional.isPresent()) {
                        portfolioName = userPortfolioOptional.get().getName();
                    }
                    String title = StringUtils.isBlank(portfolioName) ? new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_user_detail_portfolio") : portfolioName;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            txtPortfolioTitle.setText(title);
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
     * Returns the cached default portfolio and loads it on first need. Signed-out users get empty,
     * and a cached value is returned as is. Otherwise the current user's default portfolio is
     * fetched, or created through addDefaultPortfolio when PortfolioService reports that none
     * exists. It is called from worker threads and the main thread alike, and writes the static
     * cache from whichever thread calls it.
     */
    private Optional<UserPortfolio> getUserPortfolio() {
        if (!UserService.getInstance().isSignedIn()) {
            return Optional.empty();
        }

        if (PrivateUserDetailFragment.userPortfolioOptional.isPresent()) {
            return PrivateUserDetailFragment.userPortfolioOptional;
        }


        User currentUser = UserService.getInstance().getCurrentUser();

        if (!PortfolioService.getInstance().isExists(currentUser)) {
            PrivateUserDetailFragment.userPortfolioOptional = PortfolioService.getInstance().addDefaultPortfolio(activity, currentUser);
        } else {
            PrivateUserDetailFragment.userPortfolioOptional = PortfolioService.getInstance().getDefaultPortfolio(currentUser);
        }

        return PrivateUserDetailFragment.userPortfolioOptional;
    }

    /**
     * Returns the active network, or null when the device has none. fetchPortfolioDataList treats
     * null as offline.
     */
    private NetworkInfo getNetwork(Activity act) {
        ConnectivityManager cm =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Loads the portfolio's books only while dataList is empty, so a reload needs the list cleared
     * first, as cleanPortfolio and the reorder handler do. The work runs on a new thread, and the
     * UI updates are posted back to the main thread.
     */
    private void fetchPortfolioDataList() {
        if (!CollectionUtils.isEmpty(PrivateUserDetailFragment.dataList)) {
            return;
        }

        // Show progress
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    // Check network healthy status
                    NetworkInfo network = getNetwork(activity);
                    // When offline, an error dialog is shown and the list stays empty.
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Books come from the values of the portfolio's book map. That map carries
                        // no order here, so the books are sorted by ascending weight: weights 5, 1
                        // and 3 end up as 1, 3, 5. A signed-out user gets an empty list.
                        final List<UserPortfolioBook> books = new ArrayList<>();
                        if (UserService.getInstance().isSignedIn()) {
                            Optional<UserPortfolio> userPortfolioOptional = getUserPortfolio();
                            if (userPortfolioOptional.isPresent()) {
                                books.addAll(userPortfolioOptional.get().getPortfolioBooks().values());
                            }


                            java.util.Comparator<UserPortfolioBook> comparator = (a, b) -> {
                                return a.getWeight().compareTo(b.getWeight());
                            };
                            books.sort(comparator);
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appends after any existing entries and skips books already in
                                // the list, as decided by UserPortfolioBook.equals. Done on the
                                // main thread, where the shared list is read.
                                addDataItem(books, false);
                                // Next come the count, the adapter, the result visibility and the
                                // progress bar. showPortfolioResult gets true, so an empty
                                // portfolio shows the no-data label.
                                updatePortfolioNumOfBooks();
                                recyclerViewAdapter.notifyDataSetChanged();
                                showPortfolioResult(true);
                                hideProgressBar(progressSearchResult);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Hide progress
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Always posts to the main looper, so it can be called from any thread. The count is the size
     * of dataList, or 0 when no portfolio is cached. The localized pattern is wrapped in
     * parentheses and formatted with that count, so a pattern of "%d books" with 4 books would
     * read "(4 books)".
     */
    private void updatePortfolioNumOfBooks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    int numOfBooks = userPortfolioOptional.isPresent() ? dataList.size() : 0;
                    String txtNumOfBooks = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_portfolio_num_of_books_pattern");
                    txtNumOfBooks = String.format("(" + txtNumOfBooks + ")", numOfBooks);
                    txtPortfolioNumOfBooks.setText(txtNumOfBooks);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }

        });

    }

    /**
     * Posts the hide to the UI thread so worker threads can call it. Any exception thrown while
     * posting is ignored.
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

    /**
     * Adds one book unless an equal one is already present. isAddFirst inserts it at index 0;
     * otherwise it goes at the end. A null dataList makes this a no-op.
     */
    private void addDataItem(UserPortfolioBook book, boolean isAddFirst) {
        if (PrivateUserDetailFragment.dataList != null && !PrivateUserDetailFragment.dataList.contains(book)) {
            if (isAddFirst) {
                PrivateUserDetailFragment.dataList.add(0, book);
            } else {
                PrivateUserDetailFragment.dataList.add(book);
            }
        }
    }

    /**
     * Adds each book in turn with the single-book method. With isAddFirst true the books end up
     * reversed at the front: adding A and then B gives B, A.
     */
    private void addDataItem(List<UserPortfolioBook> books, boolean isAddFirst) {
        for (UserPortfolioBook book : books) {
            this.addDataItem(book, isAddFirst);
        }
    }

    /**
     * Check sign in accounts
     * @param root
     */
    private void checkLogin(View root) {
        // Every header and account view is looked up first, because the check methods called below
        // use these fields.
        imageViewAvatarSignUp = root.findViewById(R.id.imageViewAvatarSignUp);
        imageViewAvatar = root.findViewById(R.id.imageViewAvatar);
        txtUserName = root.findViewById(R.id.txtUserName);
        layoutEmail = root.findViewById(R.id.layoutEmail);
        txtEmail = root.findViewById(R.id.txtEmail);

        layoutSignUp = root.findViewById(R.id.layoutSignUp);
        layoutSignUpParent = root.findViewById(R.id.layoutSignUpParent);

        layoutSignOut = root.findViewById(R.id.layoutSignOut);
        layoutSignOutParent = root.findViewById(R.id.layoutSignOutParent);

        layoutEditProfile = root.findViewById(R.id.layoutEditProfile);

        // open setting page
        layoutSetting = root.findViewById(R.id.layoutSetting);

        // share profile
        layoutShare = root.findViewById(R.id.layoutShare);

        layoutCountOfBook = root.findViewById(R.id.layoutCountOfBook);
        txtCountOfBook = root.findViewById(R.id.txtCountOfBook);

        layoutCountOfCollection = root.findViewById(R.id.layoutCountOfCollection);
        txtCountOfCollection = root.findViewById(R.id.txtCountOfCollection);

        layoutCountOfComment = root.findViewById(R.id.layoutCountOfComment);
        txtCountOfComment = root.findViewById(R.id.txtCountOfComment);

        // Init the  firebase auth instance
        firebaseAuth = FirebaseAuth.getInstance();

        // get the all details of Current user
        currentUser = FirebaseAuth.getInstance().getCurrentUser();


        // The sign-up button opens LoginActivity through doSignIn.
        layoutSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Effect
                AlphaAnimationUtils.start(view);

                // Logic
                doSignIn();
            }
        });


        // Each check method below wires one part of the header. The count loaders and checkDesc
        // start worker threads and return at once. showLoginResult runs last and fills in the
        // name, avatar and email from the Firebase user.
        this.checkEditProfile();


        this.checkOpenSetting();

        this.checkShare();

        this.checkCountOfBook();

        this.checkCountOfCollection();

        this.checkCountOfComment();

        this.checkEmail();

        this.checkDesc();

        this.checkLogout();

        showLoginResult();
    }

    /**
     * Attaches the profile menu, which handles three menu ids: change avatar, change display name
     * and update the short description. Each opens a non-cancelable dialog in the child fragment
     * manager.
     */
    private void checkEditProfile() {
        try {
            layoutEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Effect
                        AlphaAnimationUtils.start(view);

                        // Logic
                        PopupMenu popup = new PopupMenu(activity, layoutEditProfile);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.profile_options_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    switch (item.getItemId()) {
                                        case R.id.btnChangeAvatar: {
                                            // The avatar dialog starts from the Firebase user's
                                            // current photo URL, or null when there is none.
                                            FirebaseUser currentUserLocal = firebaseAuth.getCurrentUser();

                                            String avatarUrl = null;
                                            if (currentUserLocal != null && currentUserLocal.getPhotoUrl() != null) {
                                                avatarUrl = currentUserLocal.getPhotoUrl().toString();
                                            }

                                            // Any avatar dialog still attached is dismissed before
                                            // a new one replaces it, so updateAvatarDialog refers
                                            // to the dialog on screen when the picker result comes
                                            // back.
                                            if (updateAvatarDialog != null && updateAvatarDialog.isAdded()) {
                                                updateAvatarDialog.dismiss();
                                            }
                                            updateAvatarDialog = new UpdateAvatarDialog(activity, avatarUrl);
                                            updateAvatarDialog.setCancelable(false);
                                            updateAvatarDialog.show(getChildFragmentManager(), "updateAvatarDialog");
                                        }
                                        break;
                                        case R.id.btnChangeName: {
                                            // The name and description dialogs start from the text
                                            // currently shown in the header.
                                            UpdateDisplaynameDialog updateDisplaynameDialog = new UpdateDisplaynameDialog(activity,
                                                    txtUserName.getText().toString());
                                            updateDisplaynameDialog.setCancelable(false);
                                            updateDisplaynameDialog.show(getChildFragmentManager(), "updateDisplaynameDialog");
                                        }
                                        break;
                                        case R.id.btnUpdateDesc: {
                                            UpdateShortDescDialog updateShortDescDialog = new UpdateShortDescDialog(activity,
                                                    txtDesc.getText().toString());
                                            updateShortDescDialog.setCancelable(false);
                                            updateShortDescDialog.show(getChildFragmentManager(), "updateShortDescDialog");
                                        }
                                        break;
                                    }
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }

                                return true;
                            }
                        });
                        // This menu is anchored on the edit button and opens aligned to the end.
                        popup.setGravity(Gravity.END);
                        popup.show();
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
     * Opens SettingActivity with an empty extras bundle.
     */
    private void checkOpenSetting() {
        try {
            layoutSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Effect
                        AlphaAnimationUtils.start(view);

                        // Logic
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, SettingActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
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
     * Shows the share button only to a signed-in user. A click builds a share intent for this
     * user's profile link.
     */
    private void checkShare() {
        if (UserService.getInstance().isSignedIn()) {
            layoutShare.setVisibility(View.VISIBLE);
        } else {
            layoutShare.setVisibility(View.GONE);
        }

        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The link is the localized base URI, then "/users/", then the Firebase uid; a
                    // base B and uid abc give B/users/abc.
                    Uri contentURI = Uri.parse(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.users.name() + "/" + currentUser.getUid());

                    String appName = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("app_name");
                    String message =
                            String.format(new LangUtils(MainActivity.mainActivityInstance)
                                            .getStringResourceByName("title_user_detail_invite"),
                                    currentUser.getDisplayName(),
                                    appName);
                    String subject = currentUser.getDisplayName();
                    String textHTML = String.format(new LangUtils(MainActivity.mainActivityInstance)
                                    .getStringResourceByName("title_user_detail_invite_html"),
                            currentUser.getDisplayName(),
                            appName,
                            contentURI.toString());

                    // The intent carries the display name as subject and a plain-text body made of
                    // the subject, the invite message and the link, separated by blank lines. It
                    // also carries an HTML body from title_user_detail_invite_html, formatted with
                    // the name, the app name and the link.
                    Intent txtIntent = new Intent();
                    txtIntent.setAction(Intent.ACTION_SEND);
                    txtIntent.setType("text/html");
                    txtIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    txtIntent.putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + message + "\n\n" + contentURI);
                    txtIntent.putExtra(Intent.EXTRA_HTML_TEXT, textHTML);

                    // If no app can handle the share, a warning toast is posted. Any other failure
                    // while building the message, including a null currentUser, posts an error
                    // toast instead.
                    try {
                        startActivity(Intent.createChooser(txtIntent, "Share"));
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
     * Fills in the favourite-book count on a worker thread. The value is cached in StateRepository
     * under a key from BookCacheKey. A cached entry still within Const.ONE_DAY is parsed and used;
     * otherwise the TAMARIND_FIREBASE search service is asked for the count and the result is
     * saved. When there is no current user, the counter shows 0.
     */
    private void checkCountOfBook() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtCountOfBook.setText("0");
                                } catch (Exception e) {
                                }
                            });
                            return;
                        }

                        String key = BookCacheKey.getInstance().buildCountFavouriteBookKey(null, user.getId(), null, null, null);
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext()
                                .getApplicationContext());
                        Long countBooks = 0L;
                        // On a cache hit, the stored string is parsed back into a Long. A stale or
                        // missing entry falls through to the remote count, whose result replaces
                        // the cached value.
                        if (stateRepository.isExistsWithExpiration(key, Const.ONE_DAY)) {
                            countBooks = Long.parseLong(stateRepository.getValueById(key));
                        } else {
                            countBooks = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .countFavouriteBook(null,
                                            user.getId(),
                                            null,
                                            null,
                                            null);

                            stateRepository.save(new RealmState(key, countBooks.toString()));
                        }

                        Long finalCountBooks = countBooks;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // NumberUtils.formatViewCount turns the number into its display
                                // text. Errors while setting the text are dropped.
                                txtCountOfBook.setText(NumberUtils.formatViewCount(finalCountBooks));
                            } catch (Exception e) {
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

    /**
     * Wires the collections counter to open UserDetailCollectionActivity for the current user,
     * passing userId and userName. The count loads with the same one-day cache pattern as the book
     * count.
     */
    private void checkCountOfCollection() {
        try {
            layoutCountOfCollection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Effect
                    AlphaAnimationUtils.start(view);

                    try {
                        // Logic
                        User user = UserService.getInstance().getCurrentUser();
                        if (user != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("userId", user.getId());
                            bundle.putString("userName", user.getName());

                            Intent intent = new Intent(activity, UserDetailCollectionActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtCountOfCollection.setText("0");
                                } catch (Exception e) {
                                }
                            });
                            return;
                        }

                        // The cache key is per user: user id u1 gives
                        // LAST_DATA_USER_COLLECTION_COUNT_PRIVATE_u1.
                        String key = "LAST_DATA_USER_COLLECTION_COUNT_PRIVATE_" + user.getId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext()
                                .getApplicationContext());
                        Long count = 0L;
                        if (stateRepository.isExistsWithExpiration(key, Const.ONE_DAY)) {
                            count = Long.parseLong(stateRepository.getValueById(key));
                        } else {
                            count = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .countOfUserCollection(user.getId(),
                                            null);

                            stateRepository.save(new RealmState(key, count.toString()));
                        }

                        Long finalCount = count;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                txtCountOfCollection.setText(NumberUtils.formatViewCount(finalCount));
                            } catch (Exception e) {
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

    /**
     * Wires the comments counter to open UserDetailCommentActivity with userId and userName, and
     * loads the comment count with the same one-day cache pattern.
     */
    private void checkCountOfComment() {
        try {
            layoutCountOfComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Effect
                    AlphaAnimationUtils.start(view);

                    try {
                        // Logic
                        User user = UserService.getInstance().getCurrentUser();
                        if (user != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("userId", user.getId());
                            bundle.putString("userName", user.getName());

                            Intent intent = new Intent(activity, UserDetailCommentActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtCountOfComment.setText("0");
                                } catch (Exception e) {
                                }
                            });
                            return;
                        }

                        // The key includes the user id, so each account keeps its own cached
                        // comment count for up to Const.ONE_DAY.
                        String key = "LAST_DATA_USER_COMMENT_COUNT_PRIVATE_" + user.getId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext()
                                .getApplicationContext());
                        Long count = 0L;
                        if (stateRepository.isExistsWithExpiration(key, Const.ONE_DAY)) {
                            count = Long.parseLong(stateRepository.getValueById(key));
                        } else {
                            count = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .countOfUserComment(user.getId(),
                                            null);

                            stateRepository.save(new RealmState(key, count.toString()));
                        }

                        Long finalCount = count;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                txtCountOfComment.setText(NumberUtils.formatViewCount(finalCount));
                            } catch (Exception e) {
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

    /**
     * Tapping the email copies currentUser's address to the clipboard under the label "email" and
     * posts an info toast built from title_email and title_copied.
     */
    private void checkEmail() {
        try {
            txtEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("email", currentUser.getEmail());
                        clipboard.setPrimaryClip(clip);

                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance)
                                        .getStringResourceByName("title_email") + " " + new LangUtils(MainActivity.mainActivityInstance)
                                        .getStringResourceByName("title_copied"),
                                CuteToast.INFO));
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
     * Looks up the description views through root on every call and shows them only when signed
     * in. The short description loads on a worker thread through getRemoteProfileWithCache, and
     * get() is called on its result there. A null description becomes an empty string. Any failure
     * during the load is logged and leaves the text unchanged.
     */
    private void checkDesc() {
        try {
            this.layoutDesc = root.findViewById(R.id.layoutDesc);
            this.txtDesc = root.findViewById(R.id.txtDesc);

            if (UserService.getInstance().isSignedIn()) {
                this.layoutDesc.setVisibility(View.VISIBLE);
            } else {
                this.layoutDesc.setVisibility(View.GONE);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User user = UserService.getInstance().getCurrentUser();
                            UserProfile userProfile = UserService.getInstance().getRemoteProfileWithCache(user.getId()).get();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtDesc.setText(userProfile.getShortDesc() == null ? "" : userProfile.getShortDesc());
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows sign-out only when signed in. A click checks the sign-in state again, because it may
     * have changed after the button was shown, and then asks for confirmation.
     */
    private void checkLogout() {
        try {
            if (UserService.getInstance().isSignedIn()) {
                layoutSignOut.setVisibility(View.VISIBLE);
            } else {
                layoutSignOut.setVisibility(View.GONE);
            }

            layoutSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Effect
                    AlphaAnimationUtils.start(view);

                    // Logic
                    if (!UserService.getInstance().isSignedIn()) {
                        return;
                    }

                    // ConfirmLogoutItem is created here on the main thread, so it handles the
                    // dialog's messages on the main looper.
                    newAskLogout(new ConfirmLogoutItem()).show();
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the confirmation dialog without showing it. Its buttons send CONFIRM or CANCEL to the
     * given handler as empty messages and then dismiss the dialog; the handler decides what each
     * one means.
     */
    private AlertDialog newAskLogout(
            Handler handler) {

        String msg = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_logout");
        String btnYes = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_yes");
        String btnNo = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Opens LoginActivity. If starting it throws, the error is logged and a sign-in error toast is
     * posted.
     */
    private void doSignIn() {
        try {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Signs out of Firebase, clears the cached user, redraws the header in its signed-out state
     * and posts OnLogoutSuccessEvent. This fragment's own handler for that event resets the counts
     * and the portfolio. The progress dialog is shown and dismissed within this same main-thread
     * call, and the finally block dismisses it even after an error.
     */
    private void doSignOut() {
        try {
            progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
            progressDialog.show();

            firebaseAuth.signOut();
            currentUser = null;

            // Apply UI
            showLoginResult();

            // Raise event
            EventBusUtils.post(new OnLogoutSuccessEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        } finally {
            progressDialog.dismiss();
        }
    }


    /**
     * Reads the Firebase user again and draws the header from it. The name is the display name, or
     * EmailUtils.getSubject of the email when the display name is blank.
     */
    private void showLoginResult() {
        // get the all details of Current user
        currentUser = firebaseAuth.getCurrentUser();

        // Show user email and verify
        if (currentUser != null) {
            String name = StringUtils.isBlank(currentUser.getDisplayName()) ? EmailUtils.getSubject(currentUser.getEmail()) : currentUser.getDisplayName();
            String email = currentUser.getEmail();

            // Show picture
            Uri avatar = currentUser.getPhotoUrl();
            // The photo URL is loaded with Glide and cropped to a circle; default_image is shown
            // on error or when the model is null.
            if (avatar != null) {
                try {
                    Glide.with(activity.getApplicationContext())
                            .load(avatar)
                            .transform(new CircleCrop())
                            .apply(GlideConst.avatarRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imageViewAvatar);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            } else {
                // Without a photo, a round letter avatar is built from the first character of the
                // name, coloured by ColorGenerator.MATERIAL from the uid so the same user keeps
                // the same colour. An empty name makes charAt throw; that is logged and the
                // previous image stays.
                try {
                    String letter = String.valueOf(name.charAt(0));
                    int color = ColorGenerator.MATERIAL.getColor(currentUser.getUid());
                    TextDrawable drawable = TextDrawable.builder()
                            .buildRound(letter, color);
                    imageViewAvatar.setImageDrawable(drawable);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }

            txtUserName.setText(name);

            // ----- Edit profile ----
            checkEditProfile();
            // ----- Edit profile ----

            // Email
            if (StringUtils.isNotBlank(email)) {
                layoutEmail.setVisibility(View.VISIBLE);
                txtEmail.setText(email);
            } else {
                layoutEmail.setVisibility(View.GONE);
            }

            // Show logined
            layoutSignUpParent.setVisibility(View.GONE);
            layoutSignOutParent.setVisibility(View.VISIBLE);
        } else {
            // Signed out: the launcher icon replaces the avatar, and the sign-up block is shown in
            // place of the sign-out block. The name and email views are not cleared here.
            imageViewAvatar.setImageResource(R.drawable.ic_launcher_xxxhdpi);
            layoutSignUpParent.setVisibility(View.VISIBLE);
            layoutSignOutParent.setVisibility(View.GONE);
        }
    }

    /**
     * After sign-in, the counts, the sign-out and share buttons and the header are refreshed. This
     * handler does not reload the portfolio section.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoginSuccessEvent event) {
        this.checkCountOfBook();
        this.checkCountOfComment();
        this.checkCountOfCollection();

        this.checkLogout();

        this.checkShare();

        showLoginResult();
    }

    /**
     * A new display name is shown at once and pushed through UserProfileService. Then the user's
     * cached data and the community and comment caches are dropped, and
     * OnSyncMyUserdetailStatusRealtimeEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnChangedDisplayNameEvent event) {
        try {
            showLoginResult();
            UserProfileService.getInstance().updateUserName();
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            this.clearCacheData();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same sequence as the display-name change, except that updateUserPhoto is called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnChangedAvatarEvent event) {
        try {
            showLoginResult();
            UserProfileService.getInstance().updateUserPhoto();
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            this.clearCacheData();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only the user cache is dropped before checkDesc reloads the description; the community
     * caches stay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnChangedShortDescEvent event) {
        try {
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            this.checkDesc();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The new name is shown directly from the event. The cached portfolio object is not updated by
     * this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnChangedPortfolioNameEvent event) {
        try {
            txtPortfolioTitle.setText(event.getName());
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts two events asking the community screens to clear, then deletes persisted entries whose
     * keys start with the comment and related-collection prefixes. The two related prefixes are
     * completed with the string form of RelatedTypeEnum.USER_COLLECTION.
     */
    private void clearCacheData() {
        try {
            EventBusUtils.post(new OnCleanAllCommunityEvent());
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The order matters: doSignOut runs first, so LoginActivity opens with no Firebase user signed
     * in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReLoginEvent event) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require_again", CuteToast.WARN));
            this.doSignOut();
            this.doSignIn();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * After sign-out, the counts reload (they show 0 when UserService has no current user),
     * sign-out and share are hidden, and cleanPortfolio rebuilds the portfolio section.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        this.checkCountOfBook();
        this.checkCountOfComment();
        this.checkCountOfCollection();

        this.checkLogout();

        this.checkShare();

        cleanPortfolio();
    }

    /**
     * Drops the cached portfolio and list, then repeats the portfolio setup from onResume:
     * description, edit button, title, a new adapter, a fetch that now runs because the list is
     * empty, and the book count. showPortfolioResult(false) runs before the fetch thread finishes,
     * so at that point it hides the grid for the empty list and leaves the no-data label as it
     * was.
     */
    private void cleanPortfolio() {
        try {
            PrivateUserDetailFragment.userPortfolioOptional = Optional.empty();
            PrivateUserDetailFragment.dataList.clear();
            PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();

            // ----- Edit profile ----
            this.checkDesc();

            this.checkEditPortfolio();
            this.checkPortfolioTitle();
            this.initPortfolioDataList(root);
            this.fetchPortfolioDataList();
            this.showPortfolioResult(false);
            this.updatePortfolioNumOfBooks();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Refreshes the whole screen on each resume. The portfolio fetch is skipped while dataList
     * still holds books, so coming back to the screen keeps the list already shown, although a new
     * adapter is attached over that same list.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            this.checkCountOfBook();

            this.checkCountOfComment();

            this.checkCountOfCollection();

            this.checkEmail();

            this.checkDesc();

            this.checkEditPortfolio();
            this.checkPortfolioTitle();
            this.initPortfolioDataList(root);
            this.fetchPortfolioDataList();
            this.showPortfolioResult(false);
            this.updatePortfolioNumOfBooks();

            this.checkLogout();

            this.checkShare();

            showLoginResult();

            setBookCoverAlpha(0.15f);

            // Change cover
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * Handles the logout dialog's answer: CONFIRM signs out, CANCEL does nothing, and any other
     * code is ignored.
     */
    private class ConfirmLogoutItem extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONFIRM: {
                    doSignOut();
                }
                break;
                case CANCEL: {
                }
                break;
            }
        }
    }

    /**
     * Called by the host to record visibility. The value is only stored, for onSaveInstanceState.
     */
    @Override
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", this.isHidden);
    }


    /**
     * Replaces every list entry whose id matches the updated book, not just the first: with ids a,
     * b, a and an update for a, indexes 0 and 2 are replaced. Matches are collected first and set
     * afterwards. The grid and count refresh only when something matched, but the sync event is
     * posted in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdatePortfolioBookEvent event) {
        try {
            Map<Integer, UserPortfolioBook> matchesByIndex = new LinkedHashMap<>();
            for (int i = 0; i < PrivateUserDetailFragment.dataList.size(); i++) {
                UserPortfolioBook item = PrivateUserDetailFragment.dataList.get(i);
                if (item.getId().equals(event.getPortfolioBook().getId())) {
                    matchesByIndex.put(i, event.getPortfolioBook());
                }
            }
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(matchesByIndex.keySet())) {
                for (Integer index : matchesByIndex.keySet()) {
                    PrivateUserDetailFragment.dataList.set(index, matchesByIndex.get(index));
                }
                PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();
                showPortfolioResult(true);
                updatePortfolioNumOfBooks();
            }
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Matching entries are collected during the index loop and removed after it, so the loop's
     * indexes stay valid while it runs. remove(Object) drops the first element equal to each
     * match. The grid refreshes only if something matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletePortfolioBookEvent event) {
        try {
            List<UserPortfolioBook> matches = new LinkedList<>();
            for (int i = 0; i < PrivateUserDetailFragment.dataList.size(); i++) {
                UserPortfolioBook item = PrivateUserDetailFragment.dataList.get(i);
                if (item.getId().equals(event.getPortfolioBook().getId())) {
                    matches.add(item);
                }
            }
            // The cached portfolio, which the reorder screen is given, loses the book too.
            userPortfolioOptional.ifPresent(portfolio -> portfolio.getPortfolioBooks().remove(event.getPortfolioBook().getId()));
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(matches)) {
                for (UserPortfolioBook item : matches) {
                    PrivateUserDetailFragment.dataList.remove(item);
                }
                PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();
                showPortfolioResult(true);
                updatePortfolioNumOfBooks();
            }
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Appends the new book without the duplicate check that addDataItem makes, and mirrors it into
     * the cached portfolio's map. The list is then sorted by weight again, so the new book takes
     * its place by weight rather than staying at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddPortfolioBookEvent event) {
        try {
            PrivateUserDetailFragment.dataList.add(event.getPortfolioBook());
            userPortfolioOptional.ifPresent(portfolio -> portfolio.getPortfolioBooks().put(event.getPortfolioBook().getId(), event.getPortfolioBook()));
            java.util.Comparator<UserPortfolioBook> comparator = (a, b) -> {
                return a.getWeight().compareTo(b.getWeight());
            };
            PrivateUserDetailFragment.dataList.sort(comparator);
            PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();
            showPortfolioResult(true);
            updatePortfolioNumOfBooks();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * New weights are picked up by dropping both caches and fetching again; getUserPortfolio then
     * reloads the default portfolio. showPortfolioResult(false) runs on the now-empty list before
     * the fetch returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdatePortfolioOrderEvent event) {
        try {
            PrivateUserDetailFragment.userPortfolioOptional = Optional.empty();
            PrivateUserDetailFragment.dataList.clear();
            PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();
            this.fetchPortfolioDataList();
            showPortfolioResult(false);
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Waits 5000 ms on the main looper before cleanPortfolio rebuilds the portfolio section. Each
     * event schedules its own rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateMyUserdetailStatusEvent event) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    cleanPortfolio();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }

        }, 5000L);
    }

    /**
     * Request code for image-picker results, matched against OnMainActivityResultEvent.
     */
    public static final int REQUEST_CODE_IMAGE_PICKER = 102;

    /**
     * Handles only results carrying REQUEST_CODE_IMAGE_PICKER. RESULT_OK passes the picked image's
     * URI to the avatar dialog opened from the profile menu. ImagePicker.RESULT_ERROR shows an
     * error toast, and any other result code is ignored. If no avatar dialog has been opened yet,
     * the resulting exception also ends in the error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent event) {
        try {
            if (event.getRequestCode() != REQUEST_CODE_IMAGE_PICKER) {
                return;
            }
            if (event.getResultCode() == Activity.RESULT_OK) {
                Uri uri = event.getData().getData();
                updateAvatarDialog.setSelectAvatarUri(uri);
            } else if (event.getResultCode() == ImagePicker.RESULT_ERROR) {
                // The image picker reports an error with result code 64
                AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
        }
    }
}
