package com.nortazo.orange.model.ads;

/**
 * Renaming a constant changes its name() text, so stored old names no longer resolve.
 */
public enum  FullscreenAdsEnum {

    interstitial,  // 插屏
    reward, // 激勵廣告
    reward_interstitial, // 激勵插屏
    none // 無

}
