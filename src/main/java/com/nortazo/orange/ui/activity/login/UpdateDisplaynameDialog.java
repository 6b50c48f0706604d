/*
 * Lets the signed-in user change their Firebase display name, at most once per seven-day window.
 * onCreateView restores activity and name after the framework re-creates the dialog. It then reads
 * the last name-change time on a background thread and posts init to the main thread to wire the
 * views. Each text edit re-runs checkButtonStatus, so send is enabled only for non-blank text
 * while the change is allowed. Send calls updateProfile with the typed name, posts
 * OnChangedDisplayNameEvent on success and closes the dialog.
 */
package com.nortazo.orange.ui.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnChangedDisplayNameEvent;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import org.apache.commons.lang3.StringUtils;

public class UpdateDisplaynameDialog extends DialogFragment {

    private TextInputLayout txtName;

    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutNotice;

    private LinearLayout layoutClose;
    private TextView txtNotice;

    private AlertDialog progressDialog;

    /**
     * Epoch millis of the last display-name change. 0 means no record, or the read failed, and
     * checkInAllowedPeriod treats it as allowed.
     */
    private long updateProfileLastTime = 0;

    /**
     * True after a successful update. It keeps send disabled for the rest of this dialog's life.
     */
    private boolean isSent = false;

    private View root;

    private Activity activity;

    /**
     * Initial text for the input. It comes from the constructor or from the saved state under
     * KEY_NAME.
     */
    private String name;

    private static final String KEY_NAME = "name";

    public UpdateDisplaynameDialog() {
    }

    public UpdateDisplaynameDialog(Activity activityInstance, String name) {
        this.activity = activityInstance;
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog re-created by the framework comes through the no-argument constructor.
        if (activity == null) activity = getActivity();
        // The saved value is used only when no name came through the constructor.
        if (name == null && savedInstanceState != null) name = savedInstanceState.getString(KEY_NAME);
        this.root = inflater.inflate(R.layout.dialog_update_displayname, container, false);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final User currentUser = UserService.getInstance().getCurrentUser();

                            final IFirebaseRealtimeService firebaseRealtimeService = RealtimeServiceFactory.pickService();

                            // If there is no current user or the read throws, the exception is
                            // logged and the time stays 0.
                            updateProfileLastTime = firebaseRealtimeService.getChangeNameLastTime(currentUser.getId());
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            // The finally block makes init run even when the read fails. It is
                            // posted because view setup must happen on the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                init(root);
                            });
                        }
                    }
                }
        ).start();

        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle SavedInstanceState) {

        Dialog dialog = super.onCreateDialog(SavedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the name field, which holds the initial value, not the text the user has typed
        // since.
        outState.putString(KEY_NAME, name);
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutNotice = root.findViewById(R.id.layoutNotice);
        txtNotice = root.findViewById(R.id.txtNotice);
        layoutClose = root.findViewById(R.id.layoutClose);
        txtName = root.findViewById(R.id.txtName);

        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        txtName.getEditText().setText(name);
        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-checks the button state: clearing the field disables send, and
                // typing enables it again while inside the allowed window.
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // The spinner is shown on the main thread before the worker thread starts.
                progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String displayName = txtName.getEditText().getText().toString();
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(displayName)
                                    .build();

                            // A null current user makes the next call throw, which lands in the
                            // catch below.
                            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                            // Play services Task listeners added without an executor run on the
                            // main thread, so these callbacks update views directly.
                            user.updateProfile(profileUpdates)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                isSent = true;
                                                AppToast.showDialog(activity, "title_update_displayname_success", CuteToast.SUCCESS);
                                                checkButtonStatus();
                                                EventBusUtils.post(new OnChangedDisplayNameEvent(user.getUid()));
                                                dismiss();
                                            }
                                            // Runs for both outcomes, so the spinner always closes
                                            // and the keyboard is hidden.
                                            progressDialog.dismiss();
                                            clearFocus();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Log.w("ORANGE", "Update profile failed: " + e.getMessage());

                                            AppToast.showDialog(activity, "title_update_displayname_error", CuteToast.ERROR);
                                            clearFocus();
                                        }
                                    });
                        } catch (Exception e) {
                            AppToast.showDialog(activity, "title_update_displayname_error", CuteToast.ERROR);
                            progressDialog.dismiss();
                        }
                    }
                });

                thread.start();
            }
        });
    }

    private void checkButtonStatus() {
        UpdateProfilePeriodInfo updateProfilePeriodInfo = checkInAllowedPeriod();

        layoutNotice.setVisibility(View.GONE);

        // Send is disabled in three cases: after a successful send, inside the seven-day window,
        // or when the text is blank or only whitespace. For example, the text "   " inside an
        // allowed window gives a grey button with no notice.
        if (isSent || !updateProfilePeriodInfo.isAllowed() || StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);

            // Only the time limit produces the notice; the next allowed time is last change plus
            // SEVEN_DAY, formatted with Const.YYYY__MM__DD__HH__MM.
            if (!updateProfilePeriodInfo.isAllowed()) {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String noticeFormat = langUtils.getStringResourceByName("title_update_profile_notice");

                String notice = String.format(noticeFormat,
                        DateTimeUtils.formatTime(updateProfilePeriodInfo.getNextTime(), Const.YYYY__MM__DD__HH__MM));
                txtNotice.setText(notice);
                layoutNotice.setVisibility(View.VISIBLE);
            } else {
                layoutNotice.setVisibility(View.GONE);
            }
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        // Unlike the avatar dialog, the send button's parent stays visible in every state; only
        // its enabled look changes.
        layoutSendParent.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It hides the soft keyboard
     * using the input layout's window token and then drops focus from it.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                    txtName.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Allowed when there is no recorded change (0), or when strictly more than SEVEN_DAY millis
     * have passed since it. nextTime is the last change plus SEVEN_DAY.
     */
    private UpdateProfilePeriodInfo checkInAllowedPeriod() {
        boolean isAllowed = updateProfileLastTime == 0;
        if (!isAllowed) {
            long currentTime = System.currentTimeMillis();
            isAllowed = (currentTime - updateProfileLastTime) > Const.SEVEN_DAY;
        }

        return new UpdateProfilePeriodInfo(isAllowed, updateProfileLastTime + Const.SEVEN_DAY);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
