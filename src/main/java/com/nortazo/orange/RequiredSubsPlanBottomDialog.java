/*
 * Bottom sheet that tells the user a subscription plan is required and offers two buttons. Close
 * dismisses the sheet. Register sends a signed-out user (no current Firebase user) to
 * LoginActivity with an info toast, and a signed-in user to SubscriptionPlanActivity. The activity
 * used to start these comes from the constructor, or from getActivity at click time when the
 * framework recreated the sheet through the no-argument constructor. Toasts are posted as
 * OnShowToastEvent through the event bus rather than shown here.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

public class RequiredSubsPlanBottomDialog extends BottomSheetDialogFragment {
    private TextView txtDialogTitle;
    private LinearLayout layoutClose, layoutRegister;
    private Activity activity;
    private View root;

    /**
     * Needed when the framework recreates the fragment. activity is taken from the host in that case.
     */
    public RequiredSubsPlanBottomDialog() {

    }

    public RequiredSubsPlanBottomDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A frameless style, so the sheet's look comes from
        // R.style.ThemeOverlay_App_BottomSheetDialogReward.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogReward);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        root = inflater.inflate(R.layout.dialog_ask_by_subs_plan, container, false);

        init(root);

        return root;
    }

    private void init(View root) {

        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose = root.findViewById(R.id.layoutClose);
        layoutRegister = root.findViewById(R.id.layoutRegister);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                dismiss();
            }
        });


        layoutRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                // Resolved lazily, so a sheet built with the no-argument constructor still has an
                // activity when the button is tapped.
                if (activity == null) {
                    activity = getActivity();
                }

                if (FirebaseAuth.getInstance().getCurrentUser() == null) {

                    try {

                        // The info toast is posted before the login screen starts, so the user
                        // sees why the login screen opened.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle mArgs = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(mArgs);

                        activity.startActivity(intent);

                        // The return keeps a signed-out user from reaching the plan screen on the
                        // same tap.
                        return;
                    }
                    catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        // If starting the login screen throws, the user gets the sign-in error
                        // toast instead, and the sheet stays open.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        return;
                    }
                }


                try {
                    Bundle mArgs = new Bundle();
                    Intent intent = new Intent(activity, SubscriptionPlanActivity.class);
                    intent.putExtras(mArgs);

                    // Reached only with a signed-in user; the empty Bundle adds no extras.
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    // Failures here only show a generic error toast and, unlike the login branch,
                    // are not logged.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
    }
}
