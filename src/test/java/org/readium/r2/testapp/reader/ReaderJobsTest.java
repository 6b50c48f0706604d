/*
 * Runs the reader from the app's own screens. Books are described as JSON and saved under
 * LAST_BOOK_NAVIGATE, BookDetailActivity opens them, and the test waits for ReaderActivity to
 * start and then follows it. One test reads, moves to the next chapter, quotes a selection and
 * then checks the home list's progress bar. The other opens chapters from the detail screen's
 * table of contents, for EPUBs with and without an OEBPS folder. ReaderTest's helpers read the
 * navigator's text and href, and tearDown ends the AppRun state each test leaves.
 */
package org.readium.r2.testapp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.nortazo.orange.AppRun;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.bookdetail.localtoc.LocalTocFragment;
import com.nortazo.orange.ui.common.AppShareData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.navigator.OverflowableNavigator;
import org.readium.r2.testapp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The reader from the app's start: a book's detail screen opens it, a quote reaches QuoteDialog, home shows the progress. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderJobsTest {

    @After
    public void tearDown() {
        AppRun.end();
    }

    @Test
    public void opensFromTheDetailScreenQuotesAndHomeShowsTheProgress() throws Exception {
        AppRun.data("/settings/store.json", null);
        File file = ReaderTest.epub("Chapter one.", "Chapter two with words.");
        String book = ("{'id':'b1','name':'Dune','author':{'id':'a1','name':'Frank Herbert'},'bookType':'epub','time':1,'statistic':{},"
                + "'bookFile':{'id':'f-b1','numId':101,'url':'" + file.toURI() + "','ext':'epub','time':1}}").replace('\'', '"');
        // The flag is reset first so that the wait below sees this MainActivity's load, not one
        // from an earlier test. 15 is the limit passed to runUntil.
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(false);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.runUntil(AppShareData.MAIN_SCREEN_LOADED_DONE::get, 15);
        // Home is paused and stopped so the detail screen and the reader come on top of it, and so
        // it can be restarted later.
        home.pause().stop();
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_BOOK_NAVIGATE", book));
        BookDetailActivity detail = AppRun.open(BookDetailActivity.class, "bookId", "b1");
        AppRun.click(detail, com.nortazo.orange.R.id.layoutDocSach);
        // The click starts the reader asynchronously, so the test waits until an activity start is
        // pending before following it.
        AppRun.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10);
        ReaderActivity reader = (ReaderActivity) AppRun.follow();
        VisualReaderFragment fragment = ReaderTest.visualFragment(reader);
        OverflowableNavigator navigator = (OverflowableNavigator) fragment.getNavigator();
        assertTrue(ReaderTest.shownText(navigator).contains("Chapter one."));

        View view = ((Fragment) navigator).requireView();
        // A tap in the centre of the page comes before the next-chapter click.
        ReaderTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        reader.findViewById(R.id.layoutNextChapter).performClick();
        // Waits until the navigator reports the second chapter's href.
        ReaderTest.waitFor(() -> ReaderTest.href(navigator).equals("OEBPS/ch2.xhtml"));

        // A quoted selection reaches MyApplication, which opens QuoteDialog over the reader.
        TextView text = ReaderTest.textView(navigator);
        int start = text.getText().toString().indexOf("with");
        // Selects the four characters of "with" in the chapter text. It then runs the fragment's
        // custom action-mode callback with its quote item, as a selection made by the user would.
        Selection.setSelection((Spannable) text.getText(), start, start + 4);
        ActionMode mode = text.startActionMode(fragment.getCustomSelectionActionModeCallback());
        fragment.getCustomSelectionActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(R.id.quote));
        AppRun.run(1);
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("quoteDialog"));

        // Back home, the continue-reading list shows the book at its saved progress: the start of the second of two chapters.
        reader.finish();
        AppRun.end();
        // The reader is finished and AppRun is ended before home is restarted, so home is on top
        // again and reloads its continue-reading list.
        home.restart().start().resume();
        RecyclerView list = home.get().findViewById(com.nortazo.orange.R.id.recyclerViewContinuousReading);
        // The progress bar fills only after the list loads, so the test waits for a non-zero value
        // before reading it.
        AppRun.runUntil(() -> percentage(list) > 0, 10);
        home.pause().stop().destroy();
        assertEquals(50.0, percentage(list), 0.1);
    }

    @Test
    public void aChapterTappedInTheTableOfContentsOpensAtThatChapter() throws Exception {
        AppRun.data("/settings/store.json", null);
        AppRun.main();
        // dune.epub's package document is OEBPS/content.opf; a copy without the folder has it at the root.
        File folder = File.createTempFile("dune", ".epub");
        File root = File.createTempFile("dune", ".epub");
        // The folder copy is the resource unchanged. The root copy drops "OEBPS/" from each
        // entry's name and from its text, so the container and the paths inside point at the root.
        Files.copy(getClass().getResourceAsStream("/books/dune.epub"), folder.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (ZipInputStream in = new ZipInputStream(getClass().getResourceAsStream("/books/dune.epub"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(root))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName().replace("OEBPS/", "")));
                out.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("OEBPS/", "").getBytes(StandardCharsets.UTF_8));
            }
        }
        ActivityController<BookDetailActivity> detail = downloaded("b5", 105, folder);
        // Rows 2 and 0 of the folder copy open at the third and first chapters, with OEBPS in the
        // href.
        assertEquals("OEBPS/c2.xhtml", openChapter(detail.get(), 2, "Book Three"));
        assertEquals("OEBPS/c0.xhtml", openChapter(detail.get(), 0, "Book One"));
        // The next book's screen comes on top of this one.
        detail.pause().stop();
        // The root copy opens the same row at an href without the folder.
        assertEquals("c2.xhtml", openChapter(downloaded("b6", 106, root).get(), 2, "Book Three"));
    }

    private static ActivityController<BookDetailActivity> downloaded(String id, int numId, File epub) throws Exception {
        // offline and localFile mark the book as downloaded at the EPUB's path. The same JSON goes
        // into the downloaded-book repository and into LAST_BOOK_NAVIGATE.
        String book = ("{'id':'" + id + "','name':'Dune','author':{'id':'a1','name':'Frank Herbert'},'bookType':'epub','time':1,'statistic':{},'offline':true,"
                + "'bookFile':{'id':'f-" + id + "','numId':" + numId + ",'url':'" + epub.toURI() + "','localFile':'" + epub.getPath() + "','ext':'epub','time':1}}").replace('\'', '"');
        RealmDownloadedBook downloaded = new RealmDownloadedBook();
        downloaded.setId(id);
        downloaded.setBookData(book);
        new DownloadedBookRepository(RuntimeEnvironment.getApplication()).save(downloaded);
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_BOOK_NAVIGATE", book));
        // setup() takes the detail activity through create, start and resume.
        return Robolectric.buildActivity(BookDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("bookId", id)).setup();
    }

    /** Taps the table of contents' row at [position] and gives the href that the reader opens at. */
    private static String openChapter(BookDetailActivity detail, int position, String shown) throws Exception {
        ((TabLayout) detail.findViewById(com.nortazo.orange.R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 is the table of contents, and run(2) gives its list time to load.
        AppRun.run(2);
        RecyclerView list = detail.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LocalTocFragment)
                .findFirst().get().requireView().findViewById(com.nortazo.orange.R.id.recyclerView);
        // The list is measured and laid out by hand at 360 by 1400 px, because
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1400);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(com.nortazo.orange.R.id.layoutName).performClick();
        AppRun.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10);
        ReaderActivity reader = (ReaderActivity) AppRun.follow();
        OverflowableNavigator navigator = (OverflowableNavigator) ReaderTest.visualFragment(reader).getNavigator();
        assertTrue(ReaderTest.shownText(navigator).contains(shown));
        // The reader is finished so that the detail screen is on top for the next call.
        reader.finish();
        return ReaderTest.href(navigator);
    }

    private static double percentage(RecyclerView list) {
        try {
            // No row yet counts as 0, which keeps the runUntil wait going. The bar's private
            // percentage field is read by reflection, and a reflection failure fails the test.
            if (list.getChildCount() == 0) return 0;
            RoundedProgressBar bar = list.getChildAt(0).findViewById(com.nortazo.orange.R.id.progressBar);
            Field field = RoundedProgressBar.class.getDeclaredField("percentage");
            field.setAccessible(true);
            return field.getDouble(bar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
