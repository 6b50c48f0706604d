/*
 * Builds the notification home view with three clickable rows and sends each click through open,
 * which fades the row, starts the matching screen with a localized title extra, then posts a
 * read-all event on the event bus. getInstance hands out one lazily created instance. The hidden
 * flag makes a loop: setHidden records it, onSaveInstanceState writes it under
 * NAVIGATION_FRAGMENT_HIDDEN, and onCreate reads it back after recreation and hides the fragment
 * again.
 */
package com.nortazo.orange.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnUpdateNotificationStatusReadAllEvent;
import com.nortazo.orange.model.event.OnUpdateNotificationStatusReadAllForSystemEvent;
import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.IHiddenFragment;
import com.nortazo.orange.ui.common.NoInternetFragment;
import com.nortazo.orange.ui.notification.activitylog.ActivityLogNotificationActivity;
import com.nortazo.orange.ui.notification.myself.MyselfNotificationActivity;
import com.nortazo.orange.ui.notification.system.SystemNotificationActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;

/**
 * The notifications tab, shared through a single static instance. It opens the system, personal
 * and activity-log notification screens; opening one marks that kind as read, which lowers the
 * unread badge of the bottom navigation.
 */
public class NotificationHomeFragment extends NoInternetFragment implements IHiddenFragment {

    /**
     * Created on the first getInstance call; every later call returns this same object, so its
     * fields carry over between uses of the tab.
     */
    private static NotificationHomeFragment INSTANCE;

    private Activity activity;
    /**
     * Starts true, so if setHidden is never called the saved state holds true and onCreate hides
     * the recreated fragment.
     */
    private boolean isHidden = true;

    public static NotificationHomeFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationHomeFragment();
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was hidden when its state was saved, it is hidden again after
        // recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            // commit only schedules the transaction, so the hide takes effect after onCreate
            // returns rather than inside it.
            getParentFragmentManager().beginTransaction().hide(NotificationHomeFragment.this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notification_home, container, false);
        // Kept for open, which builds the Intent from it; it is set before init attaches the click
        // listeners, so no click can find it unset.
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        root.findViewById(R.id.layoutSystemNotification).setOnClickListener(v ->
                open(v, SystemNotificationActivity.class, "title_notification_system", NotificationStatusTypeEnum.SYSTEM));
        root.findViewById(R.id.layoutMyselfNotification).setOnClickListener(v ->
                open(v, MyselfNotificationActivity.class, "title_notification_myself", NotificationStatusTypeEnum.MYSELF));
        root.findViewById(R.id.layoutActivityLogNotification).setOnClickListener(v ->
                open(v, ActivityLogNotificationActivity.class, "title_notification_activity_log", NotificationStatusTypeEnum.ACTIVITY));
    }

    /**
     * System notifications are read without an account; the personal and activity kinds are
     * marked read only for a signed-in user, whose status the realtime database keeps.
     */
    private void open(View view, Class<? extends Activity> screen, String titleId, NotificationStatusTypeEnum type) {
        try {
            AlphaAnimationUtils.start(view);
            Intent intent = new Intent(activity, screen);
            // The title is looked up by resource name, for example title_notification_system,
            // through LangUtils built on MainActivity.mainActivityInstance, and passed under the
            // title extra.
            intent.putExtra("title", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titleId));
            activity.startActivity(intent);

            // The user is read at click time, after the screen has started; a null user skips the
            // event for the personal and activity kinds.
            User user = UserService.getInstance().getCurrentUser();
            if (NotificationStatusTypeEnum.SYSTEM == type) {
                EventBusUtils.post(new OnUpdateNotificationStatusReadAllForSystemEvent(type));
            } else if (user != null) {
                EventBusUtils.post(new OnUpdateNotificationStatusReadAllEvent(user.getId(), type));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        // Only records the flag for onSaveInstanceState; it does not show or hide the view itself.
        isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }
}
