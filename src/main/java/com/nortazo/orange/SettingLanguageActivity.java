/*
 * The screen hides the action bar, inflates its layout and then wires a close button and two
 * language radio buttons. Each button is checked against the language LangService holds when the
 * screen opens. A check on a language other than the saved one stores it. It then posts a toast
 * event and, later, a restart event, both over EventBusUtils.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortazo.orange.model.Lang;
import com.nortazo.orange.model.event.OnRestartMainActivityEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.LangService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

/**
 * Screen for choosing the app's language. A new choice is saved through LangService and the app
 * restarts in it, as it does for night mode.
 */
public class SettingLanguageActivity extends NoInternetBarActivity {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_setting_language);
        // Kept in a field and passed to init, which finds every view through it.
        activity = this;
        init(activity);
    }

    private void init(Activity activity) {
        // Any exception during setup is logged, and the screen keeps whatever was wired before the
        // failure.
        try {
            TextView txtTitle = activity.findViewById(R.id.txtTitle);
            // The title comes from a resource looked up by name through LangUtils built on
            // MainActivity.mainActivityInstance, replacing the text in the layout.
            txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting_language"));
            activity.findViewById(R.id.layoutClose).setOnClickListener(view -> {
                AlphaAnimationUtils.start(view);
                finish();
            });

            // Read once, so both buttons are compared with the same value.
            Lang current = LangService.getInstance().getLang();
            initLangButton(activity.findViewById(R.id.btnLangVi), Lang.vi, current);
            initLangButton(activity.findViewById(R.id.btnLangEn), Lang.en, current);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The listener is attached after setChecked, so showing the saved language changes nothing.
     */
    private void initLangButton(RadioButton button, Lang lang, Lang current) {
        button.setChecked(lang == current);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calls with isChecked false return here, as do picks equal to the stored
                // language, so only a real change saves and restarts.
                if (!isChecked || lang == LangService.getInstance().getLang()) {
                    return;
                }
                try {
                    // The language is stored before the notice and the delayed restart are posted.
                    LangService.getInstance().setLang(lang);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_restart_when_change_language", CuteToast.INFO));
                    // As for night mode, the restart waits 2000 ms so the notice is seen first.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnRestartMainActivityEvent()), 2000);
                } catch (Exception ex) {
                    // If setLang or a post throws, the error is only logged; a throw before
                    // postDelayed means no restart is scheduled.
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }
}
