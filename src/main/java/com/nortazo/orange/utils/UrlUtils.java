/*
 * Two URL string helpers: one reads a query parameter through Android's Uri parsing, and the other
 * keeps only the text before the first "?" and then before the first "#", passing null through.
 */
package com.nortazo.orange.utils;

import android.net.Uri;

public final class UrlUtils {

    public static String getQueryParam(String url, String param) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter(param);
    }

    public static String stripQueryStringAndHashFromPath(String path) {
        if (path == null) return path;
        if (path.contains("?")) {
            path = path.split("\\?")[0];
        }
        if (path.contains("#")) {
            path = path.split("#")[0];
        }
        return path;
    }

}
