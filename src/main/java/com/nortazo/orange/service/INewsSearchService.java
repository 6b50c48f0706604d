/*
 * Declares the data-access contract that app code uses to look up, search and change books,
 * quotations, authors, categories, comments, reviews, collections, favourites, bookmarks,
 * portfolios, keywords, blocked lists, purchases, backups and notifications. Lookups by a list of
 * ids return a List, single lookups return an Optional or a plain object, and searches return a
 * Page driven by an int limit, an int page and a nullable Firestore DocumentSnapshot. Most methods
 * declare both ISearchException and IMaintenanceException, so callers must handle both. A few
 * declare neither: clearPersistence, the raw document and collection-name helpers, the map*
 * helpers and some counts. The interface itself holds no state and requires no order of calls.
 */
package com.nortazo.orange.service;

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
import com.nortazo.orange.model.Review;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.UnreadNotification;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.UserBlockedItem;
import com.nortazo.orange.model.UserBlockedList;
import com.nortazo.orange.model.UserBookmarkComment;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.UserFavouriteCollection;
import com.nortazo.orange.model.UserFavouriteQuotations;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.model.UserPurchaseHistory;
import com.nortazo.orange.model.UserSubscriptionPlanWhitelist;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface INewsSearchService {

    /**
     * Declares no checked exceptions; MyFirebaseDataBackgroundHandler calls it on the
     * TAMARIND_FIREBASE service as the first step of its local cache clean-up.
     */
    void clearPersistence();

    /**
     * Addressed by a raw collection name plus document id rather than a model type. The result is
     * an Optional, so a missing snapshot comes back as Optional.empty() rather than null.
     */
    Optional<DocumentSnapshot> getDocumentSnapshot(final String collectionName, final String id);

    /**
     * These three getters return collection-name strings of the same kind that getDocumentSnapshot
     * and updateDocumentByFields take as their first argument.
     */
    String getUserCommentCollectionName();

    String getUserCollectionCollectionName();

    String getUserBackupCollectionName();

    /**
     * Returns a map keyed by String rather than a list, and declares no checked exceptions, unlike
     * the lookups that follow.
     */
    Map<String, UserBlockedItem> getUserBlockedList(String userId);

    List<Book> randomBooks(final String language, final String category, int limit) throws ISearchException, IMaintenanceException;

    /**
     * Each batch lookup from here through getErrorReport takes a List of ids and returns a List of
     * one model type. The List parameter allows duplicate ids, and the signature does not tie
     * result order to input order.
     */
    List<Book> getBooks(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Comment> getComment(List<String> ids) throws ISearchException, IMaintenanceException;

    List<UserCollection> getCollections(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Review> getReviews(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Quotations> getQuotations(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Author> getAuthors(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Category> getCategories(List<String> ids) throws ISearchException, IMaintenanceException;

    /**
     * Takes a Set, so duplicate ids collapse before the call. getUserProfiles below takes a List
     * instead.
     */
    List<UserProfile> getUserProfilesWithCache(Set<String> userIds) throws ISearchException, IMaintenanceException;

    List<UserProfile> getUserProfiles(List<String> ids) throws ISearchException, IMaintenanceException;

    List<UserPortfolio> getPortfolio(List<String> ids) throws ISearchException, IMaintenanceException;

    List<ErrorReport> getErrorReport(List<String> ids) throws ISearchException, IMaintenanceException;

    /**
     * Returns a plain Config rather than an Optional, so the return type alone does not show how a
     * missing id is reported.
     */
    Config getConfig(String id) throws ISearchException, IMaintenanceException;

    /**
     * Single-profile lookup wrapped in Optional, so an absent profile is an empty Optional rather
     * than null.
     */
    Optional<UserProfile> getUserProfile(String userId) throws ISearchException, IMaintenanceException;

    /**
     * Two whitelist queries for one user id: this one returns the whitelist record, and
     * isInSubscriptionPlanWhitelist returns only a boolean.
     */
    UserSubscriptionPlanWhitelist getInSubscriptionPlanWhitelist(String userId) throws ISearchException, IMaintenanceException;

    boolean isInSubscriptionPlanWhitelist(String userId) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookNewest(final String search, final String language, final List<String> categories, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookMostStar(final String search, final String language, final List<String> categories, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Adds status between categories and limit. With both String, passing arguments in the wrong
     * order still compiles.
     */
    Page<Book> searchBookNewest(final String search, final String language, final List<String> categories, final String status, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookMostStar(final String search, final String language, final List<String> categories, final String status, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Longest form: type follows status, and SearchMode comes last, after the cursor.
     */
    Page<Book> searchBookNewest(final String search, final String language, final List<String> categories, final String status, final String type, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookMostStar(final String search, final String language, final List<String> categories, final String status, final String type, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * Quotation searches exist only in the nine-argument form, in the same argument order as the
     * longest book overloads.
     */
    Page<Quotations> searchQuotationsNewest(String search, String language, List<String> categories, String status, String type, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    Page<Quotations> searchQuotationsMostStar(String search, String language, List<String> categories, String status, String type, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * searchTop and searchBookSeries each take a single filter string and no search text or
     * categories, then the usual limit, page and cursor.
     */
    Page<Book> searchTop(final String language, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookSeries(final String seriesId, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Category searches differ in their leading filters. Only searchAllCategory takes a
     * SearchMode.
     */
    Page<Category> searchCategoryFilterByType(final String type, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Category> searchCategoryByParent(final String parentId, final String language, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * The order here is parentId, type, language, status: type comes before language, whereas the
     * book searches put language first and status before type.
     */
    Page<Category> searchCategoryByParentAndType(final String parentId, String type, final String language, final String status, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Category> searchCategory(final String language, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Category> searchAllCategory(final String language, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * The highlight, author-by-description and collection searches take no search text, and name
     * their cursor documentSnapshot.
     */
    Page<BookHighlight> searchHighlight(int limit, int page, @Nullable DocumentSnapshot documentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * sortType sits between page and the cursor, not at the end.
     */
    Page<Author> searchAuthorHavingDesc(int limit, int page, AuthorSortType sortType, @Nullable DocumentSnapshot documentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Author search has two overloads that differ only in the trailing SearchMode.
     */
    Page<Author> searchAuthor(final String search, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    Page<Author> searchAuthor(final String search, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Collection> searchCollection(int limit, int page, @Nullable DocumentSnapshot documentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * addComment and updateComment return a String, and deleteComment needs only the comment id.
     */
    String addComment(Comment comment) throws ISearchException, IMaintenanceException;

    String updateComment(Comment comment) throws ISearchException, IMaintenanceException;

    void deleteComment(String commentId) throws ISearchException, IMaintenanceException;

    /**
     * Child comments are addressed by parent id plus child id. addChildComment returns nothing,
     * unlike addComment.
     */
    void addChildComment(String parentCommentId, Comment comment) throws ISearchException, IMaintenanceException;

    void deleteChildComment(String parentCommentId, String childCommentId) throws ISearchException, IMaintenanceException;

    void deleteCommentsByUser(String userId) throws ISearchException, IMaintenanceException;

    /**
     * Star and count updates take a numeric long userId and an int amount, and return a long. The
     * child-comment variant needs both the parent and the child id.
     */
    long addCommentStar(String commentId, long userId, int star) throws ISearchException, IMaintenanceException;

    long addCollectionStar(String collectionId, long userId, int star) throws ISearchException, IMaintenanceException;

    long addChildCommentStar(String commentId, String childCommentId, long userId, int star) throws ISearchException, IMaintenanceException;

    long addCommentCount(String commentId, long userId, int readCount) throws ISearchException, IMaintenanceException;

    long addQuotationsStar(String quotationsId, long userId, int star) throws ISearchException, IMaintenanceException;

    long addView(String bookId, long userId, int view) throws ISearchException, IMaintenanceException;

    /**
     * Unlike the neighbouring counters, this one takes no user id and returns nothing.
     */
    void addBookCommentCount(String bookId, int commentCount) throws ISearchException, IMaintenanceException;

    /**
     * The two addStar overloads differ only in userId type: a String id selects this void form,
     * and a long id selects the form that returns a long, so the argument's type decides which one
     * runs.
     */
    void addStar(String bookId, String userId, int star) throws ISearchException, IMaintenanceException;

    long addStar(String bookId, long userId, int star) throws ISearchException, IMaintenanceException;

    /**
     * The seven-argument overload drops the ascending flag and is otherwise identical. sortField
     * is a free string, and visibility is filtered through PublicAccessEnum.
     */
    Page<Comment> searchComment(String userId, String bookId, PublicAccessEnum publicAccess, String sortField, boolean ascending, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Comment> searchComment(String userId, String bookId, PublicAccessEnum publicAccess, String sortField, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Comment> searchMyComment(String userId, int limit, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * The three map* methods take and return a list of the same element type and declare no
     * checked exceptions.
     */
    List<Comment> mapCommentUser(List<Comment> in);

    List<UserCollection> mapCollectionUser(List<UserCollection> in);

    List<ActivityLog> mapActivityLogUser(List<ActivityLog> in);

    String addBookmarkComment(UserBookmarkComment comment) throws ISearchException, IMaintenanceException;

    /**
     * Returns a boolean, whereas isFavouriteBook, isFavouriteQuotations and isFavouriteCollection
     * return a String.
     */
    boolean isBookmarkComment(String userId, String commentId) throws ISearchException, IMaintenanceException;

    Page<UserBookmarkComment> searchBookmarkComment(String userId, String sortField, boolean ascending, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    void deleteBookmarkCommentByUserId(String userId, String commentId) throws ISearchException, IMaintenanceException;

    /**
     * Adding a favourite returns a String, like the other add methods that return one.
     */
    String addFavouriteBook(UserFavouriteBook userFavouriteBook) throws ISearchException, IMaintenanceException;

    String addFavouriteQuotations(UserFavouriteQuotations userFavouriteQuotations) throws ISearchException, IMaintenanceException;

    String isFavouriteBook(String userId, String documentId) throws ISearchException, IMaintenanceException;

    String isFavouriteQuotations(String userId, String documentId) throws ISearchException, IMaintenanceException;

    /**
     * deleteFavouriteBook is overloaded: this form takes one favourite id, and the form below
     * takes a user id and a book id. Both use String parameters, so the argument count picks the
     * method.
     */
    void deleteFavouriteBook(String favouriteId) throws ISearchException, IMaintenanceException;

    void deleteFavouriteQuotations(String favouriteId) throws ISearchException, IMaintenanceException;

    void deleteFavouriteBook(String userId, String bookId) throws ISearchException, IMaintenanceException;

    /**
     * The five-argument form starts with language. The nine-argument form starts with userId and
     * adds readingStatus, favouriteStatus, search, sortField and an ascending flag.
     */
    Page<UserFavouriteBook> searchFavouriteBook(String language, String userId, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<UserFavouriteBook> searchFavouriteBook(final String userId, final String readingStatus, final String favouriteStatus, final String search, final String sortField, boolean ascending, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Takes searchMode as a String rather than the SearchMode enum, has no limit or cursor, and
     * declares no checked exceptions.
     */
    long countFavouriteBook(final String userId, final String readingStatus, final String favouriteStatus, String searchMode, String sortField);

    Page<UserFavouriteQuotations> searchFavouriteQuotations(String language, String userId, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    String addReview(Review review) throws ISearchException, IMaintenanceException;

    String updateReview(Review review) throws ISearchException, IMaintenanceException;

    void deleteReview(String reviewId) throws ISearchException, IMaintenanceException;

    void deleteReviewsByUser(String userId) throws ISearchException, IMaintenanceException;

    /**
     * Profile fields are passed as a raw String-to-Object map rather than a UserProfile.
     */
    void addOrUpdateUserProfile(String userId, Map<String, Object> data) throws ISearchException, IMaintenanceException;

    /**
     * countOfUserComment and countOfUserCollection declare the checked exceptions and filter by
     * PublicAccessEnum; countOfBookComments declares none.
     */
    long countOfUserComment(String userId, PublicAccessEnum publicAccess) throws ISearchException, IMaintenanceException;

    long countOfBookComments(final String bookId);

    long countOfUserCollection(String userId, PublicAccessEnum publicAccess) throws ISearchException, IMaintenanceException;

    void addError(ErrorReport errorReport) throws ISearchException, IMaintenanceException;

    void deleteError(String errorId) throws ISearchException, IMaintenanceException;

    Page<ErrorReport> searchErrorReport(String search, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    void addErrorLog(ErrorLog errorLog) throws ISearchException, IMaintenanceException;

    /**
     * Takes only a user id and a limit, with no page number or cursor.
     */
    Page<UserCollection> searchMyUserCollection(String userId, int limit) throws ISearchException, IMaintenanceException;

    String addFavouriteCollection(UserFavouriteCollection fc) throws ISearchException, IMaintenanceException;

    void deleteFavouriteCollection(String favouriteId) throws ISearchException, IMaintenanceException;

    String isFavouriteCollection(String userId, String documentId) throws ISearchException, IMaintenanceException;

    String addPortfolio(UserPortfolio portfolio) throws ISearchException, IMaintenanceException;

    /**
     * Portfolios are addressed by id. Books are added as a UserPortfolioBook and removed by book
     * id.
     */
    void updatePortfolioName(String portfolioId, String name) throws ISearchException, IMaintenanceException;

    void addPortfolioBook(String portfolioId, UserPortfolioBook portfolioBook) throws ISearchException, IMaintenanceException;

    void deletePortfolioBook(String portfolioId, String bookId) throws ISearchException, IMaintenanceException;

    Page<UserFavouriteCollection> searchFavouriteCollection(String language, String userId, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Collection searches pair a sort order with two overloads each; the second adds a trailing
     * SearchMode after the cursor.
     */
    Page<UserCollection> searchUserCollectionNewest(String search, String language, PublicAccessEnum publicAccess, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<UserCollection> searchUserCollectionNewest(String search, String language, PublicAccessEnum publicAccess, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    Page<UserCollection> searchUserCollectionMostStar(String search, String language, PublicAccessEnum publicAccess, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<UserCollection> searchUserCollectionMostStar(String search, String language, PublicAccessEnum publicAccess, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * Keywords are grouped by KeywordTypeEnum. The keyword searches take it between page and
     * cursor.
     */
    void upsertUserKeyword(String keyword, KeywordTypeEnum keywordType) throws ISearchException, IMaintenanceException;

    Page<UserKeyword> searchUserKeywordNewest(int limit, int page, KeywordTypeEnum keywordType, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<UserKeyword> searchUserKeywordMostStar(int limit, int page, KeywordTypeEnum keywordType, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * The failed-keyword upsert also takes a raw String-to-Object config map.
     */
    void upsertUserKeywordFailed(String keyword, KeywordTypeEnum keywordType, Map<String, Object> config) throws ISearchException, IMaintenanceException;

    /**
     * Blocked users are stored per user id. Single entries are added as a UserBlockedItem and
     * removed by the blocked user's id.
     */
    void addUserBlockedList(String userId, UserBlockedList userBlockedList) throws ISearchException, IMaintenanceException;

    void addBlockedUserId(String userId, UserBlockedItem blockedItem) throws ISearchException, IMaintenanceException;

    void deleteBlockedUserId(String userId, String blockedUserId) throws ISearchException, IMaintenanceException;

    void addUserCollection(UserCollection userCollection) throws ISearchException, IMaintenanceException;

    void deleteUserCollection(String collectionId) throws ISearchException, IMaintenanceException;

    /**
     * Identifies the favourite by user id and book id, not by favourite id.
     */
    void updateReadingStatusFavouriteBook(String userId, String bookId, String readingStatus) throws ISearchException, IMaintenanceException;

    /**
     * Looks up a purchase by user id and token, and returns an empty Optional when none matches.
     */
    Optional<UserPurchaseHistory> getUserPurchaseHistoryByToken(String userId, String token) throws ISearchException, IMaintenanceException;

    void addUserPurchaseHistory(UserPurchaseHistory userPurchaseHistoryData) throws ISearchException, IMaintenanceException;

    /**
     * Generic field update addressed by raw collection name, id and a field map, the same
     * addressing that getDocumentSnapshot uses.
     */
    void updateDocumentByFields(final String collectionName, final String id, Map<String, Object> data) throws ISearchException, IMaintenanceException;

    void addUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException;

    Page<UserBackup> searchUserBackup(String userId, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    void deleteUserBackup(String backupId) throws ISearchException, IMaintenanceException;

    /**
     * searchExtendBookConfig and searchQuotationsAlphabet take page before limit, the reverse of
     * every other search here. Swapping the two ints still compiles.
     */
    Page<ExtendBookConfig> searchExtendBookConfig(int page, int limit, int configVersion, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<QuotationsAlphabet> searchQuotationsAlphabet(int page, int limit, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Filters by NotificationTypeEnum and a list of topic strings before the usual limit, page and
     * cursor.
     */
    Page<Notification> searchNotification(NotificationTypeEnum typeEnum, List<String> subscribeTopics, int limit, int page, @Nullable DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Takes a long lastRead value and declares no checked exceptions.
     */
    UnreadNotification countUnreadNotification(long lastRead);

}
