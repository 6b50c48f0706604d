/*
 * Stores favourite books in favourite_book, keyed by id and filed under each record's own time
 * rather than the save moment. The base getAll therefore pages them by that time, newest first.
 */
package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.RealmFavouriteBook;

/**
 * The books marked as favourite on this device, latest first.
 */
public class FavouriteBookRepository extends RecordRepository<RealmFavouriteBook> {

    public FavouriteBookRepository(Context context) {
        super(context, "favourite_book", RealmFavouriteBook.class);
    }

    @Override
    protected String idOf(RealmFavouriteBook record) {
        return record.getId();
    }

    @Override
    protected long timeOf(RealmFavouriteBook record) {
        return record.getTime();
    }
}
