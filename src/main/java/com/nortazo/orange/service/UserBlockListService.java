/*
 * Keeps an in-memory map from blocked user ids to their items, loaded from the remote search
 * service. The map is kept in step with each add and delete. On a background thread, init passes a
 * UserBlockedList with an empty map and the current time to addUserBlockedList, then replaces the
 * map with what getUserBlockedList returns. isBlocked and findAll read only the map.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBlockedItem;
import com.nortazo.orange.model.UserBlockedList;
import com.nortazo.orange.utils.DateTimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class UserBlockListService {
    private final static UserBlockListService INSTANCE = new UserBlockListService();

    /**
     * volatile because init swaps in a whole new map from its own thread. ConcurrentHashMap
     * because puts and removes come from caller threads.
     */
    volatile Map<String, UserBlockedItem> blockedList = new ConcurrentHashMap<>();

    public static UserBlockListService getInstance() {
        return INSTANCE;
    }

    public void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User user = UserService.getInstance().getCurrentUser();
                    if (user == null) {
                        return;
                    }

                    UserBlockedList userBlockedList = new UserBlockedList();
                    userBlockedList.setId(user.getId());
                    userBlockedList.setUserId(user.getId());
                    userBlockedList.setBlockedList(new HashMap<>());
                    userBlockedList.setTime(DateTimeUtils.getNowTime());

                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    service.addUserBlockedList(user.getId(), userBlockedList);
                    // If the fetch throws or returns null, the catch logs it and the previous map
                    // stays in place.
                    blockedList = new ConcurrentHashMap<>(service.getUserBlockedList(user.getId()));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * userId is the owner's id, while the map key is the blocked user's id. The remote write comes
     * first, so if it throws, the map and caches are unchanged and the exception reaches the
     * caller.
     */
    public void addBlockedUserId(String userId, User user) throws Exception {
        try {
            UserBlockedItem userBlockedItem = new UserBlockedItem();
            userBlockedItem.setId(user.getId());
            userBlockedItem.setTime(DateTimeUtils.getNowTime());
            Map<String, Object> extras = new HashMap<>();
            extras.put("USER_NAME", user.getName());
            extras.put("USER_PHOTO", user.getPhotoUrl());
            userBlockedItem.setExtras(extras);

            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addBlockedUserId(userId, userBlockedItem);

            blockedList.put(user.getId(), userBlockedItem);

            UserCacheService.getInstance().cleanBlockedListScreen();
            UserCacheService.getInstance().cleanAfterChangeComment();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The remote delete runs first. On failure the entry stays in the map and the exception is
     * rethrown.
     */
    public void deleteBlockedUserId(String userId, String blockUserId) throws Exception {
        try {
            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteBlockedUserId(userId, blockUserId);

            blockedList.remove(blockUserId);

            UserCacheService.getInstance().cleanAfterChangeComment();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            throw e;
        }
    }

    public boolean isBlocked(String userId) {
        try {
            // ConcurrentHashMap.containsKey throws on a null key, so null is answered here as not
            // blocked.
            if (userId == null) {
                return false;
            }

            return blockedList.containsKey(userId);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return false;
    }

    public void clearAll() {
        try {
            blockedList.clear();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public Page<UserBlockedItem> findAll(int pageNumber, int pageSize) {
        // Page numbers start at 0. Example: page 2, size 10 gives offset 20. With 25 items that is
        // subList(20,25). With 15 items it is subList(15,15), an empty page.
        int offset = pageNumber * pageSize;

        List<UserBlockedItem> list = blockedList.values().stream().collect(Collectors.toList());
        int total = list.size();
        // newest first
        list.sort((a, b) -> Long.valueOf(a.getTime()).compareTo(Long.valueOf(b.getTime()))
                * (-1));

        List<UserBlockedItem> result = list.subList(Math.min(offset, total), Math.min(total, offset + pageSize));
        return new Page<UserBlockedItem>(result, pageNumber, pageSize, total);
    }
}
