/*
 * Runs a login screen that offers Google One Tap sign-in and an email sign-in dialog. A Google
 * button click shows a spinner, builds a One Tap request and launches the returned intent sender
 * under REQ_ONE_TAP. The activity result is not handled in place but reposted on the event bus as
 * OnMainActivityResultEvent. The subscriber, registered only between onStart and onStop, passes it
 * to delegateActivityResult. That method exchanges the Google ID token for a Firebase credential,
 * and on success posts toast, login and FCM-token events and closes the screen. Failures surface
 * as toasts or dialogs and are mostly posted as error-log events, while the spinner field is
 * shared with hideProgressDialog.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.nortazo.orange.model.ErrorLogType;
import com.nortazo.orange.model.event.OnAddFcmTokenEvent;
import com.nortazo.orange.model.event.OnLoginSuccessEvent;
import com.nortazo.orange.model.event.OnMainActivityResultEvent;
import com.nortazo.orange.model.event.OnSaveErrorLogEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.ui.activity.login.SignInEmailDialog;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends NoInternetBarActivity {

    /**
     * delegateActivityResult matches incoming results against this value, so the launch and the
     * handler must use the same constant.
     */
    private static final int REQ_ONE_TAP = 2;  // Can be any integer unique to the Activity.
    private Activity activity;
    private LinearLayout signInButtonGoogle;
    private LinearLayout signInButtonEmail;
    private FloatingActionButton btnClose;
    private FirebaseUser currentUser;
    private FirebaseAuth firebaseAuth;
    private SignInClient oneTapClient;
    private AlertDialog progressDialog;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        activity = this;
        firebaseAuth = FirebaseAuth.getInstance();
        oneTapClient = Identity.getSignInClient(activity);

        setAdjustMarginBottom(false);

        init(activity, savedInstanceState);
    }

    /**
     * Wires the close, Google and email buttons, then applies the visibility and orientation
     * rules; the listeners only act on clicks, so their order here does not matter.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        signInButtonGoogle = activity.findViewById(R.id.signInButtonGoogle);
        signInButtonEmail = activity.findViewById(R.id.signInButtonEmail);

        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // GOOGLE
        signInButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // A new spinner is created on every click and overwrites the field, so
                // hideProgressDialog only ever dismisses the most recent one.
                progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();

                // Both password and Google ID token credentials are offered. Passing the web
                // client ID as server client ID gives an ID token that Firebase can accept.
                // Filtering is off, so any Google account on the device can be picked, not only
                // ones already used with this app, and auto-select is off, so the user must always
                // choose.
                BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                        .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                                .setSupported(true)
                                .build())
                        .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                .setSupported(true)
                                .setServerClientId(activity.getString(R.string.firebase_gg_web_client_id))
                                .setFilterByAuthorizedAccounts(false)
                                .build())
                        .setAutoSelectEnabled(false)
                        .build();

                oneTapClient.beginSignIn(signInRequest)
                        .addOnSuccessListener(new OnSuccessListener<BeginSignInResult>() {
                            @Override
                            public void onSuccess(BeginSignInResult result) {
                                try {
                                    // The chosen credential comes back through onActivityResult
                                    // with request code REQ_ONE_TAP; the trailing zeros and nulls
                                    // mean no fill-in intent, flags or options.
                                    activity.startIntentSenderForResult(
                                            result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                            null, 0, 0, 0, null);
                                } catch (Exception e) {
                                    Log.e("ORANGE", "Couldn't start One Tap UI: " + e.getMessage());

                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                                    EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(e)));
                                } finally {
                                    // Runs whether or not the launch worked, so the spinner is
                                    // gone before the One Tap UI covers the screen.
                                    hideProgressDialog();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                hideProgressDialog();

                                Log.w("ORANGE", "Login failed: " + e.getMessage());

                                // An unsupported API and an ApiException whose message says no
                                // matching credential was found both get the same dialog; any
                                // other failure gets a generic error toast instead.
                                if (e instanceof UnsupportedApiCallException) {
                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                } else if (e instanceof ApiException && e.getMessage().contains("Cannot find a matching credential.")) {
                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                } else {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_google_error_common", CuteToast.ERROR));
                                }

                                // Every beginSignIn failure is sent to the error log, whichever
                                // message the user saw.
                                EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(e)));
                            }
                        });
            }
        });

        // EMAIL
        signInButtonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SignInEmailDialog signInEmailDialog = new SignInEmailDialog(activity);
                    // Not cancelable, so the dialog cannot be dismissed by back press or an
                    // outside tap and must be closed through its own controls.
                    signInEmailDialog.setCancelable(false);
                    signInEmailDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "signInEmailDialog");
                } catch (Exception e) {
                    // A failure to show the dialog is only logged; the user gets no feedback.
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });


        adjustFilterCopyright();
        adjustOrientation();

        setBlurTransformationSampling(24);
        doOnChangeHomeCover();
    }


    private void adjustFilterCopyright() {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            signInButtonGoogle.setVisibility(View.VISIBLE);
            signInButtonEmail.setVisibility(View.GONE);
        } else {
            signInButtonGoogle.setVisibility(View.VISIBLE);
            signInButtonEmail.setVisibility(View.VISIBLE);
        }
    }


    private void adjustOrientation() {
        // Phones are locked to portrait, while tablets keep whatever orientation the manifest or
        // system allows.
        if (UIUtils.isTablet(activity) == false) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is handled only through the event bus, so it reaches delegateActivityResult
        // only while this activity is registered, and any other subscriber to this event receives
        // it too.
        EventBusUtils.post(new OnMainActivityResultEvent(requestCode, resultCode, data));
    }

    /**
     * Delivered on the main thread, which the Firebase call and the UI work in
     * delegateActivityResult need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent event) {
        delegateActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so the bus never holds this activity after it stops
        // being visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }


    /**
     * Only REQ_ONE_TAP is handled; other request codes are ignored. When the credential has no
     * Google ID token, an error toast is shown and the progress dialog is dismissed.
     */
    private void delegateActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_ONE_TAP:
                try {
                    // Reads the credential from the returned intent and throws ApiException when
                    // the user closed the UI or retrieval failed; resultCode is not checked, so
                    // the intent alone decides the outcome.
                    SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();

                    if (idToken != null) {
                        // Only the ID token is passed; the access token argument is null.
                        AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
                        firebaseAuth.signInWithCredential(firebaseCredential)
                                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            // Sign in success, update UI with the signed-in user's information
                                            Log.d("ORANGE", "signInWithCredential:success");
                                            currentUser = firebaseAuth.getCurrentUser();

                                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_success", CuteToast.SUCCESS));
                                            EventBusUtils.post(new OnLoginSuccessEvent());
                                            EventBusUtils.post(new OnAddFcmTokenEvent());
                                            // The success events are posted before finishing so
                                            // that subscribers elsewhere are notified as this
                                            // screen closes.
                                            finish();
                                        } else {
                                            Log.w("ORANGE", "signInWithCredential:failure", task.getException());

                                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                                            // Failed Firebase sign-ins are both shown to the user
                                            // and sent to the error log.
                                            EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(task.getException())));
                                        }
                                    }
                                });
                    } else {
                        Log.w("ORANGE", "One-tap credential has no Google ID token.");
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } catch (ApiException e) {
                    // A user cancel is only logged at debug level with no toast. A network error
                    // shows a toast but is not sent to the error log. Any other status code does
                    // both.
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.CANCELED:
                            Log.d("ORANGE", "One-tap dialog was closed.");
                            break;
                        case CommonStatusCodes.NETWORK_ERROR:
                            Log.w("ORANGE", "One-tap encountered a network error.");
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                            break;
                        default:
                            Log.w("ORANGE", "Couldn't get credential from result." + e.getLocalizedMessage());
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                            EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(e)));
                            break;
                    }
                } finally {
                    // Runs as soon as the Firebase sign-in has been started, not when it
                    // completes, so the spinner is hidden while that async call may still be
                    // pending.
                    hideProgressDialog();
                }
                break;
        }
    }

    private void hideProgressDialog() {
        try {
            // progressDialog is still null until the Google button has been pressed once; the
            // NullPointerException that dismiss then throws is caught and logged here.
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
