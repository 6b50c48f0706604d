/*
 * Saves a favourite-category marker: saveFavouriteCategory builds a RealmFavouriteCategory whose
 * only set field is the event's category id and saves it through a new
 * FavouriteCategoryRepository. Failures are logged and swallowed, so callers get no signal that
 * the save failed.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmFavouriteCategory;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.repository.FavouriteCategoryRepository;

public class FavouriteCategoryService {
    public void saveFavouriteCategory(OnSaveFavouriteCategoryEvent event) {
        try {
            FavouriteCategoryRepository favouriteCategoryRepository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
            RealmFavouriteCategory favouriteCategory = new RealmFavouriteCategory();
            favouriteCategory.setId(event.getCategoryId());
            favouriteCategoryRepository.save(favouriteCategory);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
