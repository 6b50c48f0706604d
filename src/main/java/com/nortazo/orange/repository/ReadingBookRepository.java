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

    /**
     * A book saved without a time (just opened) is stamped as read now.
     */
    @Override
    protected long timeOf(RealmReadingBook record) {
        if (record.getTime() == null) {
            record.setTime(System.currentTimeMillis());
        }
        return record.getTime();
    }
}
