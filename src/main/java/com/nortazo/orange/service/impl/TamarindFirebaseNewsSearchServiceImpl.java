/*
 * Implements INewsSearchService over Cloud Firestore. Each method builds a query or document
 * reference on a named collection, blocks on it with Tasks.await, and maps the documents to model
 * classes through JSON maps, with the document id written into the id field. Because Tasks.await
 * refuses the main thread, every method must be called from a worker thread. Most failures go
 * through failure, which turns an unavailable store into IMaintenanceException and anything else
 * into ISearchException; a few methods log and return an empty or zero result instead. Listings
 * pass through page, which either continues after a cursor document or skips earlier pages, and
 * profile lookups share the process-wide PROFILE_CACHE.
 */
package com.nortazo.orange.service.impl;

import android.util.Log;

import androidx.annotation.Nullable;

import com.nortazo.orange.exception.IMaintenanceException;
import com.nortazo.orange.exception.ISearchException;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.AuthorSortType;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookHighlight;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Collection;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.Config;
import com.nortazo.orange.model.ErrorLog;
import com.nortazo.orange.model.ErrorReport;
import com.nortazo.orange.model.ExtendBookConfig;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.Notification;
import com.nortazo.orange.model.NotificationTypeEnum;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.QuotationsAlphabet;
import com.nortazo.orange.model.ReadingStatus;
import com.nortazo.orange.model.Review;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.UnreadNotification;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.UserBlockedItem;
import com.nortazo.orange.model.UserBlockedList;
import com.nortazo.orange.model.UserBookmarkComment;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.UserFavouriteBookExtraConst;
import com.nortazo.orange.model.UserFavouriteCollection;
import com.nortazo.orange.model.UserFavouriteQuotations;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.model.UserPurchaseHistory;
import com.nortazo.orange.model.UserSubscriptionPlanWhitelist;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.nortazo.orange.model.realtime.ActivityLogExtraConst;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.Normalizer;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public class TamarindFirebaseNewsSearchServiceImpl implements INewsSearchService {
    /**
     * Names of the Firestore collections read and written below.
     */
    public static final String BOOKS = "books";
    public static final String AUTHORS = "authors";
    public static final String CATEGORIES = "categories";
    public static final String COLLECTIONS = "collections";
    public static final String QUOTATIONS = "quotations";
    public static final String QUOTATIONS_ALPHABETS = "quotations_alphabets";
    public static final String BOOK_HIGHLIGHTS = "book_highlights";
    public static final String EXTEND_BOOK_CONFIGS = "extend_book_configs";
    public static final String CONFIGS = "configs";
    public static final String NOTIFICATIONS = "notifications";
    public static final String COMMENTS = "comments";
    public static final String REVIEWS = "reviews";
    public static final String ERROR_REPORTS = "error_reports";
    public static final String ERROR_LOGS = "error_logs";
    public static final String USER_PROFILES = "user_profiles";
    public static final String USER_COLLECTIONS = "user_collections";
    public static final String USER_PORTFOLIOS = "user_portfolios";
    public static final String USER_BACKUPS = "user_backups";
    public static final String USER_KEYWORDS = "user_keywords";
    public static final String USER_KEYWORDS_FAILED = "user_keywords_failed";
    public static final String USER_BLOCKED_LISTS = "user_blocked_lists";
    public static final String USER_BOOKMARK_COMMENTS = "user_bookmark_comments";
    public static final String USER_FAVOURITE_BOOKS = "user_favourite_books";
    public static final String USER_FAVOURITE_QUOTATIONS = "user_favourite_quotations";
    public static final String USER_FAVOURITE_COLLECTIONS = "user_favourite_collections";
    public static final String USER_PURCHASE_HISTORIES = "user_purchase_histories";
    public static final String USER_SUBSCRIPTION_PLAN_WHITELIST = "user_subscription_plan_whitelist";

    /**
     * Field names used in filters, orderings and writes. A dotted name is a path into a nested
     * map: "author.id" is the id key inside the author map.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String TIME = "time";
    public static final String CREATED_TIME = "createdTime";
    public static final String LANG = "lang";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String BOOK_TYPE = "bookType";
    public static final String BOOK_ID = "bookId";
    public static final String BOOK_SERIES = "bookSeries";
    public static final String AUTHOR_ID = "author.id";
    /**
     * USER_ID is the nested user.id that comments, collections, bookmarks, favourites and error
     * reports are filtered by. OWNER_ID is a top-level userId field, used instead by backups,
     * blocked lists and notifications.
     */
    public static final String USER_ID = "user.id";
    public static final String USER_EMAIL = "user.email";
    public static final String OWNER_ID = "userId";
    public static final String PARENT_ID = "parentId";
    public static final String ALPHABET = "alphabet";
    public static final String DESCRIPTION = "description";
    public static final String WEIGHT = "weight";
    public static final String ALL_CATEGORY_IDS = "allCategoryIds";
    public static final String FILTER_TYPES = "filterTypes";
    public static final String KEYWORDS = "keywords";
    public static final String EXACT_KEYWORDS = "exactKeywords";
    public static final String PUBLIC_ACCESS = "publicAccess";
    public static final String COMMENT_ID = "commentId";
    public static final String COMMENT_TYPE = "commentType";
    public static final String COLLECTION_ID = "collectionId";
    public static final String QUOTATIONS_ID = "quotationsId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String SEARCH_COUNT = "searchCount";
    public static final String EXTRAS = "extras";
    public static final String USER_COMMENTS = "userComments";
    public static final String PORTFOLIO_BOOKS = "portfolioBooks";
    public static final String BLOCKED_LIST = "blockedList";
    /**
     * Paths into each document's statistic map. They serve both as sort keys and as targets of
     * increment, so the three counters live under statistic in every collection that uses them.
     */
    public static final String STAR = "statistic.favoriteCount";
    public static final String VIEW = "statistic.downloadCount";
    public static final String COMMENT_COUNT = "statistic.reviewCount";

    /**
     * Profiles read by getUserProfilesWithCache and the map*User methods, kept for the life of the
     * process and shared by every instance.
     */
    private static final Map<String, UserProfile> PROFILE_CACHE = new ConcurrentHashMap<>();

    private FirebaseFirestore getFirestore() {
        // Takes the default Firestore instance on every call.
        return FirebaseFirestore.getInstance();
    }

    private CollectionReference collection(String name) {
        return getFirestore().collection(name);
    }

    /**
     * Logs the failure and turns it into the exception the caller expects: an unavailable store is
     * a maintenance, anything else a failed search.
     */
    private static ISearchException failure(Exception e) throws IMaintenanceException {
        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        // Tasks.await wraps a task's failure in ExecutionException, so the Firestore error code
        // sits on its cause.
        Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
        if (cause instanceof FirebaseFirestoreException
                && ((FirebaseFirestoreException) cause).getCode() == FirebaseFirestoreException.Code.UNAVAILABLE) {
            // Thrown rather than returned, because it is a checked exception of its own.
            throw new IMaintenanceException(cause);
        }
        // Returned rather than thrown, so callers write "throw failure(e)" and the compiler sees
        // each catch end. It wraps the original exception, not the unwrapped cause.
        return new ISearchException(e);
    }

    /**
     * The document's fields as clz. The document id overrides any id field stored inside it.
     */
    private static <T> T toObject(DocumentSnapshot snapshot, Class<T> clz) {
        // Copies the fields before adding the id so the snapshot's data is not changed. The
        // snapshot must exist, since a missing document has no data to copy.
        Map<String, Object> data = new HashMap<>(snapshot.getData());
        data.put(ID, snapshot.getId());
        return JsonUtils.mapToObject(data, clz);
    }

    private static <T> List<T> toList(QuerySnapshot snapshot, Class<T> clz) {
        List<T> result = new ArrayList<>();
        for (DocumentSnapshot document : snapshot.getDocuments()) {
            result.add(toObject(document, clz));
        }
        return result;
    }

    /**
     * Reads one page. With a cursor the page starts right after it. Without one, pages before the
     * asked page number are skipped, counting 0 and 1 both as the first page. The last document
     * read becomes the cursor of the returned page.
     */
    private <T> Page<T> page(Query query, int page, int size, @Nullable DocumentSnapshot cursor, Class<T> clz) throws Exception {
        // Page numbers are 1-based here: page 3 with size 10 and no cursor skips 20. With a cursor
        // nothing is skipped and the page number only labels the result.
        int skip = cursor == null ? Math.max(0, page - 1) * size : 0;
        if (cursor != null) {
            // startAfter resumes right after the cursor document in the query's own order, so the
            // cursor must come from a query with the same filters and ordering.
            query = query.startAfter(cursor);
        }
        // Without a cursor the skipped documents are still read: page 3 with size 10 fetches 30
        // documents to keep the last 10.
        List<DocumentSnapshot> documents = Tasks.await(query.limit(skip + size).get()).getDocuments();
        // Math.min keeps subList in range when fewer documents exist than the skip: 5 documents
        // with a skip of 20 give an empty page.
        documents = documents.subList(Math.min(skip, documents.size()), documents.size());
        List<T> rows = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            rows.add(toObject(document, clz));
        }
        // The fourth value is the number of rows on this page, not a total across all pages.
        Page<T> result = new Page<>(rows, page, size, rows.size());
        if (!documents.isEmpty()) {
            // An empty page leaves last unset.
            result.setLast(documents.get(documents.size() - 1));
        }
        return result;
    }

    /**
     * The documents of the given ids that exist, in the order of the ids; a repeated id is read
     * once.
     */
    private <T> List<T> getByIds(String collectionName, java.util.Collection<String> ids, Class<T> clz) throws Exception {
        List<T> result = new ArrayList<>();
        if (ids == null) return result;
        // LinkedHashSet drops repeated ids and keeps the order of their first appearance.
        for (String id : new java.util.LinkedHashSet<>(ids)) {
            if (StringUtils.isBlank(id)) continue;
            // One blocking read per id, one after another, so n ids cost n round trips. Missing
            // documents are skipped, so positions in the result do not line up with the ids.
            DocumentSnapshot snapshot = Tasks.await(collection(collectionName).document(id).get());
            if (snapshot.exists()) {
                result.add(toObject(snapshot, clz));
            }
        }
        return result;
    }

    private static Query whereIfSet(Query query, String field, @Nullable Object value) {
        // A null or blank string leaves the filter out, so this helper cannot select documents
        // whose field is null; searchCategory calls whereEqualTo directly for that.
        return value == null || (value instanceof String && StringUtils.isBlank((String) value)) ? query : query.whereEqualTo(field, value);
    }

    /**
     * Search text matches the documents' keywords: PHRASE the whole normalized name
     * (exactKeywords), ALMOST any run of its words (keywords).
     */
    private static Query keyword(Query query, @Nullable String search, @Nullable SearchMode searchMode) {
        // Blank text adds no filter, so the query matches everything else it is given.
        if (StringUtils.isBlank(search)) return query;
        if (searchMode == SearchMode.PHRASE) {
            // whereArrayContains matches documents whose array holds exactly this normalized
            // element, so the stored keywords must have been normalized the same way.
            return query.whereArrayContains(EXACT_KEYWORDS, Normalizer.normalize(search));
        }
        return query.whereArrayContains(KEYWORDS, Normalizer.normalize3(search));
    }

    private static Query categories(Query query, @Nullable List<String> categories) {
        // whereArrayContainsAny matches a document that holds at least one of the listed ids; a
        // null or empty list adds no filter.
        return categories == null || categories.isEmpty() ? query : query.whereArrayContainsAny(ALL_CATEGORY_IDS, categories);
    }

    private long count(Query query) throws Exception {
        // Reads every matching document just to count them, so the cost grows with the result
        // size.
        return Tasks.await(query.get()).size();
    }

    /**
     * Deletes every document of the collection that the query matches.
     */
    private void deleteAll(String collectionName, Query query) throws Exception {
        // Deletes one document at a time with no batch. A failure partway leaves the earlier
        // deletions in place and throws.
        for (DocumentSnapshot document : Tasks.await(query.get()).getDocuments()) {
            Tasks.await(collection(collectionName).document(document.getId()).delete());
        }
    }

    /**
     * Adds delta to a counter field of an existing document and returns the stored value after it.
     */
    private long increment(String collectionName, String id, String field, long delta) throws Exception {
        DocumentReference reference = collection(collectionName).document(id);
        // FieldValue.increment adds atomically on the server, and update fails when the document
        // does not exist.
        Tasks.await(reference.update(field, FieldValue.increment(delta)));
        // The value is read back in a second call, so it also reflects writes made between the
        // two. A favoriteCount of 5 with delta 1 returns 6 when no other write came in between.
        Long value = Tasks.await(reference.get()).getLong(field);
        // A missing field reads as 0.
        return value == null ? 0 : value;
    }

    /**
     * The id of the first document where field equals value and the user is userId, or null.
     */
    private String findUserDocument(String collectionName, String field, String value, String userId) throws Exception {
        QuerySnapshot snapshot = Tasks.await(collection(collectionName)
                .whereEqualTo(field, value)
                .whereEqualTo(USER_ID, userId)
                .limit(1)
                .get());
        // limit(1) keeps only the first match, so with duplicate documents one id is returned.
        return snapshot.isEmpty() ? null : snapshot.getDocuments().get(0).getId();
    }

    /**
     * Writes the object under its own id, or under a new one when it has none, and returns the id.
     */
    private String save(String collectionName, @Nullable String id, Object data) throws Exception {
        // A blank id makes document() generate a new random id.
        DocumentReference reference = StringUtils.isBlank(id) ? collection(collectionName).document() : collection(collectionName).document(id);
        Map<String, Object> map = JsonUtils.objectToMap(data);
        // Keeps the stored id field equal to the document id, including a generated one.
        map.put(ID, reference.getId());
        // set without merge replaces the whole document, so fields not on the object are dropped.
        Tasks.await(reference.set(map));
        return reference.getId();
    }

    @Override
    public void clearPersistence() {
        try {
            // Failures are only logged, and the call returns either way.
            Tasks.await(getFirestore().clearPersistence());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<DocumentSnapshot> getDocumentSnapshot(String collectionName, String id) {
        try {
            // A read failure and a missing document both give empty, so the caller cannot tell
            // them apart.
            DocumentSnapshot snapshot = Tasks.await(collection(collectionName).document(id).get());
            if (snapshot.exists()) {
                return Optional.of(snapshot);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    @Override
    public String getUserCommentCollectionName() {
        return COMMENTS;
    }

    @Override
    public String getUserCollectionCollectionName() {
        return USER_COLLECTIONS;
    }

    @Override
    public String getUserBackupCollectionName() {
        return USER_BACKUPS;
    }

    @Override
    public Map<String, UserBlockedItem> getUserBlockedList(String userId) {
        try {
            // The list document is keyed by the user id.
            DocumentSnapshot snapshot = Tasks.await(collection(USER_BLOCKED_LISTS).document(userId).get());
            if (snapshot.exists()) {
                UserBlockedList list = toObject(snapshot, UserBlockedList.class);
                if (list.getBlockedList() != null) {
                    // The caller gets its own mutable copy of the map. A missing document or a
                    // failed read gives an empty one.
                    return new ConcurrentHashMap<>(list.getBlockedList());
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return new ConcurrentHashMap<>();
    }

    @Override
    public List<Book> randomBooks(String language, String category, int limit) throws ISearchException, IMaintenanceException {
        try {
            // The language filter is dropped when it is blank, and the category filter likewise.
            Query query = whereIfSet(collection(BOOKS), LANG, language);
            if (StringUtils.isNotBlank(category)) {
                query = query.whereArrayContains(ALL_CATEGORY_IDS, category);
            }
            // Reads every matching book, then shuffles on the device, so the cost grows with the
            // number of books matched.
            List<Book> books = toList(Tasks.await(query.get()), Book.class);
            Collections.shuffle(books);
            // Asking for 5 from 3 matches returns all 3. The copy detaches the result from the
            // shuffled list's subList view.
            return new ArrayList<>(books.subList(0, Math.min(limit, books.size())));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<Book> getBooks(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            // Each of these id lookups returns only the documents found, in first-appearance
            // order, with repeated and blank ids dropped.
            return getByIds(BOOKS, ids, Book.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<Comment> getComment(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(COMMENTS, ids, Comment.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<UserCollection> getCollections(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(USER_COLLECTIONS, ids, UserCollection.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<Review> getReviews(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(REVIEWS, ids, Review.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<Quotations> getQuotations(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(QUOTATIONS, ids, Quotations.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<Author> getAuthors(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(AUTHORS, ids, Author.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<Category> getCategories(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(CATEGORIES, ids, Category.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<UserProfile> getUserProfilesWithCache(Set<String> userIds) throws ISearchException, IMaintenanceException {
        try {
            // Only ids not already cached are read from the server, in one getByIds pass.
            List<String> missing = new ArrayList<>();
            for (String userId : userIds) {
                if (!PROFILE_CACHE.containsKey(userId)) missing.add(userId);
            }
            for (UserProfile profile : getByIds(USER_PROFILES, missing, UserProfile.class)) {
                // An id with no profile document is never cached, so it is asked for again on
                // every call.
                PROFILE_CACHE.put(profile.getId(), profile);
            }
            List<UserProfile> result = new ArrayList<>();
            for (String userId : userIds) {
                // The result follows the set's iteration order and leaves out ids without a
                // profile.
                if (PROFILE_CACHE.containsKey(userId)) result.add(PROFILE_CACHE.get(userId));
            }
            return result;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<UserProfile> getUserProfiles(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            // Bypasses PROFILE_CACHE and does not fill it.
            return getByIds(USER_PROFILES, ids, UserProfile.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<UserPortfolio> getPortfolio(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(USER_PORTFOLIOS, ids, UserPortfolio.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public List<ErrorReport> getErrorReport(List<String> ids) throws ISearchException, IMaintenanceException {
        try {
            return getByIds(ERROR_REPORTS, ids, ErrorReport.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * A missing config document gives null.
     */
    @Override
    public Config getConfig(String id) throws ISearchException, IMaintenanceException {
        try {
            List<Config> configs = getByIds(CONFIGS, Collections.singletonList(id), Config.class);
            // Reads the document through getByIds, so a blank id reads nothing and also gives
            // null.
            return configs.isEmpty() ? null : configs.get(0);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Optional<UserProfile> getUserProfile(String userId) throws ISearchException, IMaintenanceException {
        try {
            List<UserProfile> profiles = getByIds(USER_PROFILES, Collections.singletonList(userId), UserProfile.class);
            return profiles.isEmpty() ? Optional.empty() : Optional.of(profiles.get(0));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The whitelist is keyed by the user's email, which the callers pass. Null when not listed.
     */
    @Override
    public UserSubscriptionPlanWhitelist getInSubscriptionPlanWhitelist(String userId) throws ISearchException, IMaintenanceException {
        try {
            // A blank key returns null without reading.
            if (StringUtils.isBlank(userId)) return null;
            List<UserSubscriptionPlanWhitelist> list = getByIds(USER_SUBSCRIPTION_PLAN_WHITELIST, Collections.singletonList(userId), UserSubscriptionPlanWhitelist.class);
            return list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Listed and not yet expired; an entry without an expiry time never expires.
     */
    @Override
    public boolean isInSubscriptionPlanWhitelist(String userId) throws ISearchException, IMaintenanceException {
        UserSubscriptionPlanWhitelist whitelist = getInSubscriptionPlanWhitelist(userId);
        // The comparison is strict, so an expiry time equal to the current time counts as expired.
        // Both times come from DateTimeUtils in the same unit.
        return whitelist != null && (whitelist.getExpiredTime() == null || whitelist.getExpiredTime() > DateTimeUtils.getNowTime());
    }

    /**
     * Books filtered by author, categories, book type, language and search text, any of which may
     * be left out.
     */
    private Query bookQuery(String collectionName, String search, String authorId, List<String> categories, String type, String language, SearchMode searchMode) {
        // Each filter after the keyword one is added only when its value is set. Quotations are
        // queried through this builder too, so they must carry the same field names.
        Query query = keyword(collection(collectionName), search, searchMode);
        query = whereIfSet(query, AUTHOR_ID, authorId);
        query = categories(query, categories);
        query = whereIfSet(query, BOOK_TYPE, type);
        return whereIfSet(query, LANG, language);
    }

    @Override
    public Page<Book> searchBookNewest(String search, String authorId, List<String> categories, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        // These shorter overloads search with no type, no language and SearchMode.ALMOST.
        return searchBookNewest(search, authorId, categories, null, null, page, size, lastDocumentSnapshot, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookMostStar(String search, String authorId, List<String> categories, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        return searchBookMostStar(search, authorId, categories, null, null, page, size, lastDocumentSnapshot, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookNewest(String search, String authorId, List<String> categories, String type, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        return searchBookNewest(search, authorId, categories, type, null, page, size, lastDocumentSnapshot, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookMostStar(String search, String authorId, List<String> categories, String type, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        return searchBookMostStar(search, authorId, categories, type, null, page, size, lastDocumentSnapshot, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookNewest(String search, String authorId, List<String> categories, String type, String language, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            // Firestore needs a composite index for each combination of equality filters used with
            // this ordering, or the query fails.
            Query query = bookQuery(BOOKS, search, authorId, categories, type, language, searchMode).orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, Book.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Book> searchBookMostStar(String search, String authorId, List<String> categories, String type, String language, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            // Most stars first, by statistic.favoriteCount.
            Query query = bookQuery(BOOKS, search, authorId, categories, type, language, searchMode).orderBy(STAR, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, Book.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Quotations> searchQuotationsNewest(String search, String authorId, List<String> categories, String type, String language, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            Query query = bookQuery(QUOTATIONS, search, authorId, categories, type, language, searchMode).orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, Quotations.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Quotations> searchQuotationsMostStar(String search, String authorId, List<String> categories, String type, String language, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            Query query = bookQuery(QUOTATIONS, search, authorId, categories, type, language, searchMode).orderBy(STAR, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, Quotations.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Reads a chart collection (top_day_..., top_lifetime), whose documents are keyed by book id
     * and hold the stars given there, most stars first.
     */
    @Override
    public Page<Book> searchTop(String topCollectionName, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // Rows are Book objects built from the chart documents themselves, so they carry the
            // fields stored there; addStar writes just the id and statistic.favoriteCount.
            return page(collection(topCollectionName).orderBy(STAR, Query.Direction.DESCENDING), page, size, lastDocumentSnapshot, Book.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Book> searchBookSeries(String seriesId, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // A series is listed oldest first by time, in ascending order.
            Query query = collection(BOOKS).whereEqualTo(BOOK_SERIES, seriesId).orderBy(TIME);
            return page(query, page, size, lastDocumentSnapshot, Book.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The categories offered by a book list's filter of that type (CategoryFilterType), as listed
     * in their filterTypes.
     */
    @Override
    public Page<Category> searchCategoryFilterByType(String type, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // Matches categories whose filterTypes array holds the type, sorted by name.
            return page(collection(CATEGORIES).whereArrayContains(FILTER_TYPES, type).orderBy(NAME), page, size, lastDocumentSnapshot, Category.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Category> searchCategoryByParent(String language, String parentId, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // parentId is always filtered here, and language only when set.
            Query query = whereIfSet(collection(CATEGORIES).whereEqualTo(PARENT_ID, parentId), LANG, language);
            return page(query.orderBy(NAME), page, size, lastDocumentSnapshot, Category.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass (language, parent id, category type, alphabet letter, ...).
     */
    @Override
    public Page<Category> searchCategoryByParentAndType(String language, String parentId, String type, String alphabet, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // Each of type, alphabet and language is added only when set; parentId always filters.
            Query query = whereIfSet(collection(CATEGORIES).whereEqualTo(PARENT_ID, parentId), TYPE, type);
            query = whereIfSet(whereIfSet(query, ALPHABET, alphabet), LANG, language);
            return page(query.orderBy(NAME), page, size, lastDocumentSnapshot, Category.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Top-level categories, those without a parent.
     */
    @Override
    public Page<Category> searchCategory(String language, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // whereEqualTo with null matches documents whose parentId is stored as null. Documents
            // without the field at all do not match.
            Query query = whereIfSet(collection(CATEGORIES).whereEqualTo(PARENT_ID, null), LANG, language);
            return page(query.orderBy(NAME), page, size, lastDocumentSnapshot, Category.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass the search text first.
     */
    @Override
    public Page<Category> searchAllCategory(String search, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            // With a blank search this lists every category by name.
            return page(keyword(collection(CATEGORIES), search, searchMode).orderBy(NAME), page, size, lastDocumentSnapshot, Category.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Highlights in the order of their ids.
     */
    @Override
    public Page<BookHighlight> searchHighlight(int page, int size, @Nullable DocumentSnapshot documentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            return page(collection(BOOK_HIGHLIGHTS), page, size, documentSnapshot, BookHighlight.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Authors with a description, by name or by most stars.
     */
    @Override
    public Page<Author> searchAuthorHavingDesc(int page, int size, AuthorSortType sortType, @Nullable DocumentSnapshot documentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // whereNotEqualTo(null) matches documents whose description exists and is not null.
            Query query = collection(AUTHORS).whereNotEqualTo(DESCRIPTION, null);
            // Any sort type other than favourite sorts by name.
            query = sortType == AuthorSortType.favourite ? query.orderBy(STAR, Query.Direction.DESCENDING) : query.orderBy(NAME);
            return page(query, page, size, documentSnapshot, Author.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Author> searchAuthor(String search, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            return page(keyword(collection(AUTHORS), search, searchMode).orderBy(NAME), page, size, lastDocumentSnapshot, Author.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Author> searchAuthor(String search, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        return searchAuthor(search, page, size, lastDocumentSnapshot, SearchMode.ALMOST);
    }

    @Override
    public Page<Collection> searchCollection(int page, int size, @Nullable DocumentSnapshot documentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            return page(collection(COLLECTIONS), page, size, documentSnapshot, Collection.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String addComment(Comment comment) throws ISearchException, IMaintenanceException {
        try {
            // A comment without an id gets a generated one, which is returned.
            return save(COMMENTS, comment.getId(), comment);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Replaces the stored text, author, time and the other fields the comment holds, keeping its
     * statistic and replies when the given comment has none.
     */
    @Override
    public String updateComment(Comment comment) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> map = JsonUtils.objectToMap(comment);
            // Nulls are dropped so the merge leaves those stored fields as they are; a field
            // cannot be cleared through this call.
            map.values().removeIf(value -> value == null);
            // set with merge writes only the fields given and merges nested maps key by key, so
            // replies absent from comment.userComments stay stored.
            Tasks.await(collection(COMMENTS).document(comment.getId()).set(map, SetOptions.merge()));
            return comment.getId();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteComment(String commentId) throws ISearchException, IMaintenanceException {
        try {
            // Deleting a missing document succeeds without error.
            Tasks.await(collection(COMMENTS).document(commentId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Replies live in the parent's userComments map, keyed by their own id.
     */
    @Override
    public void addChildComment(String parentCommentId, Comment comment) throws ISearchException, IMaintenanceException {
        try {
            // update with the path userComments.<id> sets one entry of the map and replaces any
            // reply with that id. The parent document must exist.
            Tasks.await(collection(COMMENTS).document(parentCommentId).update(USER_COMMENTS + "." + comment.getId(), JsonUtils.objectToMap(comment)));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteChildComment(String parentCommentId, String childCommentId) throws ISearchException, IMaintenanceException {
        try {
            // FieldValue.delete removes that one key from the userComments map.
            Tasks.await(collection(COMMENTS).document(parentCommentId).update(USER_COMMENTS + "." + childCommentId, FieldValue.delete()));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteCommentsByUser(String userId) throws ISearchException, IMaintenanceException {
        try {
            // Removes only top-level comment documents by the user. Replies the user left inside
            // other comments' userComments maps stay.
            deleteAll(COMMENTS, collection(COMMENTS).whereEqualTo(USER_ID, userId));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The counters below take (document id, the count the caller shows, delta) and return the
     * stored count after adding delta.
     */
    @Override
    public long addCommentStar(String commentId, long currentCount, int star) throws ISearchException, IMaintenanceException {
        try {
            // The returned count is read back from the store, so it already includes other users'
            // stars.
            return increment(COMMENTS, commentId, STAR, star);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public long addCollectionStar(String collectionId, long currentCount, int star) throws ISearchException, IMaintenanceException {
        try {
            return increment(USER_COLLECTIONS, collectionId, STAR, star);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public long addChildCommentStar(String commentId, String childCommentId, long currentCount, int star) throws ISearchException, IMaintenanceException {
        try {
            // The path reaches into one reply: userComments.<child id>.statistic.favoriteCount.
            return increment(COMMENTS, commentId, USER_COMMENTS + "." + childCommentId + "." + STAR, star);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public long addCommentCount(String commentId, long currentCount, int readCount) throws ISearchException, IMaintenanceException {
        try {
            // Counts replies on the comment's own statistic.reviewCount.
            return increment(COMMENTS, commentId, COMMENT_COUNT, readCount);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public long addQuotationsStar(String quotationsId, long currentCount, int star) throws ISearchException, IMaintenanceException {
        try {
            return increment(QUOTATIONS, quotationsId, STAR, star);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public long addView(String bookId, long currentCount, int view) throws ISearchException, IMaintenanceException {
        try {
            return increment(BOOKS, bookId, VIEW, view);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void addBookCommentCount(String bookId, int commentCount) throws ISearchException, IMaintenanceException {
        try {
            // The new count is not returned, though increment still reads it back.
            increment(BOOKS, bookId, COMMENT_COUNT, commentCount);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Counts a star in a chart collection (top_day_..., top_lifetime): the book's document there is
     * created on its first star.
     */
    @Override
    public void addStar(String topCollectionName, String bookId, int star) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> statistic = new HashMap<>();
            // With merge, FieldValue.increment starts a missing field from 0: a first star of 1
            // stores 1, and a second stores 2. A negative star subtracts.
            statistic.put("favoriteCount", FieldValue.increment(star));
            Map<String, Object> data = new HashMap<>();
            data.put(ID, bookId);
            data.put("statistic", statistic);
            // Merge keeps the other statistic fields and creates the document when it is missing.
            Tasks.await(collection(topCollectionName).document(bookId).set(data, SetOptions.merge()));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public long addStar(String bookId, long currentCount, int star) throws ISearchException, IMaintenanceException {
        try {
            return increment(BOOKS, bookId, STAR, star);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass (book id, owner id, access, comment type, newest first, ...); each of the
     * first four may be null to leave it out.
     */
    @Override
    public Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String commentType, boolean descending, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            Query query = whereIfSet(whereIfSet(collection(COMMENTS), BOOK_ID, bookId), USER_ID, userId);
            // The access enum is stored by its name.
            query = whereIfSet(query, PUBLIC_ACCESS, publicAccess == null ? null : publicAccess.name());
            query = whereIfSet(query, TYPE, commentType);
            // Comments are ordered by time, newest first when descending is true.
            query = query.orderBy(TIME, descending ? Query.Direction.DESCENDING : Query.Direction.ASCENDING);
            return page(query, page, size, lastDocumentSnapshot, Comment.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String commentType, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        return searchComment(bookId, userId, publicAccess, commentType, true, page, size, lastDocumentSnapshot);
    }

    @Override
    public Page<Comment> searchMyComment(String userId, int size, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        // Page 0 with no cursor reads the first page, as page 1 would.
        return searchComment(null, userId, null, null, true, 0, size, lastDocumentSnapshot);
    }

    /**
     * Profiles of the given users, from the process cache or read once.
     */
    private Map<String, UserProfile> profiles(List<String> userIds) throws Exception {
        Map<String, UserProfile> result = new HashMap<>();
        // The set drops repeated authors before the cache lookup.
        for (UserProfile profile : getUserProfilesWithCache(new java.util.LinkedHashSet<>(userIds))) {
            result.put(profile.getId(), profile);
        }
        return result;
    }

    /**
     * Puts the current name and photo of the user's profile on the user, when there is one.
     */
    private static void applyProfile(@Nullable User user, Map<String, UserProfile> profiles) {
        if (user == null || !profiles.containsKey(user.getId())) return;
        UserProfile profile = profiles.get(user.getId());
        // A blank name or photo on the profile keeps the user's own value.
        if (StringUtils.isNotBlank(profile.getName())) user.setName(profile.getName());
        if (StringUtils.isNotBlank(profile.getPhotoUrl())) user.setPhotoUrl(profile.getPhotoUrl());
    }

    @Override
    public List<Comment> mapCommentUser(List<Comment> in) {
        // The list's users are changed in place and the same list is returned. On a failure it is
        // returned as it stands, mapped or not.
        try {
            List<String> userIds = new ArrayList<>();
            for (Comment comment : in) {
                if (comment.getUser() != null) userIds.add(comment.getUser().getId());
            }
            Map<String, UserProfile> profiles = profiles(userIds);
            for (Comment comment : in) {
                applyProfile(comment.getUser(), profiles);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return in;
    }

    @Override
    public List<UserCollection> mapCollectionUser(List<UserCollection> in) {
        // Same path as mapCommentUser, for collection owners.
        try {
            List<String> userIds = new ArrayList<>();
            for (UserCollection collection : in) {
                if (collection.getUser() != null) userIds.add(collection.getUser().getId());
            }
            Map<String, UserProfile> profiles = profiles(userIds);
            for (UserCollection collection : in) {
                applyProfile(collection.getUser(), profiles);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return in;
    }

    /**
     * Fills the name and avatar of the user each log comes from (FROM_USER_ID in its extras).
     */
    @Override
    public List<ActivityLog> mapActivityLogUser(List<ActivityLog> in) {
        try {
            List<String> userIds = new ArrayList<>();
            for (ActivityLog log : in) {
                if (log.getExtras() != null && log.getExtras().get(ActivityLogExtraConst.FROM_USER_ID) != null) {
                    // The id is taken in its text form, whatever type the extras hold.
                    userIds.add(String.valueOf(log.getExtras().get(ActivityLogExtraConst.FROM_USER_ID)));
                }
            }
            Map<String, UserProfile> profiles = profiles(userIds);
            for (ActivityLog log : in) {
                if (log.getExtras() == null) continue;
                UserProfile profile = profiles.get(String.valueOf(log.getExtras().get(ActivityLogExtraConst.FROM_USER_ID)));
                // A log without a matching profile is left as it is.
                if (profile == null) continue;
                // The name and avatar are written into the log's own extras map.
                if (StringUtils.isNotBlank(profile.getName())) log.getExtras().put(ActivityLogExtraConst.FROM_USER_NAME, profile.getName());
                if (StringUtils.isNotBlank(profile.getPhotoUrl())) log.getExtras().put(ActivityLogExtraConst.FROM_USER_AVATAR, profile.getPhotoUrl());
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return in;
    }

    @Override
    public String addBookmarkComment(UserBookmarkComment comment) throws ISearchException, IMaintenanceException {
        try {
            // A bookmark without an id gets a generated one.
            return save(USER_BOOKMARK_COMMENTS, comment.getId(), comment);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass (comment id, user id).
     */
    @Override
    public boolean isBookmarkComment(String commentId, String userId) throws ISearchException, IMaintenanceException {
        try {
            // True when at least one bookmark of this comment by this user exists.
            return findUserDocument(USER_BOOKMARK_COMMENTS, COMMENT_ID, commentId, userId) != null;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass (user id, comment type, newest first, ...).
     */
    @Override
    public Page<UserBookmarkComment> searchBookmarkComment(String userId, String commentType, boolean descending, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // The user filter is always applied here, and the comment type only when set.
            Query query = whereIfSet(collection(USER_BOOKMARK_COMMENTS).whereEqualTo(USER_ID, userId), COMMENT_TYPE, commentType);
            query = query.orderBy(TIME, descending ? Query.Direction.DESCENDING : Query.Direction.ASCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserBookmarkComment.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass (comment id, user id).
     */
    @Override
    public void deleteBookmarkCommentByUserId(String commentId, String userId) throws ISearchException, IMaintenanceException {
        try {
            // Removes every matching bookmark, including duplicates.
            deleteAll(USER_BOOKMARK_COMMENTS, collection(USER_BOOKMARK_COMMENTS).whereEqualTo(COMMENT_ID, commentId).whereEqualTo(USER_ID, userId));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String addFavouriteBook(UserFavouriteBook userFavouriteBook) throws ISearchException, IMaintenanceException {
        try {
            // A favourite without an id gets a generated one, which is returned.
            return save(USER_FAVOURITE_BOOKS, userFavouriteBook.getId(), userFavouriteBook);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String addFavouriteQuotations(UserFavouriteQuotations userFavouriteQuotations) throws ISearchException, IMaintenanceException {
        try {
            return save(USER_FAVOURITE_QUOTATIONS, userFavouriteQuotations.getId(), userFavouriteQuotations);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The isFavourite methods take (document id, user id) and return the favourite's id, or null.
     */
    @Override
    public String isFavouriteBook(String bookId, String userId) throws ISearchException, IMaintenanceException {
        try {
            // Returns the first matching favourite's id, or null when none exists.
            return findUserDocument(USER_FAVOURITE_BOOKS, BOOK_ID, bookId, userId);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String isFavouriteQuotations(String quotationsId, String userId) throws ISearchException, IMaintenanceException {
        try {
            return findUserDocument(USER_FAVOURITE_QUOTATIONS, QUOTATIONS_ID, quotationsId, userId);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteFavouriteBook(String favouriteId) throws ISearchException, IMaintenanceException {
        try {
            // Deletes by the favourite document's own id, as returned by isFavouriteBook.
            Tasks.await(collection(USER_FAVOURITE_BOOKS).document(favouriteId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteFavouriteQuotations(String favouriteId) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(collection(USER_FAVOURITE_QUOTATIONS).document(favouriteId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteFavouriteBook(String userId, String bookId) throws ISearchException, IMaintenanceException {
        try {
            // Deletes every favourite of the book by this user, duplicates included.
            deleteAll(USER_FAVOURITE_BOOKS, collection(USER_FAVOURITE_BOOKS).whereEqualTo(BOOK_ID, bookId).whereEqualTo(USER_ID, userId));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<UserFavouriteBook> searchFavouriteBook(String language, String userId, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        // This overload searches with no text, any book type and any reading status, newest first.
        return searchFavouriteBook(null, userId, null, language, null, true, page, size, lastDocumentSnapshot);
    }

    /**
     * A user's favourite books filtered by search text, book type, language and reading status
     * (ALL or null for any), as stored in each favourite's extras.
     */
    private Query favouriteBookQuery(String search, String userId, String bookType, String language, String readingStatus) {
        Query query = keyword(collection(USER_FAVOURITE_BOOKS).whereEqualTo(USER_ID, userId), search, SearchMode.ALMOST);
        query = whereIfSet(query, EXTRAS + "." + UserFavouriteBookExtraConst.BOOK_TYPE, bookType);
        query = whereIfSet(query, EXTRAS + "." + UserFavouriteBookExtraConst.LANG, language);
        // Both ALL and null leave the reading-status filter out.
        return ReadingStatus.ALL.name().equals(readingStatus) ? query : whereIfSet(query, EXTRAS + "." + UserFavouriteBookExtraConst.READING_STATUS, readingStatus);
    }

    /**
     * The callers pass (search, user id, book type, language, reading status, newest first, ...).
     */
    @Override
    public Page<UserFavouriteBook> searchFavouriteBook(String search, String userId, String bookType, String language, String readingStatus, boolean descending, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            Query query = favouriteBookQuery(search, userId, bookType, language, readingStatus)
                    .orderBy(TIME, descending ? Query.Direction.DESCENDING : Query.Direction.ASCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserFavouriteBook.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass (search, user id, book type, language, reading status), as to
     * searchFavouriteBook. 0 when the count fails.
     */
    @Override
    public long countFavouriteBook(String search, String userId, String bookType, String language, String readingStatus) {
        try {
            // Runs the same filters as searchFavouriteBook without ordering or paging, reading
            // every match.
            return count(favouriteBookQuery(search, userId, bookType, language, readingStatus));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public Page<UserFavouriteQuotations> searchFavouriteQuotations(String language, String userId, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // Newest favourites come first.
            Query query = collection(USER_FAVOURITE_QUOTATIONS).whereEqualTo(USER_ID, userId)
                    .orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserFavouriteQuotations.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String addReview(Review review) throws ISearchException, IMaintenanceException {
        try {
            return save(REVIEWS, review.getId(), review);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String updateReview(Review review) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> map = JsonUtils.objectToMap(review);
            // As in updateComment, nulls are dropped so the merge keeps the stored values.
            map.values().removeIf(value -> value == null);
            Tasks.await(collection(REVIEWS).document(review.getId()).set(map, SetOptions.merge()));
            return review.getId();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteReview(String reviewId) throws ISearchException, IMaintenanceException {
        try {
            // A missing review deletes without error.
            Tasks.await(collection(REVIEWS).document(reviewId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteReviewsByUser(String userId) throws ISearchException, IMaintenanceException {
        try {
            deleteAll(REVIEWS, collection(REVIEWS).whereEqualTo(USER_ID, userId));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Merges the fields into the profile, creating it when missing.
     */
    @Override
    public void addOrUpdateUserProfile(String userId, Map<String, Object> data) throws ISearchException, IMaintenanceException {
        try {
            // Copies the data so the caller's map is not changed when the id is added.
            Map<String, Object> map = new HashMap<>(data);
            map.put(ID, userId);
            // Merge writes only the given fields and creates the profile when it is missing.
            Tasks.await(collection(USER_PROFILES).document(userId).set(map, SetOptions.merge()));
            // Drops the cached profile so the next cached lookup reads the new values.
            PROFILE_CACHE.remove(userId);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * A null access counts both public and private comments.
     */
    @Override
    public long countOfUserComment(String userId, PublicAccessEnum publicAccess) throws ISearchException, IMaintenanceException {
        try {
            Query query = collection(COMMENTS).whereEqualTo(USER_ID, userId);
            // Reads every matching comment to count them.
            return count(whereIfSet(query, PUBLIC_ACCESS, publicAccess == null ? null : publicAccess.name()));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public long countOfBookComments(String bookId) {
        try {
            // A failure is logged and counts 0 instead of throwing.
            return count(collection(COMMENTS).whereEqualTo(BOOK_ID, bookId));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public long countOfUserCollection(String userId, PublicAccessEnum publicAccess) throws ISearchException, IMaintenanceException {
        try {
            Query query = collection(USER_COLLECTIONS).whereEqualTo(USER_ID, userId);
            // A null access counts both public and private collections.
            return count(whereIfSet(query, PUBLIC_ACCESS, publicAccess == null ? null : publicAccess.name()));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void addError(ErrorReport errorReport) throws ISearchException, IMaintenanceException {
        try {
            // The id that save generates is not returned.
            save(ERROR_REPORTS, errorReport.getId(), errorReport);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteError(String errorId) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(collection(ERROR_REPORTS).document(errorId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass the reporting user's id first; newest reports first.
     */
    @Override
    public Page<ErrorReport> searchErrorReport(String userId, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // A null or blank user id lists every report.
            Query query = whereIfSet(collection(ERROR_REPORTS), USER_ID, userId).orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, ErrorReport.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void addErrorLog(ErrorLog errorLog) throws ISearchException, IMaintenanceException {
        try {
            save(ERROR_LOGS, errorLog.getId(), errorLog);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<UserCollection> searchMyUserCollection(String userId, int size) throws ISearchException, IMaintenanceException {
        // Lists the first page of the user's collections with no search and any access.
        return searchUserCollectionNewest(null, userId, null, 0, size, null, SearchMode.ALMOST);
    }

    @Override
    public String addFavouriteCollection(UserFavouriteCollection fc) throws ISearchException, IMaintenanceException {
        try {
            // A favourite without an id gets a generated one.
            return save(USER_FAVOURITE_COLLECTIONS, fc.getId(), fc);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteFavouriteCollection(String favouriteId) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(collection(USER_FAVOURITE_COLLECTIONS).document(favouriteId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String isFavouriteCollection(String collectionId, String userId) throws ISearchException, IMaintenanceException {
        try {
            // Returns the first matching favourite's id, or null when none exists.
            return findUserDocument(USER_FAVOURITE_COLLECTIONS, COLLECTION_ID, collectionId, userId);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public String addPortfolio(UserPortfolio portfolio) throws ISearchException, IMaintenanceException {
        try {
            // With the user's id as portfolio id, as PortfolioService.addDefaultPortfolio sets it,
            // the document is stored under the user id.
            return save(USER_PORTFOLIOS, portfolio.getId(), portfolio);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void updatePortfolioName(String portfolioId, String name) throws ISearchException, IMaintenanceException {
        try {
            // update fails when the portfolio document does not exist.
            Tasks.await(collection(USER_PORTFOLIOS).document(portfolioId).update(NAME, name));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Portfolio books live in the portfolio's portfolioBooks map, keyed by their own id; adding one
     * with a known id replaces it.
     */
    @Override
    public void addPortfolioBook(String portfolioId, UserPortfolioBook portfolioBook) throws ISearchException, IMaintenanceException {
        try {
            // The entry key is the portfolio book's id. deletePortfolioBook removes by a book id,
            // so an entry is only found there when its key is that book id.
            Tasks.await(collection(USER_PORTFOLIOS).document(portfolioId).update(PORTFOLIO_BOOKS + "." + portfolioBook.getId(), JsonUtils.objectToMap(portfolioBook)));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deletePortfolioBook(String portfolioId, String bookId) throws ISearchException, IMaintenanceException {
        try {
            // Removes one key from the portfolioBooks map.
            Tasks.await(collection(USER_PORTFOLIOS).document(portfolioId).update(PORTFOLIO_BOOKS + "." + bookId, FieldValue.delete()));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<UserFavouriteCollection> searchFavouriteCollection(String language, String userId, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // Newest favourites come first.
            Query query = collection(USER_FAVOURITE_COLLECTIONS).whereEqualTo(USER_ID, userId)
                    .orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserFavouriteCollection.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private Query userCollectionQuery(String search, String userId, PublicAccessEnum publicAccess, SearchMode searchMode) {
        // Keyword, owner and access filters are each added only when set.
        Query query = whereIfSet(keyword(collection(USER_COLLECTIONS), search, searchMode), USER_ID, userId);
        return whereIfSet(query, PUBLIC_ACCESS, publicAccess == null ? null : publicAccess.name());
    }

    /**
     * The callers pass (search, owner id, access, ...); each may be null to leave it out.
     */
    @Override
    public Page<UserCollection> searchUserCollectionNewest(String search, String userId, PublicAccessEnum publicAccess, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        // This overload searches in SearchMode.ALMOST.
        return searchUserCollectionNewest(search, userId, publicAccess, page, size, lastDocumentSnapshot, SearchMode.ALMOST);
    }

    @Override
    public Page<UserCollection> searchUserCollectionNewest(String search, String userId, PublicAccessEnum publicAccess, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            // Collections are ordered newest first by time.
            Query query = userCollectionQuery(search, userId, publicAccess, searchMode).orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserCollection.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<UserCollection> searchUserCollectionMostStar(String search, String userId, PublicAccessEnum publicAccess, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        return searchUserCollectionMostStar(search, userId, publicAccess, page, size, lastDocumentSnapshot, SearchMode.ALMOST);
    }

    @Override
    public Page<UserCollection> searchUserCollectionMostStar(String search, String userId, PublicAccessEnum publicAccess, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        try {
            // Collections are ordered by most stars first.
            Query query = userCollectionQuery(search, userId, publicAccess, searchMode).orderBy(STAR, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserCollection.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * One document per keyword and type: each search raises its count and time.
     */
    private void upsertKeyword(String collectionName, String keyword, KeywordTypeEnum keywordType, @Nullable Map<String, Object> extras) throws Exception {
        // One id per keyword and type: if normalize3 gives "a b/c", the id is the type name
        // followed by "_a_b_c". Slashes are replaced because "/" in a document path separates
        // segments.
        String id = keywordType.name() + "_" + Normalizer.normalize3(keyword).replace(' ', '_').replace('/', '_');
        Map<String, Object> data = new HashMap<>();
        data.put(ID, id);
        // The name takes the latest raw spelling that reached this id.
        data.put(NAME, keyword);
        data.put(TYPE, keywordType.name());
        data.put(TIME, DateTimeUtils.getNowTime());
        // With merge, the first search stores 1 and each later one adds 1, while the time is
        // overwritten each time.
        data.put(SEARCH_COUNT, FieldValue.increment(1));
        if (extras != null) {
            data.put(EXTRAS, extras);
        }
        // Merge keeps any stored fields not written here, and the document is created on first
        // use.
        Tasks.await(collection(collectionName).document(id).set(data, SetOptions.merge()));
    }

    @Override
    public void upsertUserKeyword(String keyword, KeywordTypeEnum keywordType) throws ISearchException, IMaintenanceException {
        try {
            upsertKeyword(USER_KEYWORDS, keyword, keywordType, null);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<UserKeyword> searchUserKeywordNewest(int page, int size, KeywordTypeEnum keywordType, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // A null type lists keywords of every type.
            Query query = whereIfSet(collection(USER_KEYWORDS), TYPE, keywordType == null ? null : keywordType.name())
                    .orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserKeyword.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<UserKeyword> searchUserKeywordMostStar(int page, int size, KeywordTypeEnum keywordType, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            Query query = whereIfSet(collection(USER_KEYWORDS), TYPE, keywordType == null ? null : keywordType.name())
                    .orderBy(SEARCH_COUNT, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserKeyword.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void upsertUserKeywordFailed(String keyword, KeywordTypeEnum keywordType, Map<String, Object> config) throws ISearchException, IMaintenanceException {
        try {
            // The config map is stored as the keyword's extras.
            upsertKeyword(USER_KEYWORDS_FAILED, keyword, keywordType, config);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Creates the user's blocked list when there is none; an existing list is kept as it is.
     */
    @Override
    public void addUserBlockedList(String userId, UserBlockedList userBlockedList) throws ISearchException, IMaintenanceException {
        try {
            DocumentReference reference = collection(USER_BLOCKED_LISTS).document(userId);
            // Reads first and writes only when no list exists, so an existing list keeps its
            // entries.
            if (!Tasks.await(reference.get()).exists()) {
                Tasks.await(reference.set(userBlockedList));
            }
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void addBlockedUserId(String userId, UserBlockedItem blockedItem) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> blockedList = new HashMap<>();
            // The entry is keyed by the blocked item's id.
            blockedList.put(blockedItem.getId(), JsonUtils.objectToMap(blockedItem));
            Map<String, Object> data = new HashMap<>();
            data.put(OWNER_ID, userId);
            data.put(BLOCKED_LIST, blockedList);
            // Merge adds or replaces this one entry, keeps the other blocked users, and creates
            // the document when it is missing.
            Tasks.await(collection(USER_BLOCKED_LISTS).document(userId).set(data, SetOptions.merge()));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteBlockedUserId(String userId, String blockedUserId) throws ISearchException, IMaintenanceException {
        try {
            // update fails when the user has no blocked-list document.
            Tasks.await(collection(USER_BLOCKED_LISTS).document(userId).update(BLOCKED_LIST + "." + blockedUserId, FieldValue.delete()));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void addUserCollection(UserCollection userCollection) throws ISearchException, IMaintenanceException {
        try {
            // Writes the stored id back into the passed object, so a new collection's generated id
            // is visible to the caller.
            userCollection.setId(save(USER_COLLECTIONS, userCollection.getId(), userCollection));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteUserCollection(String collectionId) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(collection(USER_COLLECTIONS).document(collectionId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void updateReadingStatusFavouriteBook(String userId, String bookId, String readingStatus) throws ISearchException, IMaintenanceException {
        try {
            Query query = collection(USER_FAVOURITE_BOOKS).whereEqualTo(BOOK_ID, bookId).whereEqualTo(USER_ID, userId);
            // Every favourite of the book by this user is updated, one write each.
            for (DocumentSnapshot document : Tasks.await(query.get()).getDocuments()) {
                Tasks.await(collection(USER_FAVOURITE_BOOKS).document(document.getId())
                        .update(EXTRAS + "." + UserFavouriteBookExtraConst.READING_STATUS, readingStatus));
            }
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The callers pass the buyer's email first.
     */
    @Override
    public Optional<UserPurchaseHistory> getUserPurchaseHistoryByToken(String email, String token) throws ISearchException, IMaintenanceException {
        try {
            // Only the first match for the token and email is read.
            Query query = collection(USER_PURCHASE_HISTORIES).whereEqualTo(PURCHASE_TOKEN, token).whereEqualTo(USER_EMAIL, email).limit(1);
            List<UserPurchaseHistory> list = toList(Tasks.await(query.get()), UserPurchaseHistory.class);
            return list.isEmpty() ? Optional.empty() : Optional.of(list.get(0));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void addUserPurchaseHistory(UserPurchaseHistory userPurchaseHistoryData) throws ISearchException, IMaintenanceException {
        try {
            save(USER_PURCHASE_HISTORIES, userPurchaseHistoryData.getId(), userPurchaseHistoryData);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void updateDocumentByFields(String collectionName, String id, Map<String, Object> data) throws ISearchException, IMaintenanceException {
        try {
            // Only the given fields change, and a dotted key updates a nested path. The document
            // must exist.
            Tasks.await(collection(collectionName).document(id).update(data));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void addUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException {
        try {
            save(USER_BACKUPS, userBackup.getId(), userBackup);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<UserBackup> searchUserBackup(String userId, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // Backups are filtered by the top-level userId field, newest first.
            Query query = collection(USER_BACKUPS).whereEqualTo(OWNER_ID, userId).orderBy(TIME, Query.Direction.DESCENDING);
            return page(query, page, size, lastDocumentSnapshot, UserBackup.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteUserBackup(String backupId) throws ISearchException, IMaintenanceException {
        try {
            // A missing backup deletes without error.
            Tasks.await(collection(USER_BACKUPS).document(backupId).delete());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Configs from weight configVersion up, lightest first.
     */
    @Override
    public Page<ExtendBookConfig> searchExtendBookConfig(int page, int size, int configVersion, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // A configVersion of 3 lists weights 3, 4 and up, in ascending order.
            Query query = collection(EXTEND_BOOK_CONFIGS).whereGreaterThanOrEqualTo(WEIGHT, configVersion).orderBy(WEIGHT);
            return page(query, page, size, lastDocumentSnapshot, ExtendBookConfig.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public Page<QuotationsAlphabet> searchQuotationsAlphabet(int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            // Alphabets are listed by name.
            return page(collection(QUOTATIONS_ALPHABETS).orderBy(NAME), page, size, lastDocumentSnapshot, QuotationsAlphabet.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Notifications of a type, newest first. User notifications are addressed to a user id; only
     * those to the given ids are read.
     */
    @Override
    public Page<Notification> searchNotification(NotificationTypeEnum typeEnum, List<String> subscribeTopics, int page, int size, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException {
        try {
            Query query = collection(NOTIFICATIONS).whereEqualTo(TYPE, typeEnum.name());
            // A null or empty topic list reads notifications of the type for every addressee.
            if (subscribeTopics != null && !subscribeTopics.isEmpty()) {
                query = query.whereIn(OWNER_ID, subscribeTopics);
            }
            // Newest first by createdTime.
            return page(query.orderBy(CREATED_TIME, Query.Direction.DESCENDING), page, size, lastDocumentSnapshot, Notification.class);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * System and user notifications created after lastRead. 0 counts when the count fails.
     */
    @Override
    public UnreadNotification countUnreadNotification(long lastRead) {
        UnreadNotification unread = new UnreadNotification();
        try {
            // The comparison is strict, so a notification created exactly at lastRead counts as
            // read.
            Query query = collection(NOTIFICATIONS).whereGreaterThan(CREATED_TIME, lastRead);
            unread.setCountSystem(count(query.whereEqualTo(TYPE, NotificationTypeEnum.system.name())));
            // This count reads user notifications for every addressee, since no owner filter is
            // applied.
            unread.setCountUser(count(query.whereEqualTo(TYPE, NotificationTypeEnum.user.name())));
            // If the user count fails, countSystem keeps its value while count stays unset.
            unread.setCount(unread.getCountSystem() + unread.getCountUser());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return unread;
    }
}
