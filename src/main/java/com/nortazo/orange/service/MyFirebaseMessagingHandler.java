/*
 * Turns a message bundle that carries an "ACTION" key into navigation. onMessageReceived parses
 * the action into ActionEnum and hands the same Bundle to one open* method per action. The book
 * path delegates straight to OpenBookService. The author, category, collection and comment paths
 * show a progress dialog, fetch the entity on a new thread through the service NewsSearchFactory
 * returns for TAMARIND_FIREBASE, then start the matching activity with string extras. The author
 * and comment paths also save the fetched object as JSON through StateRepository before launching.
 * Each level catches and logs exceptions instead of throwing them to the caller.
 */
package com.nortazo.orange.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.UserCollectionViewerActivity;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.event.OnClearNotificationCacheEvent;
import com.nortazo.orange.model.fcm.ActionEnum;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.orange.ui.activity.errorreportdetail.ErrorReportDetailActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyFirebaseMessagingHandler {

    /**
     * Created eagerly when the class loads; getInstance hands out this one object, so the
     * progressDialog field is shared by every caller.
     */
    private static final MyFirebaseMessagingHandler INSTANCE = new MyFirebaseMessagingHandler();
    /**
     * Progress dialog shown while a worker thread fetches data. Each open* call that starts a
     * fetch reassigns it, and that thread's finally block dismisses the dialog that call created.
     */
    private AlertDialog progressDialog;

    public static MyFirebaseMessagingHandler getInstance() {
        return INSTANCE;
    }

    /**
     * A null bundle, or one without "ACTION", does nothing. The cache-clear event is posted before
     * the action is parsed, so it still goes out when parsing then fails.
     */
    public void onMessageReceived(final Context context, final Bundle bundle) {
        try {
            if (null != bundle) {
                if (bundle.containsKey("ACTION")) {
                    EventBusUtils.post(new OnClearNotificationCacheEvent());
                    // valueOf is exact and case-sensitive: "OPEN_AUTHOR" maps to OPEN_AUTHOR,
                    // while "open_author" or an unknown name throws IllegalArgumentException, and
                    // a missing value throws NullPointerException. Both are caught and logged
                    // below.
                    ActionEnum action = ActionEnum.valueOf(bundle.getString("ACTION"));
                    switch (action) {
                        case OPEN_BOOK:
                            openBook(context, bundle);
                            break;
                        case OPEN_AUTHOR:
                            openAuthor(context, bundle);
                            break;
                        case OPEN_CATEGORY:
                            openCategory(context, bundle);
                            break;
                        case OPEN_COLLECTION:
                            openCollection(context, bundle);
                            break;
                        case OPEN_ERROR_REPORT:
                            openErrorReport(context, bundle);
                            break;
                        case OPEN_COMMENT_DETAIL:
                            openCommentDetail(context, bundle);
                            break;
                        // Covers any ActionEnum constant that has no case here; it is only logged.
                        default:
                            Log.d("ORANGE", "Other action: " + action);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the caller's thread with no dialog and no fetch. A bundle without "BOOK_ID" is
     * ignored.
     */
    private void openBook(final Context context, final Bundle bundle) {

        try {

            if (bundle.containsKey("BOOK_ID")) {
                final String bookId = bundle.getString("BOOK_ID");
                OpenBookService.getInstance()
                        .openBook(context, bookId);
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openAuthor(final Context context, final Bundle bundle) {

        try {

            if (bundle.containsKey("AUTHOR_ID")) {

                // Shown on the calling thread before the worker starts, so the dialog is visible
                // for the whole fetch.
                progressDialog = new SpotsDialog(context, R.style.Custom);
                progressDialog.show();
                // The anonymous Runnable can only capture effectively final locals, so the field
                // is copied here for its finally block.
                final AlertDialog dialog = progressDialog;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Read inside the worker from the same Bundle object the caller passed
                            // in.
                            final String authorId = bundle.getString("AUTHOR_ID");

                            List<String> authorIds = new ArrayList<>();
                            authorIds.add(authorId);

                            // pickService builds a new service object on every call, so nothing is
                            // reused between notifications.
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            List<Author> authors = newsSearchService.getAuthors(authorIds);

                            // A null or empty result ends the task with no screen opened; the
                            // finally block still dismisses the dialog.
                            if (CollectionUtils.isEmpty(authors)) {
                                return;
                            }

                            // Only the first author is used, even if the service returns several.
                            Author author = authors.get(0);

                            // isBlank treats null, "" and whitespace alike. An author with no
                            // description opens the related-books list instead of the detail
                            // screen.
                            if (StringUtils.isBlank(author.getDescription())) {
                                Bundle nextBundle = new Bundle();
                                nextBundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                // The id from the bundle is wrapped in a one-element list and
                                // serialized to JSON, so this extra always holds a list rather
                                // than a bare id.
                                nextBundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(authorId)));
                                nextBundle.putString("relatedNote", author.getName());

                                Intent nextIntent = new Intent(context, BookRelatedActivity.class);
                                nextIntent.putExtras(nextBundle);

                                context.startActivity(nextIntent);

                            } else {
                                Bundle nextBundle = new Bundle();
                                // Unlike the branch above, this uses the id from the fetched
                                // author, not the one from the bundle.
                                nextBundle.putString("authorId", author.getId());

                                // Built on the application context rather than the incoming
                                // context.
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                                //save to realm
                                RealmState state = new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author));
                                // Saved before startActivity, so the state under
                                // "LAST_AUTHOR_NAVIGATE" is already stored when the detail screen
                                // is launched.
                                stateRepository.save(state);

                                Intent nextIntent = new Intent(context, AuthorDetailActivity.class);
                                nextIntent.putExtras(nextBundle);

                                context.startActivity(nextIntent);
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            // Runs on success, on the early return and after a caught exception,
                            // so each shown dialog is dismissed exactly once by its own worker.
                            dialog.dismiss();
                        }
                    }
                })
                        .start();

            }
        } catch (Exception e) {
            // Covers only dialog creation and the thread start; failures inside the worker are
            // handled by its own catch.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openCategory(final Context context, final Bundle bundle) {

        try {

            if (bundle.containsKey("CATEGORY_ID")) {

                progressDialog = new SpotsDialog(context, R.style.Custom);
                progressDialog.show();
                final AlertDialog dialog = progressDialog;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same flow as the author path: fetch a one-element list, use the
                            // first result, and open nothing if the result is empty.
                            final String categoryId = bundle.getString("CATEGORY_ID");

                            List<String> categoryIds = new ArrayList<>();
                            categoryIds.add(categoryId);

                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            List<Category> categories = newsSearchService.getCategories(categoryIds);
                            if (!CollectionUtils.isEmpty(categories)) {
                                Category category = categories.get(0);
                                Bundle nextBundle = new Bundle();
                                nextBundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                // The parent id comes from the fetched category. The related id is
                                // the bundle's id wrapped as a one-element JSON list, for example
                                // id "c1" is sent as a list holding just "c1".
                                nextBundle.putString("relatedParentId", category.getParentId());
                                nextBundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(categoryId)));
                                nextBundle.putString("relatedNote", category.getName());

                                Intent nextIntent = new Intent(context, BookRelatedActivity.class);
                                nextIntent.putExtras(nextBundle);

                                context.startActivity(nextIntent);
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                        .start();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openCollection(final Context context, final Bundle bundle) {

        try {

            if (bundle.containsKey("COLLECTION_ID")) {

                progressDialog = new SpotsDialog(context, R.style.Custom);
                progressDialog.show();
                final AlertDialog dialog = progressDialog;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String collectionId = bundle.getString("COLLECTION_ID");
                            // A one-element array turned into a list by Arrays.asList; this is
                            // equivalent to the ArrayList built in the other paths.
                            String[] ids = new String[1];
                            ids[0] = collectionId;

                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            List<UserCollection> collections = newsSearchService.getCollections(Arrays.asList(ids));
                            if (!CollectionUtils.isEmpty(collections)) {
                                UserCollection collection = collections.get(0);
                                Bundle userCollectionBundle = new Bundle();
                                // The whole fetched collection is passed as one JSON string extra,
                                // so no id is sent to the viewer.
                                userCollectionBundle.putString("collection", JsonUtils.objectToJson(collection));

                                Intent nextIntent = new Intent(context, UserCollectionViewerActivity.class);
                                nextIntent.putExtras(userCollectionBundle);

                                context.startActivity(nextIntent);
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                        .start();

            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openErrorReport(final Context context, final Bundle bundle) {

        try {

            if (bundle.containsKey("ERROR_REPORT_ID")) {

                progressDialog = new SpotsDialog(context, R.style.Custom);
                progressDialog.show();
                final AlertDialog dialog = progressDialog;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // No fetch happens on this path. The worker only builds the intent, so
                            // the dialog is up just for the activity start.
                            final String errorId = bundle.getString("ERROR_REPORT_ID");
                            Bundle errorReportBundle = new Bundle();
                            errorReportBundle.putString("errorId", errorId);

                            Intent nextIntent = new Intent(context, ErrorReportDetailActivity.class);
                            nextIntent.putExtras(errorReportBundle);

                            context.startActivity(nextIntent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                        .start();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openCommentDetail(final Context context, final Bundle bundle) {

        try {

            if (bundle.containsKey("COMMENT_ID")) {

                progressDialog = new SpotsDialog(context, R.style.Custom);
                progressDialog.show();
                final AlertDialog dialog = progressDialog;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String commentId = bundle.getString("COMMENT_ID");

                            List<String> ids = new ArrayList<>();
                            ids.add(commentId);

                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                            // An empty result returns early; the finally block still dismisses the
                            // dialog.
                            List<Comment> comments = newsSearchService.getComment(ids);
                            if (CollectionUtils.isEmpty(comments)) return;

                            Comment comment = comments.get(0);

                            Bundle nextBundle = new Bundle();
                            // The extra carries the id from the bundle, while the fetched comment
                            // is what gets saved under "LAST_COMMENT_NAVIGATE" just below.
                            nextBundle.putString("commentId", commentId);

                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                            //save to realm
                            RealmState state = new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(comment));
                            stateRepository.save(state);

                            Intent nextIntent = new Intent(context, CommentDetailActivity.class);
                            nextIntent.putExtras(nextBundle);

                            context.startActivity(nextIntent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                        .start();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
