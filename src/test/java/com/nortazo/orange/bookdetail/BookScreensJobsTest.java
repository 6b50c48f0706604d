/*
 * Robolectric tests that drive whole screens through the shared BookJobs helper: the storage
 * screen's cache chart and cleanup, the extended shelves list, the PDF viewer's page list,
 * requesting a book with its history and a report's reply, and the quick view sheet. Each test
 * starts the screen under test with BookJobs.start, often after MainActivity. It acts through
 * BookJobs.click and gives queued work time with BookJobs.run before asserting. Shown text is
 * gathered with BookTabsJobsTest.texts. Files and records written by a test land in the app's
 * storage, and BookJobs.fresh runs after each test.
 */
package com.nortazo.orange.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.ExtendBookActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.PdfViewerActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.StorageActivity;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.orange.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.orange.ui.activity.errorreportdetail.ErrorReportDetailActivity;
import com.nortazo.orange.ui.activity.requestbook.RequestBookActivity;
import com.nortazo.orange.utils.JsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Storage, the extended shelves, the PDF viewer, requesting a book, an error report's reply and the quick view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class BookScreensJobsTest {

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, whether it passed or failed, so each test begins after
        // BookJobs.fresh has run.
        BookJobs.fresh();
    }

    /**
     * Reads the chart's data field by reflection and counts the entries of its one data set.
     * getDeclaredField searches PieChart itself and not its superclasses, so the field must be
     * declared there or NoSuchFieldException is thrown.
     */
    private static int slices(PieChart chart) throws Exception {
        Field data = PieChart.class.getDeclaredField("data");
        data.setAccessible(true);
        return ((PieData) data.get(chart)).dataSet.entries.size();
    }

    @Test
    public void storageChartsTheCacheAndCleansAllButDownloadedBooks() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File cached = new File(files, "ebook/cached.epub");
        File kept = new File(files, "ebook/kept.epub");
        // Creates the ebook folder first; without it, Files.write below throws
        // NoSuchFileException.
        cached.getParentFile().mkdirs();
        // Two files of 4000 and 2000 bytes under ebook, plus 2000 bytes outside it, give the chart
        // sizes in each of its three groups.
        Files.write(cached.toPath(), new byte[4000]);
        Files.write(kept.toPath(), new byte[2000]);
        Files.write(new File(files, "other.bin").toPath(), new byte[2000]);
        RealmDownloadedBook downloaded = new RealmDownloadedBook();
        downloaded.setId("b1");
        // The record's bookFile.localFile holds kept.epub's path, which is what ties that file to
        // a downloaded book, so the cleanup below must leave it.
        downloaded.setBookData("{\"id\":\"b1\",\"bookType\":\"epub\",\"bookFile\":{\"id\":\"f\",\"localFile\":\"" + kept.getPath() + "\"}}");
        new DownloadedBookRepository(RuntimeEnvironment.getApplication()).save(downloaded);
        StorageActivity activity = BookJobs.start(StorageActivity.class, new Intent()).get();
        PieChart chart = activity.findViewById(R.id.pieChart);
        // Books, downloaded books and the rest.
        assertEquals(3, slices(chart));
        // The click starts the cleanup, and run(6) gives it time to finish before the files and
        // the chart are checked.
        BookJobs.click(activity.findViewById(R.id.layoutAction));
        BookJobs.run(6);
        assertFalse(cached.exists());
        assertTrue(kept.exists());
        // With the cached book gone, only two groups are left in the chart.
        assertEquals(2, slices(chart));
    }

    @Test
    public void extendedShelvesListTheirBooks() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        ExtendBookActivity activity = BookJobs.start(ExtendBookActivity.class, new Intent()).get();
        // run(2) lets the shelves load before the list is read.
        BookJobs.run(2);
        RecyclerView shelves = activity.findViewById(R.id.recyclerView);
        // A RecyclerView binds rows only during layout, so without this measure and layout at 360
        // by 1400, findViewHolderForAdapterPosition returns null.
        shelves.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        shelves.layout(0, 0, 360, 1400);
        View shelf = shelves.findViewHolderForAdapterPosition(0).itemView;
        String shown = BookTabsJobsTest.texts(shelf);
        // Its books side by side, most starred first.
        assertTrue(shown, shown.contains("Desert worlds\n") && shown.contains("\nDune\n") && shown.contains("\nDune Messiah\n"));
        BookJobs.click(shelf.findViewById(R.id.layoutTatCa));
        // getNextStartedActivity returns the Intent the click started, which is then cleared from
        // the shadow.
        assertEquals(BookRelatedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pdfViewerShowsThePages() throws Exception {
        File pdf = new File(BookJobs.DIR, "guide.pdf");
        // Copies the PDF from the test resources into BookJobs.DIR, replacing an earlier copy, and
        // passes its path as the filePath extra.
        Files.copy(getClass().getResourceAsStream("/books/guide.pdf"), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PdfViewerActivity activity = BookJobs.start(PdfViewerActivity.class, new Intent().putExtra("filePath", pdf.getPath())).get();
        // The adapter holds one item per page, so the count of 2 is this PDF's page count.
        assertEquals(2, ((ListView) activity.findViewById(R.id.pdfView)).getAdapter().getCount());
    }

    @Test
    public void requestABookSeeItInTheHistoryAndAReportsReply() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        RequestBookActivity activity = BookJobs.start(RequestBookActivity.class, new Intent()).get();
        View send = activity.findViewById(R.id.layoutSend);
        EditText detail = ((TextInputLayout) activity.findViewById(R.id.editDetail)).getEditText();
        // A detail of a single space keeps send disabled, so text that is only whitespace counts
        // as empty.
        detail.setText(" ");
        assertFalse(send.isEnabled());
        detail.setText("Please add Children of Dune");
        BookJobs.click(send);
        BookJobs.run(2);
        // Two reports after one send: the new one and one that already exists, which is the "Page
        // 3 is blank" report shown in the history below.
        assertEquals(2, BookJobs.collection("error_reports").size());
        // Right after sending, the button turns off again.
        assertFalse(send.isEnabled());
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 holds the history; run(2) lets its fragment load before layout.
        BookJobs.run(2);
        View history = activity.findViewById(R.id.fragmentContainer);
        history.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 360, 1400);
        String shown = BookTabsJobsTest.texts(history);
        assertTrue(shown, shown.contains("Please add Children of Dune") && shown.contains("Page 3 is blank"));
        // The book of a report opens from its row.
        RecyclerView rows = history.findViewById(R.id.recyclerView);
        // getChildCount counts only the rows laid out, not every adapter item, so the report's row
        // must fall within the 1400-pixel height.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (BookTabsJobsTest.texts(rows.getChildAt(i)).contains("Page 3 is blank")) {
                BookJobs.click(rows.getChildAt(i).findViewById(R.id.layoutBookCardView));
            }
        }
        // The book opens as a JSON extra named book; matching the id text is enough to show it is
        // b1.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("book").contains("\"id\":\"b1\""));

        // The team's reply to a report, as a push message opens it, and the book opens from it too.
        ErrorReportDetailActivity reply = BookJobs.start(ErrorReportDetailActivity.class, new Intent().putExtra("errorId", "er1")).get();
        // The decor view covers the whole window, so the texts come from every part of the reply
        // screen.
        shown = BookTabsJobsTest.texts(reply.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Page 3 is blank") && shown.contains("Fixed, thank you") && shown.contains("Dune"));
        BookJobs.click(reply.findViewById(R.id.layoutBookCardView));
        assertTrue(shadowOf(reply).getNextStartedActivity().getStringExtra("book").contains("\"id\":\"b1\""));
    }

    @Test
    public void quickViewOpensTheBook() throws Exception {
        MainActivity main = BookJobs.start(MainActivity.class, new Intent()).get();
        // The stored document goes through Gson to JSON and back through JsonUtils into a Book;
        // the anonymous TypeToken subclass carries the type Book to the parser.
        Book dune = JsonUtils.jsonToObject(new Gson().toJson(BookJobs.doc("books", "b1")), new com.google.gson.reflect.TypeToken<Book>() {});
        // The service shows the sheet, and run(1) lets the fragment transaction commit before it
        // is found by its tag.
        BookQuickViewBottomDialogService.getInstance().show(main, new BookQuickViewBottomDialog(main, dune));
        BookJobs.run(1);
        BookQuickViewBottomDialog sheet = (BookQuickViewBottomDialog) main.getSupportFragmentManager().findFragmentByTag("bookQuickViewBottomDialog");
        assertEquals("Dune", ((TextView) sheet.getDialog().findViewById(R.id.txtTitle)).getText().toString());
        // Reading from the sheet starts BookDetailActivity and saves the book under
        // LAST_BOOK_NAVIGATE, whose stored value must contain "b1" with its quotes.
        BookJobs.click(sheet.getDialog().findViewById(R.id.layoutDocSach));
        BookJobs.run(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new StateRepository(RuntimeEnvironment.getApplication()).getValueById("LAST_BOOK_NAVIGATE").contains("\"b1\""));
    }
}
