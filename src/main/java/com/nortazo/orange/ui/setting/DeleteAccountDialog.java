/*
 * Shows a delete-account confirmation dialog whose confirm button stays locked during a countdown,
 * then posts an OnConfirmDeleteUserEvent and closes when pressed. A Timer started in init lowers a
 * shared counter once a second on its own thread and posts checkButtonStatus to the main looper.
 * checkButtonStatus reads the counter to set the button's enabled state, background and hint text.
 * Close and cancel only dismiss, and onDestroyView stops the timer so the ticks end with the view.
 */
package com.nortazo.orange.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.event.OnConfirmDeleteUserEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class DeleteAccountDialog extends DialogFragment {
  /**
   * Read on the main thread and decremented on the timer thread, hence atomic. It starts at
   * COUNTDOWN_SECONDS and keeps falling below zero; any value of zero or less unlocks the button.
   */
  private final AtomicInteger countdown = new AtomicInteger(COUNTDOWN_SECONDS);
  public static final int COUNTDOWN_SECONDS = 60;

  private TextView txtDialogTitle;
  private LinearLayout layoutClose;
  private LinearLayout layoutConfirm;
  private LinearLayout layoutCancel;
  private View root;
  private TextView txtConfirmHint;
  private Activity activity;
  private Timer timer;

  public DeleteAccountDialog(Activity activity) {
    this.activity = activity;
  }

  public DeleteAccountDialog() {}

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.dialog_delete_acc, container, false);
    init(root);
    return root;
  }

  @Override
  public void onDestroyView() {
    // Cancelling here stops further ticks once the views are gone; clearing the field makes a
    // repeated call do nothing.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    super.onDestroyView();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Runs before the dialog receives its content, which is when the title feature can still be
    // requested.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.getWindow().setGravity(Gravity.CENTER);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    return dialog;
  }

  private void init(View root) {
    txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
    layoutClose = root.findViewById(R.id.layoutClose);
    layoutConfirm = root.findViewById(R.id.layoutConfirm);
    layoutCancel = root.findViewById(R.id.layoutCancel);
    txtConfirmHint = root.findViewById(R.id.txtConfirmHint);

    // Sets the first state before any tick: with the counter at 60 the button is gray and disabled
    // and the hint ends in (60s).
    checkButtonStatus();

    // Counts down once per second and refreshes the confirm button on the main thread
    timer = new Timer();
    // Zero delay makes the first tick run at once, so the hint drops to 59s almost immediately;
    // after the 60th tick the counter reaches 0 and the button unlocks.
    timer.scheduleAtFixedRate(
        new TimerTask() {
          @Override
          public void run() {
            try {
              countdown.decrementAndGet();
              // Views may only be touched on the main thread, so the refresh is posted there
              // instead of running on the timer thread.
              new Handler(Looper.getMainLooper()).post(DeleteAccountDialog.this::checkButtonStatus);
            } catch (Exception ex) {
              Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }
          }
        },
        0,
        1000);

    layoutClose.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AlphaAnimationUtils.start(view);
            dismiss();
          }
        });

    layoutConfirm.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AlphaAnimationUtils.start(view);
            // The dialog deletes nothing itself; it only posts the event, then closes.
            EventBusUtils.post(new OnConfirmDeleteUserEvent());
            dismiss();
          }
        });

    layoutCancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AlphaAnimationUtils.start(view);
            dismiss();
          }
        });
  }

  private void checkButtonStatus() {
    int currentCount = countdown.get();
    if (currentCount > 0) {
      layoutConfirm.setEnabled(false);
      layoutConfirm.setClickable(false);
      layoutConfirm.setBackgroundResource(R.drawable.background_button_gray);
    } else {
      layoutConfirm.setEnabled(true);
      layoutConfirm.setClickable(true);
      layoutConfirm.setBackgroundResource(R.drawable.background_button_organe);
    }
    // The hint text is looked up by resource name through MainActivity's static instance, not
    // through this dialog's activity.
    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
    // For example, a counter of 42 gives the confirm text followed by (42s); at 0 or below the
    // text stands alone.
    String str =
        langUtils.getStringResourceByName("title_setting_delete_account_confirm")
            + (currentCount > 0 ? " (" + currentCount + "s)" : "");
    txtConfirmHint.setText(str);
  }
}
