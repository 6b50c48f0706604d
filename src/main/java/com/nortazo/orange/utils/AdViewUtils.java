/*
 * Builds AdMob ad requests that carry the cached max ad content rating in their network extras
 * whenever it is not blank. The second overload also copies every entry of a caller-supplied map
 * into the same extras bundle.
 */
package com.nortazo.orange.utils;

import android.os.Bundle;

import com.nortazo.orange.service.ConfigCacheService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class AdViewUtils {

    public static AdRequest defaultAdRequest() {
        Bundle extras = new Bundle();
        if (StringUtils.isNotBlank(ConfigCacheService.getMaxAdContentRating())) {
            extras.putString("max_ad_content_rating", ConfigCacheService.getMaxAdContentRating());
        }
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    public static AdRequest defaultAdRequest(Map<String, String> extrasMap) {
        Bundle extras = new Bundle();
        if (StringUtils.isNotBlank(ConfigCacheService.getMaxAdContentRating())) {
            extras.putString("max_ad_content_rating", ConfigCacheService.getMaxAdContentRating());
        }
        // Entries are copied after the rating, so a map key "max_ad_content_rating" replaces the
        // cached value; a null map throws here.
        extrasMap.forEach((key, value) -> extras.putString( key, value));
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }
}
