/*
 * Runs the backup screens end to end for a signed-in user whose Drive files land in a folder for
 * this process. Each test first links Drive through the sign-in popup and result, and then backs
 * up, restores, schedules, renames or deletes. The tests check the toasts, the Firestore backup
 * records and the uploaded files. The daily schedule is refused while the subscription plan is
 * unpaid and works once the test sets a product. A direct test of DriveServiceHelper checks that a
 * download succeeds only when its MD5 matches the given hash.
 */
package com.nortazo.orange.ui.activity.backup;

import static com.nortazo.orange.AppRun.click;
import static com.nortazo.orange.AppRun.follow;
import static com.nortazo.orange.AppRun.run;
import static com.nortazo.orange.AppRun.runUntil;
import static com.nortazo.orange.AppRun.text;
import static com.nortazo.orange.AppRun.toast;
import static com.nortazo.orange.AppRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.orange.AppRun;
import com.nortazo.orange.R;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.setting.SettingActivity;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FilenameUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Backup to Drive, signed in: the Drive stand-in server keeps the files in a folder of this run.
 * What the code gates behind the subscription asks for the plan while unpaid; the test alone
 * sets the plan as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /**
     * The process id in the folder name keeps the Drive files of separate test processes apart.
     */
    private static final File DRIVE = new File(System.getProperty("java.io.tmpdir"), "orange-drive-" + ProcessHandle.current().pid());

    @Before
    public void setUp() throws Exception {
        // The Drive folder and the Google account are passed as system properties before the app
        // starts.
        System.setProperty("orange.drive.dir", DRIVE.getPath());
        System.setProperty("orange.google.account", "ann@gmail.com");
        // Clearing Drive data and signing out of Google here makes every test start unlinked,
        // which linkedBackupScreen checks for.
        DriveServiceHelper.getInstance().clearData();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        AppRun.data("/settings/store.json", "ann@example.com");
    }

    @After
    public void tearDown() {
        // The app run is ended first, then the paid plan, the Drive data and the Firebase sign-in
        // are reset, so none of them carry into the next test.
        AppRun.end();
        SubscriptionPlanService.reset();
        DriveServiceHelper.getInstance().clearData();
        FirebaseAuth.getInstance().signOut();
    }

    /** The backup screen from the settings, with Drive linked through the sign-in screen. */
    private Activity linkedBackupScreen() throws Exception {
        // AppRun.start is given a condition on the cached setting key SETTING_PURCHASE_PROD, and
        // the settings screen is opened only after that.
        AppRun.start(() -> ConfigCacheService.hasSettingKey("SETTING_PURCHASE_PROD"));
        click(AppRun.open(SettingActivity.class), R.id.layoutBackupRestore);
        // follow returns the activity that the click started, here the backup screen.
        Activity backup = follow();
        assertTrue(text(backup).contains("Not signed in to Google"));
        click(backup, R.id.layoutSignInGoogle);
        // Signing in goes through a popup menu, so the item is clicked through the menu's
        // listener.
        menu(R.id.btnSignIn);
        Intent signIn = shadowOf(backup).getNextStartedActivityForResult().intent;
        // The started sign-in intent is sent back as a successful result carrying itself as data,
        // which is all the screen needs to link the account.
        shadowOf(backup).receiveResult(signIn, Activity.RESULT_OK, signIn);
        // Half a second of run time lets the result be handled before the account is looked for on
        // screen.
        run(0.5);
        assertTrue(text(backup).contains("ann@gmail.com"));
        return backup;
    }

    private static void menu(int item) throws Exception {
        // Always the most recently shown popup, so callers must open the menu just before calling
        // this.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // Runs half a second so the work posted by the menu choice takes place before the caller
        // checks anything.
        run(0.5);
    }

    @Test
    public void backsUpToDriveAndRestoresWithTheHashCheck() throws Exception {
        Activity backup = linkedBackupScreen();
        click(backup, R.id.layoutDoBackup);
        // Up to 20 s for the zip to be built and uploaded and the record to be saved.
        runUntil(() -> "Backup saved".equals(toast()), 20);

        String uid = FirebaseAuth.getInstance().getUid();
        // The latest backup record carries the Drive file id, hash and size in its extras.
        UserBackup saved = latest(uid);
        String fileId = (String) saved.getExtras().get("BACKUP_FILE_ID");
        // The Drive folder keeps files under the account name and then the file id.
        File uploaded = new File(DRIVE, "ann@gmail.com/" + fileId);
        // The recorded hash must equal the MD5 of the uploaded bytes, which is the hash the
        // restore compares against.
        assertEquals(FilenameUtils.calcMd5Hash(uploaded.getPath()), saved.getExtras().get("BACKUP_FILE_HASH"));
        // The screen shows the account and the size formatted by the same DataUtils call.
        assertTrue(text(backup).contains("ann@gmail.com") && text(backup).contains(DataUtils.getFileSize(((Number) saved.getExtras().get("BACKUP_SIZE")).longValue())));

        // A file that does not match its hash is not restored.
        UserBackup tampered = latest(uid);
        // A hash that does not match the file's MD5 makes the download fail the check, so the
        // restore ends with Restore failed.
        tampered.getExtras().put("BACKUP_FILE_HASH", "0123456789abcdef0123456789abcdef");
        BackupActivity.requestRestore(tampered, true);
        runUntil(() -> "Restore failed".equals(toast()), 10);
        assertEquals("Restore failed", toast());

        // This is the normal restore from the screen, through the menu and the confirm dialog
        // below.
        click(backup, R.id.layoutRestore);
        menu(R.id.btnRestore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app restarts 10 s after a restore, which ends the process: the test stops before.
        runUntil(() -> "Backup restored".equals(toast()), 8);
        assertEquals("Backup restored", toast());
        run(0.5);
        // After a successful restore the latest record gets a latest restore value set.
        assertTrue(latest(uid).getLatestRestore() != null);
    }

    private static UserBackup latest(String uid) throws Exception {
        // The latest record has the id uid plus _latest. The read runs off the main thread and
        // waits for the result.
        return AppRun.offMain(() -> RealtimeServiceFactory.pickService().getLastBackupById(uid + "_latest").get());
    }

    @Test
    public void scheduleAndHistoryAskForThePlanUnpaidAndWorkPaid() throws Exception {
        Activity backup = linkedBackupScreen();
        click(backup, R.id.layoutSetting);
        CompoundButton daily = view(backup, R.id.btnAutoDaily);
        // Turning on daily backup while the plan is unpaid leaves the switch off and shows the
        // Register prompt.
        daily.performClick();
        run(0.5);
        assertFalse(daily.isChecked());
        assertTrue(text(backup).contains("Register"));
        click(backup, R.id.layoutClose);

        // Setting a registered product is what makes the plan count as paid for the second try.
        SubscriptionPlanService.setRegisteredProduct(Optional.of("orange_month"));
        click(backup, R.id.layoutSetting);
        daily = view(backup, R.id.btnAutoDaily);
        daily.performClick();
        run(0.5);
        assertEquals("Automatic backup scheduled", toast());
        // The paid toggle enqueues unique work under the daily job name.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(BackupWorker.DAILY_BACKUP_JOB_NAME).get().get(0).getState());

        String uid = FirebaseAuth.getInstance().getUid();
        // The newer record uses the signed-in account and the older one another account, so the
        // two rows test the account check.
        history("k2", uid, "Phone - latest", 2_000L, "ann@gmail.com");
        history("k1", uid, "Tablet - older", 1_000L, "bob@gmail.com");
        click(backup, R.id.layoutBackupHistory);
        Activity history = follow();
        runUntil(() -> text(history).contains("Tablet - older"), 5);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // Both records are listed, newest first, so row 1 is the older one from the other account.
        assertEquals(2, list.getAdapter().getItemCount());

        list.getChildAt(1).findViewById(R.id.layoutRestore).performClick();
        menu(R.id.btnRestore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0.5);
        // A restore of a backup from another Google account is refused, and the toast names that
        // account.
        assertEquals("This backup belongs to another Google account (bob@gmail.com)", toast());

        list.getChildAt(1).findViewById(R.id.layoutRestore).performClick();
        menu(R.id.btnRename);
        // A rotation while the rename dialog is shown keeps the backup it renames.
        Activity rotated = AppRun.recreate(history);
        EditText name = ((TextInputLayout) view(rotated, R.id.txtName)).getEditText();
        assertEquals("Tablet - older", name.getText().toString());
        name.setText("Tablet - renamed");
        click(rotated, R.id.layoutSend);
        runUntil(() -> "Backup renamed".equals(toast()), 5);
        // The new name is written to the Firestore document of k1.
        assertEquals("Tablet - renamed", doc("k1").get("name"));

        RecyclerView rows = rotated.findViewById(R.id.recyclerView);
        // After the rename the list is rebound, so the test waits for both rows before clicking
        // one.
        runUntil(() -> rows.getChildCount() == 2, 5);
        rows.getChildAt(1).findViewById(R.id.layoutRestore).performClick();
        menu(R.id.btnDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> rows.getAdapter().getItemCount() == 1, 5);
        // The document no longer exists after the delete, so getData gives null.
        assertEquals(null, doc("k1"));
    }

    private static void history(String id, String uid, String name, long time, String googleId) throws Exception {
        // Holds the fields the history list reads: owner, name, time, Google account and the
        // device name in extras.
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", id);
        doc.put("userId", uid);
        doc.put("name", name);
        doc.put("time", time);
        doc.put("googleId", googleId);
        doc.put("extras", Collections.singletonMap("BACKUP_DEVICE_NAME", name));
        // Firestore writes are awaited off the main thread, since Tasks.await must not be called
        // on it.
        AppRun.offMain(() -> Tasks.await(FirebaseFirestore.getInstance().collection("user_backups").document(id).set(doc)));
    }

    private static Map<String, Object> doc(String id) throws Exception {
        // Returns null for a document that does not exist, which the delete check relies on.
        return AppRun.offMain(() -> Tasks.await(FirebaseFirestore.getInstance().collection("user_backups").document(id).get()).getData());
    }

    /** The rule that restore rests on: a download counts only when its MD5 is the recorded hash. */
    @Test
    public void aDownloadCountsOnlyWithTheRecordedHash() throws Exception {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(), Collections.singleton("drive.file"));
        credential.setSelectedAccount(new android.accounts.Account("ann@gmail.com", "com.google"));
        DriveServiceHelper drive = DriveServiceHelper.getInstance();
        // Drive is built with the selected account's credential and the drive.file scope, as the
        // app builds it.
        drive.setDriveService(new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).build());
        File zip = File.createTempFile("backup", ".zip");
        Files.write(zip.toPath(), "reading data".getBytes());
        // uploadNewFile returns the new file id, which readFile takes below.
        String fileId = AppRun.offMain(() -> Tasks.await(drive.uploadNewFile("backup.zip", DriveServiceHelper.ZIP_MINE_TYPE, zip.getPath())));
        String hash = FilenameUtils.calcMd5Hash(zip.getPath());

        String download = new File(zip.getParent(), "download.zip").getPath();
        // The hash is passed in upper case and the read still succeeds, so the MD5 comparison
        // ignores case.
        assertTrue(AppRun.offMain(() -> Tasks.await(drive.readFile(fileId, hash.toUpperCase(), download))));
        assertEquals("reading data", new String(Files.readAllBytes(new File(download).toPath())));
        assertFalse(AppRun.offMain(() -> Tasks.await(drive.readFile(fileId, "0123456789abcdef0123456789abcdef", download))));
        // After a hash mismatch the downloaded file is removed, not left at the target path.
        assertFalse(new File(download).exists());
        // An unknown file id also gives false, not an exception.
        assertFalse(AppRun.offMain(() -> Tasks.await(drive.readFile("missing", hash, download))));
    }
}
