// Stand-in for com.android.billingclient.api.ProductDetails (Google Play Billing): a product of the
// stand-in's catalogue file, with one offer of one pricing phase.
package com.android.billingclient.api;

import com.google.gson.JsonObject;

import java.util.Collections;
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

    static ProductDetails of(String id, String type, JsonObject entry) {
        PricingPhase phase = new PricingPhase() {
            public String getFormattedPrice() {
                return entry.has("price") ? entry.get("price").getAsString() : null;
            }
        };
        PricingPhases phases = new PricingPhases() {
            public List<PricingPhase> getPricingPhaseList() {
                return Collections.singletonList(phase);
            }
        };
        SubscriptionOfferDetails offer = new SubscriptionOfferDetails() {
            public String getOfferToken() {
                // The token is fixed and built from the id; Play Billing hands out an opaque
                // token.
                return id + "-offer";
            }

            public PricingPhases getPricingPhases() {
                return phases;
            }
        };
        return new ProductDetails() {
            public String getProductId() {
                return id;
            }

            public String getName() {
                return entry.has("name") ? entry.get("name").getAsString() : id;
            }

            public String getDescription() {
                return entry.has("description") ? entry.get("description").getAsString() : "";
            }

            public String getProductType() {
                return type;
            }

            // One offer is given whatever the type, while Play Billing gives null for one-time
            // products.
            public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
                return Collections.singletonList(offer);
            }
        };
    }
}
