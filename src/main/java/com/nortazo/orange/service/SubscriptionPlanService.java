/*
 * Tracks whether the current user counts as subscribed. hasRegistered combines three sources: a
 * SUBSCRIPTION_PLAN_IN_OFFLINE entry younger than two days, the registeredProduct held in memory,
 * and a whitelist result keyed by the user's email. runCheck loads a stored product id into
 * memory, then calls doCheckInSubscriptionWhitelist. That method uses a one-day cached email or
 * queries the remote search service on a new thread. Both Optional fields are static, so the
 * static methods work without an instance, and getInstance's context is used only by runCheck.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.repository.StateRepository;

import java.util.Optional;

public class SubscriptionPlanService {

    /**
     * Created on the first getInstance call. The first caller's context is kept, and contexts
     * passed later are ignored.
     */
    private static SubscriptionPlanService INSTANCE;

    private Context context;

    /**
     * The setters store whatever they are given, including null, which is why hasRegistered checks
     * for null before isPresent.
     */
    private static Optional<String> registeredProduct;
    private static Optional<String> inWhitelist;

    static {
        registeredProduct = Optional.empty();
        inWhitelist = Optional.empty();
    }

    public static synchronized SubscriptionPlanService getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        }

        INSTANCE = new SubscriptionPlanService(context);
        return INSTANCE;
    }

    private SubscriptionPlanService(Context context) {
        this.context = context;
    }

    public void runCheck() {
        try {
            // load data from local repo
            StateRepository repo = new StateRepository(context.getApplicationContext());
            // When the key is absent, registeredProduct keeps its current value.
            if (repo.isExists("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT")) {
                registeredProduct = Optional.of(repo.getValueById("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT"));
            }

            // check subscription whitelist
            doCheckInSubscriptionWhitelist();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void doCheckInSubscriptionWhitelist() {
        try {
            // With no user signed in, the whitelist state is cleared and nothing is looked up.
            if (UserService.getInstance().getCurrentUser() == null) {
                setInWhitelist(Optional.empty());
                return;
            }
            User user = UserService.getInstance().getCurrentUser();
            String email = user.getEmail();

            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // use cached results first
            if (repo.isExistsWithExpiration("SUBSCRIPTION_PLAN_IN_WHITELIST", Const.ONE_DAY) && repo.getValueById("SUBSCRIPTION_PLAN_IN_WHITELIST").equals(email)) {
                setInWhitelist(Optional.of(email));
                return;
            }

            // The method returns before the remote answer arrives. Until the thread finishes,
            // inWhitelist keeps its previous value and hasRegistered reads that.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        boolean result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).isInSubscriptionPlanWhitelist(email);

                        if (result) {
                            setInWhitelist(Optional.of(user.getEmail()));
                            // Cache result
                            repo.save(new RealmState("SUBSCRIPTION_PLAN_IN_WHITELIST", email));
                        } else {
                            setInWhitelist(Optional.empty());
                            // Remove invalid result
                            repo.delete("SUBSCRIPTION_PLAN_IN_WHITELIST");
                        }
                    } catch (Exception e) {
                        // Any lookup failure counts as not whitelisted, but the cached entry is
                        // left as it is.
                        setInWhitelist(Optional.empty());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            setInWhitelist(Optional.empty());
        }
    }

    public static boolean hasRegistered() {
        // && binds tighter than ||. Example: no fresh offline entry and registeredProduct empty,
        // but inWhitelist holds an email, gives true.
        return isOfflineRegisteredProductId() || registeredProduct != null && registeredProduct.isPresent() || inWhitelist != null && inWhitelist.isPresent();
    }

    /**
     * Only a present product is written to storage. Passing empty clears memory but leaves the
     * offline entry, so hasRegistered can stay true for up to two days.
     */
    public static void setRegisteredProduct(Optional<String> _registeredProduct) {
        registeredProduct = _registeredProduct;
        saveOfflineRegisteredProductId(registeredProduct);
    }

    public static void saveOfflineRegisteredProductId(Optional<String> _registeredProduct) {
        try {
            if (_registeredProduct.isPresent()) {
                StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                repo.save(new RealmState("SUBSCRIPTION_PLAN_IN_OFFLINE", _registeredProduct.get()));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static boolean isOfflineRegisteredProductId() {
        try {
            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Any storage error counts as not registered.
            return repo.isExistsWithExpiration("SUBSCRIPTION_PLAN_IN_OFFLINE", Const.TWO_DAY);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        return false;
    }

    public static void setInWhitelist(Optional<String> _inWhitelist) {
        inWhitelist = _inWhitelist;
    }

    public static Optional<String> getRegisteredProduct() {
        return registeredProduct;
    }

    public static Optional<String> getInWhitelist() {
        return inWhitelist;
    }

    /**
     * Only the whitelist cache is deleted from storage. The SUBSCRIPTION_PLAN_IN_OFFLINE entry
     * stays until it expires.
     */
    public static void reset() {
        try {
            registeredProduct = Optional.empty();
            inWhitelist = Optional.empty();

            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            repo.delete("SUBSCRIPTION_PLAN_IN_WHITELIST");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
