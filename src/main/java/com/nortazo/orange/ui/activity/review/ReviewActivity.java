/*
 * Shows one review, loaded by the id passed in the launching intent, as a title, relative time,
 * author and HTML body in a WebView. onCreate asks OpenReviewService for the review and waits for
 * a Handler message. Only when that message arrives with what 0 and passes the access check does
 * init bind the views. A review that is not public is shown only to its owner; anyone else gets a
 * warning and the activity closes.
 */
package com.nortazo.orange.ui.activity.review;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.Review;
import com.nortazo.orange.service.OpenReviewService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppToast;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rejowan.cutetoast.CuteToast;

public class ReviewActivity extends NoInternetBarActivity {

    private Activity activity;
    private Review review;
    private TextView txtTitle;
    private TextView txtAuthor;
    private TextView txtTime;

    private String reviewId;

    private FloatingActionButton btnClose;
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); // hide the title bar
        setContentView(R.layout.activity_review);
        activity = this;
        setAdjustMarginBottom(false);

        Bundle bundle = getIntent().getExtras();
        // Nothing is requested without a reviewId extra, which leaves the layout unbound.
        if (bundle.containsKey("reviewId")) {
            reviewId = (String) bundle.get("reviewId");
            OpenReviewService.getInstance().getReview(activity, reviewId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int what = msg.what;
                    switch (what) {
                        // A what of 0 carries the loaded Review in obj. Any other value is
                        // ignored, which leaves the screen unfilled.
                        case 0:
                            review = (Review) msg.obj;
                            // Access is refused when the review is not public_mode and it either
                            // has no owner or belongs to another user. For example, a private
                            // review by user A opened by user B closes the screen.
                            if (!PublicAccessEnum.public_mode.equals(review.getPublicAccess())
                                    && (review.getUser() == null
                                    || !UserService.getInstance().getCurrentUser().getId().equals(review.getUser().getId()))) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The warning is posted 100 ms later on the main looper, using
                                // this activity as context even though finish has already been
                                // called on it.
                                handler.postDelayed(() -> AppToast.showDialog(activity, "title_review_no_access", CuteToast.WARN), 100);
                                finish();
                                return false;
                            }
                            // init runs only after the review is known, because it reads the
                            // review's fields directly.
                            init(activity, savedInstanceState);
                            return false;
                    }
                    return false;
                }
            }));
        }
    }

    private void init(Activity activity, Bundle savedInstanceState) {

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTime = activity.findViewById(R.id.txtTime);
        txtAuthor = activity.findViewById(R.id.txtAuthor);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        // A missing name or time is shown as empty text, and a missing author as N/A.
        if (review.getName() != null) {
            txtTitle.setText(review.getName());
        } else {
            txtTitle.setText("");
        }

        if (review.getTime() != null) {
            // Formats the epoch time relative to now; a time ten minutes in the past renders like
            // "10 minutes ago".
            CharSequence result = DateUtils.getRelativeTimeSpanString(review.getTime());
            txtTime.setText(result);
        } else {
            txtTime.setText("");
        }

        if (review.getUser() != null) {
            txtAuthor.setText(review.getUser().getName());
        } else {
            txtAuthor.setText("N/A");
        }

        myWebView = activity.findViewById(R.id.myWebView);

        setDarkMode(myWebView);

        // A plain WebViewClient makes links open inside this WebView instead of handing them to
        // another app.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript, file access and content-provider access are all turned off, while DOM
        // storage stays on.
        myWebView.getSettings().setJavaScriptEnabled(false);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setAllowContentAccess(false);
        myWebView.getSettings().setAllowFileAccess(false);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The review body is loaded directly as a UTF-8 HTML string, with empty base and history
        // URLs.
        myWebView.loadDataWithBaseURL("", review.getContent(), "text/html", "UTF-8", "");
    }

    private void setDarkMode(WebView myWebView) {
    }
}
