/*
 * Drives a signed-in user's account tab on a tall screen configuration. It checks the results in
 * the screen text, the Firebase user, the clipboard, started intents and the stored JSON file.
 * Each test opens the tab for one user id through a People instance, which tearDown closes. Edit
 * dialogs are looked up by tag among the child fragments of
 * PrivateUserDetailFragment.getInstance(), or of the fragment tagged "5" after a rotation. The one
 * exception is the portfolio book editor, which sits in the activity's own fragment manager.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.ui.userdetail.PortfolioBookReorderableActivity;
import com.nortazo.orange.ui.userdetail.PortfolioBookSelectionActivity;
import com.nortazo.orange.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.orange.ui.userdetail.UserDetailCollectionActivity;
import com.nortazo.orange.ui.userdetail.UserDetailCommentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.Collectors;

/**
 * The account tab of a signed-in user: the profile, its edits and their 7-day limits, sharing, the
 * collections and comments screens, and the portfolio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AccountTabTest {
    /**
     * Created for each test by openTab.
     */
    private People people;
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so a test that fails partway still closes its people.
        people.close();
    }

    /**
     * Selects the navigation_setting item of the bottom navigation and gives the tab a second to
     * load before any check.
     */
    private void openTab(String uid) throws Exception {
        people = new People(uid, null);
        main = people.main();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        people.runFor(1000);
    }

    /**
     * Opens a dialog in three steps: a click on the menu layout, the chosen menu item, then a
     * wait. The dialog is then looked up by tag; findFragmentByTag returns null if nothing with
     * that tag was added.
     */
    private DialogFragment edit(String menuLayout, int item, String tag) {
        people.click(menuLayout);
        people.menu(item);
        people.runFor(700);
        return (DialogFragment) PrivateUserDetailFragment.getInstance().getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The text goes through the TextInputLayout's EditText, as typing would, so the dialog's text
     * watchers see it.
     */
    private static void type(DialogFragment dialog, String field, String text) {
        ((TextInputLayout) People.find(dialog.getView(), field)).getEditText().setText(text);
    }

    @Test
    public void theProfileIsEditedWithinItsLimitsSharedAndOpensItsCollectionsAndComments() throws Exception {
        openTab("u2");
        // The expected string joins the header texts with line breaks, so their order is checked
        // too. The screen text is the failure message.
        assertTrue(people.screenText(), people.screenText().contains("Bob\nbob@example.com\nJane Austen fan\n0\n1\n2\n"));
        people.click("txtEmail");
        assertEquals("bob@example.com", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        DialogFragment name = edit("layoutEditProfile", R.id.btnChangeName, "updateDisplaynameDialog");
        // A single space must leave Send disabled, so whitespace alone does not count as a name.
        type(name, "txtName", " ");
        assertFalse(People.find(name.getView(), "layoutSend").isEnabled());
        type(name, "txtName", "Bobby");
        people.click(name.getView(), "layoutSend");
        people.runFor(500);
        // The new name is read back from the signed-in Firebase user, not from the screen.
        assertEquals("Bobby", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // A second edit straight after a send falls inside the limit. The dialog then says when
        // the name may change again and keeps Send disabled even for a non-blank name.
        name = edit("layoutEditProfile", R.id.btnChangeName, "updateDisplaynameDialog");
        type(name, "txtName", "Robert");
        assertTrue(People.text(name.getView()).contains("You can change this again after"));
        assertFalse(People.find(name.getView(), "layoutSend").isEnabled());
        people.click(name.getView(), "layoutClose");

        DialogFragment desc = edit("layoutEditProfile", R.id.btnUpdateDesc, "updateShortDescDialog");
        type(desc, "txtName", "Austen and Herbert");
        people.click(desc.getView(), "layoutSend");
        // Polls the screen text instead of waiting a set time.
        assertTrue(people.runUntil(() -> people.screenText().contains("Austen and Herbert")));

        DialogFragment avatar = edit("layoutEditProfile", R.id.btnChangeAvatar, "updateAvatarDialog");
        people.click(avatar.getView(), "layoutSelect");
        // Select starts an activity for a result. The test takes that request and answers it below
        // with an 8 by 8 PNG written to the test directory.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        File image = new File(people.dir, "bob.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        people.runFor(300);
        people.click(avatar.getView(), "layoutUpload");
        people.runFor(1000);
        // The photo URL points at storage/user_avatars/u2/u2.jpg under the test directory, so the
        // picked PNG is uploaded under the user's id with a .jpg name.
        assertEquals(Uri.fromFile(new File(people.dir, "storage/user_avatars/u2/u2.jpg")), FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());

        people.click("layoutShare");
        // Share starts a chooser, so the shared text is read from the intent inside EXTRA_INTENT.
        // It must end with the profile link of u2.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://links.orange.example/users/u2"));

        people.click("layoutCountOfCollection");
        people.runFor(1500);
        assertTrue(people.top() instanceof UserDetailCollectionActivity);
        assertTrue(people.screenText().contains("Regency"));
        // The collections screen is closed before the comments tap, so the next check sees the new
        // screen on top.
        people.top().finish();
        people.runFor(200);
        people.click("layoutCountOfComment");
        people.runFor(1500);
        assertTrue(people.top() instanceof UserDetailCommentActivity);
        assertTrue(people.screenText().contains("The litany against fear."));
    }

    @Test
    public void theNameDescriptionAndPortfolioDialogsKeepTheirTextAndSendAfterARotation() throws Exception {
        openTab("u1");
        // Each row holds the menu layout, the dialog tag, the text the field holds when opened,
        // and the new text sent after the rotation.
        String[][] dialogs = {{"layoutEditProfile", "updateDisplaynameDialog", "Ann", "Annie"},
                {"layoutEditProfile", "updateShortDescDialog", "Reads science fiction", "Reads Dune"},
                {"layoutEditPortfolio", "updatePortfolioNameDialog", "Ann's shelf", "Ann's favourites"}};
        // The portfolio rename uses the same btnChangeName item id, but from the portfolio menu.
        int[] items = {R.id.btnChangeName, R.id.btnUpdateDesc, R.id.btnChangeName};
        // All three dialogs are open together before the rotation, so all three must be rebuilt
        // together.
        for (int i = 0; i < 3; i++) edit(dialogs[i][0], items[i], dialogs[i][1]);
        MainActivity rotated = (MainActivity) people.recreate();
        for (String[] shown : dialogs) {
            // The fragments of the old activity are gone, so each dialog is found under the
            // rebuilt fragment tagged "5".
            DialogFragment dialog = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("5").getChildFragmentManager().findFragmentByTag(shown[1]);
            // The dialog tag is the failure message, so a failure names the dialog whose text was
            // lost.
            assertEquals(shown[1], shown[2], ((TextInputLayout) People.find(dialog.getView(), "txtName")).getEditText().getText().toString());
            type(dialog, "txtName", shown[3]);
            people.click(dialog.getView(), "layoutSend");
            assertTrue(shown[1], people.runUntil(() -> people.screenText().contains(shown[3])));
        }
    }

    /**
     * PrivateUserDetailFragment.dataList is static, so this reads the list without any screen.
     * Titles may themselves contain commas, so the assertions compare whole strings rather than
     * splitting them.
     */
    private static String portfolio() {
        return PrivateUserDetailFragment.dataList.stream().map(UserPortfolioBook::getTitle).collect(Collectors.joining(", "));
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and this call
     * then throws a NullPointerException.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void thePortfolioIsRenamedAndItsBooksAddedEditedDeletedAndReordered() throws Exception {
        openTab("u1");
        assertEquals("Dune, Emma", portfolio());
        DialogFragment rename = edit("layoutEditPortfolio", R.id.btnChangeName, "updatePortfolioNameDialog");
        type(rename, "txtName", "Ann's favourites");
        people.click(rename.getView(), "layoutSend");
        assertTrue(people.runUntil(() -> people.screenText().contains("Ann's favourites")));

        DialogFragment add = edit("layoutEditPortfolio", R.id.btnAddBook, "addPortfolioBookDialog");
        people.click(add.getView(), "layoutSelect");
        people.runFor(1500);
        Activity selection = people.top();
        assertTrue(selection instanceof PortfolioBookSelectionActivity);
        // Picks the first offered book and confirms it. The text typed in editDetail becomes the
        // title shown, appended at the end.
        people.click(row(selection, 0), "layoutBook");
        people.click("layoutAddCollectionBook");
        people.runFor(1000);
        type(add, "editDetail", "The sequel");
        people.click(add.getView(), "layoutUpdate");
        assertTrue(people.runUntil(() -> portfolio().equals("Dune, Emma, The sequel")));

        // Row 1 is Emma. Its editor is a child of the activity's fragment manager, not of the
        // account fragment.
        people.click(row(main, 1), "layoutBookParent");
        DialogFragment book = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("editPortfolioBookDialog");
        type(book, "editDetail", "Emma, with notes");
        people.click(book.getView(), "layoutUpdate");
        // The edit replaces row 1's title in place, so the order is kept.
        assertTrue(people.runUntil(() -> portfolio().equals("Dune, Emma, with notes, The sequel")));

        people.click(row(main, 0), "layoutBookParent");
        book = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("editPortfolioBookDialog");
        // Delete asks first, and row 0 goes only after people.confirm().
        people.click(book.getView(), "layoutDelete");
        people.confirm();
        assertTrue(people.runUntil(() -> portfolio().equals("Emma, with notes, The sequel")));

        people.click("layoutEditPortfolio");
        people.menu(R.id.btnSort);
        people.runFor(1000);
        PortfolioBookReorderableActivity reorder = (PortfolioBookReorderableActivity) people.top();
        RecyclerView list = reorder.findViewById(R.id.recyclerView);
        // A drag of the first book onto the second, as the item touch helper reports it.
        java.lang.reflect.Field drag = PortfolioBookReorderableActivity.class.getDeclaredField("simpleCallback");
        // simpleCallback is private, hence setAccessible. Calling its onMove moves row 0 onto row
        // 1 without a touch gesture.
        drag.setAccessible(true);
        ((ItemTouchHelper.SimpleCallback) drag.get(reorder)).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        people.click("btnClose");
        // With two books left the move swaps them. "Emma, with notes" then "The sequel" becomes
        // "The sequel" then "Emma, with notes", and the new order shows after Close.
        assertTrue(people.runUntil(() -> portfolio().equals("The sequel, Emma, with notes")));

        // A rotation while the add and edit dialogs are open: Android builds both again from their saved state.
        edit("layoutEditPortfolio", R.id.btnAddBook, "addPortfolioBookDialog");
        // The editor of row 0 opens while the add dialog is still open.
        people.click(row(main, 0), "layoutBookParent");
        main = (MainActivity) people.recreate();
        // main is reassigned, so row(main, ...) and the editor lookup below use the rebuilt
        // activity.
        add = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("5").getChildFragmentManager().findFragmentByTag("addPortfolioBookDialog");
        people.click(add.getView(), "layoutSelect");
        people.runFor(1500);
        people.click(row(people.top(), 0), "layoutBook");
        people.click("layoutAddCollectionBook");
        people.runFor(1000);
        type(add, "editDetail", "Dune again");
        people.click(add.getView(), "layoutUpdate");
        // The rebuilt add dialog still works: the fourth title is appended at the end.
        assertTrue(people.runUntil(() -> portfolio().equals("The sequel, Emma, with notes, Dune again")));
        book = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("editPortfolioBookDialog");
        type(book, "editDetail", "The sequel, revised");
        people.click(book.getView(), "layoutUpdate");
        // The rebuilt editor still belongs to row 0, so "The sequel" is renamed in place.
        assertTrue(people.runUntil(() -> portfolio().equals("The sequel, revised, Emma, with notes, Dune again")));
        String stored = people.file("store.json");
        // No stored title may equal Dune exactly. The earlier delete removed it, and the re-added
        // book carries the typed title instead.
        assertFalse(stored.contains("\"title\":\"Dune\""));
    }
}
