/*
 * Drives this device's app through People, saves a reading book and a cached public comments page,
 * then another thread pushes a status, a reading progress and a new comment through the realtime
 * service that RealtimeServiceFactory picks. Each effect is then awaited with People.runUntil: the
 * cached page is gone, the book's time equals the pushed time, the file number is stored under the
 * book's hash key, a toast names the book, and a notification titles the comment. The notify
 * setting turned on for the test is turned off again in tearDown, after People is closed.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.realtime.ReadingProgress;
import com.nortazo.orange.model.realtime.UserdataStatus;
import com.nortazo.orange.model.realtime.UserdataStatusActionEnum;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.utils.DateTimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Two devices of one user: what device B writes to the realtime database reaches this device A.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private People people;

    /**
     * HomeSettingService's notify flag is set through a static setter, so it is put back to false
     * here; otherwise a later test in the same JVM would start with it on.
     */
    @After
    public void tearDown() throws Exception {
        people.close();
        HomeSettingService.setEnableNotifySyncReadingProgress(false);
    }

    @Test
    public void anotherDevicesStatusProgressAndNewCommentsArrive() throws Exception {
        people = new People("u1", null);
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        ReadingBookRepository reading = new ReadingBookRepository(RuntimeEnvironment.getApplication());
        RealmReadingBook dune = new RealmReadingBook();
        dune.setId("b1");
        // Time 1000 differs from the now taken below, so the check that the book's time equals now
        // only passes once the pushed progress has been applied.
        dune.setTime(1000L);
        reading.save(dune);
        // An empty cached first page of public comments; its removal is the first effect awaited
        // after the writes.
        state.save(new RealmState("LAST_COMMENT_DATA_PUBLIC_page0", "[]"));
        // Turned on so that the progress arriving from device B can raise the toast checked below.
        HomeSettingService.setEnableNotifySyncReadingProgress(true);
        people.main();
        // Gives the app 4.5 seconds of start-up before device B writes anything.
        people.runFor(4500);

        IFirebaseRealtimeService realtime = RealtimeServiceFactory.pickService();
        // One timestamp serves as the updated time of both the status and the progress, and it is
        // the value the book's time must reach.
        long now = DateTimeUtils.getNowTime();
        UserdataStatus status = new UserdataStatus();
        status.setUserId("u1");
        status.setDeviceId("device-b-0002");
        status.setAction(UserdataStatusActionEnum.MY_COMMENT);
        status.setUpdatedTime(now);
        ReadingProgress progress = new ReadingProgress();
        progress.setUserId("u1");
        progress.setBookId("b1");
        progress.setDeviceId("device-b-0002");
        progress.setUpdatedTime(now);
        // A reading position: chapter3.xhtml at progression 0.4.
        progress.setProgression("{\"href\":\"chapter3.xhtml\",\"type\":\"application/xhtml+xml\",\"locations\":{\"progression\":0.4}}");
        Map<String, Object> extras = new HashMap<>();
        extras.put("BOOK_NAME", "Dune");
        extras.put("DEVICE_NAME", "Tablet");
        // 4242L comes back from the state store as the string "4242" under BOOK_FILE_HASH_CODE_b1,
        // as the third check expects.
        extras.put("FILE_NUM_ID", 4242L);
        progress.setExtras(extras);
        Comment comment = new Comment();
        comment.setId("cmB");
        comment.setBookId("b1");
        comment.setType(CommentType.normal);
        comment.setContent("Chapter 3 is the best.");
        User bob = new User();
        bob.setId("u2");
        bob.setName("Bob");
        comment.setUser(bob);
        // The comment's extras carry the book name under BOOK, and the notification title below is
        // built with that name, "Dune".
        comment.setExtras(Collections.singletonMap("BOOK", Collections.singletonMap("BOOK_NAME", "Dune")));
        // Device B's three writes run on their own thread and are joined before any check. The
        // checked exception of pushNewComment is wrapped because a Runnable lambda cannot throw
        // it.
        Thread deviceB = new Thread(() -> {
            realtime.pushUpdateUserdataStatus("u1", status);
            realtime.pushUpdateReadingProgress("u1", DateTimeUtils.currentMonth(), progress);
            try {
                realtime.pushNewComment(comment);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        deviceB.start();
        deviceB.join();

        assertTrue(people.runUntil(() -> !state.isExists("LAST_COMMENT_DATA_PUBLIC_page0")));
        assertTrue(people.runUntil(() -> reading.getOne("b1").getTime() == now));
        assertEquals("4242", state.getValueById("BOOK_FILE_HASH_CODE_b1"));
        // String.valueOf turns a missing latest toast into the text "null", so the condition is
        // false rather than a NullPointerException while no toast has been shown.
        assertTrue(people.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Dune")));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(people.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
        // The first notification's title joins the comment user's name, Bob, with the book name
        // from the comment's extras.
        assertEquals("Bob commented on Dune", shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The MY_COMMENT status and the progress must not set the bookshelf's last update time.
        assertFalse(state.isExists("LAST_USERDATA_UPDATE_TIME_BOOKSHELF"));
    }
}
