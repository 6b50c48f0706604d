// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing): no store is
// rebuilt. It connects, lists no purchase (the user is unpaid), offers the products of the
// catalogue file that orange.billing.products names (none: no product), and a purchase flow ends
// unpaid. Listeners are called on the main thread, as Play Billing does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    private BillingResult status(int codeWhenConnected) {
        return new BillingResult(connected ? codeWhenConnected : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = status(BillingResponseCode.OK);
        main.post(() -> listener.onQueryPurchasesResponse(result, Collections.emptyList()));
    }

    /**
     * The asked products that the catalogue file holds ({"id": {"name", "description", "price"}});
     * ITEM_UNAVAILABLE when it holds none of them.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        String file = System.getProperty("orange.billing.products");
        if (file != null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                JsonObject catalogue = new Gson().fromJson(reader, JsonObject.class);
                for (QueryProductDetailsParams.Product product : params.productList) {
                    if (catalogue.has(product.productId)) {
                        found.add(ProductDetails.of(product.productId, product.productType, catalogue.getAsJsonObject(product.productId)));
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("BillingClient", "Cannot read " + file, e);
            }
        }
        BillingResult result = status(found.isEmpty() ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.OK);
        main.post(() -> listener.onProductDetailsResponse(result, found));
    }

    /** No purchase was ever made here, so none is owned to acknowledge. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = status(BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** Nothing can be paid here: the flow ends at once, with no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = status(BillingResponseCode.ITEM_UNAVAILABLE);
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
