/*
 * Shows a dialog that collects an email address and sends it a Firebase sign-in link. The send
 * button is enabled only while the field is non-blank and no link has been sent; checkButtonStatus
 * checks this again on every edit and after a successful send. Tapping send shows a waiting
 * dialog, builds ActionCodeSettings from string resources on a background thread and starts the
 * request. On success it sets isSent, shows the notice and posts OnNewSignInEmailEvent. On failure
 * it shows an error dialog or toast and posts OnSaveErrorLogEvent. Both paths dismiss the waiting
 * dialog and hide the keyboard.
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
import android.text.Html;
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

import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.ErrorLogType;
import com.nortazo.orange.model.event.OnNewSignInEmailEvent;
import com.nortazo.orange.model.event.OnSaveErrorLogEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class SignInEmailDialog extends DialogFragment {
    /**
     * Becomes true only after a successful send. From then on checkButtonStatus keeps the button
     * disabled whatever is typed.
     */
    private boolean isSent = false;

    private View root;

    private AlertDialog progressDialog;

    private TextInputLayout txtEmail;

    private LinearLayout layoutSend;

    private LinearLayout layoutSendParent;

    private LinearLayout layoutClose;

    private LinearLayout layoutNotice;

    private TextView txtNotice;

    /**
     * Comes from the constructor or, when the no-argument constructor was used, from getActivity
     * in onCreateView. Dialogs, toasts and runOnUiThread all use it.
     */
    private Activity activity;

    /**
     * Fragments need a public no-argument constructor for recreation by the framework. With it,
     * activity is taken from the host when the view is created.
     */
    public SignInEmailDialog() {
    }

    public SignInEmailDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = getActivity();
        }
        root = inflater.inflate(R.layout.dialog_signin_email, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must run before any content is set, so the window is adjusted here,
        // before the fragment's view becomes the dialog content. The dialog is full width with
        // wrapped height, and the transparent background leaves only the layout's own background
        // visible.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * The views must be found before checkButtonStatus runs, because it reads txtEmail and changes
     * layoutSend and layoutSendParent. With the field empty, that first call leaves the button
     * disabled and gray.
     */
    private void init(View view) {
        layoutSend = view.findViewById(R.id.layoutSend);
        layoutSendParent = view.findViewById(R.id.layoutSendParent);
        layoutClose = view.findViewById(R.id.layoutClose);
        layoutNotice = view.findViewById(R.id.layoutNotice);
        txtNotice = view.findViewById(R.id.txtNotice);
        txtEmail = view.findViewById(R.id.txtEmail);

        // Check button status
        checkButtonStatus();

        // Bind close event
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                dismiss();
            }
        });

        // The notice text is looked up by resource name and rendered as HTML in compact mode.
        String notice = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_google_sign_up_email_notice");
        // Notice
        txtNotice.setText(Html.fromHtml(notice, Html.FROM_HTML_MODE_COMPACT));

        // Update button status on text change
        txtEmail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Only afterTextChanged does anything: each edit applies the button rules again to the
            // new text.
            @Override
            public void afterTextChanged(Editable editable) {
                checkButtonStatus();
            }
        });

        // Send sign-in link by email
        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlphaAnimationUtils.start(view);

                    // The waiting dialog is shown on the UI thread before the background thread
                    // starts; each path in the thread dismisses it.
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String uri = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("firebase_app_uri");
                                String packageName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("firebase_app_package");
                                String firebaseMinVersion = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("firebase_app_min_version");

                                // handleCodeInApp must be true for email-link sign-in. The same
                                // resource value is used as both the iOS bundle id and the Android
                                // package. The Android app is offered for install if it is
                                // missing, and it must meet the minimum version read from
                                // resources.
                                ActionCodeSettings actionCodeSettings =
                                        ActionCodeSettings.newBuilder()
                                                .setUrl(uri)
                                                .setHandleCodeInApp(true)
                                                .setIOSBundleId(packageName)
                                                .setAndroidPackageName(
                                                        packageName,
                                                        true, /* installIfNotAvailable */
                                                        firebaseMinVersion    /* minimum app version */)
                                                .build();

                                // The address is read when the send runs, so it includes the last
                                // edit before the tap.
                                String email = txtEmail.getEditText().getText().toString();
                                // Task listeners added without an executor run on the main thread,
                                // so views can be changed here directly. The complete listener
                                // runs for success and failure alike, so on failure both listeners
                                // dismiss the dialog and clear focus.
                                FirebaseAuth.getInstance().sendSignInLinkToEmail(email, actionCodeSettings)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // Setting isSent before checkButtonStatus is what
                                                    // turns the button gray and disabled.
                                                    isSent = true;

                                                    checkButtonStatus();

                                                    layoutNotice.setVisibility(View.VISIBLE);

                                                    // Bus event
                                                    EventBusUtils.post(new OnNewSignInEmailEvent(email));
                                                }

                                                progressDialog.dismiss();

                                                // Clear focus
                                                clearFocus();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                progressDialog.dismiss();
                                                Log.w("ORANGE", "Login failed: " + e.getMessage());

                                                // Two cases show the same dialog: an unsupported API
                                                // call, and an ApiException whose message says no
                                                // matching credential was found. A
                                                // FirebaseAuthInvalidCredentialsException shows the
                                                // invalid-email toast only for ERROR_INVALID_EMAIL.
                                                // Anything else shows the common error toast. Every
                                                // failure then posts its full stack trace to the
                                                // error log.
                                                if (e instanceof UnsupportedApiCallException) {
                                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                                } else if (e instanceof ApiException && e.getMessage().contains("Cannot find a matching credential.")) {
                                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                                } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                                                    FirebaseAuthInvalidCredentialsException authInvalidCredentialsException = (FirebaseAuthInvalidCredentialsException) e;
                                                    // The email address is badly formatted.
                                                    if ("ERROR_INVALID_EMAIL".equals(authInvalidCredentialsException.getErrorCode())) {
                                                        AppToast.showDialog(activity, "title_setting_signin_invalid_email", CuteToast.ERROR);
                                                    } else {
                                                        AppToast.showDialog(activity, "title_google_error_common", CuteToast.ERROR);
                                                    }
                                                } else {
                                                    AppToast.showDialog(activity, "title_google_error_common", CuteToast.ERROR);
                                                }

                                                // Write error
                                                EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(e)));

                                                // Clear focus
                                                clearFocus();
                                            }
                                        });
                            } catch (Exception e) {
                                // Show toast
                                AppToast.showDialog(activity, "title_google_error_common", CuteToast.ERROR);
                                // Reached when reading resources, building the settings or
                                // starting the request throws. In that case the task listeners
                                // never run, so only this path shows the common toast and
                                // dismisses the waiting dialog.
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Failures before the thread starts, in the animation or while creating or
                    // showing the waiting dialog, are only logged.
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Example: blank text such as three spaces gives a disabled gray button. A non-blank address
     * before any send gives an enabled button with background_button_organe. The same address
     * after a successful send is disabled again. layoutSendParent is made visible on every call,
     * whichever branch runs.
     */
    private void checkButtonStatus() {
        if (!isSent && !StringUtils.isBlank(txtEmail.getEditText().getText().toString())) {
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

    /**
     * Posted to the UI thread so it can be called from any thread. It hides the keyboard using the
     * email field's window token, then drops focus, and only prints any exception.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
                    txtEmail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
