/*
 * Exercises BookUtils against the reader app held by R23ServerHolder, inside a bare
 * AppCompatActivity. Each BookUtils call reports back by posting a Message to the test's handler
 * on the main looper. next() waits for the next message, where what 0 means success and 1 means
 * failure. The tests cover saving and reading a book's progression, opening a small hand-built
 * EPUB in ReaderActivity, and backing up then restoring the reader's database.
 */
package org.readium.r2.testapp.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.nortazo.orange.r23.R23ServerHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.shared.publication.Publication;
import org.readium.r2.testapp.data.model.Book;
import org.readium.r2.testapp.reader.ReaderActivity;
import org.readium.r2.testapp.reader.ReaderActivityContract;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookUtilsTest {

    private AppCompatActivity activity;
    private ActivityResultLauncher<ReaderActivityContract.Arguments> launcher;
    private final List<Message> messages = new ArrayList<>();
    /**
     * Each message is copied with Message.obtain because the looper recycles the original once the
     * callback returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

    @Before
    public void setUp() {
        // The reader app is created before the activity so that bookUtils() can fetch it.
        R23ServerHolder.getInstance().onCreate(RuntimeEnvironment.getApplication());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        activity = controller.get();
        // androidx refuses result registration once the activity is STARTED. The order is
        // therefore create(), then register, then start and resume.
        launcher = activity.registerForActivityResult(new ReaderActivityContract(), result -> { });
        controller.start().resume();
    }

    private Message next() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper on each
        // pass so posted messages get handled. If no message arrives, get(size) throws and the
        // test fails.
        int size = messages.size();
        for (int i = 0; i < 500 && messages.size() == size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages.get(size);
    }

    private BookUtils bookUtils() {
        // A new BookUtils is built for each call over the same activity, reader app and launcher.
        return new BookUtils(activity, R23ServerHolder.getInstance().getR23App(), launcher);
    }

    @Test
    public void progressionIsSavedForANewBookAndReadBack() throws Exception {
        String locator = "{\"href\":\"OEBPS/ch2.xhtml\",\"type\":\"application/xhtml+xml\","
                + "\"locations\":{\"progression\":0.5,\"totalProgression\":0.75},\"text\":{\"highlight\":\"x\"}}";
        bookUtils().saveProgression(42L, locator, "Title", null, null, handler);
        assertEquals(0, next().what);

        bookUtils().getProgression(42L, handler);
        Message progression = next();
        assertEquals(0, progression.what);
        // The read-back gives the locator's totalProgression, 0.75, not the chapter's progression,
        // 0.5.
        assertEquals(0.75, (Double) progression.obj, 0);

        bookUtils().getBookMediaType(42L, handler);
        assertEquals("application/epub+zip", next().obj);

        // A locator without an href is refused, and book 43 was never saved, so both calls report
        // 1.
        bookUtils().saveProgression(42L, "{\"title\":\"no href\"}", null, null, null, handler);
        assertEquals(1, next().what);
        bookUtils().getProgression(43L, handler);
        assertEquals(1, next().what);
    }

    @Test
    public void openBookReadsTheEpubAndStartsTheReaderAtTheChapterAsked() throws Exception {
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.epub");
        // A minimal EPUB: container.xml points at OEBPS/content.opf, whose spine lists two
        // chapters and whose nav document gives the table of contents.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            String[][] entries = {
                    {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                    {"OEBPS/content.opf", "<package><metadata><dc:title>Book</dc:title></metadata><manifest>"
                            + "<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                            + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                            + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                            + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                    {"OEBPS/nav.xhtml", "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">One</a></li>"
                            + "<li><a href=\"ch2.xhtml#s\">Two</a></li></ol></nav></body></html>"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Book book = new Book(7L, 0L, "file://" + epub.getPath(), "Book", "Author", "", null, "application/epub+zip");
        // The chapter href carries the fragment "#s" so that the reader's initial location can be
        // checked.
        bookUtils().openBookDelegate(book, activity, handler, "OEBPS/ch2.xhtml#s", "Two", "text/html", null, null);
        assertEquals(0, next().what);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        Publication publication = R23ServerHolder.getInstance().getR23App().getReaderRepository().get(7L).getPublication();
        // Hrefs in the package document are resolved against its OEBPS folder. The reading order
        // follows the spine and leaves the nav document out.
        assertEquals("[OEBPS/ch1.xhtml, OEBPS/ch2.xhtml]", publication.getReadingOrder().stream().map(l -> l.getHref().toString()).toList().toString());
        assertEquals("Two", publication.getTableOfContents().get(1).getTitle());
        assertEquals("[s]", R23ServerHolder.getInstance().getR23App().getReaderRepository().get(7L)
                .getInitialLocation().getLocations().getFragments().toString());
    }

    @Test
    public void theReadersDatabaseIsRestoredFromItsBackup() throws Exception {
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reader.json");
        // The backup is written before book 44 exists.
        bookUtils().backupDb(backup.getParent(), backup.getName(), handler);
        assertEquals(0, next().what);
        bookUtils().saveProgression(44L, "{\"href\":\"OEBPS/ch1.xhtml\",\"type\":\"application/xhtml+xml\"}", "Title", null, null, handler);
        assertEquals(0, next().what);

        // The restore puts back the rows of the backup: the book saved after it is gone.
        bookUtils().restoreDb(backup.getPath(), handler);
        assertEquals(0, next().what);
        bookUtils().getProgression(44L, handler);
        assertEquals(1, next().what);
    }
}
