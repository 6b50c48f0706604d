/*
 * A mutable holder that pairs a Play Billing ProductDetails with display and purchase fields taken
 * from it. Every field is filled from outside through its setter, and the class derives nothing by
 * itself.
 */
package com.nortazo.orange.model.subscriptionplan;

import com.android.billingclient.api.ProductDetails;

/**
 * A subscription plan row: the store's product with its first offer.
 */
public class SubscriptionProductItem {
    private String id;
    private ProductDetails product;
    private String name;
    private String description;
    private String type;
    private String formattedPrice;
    /**
     * Play Billing picks a subscription offer by this token. It stays null until setOfferToken is
     * called.
     */
    private String offerToken;
    /**
     * Boxed, so an item without a weight holds null, and any sort by weight must handle that
     * before unboxing.
     */
    private Integer weight;
    /**
     * Primitive, so it is false until setRegistered(true) is called.
     */
    private boolean registered;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ProductDetails getProduct() {
        return product;
    }

    public void setProduct(ProductDetails product) {
        this.product = product;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
