package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.StateConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The app's key-value cache: each entry is a RealmState filed under its key and time.
 */
public class StateRepository extends RecordRepository<RealmState> {

    public StateRepository(Context context) {
        super(context, "state", RealmState.class);
    }

    @Override
    protected String idOf(RealmState record) {
        return record.getKey();
    }

    @Override
    protected long timeOf(RealmState record) {
        return record.getTime();
    }

    /**
     * The value saved under key, or null when there is none.
     */
    public String getValueById(String key) {
        RealmState state = getOne(key);
        return state == null ? null : state.getValue();
    }

    /**
     * Every entry whose key begins with prefix, as maps of "key" and "value", in key order.
     */
    public List<Map> findAllKvpByPrefix(String prefix) {
        return find(PREFIX, "id", prefix, prefix).stream().map(state -> {
            Map<String, String> kvp = new HashMap<>();
            kvp.put("key", state.getKey());
            kvp.put("value", state.getValue());
            return kvp;
        }).collect(Collectors.toList());
    }

    /**
     * The earliest saved reader-id entry (READER_BOOK_ID_CACHE_<id>) that holds value, or null.
     * Ids from a file number and ids from a hash share that prefix, so fileNumId does not narrow
     * the search.
     */
    public RealmState getOldestByValue(String value, Long fileNumId) {
        String prefix = StateConst.READER_BOOK_ID_CACHE;
        return find(PREFIX, "time, id", prefix, prefix).stream()
                .filter(state -> value.equals(state.getValue()))
                .findFirst().orElse(null);
    }
}
