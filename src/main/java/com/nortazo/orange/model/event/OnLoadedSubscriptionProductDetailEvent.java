/*
 * Bundles a list of billing-client ProductDetails with an optional registered product id, both
 * stored by reference at construction and returned unchanged by the getters.
 */
package com.nortazo.orange.model.event;

import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Optional;

public class OnLoadedSubscriptionProductDetailEvent {
    private List<ProductDetails> productDetails;
    /**
     * Stored exactly as passed; unlike the field in OnInitSubscriptionProductsEvent, it has no
     * empty default, and this class neither fills nor checks it.
     */
    private Optional<String> registerProductId;

    public OnLoadedSubscriptionProductDetailEvent(List<ProductDetails> productDetails, Optional<String> registerProductId) {
        this.productDetails = productDetails;
        this.registerProductId = registerProductId;
    }

    public List<ProductDetails> getProductDetails() {
        return productDetails;
    }

    public Optional<String> getRegisterProductId() {
        return registerProductId;
    }
}
