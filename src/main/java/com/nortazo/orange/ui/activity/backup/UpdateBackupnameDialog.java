/*
 * Lets the user rename one stored backup in a dialog. onCreateView inflates the layout, and init
 * wires the views: the text field starts with the backup's current name, and each edit re-runs
 * checkButtonStatus to enable or disable the send button. Pressing send shows a spinner, then a
 * background thread writes the new name to the user backup collection through the search service,
 * posts a toast event and dismisses. After any dismissal, half a second later, the host activity
 * is told through UpdateBackupnameDismissListener if it implements it. The backup survives
 * re-creation as JSON in the saved state.
 */
package com.nortazo.orange.ui.activity.backup;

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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateBackupnameDialog extends DialogFragment {
    /**
     * Host used for the spinner and the dismiss callback; set by the two-argument constructor or,
     * after re-creation, from getActivity().
     */
    private Activity activity;

    /**
     * The backup being renamed; its name is changed on this object before the remote update is
     * attempted, so the object holds the new name even when the update throws.
     */
    private UserBackup userBackup;

    private View                root;
    private TextView            txtNotice;

    private LinearLayout        layoutSend;
    private LinearLayout        layoutSendParent;
    private TextInputLayout txtName;
    private LinearLayout        layoutClose;

    /**
     * Set once the remote update succeeds; while true, checkButtonStatus keeps the send button
     * disabled.
     */
    private boolean             isSent   = false;
    private boolean             isLatest = false;

    /**
     * Spinner shown during the update; it is closed on the main thread from the worker's finally
     * block.
     */
    private AlertDialog progressDialog;

    /**
     * Bundle key under which the backup is stored as JSON across re-creation.
     */
    private static final String KEY_BACKUP = "backup";

    /**
     * Used by the framework when it re-creates the fragment; activity and userBackup stay null
     * until onCreateView restores them.
     */
    public UpdateBackupnameDialog() {
    }

    public UpdateBackupnameDialog(final Activity activity, final UserBackup userBackup) {
        this.activity = activity;
        this.userBackup = userBackup;
    }

    public void setLatest(boolean latest) {
        isLatest = latest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A dialog re-created by the framework comes through the no-argument constructor.
        if (activity == null) activity = getActivity();
        // Rebuilds the backup from the JSON written in onSaveInstanceState, but only when no
        // constructor supplied one and a saved state exists.
        if (userBackup == null && savedInstanceState != null) {
            userBackup = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_BACKUP), new TypeToken<UserBackup>() {});
        }
        root = inflater.inflate(R.layout.dialog_update_backupname, container, false);

        // init runs after inflation because it looks up every view inside root.
        init(root);

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature must be requested before content is set; the window is then
        // stretched to full width, centered, and given a transparent background so the layout's
        // own background shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialises the current backup so onCreateView can rebuild it after re-creation.
        outState.putString(KEY_BACKUP, JsonUtils.objectToJson(userBackup));
    }

    private void init(View view) {
        layoutSend = view.findViewById(R.id.layoutSend);
        layoutSendParent = view.findViewById(R.id.layoutSendParent);
        txtNotice = view.findViewById(R.id.txtNotice);
        layoutClose = view.findViewById(R.id.layoutClose);
        txtName = view.findViewById(R.id.txtName);

        // Sets the first button state from whatever the field holds before the name is filled in
        // below; setText does not reach the watcher, because the watcher is attached after it.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                dismiss();
            }
        });

        txtName.getEditText().setText(userBackup.getName());
        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the button after every edit; for example, reducing the field to spaces
                // disables it.
                checkButtonStatus();
            }
        });

        // save name button
        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // The spinner is created and shown on the UI thread before the worker starts.
                progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();

                // The network call runs off the main thread; the worker reads the field, updates
                // the backup and posts events.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String name = txtName.getEditText().getText().toString();

                            userBackup.setName(name);

                            Map<String,Object> params = new HashMap<String,Object>();
                            params.put("name", name);

                            // Only registered users get the remote update; otherwise nothing is
                            // written, no toast is posted, and only the spinner closes.
                            if (SubscriptionPlanService.hasRegistered()) {
                                INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                // Writes just the name field of the document whose id is the
                                // backup's id, in the user backup collection.
                                searchService.updateDocumentByFields(
                                        searchService.getUserBackupCollectionName(),
                                        userBackup.getId(),
                                        params);

                                // Records success so a later button check keeps send disabled; the
                                // toast is delivered through the event bus.
                                isSent = true;
                                EventBusUtils.post(
                                        OnShowToastEvent.fromMsgId(
                                                "title_backup_restore_update_name_success",
                                                CuteToast.SUCCESS));

                                // Dismissal leads to onDismiss, which notifies the host activity.
                                dismiss();
                            }

                        } catch (Exception e) {
                            // Any exception from the service lookup or the update leaves the
                            // dialog open and posts an error toast.
                            EventBusUtils.post(
                                    OnShowToastEvent.fromMsgId("title_backup_restore_update_name_error", CuteToast.ERROR));
                        } finally {
                            // The spinner is closed on the main looper whether the update
                            // succeeded, failed or was skipped; errors while closing are
                            // swallowed, for example when its window is already gone.
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(() -> {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {

                                }
                            });

                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Enables the send button with the orange background only when no rename has succeeded and the
     * name has a non-whitespace character; otherwise it disables the button with the gray
     * background. For example, "  " disables it and "Work" enables it. The parent layout is made
     * visible in both cases.
     */
    private void checkButtonStatus() {

        if (!(isSent
                || StringUtils.isBlank(txtName.getEditText().getText().toString()))) {

            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);

        } else {

            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);

        }

        layoutSendParent.setVisibility(View.VISIBLE);
    }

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

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            // Runs 500 ms after any dismissal, including the close button, and calls the host only
            // if it implements UpdateBackupnameDismissListener; exceptions from the callback are
            // ignored.
            mHandler.postDelayed(() -> {
                try {
                    if (activity instanceof UpdateBackupnameDismissListener) {
                        UpdateBackupnameDismissListener listener = (UpdateBackupnameDismissListener) activity;
                        listener.onUpdateBackupnameApply();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }, 500);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
