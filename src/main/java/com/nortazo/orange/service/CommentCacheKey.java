/*
 * Builds the string keys under which comment search results are cached, with one method per kind
 * of query. Each key is a fixed prefix followed by the query fields joined with underscores, and
 * null fields are written as empty text. The keyword, filters, sort and page cursor therefore all
 * become part of the key.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.model.PublicAccessEnum;
import com.google.firebase.firestore.DocumentSnapshot;

public class CommentCacheKey {

    private static final CommentCacheKey INSTANCE = new CommentCacheKey();

    public static CommentCacheKey getInstance() {
        return INSTANCE;
    }

    /**
     * For example, keyword "cat", a null category and access type, sort "new", smartSort true and
     * no cursor give LAST_COMMENT_DATA_PUBLIC_cat___new_true_. The access type is written through
     * its toString, and the lastDoc id gives each page its own key.
     */
    public String buildSearchCommentPublicKey(String keyword, String category, PublicAccessEnum public_type, String sortType, boolean smartSort, DocumentSnapshot lastDoc) {
        return String.format("%s_%s_%s_%s_%s_%s_%s",
                "LAST_COMMENT_DATA_PUBLIC",
                keyword == null ? "" : keyword,
                category == null ? "" : category,
                public_type == null ? "" : public_type,
                sortType == null ? "" : sortType,
                String.valueOf(smartSort),
                lastDoc == null ? "" : lastDoc.getId());
    }

    /**
     * Same layout as the public key; only the prefix differs, so the user's own results never
     * share a key with public results.
     */
    public String buildSearchCommentPrivateKey(String keyword, String category, PublicAccessEnum public_type, String sortType, boolean smartSort, DocumentSnapshot lastDoc) {
        return String.format("%s_%s_%s_%s_%s_%s_%s",
                "LAST_COMMENT_DATA_MYSELF",
                keyword == null ? "" : keyword,
                category == null ? "" : category,
                public_type == null ? "" : public_type,
                sortType == null ? "" : sortType,
                String.valueOf(smartSort),
                lastDoc == null ? "" : lastDoc.getId());
    }

    /**
     * Bookmark keys carry no access type or sort type, only the keywords, category, smartSort and
     * cursor.
     */
    public String buildSearchBookmarkCommentPrivateKey(String keywords, String category, boolean smartSort, DocumentSnapshot lastDoc) {
        return String.format("%s_%s_%s_%s_%s",
                "LAST_COMMENT_DATA_BOOKMARK",
                keywords == null ? "" : keywords,
                category == null ? "" : category,
                String.valueOf(smartSort),
                lastDoc == null ? "" : lastDoc.getId());
    }

    /**
     * The book id appears twice, once inside the prefix and once as a field. A null bookId becomes
     * the text "null" in the prefix through string concatenation, but stays empty in the field.
     */
    public String buildSearchCommentSpecifyBook(String bookId, String keyword, PublicAccessEnum public_type, String sortType, boolean smartSort, DocumentSnapshot lastDoc) {
        return String.format("%s_%s_%s_%s_%s_%s_%s",
                "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + bookId,
                bookId == null ? "" : bookId,
                keyword == null ? "" : keyword,
                public_type == null ? "" : public_type,
                sortType == null ? "" : sortType,
                String.valueOf(smartSort),
                lastDoc == null ? "" : lastDoc.getId());
    }

    /**
     * Repeats the user id in the same way as the book key, but places the access type before the
     * keyword, the reverse of the other builders.
     */
    public String buildSearchCommentSpecifyUser(String userId, PublicAccessEnum public_type, String keyword, boolean smartSort, DocumentSnapshot lastDoc) {
        return String.format("%s_%s_%s_%s_%s_%s",
                "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_USER_" + userId,
                userId == null ? "" : userId,
                public_type == null ? "" : public_type,
                keyword == null ? "" : keyword,
                String.valueOf(smartSort),
                lastDoc == null ? "" : lastDoc.getId());
    }
}
