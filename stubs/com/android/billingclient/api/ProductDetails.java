// Stand-in for com.android.billingclient.api.ProductDetails (Google Play Billing): the store here
// offers no product, so none is ever handed out.
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {

    public abstract String getProductId();

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getProductType();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {
        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract String getFormattedPrice();
    }
}
