/*
 * Lists the two affiliate providers, shopee and lazada.
 */
package com.nortazo.orange.model;

public enum AffiliateProvider {
    shopee,
    lazada
}
