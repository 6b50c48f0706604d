/*
 * Robolectric tests that download through BookDetailActivity's buttons and then check the stored
 * status, the stored Book and the notification. Book documents are written inline with single
 * quotes, which open turns into double quotes. cover and file build the nested JSON, with file:
 * URLs under BookJobs.DIR so the fetch reads local files. Their hashes come from BookJobs.sha256
 * or are altered. After a click, BookJobs.run(6) gives the queued work time.
 * DownloadingFileRepository then gives each download's status, and DownloadedBookRepository the
 * Book kept for it.
 */
package com.nortazo.orange.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Downloads through the detail screen's buttons: the queue, WorkManager's DownloadFileWorker
 * fetching the file's URL, the hash check and the downloaded record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class DownloadJobsTest {

    @After
    public void tearDown() throws Exception {
        BookJobs.fresh();
    }

    @Test
    public void downloadABookAndChaptersWithTheHashCheck() throws Exception {
        // As Android does at the app's start: the manifest's provider initializes WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.nortazo.orange.androidx-startup");
        BookJobs.start(MainActivity.class, new Intent());
        DownloadingFileRepository downloading = new DownloadingFileRepository(RuntimeEnvironment.getApplication());
        DownloadedBookRepository downloaded = new DownloadedBookRepository(RuntimeEnvironment.getApplication());

        // open swaps every single quote for a double quote, so no value in these documents may
        // contain an apostrophe.
        BookDetailActivity dune = open("{'id':'b1','name':'Dune','author':{'id':'a1','name':'Frank Herbert'},'bookType':'epub','time':1,"
                + "'category':{'id':'c1'},'statistic':{},'cover':" + cover() + ",'bookFile':" + file("f-b1", BookJobs.sha256("dune.epub")) + "}");
        BookJobs.click(dune.findViewById(R.id.layoutBtnDownload));
        BookJobs.run(6);
        assertEquals(DownloadStatus.downloaded.name(), downloading.getCurrentByBookId("b1").getStatus());
        Book stored = JsonUtils.jsonToObject(downloaded.getById("b1").get().getBookData(), new TypeToken<Book>() {});
        assertTrue(stored.isOffline());
        // The stored file holds the 13 characters "the book Dune", matching the size of 13 that
        // file declares.
        assertEquals("the book Dune", new String(java.nio.file.Files.readAllBytes(new java.io.File(stored.getBookFile().getLocalFile()).toPath())));

        // A file whose content doesn't match its hash is tried again and fails.
        BookDetailActivity emma = open("{'id':'b3','name':'Emma','author':{'id':'a2','name':'Jane Austen'},'bookType':'epub','time':2,"
                + "'category':{'id':'c2'},'statistic':{},'cover':" + cover() + ",'bookFile':" + file("f-b3", "00" + BookJobs.sha256("dune.epub").substring(2)) + "}");
        BookJobs.click(emma.findViewById(R.id.layoutBtnDownload));
        BookJobs.run(6);
        assertEquals(DownloadStatus.failed.name(), downloading.getCurrentByBookId("b3").getStatus());
        assertFalse(downloaded.isExists("b3"));

        // The story's last chapter asks for the plan; its first downloads.
        String chapter = "{'id':'chN','bookId':'b4','name':'Chapter N','weight':N,'chapterFile':" + file("f-chN", BookJobs.sha256("story-1.epub"))
                .replace("dune.epub", "story-1.epub") + "}";
        BookDetailActivity story = open("{'id':'b4','name':'Night Watch Tales','author':{'id':'a3','name':'Mara Quill'},'bookType':'story_epub','status':'Full',"
                + "'supplementCategories':[{'id':'c3'}],'time':3,'statistic':{},'cover':" + cover() + ",'chapters':[" + chapter.replace("N", "1") + ","
                + chapter.replace("N", "2") + "," + chapter.replace("N", "3") + "]}");
        // The contents list is read straight from fragmentContainer without selecting a tab.
        RecyclerView toc = story.findViewById(R.id.fragmentContainer).findViewById(R.id.recyclerView);
        // Row 0 is ch3, since the list starts with the highest chapter. Its download opens the
        // plan sheet instead and records nothing for ch3.
        BookJobs.click(toc.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutDownload));
        assertNotNull(story.getSupportFragmentManager().findFragmentByTag("requiredSubsPlanBottomDialog"));
        assertEquals(null, downloading.getCurrentByBookIdAndChapterId("b4", "ch3"));
        // Row 2 is ch1, which downloads.
        BookJobs.click(toc.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layoutDownload));
        BookJobs.run(6);
        assertEquals(DownloadStatus.downloaded.name(), downloading.getCurrentByBookIdAndChapterId("b4", "ch1").getStatus());
        Book storedStory = JsonUtils.jsonToObject(downloaded.getById("b4").get().getBookData(), new TypeToken<Book>() {});
        // Only ch1 gets a local file in the stored story; each chapter's id is the assertion
        // message.
        for (com.nortazo.orange.model.Chapter c : storedStory.getChapters()) {
            assertEquals(c.getId(), "ch1".equals(c.getId()), c.getChapterFile().getLocalFile() != null);
        }
    }

    @Test
    public void aDownloadRefusedByItsHashCheckIsNotifiedAsFailed() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.nortazo.orange.androidx-startup");
        BookJobs.start(MainActivity.class, new Intent());
        // Emma's whole file arrives, but its hash doesn't match.
        BookJobs.click(BookTabsJobsTest.open("b3").findViewById(R.id.layoutBtnDownload));
        BookJobs.run(6);
        assertEquals("Failed", notice("Emma"));
    }

    /** The text of the download notification with this title. */
    static String notice(String title) {
        // Finds a posted notification whose title equals the given one. The first match wins, and
        // null is returned when none matches. String.valueOf turns a missing title into "null", so
        // it matches no real title.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    static BookDetailActivity open(String book) throws Exception {
        return BookJobs.start(BookDetailActivity.class, new Intent().putExtra("book", book.replace('\'', '"'))).get();
    }

    private static String cover() {
        // The cover's URL also points at story-1.epub under BookJobs.DIR, so it loads from a local
        // file.
        return "{'id':'cover','url':'" + BookJobs.DIR.toURI() + "story-1.epub','ext':'png','time':1}";
    }

    private static String file(String id, String hash) {
        // Every file points at dune.epub with a size of 13; chapter files change the URL
        // afterwards through replace.
        return "{'id':'" + id + "','url':'" + BookJobs.DIR.toURI() + "dune.epub','ext':'epub','size':13,'time':1,'hash':'" + hash + "'}";
    }
}
