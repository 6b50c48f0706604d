/*
 * Drives the login screen through the People helper in two Robolectric tests. Each test builds its
 * own People, reaches the login activity by selecting the settings tab and clicking the sign-up
 * row, then acts on views by their id names. The Google test feeds the pending One Tap request
 * back as an OK result and checks the FirebaseAuth user before and after signing out. The e-mail
 * test reads the link the send wrote to link.txt, closes that People, and starts MainActivity
 * again with a VIEW intent for the link.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in from the account tab: with Google through the sign-in stand-in, and by an e-mail link
 * that MainActivity completes when the link opens the app; then signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private People people;

    @After
    public void tearDown() throws Exception {
        people.close();
    }

    /**
     * Returns whatever activity is on top after the clicks, not a checked LoginActivity; the first
     * test asserts its type, the second casts it to FragmentActivity.
     */
    private Activity openLogin() {
        MainActivity main = people.main();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        people.runFor(500);
        people.click("layoutSignUp");
        people.runFor(500);
        return people.top();
    }

    @Test
    public void googleSignInShowsTheAccountAndSignOutEndsIt() throws Exception {
        people = new People(null, "ann@example.com");
        Activity login = openLogin();
        assertTrue(login instanceof LoginActivity);
        people.click("signInButtonGoogle");
        // The One Tap screen hands back the account that the user picks.
        ShadowActivity.IntentForResult oneTap = shadowOf(login).getNextStartedActivityForResult();
        // The request's own intent goes back as the result data with RESULT_OK, so the sign-in
        // succeeds only if the app accepts that data, which the uid check below confirms.
        shadowOf(login).receiveResult(oneTap.intent, Activity.RESULT_OK, oneTap.intent);
        // runUntil's boolean is asserted, so a sign-in that never returns to MainActivity fails
        // here instead of at the uid check.
        assertTrue(people.runUntil(() -> people.top() instanceof MainActivity && people.screenText().contains("ann@example.com")));
        assertEquals("u1", FirebaseAuth.getInstance().getUid());
        // This wait's result is ignored; the next assertion passes the screen text as its message,
        // so a failure shows what was displayed.
        people.runUntil(() -> people.screenText().contains("Ann's shelf"));
        assertTrue(people.screenText(), people.screenText().contains("Reads science fiction"));

        people.click("layoutSignOut");
        // Signing out waits for the confirmation; without confirm() the current user would still
        // be set.
        people.confirm();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(people.screenText().contains("ann@example.com"));
    }

    @Test
    public void anEmailLinkSentToAValidAddressSignsInWhenItOpensTheApp() throws Exception {
        people = new People(null, null);
        FragmentActivity login = (FragmentActivity) openLogin();
        people.click("signInButtonEmail");
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("signInEmailDialog");
        EditText email = ((TextInputLayout) People.find(dialog.getView(), "txtEmail")).getEditText();
        // An address without a dot after the @ is expected to be refused with the toast; the same
        // EditText is then reused for the valid address.
        email.setText("ann@example");
        people.click(dialog.getView(), "layoutSend");
        people.runFor(500);
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());

        email.setText("ann@example.com");
        people.click(dialog.getView(), "layoutSend");
        people.runFor(500);
        String link = people.file("link.txt").trim();
        // The user leaves the app and opens the mail's link, which Android hands to MainActivity.
        login.finish();
        people.runFor(100);
        people.top().finish();
        people.runFor(100);
        people.close();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager checks the manifest's intent filter, so the test
        // fails if the link stops routing to MainActivity.
        assertEquals(MainActivity.class.getName(), login.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        people.start(MainActivity.class, view);
        assertTrue(people.runUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null));
        assertEquals("u1", FirebaseAuth.getInstance().getUid());
    }
}
