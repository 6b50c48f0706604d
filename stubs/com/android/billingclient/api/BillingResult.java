// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing).
package com.android.billingclient.api;

/**
 * Holds only a response code in this stub, with no debug message, unlike Play Billing's
 * BillingResult.
 */
public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
