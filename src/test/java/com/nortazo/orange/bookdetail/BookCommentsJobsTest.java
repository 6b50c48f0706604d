/*
 * Runs the reels screen, the quick comments sheet and the full comments list on the store that
 * BookJobs writes. Views are pressed with BookJobs.click, and BookJobs.run lets the main looper
 * and the background threads move on. Results are read from the screens, from the intents the
 * activities start and from the store file. The reel helper pages through the reels until one
 * shows the named book. Each test starts the home activity first, and tearDown rewrites the data
 * with BookJobs.fresh so that the next test starts from the same store.
 */
package com.nortazo.orange.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.ui.activity.bookdetail.comment.BookCommentActivity;
import com.nortazo.orange.ui.activity.bookdetail.comment.CommentFragment;
import com.nortazo.orange.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.orange.ui.community.CommentFilterDialog;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The reels, the quick comments sheet, and all of a book's comments with the filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class BookCommentsJobsTest {

    /**
     * fresh rewrites the store and the auth file and clears the static reels list, so comments and
     * favourites written here do not reach the next test.
     */
    @After
    public void tearDown() throws Exception {
        BookJobs.fresh();
    }

    @Test
    public void reelsOpenTheBookItsAuthorTheQuickCommentsAndShare() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        BookSnapActivity snap = BookJobs.start(BookSnapActivity.class, new Intent()).get();
        BookJobs.run(2);
        View reel = reel(snap, "Dune");
        BookJobs.click(reel.findViewById(R.id.layoutDocSach));
        BookJobs.run(1);
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // activity started by the next tap.
        assertEquals(BookDetailActivity.class.getName(), shadowOf(snap).getNextStartedActivity().getComponent().getClassName());
        BookJobs.click(reel.findViewById(R.id.txtAuthor));
        BookJobs.run(1);
        assertNotNull(shadowOf(snap).getNextStartedActivity());
        BookJobs.click(reel.findViewById(R.id.layoutBtnFavourite));
        BookJobs.run(2);
        // Favouriting writes a collection under USER_FAVOURITE_BOOKS in the store file; the check
        // only needs that collection to exist.
        assertNotNull(BookJobs.collection(com.nortazo.orange.service.impl.TamarindFirebaseNewsSearchServiceImpl.USER_FAVOURITE_BOOKS));

        // The quick comments sheet of Dune: its comment, an empty comment can't be sent, a new one is.
        BookJobs.click(reel.findViewById(R.id.layoutBtnComment));
        BookJobs.run(2);
        // The sheet is found by the tag it is shown under, and its Dialog is used directly to
        // reach the views.
        Dialog sheet = ((DialogFragment) snap.getSupportFragmentManager().findFragmentByTag("bookCommentBottomDialog")).getDialog();
        assertTrue(BookTabsJobsTest.texts(sheet.getWindow().getDecorView()).contains("Loved the worms"));
        EditText input = ((TextInputLayout) sheet.findViewById(R.id.txtInputComment)).getEditText();
        // A text of one space counts as empty, so the send button stays disabled.
        input.setText(" ");
        assertFalse(sheet.findViewById(R.id.layoutSendComment).isEnabled());
        input.setText("Spice must flow");
        BookJobs.click(sheet.findViewById(R.id.layoutSendComment));
        BookJobs.run(2);
        // The seeded store holds one comment, cm1, so the sent comment makes two documents in
        // "comments".
        assertEquals(2, BookJobs.collection("comments").size());
        BookJobs.click(sheet.findViewById(R.id.layoutMaximize));
        // The maximize button leaves the sheet for the full BookCommentActivity.
        assertEquals(BookCommentActivity.class.getName(), shadowOf(snap).getNextStartedActivity().getComponent().getClassName());

        sheet.dismiss();
        BookJobs.click(reel.findViewById(R.id.layoutBtnShare));
        BookJobs.run(2);
        // Share starts a system chooser rather than a named activity, so only the action is
        // compared.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(snap).getNextStartedActivity().getAction());
    }

    /** The reel of the book named, shown. */
    private static View reel(BookSnapActivity snap, String name) throws Exception {
        ViewPager2 pager = snap.findViewById(R.id.bookSnapContainer);
        for (int position = 0; ; position++) {
            // false moves to the page at once, without a smooth scroll that would need more looper
            // time.
            pager.setCurrentItem(position, false);
            BookJobs.run(1);
            RecyclerView reels = (RecyclerView) pager.getChildAt(0);
            // The inner RecyclerView is measured and laid out by hand at 360 by 1600, the same
            // size as the @Config qualifiers, so that a view holder exists for the current
            // position.
            reels.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            reels.layout(0, 0, 360, 1600);
            View reel = reels.findViewHolderForAdapterPosition(position).itemView;
            if (BookTabsJobsTest.texts(reel).contains("\n" + name + "\n")) {
                return reel;
            }
        }
    }

    @Test
    public void allCommentsOfTheBookWithTheFilter() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        BookDetailActivity detail = BookTabsJobsTest.open("b1");
        // Tab 2 of the detail screen holds CommentFragment.
        View comments = BookTabsJobsTest.tab(detail, 2, CommentFragment.class);
        BookJobs.click(comments.findViewById(R.id.btnMaximize));
        Intent all = shadowOf(detail).getNextStartedActivity();
        // The intent that the maximize button started is replayed to build the real activity.
        BookCommentActivity activity = BookJobs.start(BookCommentActivity.class, all).get();
        BookJobs.run(2);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Only the seeded comment cm1 belongs to b1.
        assertEquals(1, list.getAdapter().getItemCount());
        // Only reviews: Dune has none.
        BookJobs.click(activity.findViewById(R.id.layoutFilter));
        DialogFragment filter = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("commentFilterDialog");
        ((CompoundButton) filter.getDialog().findViewById(R.id.btnSearchTypeReview)).setChecked(true);
        BookJobs.click(filter.getDialog().findViewById(R.id.layoutApply));
        BookJobs.run(2);
        assertEquals(0, list.getAdapter().getItemCount());
        // searchType is a static field, so it is put back to ALL; otherwise later tests would open
        // the list with the review filter.
        CommentFilterDialog.searchType = com.nortazo.orange.model.SearchCommentType.ALL;
    }

    /** Each comment sent on a book counts in the book's comments, and a deleted one no more. */
    @Test
    public void aBookCommentSentOrDeletedChangesTheBookCommentCount() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        BookDetailActivity detail = BookTabsJobsTest.open("b1");
        // The comments tab is fetched again on every round, so the second comment goes through a
        // fresh dialog in the same fragment.
        for (String text : new String[]{"Spice must flow", "Fear is the mind-killer"}) {
            View comments = BookTabsJobsTest.tab(detail, 2, CommentFragment.class);
            BookJobs.click(comments.findViewById(R.id.btnAddComment));
            DialogFragment write = (DialogFragment) BookDetailJobsTest.fragment(detail, CommentFragment.class).getChildFragmentManager().findFragmentByTag("commentDialog");
            ((TextInputLayout) write.getDialog().findViewById(R.id.editDetail)).getEditText().setText(text);
            BookJobs.click(write.getDialog().findViewById(R.id.layoutSend));
            BookJobs.run(2);
        }
        // Gson parses JSON numbers in an Object map as Double, hence 2.0. The count of the book's
        // comments is kept under statistic.reviewCount.
        assertEquals(2.0, ((Map<?, ?>) BookJobs.doc("books", "b1").get("statistic")).get("reviewCount"));
        // The reels, opened now, show Dune's two comments.
        BookSnapActivity snap = BookJobs.start(BookSnapActivity.class, new Intent()).get();
        assertEquals("2", ((TextView) reel(snap, "Dune").findViewById(R.id.txtComment)).getText().toString());
        RecyclerView list = BookTabsJobsTest.tab(detail, 2, CommentFragment.class).findViewById(R.id.recyclerView);
        // Deleting takes three steps: the item's delete button opens a popup menu, its delete
        // entry opens a confirm dialog, and the positive button performs the delete.
        BookJobs.click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutDelete));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnDelete));
        BookJobs.run(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BookJobs.run(2);
        // One of the two sent comments is deleted, so the count drops from 2.0 to 1.0.
        assertEquals(1.0, ((Map<?, ?>) BookJobs.doc("books", "b1").get("statistic")).get("reviewCount"));
    }
}
