package com.nortazo.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.AppShareData;
import com.nortazo.orange.ui.common.EventBusUtils;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from its start for the job tests, as Android and the user would: the data file,
 * the manifest's content providers, MainActivity, the screens that a tap starts, and the main
 * looper's clock beside the background threads.
 */
public final class AppRun {

    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private AppRun() {
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(controller);
        return controller.get();
    }

    /** The end of the test's process: its screens close (the home tab's fragments are kept for the next start). */
    public static void end() {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            try {
                SCREENS.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed
            }
        }
        SCREENS.clear();
    }

    /**
     * A new process's EventBus with this test's MyApplication on it. Earlier tests' applications
     * and screens stay off it, and so does a bus whose main-thread message the looper's reset
     * dropped at a test's end: that one counts itself active and delivers no background post again.
     */
    public static void newBus() throws ReflectiveOperationException {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        EventBusUtils.register(RuntimeEnvironment.getApplication());
    }

    /**
     * A new process: a new EventBus with this test's MyApplication on it (the screens of earlier
     * tests stay off it), no subscription service holding an earlier test's context and no tab
     * chosen yet (the home tab first); the Firestore data file copied from a test resource, the
     * user signed in by e-mail or none, and the manifest's content providers.
     */
    public static void data(String storeResource, String signedInEmail) throws Exception {
        newBus();
        Field plans = SubscriptionPlanService.class.getDeclaredField("INSTANCE");
        plans.setAccessible(true);
        plans.set(null, null);
        Field lastMenuId = MainActivity.class.getDeclaredField("lastMenuId");
        lastMenuId.setAccessible(true);
        lastMenuId.setInt(null, -1);
        File store = File.createTempFile("store", ".json");
        Files.copy(AppRun.class.getResourceAsStream(storeResource), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, store.getPath());
        FirebaseFirestore.getInstance().terminate();
        FirebaseAuth.getInstance().signOut();
        if (signedInEmail != null) {
            FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(signedInEmail, null));
        }
        for (ProviderInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** The start: MainActivity, with the settings loaded and the home screen built. */
    public static MainActivity main() throws Exception {
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(false);
        MainActivity main = start(() -> AppShareData.MAIN_SCREEN_LOADED_DONE.get());
        runUntil(() -> main.findViewById(R.id.layoutNavShowMore) != null, 15);
        return main;
    }

    /** The start: MainActivity, until it is ready as the test needs it (the settings loaded). */
    public static MainActivity start(BooleanSupplier ready) throws Exception {
        MainActivity main = build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        runUntil(ready, 15);
        return main;
    }

    public static <T extends Activity> T open(Class<T> type, String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        T activity = build(type, intent);
        run(1);
        return activity;
    }

    /** The screen that the last tap started, built as Android would build it. */
    public static Activity follow() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = build(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        run(1);
        return activity;
    }

    /** The screen again after a rotation: Android builds it and its fragments anew from their saved state. */
    public static Activity recreate(Activity activity) throws Exception {
        for (ActivityController<?> screen : SCREENS) {
            if (screen.get() == activity) {
                screen.recreate();
                run(1);
                return screen.get();
            }
        }
        throw new IllegalArgumentException("not started: " + activity);
    }

    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void click(Activity activity, int id) throws Exception {
        view(activity, id).performClick();
        run(0.5);
    }

    /** The view with the id in the dialog on top, else in the screen. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return (T) (found != null ? found : activity.findViewById(id));
    }

    /** The texts that the screen and the dialog on top show. */
    public static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    public static void run(double seconds) throws InterruptedException {
        for (long waited = 0; waited < seconds * 1000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A call that blocks as the app's worker threads do, run on one while the main looper runs. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        runUntil(task::isDone, 20);
        return task.get();
    }

    public static void runUntil(BooleanSupplier condition, double maxSeconds) throws InterruptedException {
        for (long waited = 0; waited < maxSeconds * 1000 && !condition.getAsBoolean(); waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
