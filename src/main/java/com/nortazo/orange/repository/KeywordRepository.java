package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.RealmState;

/**
 * Search keywords, each filed as an entry under the keyword and its time; the cache cleaner
 * prunes the old ones.
 */
public class KeywordRepository extends RecordRepository<RealmState> {

    public KeywordRepository(Context context) {
        super(context, "keyword", RealmState.class);
    }

    @Override
    protected String idOf(RealmState record) {
        return record.getKey();
    }

    @Override
    protected long timeOf(RealmState record) {
        return record.getTime();
    }
}
