/*
 * A dialog that lets a signed-in user rename a portfolio. It shows the current name and enables
 * the send button only while the text is non-blank and not yet sent. Sending runs the rename on a
 * worker thread, posts a name-changed event and a success or error toast event through the event
 * bus, and on success closes itself on the UI thread. The portfolio and starting name come from
 * the constructor or, after recreation, from the state written in onSaveInstanceState.
 */
package com.nortazo.orange.ui.userdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.event.OnChangedPortfolioNameEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import org.apache.commons.lang3.StringUtils;

public class UpdatePortfolioNameDialog extends DialogFragment {

    private View root;
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutClose;
    private TextInputLayout txtName;
    private AlertDialog progressDialog;

    /**
     * Set after a successful rename and cleared by any edit; while true, the send button stays
     * disabled.
     */
    private boolean isSent = false;
    private Activity activity;
    private String name;
    private UserPortfolio userPortfolio;

    private static final String KEY_NAME = "name";
    private static final String KEY_PORTFOLIO = "portfolio";

    /**
     * Needed when the framework recreates the fragment; activity, userPortfolio and name stay null
     * until onCreateView takes them from the host and the saved state.
     */
    public UpdatePortfolioNameDialog() {
    }

    /**
     * Normal creation path; the activity is kept for the progress dialog and for UI-thread calls
     * from the worker.
     */
    public UpdatePortfolioNameDialog(Activity activity, UserPortfolio userPortfolio, String name) {
        this.activity = activity;
        this.userPortfolio = userPortfolio;
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the no-argument constructor leaves activity null, so the host activity
        // is used.
        if (activity == null) activity = getActivity();
        // Restores the portfolio from its JSON and the name from saved state, only when the
        // constructor did not supply them.
        if (userPortfolio == null && savedInstanceState != null) {
            userPortfolio = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_PORTFOLIO), new TypeToken<UserPortfolio>() {});
            name = savedInstanceState.getString(KEY_NAME);
        }
        root = inflater.inflate(R.layout.dialog_update_portfolio_name, container, false);

        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why it sits right
        // after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Full width, height fitted to content, centred on screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        //Background transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The portfolio is stored as JSON so onCreateView can rebuild it with JsonUtils.
        outState.putString(KEY_PORTFOLIO, JsonUtils.objectToJson(userPortfolio));
        outState.putString(KEY_NAME, name);
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutClose = root.findViewById(R.id.layoutClose);
        txtName = root.findViewById(R.id.txtName);

        // The button state is first computed while the field is empty, and the setText below runs
        // before the watcher is attached.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        txtName.getEditText().setText(this.name);
        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears isSent so the changed text can be sent again.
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
                // Does nothing when no user is signed in.
                if (!UserService.getInstance().isSignedIn()) return;
                progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            User user = UserService.getInstance().getCurrentUser();
                            String newName = txtName.getEditText().getText().toString();
                            // The rename runs first; the change event and success toast are posted
                            // only if it does not throw.
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updatePortfolioName(userPortfolio.getId(), newName);
                            EventBusUtils.post(new OnChangedPortfolioNameEvent(user.getId(), newName));

                            // isSent is set on the worker thread, and the UI-thread block then
                            // runs checkButtonStatus to grey the button before closing.
                            isSent = true;
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_success", CuteToast.SUCCESS));
                            // views may only be touched on the UI thread
                            activity.runOnUiThread(() -> {
                                checkButtonStatus();
                                progressDialog.dismiss();
                                dismiss();
                            });
                        } catch (Exception e) {
                            // On failure an error toast event is posted and only the progress
                            // dialog is dismissed, so the rename dialog stays open for another
                            // try.
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_error", CuteToast.ERROR));
                            progressDialog.dismiss();
                        } finally {
                            // On either outcome the keyboard is hidden and focus cleared, through
                            // clearFocus posting to the UI thread.
                            clearFocus();
                        }
                    }
                });
                t.start();

            }
        });
    }

    private void checkButtonStatus() {
        // The button is disabled and grey when already sent or when the text is empty or
        // whitespace only; otherwise it is enabled and orange.
        if (isSent || StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        // The button row is made visible in every case.
        layoutSendParent.setVisibility(View.VISIBLE);
    }

    private void clearFocus() {
        // Hides the soft keyboard for the name field's window and drops its focus on the UI
        // thread; any exception is printed and ignored.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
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
    }
}
