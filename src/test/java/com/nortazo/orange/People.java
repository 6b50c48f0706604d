package com.nortazo.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.ui.common.AppShareData;
import com.nortazo.orange.ui.userdetail.PrivateUserDetailFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The people jobs' test data and host: Ann (u1), Bob (u2) and Cid (u3, whom Ann blocked), their
 * comments, portfolios, collections and notifications (src/test/resources/people), loaded fresh by
 * the stand-ins for each test; "NOW-n" in the data is n ms before now, MONTH this month. Activities
 * that the app starts come on top, as Android shows them.
 */
class People {
    static final String DEVICE = "device-a-0001";
    final File dir;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** Whether activities that the app starts are shown; without, they wait in the started list. */
    boolean follow = true;

    /** The data, with account uid signed in (null: nobody) and googleAccount as this machine's Google account. */
    People(String uid, String googleAccount) throws Exception {
        dir = Files.createTempDirectory("people").toFile();
        long now = System.currentTimeMillis();
        for (String name : new String[]{"store", "realtime", "auth"}) {
            String text;
            try (InputStream in = getClass().getResourceAsStream("/people/" + name + ".json")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (name.equals("auth") && uid != null) text = text.replaceFirst("\\}$", ",\"currentUser\":\"" + uid + "\"}");
            SimpleDateFormat month = new SimpleDateFormat("yyyyMM");
            month.setTimeZone(TimeZone.getDefault());
            Matcher m = Pattern.compile("\"(-?)NOW-(\\d+)\"").matcher(text.replace("MONTH", month.format(new Date(now))));
            StringBuffer out = new StringBuffer();
            while (m.find()) m.appendReplacement(out, String.valueOf((m.group(1).isEmpty() ? 1 : -1) * (now - Long.parseLong(m.group(2)))));
            m.appendTail(out);
            Files.write(new File(dir, name + ".json").toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, new File(dir, "store.json").getPath());
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, new File(dir, "realtime.json").getPath());
        System.setProperty(FirebaseAuth.FILE_PROPERTY, new File(dir, "auth.json").getPath());
        System.setProperty(FirebaseAuth.LINK_FILE_PROPERTY, new File(dir, "link.txt").getPath());
        System.setProperty("orange.firebase.storage.dir", new File(dir, "storage").getPath());
        if (googleAccount != null) System.setProperty("orange.google.account", googleAccount);
        FirebaseFirestore.getInstance().terminate();
        for (Class<?> standIn : new Class<?>[]{FirebaseAuth.class, FirebaseDatabase.class, FirebaseStorage.class}) {
            setStatic(standIn, "instance", null);
        }
        setStatic(MainActivity.class, "lastMenuId", -1);
        // Singletons that keep an earlier test's activity would open that test's database.
        MainActivity.mainActivityInstance = null;
        setStatic(SubscriptionPlanService.class, "INSTANCE", null);
        // An earlier test's blocks stay in the block list's map until the app reads the list again.
        Field blocked = UserBlockListService.class.getDeclaredField("blockedList");
        blocked.setAccessible(true);
        ((java.util.Map<?, ?>) blocked.get(UserBlockListService.getInstance())).clear();
        AppRun.newBus();
        PrivateUserDetailFragment.userPortfolioOptional = Optional.empty();
        PrivateUserDetailFragment.dataList.clear();
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /** Ends the screens and leaves the next test the shell's first tab. */
    void close() throws Exception {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        setStatic(MainActivity.class, "lastMenuId", -1);
        System.clearProperty("orange.google.account");
        for (String p : new String[]{FirebaseFirestore.FILE_PROPERTY, FirebaseDatabase.FILE_PROPERTY, FirebaseAuth.FILE_PROPERTY,
                FirebaseAuth.LINK_FILE_PROPERTY, "orange.firebase.storage.dir"}) {
            System.clearProperty(p);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        if (!screens.isEmpty()) screens.peek().pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.push(controller);
        return controller.get();
    }

    /** Starts MainActivity and waits for the home screen; the realtime listeners start 3 to 5 s later. */
    MainActivity main() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        runUntil(AppShareData.MAIN_SCREEN_LOADED_DONE::get);
        runFor(1000);
        return main;
    }

    /** Android hands the screen on top a new intent, as it does a single-task activity. */
    void newIntent(Intent intent) {
        screens.peek().newIntent(intent);
    }

    /** The screen on top again after a rotation: Android builds it and its fragments anew from their saved state. */
    Activity recreate() {
        screens.peek().recreate();
        runFor(1000);
        return top();
    }

    /** The screen on top. */
    Activity top() {
        return screens.peek().get();
    }

    /** Runs the main looper beside the real clock, showing the app's activities as it starts them and dropping finished ones. */
    void runFor(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (follow && next != null && next.getComponent() != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                try {
                    start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().start().resume();
            }
        }
    }

    boolean runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) runFor(50);
        return condition.getAsBoolean();
    }

    static View find(View root, String idName) {
        return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
    }

    void click(View root, String idName) {
        find(root, idName).performClick();
        runFor(300);
    }

    void click(String idName) {
        click(top().getWindow().getDecorView(), idName);
    }

    void menu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        runFor(300);
    }

    /** Confirms the alert dialog on top. */
    void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(300);
    }

    static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    String screenText() {
        return text(top().getWindow().getDecorView());
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : text(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
