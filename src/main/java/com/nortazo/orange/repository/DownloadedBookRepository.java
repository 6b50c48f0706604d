/*
 * Keeps downloaded books in the downloaded_book table, keyed by book id, and stamps each with the
 * moment it is saved because timeOf is not overridden. Filtering by type and language runs in
 * memory: every row is read in SQL time order, its bookData JSON is parsed and tested, and the
 * matches are then paged by subList.
 */
package com.nortazo.orange.repository;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmDownloadedBook;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The downloaded books, filed under the time they were downloaded.
 */
public class DownloadedBookRepository extends RecordRepository<RealmDownloadedBook> {

    public DownloadedBookRepository(Context context) {
        super(context, "downloaded_book", RealmDownloadedBook.class);
    }

    @Override
    protected String idOf(RealmDownloadedBook record) {
        return record.getId();
    }

    /**
     * The books of the given type and language (null matches any), latest first when
     * isSortByTime, else earliest first.
     */
    public Page<RealmDownloadedBook> filterBy(int page, int pageSize, String bookType, String lang, boolean isSortByTime) {
        // Reads and parses every row on each call, so the cost grows with the number of downloads,
        // not with the page size.
        List<RealmDownloadedBook> books = filter(bookType, lang, isSortByTime ? "time DESC" : "time");
        // Clamping keeps subList in range. With 5 books, page 2 and pageSize 3 give from = min(6,
        // 5) = 5 and to = 5, an empty page.
        int from = Math.min(page * pageSize, books.size());
        int to = Math.min(from + pageSize, books.size());
        return new Page<>(books.subList(from, to), page, pageSize, books.size());
    }

    public long countBy(String bookType, String lang) {
        // Passes a null order because only the count matters.
        return filter(bookType, lang, null).size();
    }

    public void updateBookData(String id, String bookData) {
        update(id, book -> book.setBookData(bookData));
    }

    public void updateTotalSize(String id, long totalSize) {
        update(id, book -> book.setTotalSize(totalSize));
    }

    private List<RealmDownloadedBook> filter(String bookType, String lang, String orderBy) {
        return find("1", orderBy).stream().filter(book -> {
            // If bookData is not a JSON object, getAsJsonObject throws and the whole call fails.
            JsonObject data = JsonParser.parseString(book.getBookData()).getAsJsonObject();
            return matches(data.get("bookType"), bookType) && matches(data.get("lang"), lang);
        }).collect(Collectors.toList());
    }

    private static boolean matches(JsonElement field, String wanted) {
        // A null wanted matches anything. Otherwise a missing or JSON-null field never matches,
        // and the field is compared by its string form.
        return wanted == null || (field != null && !field.isJsonNull() && wanted.equals(field.getAsString()));
    }
}
