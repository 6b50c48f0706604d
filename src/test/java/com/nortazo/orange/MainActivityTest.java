/*
 * Runs MyApplication and MainActivity together under Robolectric on a copied Firestore data file
 * of three books. It checks three things: the home tab's content, tab switching through the bottom
 * navigation, and the no-internet bar following connectivity broadcasts. setUp copies the resource
 * to a temp file, points Firestore at it through a system property and terminates the existing
 * Firestore instance before building the activity. It then waits until loading has finished and a
 * book title is visible. The static helpers advance the main looper and the real clock together in
 * 50 ms steps, and screenText gathers the text of every visible view.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.orange.ui.common.AppShareData;
import com.nortazo.orange.ui.favourite.FavouriteParentFragment;
import com.nortazo.orange.ui.home.HomeFragment;
import com.nortazo.orange.ui.notification.NotificationHomeFragment;
import com.nortazo.orange.ui.search.SearchFragment;
import com.nortazo.orange.ui.userdetail.PrivateUserDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start and its shell: MyApplication and MainActivity as the program joins them, on a
 * Firestore data file of three books.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        File store = File.createTempFile("store", ".json");
        // Copying gives each run its own store file, kept apart from the resource on the
        // classpath.
        Files.copy(getClass().getResourceAsStream("/store.json"), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, store.getPath());
        FirebaseFirestore.getInstance().terminate();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for both the shared loaded flag and the rendered text, at most 300 steps of 50 ms
        // (about 15 s); runUntil returns quietly on timeout, so the test's own assertions report a
        // slow load.
        runUntil(() -> AppShareData.MAIN_SCREEN_LOADED_DONE.get() && screenText().contains("Emma"));
    }

    @After
    public void tearDown() {
        // The lifecycle is unwound in Android's order; clearing the property stops this test's
        // data file from reaching later tests in the same JVM.
        controller.pause().stop().destroy();
        System.clearProperty(FirebaseFirestore.FILE_PROPERTY);
    }

    @Test
    public void startsOnTheHomeTabWithTheDataBooks() {
        String text = screenText();
        assertTrue(AppShareData.MAIN_SCREEN_LOADED_DONE.get());
        assertTrue(text, text.contains("Emma") && text.contains("Jane Austen"));
        assertFalse(HomeFragment.getInstance().isHidden());
    }

    @Test
    public void bottomNavigationSwitchesTheTabs() {
        BottomNavigationView navView = controller.get().findViewById(R.id.nav_view);
        // items[i] and tabs[i] are in matching order, so fragment j must be visible exactly when j
        // == i; home comes last so the loop ends on the starting tab.
        int[] items = {R.id.navigation_favourite, R.id.navigation_search, R.id.navigation_notification, R.id.navigation_setting, R.id.navigation_home};
        Fragment[] tabs = {FavouriteParentFragment.getInstance(), SearchFragment.getInstance(), NotificationHomeFragment.getInstance(), PrivateUserDetailFragment.getInstance(), HomeFragment.getInstance()};
        for (int i = 0; i < items.length; i++) {
            navView.setSelectedItemId(items[i]);
            runFor(500);
            for (int j = 0; j < tabs.length; j++) {
                assertEquals("tab " + i + ", fragment " + j, i == j, !tabs[j].isHidden());
            }
            assertTrue(tabs[i].getView().isShown());
        }
        // A new language or theme recreates the screen; it keeps its five tabs, not five more.
        controller.recreate();
        runFor(500);
        // Tabs are tagged "1" to "5"; recreating restores saved fragments, so if the shell also
        // added a second set, this count would read 10 instead of 5.
        assertEquals(5, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> String.valueOf(f.getTag()).matches("[1-5]")).count());
    }

    @Test
    public void theNoInternetBarFollowsConnectivity() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        View bar = HomeFragment.getInstance().getView().findViewById(R.id.noInternetBar);

        // Kept so the second half can restore the original network rather than build a NetworkInfo
        // of its own.
        NetworkInfo connected = connectivityManager.getActiveNetworkInfo();
        // A null active network reads as offline; the broadcast that follows is what prompts the
        // app to check again.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // runUntil gives up silently after its step limit, so the assertEquals below is the check
        // that fails.
        runUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bar.getVisibility());

        shadowOf(connectivityManager).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil(() -> bar.getVisibility() == View.GONE);
        assertEquals(View.GONE, bar.getVisibility());
    }

    private String screenText() {
        StringBuilder text = new StringBuilder();
        collect(controller.get().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view skips its whole subtree, so text inside hidden tab fragments is
        // not counted as on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void runFor(long millis) {
        // Counts in 50 ms steps, so runFor(500) makes 10 steps, and a value that is not a multiple
        // of 50 rounds up, e.g. 120 gives 3.
        for (long waited = 0; waited < millis; waited += 50) {
            step();
        }
    }

    private static void runUntil(BooleanSupplier condition) {
        // The condition is checked before every step; 300 steps cap the wait at about 15 s.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            step();
        }
    }

    private static void step() {
        // Advances the paused main looper by 50 ms of simulated time, then sleeps 50 ms of real
        // time so work on background threads can progress too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
