/*
 * Keeps one default BackgroundSetting, built once when the class loads, so its random colours stay
 * fixed for as long as the class lives. getDefault rebuilds it from JSON on each call rather than
 * returning the field. fillColorsFromDefault copies only the four colours into a given setting,
 * leaving its types, image and alpha untouched.
 */
package com.nortazo.orange.model;

import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

public class BackgroundSettingDefaultHolder {
    private static final BackgroundSetting DEFAULT_INSTANCE = BackgroundSetting.defaultSetting();

    public static BackgroundSetting getDefault() {
        String str = JsonUtils.objectToJson(DEFAULT_INSTANCE);
        return JsonUtils.jsonToObject(str, new TypeToken<BackgroundSetting>() {
        });
    }

    public static void fillColorsFromDefault(BackgroundSetting setting) {
        BackgroundSetting defaultSetting = BackgroundSettingDefaultHolder.getDefault();
        setting.setColor1(defaultSetting.getColor1());
        setting.setColor2(defaultSetting.getColor2());
        setting.setColor3(defaultSetting.getColor3());
        setting.setColor4(defaultSetting.getColor4());
    }
}
