/*
 * Runs as an AsyncTask, fetching an app's store details page with Jsoup off the main thread. It
 * returns the version text shown beside the "Current Version" label, or null when the request
 * fails or no label is found. Its string arguments are not read.
 */
package com.nortazo.orange.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.nortazo.orange.Const;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VersionChecker extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... strings) {
        String newVersion = null;
        try {
            // The request gives up after 3000 ms; an IOException, including a timeout, is logged
            // and leaves the result null.
            Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + "com.example.package" + "&hl=en&gl=US")
                    .timeout(3000)
                    .userAgent(Const.USER_AGENT)
                    .referrer("http://www.google.com").get();
            if (document != null) {
                Elements elements = document.getElementsContainingOwnText("Current Version");
                for (Element element : elements) {
                    if (element.siblingElements() != null) {
                        Elements sibElemets = element.siblingElements();
                        for (Element sibElemet : sibElemets) {
                            // Each sibling overwrites the previous value, so the result is the
                            // text of the last sibling of the last matching element.
                            newVersion = sibElemet.text();
                        }
                    }
                }
            }

        } catch (IOException e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return newVersion;
    }
}
