/*
 * Robolectric tests of the tabs on BookDetailActivity, plus helpers that other test classes in the
 * package call. open starts the detail screen with a book document from BookJobs. tab selects a
 * tab by index, waits, and lays out the fragment's view so its lists bind rows. texts flattens
 * what a view shows into lines. The indexes used are 0 contents, 1 local contents, 3 buy links, 4
 * related books, 5 series and 6 error report. State such as the last chapter read or the last
 * report's time is seeded through StateRepository before it is checked.
 */
package com.nortazo.orange.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.bookdetail.errorreport.ErrorReportFragment;
import com.nortazo.orange.ui.activity.bookdetail.localtoc.LocalTocFragment;
import com.nortazo.orange.ui.activity.bookdetail.toc.SearchTocDialog;
import com.nortazo.orange.ui.activity.bookdetail.toc.TocFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** The detail screen's tabs: the table of contents (stored and local), buy links, related books, series, error report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class BookTabsJobsTest {

    @After
    public void tearDown() throws Exception {
        BookJobs.fresh();
    }

    /**
     * Serializes the stored document for the given id with Gson into the book extra and returns
     * the created activity; the edited documents in this class are passed directly instead, as
     * open always reads the stored one.
     */
    static BookDetailActivity open(String id) throws Exception {
        return BookJobs.start(BookDetailActivity.class, new Intent().putExtra("book", new Gson().toJson(BookJobs.doc("books", id)))).get();
    }

    /**
     * Selecting a tab puts its fragment in place, and run(2) lets that finish; getView is null
     * until the fragment has made its view, which would throw here.
     */
    static View tab(BookDetailActivity activity, int index, Class<? extends Fragment> type) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(index).select();
        BookJobs.run(2);
        View view = BookDetailJobsTest.fragment(activity, type).getView();
        // Measuring and laying out at a fixed 360 by 1400 makes RecyclerViews inside bind their
        // first rows, so holders can be read by position.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 1400);
        return view;
    }

    /** All the texts that a view shows, one a line. */
    static String texts(View view) {
        // A TextView, including subclasses such as EditText and Button, returns its own text plus
        // a newline. For a group holding TextViews A and B, the result is "A\nB\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // Visibility is checked only on groups: a group that is not VISIBLE adds nothing, while a
        // TextView returns its text whatever its visibility.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static String row(RecyclerView list, int position) {
        // Reads txtName from the holder at this adapter position; it throws if that row has not
        // been laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtName)).getText().toString();
    }

    @Test
    public void tocSortsSearchesAndMarksTheLastChapterRead() throws Exception {
        // Saved before opening, so the contents tab sees chapter ch2 as the last read when it
        // first binds.
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_READ_CHAPTER_b4", "ch2"));
        BookDetailActivity activity = open("b4");
        View toc = tab(activity, 0, TocFragment.class);
        RecyclerView list = toc.findViewById(R.id.recyclerView);
        // The list starts with the highest chapter, so of chapters 1 to 3 row 0 shows Chapter 3
        // and row 1 is ch2.
        assertEquals("Chapter 3", row(list, 0));
        // The last chapter read stands out from the others.
        View marked = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutName);
        View plain = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutName);
        View plain2 = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layoutName);
        // Rows 0 and 2 share one background resource and row 1, the last chapter read, has
        // another.
        assertEquals(shadowOf(plain.getBackground()).getCreatedFromResId(), shadowOf(plain2.getBackground()).getCreatedFromResId());
        assertFalse(shadowOf(plain.getBackground()).getCreatedFromResId() == shadowOf(marked.getBackground()).getCreatedFromResId());
        BookJobs.click(toc.findViewById(R.id.btnSort));
        // A second layout rebinds the holders after the sort, so row 0 then reads Chapter 1.
        list.layout(0, 0, 360, 1400);
        assertEquals("Chapter 1", row(list, 0));
        BookJobs.click(toc.findViewById(R.id.btnMoveToBottom));
        BookJobs.click(toc.findViewById(R.id.btnSearchToc));
        // The search dialog is a child fragment of TocFragment, not of the activity, so it is
        // found through that fragment's child manager.
        SearchTocDialog search = (SearchTocDialog) BookDetailJobsTest.fragment(activity, TocFragment.class)
                .getChildFragmentManager().findFragmentByTag("searchTocDialog");
        ((SearchView) search.getDialog().findViewById(R.id.searchView)).setQuery("3", false);
        BookJobs.run(1);
        RecyclerView found = search.getDialog().findViewById(R.id.recyclerView);
        assertEquals(1, found.getAdapter().getItemCount());
        ((SearchView) search.getDialog().findViewById(R.id.searchView)).setQuery("nothing", false);
        BookJobs.run(1);
        assertEquals(View.VISIBLE, search.getDialog().findViewById(R.id.txtNoData).getVisibility());
    }

    /** A rotation re-creates the screen: the open chapter search, then the book's details, close, as neither keeps its book. */
    @Test
    public void theChapterSearchAndTheDetailsCloseOnARotation() throws Exception {
        // The controller is kept rather than only the activity, since recreate works on it and get
        // then returns the new instance.
        ActivityController<BookDetailActivity> screen = BookJobs.start(BookDetailActivity.class, new Intent().putExtra("book", new Gson().toJson(BookJobs.doc("books", "b4"))));
        BookJobs.click(tab(screen.get(), 0, TocFragment.class).findViewById(R.id.btnSearchToc));
        screen.recreate();
        BookJobs.run(2);
        // getLatestDialog is the last dialog shown before the rebuild, here the chapter search.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        BookJobs.click(screen.get().findViewById(R.id.layoutMoreInfo));
        // The details dialog shows the book's name, which confirms it opened before the second
        // rebuild.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Night Watch Tales"));
        screen.recreate();
        BookJobs.run(2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDownloadedEpubShowsItsOwnTableOfContents() throws Exception {
        File epub = new File(BookJobs.DIR, "dune-local.epub");
        // Copies the EPUB resource and points bookFile.localFile at it, so the saved downloaded
        // record sends the local contents tab to this file.
        Files.copy(getClass().getResourceAsStream("/books/dune.epub"), epub.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Map<String, Object> book = BookJobs.doc("books", "b1");
        ((Map<String, Object>) book.get("bookFile")).put("localFile", epub.getPath());
        RealmDownloadedBook downloaded = new RealmDownloadedBook();
        downloaded.setId("b1");
        downloaded.setBookData(new Gson().toJson(book));
        new DownloadedBookRepository(RuntimeEnvironment.getApplication()).save(downloaded);
        BookDetailActivity activity = open("b1");
        View toc = tab(activity, 1, LocalTocFragment.class);
        RecyclerView list = toc.findViewById(R.id.recyclerView);
        // The local tab lists entries read from the EPUB itself: at least two, one containing
        // Muad.
        assertTrue(list.getAdapter().getItemCount() >= 2);
        assertTrue(texts(list), texts(list).contains("Muad"));
    }

    @Test
    public void buyLinksRelatedBooksAndTheSeries() throws Exception {
        BookDetailActivity activity = open("b1");
        RecyclerView links = tab(activity, 3, com.nortazo.orange.ui.activity.bookdetail.purchase.PurchaseFragment.class).findViewById(R.id.recyclerView);
        assertEquals("Tiki", row(links, 0));
        // The first link's click starts an ACTION_VIEW Intent whose data is that link's URL.
        BookJobs.click(links.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutCatName));
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://shop.example/dune", shop.getDataString());
        // A book without links of its own gets a shop search for its whole name.
        Map<String, Object> pride = BookJobs.doc("books", "b2");
        // The name holds a space and an ampersand, to check that the search link percent-encodes
        // both: a space as %20 and & as %26.
        pride.put("name", "Pride & Prejudice");
        BookDetailActivity noLinks = BookJobs.start(BookDetailActivity.class, new Intent().putExtra("book", new Gson().toJson(pride))).get();
        RecyclerView search = tab(noLinks, 3, com.nortazo.orange.ui.activity.bookdetail.purchase.PurchaseFragment.class).findViewById(R.id.recyclerView);
        BookJobs.click(search.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutCatName));
        String searchLink = shadowOf(noLinks).getNextStartedActivity().getDataString();
        assertTrue(searchLink, searchLink.startsWith("https://shopee.vn/search?keyword=Pride%20%26%20Prejudice&"));
        // Tabs 4 and 5 are read on the first screen, b1, which is still alive.
        View related = tab(activity, 4, com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedFragment.class);
        assertTrue(texts(related), texts(related).contains("Dune Messiah"));
        View series = tab(activity, 5, com.nortazo.orange.ui.activity.bookdetail.bookseries.BookSeriesFragment.class);
        assertTrue(texts(series), texts(series).contains("Dune Messiah"));
    }

    @Test
    public void anErrorReportIsSentOnceAWeek() throws Exception {
        BookJobs.start(MainActivity.class, new Intent());
        BookDetailActivity activity = open("b1");
        View report = tab(activity, 6, ErrorReportFragment.class);
        View send = report.findViewById(R.id.layoutSend);
        EditText detail = ((TextInputLayout) report.findViewById(R.id.editDetail)).getEditText();
        // Two spaces count as empty, as in the request screen.
        detail.setText("  ");
        assertFalse(send.isEnabled());
        detail.setText("Page 12 is blank");
        assertTrue(send.isEnabled());
        BookJobs.click(send);
        BookJobs.run(2);
        // Two reports: the one just sent and the one already stored.
        assertEquals(2, BookJobs.collection("error_reports").size());
        assertFalse(send.isEnabled());
        // Within seven days the button stays off, whatever is typed.
        detail.setText("Page 13 too");
        assertFalse(send.isEnabled());
        // Eight days later it is on again.
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_SEND_ERROR_REPORT_b1",
                String.valueOf(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)));
        // Typing again triggers the check that reads the saved time, and with it the button turns
        // on.
        detail.setText("Page 14 too");
        assertTrue(send.isEnabled());
    }
}
