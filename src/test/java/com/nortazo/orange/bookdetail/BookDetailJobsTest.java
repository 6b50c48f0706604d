/*
 * Opens BookDetailActivity from an intent whose "book" extra is JSON written with single quotes,
 * and checks the header, the tabs, the favourite star and its collections dialog, the sign-in
 * redirect, the comments tab and the review editor against the store that BookJobs writes.
 * Chapters subscribes to the event bus to catch the chapter list that a refreshed ongoing story
 * hands on. The fragment helper finds a screen's fragment by class and is used by
 * BookCommentsJobsTest too. tearDown rewrites the data after each test.
 */
package com.nortazo.orange.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Layout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.impl.TamarindFirebaseNewsSearchServiceImpl;
import com.nortazo.orange.ui.activity.bookdetail.comment.CommentFragment;
import com.nortazo.orange.ui.activity.review.ReviewEditorActivity;
import com.nortazo.orange.ui.community.CommentDialog;
import com.jkcarino.rtexteditorview.RTextEditorView;

import com.nortazo.orange.model.event.OnUpdateChapterEvent;
import com.nortazo.orange.ui.common.EventBusUtils;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/** A book's detail screen and the jobs on it, from the intent that opens it, on BookJobs' data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class BookDetailJobsTest {

    @After
    public void tearDown() throws Exception {
        BookJobs.fresh();
    }

    private static Intent book(String json) {
        // Every single quote becomes a double quote, so JSON can be written inside Java strings
        // without escapes; an apostrophe in a book's text would be turned into a quote too.
        return new Intent().putExtra("book", json.replace('\'', '"'));
    }

    /**
     * Uses the same id, b1, as the seeded store, with a favourite count of 3 that the star test
     * raises to 4.
     */
    private static final String DUNE = "{'id':'b1','name':'Dune','author':{'id':'a1','name':'Frank Herbert'},'bookType':'epub',"
            + "'category':{'id':'c1','name':'Science fiction'},'statistic':{'favoriteCount':3,'downloadCount':120}}";

    @Test
    public void detailShowsTheBookAndAnOngoingStoryRefreshesItsChapters() throws Exception {
        Chapters chapters = new Chapters();
        // Registered before the activity starts, so the event posted while the story refreshes on
        // opening is caught.
        EventBusUtils.register(chapters);
        // The list that opened the story knew two of its three chapters.
        BookDetailActivity activity = BookJobs.start(BookDetailActivity.class, book("{'id':'b4','name':'Night Watch Tales',"
                + "'author':{'id':'a3','name':'Mara Quill'},'bookType':'story_epub','status':'Đang ra','supplementCategories':[{'id':'c3','name':'Horror'}],"
                + "'statistic':{'favoriteCount':2},'chapters':[{'id':'ch1','name':'Chapter 1','weight':1},{'id':'ch2','name':'Chapter 2','weight':2}]}")).get();
        BookJobs.run(2);
        assertEquals("Night Watch Tales", activity.txtTitle.getText().toString());
        assertEquals("Mara Quill", activity.txtAuthor.getText().toString());
        assertEquals("2", activity.txtFavourite.getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // A story of type story_epub gets seven tabs, with Chapters first.
        assertEquals(7, tabs.getTabCount());
        assertEquals("Chapters", tabs.getTabAt(0).getText().toString());
        // The stored story has three chapters: they are handed on to the table of contents.
        assertEquals(3, chapters.event.getChapters().size());
        RecyclerView toc = activity.findViewById(R.id.fragmentContainer).findViewById(R.id.recyclerView);
        // A measure spec of 0 is UNSPECIFIED with size 0. The layout to 360 by 1000 then gives the
        // list room to bind its first view holders.
        toc.measure(0, 0);
        toc.layout(0, 0, 360, 1000);
        // All three stored chapters, newest first, whether the refresh came before the list listened or after.
        assertEquals(3, toc.getAdapter().getItemCount());
        // The weights run 1 to 3, and newest first puts Chapter 3 at position 0.
        assertEquals("Chapter 3", ((TextView) toc.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtName)).getText().toString());
    }

    /** Hears the chapters that a refreshed story hands on. */
    public static class Chapters {
        /**
         * The last event received; it stays null until the bus delivers one.
         */
        OnUpdateChapterEvent event;

        @Subscribe
        public void onMessageEvent(OnUpdateChapterEvent event) {
            this.event = event;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongNameIsCutShortAndATapShowsItWhole() throws Exception {
        // Five copies of a 33-character phrase, trimmed: 164 characters, too long for the title on
        // a 360dp-wide screen.
        String name = "The long night watch of the city ".repeat(5).trim();
        BookDetailActivity activity = BookJobs.start(BookDetailActivity.class, book(DUNE.replace("'name':'Dune'", "'name':'" + name + "'"))).get();
        Layout layout = activity.txtTitle.getLayout();
        // The last line of the title is cut short with an ellipsis.
        assertTrue(layout.getEllipsisCount(layout.getLineCount() - 1) > 0);
        BookJobs.click(activity.txtTitle);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("bookNameDialog"));
        // A short name is shown whole, and a tap opens nothing.
        BookDetailActivity dune = BookJobs.start(BookDetailActivity.class, book(DUNE)).get();
        BookJobs.click(dune.txtTitle);
        assertNull(dune.getSupportFragmentManager().findFragmentByTag("bookNameDialog"));
    }

    @Test
    public void favouriteCountsAStarOnceADayAndAddsTheBookToACollection() throws Exception {
        // The detail screen opens over the home screen, which keeps the star's cooldown.
        BookJobs.start(MainActivity.class, new Intent());
        BookDetailActivity activity = BookJobs.start(BookDetailActivity.class, book(DUNE)).get();
        BookJobs.click(activity.findViewById(R.id.btnFavourite));
        BookJobs.run(2);
        // The tap adds one star: 3 becomes 4.
        assertEquals("4", activity.txtFavourite.getText().toString());
        assertNotNull(BookJobs.collection(TamarindFirebaseNewsSearchServiceImpl.USER_FAVOURITE_BOOKS));
        // The collections dialog follows; ticking one adds the book to it.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addBookCollectionDialog");
        RecyclerView list = dialog.getDialog().findViewById(R.id.recyclerView);
        ((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbSelect)).setChecked(true);
        BookJobs.run(2);
        assertEquals("b1", ((Map<?, ?>) ((List<?>) BookJobs.doc("user_collections", "uc1").get("collectionBooks")).get(0)).get("id"));
        // Removed and added again the same day, the book gets no second star.
        BookJobs.click(activity.findViewById(R.id.btnFavourite));
        BookJobs.click(activity.findViewById(R.id.btnFavourite));
        BookJobs.run(2);
        // The stored count stays at 4.0, a Gson Double, because the day's star was already
        // counted.
        assertEquals(4.0, ((Map<?, ?>) BookJobs.doc("books", "b1").get("statistic")).get("favoriteCount"));
    }

    @Test
    public void signedOutFavouriteGoesToLogin() throws Exception {
        // With no signed-in user, the favourite button starts LoginActivity instead of writing a
        // star.
        FirebaseAuth.getInstance().signOut();
        BookDetailActivity activity = BookJobs.start(BookDetailActivity.class, book(DUNE)).get();
        BookJobs.click(activity.findViewById(R.id.btnFavourite));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void commentsListWriteAndEmptyComment() throws Exception {
        BookDetailActivity activity = BookJobs.start(BookDetailActivity.class, book(DUNE)).get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(2).select();
        BookJobs.run(2);
        CommentFragment comments = (CommentFragment) fragment(activity, CommentFragment.class);
        RecyclerView list = comments.getView().findViewById(R.id.recyclerView);
        // The seeded comment cm1 is the only one for b1.
        assertEquals(1, list.getAdapter().getItemCount());
        BookJobs.click(comments.getView().findViewById(R.id.btnAddComment));
        CommentDialog dialog = (CommentDialog) comments.getChildFragmentManager().findFragmentByTag("commentDialog");
        View send = dialog.getDialog().findViewById(R.id.layoutSend);
        EditText edit = ((TextInputLayout) dialog.getDialog().findViewById(R.id.editDetail)).getEditText();
        // Whitespace alone keeps send disabled; real text enables it.
        edit.setText("   ");
        assertFalse(send.isEnabled());
        edit.setText("The ecology chapters are the best");
        assertTrue(send.isEnabled());
        BookJobs.click(send);
        BookJobs.run(3);
        // The new comment shows in the list and is stored: two in each.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, BookJobs.collection("comments").size());
    }

    @Test
    public void savedReviewClearsTheBooksCachedComments() throws Exception {
        StateRepository states = new StateRepository(RuntimeEnvironment.getApplication());
        // A cached related-comments entry for b1 that saving the review must delete.
        states.save(new RealmState("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_b1", "[]"));
        ReviewEditorActivity editor = BookJobs.start(ReviewEditorActivity.class,
                new Intent().putExtra("bookId", "b1").putExtra("bookName", "Dune")).get();
        BookJobs.run(2);
        ((TextInputLayout) editor.findViewById(R.id.txtName)).getEditText().setText("Worlds within worlds");
        ((RTextEditorView) editor.findViewById(R.id.editor_view)).setHtml("<p>Ecology and power.</p>");
        BookJobs.click(editor.findViewById(R.id.btnSave));
        BookJobs.run(3);
        // One review document is written, and the cached entry for b1 is gone.
        assertEquals(1, BookJobs.collection("reviews").size());
        assertFalse(states.isExists("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_b1"));
    }

    /**
     * Returns the first fragment of the given class among the activity's top-level fragments, or
     * null when there is none; child fragment managers are not searched.
     */
    static Fragment fragment(BookDetailActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
