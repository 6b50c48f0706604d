/*
 * Exercises the repositories against Robolectric's plain Application. Covered are state entries
 * with expiry windows and prefix deletes, reading books paged newest first, downloaded books
 * filtered by type and language from their JSON, and download records whose updates leave their
 * time alone. Helpers build records with an explicit time so tests can age them relative to now.
 * Pages are zero based, and a save without a time stamps the current one.
 */
package com.nortazo.orange.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nortazo.orange.Const;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmAcknowledgePurchase;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.RealmDownloadingFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when JUnit creates the instance for each test, so every time within a test is
     * relative to the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Builds a state with an explicit time so that it can be backdated.
     */
    private RealmState state(String key, String value, long time) {
        RealmState state = new RealmState(key, value);
        state.setTime(time);
        return state;
    }

    @Test
    public void entriesExpireAfterTheirWindow() {
        StateRepository repository = new StateRepository(context);
        repository.save(new RealmState("FRESH", "1"));
        // STALE is aged by Const.TWO_DAY, so it falls outside the ONE_DAY window and inside the
        // SEVEN_DAY one.
        repository.save(state("STALE", "2", now - Const.TWO_DAY));

        // FRESH was saved without setTime and still counts as within an hour, so saving stamps the
        // current time.
        assertTrue(repository.isExistsWithExpiration("FRESH", Const._1_HOUR));
        assertFalse(repository.isExistsWithExpiration("STALE", Const.ONE_DAY));
        assertTrue(repository.isExistsWithExpiration("STALE", Const.SEVEN_DAY));
        assertFalse(repository.isExistsWithExpiration("MISSING", Const.SEVEN_DAY));
        assertTrue(repository.isExists("STALE"));
        assertEquals("2", repository.getValueById("STALE"));
        assertNull(repository.getValueById("MISSING"));
    }

    @Test
    public void prefixAndTimeDeletesTouchOnlyTheirEntries() {
        StateRepository repository = new StateRepository(context);
        repository.save(state("TOC_DATA_1", "old", now - Const.SEVEN_DAY));
        repository.save(state("TOC_DATA_2", "new", now));
        repository.save(state("TOCXDATAX3", "old", now - Const.SEVEN_DAY));
        repository.save(state("LAST_TOC_DATA_4", "old", now - Const.SEVEN_DAY));

        // Only TOC_DATA_1 is both prefixed and older than the cutoff. TOCXDATAX3 survives, so
        // underscores in the prefix match only underscores, and LAST_TOC_DATA_4 survives because
        // the prefix must start the key.
        repository.deleteBeforeTime("TOC_DATA_", now - Const.ONE_DAY);
        assertFalse(repository.isExists("TOC_DATA_1"));
        assertTrue(repository.isExists("TOC_DATA_2"));
        assertTrue(repository.isExists("TOCXDATAX3"));
        assertTrue(repository.isExists("LAST_TOC_DATA_4"));

        assertEquals(1, repository.findAllKvpByPrefix("TOC_DATA_").size());
        repository.deleteBeginsWith("TOC_DATA_");
        assertTrue(repository.findAllKvpByPrefix("TOC_DATA_").isEmpty());
        assertTrue(repository.isExists("TOCXDATAX3"));

        ReadingBookRepository books = new ReadingBookRepository(context);
        books.save(readingBook("a", now - Const.SEVEN_DAY));
        books.save(readingBook("b", now));
        // Removes a, saved seven days back, and keeps b, saved now.
        books.deleteBeforeTime(now - Const.ONE_DAY);
        assertFalse(books.isExists("a"));
        // Every remaining record has a time at or after 0, so b goes too.
        books.deleteFromTime(0L);
        assertFalse(books.isExists("b"));
    }

    @Test
    public void theOldestReaderIdOfAFileWins() {
        StateRepository repository = new StateRepository(context);
        repository.save(state("READER_BOOK_ID_CACHE_-8", "/books/a.epub", now));
        repository.save(state("READER_BOOK_ID_CACHE_-7", "/books/a.epub", now - Const.ONE_DAY));
        repository.save(state("OTHER_KEY", "/books/a.epub", now - Const.TWO_DAY));

        // OTHER_KEY is older and holds the same value yet is not returned, so only reader id keys
        // are compared, and -7 beats -8 by being a day older.
        assertEquals("READER_BOOK_ID_CACHE_-7", repository.getOldestByValue("/books/a.epub", 7L).getKey());
        assertNull(repository.getOldestByValue("/books/b.epub", null));
    }

    private RealmReadingBook readingBook(String id, long time) {
        RealmReadingBook book = new RealmReadingBook();
        book.setId(id);
        book.setTime(time);
        return book;
    }

    @Test
    public void pagesRunNewestFirstAndEndWithTheRest() {
        ReadingBookRepository repository = new ReadingBookRepository(context);
        for (int i = 1; i <= 5; i++) {
            // b1 to b5 are aged 1 to 5 seconds. Saving b5 again with now makes the order b5, b1,
            // b2, b3, b4.
            repository.save(readingBook("b" + i, now - i * 1000L));
        }
        repository.save(readingBook("b5", now));

        // With pages of two, page 0 holds b5 and b1, page 1 holds b2 and b3, page 2 holds only b4,
        // and page 3 is empty.
        assertEquals(List.of("b5", "b1"), ids(repository.getAll(0, 2)));
        assertEquals(List.of("b2", "b3"), ids(repository.getAll(1, 2)));
        assertEquals(List.of("b4"), ids(repository.getAll(2, 2)));
        assertTrue(repository.getAll(3, 2).getRows().isEmpty());

        RealmReadingBook opened = new RealmReadingBook();
        opened.setId("b3");
        // Saved without a time, b3 is stamped with the current time and moves to the top of the
        // list.
        repository.save(opened);
        assertEquals("b3", repository.getAll(0, 1).getRows().get(0).getId());
        assertTrue(repository.getOne("b3").getTime() >= now);
    }

    private static List<String> ids(Page<RealmReadingBook> page) {
        return page.getRows().stream().map(RealmReadingBook::getId).collect(Collectors.toList());
    }

    private RealmDownloadedBook downloadedBook(String id, String bookType, String lang) {
        RealmDownloadedBook book = new RealmDownloadedBook();
        book.setId(id);
        book.setBookData("{\"id\":\"" + id + "\",\"bookType\":\"" + bookType + "\",\"lang\":\"" + lang + "\"}");
        book.setStatus("DOWNLOADED");
        return book;
    }

    @Test
    public void downloadedBooksFilterByTypeAndLanguage() throws Exception {
        DownloadedBookRepository repository = new DownloadedBookRepository(context);
        repository.save(downloadedBook("e1", "epub", "vi"));
        // The short sleeps give the three saves distinct times, so the order checked below is
        // fixed.
        Thread.sleep(2);
        repository.save(downloadedBook("a1", "audio", "vi"));
        Thread.sleep(2);
        repository.save(downloadedBook("e2", "epub", "en"));

        assertEquals(2, repository.countBy("epub", null));
        assertEquals(1, repository.countBy("epub", "en"));
        assertEquals(3, repository.countBy(null, null));
        // Passing true sorts newest first, giving e2 then e1. With false and a page size of 1,
        // page 0 is e1, page 1 is e2 and page 2 is empty.
        List<String> latestFirst = repository.filterBy(0, 10, "epub", null, true).getRows().stream()
                .map(RealmDownloadedBook::getId).collect(Collectors.toList());
        assertEquals(List.of("e2", "e1"), latestFirst);
        assertEquals("e1", repository.filterBy(0, 1, "epub", null, false).getRows().get(0).getId());
        assertEquals("e2", repository.filterBy(1, 1, "epub", null, false).getRows().get(0).getId());
        assertTrue(repository.filterBy(2, 1, "epub", null, false).getRows().isEmpty());
    }

    private RealmDownloadingFile downloadingFile(String id, String bookId, String chapterId, DownloadStatus status, long time) {
        RealmDownloadingFile file = new RealmDownloadingFile();
        file.setId(id);
        file.setBookId(bookId);
        file.setChapterId(chapterId);
        file.setStatus(status.name());
        file.setTime(time);
        return file;
    }

    @Test
    public void statusAndSizeUpdatesKeepTheRecordsPlace() {
        DownloadingFileRepository files = new DownloadingFileRepository(context);
        files.save(downloadingFile("f1", "b1", null, DownloadStatus.pending, now - 5000));
        files.updateDownloadSize("f1", 2048L);
        files.updateStatus("f1", DownloadStatus.failed.name(), "timeout");
        RealmDownloadingFile file = files.getOne("f1");
        assertEquals(2048L, file.getDownloadSize());
        assertEquals("failed", file.getStatus());
        assertEquals("timeout", file.getNote());
        // Neither the size nor the status update moved the record's time off now - 5000.
        assertEquals(now - 5000, file.getTime());
        // Once failed, f1 no longer counts as pending.
        assertTrue(files.getPendingFiles().isEmpty());
        // Updating an unknown id does not create a record.
        files.updateStatus("missing", DownloadStatus.failed.name(), "");
        assertFalse(files.isExists("missing"));

        DownloadedBookRepository books = new DownloadedBookRepository(context);
        books.save(downloadedBook("e1", "epub", "vi"));
        books.updateTotalSize("e1", 7_120_000L);
        // The filters read the type from bookData, so replacing the JSON moves e1 from epub to
        // pdf.
        books.updateBookData("e1", "{\"bookType\":\"pdf\"}");
        assertEquals(7_120_000L, books.getById("e1").get().getTotalSize());
        assertEquals(1, books.countBy("pdf", null));

        AcknowledgePurchaseRepository purchases = new AcknowledgePurchaseRepository(context);
        RealmAcknowledgePurchase purchase = new RealmAcknowledgePurchase();
        purchase.setOrderId("GPA.1");
        purchase.setPurchaseToken("token");
        purchase.setSate("waiting");
        purchases.save(purchase);
        purchases.updateState("GPA.1", "done");
        assertEquals("done", purchases.getById("GPA.1").get().getSate());
        assertEquals("token", purchases.getAll(0, Const.PAGE_SIZE_10).getRows().get(0).getPurchaseToken());
    }

    @Test
    public void theQueueKnowsItsPendingAndCurrentFiles() {
        DownloadingFileRepository files = new DownloadingFileRepository(context);
        files.save(downloadingFile("book1", "b1", null, DownloadStatus.cancelled, now - 3000));
        files.save(downloadingFile("book1-again", "b1", null, DownloadStatus.downloaded, now - 2000));
        files.save(downloadingFile("ch2", "b1", "c2", DownloadStatus.pending, now - 1000));
        // ch1 is saved after ch2 but is older, and the pending list follows time, giving ch1
        // before ch2.
        files.save(downloadingFile("ch1", "b1", "c1", DownloadStatus.pending, now - 1500));
        files.save(downloadingFile("ch3", "b1", "c3", DownloadStatus.downloading, now));
        files.save(downloadingFile("other", "b2", null, DownloadStatus.failed, now));

        assertEquals(List.of("ch1", "ch2"), files.getPendingFiles().stream().map(RealmDownloadingFile::getId).collect(Collectors.toList()));
        assertEquals("ch3", files.getDownloadingFiles().get(0).getId());
        // book1-again is newer than the cancelled book1, while ch3, though newer still, is not
        // returned for the book.
        assertEquals("book1-again", files.getCurrentByBookId("b1").getId());
        assertEquals("ch2", files.getCurrentByBookIdAndChapterId("b1", "c2").getId());
        assertNull(files.getCurrentByBookIdAndChapterId("b1", "c9"));

        // Six records go in and three remain: downloaded book1-again, cancelled book1 and failed
        // other are removed, leaving the pending ch1 and ch2 and the downloading ch3.
        files.deleteDownloadedFromTime(0L);
        assertEquals(3, files.getAll(0, Const.PAGE_SIZE_20).getRows().size());
        assertEquals("ch3", files.getAll(0, Const.PAGE_SIZE_20).getRows().get(0).getId());
        // Removes every record of b1 whatever its chapter or status.
        files.deleteByBookId("b1");
        assertTrue(files.getAll(0, Const.PAGE_SIZE_20).getRows().isEmpty());
    }
}
