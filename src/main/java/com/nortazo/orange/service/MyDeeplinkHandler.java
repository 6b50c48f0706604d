/*
 * Routes an incoming intent's URI path to the matching MyFirebaseDynamicLinksService opener by its
 * first segment, passing the second segment as the id.
 */
package com.nortazo.orange.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.nortazo.orange.model.dynamiclinks.PathEnum;

public class MyDeeplinkHandler {

    private static final MyDeeplinkHandler INSTANCE = new MyDeeplinkHandler();

    public static MyDeeplinkHandler getInstance() {
        return INSTANCE;
    }

    public void handle(Activity activity, Intent intent) {
        try {
            Uri data = intent.getData();
            if (data != null) {
                // Example: "/books/abc" loses its leading slash to become "books/abc", which
                // splits into ["books", "abc"] and calls openBook(activity, "abc"). Extra segments
                // are ignored.
                String path = data.getPath();
                if (path.startsWith("/")) {
                    path = path.substring(1, path.length());
                }
                String[] paths = path.split("/");
                // valueOf throws on an unknown segment rather than returning null. That exception,
                // a null path or a missing id segment all end in the outer catch, which only logs
                // and opens nothing.
                PathEnum pathEnum = PathEnum.valueOf(paths[0]);
                if (pathEnum != null) {
                    String id = paths[1];
                    switch (pathEnum) {
                        case authors:
                            MyFirebaseDynamicLinksService.getInstance().openAuthor(activity, id);
                            break;
                        case books:
                            MyFirebaseDynamicLinksService.getInstance().openBook(activity, id);
                            break;
                        case collections:
                            MyFirebaseDynamicLinksService.getInstance().openCollection(activity, id);
                            break;
                        case users:
                            MyFirebaseDynamicLinksService.getInstance().openUser(activity, id);
                            break;
                        case comments:
                            MyFirebaseDynamicLinksService.getInstance().openComment(activity, id);
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
