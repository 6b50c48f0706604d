/*
 * Shows one error report with the current user's name and avatar, the report's text and time, the
 * first admin reply if there is one, and the book the report concerns. onCreate only stores the
 * report id from the intent. Each onResume fetches the report on a background thread behind a
 * blocking spinner, then posts init to the main thread. init loads the ad banner, finds the views
 * and passes the fetched report to the comment, admin-reply and book sections in turn. Event bus
 * registration follows onStart and onStop.
 */
package com.nortazo.orange.ui.activity.errorreportdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.ErrorReport;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.User;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErrorReportDetailActivity extends NoInternetBarActivity {
    public ImageView imgUserAvatar;
    public ImageView imgAdminAvatar;
    public ImageView imgCover;
    public TextView txtUserName;
    public ReadMoreTextView txtContent;
    public LinearLayout layoutAdmin;
    public LinearLayout layoutAdminNoComment;
    public ReadMoreTextView txtAdminContent;
    public TextView txtTime;
    public TextView txtAdminTime;
    public LinearLayout layoutBook;
    public TextView txtTitle;
    public TextView txtAuthor;
    public LinearLayout layoutBookCardView;
    /**
     * Holds the latest spinner shown by getErrorReportDetail; each call replaces it with a new
     * one.
     */
    private AlertDialog progressDialog;

    private View root;
    public String lastCacheCoverUrl = null;

    private BookRelatedViewModel viewModel;

    /**
     * Set to this in onCreate; the Glide calls and the background fetch use it as their context.
     */
    private Activity activity;
    /**
     * Stays null when the launching intent has no errorId extra, and is still passed to the fetch
     * on every resume.
     */
    private String errorId;
    /**
     * Written by the background thread in getErrorReportDetail and read by init on the main thread
     * after the post.
     */
    private ErrorReport errorReport;

    private FloatingActionButton btnClose;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); //hide the title bar
        setContentView(R.layout.activity_error_report_detail);

        activity = this;

        Bundle b = getIntent().getExtras();
        if (b.containsKey("errorId")) {
            errorId = b.getString("errorId");
        }
    }

    private void getErrorReportDetail(String errorId) {

        // The spinner cannot be cancelled, so the screen stays blocked until the fetch thread's
        // finally block dismisses it, whether the fetch returned a report, returned nothing or
        // threw.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Kept in a local so this thread dismisses the dialog it created, even if a later resume
        // has replaced progressDialog in the meantime.
        final AlertDialog dialog = progressDialog;

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The service takes a list of ids; a one-element list is sent and only the
                    // first returned report is used.
                    List<ErrorReport> errorReports = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getErrorReport(Arrays.asList(errorId));

                    // With no result nothing is bound, and the views keep their layout defaults;
                    // only the spinner is dismissed.
                    if (!CollectionUtils.isEmpty(errorReports)) {
                        errorReport = errorReports.get(0);

                        // View updates must run on the main thread, so init is posted to the main
                        // looper instead of being called here.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                init(activity);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    dialog.dismiss();
                }
            }
        }).start();
    }


    /**
     * Runs after every successful fetch, so returning to this screen binds views, listeners and
     * ads again.
     */
    private void init(Activity activity) {
        loadAds(activity);

        imgUserAvatar = activity.findViewById(R.id.imgUserAvatar);
        txtUserName = activity.findViewById(R.id.txtUserName);
        txtContent = activity.findViewById(R.id.txtContent);
        txtTime = activity.findViewById(R.id.txtTime);
        imgAdminAvatar = activity.findViewById(R.id.imgAdminAvatar);
        layoutAdmin = activity.findViewById(R.id.layoutAdmin);
        txtAdminContent = activity.findViewById(R.id.txtAdminContent);
        txtAdminTime = activity.findViewById(R.id.txtAdminTime);
        layoutAdminNoComment = activity.findViewById(R.id.layoutAdminNoComment);
        layoutBook = activity.findViewById(R.id.layoutBook);
        layoutBookCardView = activity.findViewById(R.id.layoutBookCardView);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtAuthor = activity.findViewById(R.id.txtAuthor);
        imgCover = activity.findViewById(R.id.imgCover);

        btnClose = activity.findViewById(R.id.btnClose);
        // Pressing close plays the alpha animation on the button and then finishes this activity.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // These sections write to the view fields found above, so they must run after the lookups.
        showComment(activity, errorReport);
        checkAdminComment(activity, errorReport);
        showBookInfo(activity, errorReport);
        doOnChangeHomeCover();
    }

    private void showComment(Activity activity, ErrorReport errorReport) {
        try {
            User currentUser = UserService.getInstance().getCurrentUser();

            if (currentUser != null) {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                // Produces the name followed by the localized title in parentheses; for a name X
                // and resource text Y the label reads "X (Y)".
                txtUserName.setText(String.format("%s (%s)", currentUser.getName(), langUtils.getStringResourceByName("title_you")));
            } else {
                txtUserName.setText("N/A");
            }

            // A null content sets empty text rather than leaving earlier text in place.
            if (errorReport.getContent() != null) {
                txtContent.setText(errorReport.getContent());
            } else {
                txtContent.setText("");
            }

            if (errorReport.getTime() != null) {
                // The time is taken as epoch milliseconds and turned into a phrase relative to
                // now, such as "3 hours ago".
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(errorReport.getTime());
                txtTime.setText(relativeTime);
            } else {
                txtTime.setText("");
            }

            // With no signed-in user the avatar keeps its layout image; name, content and time are
            // already set at this point.
            if (currentUser == null) return;

            if (!StringUtils.isBlank(currentUser.getPhotoUrl())) {
                try {
                    Glide.with(this.activity)
                            .load(currentUser.getPhotoUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imgUserAvatar);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            } else {
                try {
                    // An empty name makes charAt throw; the catch logs it and leaves the avatar
                    // unchanged.
                    String firstCharacter = String.valueOf(currentUser.getName().charAt(0));
                    // The colour is derived from the user id, so the same id always gets the same
                    // colour.
                    int rectangleColor = ColorGenerator.MATERIAL.getColor(currentUser.getId());
                    TextDrawable avatar = TextDrawable.builder().buildRound(firstCharacter, rectangleColor);
                    imgUserAvatar.setImageDrawable(avatar);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }

        } catch (Exception ex) {
            // Catches failures in this section only, so checkAdminComment and showBookInfo still
            // run afterwards.
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    private void checkAdminComment(Activity activity, ErrorReport errorReport) {
        try {
            // A null or empty list shows the no-comment placeholder instead of the reply block.
            if (CollectionUtils.isEmpty(errorReport.getAdminComments())) {
                layoutAdmin.setVisibility(View.GONE);
                layoutAdminNoComment.setVisibility(View.VISIBLE);
                return;
            }

            layoutAdmin.setVisibility(View.VISIBLE);
            layoutAdminNoComment.setVisibility(View.GONE);

            // Only the first admin comment is shown; any later ones are ignored.
            ErrorReport adminComment = errorReport.getAdminComments().get(0);

            if (adminComment.getContent() != null) {
                txtAdminContent.setText(adminComment.getContent());
            } else {
                txtAdminContent.setText("");
            }

            try {
                // The admin avatar is the configured share icon, not an image tied to the admin
                // who replied.
                Glide.with(this.activity)
                        .load(ConfigCacheService.getSettingShareIconUrl())
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(imgAdminAvatar);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }

            if (adminComment.getTime() != null) {
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(adminComment.getTime());
                txtAdminTime.setText(relativeTime);
            } else {
                txtAdminTime.setText("");
            }
        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage());
        }
    }

    private void showBookInfo(Activity activity, ErrorReport errorReport) {
        try {
            Map<String, Object> errorExtras = errorReport.getExtras();

            // getMap yields null when the extras are null, the key is missing or the value is not
            // a map, so the cast below is only reached with a real map.
            if (MapUtils.getMap(errorExtras, "BOOK") == null) {
                layoutBook.setVisibility(View.GONE);
                return;
            } else {
                layoutBook.setVisibility(View.VISIBLE);
            }

            Map<String, Object> book = (Map<String, Object>) errorExtras.get("BOOK");

            // getString returns the value's string form, or null when the key is absent.
            if (MapUtils.getString(book, "BOOK_NAME") != null) {
                txtTitle.setText(MapUtils.getString(book, "BOOK_NAME"));
            } else {
                txtTitle.setText("");
            }

            if (MapUtils.getString(book, "BOOK_AUTHOR") != null) {
                txtAuthor.setText(MapUtils.getString(book, "BOOK_AUTHOR"));
            } else {
                txtAuthor.setText("");
            }

            // Without a cover URL, imgCover keeps whatever image it already had.
            if (MapUtils.getString(book, "BOOK_COVER") != null) {
                try {
                    Glide.with(this.activity)
                            .load(MapUtils.getString(book, "BOOK_COVER"))
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imgCover);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }

            // Read once here so the click listener captures a fixed id.
            String bookId = MapUtils.getString(book, "BOOK_ID");

            View.OnClickListener listenerBookDetail = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(layoutBookCardView);
                    OpenBookService.getInstance().openBook(activity, bookId);
                }
            };

            // Only a card with a book id opens the book on click; without an id the card is made
            // non-clickable.
            if (MapUtils.getString(book, "BOOK_ID") != null) {
                layoutBookCardView.setClickable(true);
                layoutBookCardView.setOnClickListener(listenerBookDetail);
            } else {
                layoutBookCardView.setClickable(false);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the active network's info, or null when no network is active.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching here rather than in onCreate reloads the report each time the screen returns to
        // the foreground.
        getErrorReportDetail(errorId);
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;

        // Users without a registered subscription get a bottom banner, while registered users have
        // the ad area hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout container = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, container, R.string.orange_book_related_bottom).setup();
        } else {
            LinearLayout container = activity.findViewById(R.id.layoutAdViewContainerBottom);
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered here and unregistered in onStop, so events reach this screen only while it is
        // started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
