/*
 * Displays a bottom sheet telling a whitelisted user their plan period and note. The opening
 * activity passes the activity, the created and expiry times and the note through the constructor.
 * onCreate sets the frameless style, then onCreateView inflates the layout and init fills it. Null
 * dates and a blank note appear as "-", and the close area dismisses the sheet.
 */
package com.nortazo.orange.ui.activity.subscriptionplan;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionPlanWhitelistBottomDialog extends BottomSheetDialogFragment {
    private LinearLayout layoutClose;
    private View root;
    private TextView txtDialogTitle;
    private TextView txtSubscriptionPlanWhitelistContent;
    private TextView txtSubscriptionPlanWhitelistNote;

    private Activity activity;
    private Long createdTime;
    private Long expiredTime;
    private String note;

    /**
     * When the framework recreates the fragment it uses this constructor, so all fields stay null
     * and init shows dashes for both dates and the note.
     */
    public SubscriptionPlanWhitelistBottomDialog() {
    }

    public SubscriptionPlanWhitelistBottomDialog(
            Activity activity,
            Long createdTime,
            Long expiredTime,
            String note) {
        this.activity = activity;
        this.createdTime = createdTime;
        this.expiredTime = expiredTime;
        this.note = note;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame, with a custom theme overlay that supplies the sheet's look.
        setStyle(DialogFragment.STYLE_NO_FRAME,
                 R.style.ThemeOverlay_App_BottomSheetDialogSubsPlanWhitelist);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_subscription_plan_whitelist, container, false);

        init(root);

        return root;
    }

    private void init(View view) {
        try {
            txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
            layoutClose = view.findViewById(R.id.layoutClose);
            txtSubscriptionPlanWhitelistContent =
                    view.findViewById(R.id.txtSubscriptionPlanWhitelistContent);
            txtSubscriptionPlanWhitelistNote =
                    view.findViewById(R.id.txtSubscriptionPlanWhitelistNote);

            // The content template takes two placeholders, start date then end date, each
            // formatted by Const.YYYY__MM__DD or replaced by "-" when null.
            String subscriptionPlanWhitelistTemplate =
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                            "title_subscription_plan_whitelist_content");
            String subBeginDateTxt =
                    createdTime == null ? "-" : DateTimeUtils.formatTime(createdTime,
                                                                         Const.YYYY__MM__DD);
            String subEndDateTxt =
                    expiredTime == null ? "-" : DateTimeUtils.formatTime(expiredTime,
                                                                         Const.YYYY__MM__DD);

            String xxx = String.format(subscriptionPlanWhitelistTemplate,
                                       subBeginDateTxt,
                                       subEndDateTxt);
            // Rendered as HTML so markup in the string resource takes effect.
            txtSubscriptionPlanWhitelistContent.setText(
                    Html.fromHtml(xxx, Html.FROM_HTML_MODE_COMPACT));


            String subscriptionPlanWhitelistNoteTemplate =
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                            "title_subscription_plan_whitelist_note");

            // A null, empty or whitespace-only note becomes "-" before formatting.
            String noteTxt = StringUtils.isNotBlank(note) ? note : "-";
            String xxx2 = String.format(subscriptionPlanWhitelistNoteTemplate, noteTxt);
            txtSubscriptionPlanWhitelistNote.setText(Html.fromHtml(xxx2,
                                                                   Html.FROM_HTML_MODE_COMPACT));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });
        } catch (Exception e) {
            // A failure anywhere in binding is only logged, so the sheet can open partly filled,
            // for example without its close listener.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
