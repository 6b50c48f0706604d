/*
 * Shows a bottom-sheet menu whose history entry opens BackupHistoryActivity for registered
 * subscribers and whose switch posts events that create or cancel a backup schedule. The switch
 * state is stored per user in StateRepository under a key built from the user id. The static
 * checkEnableAutoDailyBackup reads that value back, creating it as false on the first read, both
 * to set up the switch and for other callers. Failures are reported through toast events on the
 * event bus instead of being shown directly.
 */
package com.nortazo.orange.ui.activity.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnCancelBackupScheduleEvent;
import com.nortazo.orange.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

/**
 * Bottom sheet with a link to the backup history and a switch for daily auto-backup. Both
 * listeners use the activity passed to the second constructor; with the no-arg constructor they
 * use the host activity.
 */
public class BackupBottomDialog extends BottomSheetDialogFragment {

    private View root;
    private LinearLayout layoutBackupHistory;

    private Switch btnAutoDaily;

    private Activity activity;
    private AlertDialog progressDialog;


    /**
     * The fragment framework uses the no-arg constructor when it recreates the dialog; activity is
     * then filled in during onCreate.
     */
    public BackupBottomDialog() {
    }

    public BackupBottomDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            activity = getActivity();
        }
        // STYLE_NO_FRAME drops the default dialog frame, so the look comes from the named theme
        // overlay.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_menu_backup, container, false);
        init(root);
        return root;
    }

    private void init(View view) {

        layoutBackupHistory = view.findViewById(R.id.layoutBackupHistory);
        btnAutoDaily = view.findViewById(R.id.btnAutoDaily);

        layoutBackupHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // A user without a registered subscription gets the plan-required event
                    // instead of the history screen.
                    if (!SubscriptionPlanService.hasRegistered()) {
                        EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(activity, null));
                        return;
                    }

                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, BackupHistoryActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    // Any exception from the checks or from startActivity ends in a generic error
                    // toast event.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });

        // The initial state is set before the listener is attached, so restoring it neither posts
        // schedule events nor saves the value again.
        btnAutoDaily.setChecked(checkEnableAutoDailyBackup());
        btnAutoDaily.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlphaAnimationUtils.start(buttonView);
                try {
                    if (isChecked) {
                        if (!SubscriptionPlanService.hasRegistered()) {
                            // Calling setChecked(false) inside the listener runs this listener
                            // again with isChecked false, which posts a cancel event and saves
                            // false; the return then skips the save for true.
                            btnAutoDaily.setChecked(false);
                            EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(activity, null));
                            return;
                        }

                        // Auto-backup also needs a signed-in Drive session from
                        // DriveServiceHelper; without one the switch is rolled back the same way,
                        // with a warning toast.
                        if (!DriveServiceHelper.getInstance().isSignIn()) {
                            btnAutoDaily.setChecked(false);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                            return;
                        }

                        EventBusUtils.post(new OnCreateBackupScheduleEvent(2));
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_create_periodic_successful", CuteToast.SUCCESS));
                    } else {
                        EventBusUtils.post(new OnCancelBackupScheduleEvent());
                    }
                    // Reached only after a successful enable or after a disable, so the stored
                    // flag matches the switch.
                    saveEnableAutoDailyBackup(isChecked);
                } catch (Exception ex) {
                    // If the switch is still on, this rollback runs the listener again, so the
                    // stored value ends up false.
                    btnAutoDaily.setChecked(false);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Does nothing when there is no current user, so a change made while signed out is not stored;
     * otherwise the value is saved as the text true or false.
     */
    private void saveEnableAutoDailyBackup(Boolean enable) {
        if (UserService.getInstance().getCurrentUser() == null) {
            return;
        }

        String settingKey = "BACKUP_AUTO_DAILY_ENABLE_" + UserService.getInstance().getCurrentUser().getId();
        new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState(settingKey, enable.toString()));
    }

    /**
     * Returns false when there is no user or when any exception occurs. The first read for a user
     * creates the key with false, so later reads find it.
     */
    public static boolean checkEnableAutoDailyBackup() {
        try {
            if (UserService.getInstance().getCurrentUser() == null) {
                return false;
            }

            String settingKey = "BACKUP_AUTO_DAILY_ENABLE_" + UserService.getInstance().getCurrentUser().getId();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            Boolean value = false;
            if (stateRepository.isExists(settingKey)) {
                // Boolean.valueOf returns true only for the text true, in any case; any other
                // stored text reads as false.
                value = Boolean.valueOf(stateRepository.getValueById(settingKey));
            } else {
                stateRepository.save(new RealmState(settingKey, value.toString()));
            }

            return value;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
