package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserPortfolio;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each user has one portfolio, stored under the user's id. Portfolios read here are kept per user
 * until the next init.
 */
public class PortfolioService {
    private static final PortfolioService INSTANCE = new PortfolioService();

    private final Map<String, UserPortfolio> cache = new ConcurrentHashMap<>();

    public static PortfolioService getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the portfolios read so far and reads the signed-in user's again, on a new thread.
     */
    public void init() {
        cache.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance().isSignedIn()) {
                        getUserPortfolioWithCache(UserService.getInstance().getCurrentUser());
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    public boolean isExists(User user) {
        return getDefaultPortfolio(user).isPresent();
    }

    /**
     * Reads the user's portfolio from the server; empty when there is none or the read fails.
     */
    public Optional<UserPortfolio> getDefaultPortfolio(User user) {
        try {
            List<UserPortfolio> portfolios = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                    .getPortfolio(Collections.singletonList(user.getId()));
            if (!portfolios.isEmpty()) {
                cache.put(user.getId(), portfolios.get(0));
                return Optional.of(portfolios.get(0));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    /**
     * Creates the user's empty portfolio. Its name stays blank, so screens show their localized
     * default title.
     */
    public Optional<UserPortfolio> addDefaultPortfolio(Context context, User user) {
        try {
            UserPortfolio portfolio = new UserPortfolio();
            portfolio.setId(user.getId());
            portfolio.setName("");
            portfolio.setPortfolioBooks(new HashMap<>());
            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addPortfolio(portfolio);
            cache.put(user.getId(), portfolio);
            return Optional.of(portfolio);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    public Optional<UserPortfolio> getUserPortfolioWithCache(User user) {
        if (user == null) return Optional.empty();
        UserPortfolio cached = cache.get(user.getId());
        return cached != null ? Optional.of(cached) : getDefaultPortfolio(user);
    }
}
