/*
 * Screen that shows either a remote page or an inline HTML string in a WebView, under a title
 * taken from the launch intent. onCreate reads the url, title and html extras; init then sets up
 * the WebView and loads the content. A non-blank url is loaded in preference to html. The close
 * control only finishes the activity.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.orange.ui.webview.MyWebViewClient;
import com.nortazo.orange.utils.AlphaAnimationUtils;

import org.apache.commons.lang3.StringUtils;

public class WebViewActivity extends NoInternetBarActivity {

  private Activity activity;

  private LinearLayout layoutClose;
  private WebView myWebView;
  private TextView txtTitle;

  private String url;
  private String html;
  private String title;

  public String lastCacheCoverUrl = null;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);

    activity = this;

    // Each extra is copied only if present, so absent keys leave their fields null.
    Bundle bundle = getIntent().getExtras();
    if (bundle.containsKey("url")) {
      url = (String) bundle.get("url");
    }
    if (bundle.containsKey("title")) {
      title = (String) bundle.get("title");
    }
    if (bundle.containsKey("html")) {
      html = (String) bundle.get("html");
    }

    init(activity, savedInstanceState);
  }
  private void init(final Activity activity, final Bundle savedInstanceState) {
    layoutClose = activity.findViewById(R.id.layoutClose);
    txtTitle = activity.findViewById(R.id.txtTitle);

    layoutClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlphaAnimationUtils.start(view);

        finish();
      }
    });
    txtTitle.setText(title);

    myWebView = activity.findViewById(R.id.myWebView);
    // The client is given the same url that is loaded below.
    myWebView.setWebViewClient(new MyWebViewClient(url));
    myWebView.getSettings().setLoadsImagesAutomatically(true);
    myWebView.getSettings().setJavaScriptEnabled(true);
    myWebView.getSettings().setDomStorageEnabled(true);
    // Turns on content and file access for pages shown in this view.
    myWebView.getSettings().setAllowContentAccess(true);
    myWebView.getSettings().setAllowFileAccess(true);
    myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    // A blank url means "use html instead". If both are blank, nothing is loaded.
    if(StringUtils.isNotBlank(url)){
      myWebView.loadUrl(url);
    } else if(StringUtils.isNotBlank(html)){
      // Loads the HTML string with an empty base URL and history URL, as UTF-8 text/html.
      myWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    doOnChangeHomeCover();
  }
}
