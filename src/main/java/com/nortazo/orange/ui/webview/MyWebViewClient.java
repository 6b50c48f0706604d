package com.nortazo.orange.ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps links to the host of the page the screen opened inside the web view; any other link opens
 * in the app that handles it, such as the browser.
 */
public class MyWebViewClient extends WebViewClient {

    private final String url;

    public MyWebViewClient(String url) {
        this.url = url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri link = request.getUrl();
        if (url != null && StringUtils.equalsIgnoreCase(Uri.parse(url).getHost(), link.getHost())) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return true;
    }
}
