/*
 * Checks under Robolectric that each app link opens the right detail screen with the right extra,
 * whether the link reaches an already running MainActivity as a new intent or is the intent that
 * starts it. Each test builds fresh People data for user u1 and turns off People.follow. As a
 * result, activities the app starts stay queued in the application's started list, and opened()
 * reads them from there. tearDown closes the People host so the next test begins with no screens
 * and with the data file properties cleared.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Links open their screens: through MyDeeplinkHandler when the running app gets one, and through
 * a dynamic link when it starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private People people;

    @After
    public void tearDown() throws Exception {
        people.close();
    }

    private Intent opened() {
        // Polls through People.runUntil, at most 200 rounds of 50 ms, until a start is queued;
        // peek leaves it in the list so the get below can take and remove it, returning null if
        // nothing came.
        people.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app started by a dynamic link to the path, and the screen that it opens. */
    private Intent openedByDynamicLink(String path) {
        // Launching MainActivity with the link as its starting intent drives the dynamic-link path
        // rather than the new-intent path that eachLinkOpensItsScreen uses.
        people.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://orange.example/link/" + path)));
        return opened();
    }

    @Test
    public void eachLinkOpensItsScreen() throws Exception {
        people = new People("u1", null);
        people.follow = false;
        MainActivity main = people.main();
        Object[][] links = {
                {"books/b1", BookDetailActivity.class, "bookId", "b1"},
                {"authors/a2", AuthorDetailActivity.class, "authorId", "a2"},
                {"collections/uc2", UserCollectionViewerActivity.class, "collection", "\"name\":\"Regency\""},
                {"users/u2", PublicUserDetailActivity.class, "user", "\"name\":\"Bob\""},
                {"comments/cm1", CommentDetailActivity.class, "commentId", "cm1"}};
        for (Object[] link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.orange.example/" + link[0]));
            // Confirms that the manifest's filter resolves the link to MainActivity, so the new
            // intent delivered below is the one Android itself would route.
            assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            // MainActivity is single-task: a link reaches the running one as a new intent.
            people.newIntent(view);
            Intent screen = opened();
            assertEquals(((Class<?>) link[1]).getName(), screen.getComponent().getClassName());
            // The expected value is matched as a substring because the collection and user extras
            // carry JSON objects; the extra itself is the failure message, so a mismatch shows
            // what was sent.
            assertTrue(screen.getStringExtra((String) link[2]), screen.getStringExtra((String) link[2]).contains((String) link[3]));
        }
        // An unknown book id must open nothing; each earlier start was already consumed by
        // opened(), so anything in the list after this second of running came from this link.
        people.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.orange.example/books/none")));
        people.runFor(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDynamicLinkStartsTheAppOnItsBook() throws Exception {
        people = new People("u1", null);
        people.follow = false;
        Intent screen = openedByDynamicLink("books/b3");
        assertEquals(BookDetailActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("b3", screen.getStringExtra("bookId"));
    }

    @Test
    public void aDynamicLinkStartsTheAppOnAUserOrAComment() throws Exception {
        people = new People("u1", null);
        people.follow = false;
        Intent user = openedByDynamicLink("users/u2");
        assertEquals(PublicUserDetailActivity.class.getName(), user.getComponent().getClassName());
        assertTrue(user.getStringExtra("user"), user.getStringExtra("user").contains("\"name\":\"Bob\""));
        Intent comment = openedByDynamicLink("comments/cm2");
        assertEquals(CommentDetailActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("cm2", comment.getStringExtra("commentId"));
        // The same check for an unknown user through a dynamic link; both earlier starts were
        // removed by openedByDynamicLink.
        people.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://orange.example/link/users/none")));
        people.runFor(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
