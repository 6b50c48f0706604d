/*
 * Wraps one Play Billing BillingResult, whose response code and debug message a reader can inspect
 * through the getter.
 */
package com.nortazo.orange.model.event;

import com.android.billingclient.api.BillingResult;

public class OnBillingResultErrorEvent {

    private BillingResult billingResult;

    public OnBillingResultErrorEvent(BillingResult billingResult) {
        this.billingResult = billingResult;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }
}
