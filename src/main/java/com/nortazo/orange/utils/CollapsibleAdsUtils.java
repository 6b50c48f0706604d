/*
 * Chooses a collapsible ad type by weighted chance from the cached SETTING_COLLAPSIBLE_ADS
 * setting. The setting supplies a list of enum names and a list of weights, and the method falls
 * back to CollapsibleAdsEnum.none when no index is chosen or anything fails.
 */
package com.nortazo.orange.utils;

import android.util.Log;

import com.nortazo.orange.model.ads.CollapsibleAdsEnum;
import com.nortazo.orange.service.ConfigCacheService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class CollapsibleAdsUtils {

    public static CollapsibleAdsEnum  random() {
        try{
            Map<String, Object> setting = (Map<String, Object>) ConfigCacheService.getSettingValue("SETTING_COLLAPSIBLE_ADS");
            List<String> adsType = (List<String>) setting.get("adsType");
            // The two lists are read as parallel: the index picked from the weights selects the
            // entry at the same position in adsType.
            List<Double> randomPercentage = (List<Double>) setting.get("randomPercentage");

            List<CollapsibleAdsEnum> collapsibleAdsEnums = adsType.stream()
                    .map(s -> CollapsibleAdsEnum.valueOf(s))
                    .collect(Collectors.toList());
            // intValue truncates, so a weight of 33.9 becomes 33.
            List<Integer> randomPercentages = randomPercentage.stream()
                    .map(d -> d.intValue())
                    .collect(Collectors.toList());

            int idx =  RandomUtils.randomPercentage(randomPercentages.toArray(new Integer[]{}));

            if(idx == -1) {
                return CollapsibleAdsEnum.none;
            }

            return collapsibleAdsEnums.get(idx);
        } catch (Exception e) {
            // A missing setting, a wrong element type, a name valueOf does not know or an index
            // past the end of adsType all land here and yield none.
            Log.w("ORANGE","Unexpected error: " + e.getMessage(), e);
            return CollapsibleAdsEnum.none;
        }
    }

}
