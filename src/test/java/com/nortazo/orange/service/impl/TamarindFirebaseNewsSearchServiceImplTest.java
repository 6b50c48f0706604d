/*
 * Tests the Firestore-backed book search service against a JSON data file that the test writes
 * before any service call; each service call runs on one background thread and the test waits for
 * its result. setUp writes five books with set authors, languages, types, categories, times and
 * star counts. writeData points the Firestore file property at that file and terminates the shared
 * instance so the next call opens it. The tests check search modes, filters, sort orders and
 * paging against those fixed values, then counters, favourites, collections, portfolios and the
 * error for an unreadable file.
 */
package com.nortazo.orange.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nortazo.orange.exception.IMaintenanceException;
import com.nortazo.orange.exception.ISearchException;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.ReadingStatus;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.utils.Normalizer;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * The data service over a Firestore data file, called off the main thread as the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TamarindFirebaseNewsSearchServiceImplTest {
    /**
     * A single thread runs the service calls one at a time and in the order the test submits them,
     * so each call sees the writes of the call before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The service is picked through the factory by provider, so the tests exercise the same
     * implementation the app gets for this provider.
     */
    private final INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
    private File dataFile;

    @Before
    public void setUp() throws Exception {
        // A fresh temporary file per test, so counters and favourites written by one test never
        // reach the next.
        dataFile = File.createTempFile("firestore", ".json");
        // Keyed by document id. Times are b1 100, b2 300, b3 200, b4 400, b5 50 and stars are 5,
        // 9, 1, 7, 3, and the sort assertions below follow from these numbers.
        Map<String, Object> books = new LinkedHashMap<>();
        books.put("b1", book("Dune", "a1", "en", "epub", "c1", 100, 5));
        books.put("b2", book("Dune Messiah", "a1", "en", "epub", "c2", 300, 9));
        books.put("b3", book("Children of Dune", "a1", "vi", "audio", "c1", 200, 1));
        books.put("b4", book("Solaris", "a2", "en", "epub", "c2", 400, 7));
        books.put("b5", book("Neuromancer", "a3", "en", "epub", "c3", 50, 3));
        writeData(Collections.singletonMap("books", books));
    }

    @After
    public void tearDown() {
        // Clearing the property and terminating the instance together make the next test's
        // writeData open its own file, not this one.
        System.clearProperty(FirebaseFirestore.FILE_PROPERTY);
        FirebaseFirestore.getInstance().terminate();
        // shutdownNow stops the worker even if a call is still running, and the file is deleted
        // only after that.
        worker.shutdownNow();
        dataFile.delete();
    }

    /**
     * Builds one book document in the stored shape. Keywords and exactKeywords come from the same
     * Normalizer calls the service searches on, so ALMOST and PHRASE queries can match the name.
     * favoriteCount starts at the given star count.
     */
    private static Map<String, Object> book(String name, String authorId, String lang, String type, String category, long time, long stars) {
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("name", name);
        book.put("author", Collections.singletonMap("id", authorId));
        book.put("lang", lang);
        book.put("bookType", type);
        book.put("allCategoryIds", Collections.singletonList(category));
        book.put("time", time);
        book.put("keywords", Arrays.asList(Normalizer.buildSequenceKeyword(name)));
        book.put("exactKeywords", Arrays.asList(Normalizer.buildExactKeyword(name)));
        book.put("statistic", Collections.singletonMap("favoriteCount", stars));
        return book;
    }

    private void writeData(Object data) throws Exception {
        // Gson serialises the nested maps and lists as JSON objects and arrays, so the file holds
        // one collection named books with one document per key.
        Files.write(dataFile.toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
        // The property is set before terminating, so the instance created on the next getInstance
        // call reads the file just written.
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, dataFile.getPath());
        FirebaseFirestore.getInstance().terminate();
    }

    /** Runs the call on a worker thread, as the app's screens do. */
    private <T> T off(Callable<T> call) throws Exception {
        try {
            // get blocks the test thread until the call ends on the worker.
            return worker.submit(call).get();
        } catch (ExecutionException e) {
            // Rethrows the service's own exception rather than the ExecutionException wrapper, so
            // tests can catch ISearchException or IMaintenanceException directly.
            throw (Exception) e.getCause();
        }
    }

    private static List<String> ids(Page<Book> page) {
        // Keeps the order of the page's rows, so an id list can be compared against an expected
        // sort order.
        return page.getRows().stream().map(Book::getId).collect(Collectors.toList());
    }

    private static User user(String id) {
        // Only the id is set, and that is enough for the favourite and collection queries, which
        // filter on the user id.
        User user = new User();
        user.setId(id);
        return user;
    }

    @Test
    public void searchModesAndSorts() throws Exception {
        // ALMOST matches any run of words of the name, PHRASE only the whole name.
        assertEquals(Arrays.asList("b2", "b3", "b1"), ids(off(() -> service.searchBookNewest("dune", null, null, null, null, 1, 10, null, SearchMode.ALMOST))));
        // All three Dune titles match the word, and most stars sorts them 9, 5, 1, that is b2, b1,
        // b3. The lowercase query just above gave the same three books.
        assertEquals(Arrays.asList("b2", "b1", "b3"), ids(off(() -> service.searchBookMostStar("Dune", null, null, null, null, 1, 10, null, SearchMode.ALMOST))));
        // PHRASE matches the whole name only, so only b1, named exactly Dune, is returned and the
        // longer titles are not.
        assertEquals(Arrays.asList("b1"), ids(off(() -> service.searchBookNewest("Dune", null, null, null, null, 1, 10, null, SearchMode.PHRASE))));
        // Author, categories, book type and language filter; an empty category list filters nothing.
        assertEquals(Arrays.asList("b2", "b3", "b1"), ids(off(() -> service.searchBookNewest(null, "a1", new ArrayList<>(), 1, 10, null))));
        // Category c1 holds b1 and b3, and newest first puts b3 (time 200) before b1 (time 100).
        assertEquals(Arrays.asList("b3", "b1"), ids(off(() -> service.searchBookNewest(null, null, Arrays.asList("c1"), 1, 10, null))));
        // b3 is the only audio book, so the type filter leaves just it.
        assertEquals(Arrays.asList("b3"), ids(off(() -> service.searchBookMostStar(null, null, null, "audio", 1, 10, null))));
        // A null query with ALMOST filters by language only. b3 is dropped for vi, and the rest
        // sort by stars 9, 7, 5, 3.
        assertEquals(Arrays.asList("b2", "b4", "b1", "b5"), ids(off(() -> service.searchBookMostStar(null, null, null, null, "en", 1, 10, null, SearchMode.ALMOST))));
    }

    @Test
    public void pagesFollowTheCursorOrThePageNumber() throws Exception {
        // With a page size of 2 and newest first, the times 400 and 300 give b4 and b2.
        Page<Book> first = off(() -> service.searchBookNewest(null, null, null, 1, 2, null));
        assertEquals(Arrays.asList("b4", "b2"), ids(first));
        // The last document of the page before is passed as the cursor, so the next page starts
        // after b2: b3 (200), then b1 (100).
        Page<Book> second = off(() -> service.searchBookNewest(null, null, null, 2, 2, first.getLast()));
        assertEquals(Arrays.asList("b3", "b1"), ids(second));
        Page<Book> third = off(() -> service.searchBookNewest(null, null, null, 3, 2, second.getLast()));
        assertEquals(Arrays.asList("b5"), ids(third));
        // Past b5, the oldest of the five, a fourth page is empty, not an error.
        assertTrue(off(() -> service.searchBookNewest(null, null, null, 4, 2, third.<DocumentSnapshot>getLast())).getRows().isEmpty());
        // Without a cursor the page number says where to start.
        assertEquals(Arrays.asList("b3", "b1"), ids(off(() -> service.searchBookNewest(null, null, null, 2, 2, null))));
    }

    @Test
    public void countersAddToTheStoredCount() throws Exception {
        // b1 was stored with favoriteCount 5, so one star returns 6.
        assertEquals(6L, (long) off(() -> service.addStar("b1", 5L, 1)));
        // b1's statistic holds no view count, so the view count starts from zero and one view
        // returns 1.
        assertEquals(1L, (long) off(() -> service.addView("b1", 0L, 1)));
        // A delta of -1 takes the stored 6 back to 5.
        assertEquals(5L, (long) off(() -> service.addStar("b1", 6L, -1)));
        // A chart collection gets the book's document on its first star.
        off(() -> { service.addStar("top_lifetime", "b5", 1); return null; });
        off(() -> { service.addStar("top_lifetime", "b4", 1); return null; });
        off(() -> { service.addStar("top_lifetime", "b4", 1); return null; });
        // The chart page sorts by count, so b4 with 2 stars comes before b5 with 1.
        Page<Book> top = off(() -> service.searchTop("top_lifetime", 1, 10, null));
        assertEquals(Arrays.asList("b4", "b5"), ids(top));
        assertEquals(2L, (long) top.getRows().get(0).getStatistic().getFavoriteCount());
        try {
            // A book id with no document makes addStar throw ISearchException, and fail() catches
            // the case where nothing is thrown.
            off(() -> service.addStar("missing", 0L, 1));
            fail();
        } catch (ISearchException expected) {
        }
        // The counts are saved to the data file.
        FirebaseFirestore.getInstance().terminate();
        // After terminate the next instance reads the file again, so the 5 shows that the +1 and
        // -1 were written to disk.
        assertEquals(5L, (long) off(() -> service.getBooks(Arrays.asList("b1"))).get(0).getStatistic().getFavoriteCount());
    }

    @Test
    public void favouritesAddCheckAndDelete() throws Exception {
        // Each iteration builds its own favourite object, so the lambda captures that iteration's
        // book. The extras carry the type, language and reading status that the count and search
        // filters look at.
        for (String bookId : Arrays.asList("b1", "b2")) {
            UserFavouriteBook favourite = new UserFavouriteBook();
            favourite.setBookId(bookId);
            favourite.setUser(user("u1"));
            favourite.setTime(System.currentTimeMillis());
            Map<String, Object> extras = new HashMap<>();
            extras.put("BOOK_TYPE", "epub");
            extras.put("LANG", "en");
            extras.put("READING_STATUS", ReadingStatus.UNREAD.name());
            favourite.setExtras(extras);
            off(() -> service.addFavouriteBook(favourite));
        }
        // isFavouriteBook returns the stored favourite's id when the user has the book, or null
        // otherwise. That id is what deleteFavouriteBook takes further down.
        String favouriteId = off(() -> service.isFavouriteBook("b1", "u1"));
        assertNotNull(favouriteId);
        assertNull(off(() -> service.isFavouriteBook("b1", "u2")));
        assertNull(off(() -> service.isFavouriteBook("b3", "u1")));

        // Only b2 moves to READING, and b1 stays UNREAD.
        off(() -> { service.updateReadingStatusFavouriteBook("u1", "b2", ReadingStatus.READING.name()); return null; });
        // ALL as the status filters nothing, so both of u1's epub, en favourites count.
        assertEquals(2L, (long) off(() -> service.countFavouriteBook(null, "u1", "epub", "en", ReadingStatus.ALL.name())));
        // Null type and language filter nothing, and READING matches b2 only.
        assertEquals(1L, (long) off(() -> service.countFavouriteBook(null, "u1", null, null, ReadingStatus.READING.name())));
        // This search is called with page 0, while the book searches above start at page 1.
        assertEquals(Arrays.asList("b2"), off(() -> service.searchFavouriteBook(null, "u1", null, null, ReadingStatus.READING.name(), true, 0, 10, null))
                .getRows().stream().map(UserFavouriteBook::getBookId).collect(Collectors.toList()));

        // Deleting by favourite id and, below, by user and book id are two ways to reach the same
        // documents, and after both the count with no filters is 0.
        off(() -> { service.deleteFavouriteBook(favouriteId); return null; });
        assertNull(off(() -> service.isFavouriteBook("b1", "u1")));
        off(() -> { service.deleteFavouriteBook("u1", "b2"); return null; });
        assertEquals(0L, (long) off(() -> service.countFavouriteBook(null, "u1", null, null, null)));
    }

    @Test
    public void userCollectionsAndPortfolios() throws Exception {
        // One collection per access value, all owned by u1. public_mode gets time 1 and the others
        // time 2, and each keyword list comes from the collection's name.
        for (PublicAccessEnum access : PublicAccessEnum.values()) {
            UserCollection collection = new UserCollection();
            collection.setName("Sea " + access.name());
            collection.setUser(user("u1"));
            collection.setPublicAccess(access);
            collection.setTime(access == PublicAccessEnum.public_mode ? 1L : 2L);
            collection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(collection.getName())));
            off(() -> { service.addUserCollection(collection); return null; });
            // addUserCollection writes the new document id back onto the object passed in, and the
            // delete below relies on that id.
            assertNotNull(collection.getId());
        }
        // With a null query and null access, both of u1's collections are listed, whatever their
        // access.
        assertEquals(2, off(() -> service.searchUserCollectionNewest(null, "u1", null, 0, 10, null)).getRows().size());
        // The lowercase query matches the shared word of the names through ALMOST, and the
        // public_mode filter leaves one collection.
        Page<UserCollection> shared = off(() -> service.searchUserCollectionNewest("sea", null, PublicAccessEnum.public_mode, 1, 10, null, SearchMode.ALMOST));
        assertEquals(1, shared.getRows().size());
        // The count uses the same owner and access filter as the search just above.
        assertEquals(1L, (long) off(() -> service.countOfUserCollection("u1", PublicAccessEnum.public_mode)));
        off(() -> { service.deleteUserCollection(shared.getRows().get(0).getId()); return null; });
        // Once the public collection is deleted, one of u1's collections is left when access is
        // not filtered.
        assertEquals(1L, (long) off(() -> service.countOfUserCollection("u1", null)));

        UserPortfolio portfolio = new UserPortfolio();
        // The portfolio's id is the user id, and the later calls find it by u1.
        portfolio.setId("u1");
        portfolio.setPortfolioBooks(new HashMap<>());
        off(() -> service.addPortfolio(portfolio));
        for (String bookId : Arrays.asList("b1", "b2")) {
            UserPortfolioBook portfolioBook = new UserPortfolioBook();
            // Portfolio book ids are p plus the book id, so pb1 and pb2, and these are the keys of
            // the stored map.
            portfolioBook.setId("p" + bookId);
            portfolioBook.setBookId(bookId);
            off(() -> { service.addPortfolioBook("u1", portfolioBook); return null; });
        }
        off(() -> { service.deletePortfolioBook("u1", "pb1"); return null; });
        off(() -> { service.updatePortfolioName("u1", "Mine"); return null; });
        UserPortfolio stored = off(() -> service.getPortfolio(Arrays.asList("u1"))).get(0);
        assertEquals("Mine", stored.getName());
        // Deleting pb1 removed only that key from the portfolio's map, and the rename left pb2 in
        // place.
        assertEquals(Collections.singleton("pb2"), stored.getPortfolioBooks().keySet());
    }

    @Test
    public void unreadableDataFileIsAMaintenance() throws Exception {
        // Invalid JSON is written over the data file, and the terminate below makes the next
        // instance try to read it.
        Files.write(dataFile.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        FirebaseFirestore.getInstance().terminate();
        try {
            // Reading the broken file comes back as IMaintenanceException, not as a search error
            // or an empty list.
            off(() -> service.getBooks(Arrays.asList("b1")));
            fail();
        } catch (IMaintenanceException expected) {
        }
    }
}
