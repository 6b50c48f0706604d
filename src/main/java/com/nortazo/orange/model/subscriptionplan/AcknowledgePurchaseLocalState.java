/*
 * Two local states of a purchase acknowledgement: waiting, or done.
 */
package com.nortazo.orange.model.subscriptionplan;

public enum  AcknowledgePurchaseLocalState {
    waiting,
    done
}
