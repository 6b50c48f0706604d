package com.nortazo.orange.model.subscriptionplan;

/**
 * 所对应的google play账号不同
 */
public enum BillingEnv {

    /**
     * 默认的google账号
     */
    DEV,

    /**
     * 商业用途的google账号
     */
    PROD
}
