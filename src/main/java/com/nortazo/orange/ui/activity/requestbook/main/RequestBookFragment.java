/*
 * Lets the user type a free-text request for a new book and submit it as a request-type error
 * report. It also offers a button that opens the common-errors screen and one that opens a
 * messenger support chat. The send button is enabled only while the text is non-blank and nothing
 * has been sent yet, and checkButtonStatus re-evaluates this after every edit and after each send.
 * A send runs on a worker thread that builds the report and passes it to the service picked for
 * TAMARIND_FIREBASE. The worker then posts back to the UI thread to lock the button and hide the
 * keyboard, and its toasts go out through the event bus.
 */
package com.nortazo.orange.ui.activity.requestbook.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.orange.HomeErrorActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.ErrorReport;
import com.nortazo.orange.model.ErrorReportTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.event.OnNewErrorReportEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class RequestBookFragment extends Fragment {

    private RequestBookViewModel viewModel;
    private View root;
    private TextInputLayout editDetail;
    private LinearLayout layoutSend;
    private LinearLayout layoutCommonError;
    private LinearLayout layoutOpenMessenger;

    private boolean isSent = false;
    /**
     * Captured in onCreateView and used from the worker thread to post UI work, and from the click
     * handlers to start activities.
     */
    private Activity activity;
    /**
     * Spinner dialog shown while a send is in progress; a new one is created on each click and
     * dismissed in the worker's finally block.
     */
    private AlertDialog progressDialog;

    public RequestBookFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        viewModel = ViewModelProviders.of(this).get(RequestBookViewModel.class);

        root = inflater.inflate(R.layout.fragment_request_new_book_main, container, false);
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {

        editDetail = root.findViewById(R.id.editDetail);
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutCommonError = root.findViewById(R.id.layoutCommonError);
        layoutOpenMessenger = root.findViewById(R.id.layoutOpenMessenger);

        // Sets the starting state before any text is typed, so an empty field begins with a gray,
        // disabled button.
        checkButtonStatus();

        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks after each edit: typing one letter into an empty field turns the
                // button orange and enabled, and deleting it turns the button gray again.
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    progressDialog = new SpotsDialog(activity, R.style.CustomSend);
                    progressDialog.show();
                    // The report is built and handed to the service off the UI thread, so every
                    // view change from here on is posted back through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Lọc nội dung vi phạm bản quyền
                                if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                                    isSent = true;
                                    clearFocus();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkButtonStatus();
                                        }
                                    });
                                    showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_success"));
                                    return;
                                }
                                // Builds a request-type report with a fresh random UUID, the typed
                                // text, the current user and the current time in epoch
                                // milliseconds.
                                ErrorReport error = new ErrorReport();
                                error.setId(UUID.randomUUID().toString());
                                error.setBookId("");
                                error.setContent(editDetail.getEditText().getText().toString());
                                error.setUser(UserService.getInstance().getCurrentUser());
                                error.setType(ErrorReportTypeEnum.request);
                                error.setTime(System.currentTimeMillis());

                                // Attaches the last stored FCM token and the app version code as
                                // extras, under the keys FCM_TOKEN and VERSION_CODE.
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                String lastFcmToken = stateRepository.getValueById("LAST_FCM_TOKEN");
                                int versionCode = AppUtils.getVersionCode();
                                Map<String, Object> objectMap = new HashMap<String, Object>();
                                objectMap.put("FCM_TOKEN", lastFcmToken);
                                objectMap.put("VERSION_CODE", versionCode);
                                error.setExtras(objectMap);

                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addError(error);
                                // Reached only if addError returned without throwing. A thrown
                                // exception skips to the failure toast instead and leaves the
                                // button usable for another try.
                                isSent = true;
                                clearFocus();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkButtonStatus();
                                    }
                                });
                                showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_success"));
                                EventBusUtils.post(new OnNewErrorReportEvent());
                            } catch (Exception ex) {
                                showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                            } finally {
                                // Runs on every exit from the worker, including the early return
                                // on the filter path and the exception path, so the spinner is
                                // always taken down.
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Catches failures in creating or showing the dialog or starting the thread;
                    // exceptions inside the worker are handled within run.
                    showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                }
            }
        });

        // Opens HomeErrorActivity with an empty extras bundle; any launch failure is only logged.
        layoutCommonError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bun = new Bundle();
                    Intent errorIntent = new Intent(activity, HomeErrorActivity.class);
                    errorIntent.putExtras(bun);
                    activity.startActivity(errorIntent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            //Hiện tính năng mở fb messenger
            layoutOpenMessenger.setVisibility(View.VISIBLE);
        } else {
            //Ẩn tính năng mở fb messenger
            layoutOpenMessenger.setVisibility(View.GONE);
        }

        layoutOpenMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    String facebookMessengerId = null;
                    if (ConfigCacheService.hasSettingKey("SETTING_SUPPORT_FB_MESSENGER_ID")) {
                        facebookMessengerId = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_FB_MESSENGER_ID");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + facebookMessengerId));
                    // If no installed app handles the URI, startActivity throws, and the catch
                    // logs it and posts an error toast.
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Enables the send button only when the text is not blank and nothing has been sent. The
     * enabled flag, the clickable flag and the background are set together, so the look always
     * matches the state.
     */
    private void checkButtonStatus() {
        // StringUtils.isBlank treats whitespace-only text as blank, so "   " keeps the button
        // disabled just like an empty field.
        if (StringUtils.isBlank(editDetail.getEditText().getText().toString()) || isSent) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
    }

    /**
     * Every result, success or failure, is shown as an INFO toast posted on the event bus; the
     * title passed in is already a localized string.
     */
    private void showResult(String title) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(title, CuteToast.INFO));
    }

    /**
     * Called from the worker thread, so hiding the keyboard and clearing focus are posted to the
     * UI thread. Any failure there is printed and ignored.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
