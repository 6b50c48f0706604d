/*
 * Checks the rules the social features rest on by calling the app's services directly against the
 * People data. It covers the seven-day lock on name and photo changes, the unread total behind the
 * badge, and block-list order and paging. It also covers which link paths and message actions
 * start a screen, which realtime status and reading-progress changes a device applies, and when a
 * user profile is created. Where screens are expected, People.follow is turned off, so each start
 * is read from and removed from the application's started list. Realtime writes go through write,
 * which runs them on a separate thread and waits for it to end.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBlockedItem;
import com.nortazo.orange.model.realtime.ReadingProgress;
import com.nortazo.orange.model.realtime.UserdataStatus;
import com.nortazo.orange.model.realtime.UserdataStatusActionEnum;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.repository.SuggestionBookRepository;
import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.orange.service.MyDeeplinkHandler;
import com.nortazo.orange.service.MyFirebaseDynamicLinksService;
import com.nortazo.orange.service.MyFirebaseMessagingHandler;
import com.nortazo.orange.service.MyFirebaseMessagingService;
import com.nortazo.orange.service.NotificationStatusService;
import com.nortazo.orange.service.RealtimeProfileListenerService;
import com.nortazo.orange.service.RealtimeReadingProgressListenerService;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.service.RealtimeUserdataStatusListenerService;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.service.UserProfileService;
import com.nortazo.orange.ui.activity.errorreportdetail.ErrorReportDetailActivity;
import com.nortazo.orange.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.DeviceUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The rules that the people jobs rest on: the 7-day limits, blocked users, link parsing, message
 * actions, and which realtime changes a device applies.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleRulesTest {
    /**
     * One day in milliseconds, 86,400,000, used for the seven-day limits and for dating records a
     * day apart.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private People people;

    @After
    public void tearDown() throws Exception {
        people.close();
    }

    private static void setRealtime(String path, Object value) {
        // Sets a value at a slash-separated path under the root of the realtime database.
        FirebaseDatabase.getInstance(null).getReference().child(path).setValue(value);
    }

    @Test
    public void aNameOrPhotoChangeLocksItForSevenDays() throws Exception {
        people = new People("u1", null);
        long now = System.currentTimeMillis();
        MainActivity main = people.main();
        // The name was changed one minute short of seven days ago, so it stays locked; the photo
        // one minute past, so it is free again, matching the true/false expected in dialogs.
        setRealtime("update_profiles/u1/changeNameLastTime", now - 7 * DAY + 60_000);
        setRealtime("update_profiles/u1/changePhotoLastTime", now - 7 * DAY - 60_000);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        people.runFor(500);
        String[][] dialogs = {{"updateDisplaynameDialog", "true"}, {"updateAvatarDialog", "false"}};
        int[] items = {R.id.btnChangeName, R.id.btnChangeAvatar};
        for (int i = 0; i < 2; i++) {
            // Each round opens the edit-profile menu, picks the item, and finds the resulting
            // dialog by tag in the settings fragment's child manager.
            people.click("layoutEditProfile");
            people.menu(items[i]);
            people.runFor(500);
            DialogFragment dialog = (DialogFragment) PrivateUserDetailFragment.getInstance().getChildFragmentManager().findFragmentByTag(dialogs[i][0]);
            assertEquals(dialogs[i][0], Boolean.parseBoolean(dialogs[i][1]), People.text(dialog.getView()).contains("You can change this again after"));
            // Open again, the avatar dialog offers a new picture.
            assertEquals(i == 1, People.text(dialog.getView()).contains("Select"));
            // Closing the dialog before the next round keeps each round's dialog lookup separate.
            people.click(dialog.getView(), "layoutClose");
        }
    }

    @Test
    public void theBadgeCountsTheLatestUnreadCountOfEachKind() throws Exception {
        people = new People(null, null);
        NotificationStatusService counts = NotificationStatusService.getInstance();
        counts.init();
        // Only the latest count per kind is kept: SYSTEM 2 and MYSELF 1 (replacing 3), while
        // ACTIVITY's null and -4 and the null kind add nothing, giving the total of 3.
        counts.updateUnreadCountByType(NotificationStatusTypeEnum.SYSTEM, 2);
        counts.updateUnreadCountByType(NotificationStatusTypeEnum.MYSELF, 3);
        counts.updateUnreadCountByType(NotificationStatusTypeEnum.MYSELF, 1);
        counts.updateUnreadCountByType(NotificationStatusTypeEnum.ACTIVITY, null);
        counts.updateUnreadCountByType(NotificationStatusTypeEnum.ACTIVITY, -4);
        counts.updateUnreadCountByType(null, 5);
        assertEquals(3L, counts.getUnreadCount().longValue());
        counts.clear();
        // After clear the total must be 0, not null, since longValue is called on it.
        assertEquals(0L, counts.getUnreadCount().longValue());
    }

    @Test
    public void blockedUsersAreKeptNewestFirstAndUnblocked() throws Exception {
        people = new People("u1", null);
        UserBlockListService blocked = UserBlockListService.getInstance();
        blocked.init();
        // u3 is blocked in the seed data; the list loads asynchronously after init, hence the
        // wait.
        assertTrue(people.runUntil(() -> blocked.isBlocked("u3")));
        assertFalse(blocked.isBlocked(null));
        User bob = new User();
        bob.setId("u2");
        bob.setName("Bob");
        write(() -> {
            try {
                blocked.addBlockedUserId("u1", bob);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Newest first: u2, just added, comes before u3 from the data.
        List<String> newestFirst = blocked.findAll(0, 10).getRows().stream().map(UserBlockedItem::getId).collect(Collectors.toList());
        assertEquals(List.of("u2", "u3"), newestFirst);
        // With arguments 1 and 1 only the second entry, u3, comes back.
        assertEquals(List.of("u3"), blocked.findAll(1, 1).getRows().stream().map(UserBlockedItem::getId).collect(Collectors.toList()));
        write(() -> {
            try {
                blocked.deleteBlockedUserId("u1", "u3");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Deleting updates the in-memory list at once; the init below reloads it, and the reloaded
        // list must agree.
        assertFalse(blocked.isBlocked("u3"));
        blocked.init();
        assertTrue(people.runUntil(() -> blocked.isBlocked("u2") && !blocked.isBlocked("u3")));
    }

    @Test
    public void linksOpenOnlyWhatTheirPathNames() throws Exception {
        people = new People("u1", null);
        people.follow = false;
        // A bare Activity serves as the context the handlers start screens from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only a books path with an id opens a book, and segments after the id are ignored;
        // another collection, a books path without an id, and a sign-in link open nothing.
        String[][] links = {
                {"https://links.orange.example/books/b2/chapter", "b2"},
                {"https://links.orange.example/shelves/b2", null},
                {"https://links.orange.example/books", null},
                {"https://links.orange.example/signin?mode=signIn&oobCode=x", null}};
        for (String[] link : links) {
            MyDeeplinkHandler.getInstance().handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            people.runFor(500);
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The link is the failure message; taking each start here keeps one link's result from
            // being counted for the next.
            assertEquals(link[0], link[1], opened == null ? null : opened.getStringExtra("bookId"));
        }
        // A dynamic link opens what its path names, under the domain prefix only.
        String[] dynamic = {"https://orange.example/link/shelves/u2", "https://links.orange.example/books/b1", "https://orange.example/link/books/b3"};
        // The first link names an unknown path and the second lacks the dynamic-link prefix, so
        // exactly one start, for b3, should be queued.
        for (String link : dynamic) {
            activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            MyFirebaseDynamicLinksService.getInstance().onOpenDynamicLink(activity);
            people.runFor(500);
        }
        assertEquals("b3", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("bookId"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void messagesActOnlyOnKnownActionsWithTheirIds() throws Exception {
        people = new People("u1", null);
        people.follow = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty message, an unknown action, OPEN_BOOK without a BOOK_ID, and a known action
        // with its id; only the last should start a screen.
        String[][] messages = {{}, {"ACTION", "OPEN_SHELF"}, {"ACTION", "OPEN_BOOK"}, {"ACTION", "OPEN_ERROR_REPORT", "ERROR_REPORT_ID", "er1"}};
        for (String[] message : messages) {
            Bundle bundle = new Bundle();
            // Entries are read in pairs, even index as key and odd as value; the empty array adds
            // nothing.
            for (int i = 0; i < message.length; i += 2) bundle.putString(message[i], message[i + 1]);
            MyFirebaseMessagingHandler.getInstance().onMessageReceived(activity, bundle);
            people.runFor(500);
        }
        // Exactly one start is expected, and the assertNull below proves no second one was queued.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorReportDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A pushed book becomes a suggestion; a notification without a body is data, not shown.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent()
                .putExtra("gcm.notification.title", "No body").putExtra("ACTION", "OPEN_BOOK").putExtra("BOOK_ID", "b2"))
                .create().startCommand(0, 1);
        SuggestionBookRepository suggestions = new SuggestionBookRepository(RuntimeEnvironment.getApplication());
        // The suggestion is stored asynchronously, so it is polled rather than checked once.
        assertTrue(people.runUntil(() -> suggestions.isExists("b2")));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /**
     * Builds a status change for u1 from the given device, with time as its updatedTime for the
     * newer-than comparison.
     */
    private static UserdataStatus status(String device, UserdataStatusActionEnum action, long time) {
        UserdataStatus status = new UserdataStatus();
        status.setUserId("u1");
        status.setDeviceId(device);
        status.setAction(action);
        status.setUpdatedTime(time);
        return status;
    }

    /**
     * Only device, book and time vary between calls; the progression is an empty JSON object.
     */
    private static ReadingProgress progress(String device, String book, long time) {
        ReadingProgress progress = new ReadingProgress();
        progress.setUserId("u1");
        progress.setBookId(book);
        progress.setDeviceId(device);
        progress.setUpdatedTime(time);
        progress.setProgression("{}");
        return progress;
    }

    /**
     * join blocks until the write's thread ends, so everything the calls did on that thread is
     * visible to the steps that follow.
     */
    private static void write(Runnable write) throws InterruptedException {
        Thread thread = new Thread(write);
        thread.start();
        thread.join();
    }

    @Test
    public void aDeviceAppliesOnlyNewerChangesOfOtherDevices() throws Exception {
        people = new People("u1", null);
        android.app.Application app = RuntimeEnvironment.getApplication();
        StateRepository state = new StateRepository(app);
        ReadingBookRepository reading = new ReadingBookRepository(app);
        long now = DateTimeUtils.getNowTime();
        for (String book : new String[]{"b1", "b2"}) {
            RealmReadingBook record = new RealmReadingBook();
            record.setId(book);
            // Dune was last read here now, Dune Messiah a day ahead of what other devices report.
            record.setTime(book.equals("b1") ? now : now + DAY);
            reading.save(record);
        }
        // Progress saved before this device listens is not replayed.
        write(() -> RealtimeServiceFactory.pickService().pushUpdateReadingProgress("u1", DateTimeUtils.currentMonth(), progress("device-b", "b3", now - 1000)));
        RealtimeUserdataStatusListenerService.getInstance().runCheck(app);
        RealtimeReadingProgressListenerService.getInstance().runCheck(app);
        people.runFor(1000);
        // Two cache markers: the comment one must survive because its MY_COMMENT change comes from
        // this device, while the favourite one must go because another device's BOOKSHELF change
        // is newer.
        state.save(new RealmState("LAST_COMMENT_DATA_PUBLIC_0", "[]"));
        state.save(new RealmState("LAST_DATA_USER_FAVOURITE_0", "[]"));
        // Five seconds ahead, so these changes are newer than anything the device has handled.
        long later = DateTimeUtils.getNowTime() + 5000;
        write(() -> {
            RealtimeServiceFactory.pickService().pushUpdateUserdataStatus("u1", status(DeviceUtils.getDeviceId(app), UserdataStatusActionEnum.MY_COMMENT, later));
            RealtimeServiceFactory.pickService().pushUpdateUserdataStatus("u1", status("device-b", UserdataStatusActionEnum.BOOKSHELF, later));
            RealtimeServiceFactory.pickService().pushUpdateReadingProgress("u1", DateTimeUtils.currentMonth(), progress("device-b", "b1", later));
            RealtimeServiceFactory.pickService().pushUpdateReadingProgress("u1", DateTimeUtils.currentMonth(), progress("device-b", "b2", later));
        });
        people.runFor(1500);
        assertTrue(state.isExists("LAST_COMMENT_DATA_PUBLIC_0"));
        assertFalse(state.isExists("LAST_DATA_USER_FAVOURITE_0"));
        // b1 was read locally at now and remotely at later, so the newer remote time wins; b2's
        // local now + DAY is ahead of later (now + 5000), so it is kept.
        assertEquals(later, reading.getOne("b1").getTime().longValue());
        assertEquals(now + DAY, reading.getOne("b2").getTime().longValue());
        assertFalse(reading.isExists("b3"));

        // A marker not newer than the one handled is dropped.
        state.save(new RealmState("LAST_DATA_USER_FAVOURITE_0", "[]"));
        // A third device's change dated a day back is older than the BOOKSHELF change at later
        // already handled, so the marker saved just above survives.
        write(() -> RealtimeServiceFactory.pickService().pushUpdateUserdataStatus("u1", status("device-c", UserdataStatusActionEnum.BOOKSHELF, now - DAY)));
        people.runFor(1000);
        assertTrue(state.isExists("LAST_DATA_USER_FAVOURITE_0"));
    }

    private long createdTime(String uid) throws Exception {
        // Reads the Firestore data file straight from disk to see the stored createdTime.
        JsonObject store = JsonParser.parseString(people.file("store.json")).getAsJsonObject();
        return store.getAsJsonObject("user_profiles").getAsJsonObject(uid).get("createdTime").getAsLong();
    }

    @Test
    public void aProfileIsAddedOnlyForAUserWithoutAProfileStatus() throws Exception {
        // u2 starts with neither a profile status nor a stored profile.
        people = new People("u2", null);
        long start = System.currentTimeMillis();
        new RealtimeProfileListenerService(RuntimeEnvironment.getApplication()).checkAndCreateUserProfile();
        assertTrue(people.runUntil(() -> {
            try {
                // A read failure while the file is being written counts as not yet; a createdTime
                // at or after start marks a freshly created profile.
                return createdTime("u2") >= start;
            } catch (Exception e) {
                return false;
            }
        }));
        // Whitespace is stripped; the created status entry for u2 must be present.
        assertTrue(people.file("realtime.json").replaceAll("\\s", "").contains("\"user_u2\":{\"is_created\":true}"));
        // Closing and building new People resets the files, properties and singletons before the
        // second case.
        people.close();

        // Ann has a profile status and a profile: her profile stays as it was.
        people = new People("u1", null);
        new RealtimeProfileListenerService(RuntimeEnvironment.getApplication()).checkAndCreateUserProfile();
        UserProfileService.getInstance().checkAndCreateUserProfile();
        people.runFor(1500);
        // u1's createdTime still lies over a day back, so neither service rewrote her profile.
        assertTrue(createdTime("u1") < System.currentTimeMillis() - DAY);
        people.close();

        // Bob's profile can't be stored: he gets no profile status, so a later start tries again.
        people = new People("u2", null);
        // Replaces the store with invalid JSON, then terminates Firestore, as the People
        // constructor does after writing its data files.
        Files.write(new File(people.dir, "store.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        FirebaseFirestore.getInstance().terminate();
        new RealtimeProfileListenerService(RuntimeEnvironment.getApplication()).checkAndCreateUserProfile();
        people.runFor(1500);
        // No status entry for u2 was written at all, so a later profile check finds none.
        assertFalse(people.file("realtime.json").contains("user_u2"));
    }
}
