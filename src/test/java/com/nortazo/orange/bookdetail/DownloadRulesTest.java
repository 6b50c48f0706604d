/*
 * Tests of two download rules, with Robolectric giving an application Context. One is
 * FileCacheUtils' retrying fetch with its digest check, against a local HttpServer that counts
 * requests. The other is DownloadFileWorkerService's queue, seen through DownloadFileWorker's
 * static QUEUE, EVENT_MAP and QUEUE_LOCK. Those static fields outlive a test, so tearDown empties
 * them, releases the lock and stops the server.
 */
package com.nortazo.orange.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.event.OnNewDownloadingFileEvent;
import com.nortazo.orange.service.DownloadFileWorker;
import com.nortazo.orange.service.DownloadFileWorkerService;
import com.nortazo.orange.utils.FileCacheUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules downloads rest on: retries with the hash check, and the queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Stays null in tests that start no server, which tearDown checks.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DownloadFileWorker.QUEUE.clear();
        DownloadFileWorker.EVENT_MAP.clear();
        DownloadFileWorker.QUEUE_LOCK.set(false);
    }

    @Test
    public void aFileIsFetchedAgainUntilItsHashMatchesAndAVerifiedCopyIsKept() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = "the book Dune".getBytes();
            // The length sent is the body's 13 bytes, and each request adds one to hits.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dune.epub";
        String hash = "0000000000000000000000000000000000000000000000000000000000000000";
        // With 3 tries and a hash the body does not match, the result is null after exactly three
        // fetches.
        assertNull(FileCacheUtils.downloadBookWithRetry(3, context, url, "f1", "local_", "epub", hash, 1));
        assertEquals(3, hits.get());
        // Writes the same text into BookJobs.DIR so sha256 yields the digest of what the server
        // sends.
        BookJobs.write("dune.epub", "the book Dune");
        String path = FileCacheUtils.downloadBookWithRetry(3, context, url, "f1", "local_", "epub", BookJobs.sha256("dune.epub"), 1);
        assertNotNull(path);
        // A matching digest keeps the first fetch: one more request, four in all.
        assertEquals(4, hits.get());
        // The copy on disk matches, so it is used without another fetch.
        assertEquals(path, FileCacheUtils.downloadBookWithRetry(3, context, url, "f1", "local_", "epub", BookJobs.sha256("dune.epub"), 1));
        assertEquals(4, hits.get());
        // Audio is checked against its MD5: a matching download is kept at the first fetch.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("the book Dune".getBytes())));
        assertNotNull(FileCacheUtils.downloadBookWithRetryMd5(3, context, url, "f2", "audio_", "mp3", md5, 1));
        // The MD5 matches at the first try, so one more fetch makes five.
        assertEquals(5, hits.get());
    }

    @Test
    public void theQueueKeepsRequestsInOrderAndARepeatedRequestOnce() throws Exception {
        // While a download runs, the queue waits.
        DownloadFileWorker.QUEUE_LOCK.set(true);
        // f1 is requested twice, and the queue below keeps it once, in its first place.
        for (String id : new String[]{"f1", "f2", "f1"}) {
            Book book = new Book();
            book.setId("b-" + id);
            book.setName("Book " + id);
            File file = new File();
            file.setId(id);
            OnNewDownloadingFileEvent event = new OnNewDownloadingFileEvent(book, file);
            event.setEventId(id);
            DownloadFileWorkerService.getInstance().addQueue(event);
            // run(0.5) after each add lets it be handled before the next, so the order holds.
            BookJobs.run(0.5);
        }
        assertEquals("[f1, f2]", DownloadFileWorker.QUEUE.toString());
        // Once it ends, the next one is taken, first in first out.
        DownloadFileWorker.QUEUE_LOCK.set(false);
        // With the lock released, run(1.5) lets the head, f1, be taken, leaving f2.
        BookJobs.run(1.5);
        assertEquals("[f2]", DownloadFileWorker.QUEUE.toString());
    }
}
