/*
 * Builds short Firebase Dynamic Links for sharing, and on the receiving side turns an incoming
 * link into a path and an item id, fetches that item and starts the matching screen.
 * onOpenDynamicLink first starts checkLoginByEmail to finish an email-link sign-in when a sign-in
 * email was stored. It then matches the link against a pattern built from the "dynamic_links_uri"
 * string resource and hands the id to one of the open* methods. Each open* method shows a
 * SpotsDialog on the calling thread, does its lookup on a new worker thread, and starts a screen
 * only when the lookup returns something. Callers reach the class through getInstance, so every
 * caller shares the same progressDialog field.
 */
package com.nortazo.orange.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.UserCollectionViewerActivity;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnAddFcmTokenEvent;
import com.nortazo.orange.model.event.OnLoginSuccessEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MyFirebaseDynamicLinksService {
    /**
     * Created eagerly when the class loads; getInstance hands out this one object every time.
     */
    private static final MyFirebaseDynamicLinksService INSTANCE = new MyFirebaseDynamicLinksService();

    /**
     * Shared by every open* method. Each call replaces it, and each finally block dismisses the
     * dialog its own call created.
     */
    private AlertDialog progressDialog;

    public static MyFirebaseDynamicLinksService getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks until the link service answers, so it must run off the main thread; Tasks.await
     * throws IllegalStateException there. The short link uses the configured prefix, targets the
     * com.nortazo.orange Android package, and carries title, description and thumbnail as social
     * preview tags. Failures surface as the ExecutionException or InterruptedException from
     * Tasks.await.
     */
    public Uri generateSharingLink(Uri uri, String title, String description,
                                   Uri thumbnailLink) throws Exception {
        // The prefix is read through the static MainActivity.mainActivityInstance rather than a
        // context passed in by the caller.
        final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String dynamicLinksUri = langUtils.getStringResourceByName("dynamic_links_uri");

        Task<ShortDynamicLink> shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(uri)
                .setDomainUriPrefix(dynamicLinksUri)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.nortazo.orange")
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(title)
                                .setDescription(description)
                                .setImageUrl(thumbnailLink)
                                .build())
                .buildShortDynamicLink();
        // Waits on the calling thread for the short-link task; a failed task is rethrown wrapped
        // in ExecutionException.
        ShortDynamicLink shortDynamicLink = Tasks.await(shortLinkTask);
        return shortDynamicLink.getShortLink();
    }

    /**
     * Receive a dynamic link and open the item it points to
     */
    public void onOpenDynamicLink(final Activity activity) {
        final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String dynamicLinksUri = langUtils.getStringResourceByName("dynamic_links_uri");

        // The prefix goes into the regex as raw text, not quoted. Both groups are greedy and
        // matches() needs the whole string, so the split falls at the last slash: prefix +
        // "/books/abc" gives books and abc, while prefix + "/a/b/c" gives "a/b" and "c", and
        // prefix + "/books/abc?x=1" gives the id "abc?x=1".
        final Pattern pattern = Pattern.compile(dynamicLinksUri + "/(.*)/(.*)");

        // Resolves the link that launched the activity; the success listener runs on the main
        // thread, which the dialogs shown by the open* methods rely on.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        try {
                            // Starts its own thread and returns at once, so email sign-in and the
                            // item opening below run side by side and neither waits for the other.
                            checkLoginByEmail(activity);

                            Uri deepLink = null;
                            // Null data means the intent carried no dynamic link; deepLink stays
                            // null and nothing opens.
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }

                            String path = null;
                            String itemId = null;
                            if (deepLink != null) {
                                Matcher matcher = pattern.matcher(deepLink.toString());
                                // On no match both values stay null and the blank check below
                                // stops the dispatch.
                                if (matcher.matches()) {
                                    path = matcher.group(1);
                                    itemId = matcher.group(2);
                                }
                                if (!StringUtils.isBlank(path) && !StringUtils.isBlank(itemId)) {
                                    // valueOf needs the exact, case-sensitive constant name; a
                                    // segment like "Books" or "news" throws
                                    // IllegalArgumentException, which the catch below logs, and
                                    // nothing opens.
                                    PathEnum pathEnum = PathEnum.valueOf(path);
                                    if (pathEnum != null) {
                                        // The activity is passed on as the context, so the
                                        // progress dialog and the started screen attach to it.
                                        switch (pathEnum) {
                                            case books :
                                                openBook(activity, itemId);
                                                break;
                                            case authors :
                                                openAuthor(activity, itemId);
                                                break;
                                            case collections :
                                                openCollection(activity, itemId);
                                                break;
                                            case users :
                                                openUser(activity, itemId);
                                                break;
                                            case comments :
                                                openComment(activity, itemId);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or dispatch error is only logged under the ORANGE tag; the
                            // user sees no message.
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failure to resolve the link is logged and otherwise ignored.
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                });
    }

    /**
     * Looks the book up by id, saves it as JSON under LAST_BOOK_NAVIGATE, and starts
     * BookDetailActivity with only the id in the extras. If the lookup returns an empty list, the
     * dialog closes and nothing opens. Must be called on a thread that can show a dialog, such as
     * the main thread.
     */
    public void openBook(Context appContext, String bookId) {
        try {
            // If building or showing the dialog fails, the outer catch logs it and no worker
            // thread starts.
            final AlertDialog bookDialog = new SpotsDialog(appContext, R.style.Custom);
            progressDialog = bookDialog;
            bookDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The service takes a list of ids, so the single id is wrapped in a
                        // one-element list.
                        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getBooks(Arrays.asList(bookId));
                        if (!CollectionUtils.isEmpty(books)) {
                            // Only the first result is used, even if the service returns more than
                            // one.
                            final Book book = books.get(0);
                            Bundle bundle = new Bundle();
                            bundle.putString("bookId", book.getId());

                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // Written before the screen is started, so the stored book is in place
                            // when BookDetailActivity opens; the bundle itself carries just the
                            // id.
                            stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                            Intent intent = new Intent(appContext, BookDetailActivity.class);
                            intent.putExtras(bundle);
                            // Started from the worker thread without FLAG_ACTIVITY_NEW_TASK, so
                            // Android requires appContext to be an Activity; onOpenDynamicLink
                            // passes one.
                            appContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Runs on every path, including an exception or an empty result, and uses
                        // the local dialog rather than the shared field.
                        bookDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Picks one of two screens by the fetched author's description. A blank description opens
     * BookRelatedActivity filtered by this author; otherwise the author is saved under
     * LAST_AUTHOR_NAVIGATE and AuthorDetailActivity opens with the author's id.
     */
    public void openAuthor(Context appContext, String authorId) {
        try {
            final AlertDialog authorDialog = new SpotsDialog(appContext, R.style.Custom);
            progressDialog = authorDialog;
            authorDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Author> authors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getAuthors(Arrays.asList(authorId));
                        if (!CollectionUtils.isEmpty(authors)) {
                            final Author author = authors.get(0);

                            // isBlank is true for null, empty and whitespace-only text, so an
                            // author with description "  " takes the related-books route.
                            if (StringUtils.isBlank(author.getDescription())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                // Built from the requested authorId, not author.getId(), and sent
                                // as the JSON of a one-element list rather than a bare string.
                                bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(authorId)));
                                // The author's name is passed along as the note for the
                                // related-books screen.
                                bundle.putString("relatedNote", author.getName());

                                Intent intent = new Intent(appContext, BookRelatedActivity.class);
                                intent.putExtras(bundle);
                                appContext.startActivity(intent);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("authorId", author.getId());

                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                Intent intent = new Intent(appContext, AuthorDetailActivity.class);
                                intent.putExtras(bundle);
                                appContext.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        authorDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the book, author and comment routes, the whole collection travels as JSON in the
     * extras and nothing is saved to StateRepository.
     */
    public void openCollection(Context appContext, String collectionId) {
        try {
            final AlertDialog collectionDialog = new SpotsDialog(appContext, R.style.Custom);
            progressDialog = collectionDialog;
            collectionDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<UserCollection> collections = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getCollections(Arrays.asList(collectionId));
                        if (!CollectionUtils.isEmpty(collections)) {
                            final UserCollection collection = collections.get(0);
                            Bundle bundle = new Bundle();
                            bundle.putString("collection", JsonUtils.objectToJson(collection));

                            Intent intent = new Intent(appContext, UserCollectionViewerActivity.class);
                            intent.putExtras(bundle);
                            appContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        collectionDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches the profile through UserService, copies only its id, name and photo URL into a new
     * User, and hands that to PublicUserDetailHelper. An empty Optional leaves the dialog to close
     * with nothing opened.
     */
    public void openUser(Context appContext, String userId) {
        try {
            final AlertDialog userDialog = new SpotsDialog(appContext, R.style.Custom);
            progressDialog = userDialog;
            userDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Goes through the cache-backed profile lookup instead of the search
                        // service the other open* methods use.
                        Optional<UserProfile> userProfileOpt = UserService.getInstance().getRemoteProfileWithCache(userId);
                        if (userProfileOpt.isPresent()) {
                            UserProfile userProfile = userProfileOpt.get();
                            User user = new User();
                            user.setId(userProfile.getId());
                            user.setName(userProfile.getName());
                            user.setPhotoUrl(userProfile.getPhotoUrl());

                            // Called from the worker thread, so whatever openUserDetail starts is
                            // started off the main thread.
                            PublicUserDetailHelper.openUserDetail(appContext, user, true);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        userDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as openBook: the comment is fetched by id, saved under LAST_COMMENT_NAVIGATE, and
     * CommentDetailActivity starts with the comment's id in the extras.
     */
    public void openComment(Context appContext, String commentId) {
        try {
            final AlertDialog commentDialog = new SpotsDialog(appContext, R.style.Custom);
            progressDialog = commentDialog;
            commentDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Comment> comments = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getComment(Arrays.asList(commentId));
                        if (!CollectionUtils.isEmpty(comments)) {
                            final Comment comment = comments.get(0);
                            Bundle bundle = new Bundle();
                            bundle.putString("commentId", comment.getId());

                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // Saved before startActivity, matching the book route, so the stored
                            // comment exists when the screen opens.
                            stateRepository.save(new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(comment)));

                            Intent intent = new Intent(appContext, CommentDetailActivity.class);
                            intent.putExtras(bundle);
                            appContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        commentDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Finishes an email-link sign-in on its own thread, and only when LAST_SIGNIN_EMAIL exists in
     * StateRepository. The activity's intent data is taken as the email link, and signing in
     * happens only when Firebase recognises it as one. On success a toast is shown and two events
     * are posted; on failure the error is only logged.
     */
    private void checkLoginByEmail(final Activity activity) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        if (stateRepository.isExists("LAST_SIGNIN_EMAIL")) {
                            // The stored email must be the one the sign-in link was sent to, or
                            // Firebase rejects the credential and the failure branch below logs
                            // it.
                            String email = stateRepository.getValueById("LAST_SIGNIN_EMAIL");
                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            // An intent with no data gives null here, and toString then throws
                            // NullPointerException, which the catch below logs; no sign-in is
                            // tried.
                            String emailLink = activity.getIntent().getData().toString();

                            // The credential is built before the check, but it is used only if the
                            // link passes isSignInWithEmailLink.
                            AuthCredential credential = EmailAuthProvider.getCredentialWithLink(email, emailLink);

                            if (firebaseAuth.isSignInWithEmailLink(emailLink)) {
                                // Sign-in completes asynchronously; the listener runs on the main
                                // thread, where the toast can be shown.
                                firebaseAuth.signInWithCredential(credential)
                                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    Log.d("ORANGE", "Successfully signed in with email link!");
                                                    AuthResult result = task.getResult();

                                                    // The toast text is passed as a resource name, not
                                                    // as display text.
                                                    AppToast.showDialog(activity, "title_setting_signin_success", CuteToast.SUCCESS);

                                                    // Posted in this order, so subscribers see the
                                                    // login-success event before the request to add the
                                                    // FCM token.
                                                    EventBusUtils.post(new OnLoginSuccessEvent(true));
                                                    EventBusUtils.post(new OnAddFcmTokenEvent());
                                                } else {
                                                    // The failure is only logged; no toast or event
                                                    // tells the user that sign-in did not happen.
                                                    Log.e("ORANGE", "Error signing in with email link", task.getException());
                                                }
                                            }
                                        });
                            }
                        }
                    } catch (Exception e) {
                        // Errors on the worker thread, such as the missing intent data above, end
                        // here and are only logged.
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
