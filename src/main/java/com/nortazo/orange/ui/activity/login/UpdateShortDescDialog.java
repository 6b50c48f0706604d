/*
 * A dialog fragment where the signed-in user edits a short description and sends it. The field
 * starts with the text passed in. The send button is enabled only while the text is not blank and
 * `isSent` is false; `checkButtonStatus` keeps it in step as the text watcher fires. A send shows
 * a waiting dialog and starts a worker thread. The worker builds a map of `id`, `shortDesc` and a
 * timestamp, writes it and posts events when a config setting allows, then returns to the UI
 * thread to refresh the button and close. `name` survives recreation through the saved instance
 * state.
 */
package com.nortazo.orange.ui.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnChangedShortDescEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppToast;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateShortDescDialog extends DialogFragment {
    private View root;
    private TextInputLayout txtName;
    private LinearLayout layoutSend;
    private LinearLayout layoutClose;
    private LinearLayout layoutSendParent;
    /**
     * Created on each send click. It is dismissed either by the worker's UI-thread callback or by
     * its catch block.
     */
    private AlertDialog progressDialog;

    /**
     * The text placed in the field when the view is built. It is saved under `KEY_NAME` so a
     * recreated fragment can restore it.
     */
    private String name;

    private Activity activity;
    /**
     * Set true by the worker after a write and reset to false by any edit. While true,
     * `checkButtonStatus` keeps the send button disabled. It is written on the worker thread and
     * read on the UI thread.
     */
    private boolean isSent = false;

    private static final String KEY_NAME = "name";

    /**
     * A fragment the framework recreates is built through this no-arg constructor, which leaves
     * activity and name null until onCreateView takes them from the host and the saved state.
     */
    public UpdateShortDescDialog() {

    }

    /**
     * The activity given here is later used to build the waiting dialog, to post work to the UI
     * thread and to reach the input method service.
     */
    public UpdateShortDescDialog(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment arrives with both fields null. It takes the host activity, and
        // takes `name` from the bundle only when no name was given and saved state exists. On a
        // fresh showing the bundle is null and the given name stays.
        if (activity == null) activity = getActivity();
        if (name == null && savedInstanceState != null) name = savedInstanceState.getString(KEY_NAME);
        root = inflater.inflate(R.layout.dialog_update_shortdesc, container, false);
        // `init` looks up views inside `root`, so it must run after inflation.
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before content is attached. The framework
        // attaches this fragment's view after `onCreateDialog` returns, so this is the point to do
        // it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background leaves only the inflated layout visible, stretched to
        // full width, wrapped in height and centred.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores the `name` field as given or restored, not what the user has typed since.
        outState.putString(KEY_NAME, name);
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutClose = root.findViewById(R.id.layoutClose);
        txtName = root.findViewById(R.id.txtName);
        // Sets the send button's enabled state and colour, and makes its parent visible, before
        // any listener is attached.
        checkButtonStatus();
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Closes without sending anything.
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
                // Any edit clears the sent flag. `afterTextChanged` then re-runs
                // `checkButtonStatus`, so changing the text after a successful send enables the
                // button again.
                isSent = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // Only a signed-in user starts the update.
                if (!UserService.getInstance().isSignedIn()) {

                } else {
                    // The waiting dialog is built and shown on the UI thread before the worker
                    // starts. It stays up until the UI callback or the catch dismisses it.
                    progressDialog = (new SpotsDialog(activity, R.style.CustomWaiting));
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Everything from here runs on the worker thread, including
                                // reading the field text.
                                User user = UserService.getInstance().getCurrentUser();
                                String shortDesc = txtName.getEditText().getText().toString();

                                Map<String, Object> data = new HashMap<>();
                                data.put("id", user.getId());
                                data.put("shortDesc", shortDesc);
                                // Stores the current epoch milliseconds with the new text.
                                data.put("changeNameLastTime", System.currentTimeMillis());

                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // The write, both events and `isSent = true` happen only when this
                                // setting is on. When it is off, the code below still refreshes
                                // the button and closes the dialog without writing.
                                if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                                    service.addOrUpdateUserProfile(user.getId(), data);
                                    // The event carries the user id so listeners can tell whose
                                    // short description changed.
                                    EventBusUtils.post(new OnChangedShortDescEvent(user.getId()));
                                    isSent = true;
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_success", CuteToast.SUCCESS));
                                }

                                // views may only be touched on the UI thread
                                activity.runOnUiThread(() -> {
                                    // Refreshes the button first, then closes the waiting dialog
                                    // and this dialog.
                                    checkButtonStatus();
                                    progressDialog.dismiss();
                                    dismiss();
                                });
                            } catch (Exception ex) {
                                // Reached by any exception from the user lookup, the write, the
                                // event posts or the `runOnUiThread` call. It shows an error
                                // message and closes the waiting dialog while this dialog stays
                                // open.
                                AppToast.showDialog(activity, "title_update_displayname_error", CuteToast.ERROR);
                                progressDialog.dismiss();
                            } finally {
                                // Runs on both paths. `clearFocus` posts its own work to the UI
                                // thread, so calling it from the worker is allowed.
                                clearFocus();
                            }
                        }
                    }).start();
                }
            }
        });

    }

    private void checkButtonStatus() {
        // Example: with `isSent` false, the text "   " is blank, so the button turns gray and
        // disabled. The text "abc" makes it orange and enabled. After a send, `isSent` true keeps
        // it gray even for "abc".
        if (isSent || StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        // The parent is made visible in both cases.
        layoutSendParent.setVisibility(View.VISIBLE);
    }

    private void clearFocus() {
        // Posted to the UI thread because it is called from the worker. It hides the soft keyboard
        // using the field's window token, then drops focus. Exceptions are only printed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                    txtName.clearFocus();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Adds nothing to the framework's dismissal handling.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
