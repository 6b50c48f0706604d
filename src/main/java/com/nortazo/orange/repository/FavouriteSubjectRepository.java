/*
 * Stores subjects in favourite_subject, keyed by id, and uses the base save time. Saving a subject
 * again replaces its row and refiles it under the new time, so it comes first in getAll.
 */
package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.RealmFavouriteSubject;

/**
 * The quotations subjects the user has opened, latest first.
 */
public class FavouriteSubjectRepository extends RecordRepository<RealmFavouriteSubject> {

    public FavouriteSubjectRepository(Context context) {
        super(context, "favourite_subject", RealmFavouriteSubject.class);
    }

    @Override
    protected String idOf(RealmFavouriteSubject record) {
        return record.getId();
    }
}
