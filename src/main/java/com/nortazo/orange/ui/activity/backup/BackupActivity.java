/*
 * Shows the user's latest cloud backup and latest restore, handles Google Drive sign-in with the
 * file-only scope, and starts backups and restores. onCreate fetches the latest backup record on a
 * worker thread, and only then, on the main looper, binds the views and wires the buttons, so
 * every view-touching method depends on init having run first. A backup is enqueued as a one-time
 * BackupWorker job. BACKUP_BUTTON_LOCK together with BackupWorker.BACKUP_LOCK keeps the button
 * disabled, and the screen redraws from those locks when a backup event arrives or it starts
 * again. Restore goes through the static requestRestore, which downloads and unzips the archive on
 * a new thread, hands the database to BookHelper.restoreDb, and reports the outcome as events
 * posted on the main looper.
 */
package com.nortazo.orange.ui.activity.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.nortazo.orange.BookHelper;
import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.event.OnBackupFailedEvent;
import com.nortazo.orange.model.event.OnBackupShowNotificationEvent;
import com.nortazo.orange.model.event.OnBackupSuccessfulEvent;
import com.nortazo.orange.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.orange.model.event.OnDoRestoreEvent;
import com.nortazo.orange.model.event.OnRestartMainActivityEvent;
import com.nortazo.orange.model.event.OnRestoreFailedEvent;
import com.nortazo.orange.model.event.OnRestoreSuccessfulEvent;
import com.nortazo.orange.model.event.OnSaveUserRestoreEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.orange.model.event.OnUpdateBackupProgressEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.ZipManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.gson.Gson;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.rejowan.cutetoast.CuteToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupActivity extends NoInternetBarActivity {

    /**
     * Values for Message.what: newAskOption sends CONFIRM or CANCEL to the handler it is given,
     * and only CONFIRM triggers the restore request.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    /**
     * Compared against the Message.what that BookHelper.restoreDb delivers to the callback in
     * requestRestore; only WHEN_DONE_FAIL is tested, and any other value continues the restore.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    /**
     * Static, so it outlives this activity. It is set when the user taps backup and cleared only
     * by the success or failure event (MyApplication clears it too, so it is cleared even while no
     * backup screen is subscribed), or by an enqueue error. Callers check it OR
     * BackupWorker.BACKUP_LOCK, so the button stays disabled while either one is held.
     */
    public static final AtomicBoolean BACKUP_BUTTON_LOCK = new AtomicBoolean(false);

    /**
     * Holds this activity so the anonymous listeners, the fetch thread and the dialog builder can
     * reach it; it must be set before loadAds and before the fetch thread posts init.
     */
    private Activity activity;
    private View root;
    private FloatingActionButton btnClose;

    private LinearLayout layoutSetting;
    private ProgressBar progressLatestResult;
    private LinearLayout layoutLatestBackup;
    private TextView txtLatestBackupName;
    private TextView txtLatestBackupDevice;
    private TextView txtLatestBackupTime;
    private TextView txtLatestBackupSize;
    private TextView txtLatestBackupGoogleId;

    private LinearLayout layoutRestore;
    public LinearLayout layoutLatestRestore;
    public TextView txtLatestRestoreDevice;
    public TextView txtLatestRestoreTime;
    public String lastCacheCoverUrl = null;
    private BookRelatedViewModel viewModel;

    private TextView txtGoogleAccId;
    private LinearLayout layoutSignInInfo;
    private LinearLayout layoutSignInGoogle;
    private LinearLayout layoutDoBackup;
    private LinearLayout layoutBackupProgress;
    private RoundedProgressBar progressBarBackup;
    private AlertDialog progressDialog;
    /**
     * Request code that startActivityForResult uses for the Google sign-in intent;
     * onActivityResult only handles results carrying this code.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Starts empty, so if the fetch in loadLastBackup fails the screen is drawn as if no backup
     * exists; replaced when a backup succeeds.
     */
    private Optional<UserBackup> lastBackupOptional = Optional.empty();
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_backup_restore);

        // Assigned before loadAds runs, because loadAds passes this.activity to the banner ads
        // setup.
        activity = this;
        loadAds(this);
        // Runs the fetch in the background; the view fields stay null until init runs after it,
        // which is why onStart checks layoutDoBackup before redrawing.
        loadLastBackup();
    }

    /**
     * Reads the latest backup record from the realtime service picked by RealtimeServiceFactory on
     * a plain thread, so the network call stays off the main thread. The record key is the current
     * user's id with "_latest" appended; for a user id of "u42" it asks for "u42_latest". Any
     * exception, including a missing current user, is only logged.
     */
    private void loadLastBackup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFirebaseRealtimeService firebaseRealtimeService = RealtimeServiceFactory.pickService();
                    String backupId = String.format("%s_latest", UserService.getInstance().getCurrentUser().getId());
                    lastBackupOptional = firebaseRealtimeService.getLastBackupById(backupId);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Placed in finally so the screen is always built, with an empty backup on
                    // failure. Posting to the main looper also lets the UI thread see
                    // lastBackupOptional after the fetch has written it.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> init(activity));
                }
            }
        }).start();

    }

    /**
     * Binds every view field; initView and all the check methods read these fields, so they must
     * not be called before this.
     */
    private void init(Activity activity) {
        btnClose = activity.findViewById(R.id.btnClose);

        layoutSetting = activity.findViewById(R.id.layoutSetting);
        progressLatestResult = activity.findViewById(R.id.progressLatestResult);
        layoutLatestBackup = activity.findViewById(R.id.layoutLatestBackup);
        txtLatestBackupName = activity.findViewById(R.id.txtLatestBackupName);
        txtLatestBackupDevice = activity.findViewById(R.id.txtLatestBackupDevice);
        txtLatestBackupTime = activity.findViewById(R.id.txtLatestBackupTime);
        txtLatestBackupSize = activity.findViewById(R.id.txtLatestBackupSize);
        txtLatestBackupGoogleId = activity.findViewById(R.id.txtLatestBackupGoogleId);

        layoutRestore = activity.findViewById(R.id.layoutRestore);
        layoutLatestRestore = activity.findViewById(R.id.layoutLatestRestore);
        txtLatestRestoreDevice = activity.findViewById(R.id.txtLatestRestoreDevice);
        txtLatestRestoreTime = activity.findViewById(R.id.txtLatestRestoreTime);

        txtGoogleAccId = activity.findViewById(R.id.txtGoogleAccId);
        layoutSignInInfo = activity.findViewById(R.id.layoutSignInInfo);
        layoutSignInGoogle = activity.findViewById(R.id.layoutSignInGoogle);

        layoutDoBackup = activity.findViewById(R.id.layoutDoBackup);
        layoutBackupProgress = activity.findViewById(R.id.layoutBackupProgress);
        progressBarBackup = activity.findViewById(R.id.progressBarBackup);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        initView();
        // Runs after initView, once every view field is bound.
        this.doOnChangeHomeCover();
    }

    /**
     * Draws the whole screen from lastBackupOptional and the two backup locks, then wires the
     * click handlers. doBackup calls checkBackupButton and checkBackupProgress again before it
     * attaches the backup click listener.
     */
    private void initView() {
        showLastBackup();
        checkSettingButton();
        checkRestoreButton();
        checkLatestRestore();
        checkBackupButton();
        checkBackupProgress();
        checkSignInGoogle();
        doBackup();
    }

    /**
     * Shows the latest backup panel only when a record is present, and always hides the loading
     * spinner because the fetch has finished by the time this runs. Values come from the record's
     * extras map by key. A blank device name shows "-", a missing time shows "-", a missing size
     * shows "- MB", and a blank Google id shows an empty string.
     */
    private void showLastBackup() {
        if (!lastBackupOptional.isPresent()) {
            layoutLatestBackup.setVisibility(View.GONE);
        } else {
            layoutLatestBackup.setVisibility(View.VISIBLE);
        }

        progressLatestResult.setVisibility(View.GONE);
        if (lastBackupOptional.isPresent()) {
            UserBackup userBackup = lastBackupOptional.get();
            Map extras = userBackup.getExtras();
            String deviceName = MapUtils.getString(extras, "BACKUP_DEVICE_NAME");
            Long backupTime = MapUtils.getLong(extras, "BACKUP_TIME");
            Long backupSize = MapUtils.getLong(extras, "BACKUP_SIZE");
            if (StringUtils.isNotBlank(deviceName)) {
                txtLatestBackupDevice.setText(deviceName);
            } else {
                txtLatestBackupDevice.setText("-");
            }

            if (backupTime != null) {
                // Formats the stored BACKUP_TIME value with the app's year-month-day hour-minute
                // pattern through DateTimeUtils.
                txtLatestBackupTime.setText(DateTimeUtils.formatTime(backupTime, Const.YYYY__MM__DD__HH__MM));
            } else {
                txtLatestBackupTime.setText("-");
            }

            if (backupSize != null) {
                // DataUtils.getFileSize turns the stored BACKUP_SIZE into display text.
                txtLatestBackupSize.setText(DataUtils.getFileSize(backupSize));
            } else {
                txtLatestBackupSize.setText("- MB");
            }

            if (StringUtils.isNotBlank(userBackup.getGoogleId())) {
                txtLatestBackupGoogleId.setText(userBackup.getGoogleId());
            } else {
                txtLatestBackupGoogleId.setText("");
            }
        }
    }

    /**
     * With no backup loaded, a tap only plays the animation. Otherwise it shows a popup anchored
     * on the backup name row. btnChange opens the backup history screen, but only for registered
     * subscribers; anyone else gets an OnSubscriptionPlanRequiredEvent. btnRestore asks for
     * confirmation first and then posts OnDoRestoreEvent for the latest backup, with isLatest set
     * to true.
     */
    private void checkRestoreButton() {
        layoutRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    if (lastBackupOptional.isPresent()) {
                        LinearLayout layoutItem = activity.findViewById(R.id.layoutLatestBackupName);
                        PopupMenu popupMenu = new PopupMenu(activity, layoutItem);
                        popupMenu.getMenuInflater().inflate(R.menu.backup_google_restore, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();
                                if (id == R.id.btnChange) {
                                    try {
                                        if (!SubscriptionPlanService.hasRegistered()) {
                                            EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(activity, null));
                                            // Returning false here leaves the click unconsumed,
                                            // while every other item path returns true.
                                            return false;
                                        }
                                        Bundle bundle = new Bundle();
                                        Intent myIntent = new Intent(activity, BackupHistoryActivity.class);
                                        myIntent.putExtras(bundle);
                                        activity.startActivity(myIntent);
                                    } catch (Exception e) {
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                                    }
                                } else if (id == R.id.btnRestore) {
                                    // This handler has no explicit looper, so it binds to the
                                    // looper of the clicking thread, which is the main thread. The
                                    // dialog's buttons send CONFIRM or CANCEL to it.
                                    newAskOption(new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(@NonNull Message msg) {
                                            if (msg.what == CONFIRM) {
                                                EventBusUtils.post(new OnDoRestoreEvent(lastBackupOptional.get(), true));
                                            }
                                            return false;
                                        }
                                    })).show();
                                }
                                return true;
                            }
                        });
                        popupMenu.setGravity(Gravity.RIGHT);
                        popupMenu.show();
                    }
                } catch (Exception e) {
                    Log.e("ORANGE", e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * Sets the latest-restore panel first from whether a backup exists, then overrides it from the
     * backup's latest restore record: shown with its device and time when that record exists,
     * hidden otherwise. A blank device shows "-" and a missing time shows an empty string. Any
     * exception is only logged.
     */
    private void checkLatestRestore() {
        try {
            if (!lastBackupOptional.isPresent()) {
                layoutLatestRestore.setVisibility(View.GONE);
            } else {
                layoutLatestRestore.setVisibility(View.VISIBLE);
            }

            UserBackup userBackup = lastBackupOptional.get();
            if (userBackup.getLatestRestore() != null) {
                layoutLatestRestore.setVisibility(View.VISIBLE);
                Map extras = userBackup.getLatestRestore().getExtras();
                String deviceName = MapUtils.getString(extras, "RESTORE_DEVICE_NAME");
                Long restoreTime = MapUtils.getLong(extras, "RESTORE_TIME");

                if (StringUtils.isNotBlank(deviceName)) {
                    txtLatestRestoreDevice.setText(deviceName);
                } else {
                    txtLatestRestoreDevice.setText("-");
                }

                if (restoreTime != null) {
                    txtLatestRestoreTime.setText(DateTimeUtils.formatTime(restoreTime, Const.YYYY__MM__DD__HH__MM));
                } else {
                    txtLatestRestoreTime.setText("");
                }
            } else {
                layoutLatestRestore.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Opens BackupBottomDialog through the support fragment manager. This needs the activity to be
     * a FragmentActivity, and any exception while showing the dialog is only logged.
     */
    private void checkSettingButton() {
        layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    BackupBottomDialog backupBottomDialog = new BackupBottomDialog(activity);
                    backupBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "backupBottomDialog");
                } catch (Exception e) {
                    Log.e("ORANGE", e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * Static so it can run without this screen, for example from an OnDoRestoreEvent handler. It
     * refuses with a warning toast unless Drive is signed in with the same Google id that made the
     * backup. The restore folder is cleared and recreated on the calling thread before the
     * download starts. The file id and hash stored in the backup's extras select the Drive file.
     * Every failure path, on either thread, posts OnRestoreFailedEvent through the main looper.
     */
    public static void requestRestore(UserBackup userBackup, boolean isLatest) {
        try {
            if (!DriveServiceHelper.getInstance().isSignIn()) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                return;
            } else {
                if (!userBackup.getGoogleId().equals(DriveServiceHelper.getInstance().getGoogleId())) {
                    // The message text is a localized format string that receives the backup's
                    // Google id, so the user sees which account the backup belongs to.
                    EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_google_restore_invalid_acc"), userBackup.getGoogleId()), CuteToast.WARN));
                    return;
                }
            }
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_in_processing", CuteToast.INFO));
            Map extras = userBackup.getExtras();
            String fileId = MapUtils.getString(extras, "BACKUP_FILE_ID");
            String fileHash = MapUtils.getString(extras, "BACKUP_FILE_HASH");
            String restoreDir = BackupWorkerService.getInstance().getRestoreDir();
            String dbFileTmp = BackupWorkerService.getInstance().getZipFileRestore();
            // Deleting and then recreating the restore directory keeps files from an earlier
            // restore out of the unzip target.
            BackupWorkerService.getInstance().deleteRestoreDir();
            BackupWorkerService.getInstance().checkCreateRestoreDir();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Task<Boolean> readFileTask = DriveServiceHelper.getInstance().readFile(fileId, fileHash, dbFileTmp);
                        // Tasks.await blocks this worker thread until the Drive download finishes;
                        // a false result or a thrown exception both lead to OnRestoreFailedEvent.
                        Boolean isGetFileDoneAsSuccess = Tasks.await(readFileTask);
                        if (isGetFileDoneAsSuccess) {
                            // Unpacks the downloaded archive into the restore directory; the
                            // database and readium files read next are expected inside it.
                            ZipManager.getInstance().unzip(dbFileTmp, restoreDir + File.separatorChar);
                            String dbRestoreFile = BackupWorkerService.getInstance().getDbRestoreFile();
                            String readiumRestoreFile = BackupWorkerService.getInstance().getReadiumRestoreFile();
                            // The callback's Handler is built on the main looper, so the code
                            // inside it runs on the UI thread whatever thread restoreDb reports
                            // from.
                            BookHelper.restoreDb(MainActivity.mainActivityInstance, dbRestoreFile, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(@NonNull Message msg) {
                                    try {
                                        if (msg.what == WHEN_DONE_FAIL) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                                            return false;
                                        }
                                        try {
                                            // Runs only after the database step did not report
                                            // WHEN_DONE_FAIL; its failure also ends the restore
                                            // with OnRestoreFailedEvent and skips the success
                                            // events.
                                            BookHelper.restoreReadiumBookId(readiumRestoreFile);
                                        } catch (Exception e) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                                            return false;
                                        }
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        // On success the events are queued in this order: save the
                                        // restore record with isLatest, announce success, show the
                                        // restart notice after 2 seconds, then restart the main
                                        // activity after 10 seconds.
                                        handler.post(() -> EventBusUtils.post(new OnSaveUserRestoreEvent(userBackup, isLatest)));
                                        handler = new Handler(Looper.getMainLooper());
                                        handler.post(() -> EventBusUtils.post(new OnRestoreSuccessfulEvent()));
                                        handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(() -> EventBusUtils.post(new OnShowToastEvent("title_backup_restore_restart_when_restore", CuteToast.INFO)), 2_000);
                                        handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(() -> EventBusUtils.post(new OnRestartMainActivityEvent()), 10_000);
                                    } catch (Exception e) {
                                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                                    }
                                    return false;
                                }
                            }));
                        } else {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                        }
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
        }
    }

    /**
     * Shows the progress row while either lock is held and sets the bar from
     * BackupWorker.progressPercent converted to a double; for example, a stored 37 is drawn as
     * 37.0 percent. Errors from the progress bar are only logged.
     */
    private void checkBackupProgress() {
        if (BACKUP_BUTTON_LOCK.get() || BackupWorker.BACKUP_LOCK.get()) {
            layoutBackupProgress.setVisibility(View.VISIBLE);
        } else {
            layoutBackupProgress.setVisibility(View.GONE);
        }
        try {
            double percent1Decimal = BackupWorker.progressPercent.get() * 1d;
            progressBarBackup.setProgressPercentage(percent1Decimal, true);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Redraws the button and progress first, then attaches the click handler. When not signed in,
     * a tap only shows a warning toast. Otherwise it sets BACKUP_BUTTON_LOCK and greys the button
     * before enqueueing, so a second tap cannot enqueue another job. The lock is released by the
     * success or failure event, or straight away here if the enqueue throws.
     */
    private void doBackup() {
        checkBackupButton();
        checkBackupProgress();
        layoutDoBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    if (!DriveServiceHelper.getInstance().isSignIn()) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                    } else {
                        BACKUP_BUTTON_LOCK.set(true);
                        checkBackupButton();
                        WorkRequest uploadWorkRequest =
                                new OneTimeWorkRequest.Builder(BackupWorker.class).build();
                        // Uses the application context so WorkManager is not tied to this
                        // activity's lifetime.
                        WorkManager.getInstance(activity.getApplicationContext()).enqueue(uploadWorkRequest);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    BACKUP_BUTTON_LOCK.set(false);
                    checkBackupButton();
                }
            }
        });
    }

    /**
     * The button is always visible, and there are three states. While either lock is held it is
     * grey and disabled. When no lock is held but Drive is not signed in, it is also grey and
     * disabled. Only when signed in with no lock held does it become clickable with the normal
     * background.
     */
    private void checkBackupButton() {
        if (BACKUP_BUTTON_LOCK.get() || BackupWorker.BACKUP_LOCK.get()) {
            layoutDoBackup.setVisibility(View.VISIBLE);
            layoutDoBackup.setClickable(false);
            layoutDoBackup.setEnabled(false);
            layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read_gray);
        } else {
            layoutDoBackup.setVisibility(View.VISIBLE);
            if (!DriveServiceHelper.getInstance().isSignIn()) {
                layoutDoBackup.setClickable(false);
                layoutDoBackup.setEnabled(false);
                layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read_gray);
            } else {
                layoutDoBackup.setClickable(true);
                layoutDoBackup.setEnabled(true);
                layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read);
            }
        }
    }

    /**
     * Refreshes the account label, then attaches a click handler that checks sign-in state at tap
     * time. It shows either a sign-in popup, whose btnSignIn starts the interactive flow, or a
     * sign-out popup, whose btnSignOut signs out. Both popups are anchored on layoutSignInInfo.
     */
    private void checkSignInGoogle() {
        showSignInGoogle();
        layoutSignInGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                if (!DriveServiceHelper.getInstance().isSignIn()) {
                    PopupMenu popupMenu = new PopupMenu(activity, layoutSignInInfo);
                    popupMenu.getMenuInflater().inflate(R.menu.backup_google_signin, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.btnSignIn) {
                                requestSignIn();
                            }
                            return true;
                        }
                    });
                    popupMenu.setGravity(Gravity.RIGHT);
                    popupMenu.show();
                } else {
                    PopupMenu popupMenu = new PopupMenu(activity, layoutSignInInfo);
                    popupMenu.getMenuInflater().inflate(R.menu.backup_google_sign_out, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.btnSignOut) {
                                requestSignOut();
                            }
                            return true;
                        }
                    });
                    popupMenu.setGravity(Gravity.RIGHT);
                    popupMenu.show();
                }
            }
        });
    }

    /**
     * Shows the signed-in Google id in black, or the localized not-signed-in text in the notice
     * color. Errors are only logged.
     */
    private void showSignInGoogle() {
        try {
            if (DriveServiceHelper.getInstance().isSignIn()) {
                txtGoogleAccId.setText(DriveServiceHelper.getInstance().getGoogleId());
                txtGoogleAccId.setTextColor(activity.getResources().getColor(R.color.colorTextBlack, null));
            } else {
                String txtNotSignIn = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_google_not_sign_in");
                txtGoogleAccId.setText(txtNotSignIn);
                txtGoogleAccId.setTextColor(activity.getResources().getColor(R.color.colorNoticeMessage, null));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Requests the email and the DRIVE_FILE scope, so the app can reach only Drive files it
     * created or opened. The result comes back through onActivityResult under
     * REQUEST_CODE_SIGN_IN. requestSignOut, requestSignInSilent and requestSignOutSlient build
     * identical options.
     */
    private void requestSignIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(
                                new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Clears the stored Drive client and Google id without waiting for the signOut task to finish,
     * then refreshes the label and shows a toast.
     */
    private void requestSignOut() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(
                                new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        client.signOut();
        DriveServiceHelper.getInstance().clearData();
        showSignInGoogle();
        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_sign_out_successful", CuteToast.INFO));
    }

    /**
     * Only a successful result that carries data goes on to handleSignInResult; a cancelled
     * sign-in is ignored. super is still called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK && resultData != null) {
                handleSignInResult(resultData);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * On success, builds a Drive client whose OAuth2 credential is limited to the DRIVE_FILE scope
     * for the chosen account. It stores that client and the account email in DriveServiceHelper,
     * then refreshes the label and the backup button so backup can be tapped at once. On failure
     * it only logs.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    Log.d("ORANGE", "Signed in as " + googleAccount.getEmail());
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new com.google.api.services.drive.Drive.Builder(
                                    new NetHttpTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Drive API Migration")
                                    .build();
                    DriveServiceHelper.getInstance().setDriveService(googleDriveService);
                    DriveServiceHelper.getInstance().setGoogleId(googleAccount.getEmail());
                    showSignInGoogle();
                    checkBackupButton();
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_sign_in_successful", CuteToast.INFO));
                })
                .addOnFailureListener(exception -> Log.e("ORANGE", "Unexpected error: Unable to sign in.", exception));
    }

    /**
     * Static and screen-free: it asks for a silent sign-in with the same options, blocks on
     * Tasks.await, and then installs the Drive client. Tasks.await throws when called on the main
     * thread, so callers must run this in the background. Any failure, including no earlier
     * sign-in, is logged without the exception and leaves DriveServiceHelper unchanged.
     */
    public static void requestSignInSilent() {
        try {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(
                                    new Scope(DriveScopes.DRIVE_FILE))
                            .build();
            GoogleSignInClient client = GoogleSignIn.getClient(MyApplication.getAppContext(), signInOptions);
            Task<GoogleSignInAccount> task = client.silentSignIn();
            GoogleSignInAccount result = Tasks.await(task);
            handleSignInSilent(MyApplication.getAppContext(), result);
        } catch (Exception e) {
            Log.e("ORANGE", "Unexpected error: Unable to sign in.");
        }
    }

    /**
     * Screen-free version of requestSignOut: it starts the sign-out with the app context and
     * clears DriveServiceHelper at once, without waiting for the task or showing a toast.
     */
    public static void requestSignOutSlient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(
                                new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(MyApplication.getAppContext(), signInOptions);
        client.signOut();
        DriveServiceHelper.getInstance().clearData();
    }

    /**
     * Builds and stores the Drive client and email the same way handleSignInResult does, but
     * touches no views. If BackupBottomDialog reports auto daily backup as enabled, it posts
     * OnCreateBackupScheduleEvent with the value 2 so the schedule is created once Drive access
     * exists.
     */
    private static void handleSignInSilent(Context context, GoogleSignInAccount result) {
        Log.d("ORANGE", "Signed in as " + result.getEmail());
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(result.getAccount());
        Drive googleDriveService =
                new com.google.api.services.drive.Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Drive API Migration")
                        .build();
        DriveServiceHelper.getInstance().setDriveService(googleDriveService);
        DriveServiceHelper.getInstance().setGoogleId(result.getEmail());
        if (BackupBottomDialog.checkEnableAutoDailyBackup()) {
            EventBusUtils.post(new OnCreateBackupScheduleEvent(2));
        }
    }

    /**
     * Builds the restore confirmation dialog but does not show it; the caller calls show(). Its
     * texts come from LangUtils through MainActivity.mainActivityInstance, and the message is
     * parsed as compact HTML. Each button sends its code to the given handler, then dismisses the
     * dialog.
     */
    private AlertDialog newAskOption(Handler handler) {
        String msgConfirm = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete");
        String btnYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_yes");
        String btnNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_no");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity)
                .setMessage(Html.fromHtml(msgConfirm, Html.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                });

        return dialogBuilder.create();
    }

    /**
     * Returns the active network's info from ConnectivityManager, which is null when there is no
     * default network.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means this screen receives backup
        // events only while it is started; MyApplication releases the lock for events that arrive
        // in between.
        EventBusUtils.register(this);
        // An end event may have come while this screen was stopped; redraw from the locks.
        if (layoutDoBackup != null) {
            // layoutDoBackup stays null until init has run after the fetch, so an early onStart
            // skips this and initView draws the same state later.
            checkBackupButton();
            checkBackupProgress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN. It releases the button lock, stores the
     * new backup so the backup and restore panels show it, redraws the button and progress, and
     * shows a success toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupSuccessfulEvent event) {
        try {
            BACKUP_BUTTON_LOCK.set(false);
            this.lastBackupOptional = Optional.of(event.getUserBackup());
            checkLatestRestore();
            checkBackupButton();
            checkBackupProgress();
            showLastBackup();
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_successful", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Releases the button lock and redraws the button and progress so a new backup can be started,
     * then shows an error toast. The last backup shown is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupFailedEvent event) {
        try {
            BACKUP_BUTTON_LOCK.set(false);
            checkBackupButton();
            checkBackupProgress();
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_failed", CuteToast.ERROR));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Redraws the button and progress bar for each progress update, then posts
     * OnBackupShowNotificationEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateBackupProgressEvent event) {
        try {
            checkBackupButton();
            checkBackupProgress();
            EventBusUtils.post(new OnBackupShowNotificationEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadAds(Activity activity) {

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adViewContainer, R.string.orange_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdContainer.setVisibility(View.GONE);
        }
    }
}
