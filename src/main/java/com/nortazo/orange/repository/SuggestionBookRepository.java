package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmSuggestionBook;

/**
 * Books to suggest, filed under the time they were suggested.
 */
public class SuggestionBookRepository extends RecordRepository<RealmSuggestionBook> {

    public SuggestionBookRepository(Context context) {
        super(context, "suggestion_book", RealmSuggestionBook.class);
    }

    @Override
    protected String idOf(RealmSuggestionBook record) {
        return record.getId();
    }

    /**
     * The suggestions filed at or after fromTime, latest first.
     */
    public Page<RealmSuggestionBook> getAll(int page, int pageSize, long fromTime) {
        return page("time >= ?", "time DESC", page, pageSize, String.valueOf(fromTime));
    }
}
