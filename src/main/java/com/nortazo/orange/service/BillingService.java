/*
 * Wraps the Play Billing client as a shared singleton for subscription products, and reports most
 * outcomes by posting events through EventBusUtils rather than by returning values. init stores
 * the context and calls start, which builds the client and connects it. Once setup succeeds, start
 * calls getCurrentSubscriptionPlan, which queries owned subscriptions and hands them to
 * findRegisterProduct; that method settles the registered product id on a worker thread.
 * launchBillingFlow starts a purchase whose outcome comes back through the listener set in start,
 * and doProcessPurchasesUpdate turns such updates into acknowledgements and history records. Every
 * billing call goes through the billingClient field, so start must have run before any of them.
 */
package com.nortazo.orange.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserPurchaseHistory;
import com.nortazo.orange.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.orange.model.event.OnBillingResultErrorEvent;
import com.nortazo.orange.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.orange.model.event.OnLoadedSubscriptionProductDetailEvent;
import com.nortazo.orange.model.event.OnNoPurchaseHistoryEvent;
import com.nortazo.orange.model.event.OnPurchasesUpdatedEvent;
import com.nortazo.orange.model.event.OnQueryPurchaseStateEvent;
import com.nortazo.orange.model.event.OnSaveAcknowledgePurchaseEvent;
import com.nortazo.orange.model.event.OnSavePurchaseHistoryEvent;
import com.nortazo.orange.model.subscriptionplan.BillingEnv;
import com.nortazo.orange.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.DataUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class BillingService {
    /**
     * Subscription product type, used by both purchase queries so that only subscriptions are
     * returned.
     */
    public static final String PRODUCT_TYPE = BillingClient.ProductType.SUBS;
    private static final BillingService INSTANCE = new BillingService();
    /**
     * Holds null until start runs and is replaced by each call to start. A method that uses it
     * earlier throws inside its own try block, and most of those methods then post an
     * OnBillingPurchaseErrorEvent.
     */
    private BillingClient billingClient;

    private Context context;
    /**
     * When true, findRegisterProduct accepts a purchased subscription only if a stored history
     * record for the same token is also in state 1. It is read on the worker thread that
     * findRegisterProduct starts, so it must be set before that query runs.
     */
    private boolean verifyPurchaseOrder = false;

    public static BillingService getInstance() {
        return INSTANCE;
    }

    public BillingService() {
    }

    /**
     * init
     *
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        // Connecting right after storing the context matters, because start passes this.context to
        // BillingClient.newBuilder.
        this.start();
    }

    public void start() {
        try {
            this.billingClient = BillingClient.newBuilder(this.context)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            // Result for purchases made through launchBillingFlow. A non-OK code
                            // posts the BillingResult and drops the purchases. On OK the list is
                            // posted unchanged as an OnPurchasesUpdatedEvent;
                            // doProcessPurchasesUpdate takes that event type and handles an empty
                            // or null list.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // Handle any other error codes.
                                EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                                return;
                            }
                            EventBusUtils.post(new OnPurchasesUpdatedEvent(purchases));
                        }
                    })
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only a successful setup goes on to query existing subscriptions, so the
                    // registered product is resolved as soon as the connection is ready.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // Handle any other error codes.
                        EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                        return;
                    }
                    getCurrentSubscriptionPlan();
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } catch (Exception e) {
            // A failure while building or connecting is shown as an error toast, using the string
            // key and the CuteToast.ERROR type carried by the event.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * Stop Connection
     */
    public void stopConnection() {
        try {
            // If start never ran, the null client throws here; that is only logged and no event is
            // posted.
            this.billingClient.endConnection();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * set Verify Purchase Order
     *
     * @param verifyPurchaseOrder
     */
    public void setVerifyPurchaseOrder(boolean verifyPurchaseOrder) {
        this.verifyPurchaseOrder = verifyPurchaseOrder;
    }

    /**
     * getCurrentSubscriptionPlan
     */
    public void getCurrentSubscriptionPlan() {
        // Queries owned subscriptions and then resolves the registered product. A non-OK result
        // posts the error and stops, so no OnInitSubscriptionProductsEvent follows in that case.
        this.getPurchaseState(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Handle any other error codes.
                    EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                    return;
                }

                // An empty or null list posts OnNoPurchaseHistoryEvent but still falls through to
                // findRegisterProduct. That call then posts OnInitSubscriptionProductsEvent with
                // an empty Optional, so listeners receive both events.
                if (CollectionUtils.isEmpty(purchasesList)) {
                    EventBusUtils.post(new OnNoPurchaseHistoryEvent());
                }

                findRegisterProduct(purchasesList);
            }
        });
    }

    /**
     * find Register Product
     *
     * @param purchasesList
     */
    private void findRegisterProduct(List<Purchase> purchasesList) {
        // Runs on a new thread so that the history lookup and the event posting happen away from
        // the billing callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty, and the finally block posts whatever it holds. Each call therefore
                // ends with exactly one OnInitSubscriptionProductsEvent, even when an exception is
                // thrown or no purchase qualifies.
                Optional<String> productId = Optional.empty();
                try {
                    User user = UserService.getInstance().getCurrentUser();
                    if (!CollectionUtils.isEmpty(purchasesList)) {
                        for (Purchase purchase : purchasesList) {
                            try {
                                // State 1 is Purchase.PurchaseState.PURCHASED and state 2 is
                                // PENDING. Any other state matches neither branch.
                                if (1 == purchase.getPurchaseState()) {
                                    if (verifyPurchaseOrder) {
                                        // fetch byPurchaseToken
                                        String purchaseToken = purchase.getPurchaseToken();
                                        // Looks up the stored record for this user's email and
                                        // token. A null user throws here; the error is caught by
                                        // the per-purchase catch and the loop moves on to the next
                                        // purchase.
                                        Optional<UserPurchaseHistory> userPurchaseHistoryOptional =
                                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                                        .getUserPurchaseHistoryByToken(user.getEmail(), purchaseToken);
                                        if (userPurchaseHistoryOptional.isPresent()) {
                                            UserPurchaseHistory userPurchaseHistory = userPurchaseHistoryOptional.get();
                                            // compare PurchaseState
                                            if (1 == userPurchaseHistory.getPurchaseState()) {
                                                productId = Optional.of(userPurchaseHistory.getProductId());
                                                break;
                                            } else if (2 == userPurchaseHistory.getPurchaseState()) {
                                                // has record, but pending to confirm successfully
                                                EventBusUtils.post(new OnQueryPurchaseStateEvent(userPurchaseHistory));
                                            }
                                        }
                                    } else {
                                        // without verify purchase order
                                        productId = Optional.of(purchase.getProducts().get(0));
                                        break;
                                    }
                                } else if (2 == purchase.getPurchaseState()) {
                                    // has record, but pending to confirm successfully
                                    EventBusUtils.post(new OnQueryPurchaseStateEvent());
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }

                            // Posted for each purchase the loop finishes, whatever its state. The
                            // breaks above leave the loop before this point, so the purchase that
                            // set productId gets no such event from this method.
                            try {
                                // acknowledge Purchase
                                String orderId = purchase.getOrderId();
                                String purchaseToken = purchase.getPurchaseToken();
                                EventBusUtils.post(new OnSaveAcknowledgePurchaseEvent(orderId, purchaseToken));
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
                } finally {
                    // Example: two purchases, the first pending and the second purchased with
                    // product "p1", and verification off. This posts OnQueryPurchaseStateEvent,
                    // then an acknowledge event for the first purchase, then
                    // OnInitSubscriptionProductsEvent holding "p1".
                    EventBusUtils.post(new OnInitSubscriptionProductsEvent(productId));
                }
            }
        }).start();
    }

    /**
     * get Purchase State
     */
    public void getPurchaseState(PurchasesResponseListener purchasesResponseListener) {
        try {
            // The listener receives the result on the billing callback. Only a failure to start
            // the query posts an error event here.
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingService.PRODUCT_TYPE)
                    .build();
            this.billingClient.queryPurchasesAsync(params, purchasesResponseListener);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * acknowledge Purchase
     */
    public void acknowledgePurchase(Purchase purchase) {
        try {
            // Only purchased, not yet acknowledged purchases are sent. A null, pending or already
            // acknowledged purchase is skipped without any event.
            if (purchase != null
                    && 1 == purchase.getPurchaseState()
                    && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                // The response is posted whatever its code, including OK, so
                                // listeners must check the code to tell success from failure.
                                EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                            }
                        });
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * acknowledge Purchase
     */
    public void acknowledgePurchaseLocal(String orderId, String purchaseToken, Handler callback) {
        // Acknowledges by token alone, with no state check. The Handler gets what=0 on an OK
        // response and what=1 on any other response or on an exception while starting the call.
        try {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            this.billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Message message = new Message();
                                message.what = 0;
                                callback.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = 1;
                                callback.sendMessage(message);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            Message message = new Message();
            message.what = 1;
            callback.sendMessage(message);
        }
    }

    /**
     * get And Update Purchases
     */
    public void getAndUpdatePurchases() {
        // Re-reads owned subscriptions and, for each one, attempts an acknowledgement and posts a
        // history record to be saved. The BillingResult code is not checked; only the purchase
        // list is used.
        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingService.PRODUCT_TYPE)
                    .build();
            this.billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    try {
                        // One try block wraps the whole loop, so an exception on one purchase, for
                        // example a null user, skips every purchase after it.
                        if (!CollectionUtils.isEmpty(purchasesList)) {
                            for (Purchase purchase : purchasesList) {
                                acknowledgePurchase(purchase);

                                User user = UserService.getInstance().getCurrentUser();
                                String orderId = purchase.getOrderId();
                                String productId = purchase.getProducts().get(0);
                                String purchaseToken = purchase.getPurchaseToken();
                                String id = DataUtils.MD5Hash(String.format("%s_%s", user.getEmail(), purchaseToken));

                                UserPurchaseHistory userPurchaseHistory = new UserPurchaseHistory();
                                userPurchaseHistory.setId(id);
                                userPurchaseHistory.setUser(user);
                                userPurchaseHistory.setOrderId(orderId);
                                userPurchaseHistory.setProductId(productId);
                                userPurchaseHistory.setPurchaseToken(purchaseToken);
                                userPurchaseHistory.setPurchaseTime(purchase.getPurchaseTime());
                                userPurchaseHistory.setPurchaseJson(purchase.getOriginalJson());
                                // State and acknowledged flag are read after acknowledgePurchase
                                // was called above; that call is asynchronous, so the flag can
                                // still show false.
                                userPurchaseHistory.setPurchaseState(purchase.getPurchaseState());
                                userPurchaseHistory.setAcknowledged(purchase.isAcknowledged());
                                userPurchaseHistory.setEnv(BillingEnv.PROD.name());

                                // Marks when the record was built, unlike purchaseTime, which
                                // comes from the purchase.
                                long currentTimeMillis = System.currentTimeMillis();
                                userPurchaseHistory.setTime(currentTimeMillis);
                                EventBusUtils.post(new OnSavePurchaseHistoryEvent(userPurchaseHistory));
                            }
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * get Product Detail
     */
    public void getProductDetail(String productId, String productType, ProductDetailsResponseListener productDetailsResponseListener) {
        // Requests details for one product. The listener receives the result; only a failure to
        // start the query posts an error event here.
        try {
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            QueryProductDetailsParams.Product product = productBuilder
                    .setProductType(productType)
                    .setProductId(productId)
                    .build();

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(Arrays.asList(product))
                    .build();
            this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * launch Billing Flow
     */
    public void launchBillingFlow(ProductDetails productDetails, String offerToken, Activity activity) {
        // The offer token selects which subscription offer of the product is bought. The purchase
        // result arrives later through the PurchasesUpdatedListener set in start.
        try {
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build();

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Arrays.asList(productDetailsParams))
                    .build();

            this.billingClient.launchBillingFlow(activity, billingFlowParams);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * do Process Purchases Update
     *
     * @param event
     */
    public void doProcessPurchasesUpdate(OnPurchasesUpdatedEvent event) {
        // Handles each updated purchase inside its own try block, so one failing purchase does not
        // stop the others.
        try {
            if (!CollectionUtils.isEmpty(event.getPurchases())) {
                for (Purchase purchase : event.getPurchases()) {
                    try {
                        // acknowledge Purchase
                        acknowledgePurchase(purchase);

                        User user = UserService.getInstance().getCurrentUser();
                        String orderId = purchase.getOrderId();
                        String productId = purchase.getProducts().get(0);
                        String purchaseToken = purchase.getPurchaseToken();
                        String id = DataUtils.MD5Hash(String.format("%s_%s", user.getEmail(), purchaseToken));

                        // Posts an acknowledge event in addition to the direct acknowledgePurchase
                        // call above.
                        EventBusUtils.post(new OnSaveAcknowledgePurchaseEvent(orderId, purchaseToken));

                        UserPurchaseHistory userPurchaseHistory = new UserPurchaseHistory();
                        userPurchaseHistory.setId(id);
                        userPurchaseHistory.setUser(user);
                        userPurchaseHistory.setOrderId(orderId);
                        userPurchaseHistory.setProductId(productId);
                        userPurchaseHistory.setPurchaseToken(purchaseToken);
                        userPurchaseHistory.setPurchaseTime(purchase.getPurchaseTime());
                        userPurchaseHistory.setPurchaseJson(purchase.getOriginalJson());
                        userPurchaseHistory.setPurchaseState(purchase.getPurchaseState());
                        userPurchaseHistory.setAcknowledged(purchase.isAcknowledged());
                        userPurchaseHistory.setEnv(BillingEnv.PROD.name());

                        long currentTimeMillis = System.currentTimeMillis();
                        userPurchaseHistory.setTime(currentTimeMillis);
                        EventBusUtils.post(new OnSavePurchaseHistoryEvent(userPurchaseHistory));

                        // Only a purchase in state 1 becomes the registered product. The product
                        // list held statically by SubscriptionPlanActivity is then reposted with
                        // that product, while pending purchases are only recorded.
                        if (1 == purchase.getPurchaseState()) {
                            SubscriptionPlanService.setRegisteredProduct(Optional.of(productId));
                            EventBusUtils.post(new OnLoadedSubscriptionProductDetailEvent(SubscriptionPlanActivity.subscriptionProductDetails, SubscriptionPlanService.getRegisteredProduct()));
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

}
