package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.RealmReadingBook;

/**
 * The reading history, most recently read first.
 */
public class ReadingBookRepository extends RecordRepository<RealmReadingBook> {

    public ReadingBookRepository(Context context) {
        super(context, "reading_book", RealmReadingBook.class);
    }

    @Override
    protected String idOf(RealmReadingBook record) {
        return record.getId();
    }

    @Override
    protected long timeOf(RealmReadingBook record) {
        return record.getTime();
    }
}
