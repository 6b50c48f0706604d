package com.nortazo.orange;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.model.SearchBookLang;
import com.nortazo.orange.model.SearchBookTypeMode;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.ui.favourite.BookFavouriteFilterDialog;
import com.nortazo.orange.ui.favourite.FavouriteParentFragment;
import com.nortazo.orange.ui.favourite.favourite.FavouriteFragment;
import com.nortazo.orange.ui.favourite.favouritedownloaded.FavouriteDownloadedFragment;
import com.nortazo.orange.ui.home.HomeFragment;
import com.nortazo.orange.ui.home.all.AllFragment;
import com.nortazo.orange.ui.home.category.CategoryFragment;
import com.nortazo.orange.ui.home.recent.RecentFragment;
import com.nortazo.orange.ui.home.top.TopFragment;
import com.nortazo.orange.ui.search.SearchFragment;
import com.nortazo.orange.ui.search.book.SearchBookFragment;
import com.nortazo.orange.utils.DateTimeUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app from its start on the data in src/test/resources/browse (books, authors,
 * categories, quotations, collections, favourites of the signed-in user u1, trending keywords):
 * MainActivity first, then the screens that its taps open, as Android would start them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class BrowseJobs {
    private static PopupMenu lastPopup;
    private final List<ActivityController<?>> started = new ArrayList<>();
    protected File dataDir;

    @Before
    public void setUpData() throws Exception {
        dataDir = Files.createTempDirectory("browse").toFile();
        setting(FirebaseFirestore.FILE_PROPERTY, "store.json");
        setting("orange.firebase.auth.file", "auth.json");
        setting("orange.firebase.database.file", "database.json");
        setting("orange.firebase.remoteconfig.file", "config.json");
        FirebaseFirestore.getInstance().terminate();
        newProcess();
        for (Class<?> service : new Class<?>[]{FirebaseAuth.class, FirebaseDatabase.class, FirebaseRemoteConfig.class}) {
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppRun.newBus();
    }

    private void setting(String property, String file) throws Exception {
        File copy = new File(dataDir, file);
        try (InputStream in = getClass().getResourceAsStream("/browse/" + file)) {
            // Trending keywords are kept by month: the data's are this month's.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("MONTH_NOW", DateTimeUtils.currentMonth());
            Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty(property, copy.getPath());
    }

    /** The screens' static state, as a new process has it. */
    private static void newProcess() throws IllegalAccessException {
        newProcess(MainActivity.class, HomeFragment.class, AllFragment.class, RecentFragment.class, TopFragment.class,
                CategoryFragment.class, SearchFragment.class, SearchBookFragment.class, FavouriteParentFragment.class,
                FavouriteFragment.class, FavouriteDownloadedFragment.class);
        BookFavouriteFilterDialog.searchBookTypeMode = SearchBookTypeMode.ALL;
        BookFavouriteFilterDialog.searchLang = SearchBookLang.ALL;
        BookFavouriteFilterDialog.searchSortType = SearchSortType.BY_TIME_DESC;
    }

    /** Stops what the test started, so that its event subscribers leave the bus. */
    @After
    public void stopStarted() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        started.clear();
        if (EventBus.getDefault().isRegistered(RuntimeEnvironment.getApplication())) {
            EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * What a new process starts with, for the screens that keep their lists, cursors, tabs and
     * single instances in static fields for the life of the process.
     */
    private static void newProcess(Class<?>... screens) throws IllegalAccessException {
        for (Class<?> screen : screens) {
            for (Field field : screen.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getName().startsWith("CATEGORY_")) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (List.class.isAssignableFrom(type) && field.get(null) != null) {
                    ((List<?>) field.get(null)).clear();
                } else if (type == int.class) {
                    field.setInt(null, field.getName().equals("lastMenuId") ? -1 : field.getName().startsWith("page") ? 1 : 0);
                } else if (type == long.class) {
                    field.setLong(null, 0);
                } else if (type == String.class || type == DocumentSnapshot.class || Parcelable.class.isAssignableFrom(type)
                        || RecyclerView.Adapter.class.isAssignableFrom(type) || RecyclerView.LayoutManager.class.isAssignableFrom(type)
                        || Fragment.class.isAssignableFrom(type) || View.class.isAssignableFrom(type)) {
                    field.set(null, null);
                }
            }
        }
    }

    /** Lets the main looper's clock and background threads run for the given time. */
    protected static void run(long millis) {
        long until = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < until);
    }

    /**
     * What the step gives once it no longer fails, while the app's threads and the main looper
     * run; its last failure after 15 s.
     */
    protected static <T> T eventually(Callable<T> step) {
        long until = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                return step.call();
            } catch (Throwable failure) {
                if (System.currentTimeMillis() > until) {
                    throw failure instanceof AssertionError ? (AssertionError) failure : new AssertionError(failure);
                }
                run(200);
            }
        }
    }

    protected static void eventually(Runnable check) {
        eventually(() -> {
            check.run();
            return null;
        });
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        run(500);
        return controller.get();
    }

    protected MainActivity startMain() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        eventually(() -> assertNotNull(main.findViewById(R.id.highlightContainer)));
        return main;
    }

    /** Leaves the activity for another screen and comes back to it, as after a finished screen. */
    protected void comeBack(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().start().resume();
            }
        }
        run(500);
    }

    /** The activity again after a rotation: Android builds it and its fragments anew from their saved state. */
    protected Activity recreate(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.recreate();
                run(500);
                return controller.get();
            }
        }
        throw new AssertionError("not started: " + activity);
    }

    /** Picks the item of the popup menu on screen. */
    protected static void choose(int item) {
        PopupMenu menu = eventually(() -> {
            PopupMenu latest = ShadowPopupMenu.getLatestPopupMenu();
            assertTrue("no new popup menu", latest != null && latest != lastPopup);
            return latest;
        });
        lastPopup = menu;
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        run(300);
    }

    /** Answers the alert dialog on screen with its positive or negative button. */
    protected static void answer(boolean yes) {
        android.app.AlertDialog dialog = eventually(() -> {
            android.app.AlertDialog latest = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("no alert dialog", latest != null && latest.isShowing());
            return latest;
        });
        click(dialog.getButton(yes ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE));
    }

    /** Starts the activity that the last tap asked for, with the intent it was given. */
    protected Activity next() {
        Intent intent = eventually(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no activity started", started);
            return started;
        });
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view that the shown dialog fragment of that tag holds. */
    protected static View dialog(Activity activity, String tag) {
        return eventually(() -> {
            DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
            assertNotNull("no dialog " + tag, dialog);
            return dialog.requireDialog().getWindow().getDecorView();
        });
    }

    protected static void click(View view) {
        view.performClick();
        run(300);
    }

    /** The texts that the view and its visible children show, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Shows the bottom navigation's tab and gives its screen. */
    protected static View tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(item);
        // MainActivity adds the tabs' screens under the tags 1 to 5, in the menu's order.
        List<Integer> items = Arrays.asList(R.id.navigation_home, R.id.navigation_favourite, R.id.navigation_search,
                R.id.navigation_notification, R.id.navigation_setting);
        String tag = String.valueOf(items.indexOf(item) + 1);
        return eventually(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tag);
            assertTrue("tab " + tag + " not shown", shown.isVisible());
            return shown.requireView();
        });
    }

    /** The page that the pager shows. */
    protected static View page(ViewPager2 pager) {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return eventually(() -> pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView);
    }

    /** Scrolls the list to its end as a finger would, which asks for the next page. */
    protected static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        run(300);
        list.smoothScrollBy(0, 50);
        run(500);
    }

    /** The first view that shows the text, once one does. */
    private static View shown(View root, String text) {
        return eventually(() -> {
            View shown = withText(root, text);
            assertNotNull("no " + text, shown);
            return shown;
        });
    }

    /** Taps the nearest view that takes taps around the first one that shows the text. */
    protected static void tap(View root, String text) {
        View view = shown(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** Presses long on the nearest view that takes long presses around the one that shows the text. */
    protected static void press(View root, String text) {
        View view = shown(root, text);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        run(300);
    }

    /** Whether the texts show each of the lines, in this order. */
    protected static boolean inOrder(String texts, String... lines) {
        int at = 0;
        for (String line : lines) {
            at = ("\n" + texts).indexOf("\n" + line + "\n", at);
            if (at < 0) {
                return false;
            }
        }
        return true;
    }

    /** The first visible view under root that shows the text. */
    protected static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
