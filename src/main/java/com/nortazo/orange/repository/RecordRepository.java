package com.nortazo.orange.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.nortazo.orange.model.Page;
import com.nortazo.orange.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * What every repository does with its table of OrangeDatabase: records are saved whole (a record
 * with the same id is replaced), found by id, pruned by id, prefix or time, and paged newest first.
 */
abstract class RecordRepository<T> {
    static final String PREFIX = "substr(id, 1, length(?)) = ?";

    private final SQLiteDatabase db;
    private final String table;
    private final Class<T> type;

    RecordRepository(Context context, String table, Class<T> type) {
        this.db = OrangeDatabase.open(context);
        this.table = table;
        this.type = type;
    }

    protected abstract String idOf(T record);

    /**
     * The time a record is filed under. Kinds that carry no time are filed at the moment they are
     * saved.
     */
    protected long timeOf(T record) {
        return System.currentTimeMillis();
    }

    protected String statusOf(T record) {
        return null;
    }

    public void save(T record) {
        ContentValues values = new ContentValues();
        values.put("id", idOf(record));
        values.put("time", timeOf(record));
        values.put("status", statusOf(record));
        values.put("body", JsonUtils.GSON.toJson(record));
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isExists(String id) {
        return count("id = ?", id) > 0;
    }

    /**
     * True when the record was filed less than expiration milliseconds ago.
     */
    public boolean isExistsWithExpiration(String id, long expiration) {
        return count("id = ? AND time > ?", id, String.valueOf(System.currentTimeMillis() - expiration)) > 0;
    }

    public T getOne(String id) {
        List<T> rows = find("id = ?", null, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Optional<T> getById(String id) {
        return Optional.ofNullable(getOne(id));
    }

    public Page<T> getAll(int page, int pageSize) {
        return page("1", "time DESC", page, pageSize);
    }

    public void delete(String id) {
        deleteWhere("id = ?", id);
    }

    public void deleteBeginsWith(String prefix) {
        deleteWhere(PREFIX, prefix, prefix);
    }

    public void deleteBeforeTime(long time) {
        deleteWhere("time < ?", String.valueOf(time));
    }

    public void deleteBeforeTime(String prefix, long time) {
        deleteWhere(PREFIX + " AND time < ?", prefix, prefix, String.valueOf(time));
    }

    public void deleteFromTime(long time) {
        deleteWhere("time >= ?", String.valueOf(time));
    }

    /**
     * Changes a stored record in place; it keeps the time it is filed under. A missing id changes
     * nothing.
     */
    protected void update(String id, Consumer<T> change) {
        T record = getOne(id);
        if (record == null) {
            return;
        }
        change.accept(record);
        ContentValues values = new ContentValues();
        values.put("status", statusOf(record));
        values.put("body", JsonUtils.GSON.toJson(record));
        db.update(table, values, "id = ?", new String[]{id});
    }

    /**
     * Page number page (from 0) of the records that match where, in the given order.
     */
    protected Page<T> page(String where, String orderBy, int page, int pageSize, String... args) {
        List<String> limited = new ArrayList<>(Arrays.asList(args));
        limited.add(String.valueOf(pageSize));
        limited.add(String.valueOf((long) page * pageSize));
        List<T> rows = find(where + " ORDER BY " + orderBy + " LIMIT ? OFFSET ?", null, limited.toArray(new String[0]));
        return new Page<>(rows, page, pageSize, count(where, args));
    }

    protected List<T> find(String where, String orderBy, String... args) {
        List<T> rows = new ArrayList<>();
        String sql = "SELECT body FROM " + table + " WHERE " + where + (orderBy == null ? "" : " ORDER BY " + orderBy);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(JsonUtils.GSON.fromJson(cursor.getString(0), type));
            }
        }
        return rows;
    }

    protected void deleteWhere(String where, String... args) {
        db.delete(table, where, args);
    }

    private long count(String where, String... args) {
        return DatabaseUtils.queryNumEntries(db, table, where, args);
    }
}
