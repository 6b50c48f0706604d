/*
 * Shows a dialog where the user pastes color-setting text, and keeps the send button disabled
 * while the field is blank. On send, text containing "selected" is read as one ColorSetting. Any
 * other text is read as a BackgroundSettingToExport, and each of its four color strings must pass
 * Color.parseColor. If parsing succeeds, the raw text is posted as an OnNewInputColorHexEvent, the
 * keyboard is hidden and the dialog closes. If anything throws, an error toast appears and the
 * dialog stays open.
 */
package com.nortazo.orange.ui.activity.backgroundsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BackgroundSettingToExport;
import com.nortazo.orange.model.ColorSetting;
import com.nortazo.orange.model.event.OnNewInputColorHexEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

public class InputColorHexDialog extends DialogFragment {

    private View root;
    private LinearLayout layoutClose;
    private LinearLayout layoutNotice;
    private TextView txtNotice;
    private TextInputLayout txtColorHex;
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private AlertDialog progressDialog;
    /**
     * Used by clearFocus and the error toast. It is null until the second constructor or
     * onCreateView sets it.
     */
    private Activity activity;

    /**
     * The framework recreates fragments through this no-argument constructor, and in that case
     * activity is taken from the host when the view is created.
     */
    public InputColorHexDialog() {
        super();
    }

    public InputColorHexDialog(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) activity = getActivity();
        root = inflater.inflate(R.layout.dialog_input_color_hex, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window settings are applied to the dialog built by the base class before any content
        // is set, which requestFeature requires. The width spans the screen, and the transparent
        // background leaves only the inflated layout's own drawing visible.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutClose = root.findViewById(R.id.layoutClose);
        layoutNotice = root.findViewById(R.id.layoutNotice);
        txtNotice = root.findViewById(R.id.txtNotice);
        txtColorHex = root.findViewById(R.id.txtColorHex);

        // Called before the text watcher is attached, so the button starts out disabled while the
        // field is empty.
        checkButtonStatus();
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                InputColorHexDialog.this.dismiss();
            }
        });

        // The notice text is looked up by resource name and may contain HTML markup, which
        // fromHtml turns into styled text.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String
                noticeText = langUtils
                .getStringResourceByName("title_background_setting_input_color_hex_notice");
        txtNotice.setText(Html
                .fromHtml(noticeText,
                        Html.FROM_HTML_MODE_COMPACT));

        // Only afterTextChanged does any work: it re-checks the button after every edit, including
        // pastes and deletions.
        txtColorHex.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlphaAnimationUtils.start(view);

                    String dataStr = txtColorHex.getEditText().getText().toString();
                    // The format is chosen by a plain substring test for "selected", not by
                    // looking at the structure of the JSON.
                    if (dataStr.contains("selected")){
                        //copied text is 1 color setting.
                        ColorSetting colorSetting = JsonUtils.jsonToObject(dataStr,
                                new TypeToken<ColorSetting>(){});
                    }
                    else{
                        //copied text is format exported from export all param.
                        BackgroundSettingToExport backgroundSettingToExport = JsonUtils.jsonToObject(dataStr,
                                new TypeToken<BackgroundSettingToExport>(){});
                        // convert
                        int color1 = Color.parseColor(backgroundSettingToExport.getColor1());
                        int color2 = Color.parseColor(backgroundSettingToExport.getColor2());
                        int color3 = Color.parseColor(backgroundSettingToExport.getColor3());
                        int color4 = Color.parseColor(backgroundSettingToExport.getColor4());
                        // The four parsed colors and the gradient flag are copied into a
                        // ColorSetting marked as selected. A color string that fails to parse
                        // throws before this point and ends up in the catch block below.
                        ColorSetting colorSetting = new ColorSetting(color1);
                        colorSetting.setColor2(color2);
                        colorSetting.setColor3(color3);
                        colorSetting.setColor4(color4);
                        colorSetting.setColorGradient(backgroundSettingToExport.isColorGradient());
                        colorSetting.setSelected(true);
                    }

                    // The event carries the original pasted text, not the parsed objects, and is
                    // posted only after parsing succeeded.
                    OnNewInputColorHexEvent event = new OnNewInputColorHexEvent(
                            dataStr);
                    EventBusUtils.post(event);
                    // Hides the keyboard before dismissing. clearFocus posts its work to the UI
                    // thread, so that work may run after dismiss returns.
                    clearFocus();
                    InputColorHexDialog.this.dismiss();
                }
                catch (Exception ex){
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    // Any failure, such as a JSON error or a bad color string, shows the error
                    // toast and leaves the dialog open with the text still in place.
                    AppToast.showDialog(activity, "title_background_setting_input_color_hex_error", CuteToast.ERROR);
                }
            }
        });
    }

    /**
     * Whitespace-only text counts as blank. The button is made both disabled and non-clickable,
     * and its background switches between gray and orange to show its state. The parent is set
     * visible on every call.
     */
    private void checkButtonStatus(){
        if (StringUtils.isBlank(txtColorHex.getEditText().getText().toString())){
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        }
        else{
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        layoutSendParent.setVisibility(View.VISIBLE);
    }

    private void clearFocus() {
        // This is posted to the UI thread of activity, so it needs the activity given to the
        // constructor or taken from the host.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the field's window token to close the soft keyboard, then removes focus
                    // from the field. Any failure is printed and otherwise ignored.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtColorHex.getWindowToken(), 0);
                    txtColorHex.clearFocus();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
