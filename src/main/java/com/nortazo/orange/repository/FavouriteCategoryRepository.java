/*
 * Stores categories in favourite_category, keyed by id. With no timeOf override, each save stamps
 * the current time, so saving a category again moves it to the front of getAll.
 */
package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.RealmFavouriteCategory;

/**
 * The categories the user has opened, latest first.
 */
public class FavouriteCategoryRepository extends RecordRepository<RealmFavouriteCategory> {

    public FavouriteCategoryRepository(Context context) {
        super(context, "favourite_category", RealmFavouriteCategory.class);
    }

    @Override
    protected String idOf(RealmFavouriteCategory record) {
        return record.getId();
    }
}
