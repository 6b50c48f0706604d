/*
 * Tests what reaches the user, using the People host with u1 signed in and followed activities
 * shown on top. badge reads the number on the notification tab of the bottom navigation. tapFirst
 * opens one kind of notification list, taps its first row, then finishes both the opened screen
 * and the list so the shell is on top again. The second test delivers messages by starting
 * MyFirebaseMessagingService with intents and checks three results: the shown notification and the
 * screen its tap leads to, a cache-clean action, and a new token being stored.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.MyFirebaseMessagingService;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.commentdetail.CommentDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What reaches the user: the notifications tab with its unread badge, and push messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NotificationsTest {
    /**
     * Assigned in each test; tearDown closes it, which destroys every screen still on the stack.
     */
    private People people;

    @After
    public void tearDown() throws Exception {
        people.close();
    }

    private static String badge(MainActivity main) {
        BadgeDrawable badge = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getBadge(R.id.navigation_notification);
        // An absent or hidden badge reads as "", which is how an unread count of zero is asserted
        // below.
        return badge != null && badge.isVisible() ? String.valueOf(badge.getNumber()) : "";
    }

    /** Opens a kind of notification from the tab and taps its first one. */
    private Activity tapFirst(String kind) {
        people.click(kind);
        people.runFor(1500);
        RecyclerView list = people.top().findViewById(R.id.recyclerView);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Rows put the tap target on either layoutInfo or layoutNotification; whichever carries a
        // click listener is clicked.
        View info = People.find(row, "layoutInfo");
        (info.hasOnClickListeners() ? info : People.find(row, "layoutNotification")).performClick();
        people.runFor(1500);
        // Captured before finishing so the caller can inspect it; finishing it and then the list
        // screen lets People.runFor pop each finishing activity and resume the one beneath.
        Activity opened = people.top();
        opened.finish();
        people.runFor(200);
        people.top().finish();
        people.runFor(200);
        return opened;
    }

    @Test
    public void theTabsNotificationsOpenWhatTheyPointToAndAreMarkedRead() throws Exception {
        people = new People("u1", null);
        MainActivity main = people.main();
        // 4.5 s covers the 3 to 5 s delay before the realtime listeners start, after which the
        // badge shows the data's unread total of 4.
        people.runFor(4500);
        assertEquals("4", badge(main));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notification);
        people.runFor(300);

        assertTrue(tapFirst("layoutSystemNotification") instanceof BookDetailActivity);
        // Each tap marks its notification read, so the badge steps down 4, 3, 2 and then to "" at
        // zero.
        assertEquals("3", badge(main));
        assertTrue(tapFirst("layoutMyselfNotification") instanceof CommentDetailActivity);
        assertEquals("2", badge(main));
        Activity comment = tapFirst("layoutActivityLogNotification");
        assertTrue(comment instanceof CommentDetailActivity);
        assertEquals("cm2", comment.getIntent().getStringExtra("commentId"));
        assertEquals("", badge(main));
        // Whitespace is stripped so the check does not depend on how the realtime file is laid
        // out; u1's MYSELF entry must now hold an unread count of 0.
        assertTrue(people.file("realtime.json").replaceAll("\\s", "").contains("\"MYSELF\":{\"user_id\":\"u1\",\"type\":\"MYSELF\",\"unread_count\":0"));
    }

    @Test
    public void aPushMessageIsShownAndItsTapOpensTheAuthorWhileDataMessagesAndTokensAreHandled() throws Exception {
        people = new People("u1", null);
        people.main();
        Intent message = new Intent()
                .putExtra("gcm.notification.title", "Meet Jane Austen")
                .putExtra("gcm.notification.body", "A new author page.")
                .putExtra("ACTION", "OPEN_AUTHOR")
                .putExtra("AUTHOR_ID", "a2");
        // Each message is delivered by starting the service with an intent whose extras hold its
        // fields; the start ids 1, 2 and 3 only tell the three commands apart.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(people.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Meet Jane Austen", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A tap sends the notification's intent: BlankActivity hands it to the messaging handler.
        PendingIntent tap = shown.contentIntent;
        // getSavedIntent returns the intent the PendingIntent wraps, so the tap is replayed by
        // starting that activity directly.
        Intent blank = shadowOf(tap).getSavedIntent();
        assertEquals(BlankActivity.class.getName(), blank.getComponent().getClassName());
        people.start(BlankActivity.class, blank);
        assertTrue(people.runUntil(() -> people.top() instanceof AuthorDetailActivity));
        assertEquals("a2", people.top().getIntent().getStringExtra("authorId"));

        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // Seeds a cache entry so the CLEAN_LOCAL_CACHE action has something to remove.
        state.save(new RealmState("LAST_DATA_RECENT_x", "[]"));
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("ACTION", "CLEAN_LOCAL_CACHE"))
                .create().startCommand(0, 2);
        assertTrue(people.runUntil(() -> !state.isExists("LAST_DATA_RECENT_x")));
        // Still one: the action-only message adds no notification of its own.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "token-2")).create().startCommand(0, 3);
        assertTrue(people.runUntil(() -> {
            try {
                // The file can be read while it is being written, so a read failure counts as not
                // yet.
                return people.file("realtime.json").contains("token-2");
            } catch (Exception e) {
                return false;
            }
        }));
        // Beyond the realtime file, the new token must also be stored locally under
        // LAST_FCM_TOKEN.
        assertEquals("token-2", state.getValueById("LAST_FCM_TOKEN"));
    }
}
