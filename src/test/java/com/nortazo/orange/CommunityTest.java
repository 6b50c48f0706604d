/*
 * Drives the app under Robolectric through a People helper to check what a reader sees of other
 * users: a public profile opened from a link, and the community screen's comment tabs with the
 * actions on them. Each test builds its own People for user u1 and keeps it in a field so the
 * shared teardown can close it. Every step is an intent or a click followed by runFor or runUntil,
 * because screens and lists fill in only as the app's work runs.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.nortazo.orange.model.User;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.ui.community.CommunityActivity;
import com.nortazo.orange.ui.userdetail.UserDetailCollectionActivity;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailActivity;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Other people: a public profile, and the community's tabs with what a reader does to comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CommunityTest {
    /**
     * Assigned at the start of each test; the teardown closes whichever instance that test made.
     */
    private People people;

    @After
    public void tearDown() throws Exception {
        people.close();
    }

    @Test
    public void aPublicProfileShowsThePortfolioAndCollectionsButABlockedUserIsRefused() throws Exception {
        people = new People("u1", null);
        // Kept because Cid's profile is later opened from this screen and the test expects to stay
        // on it.
        MainActivity main = people.main();
        // A view intent for u2's profile, delivered to the running app as a link tap would deliver
        // it.
        people.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.orange.example/users/u2")));
        // The result is ignored here; the assert below repeats the text check so that a failure
        // reports the whole screen text.
        people.runUntil(() -> people.top() instanceof PublicUserDetailActivity && people.screenText().contains("Emma")
                && people.screenText().contains("Bob's picks\n(1 books)\nBob\n1\n2\nJane Austen fan\n"));
        assertTrue(people.screenText(), people.screenText().contains("Bob's picks\n(1 books)\nBob\n1\n2\nJane Austen fan\n"));
        people.click("layoutCountOfCollection");
        assertTrue(people.runUntil(() -> people.top() instanceof UserDetailCollectionActivity && people.screenText().contains("Regency")));
        // Closes the collection screen, then the profile, pausing after each so the main screen is
        // on top before Cid's profile is asked for.
        people.top().finish();
        people.runFor(300);
        people.top().finish();
        people.runFor(300);

        // Only id and name are set; u3 starts on u1's block list in the test data, so the open is
        // refused with a toast.
        User cid = new User();
        cid.setId("u3");
        cid.setName("Cid");
        PublicUserDetailHelper.openUserDetail(main, cid);
        people.runFor(500);
        assertTrue(people.top() instanceof MainActivity);
        assertEquals("You have blocked this user", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Looks up a pager page by the fragment tag "f" plus its position; it is null until that page
     * has been created, which is why the tab checks below wait for a non-null page.
     */
    private static Fragment tab(FragmentActivity community, int position) {
        return community.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /**
     * Scans only the rows the list has laid out, so a comment scrolled out of view fails here too;
     * the error lists every shown row.
     */
    private static View row(Fragment tab, String content) {
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (People.text(list.getChildAt(i)).contains(content)) return list.getChildAt(i);
        }
        throw new AssertionError(content + " not in " + People.text(list));
    }

    @Test
    public void theCommunityTabsShowCommentsThatAreWrittenLikedBookmarkedEditedAndBlocked() throws Exception {
        people = new People("u1", null);
        people.main();
        // The longer wait after opening gives the first tab time to load its comments.
        people.click("layoutNavCongDong");
        people.runFor(500);
        FragmentActivity community = (FragmentActivity) people.top();
        assertTrue(community instanceof CommunityActivity);
        people.runFor(1500);
        Fragment all = tab(community, 0);
        assertTrue(People.text(all.getView()).contains("Dune is a masterpiece of world building."));

        people.click(all.getView(), "btnAddComment");
        // This dialog is held by the tab's child manager, while the edit dialog below is held by
        // the activity's own manager.
        DialogFragment write = (DialogFragment) all.getChildFragmentManager().findFragmentByTag("commentDialog");
        ((TextInputLayout) People.find(write.getView(), "editDetail")).getEditText().setText("Who else reads Dune this winter?");
        people.click(write.getView(), "layoutSend");
        people.runFor(500);
        // The new comment is checked both in the stored data file and in the list.
        assertTrue(people.file("store.json").contains("Who else reads Dune this winter?"));
        assertTrue(people.runUntil(() -> People.text(all.getView()).contains("Who else reads Dune this winter?")));

        people.click(row(all, "world building"), "layoutAddLike");
        // The like count is its own line in the row's text, hence the newlines around 3.
        assertTrue(people.runUntil(() -> People.text(row(all, "world building")).contains("\n3\n")));
        people.click(row(all, "Emma makes me laugh"), "layoutAddBookmark");
        // This control opens the row's action menu, from which Edit is chosen.
        people.click(row(all, "Emma makes me laugh"), "layoutDelete");
        people.menu(R.id.btnEdit);
        DialogFragment edit = (DialogFragment) community.getSupportFragmentManager().findFragmentByTag("commentEditDialog");
        ((TextInputLayout) People.find(edit.getView(), "editDetail")).getEditText().setText("Emma, every single time.");
        people.click(edit.getView(), "layoutUpdate");
        assertTrue(people.runUntil(() -> People.text(all.getView()).contains("Emma, every single time.")));

        people.click(row(all, "world building"), "layoutDelete");
        // After the confirm, blocking hides the author's comment and puts u2 on the block list.
        people.menu(R.id.btnBlock);
        people.confirm();
        assertTrue(people.runUntil(() -> !People.text(all.getView()).contains("world building")));
        assertTrue(UserBlockListService.getInstance().isBlocked("u2"));

        ViewPager2 pager = community.findViewById(R.id.fragmentContainer);
        // Switches without animation; the newly shown tab may still be null or empty, so each
        // check waits.
        pager.setCurrentItem(1, false);
        assertTrue(people.runUntil(() -> tab(community, 1) != null && People.text(tab(community, 1).getView()).contains("Who else reads Dune this winter?")));
        pager.setCurrentItem(2, false);
        assertTrue(people.runUntil(() -> tab(community, 2) != null && People.text(tab(community, 2).getView()).contains("Emma, every single time.")));
        pager.setCurrentItem(3, false);
        // The fourth tab lists blocked users: Bob (u2) and Cid (u3).
        assertTrue(people.runUntil(() -> tab(community, 3) != null && People.text(tab(community, 3).getView()).contains("Bob\n")));
        // Unblocking Cid removes both the block entry and his row.
        people.click(row(tab(community, 3), "Cid"), "layoutDelete");
        people.confirm();
        assertTrue(people.runUntil(() -> !UserBlockListService.getInstance().isBlocked("u3")));
        assertFalse(People.text(tab(community, 3).getView()).contains("Cid"));

        // A rotation: the pager opens on the first tab again, and its filter opens once.
        FragmentActivity rotated = (FragmentActivity) people.recreate();
        people.click(rotated.getWindow().getDecorView(), "imageViewFilter");
        // Counts dialogs by tag to prove one click after the recreate adds exactly one filter
        // dialog.
        assertEquals(1, rotated.getSupportFragmentManager().getFragments().stream().filter(f -> "commentFilterDialog".equals(f.getTag())).count());
        DialogFragment filter = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("commentFilterDialog");
        // The quote filter keeps the Dune quote and drops the edited review comment.
        people.click(filter.getView(), "btnSearchTypeQuote");
        people.click(filter.getView(), "layoutApply");
        assertTrue(people.runUntil(() -> People.text(tab(rotated, 0).getView()).contains("I must not fear.")));
        assertFalse(People.text(tab(rotated, 0).getView()).contains("Emma, every single time."));
        // Tapping the quote shows its open control, whose menu offers Goto.
        people.click(row(tab(rotated, 0), "I must not fear."), "layoutQuoteContent");
        people.click(row(tab(rotated, 0), "I must not fear."), "layoutOpenQuote");
        people.menu(R.id.btnGoto);
        // The quote's book opens at the quote (the reader's part follows).
        assertTrue(people.runUntil(() -> new StateRepository(rotated).isExists("HAS_READINGb1")));
    }
}
