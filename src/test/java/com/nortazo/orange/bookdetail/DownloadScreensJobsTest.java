/*
 * Drives the download screens end to end under Robolectric. Tests build book JSON whose files
 * point at BookJobs.DIR or at a throttled HttpServer, and most of them open MainActivity first.
 * BookJobs.run then advances the app's work, and the tests check the repositories, the files on
 * disk and the rows shown. DownloadActivity, DownloadManagerActivity and the book detail sheets
 * are reached through BookJobs.start and the open helpers of DownloadJobsTest and
 * BookTabsJobsTest. The server field is shared by serveSlowly and tearDown, which stops it before
 * BookJobs.fresh runs. Confirmation dialogs go through yes, and manager rows are read only after
 * list has laid them out.
 */
package com.nortazo.orange.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.google.gson.reflect.TypeToken;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.DownloadActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.RealmDownloadingFile;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.ui.activity.bookdetail.toc.TocFragment;
import com.nortazo.orange.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/** DownloadActivity with offline audio, the download manager, and deleting a downloaded book or chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class DownloadScreensJobsTest {

    /**
     * Set only by serveSlowly and still null in tests that download from file URIs, which is why
     * tearDown checks it.
     */
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges, so a transfer that is
            // still writing does not hold up the next test.
            server.stop(0);
        }
        BookJobs.fresh();
    }

    @Test
    public void anAudioBookDownloadsAndPlaysFromTheLocalServer() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        BookJobs.write("part1.mp3", "ID3 audio bytes");
        // The chapter href is the file URI of part1.mp3 inside BookJobs.DIR, and the manifest uses
        // that same href as its single readingOrder entry and its single toc entry.
        String part = BookJobs.DIR.toURI() + "part1.mp3";
        // The JSON is written with single quotes and becomes valid by replacing each one with a
        // double quote, as is done for the book JSON below.
        BookJobs.write("audio.json", ("{'links':[{'rel':'self','href':'x'}],'readingOrder':[{'href':'" + part + "'}],'toc':[{'href':'" + part + "'}]}").replace('\'', '"'));
        // The book has one chapter p1 whose href matches the manifest entry, and its cover also
        // points at part1.mp3.
        String book = "{'id':'b5','name':'Dune read aloud','bookType':'audio','time':5,'author':{'id':'a1','name':'Frank Herbert'},"
                + "'bookFile':{'id':'f-b5','url':'" + BookJobs.DIR.toURI() + "audio.json','ext':'json','time':1},"
                + "'cover':{'id':'cv-b5','url':'" + BookJobs.DIR.toURI() + "part1.mp3','ext':'png','time':1},"
                + "'chapters':[{'id':'p1','bookId':'b5','name':'Part 1','href':'" + part + "','weight':1,'time':1}]}";
        // The book travels as JSON in the "book" extra, and get() returns the created activity.
        DownloadActivity activity = BookJobs.start(DownloadActivity.class, new Intent().putExtra("book", book.replace('\'', '"'))).get();
        BookJobs.run(5);
        assertTrue(((TextView) activity.findViewById(R.id.txtNotice)).getText().toString().length() > 0);
        Book stored = JsonUtils.jsonToObject(new DownloadedBookRepository(RuntimeEnvironment.getApplication()).getById("b5").get().getBookData(), new TypeToken<Book>() {});
        String href = stored.getChapters().get(0).getHref();
        // After the download, the stored chapter href no longer points at the source file but at
        // the app's local server, with the file named in the f parameter.
        assertTrue(href, href.startsWith("http://localhost:10091?f="));
        // The local server plays the chapter from its downloaded copy, a range at a time.
        HttpURLConnection connection = (HttpURLConnection) new URL(href).openConnection();
        // In "ID3 audio bytes", indices 4 to 8 inclusive spell "audio". 206 is HTTP's partial
        // content answer to a Range request.
        connection.setRequestProperty("Range", "bytes=4-8");
        assertEquals(206, connection.getResponseCode());
        assertEquals("audio", new String(connection.getInputStream().readAllBytes()));
        // A file outside the app's own folder, such as the one the chapter was downloaded from, is refused.
        String outside = "http://localhost:10091?f=" + DataUtils.base64EncodeNoWrap(new File(BookJobs.DIR, "part1.mp3").getPath());
        assertEquals(403, ((HttpURLConnection) new URL(outside).openConnection()).getResponseCode());
    }

    /**
     * Builds a download record whose id doubles as its file id, with book id "b-" plus the id, a
     * fixed size of 100 and minimal book JSON. The time argument sets its place in the manager's
     * list.
     */
    private static RealmDownloadingFile record(String id, DownloadStatus status, long time) {
        RealmDownloadingFile file = new RealmDownloadingFile();
        file.setId(id);
        file.setFileId(id);
        file.setBookId("b-" + id);
        file.setFileName(id + ".epub");
        file.setFileSize(100L);
        file.setStatus(status.name());
        file.setBookData("{\"id\":\"b-" + id + "\",\"name\":\"Book " + id + "\"}");
        file.setTime(time);
        return file;
    }

    @Test
    public void theDownloadManagerStopsDeletesOneAndClearsHistory() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        DownloadingFileRepository repository = new DownloadingFileRepository(RuntimeEnvironment.getApplication());
        // Times 4, 3, 2 and 1 put the rows in descending time order, with running at position 0
        // and old at position 3, as the clicks below rely on.
        repository.save(record("running", DownloadStatus.downloading, 4));
        repository.save(record("done", DownloadStatus.downloaded, 3));
        repository.save(record("broken", DownloadStatus.failed, 2));
        repository.save(record("old", DownloadStatus.downloaded, 1));
        DownloadManagerActivity activity = BookJobs.start(DownloadManagerActivity.class, new Intent()).get();
        RecyclerView list = list(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        // Stop the running one.
        View running = list.findViewHolderForAdapterPosition(0).itemView;
        // Of the four records, the downloading one is shown here with a visible stop control.
        assertEquals(View.VISIBLE, running.findViewById(R.id.layoutStop).getVisibility());
        BookJobs.click(running.findViewById(R.id.layoutStop));
        assertEquals(DownloadStatus.cancelled.name(), repository.getOne("running").getStatus());
        // Delete one through its menu.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.cardViewDownloadItem).performLongClick();
        BookJobs.run(1);
        shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.btnDelete));
        yes();
        assertNull(repository.getOne("old"));
        assertEquals(3, list.getAdapter().getItemCount());
        // Clear the history: only what is still downloading would stay.
        BookJobs.click(activity.findViewById(R.id.layoutClearHistory));
        // "running" was already cancelled above, so no record is still downloading, and both the
        // stored history and the adapter end up empty.
        yes();
        BookJobs.run(1);
        assertEquals(0, repository.getAll(1, 20).getRows().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The manager's list, laid out. */
    private static RecyclerView list(DownloadManagerActivity activity) {
        // Measuring and laying out by hand makes the RecyclerView bind its rows, because
        // findViewHolderForAdapterPosition finds no holder before a layout pass. A width of 360 px
        // matches the w360dp qualifier at mdpi, where one dp is one pixel.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1400);
        return list;
    }

    /**
     * Reads the text of the TextView with the given id in the row at position, so list must have
     * laid the rows out first.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void aFinishedDownloadShowsItsFullSizeAndDownloadedInTheManagerAndTheNotification() throws Exception {
        // Registers androidx.startup's InitializationProvider under the app's authority so that
        // its declared initializers run, as they do when the app starts on a device.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.nortazo.orange.androidx-startup");
        BookJobs.start(MainActivity.class, new Intent());
        // 2.2 KB, read in three chunks of which the first one's size is written too.
        BookJobs.write("long.epub", "the book Dune".repeat(174));
        // The hash field carries the SHA-256 of the file just written, so the downloaded bytes
        // match the hash the book declares.
        String file = "{'id':'f-b9','url':'" + BookJobs.DIR.toURI() + "long.epub','ext':'epub','size':2262,'time':1,'hash':'" + BookJobs.sha256("long.epub") + "'}";
        BookJobs.click(DownloadJobsTest.open("{'id':'b9','name':'Dune in full','author':{'id':'a1','name':'Frank Herbert'},'bookType':'epub','time':1,"
                + "'category':{'id':'c1'},'statistic':{},'cover':{'id':'cover','url':'" + BookJobs.DIR.toURI() + "story-1.epub','ext':'png','time':1},'bookFile':" + file + "}")
                .findViewById(R.id.layoutBtnDownload));
        BookJobs.run(6);
        RecyclerView list = list(BookJobs.start(DownloadManagerActivity.class, new Intent()).get());
        assertEquals("Downloaded", row(list, 0, R.id.txtStatus));
        assertEquals("2.2 KB / 2.2 KB", row(list, 0, R.id.txtProgress));
        assertEquals("Downloaded", DownloadJobsTest.notice("Dune in full"));
    }

    @Test
    public void aStoppedDownloadStaysCancelledAndTheNextOneStarts() throws Exception {
        // At 1 KB per half second, 60 KB takes about 30 seconds, so this book is still
        // transferring when it is stopped.
        String url = serveSlowly(60);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.nortazo.orange.androidx-startup");
        BookJobs.start(MainActivity.class, new Intent());
        BookJobs.click(DownloadJobsTest.open("{'id':'b8','name':'Slow Dune','author':{'id':'a1','name':'Frank Herbert'},'bookType':'epub','time':1,'category':{'id':'c1'},'statistic':{},"
                + "'cover':{'id':'cover','url':'" + BookJobs.DIR.toURI() + "story-1.epub','ext':'png','time':1},'bookFile':{'id':'f-b8','url':'" + url + "','ext':'epub','size':61440,'time':1}}")
                .findViewById(R.id.layoutBtnDownload));
        // Dune waits behind it.
        BookJobs.click(BookTabsJobsTest.open("b1").findViewById(R.id.layoutBtnDownload));
        // Book b1 was queued after b8, so it is the newer record and takes row 0, leaving b8 at
        // row 1.
        RecyclerView list = list(BookJobs.start(DownloadManagerActivity.class, new Intent()).get());
        assertEquals("Slow Dune", row(list, 1, R.id.txtTitle));
        BookJobs.click(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutStop));
        // Six seconds of work after the stop let the queue move on to b1 and finish it.
        BookJobs.run(6);
        DownloadingFileRepository repository = new DownloadingFileRepository(RuntimeEnvironment.getApplication());
        assertEquals(DownloadStatus.cancelled.name(), repository.getCurrentByBookId("b8").getStatus());
        DownloadedBookRepository downloaded = new DownloadedBookRepository(RuntimeEnvironment.getApplication());
        assertFalse(downloaded.isExists("b8"));
        // The local copy's name is computed from the same URL, file id, extension and time the
        // book declares, and that file must not remain after the stop.
        assertFalse(new File(FileCacheUtils.calcDownloadFileName(RuntimeEnvironment.getApplication(), url, "f-b8", "local_", "epub", 1)).exists());
        assertEquals(DownloadStatus.downloaded.name(), repository.getCurrentByBookId("b1").getStatus());
    }

    @Test
    public void aDownloadGoesOnWhileItsScreenIsAway() throws Exception {
        // At 1 KB per half second, 8 KB takes about 4 seconds.
        String book = "{'id':'b9','name':'Slow Emma','bookType':'epub','time':1,'author':{'id':'a2','name':'Jane Austen'},"
                + "'cover':{'id':'cv-b9','url':'" + BookJobs.DIR.toURI() + "story-1.epub','ext':'png','time':1},"
                + "'bookFile':{'id':'f-b9','url':'" + serveSlowly(8) + "','ext':'epub','time':1}}";
        ActivityController<DownloadActivity> screen = BookJobs.start(DownloadActivity.class, new Intent().putExtra("book", book.replace('\'', '"')));
        // 1.5 s pass before the pause, 0.5 s while the screen is stopped and 5 s after it resumes,
        // 7 s in all. That covers the 4 s transfer only if the download keeps going while the
        // screen is away.
        BookJobs.run(1.5);
        // The user switches to another app for a moment and comes back.
        screen.pause().stop();
        BookJobs.run(0.5);
        screen.restart().start().resume();
        BookJobs.run(5);
        assertTrue(new DownloadedBookRepository(RuntimeEnvironment.getApplication()).isExists("b9"));
    }

    /** A book served slowly, 1 KB each half second; its URL. */
    private String serveSlowly(int kilobytes) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reads back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length is the full kilobytes times 1024, so the client expects the
            // whole body and cannot finish before the last chunk arrives.
            exchange.sendResponseHeaders(200, kilobytes * 1024);
            try {
                for (int i = 0; i < kilobytes; i++) {
                    exchange.getResponseBody().write(new byte[1024]);
                    exchange.getResponseBody().flush();
                    // With no executor set, handlers run on the thread that start() creates, so
                    // this sleep also delays any other request to this server.
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                // The client went away.
            }
            // Reached whether or not the write loop failed, so the exchange is closed in both
            // cases.
            exchange.close();
        });
        server.start();
        // The context is registered at "/" and answers any path, so the file name in the URL only
        // gives the download a name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.epub";
    }

    /**
     * Presses the positive button of the most recently shown dialog, cast to AlertDialog. It then
     * gives the app one second of work so that the confirmed action completes.
     */
    private static void yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BookJobs.run(1);
    }

    @Test
    public void aDownloadedBookAndADownloadedChapterAreDeleted() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.nortazo.orange.androidx-startup");
        BookJobs.start(MainActivity.class, new Intent());
        DownloadedBookRepository downloaded = new DownloadedBookRepository(RuntimeEnvironment.getApplication());
        BookDetailActivity dune = BookTabsJobsTest.open("b1");
        BookJobs.click(dune.findViewById(R.id.layoutBtnDownload));
        BookJobs.run(5);
        // The stored book JSON holds the path of the downloaded copy. Keeping it lets the test
        // check later that the file itself is removed.
        String local = JsonUtils.jsonToObject(downloaded.getById("b1").get().getBookData(), new TypeToken<Book>() {}).getBookFile().getLocalFile();
        assertTrue(new File(local).exists());
        // Opened again, the book is the downloaded copy.
        dune = BookTabsJobsTest.open("b1");
        // With the book already stored, the download button opens the bottom sheet tagged
        // "bookDownloadedBottomDialog" instead of downloading again.
        BookJobs.click(dune.findViewById(R.id.layoutBtnDownload));
        DialogFragment sheet = (DialogFragment) dune.getSupportFragmentManager().findFragmentByTag("bookDownloadedBottomDialog");
        BookJobs.click(sheet.getDialog().findViewById(R.id.layoutDelete));
        yes();
        BookJobs.run(1);
        assertFalse(downloaded.isExists("b1"));
        assertFalse(new File(local).exists());

        BookDetailActivity story = BookTabsJobsTest.open("b4");
        RecyclerView toc = BookTabsJobsTest.tab(story, 0, TocFragment.class).findViewById(R.id.recyclerView);
        // Downloading the chapter at position 2 of the table of contents is enough for book b4 to
        // be stored.
        BookJobs.click(toc.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layoutDownload));
        BookJobs.run(5);
        assertTrue(downloaded.isExists("b4"));
        story = BookTabsJobsTest.open("b4");
        toc = BookTabsJobsTest.tab(story, 0, TocFragment.class).findViewById(R.id.recyclerView);
        // Pressing the same chapter's download control again opens the sheet tagged
        // "chapterDownloadedBottomDialog".
        BookJobs.click(toc.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layoutDownload));
        DialogFragment chapter = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag("chapterDownloadedBottomDialog");
        BookJobs.click(chapter.getDialog().findViewById(R.id.layoutDelete));
        yes();
        BookJobs.run(1);
        // Its only chapter gone, the story is no longer kept.
        assertFalse(downloaded.isExists("b4"));
    }
}
