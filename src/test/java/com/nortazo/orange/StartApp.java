package com.nortazo.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app the way Android does, as the host's part: MyApplication is created, then the
 * manifest's launcher activity, or the one named in -Dstart.args as `am start` takes it
 * ("-n com.nortazo.orange/.BookDetailActivity -e bookId b1", "-d <link>", "-a <action>"), runs the main looper until idle,
 * shows the activities that the app starts meanwhile on top, as Android does, then prints the
 * texts that the screen shows and saves a screenshot to target/start.png. A service named
 * with -n is started as `am startservice` does (a push message to the messaging service), and the
 * notifications it posts are printed. The device's id (Settings.Secure.ANDROID_ID) is start.device.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.args="..."] [-Dstart.wait=seconds] [-Dstart.device=id]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String component = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-n")) {
                component = args[++i];
            } else if (args[i].equals("-a")) {
                intent.setAction(args[++i]);
            } else if (args[i].equals("-d")) {
                intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(args[++i]));
            } else if (args[i].equals("-e") && i + 2 < args.length) {
                intent.putExtra(args[i + 1], args[i + 2]);
                i += 2;
            }
        }
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The manifest's content providers, as Android creates them at the start (WorkManager's initializer).
        for (ProviderInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        if (component == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            component = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0).get(0).activityInfo.name;
        } else {
            ComponentName name = ComponentName.unflattenFromString(component);
            component = name.getClassName();
        }
        intent.setClassName(packageName, component);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                System.getProperty("start.device", "3f2a9c1e0b7d4c68"));
        Class<?> started = Class.forName(component);
        if (Service.class.isAssignableFrom(started)) {
            Robolectric.buildService(started.asSubclass(Service.class), intent).create().startCommand(0, 1);
            runLooper();
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            return;
        }
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(started.asSubclass(Activity.class), intent).setup());
        long until = System.currentTimeMillis() + Long.parseLong(System.getProperty("start.wait", "5")) * 1000L;
        while (System.currentTimeMillis() < until) {
            step();
            // As Android does, an activity that the app starts comes on top, and the one below
            // shows again when the top one finishes.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("== started " + next.getComponent().getClassName());
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            } else if (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().start().resume();
            }
        }
        Activity activity = screens.peek().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void runLooper() throws InterruptedException {
        long until = System.currentTimeMillis() + Long.parseLong(System.getProperty("start.wait", "5")) * 1000L;
        while (System.currentTimeMillis() < until) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        // The main looper's clock runs beside the real one, so that posted delays pass while
        // background threads load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
