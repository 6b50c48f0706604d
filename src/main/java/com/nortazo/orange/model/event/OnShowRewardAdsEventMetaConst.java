/*
 * Declares one string key constant, ACTIVITY, for use in meta maps.
 */
package com.nortazo.orange.model.event;

public final class OnShowRewardAdsEventMetaConst {
    public static final String ACTIVITY = "ACTIVITY";
}
