/*
 * Lets a signed-in user send a free-text error report about one book, at most once per book within
 * SEND_ERROR_INTERVAL_IN_DAYS times Const.ONE_DAY. checkEnableButton enables the send row only
 * when no report for this book falls within that window and the detail field is not blank; it runs
 * at start and after every edit. On click, a worker thread builds an ErrorReport with token,
 * version, device and book extras, hands it to the service that NewsSearchFactory picks, stores
 * the send time under a per-book key and greys out the row on the UI thread. Users who are not
 * signed in are sent to LoginActivity instead.
 */
package com.nortazo.orange.ui.activity.bookdetail.errorreport;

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
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.orange.Const;
import com.nortazo.orange.HomeErrorActivity;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ErrorReport;
import com.nortazo.orange.model.ErrorReportTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnNewErrorReportEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.DeviceInfoUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ErrorReportFragment extends Fragment {
    /**
     * Multiplied by Const.ONE_DAY and compared with the difference between two
     * System.currentTimeMillis values in checkEnableButton.
     */
    public static final int SEND_ERROR_INTERVAL_IN_DAYS = 7;
    private ErrorReportViewModel viewModel;
    private Gson gson = new Gson();
    private View root;
    private Book book;
    private Activity activity;

    private AlertDialog progressDialog;

    private TextInputLayout editDetail;
    private LinearLayout layoutSend;
    private LinearLayout layoutCommonError;
    private LinearLayout layoutOpenMessenger;

    /**
     * Kept beside book because checkEnableButton builds its state key from this id; it is saved
     * and restored on its own.
     */
    private String bookId;

    /**
     * Leaves book and bookId null until onViewStateRestored finds them; a null bookId makes the
     * cooldown key end in "null".
     */
    public ErrorReportFragment() {
    }

    public ErrorReportFragment(Book book) {
        this.book = book;
        // Dereferences book at once, so this constructor needs a non-null book.
        this.bookId = book.getId();
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(ErrorReportViewModel.class);
        root = inflater.inflate(R.layout.fragment_error_report, container, false);
        // Restores book and bookId before init, since checkEnableButton in showResult reads bookId
        // right away.
        onViewStateRestored(savedInstanceState);
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        editDetail = root.findViewById(R.id.editDetail);
        layoutCommonError = root.findViewById(R.id.layoutCommonError);
        layoutOpenMessenger = root.findViewById(R.id.layoutOpenMessenger);
        showResult();
    }

    private void showResult() {
        // Sets the row's starting state before any typing, so a report sent earlier for this book
        // shows the row disabled at once.
        checkEnableButton();

        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit; because the cooldown check comes first, typing text
                // never re-enables a row that is inside the window.
                checkEnableButton();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                try {
                    // A new dialog per click is stored in the field and dismissed in the finally
                    // of whichever branch runs.
                    progressDialog = new SpotsDialog(activity, R.style.CustomSend);
                    progressDialog.show();

                    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                    // Only signed-in users reach the worker thread; the report's user field comes
                    // from UserService, not from FirebaseAuth directly.
                    if (firebaseAuth.getCurrentUser() != null) {
                        // User is signed in
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ErrorReport errorReport = new ErrorReport();
                                    errorReport.setId(UUID.randomUUID().toString());
                                    errorReport.setBookId(book.getId());
                                    errorReport.setContent(editDetail.getEditText().getText().toString());
                                    errorReport.setUser(UserService.getInstance().getCurrentUser());
                                    errorReport.setType(ErrorReportTypeEnum.error);
                                    errorReport.setTime(System.currentTimeMillis());

                                    Map<String, Object> extras = new HashMap<>();
                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    // The token is read from the same key-value state store that
                                    // records send times.
                                    extras.put("FCM_TOKEN", stateRepository.getValueById("LAST_FCM_TOKEN"));

                                    extras.put("VERSION_CODE", AppUtils.getVersion());

                                    extras.put("DEVICE_INFO", DeviceInfoUtils.getDetails());

                                    Map<String, Object> bookInfo= new HashMap<>();
                                    bookInfo.put("BOOK_ID", book.getId());
                                    bookInfo.put("BOOK_NAME", book.getName());
                                    bookInfo.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                                    // Falls back to an empty string so a book without an author
                                    // still produces a complete BOOK map.
                                    bookInfo.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");

                                    extras.put("BOOK", bookInfo);
                                    errorReport.setExtras(extras);

                                    // Any exception thrown here or later in this try skips to the
                                    // catch and posts the failure message.
                                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addError(errorReport);

                                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                    // Posted before the timestamp is stored, so if saving it
                                    // throws, the catch posts the failure message after this one.
                                    showResult(langUtils.getStringResourceByName("title_send_error_success"));

                                    // Same key format as in checkEnableButton; the time is stored
                                    // as decimal milliseconds text, which Long.valueOf parses back
                                    // there.
                                    String lastSendMeKey = "LAST_SEND_ERROR_REPORT_" + book.getId();
                                    Long lastSendTime = System.currentTimeMillis();
                                    stateRepository.save(new RealmState(lastSendMeKey, String.valueOf(lastSendTime)));

                                    // View changes must run on the main thread, so the greying is
                                    // posted to the row instead of done on this worker thread.
                                    layoutSend.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            layoutSend.setEnabled(false);
                                            layoutSend.setClickable(false);
                                            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
                                        }
                                    });

                                    EventBusUtils.post(new OnNewErrorReportEvent());

                                } catch (Exception e) {
                                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                    showResult(langUtils.getStringResourceByName("title_send_error_fail"));
                                } finally {
                                    progressDialog.dismiss();
                                }
                            }
                        }).start();
                    } else {
                        try {
                            // Not signed in: shows a sign-in prompt and opens LoginActivity with
                            // an empty extras bundle.
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    // Reached when creating or showing the dialog, or starting the thread, throws;
                    // it shows the same failure message as the worker.
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    showResult(langUtils.getStringResourceByName("title_send_error_fail"));
                }
            }
        });

        layoutCommonError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, HomeErrorActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutOpenMessenger.setVisibility(View.GONE);
        } else {
            layoutOpenMessenger.setVisibility(View.VISIBLE);
        }

        layoutOpenMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                try {
                    String fbMessengerId = ConfigCacheService.hasSettingKey("SETTING_SUPPORT_FB_MESSENGER_ID") ? (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_FB_MESSENGER_ID") : null;

                    Uri messengerUri = Uri.parse("fb://messaging/" + fbMessengerId);
                    Intent messengerIntent = new Intent(Intent.ACTION_VIEW, messengerUri);
                    // With no app registered for the fb scheme, startActivity throws
                    // ActivityNotFoundException, which the catch turns into an error toast.
                    startActivity(messengerIntent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Disables the row when a report for this book was sent inside the window, and otherwise
     * enables it only for non-blank text. Example: sent 3 ONE_DAY units ago, 3 is below 7, so the
     * row stays grey even with text; sent 8 units ago, the text decides.
     */
    private void checkEnableButton() {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

        String lastSendMeKey = "LAST_SEND_ERROR_REPORT_" + bookId;

        if (stateRepository.isExists(lastSendMeKey)) {
            // Long.valueOf expects the numeric text written by the send handler under this key.
            Long lastSendTime = Long.valueOf(stateRepository.getValueById(lastSendMeKey));
            if (System.currentTimeMillis() - lastSendTime < Const.ONE_DAY * SEND_ERROR_INTERVAL_IN_DAYS) {
                layoutSend.setEnabled(false);
                layoutSend.setClickable(false);
                layoutSend.setBackgroundResource(R.drawable.background_button_gray);
                return;
            }
        }

        // isBlank is true for empty or whitespace-only text, so "   " keeps the row disabled.
        if (StringUtils.isBlank(editDetail.getEditText().getText().toString())) {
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
     * Posts a toast event instead of touching views, which is why the worker thread can call it
     * directly.
     */
    private void showResult(String message) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(message, CuteToast.INFO));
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ViewStateUtils.saveBook(outState, this.book);
        // bookId is saved separately from book so the cooldown key can be rebuilt after
        // recreation.
        ViewStateUtils.saveBookId(outState, this.bookId);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
        // Each field is replaced only when the bundle holds a value, so values passed to the
        // constructor survive a null bundle.
        if (bookOptional.isPresent()) {
            this.book = bookOptional.get();
        }

        Optional<String> bookIdOptional = ViewStateUtils.restoreBookId(savedInstanceState);
        if (bookIdOptional.isPresent()) {
            this.bookId = bookIdOptional.get();
        }
    }

}
