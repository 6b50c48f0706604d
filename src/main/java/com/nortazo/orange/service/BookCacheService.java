package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * BookCacheService
 *
 */
public class BookCacheService {
    private static final BookCacheService INSTANCE = new BookCacheService();

    public static BookCacheService getInstance() {
        return INSTANCE;
    }

    public BookCacheService() {

    }

    /**
     * The TypeToken must describe the saved list type, because the JSON is parsed with it and then
     * cast to List<T>. The expiration check takes cacheExpiredTime together with the key.
     */
    public <T> Page<T> loadCacheData(Context context, String key, long cacheExpiredTime, TypeToken typeToken) {
        try {
            String version = AppUtils.getVersion();
            boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(version);
            if (isFilterCopyright) {
                return null;
            }

            StateRepository stateRepository = new StateRepository(context.getApplicationContext());
            if (stateRepository.isExistsWithExpiration(key, cacheExpiredTime)) {
                String jsonState = stateRepository.getValueById(key);
                List<T> rows = (List<T>) JsonUtils.jsonToObject(jsonState, typeToken);
                // Always builds page 1 with Const.PAGE_SIZE_10 and a total of 0, whatever the
                // actual number of rows.
                Page<T> bookPage = new Page<>(rows, 1, Const.PAGE_SIZE_10, 0L);
                if (CollectionUtils.isEmpty(bookPage.getRows())) {
                    return null;
                }
                return bookPage;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return null;
    }

    public <T> Page<T> loadCacheData(Context context, String key, TypeToken typeToken) {
        // Defaults freshness to Const.TWO_DAY.
        long cacheExpiredTime = Const.TWO_DAY;
        return loadCacheData(context, key, cacheExpiredTime, typeToken);
    }

    public <T> void saveCacheData(Context context, String key, List<T> searchResult) {
        // Returns before the write finishes, so a loadCacheData call made right after saving can
        // still miss the new value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // save to Realm
                    StateRepository stateRepository = new StateRepository(context.getApplicationContext());
                    stateRepository.save(new RealmState(key, JsonUtils.objectToJson(searchResult)));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * clearCache
     * @param context
     * @param keyPrefix
     */
    public void clearCacheData(Context context, String keyPrefix) {
        try {
            // delete to Realm
            StateRepository stateRepository = new StateRepository(context.getApplicationContext());
            // Removes every entry whose key starts with keyPrefix. An empty prefix would match all
            // keys.
            stateRepository.deleteBeginsWith(keyPrefix);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
