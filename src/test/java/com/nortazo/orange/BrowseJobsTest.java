/*
 * Each test starts MainActivity with startMain and walks one job through the app's screens, using
 * the helpers of BrowseJobs. Taps that open a screen are followed by next(), which starts the
 * asked-for activity with its intent. A test may seed the device repositories or the app files
 * directory before the start, so the first load already sees them. Checks read the shown texts,
 * adapter counts or pager positions, or the store.json and database.json copies in dataDir that
 * the Firebase properties point at. Checks wait inside eventually because loading runs on the
 * app's threads and the main looper.
 */
package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.material.textfield.TextInputLayout;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.RealmFavouriteBook;
import com.nortazo.orange.model.RealmFavouriteCategory;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmSuggestionBook;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.FavouriteBookRepository;
import com.nortazo.orange.repository.FavouriteCategoryRepository;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.repository.SuggestionBookRepository;
import com.nortazo.orange.service.MyFirebaseMessagingService;
import com.nortazo.orange.service.RealtimeKeywordServiceFactory;
import com.nortazo.orange.utils.DataUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * The browse and find jobs, each from the app's start on the data in src/test/resources/browse.
 */
public class BrowseJobsTest extends BrowseJobs {

    /**
     * Home, All tab: the highlight carousel, continue reading from the history, today's picks from
     * the favourite category with the suggested book first, a shortcut and the more menu.
     */
    @Test
    public void homeAllTab() {
        // The reading history, favourite category and suggestion are saved before MainActivity
        // starts, so the home screen's first load already builds continue reading and today's
        // picks from them.
        Context app = RuntimeEnvironment.getApplication();
        RealmReadingBook reading = new RealmReadingBook();
        reading.setId("sf04");
        reading.setTime(System.currentTimeMillis());
        new ReadingBookRepository(app).save(reading);
        RealmFavouriteCategory romance = new RealmFavouriteCategory();
        romance.setId("c2");
        new FavouriteCategoryRepository(app).save(romance);
        new SuggestionBookRepository(app).save(new RealmSuggestionBook("sf10"));
        MainActivity main = startMain();
        // Four seconds on top of startMain's half second, so that the carousel, history and picks
        // all finish loading before the checks begin.
        run(4000);

        ViewPager2 highlights = main.findViewById(R.id.highlightContainer);
        eventually(() -> assertEquals(3, highlights.getAdapter().getItemCount()));
        eventually(() -> assertTrue(texts(main.findViewById(R.id.recyclerViewContinuousReading)).contains("Foundation")));
        eventually(() -> {
            String today = texts(main.findViewById(R.id.recyclerViewToday));
            // The suggested sf10 must come first, with its category and type lines before its
            // title, while the favourite category c2 adds Pride and Prejudice; The Haunted Station
            // must stay out of the picks.
            assertTrue(today, today.startsWith("Science fiction\nBook\nThe End of Eternity") && today.contains("Pride and Prejudice"));
            assertFalse(today, today.contains("The Haunted Station"));
        });
        // A pushed book goes to the top of today's picks: one listed already moves there, once.
        int picks = ((RecyclerView) main.findViewById(R.id.recyclerViewToday)).getAdapter().getItemCount();
        // r2 is pushed first and sf01 second, so sf01 (Dune) should end on top and Pride and
        // Prejudice just under it; r2 was already listed, so only sf01 adds a row and the count
        // rises by one.
        for (String book : new String[]{"r2", "sf01"}) {
            // Builds the messaging service with the push's extras and runs its start command, with
            // flags 0 and start id 1, as a delivered message would.
            Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("ACTION", "OPEN_BOOK").putExtra("BOOK_ID", book)).create().startCommand(0, 1);
        }
        eventually(() -> assertTrue(texts(main.findViewById(R.id.recyclerViewToday)), texts(main.findViewById(R.id.recyclerViewToday)).startsWith("Space opera\nBook\nDune\nFrank Herbert\nRomance\nBook\nPride and Prejudice\n")));
        assertEquals(picks + 1, ((RecyclerView) main.findViewById(R.id.recyclerViewToday)).getAdapter().getItemCount());

        View home = main.findViewById(R.id.scrollView);
        // A 600-pixel scroll is far enough for the move-to-top button to show, and its click must
        // bring the scroll back to 0.
        home.scrollTo(0, 600);
        run(500);
        eventually(() -> assertEquals(View.VISIBLE, main.findViewById(R.id.btnMoveToTop).getVisibility()));
        click(main.findViewById(R.id.btnMoveToTop));
        eventually(() -> assertEquals(0, home.getScrollY()));

        // A tap on the collection's title goes up to its clickable row; the opened list must keep
        // the collection's order.
        tap(main.findViewById(R.id.recyclerViewCollection), "Desert planets");
        Activity desert = next();
        eventually(() -> assertTrue(texts(desert), inOrder(texts(desert), "Dune", "Dune Messiah", "Children of Dune")));

        click(main.findViewById(R.id.layoutNavTho));
        Activity poems = next();
        // The shortcut's list must hold Meditations in Verse and leave out Dune.
        eventually(() -> assertTrue(texts(poems), texts(poems).contains("Meditations in Verse")));
        eventually(() -> assertFalse(texts(poems), texts(poems).contains("Dune")));

        click(main.findViewById(R.id.layoutNavShowMore));
        // The more menu is a bottom dialog fragment under the tag showMoreMenuBottomDialog, and
        // its item opens the next list.
        click(dialog(main, "showMoreMenuBottomDialog").findViewById(R.id.layoutNavSgk));
        Activity textbooks = next();
        eventually(() -> assertTrue(texts(textbooks), texts(textbooks).contains("Grade 12")));
    }

    /**
     * Home, Recent and Top tabs: newest and top-rated books, the next page at the end of the list
     * and a refresh; Category tab: genres, a genre's sub-genres and books, a subject's quotations.
     */
    @Test
    public void homeTabs() {
        MainActivity main = startMain();
        ViewPager2 tabs = main.findViewById(R.id.fragmentContainer);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Lets the pager create the Recent page before page() reads its view holder.
        run(500);
        RecyclerView recent = page(tabs).findViewById(R.id.recyclerView);
        eventually(() -> assertTrue(texts(recent), texts(recent).startsWith("Horror\nBook\nThe Haunted Station")));
        // The count after the first page is kept, so the later check can show that the scroll to
        // the end loaded more rows.
        int firstPage = recent.getAdapter().getItemCount();
        scrollToEnd(recent);
        eventually(() -> assertTrue(firstPage + " then " + recent.getAdapter().getItemCount(), recent.getAdapter().getItemCount() > firstPage));

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        run(500);
        RecyclerView top = page(tabs).findViewById(R.id.recyclerView);
        eventually(() -> assertTrue(texts(top), texts(top).startsWith("Romance\nBook\nPride and Prejudice")));

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        run(500);
        // Page 3 is the Category tab, and a tap on a genre there opens that genre's books.
        View fiction = page(tabs);
        tap(fiction, "Romance");
        Activity romance = next();
        eventually(() -> assertTrue(texts(romance), texts(romance).contains("Emma")));
        // The Category page holds its own pager, and its page 1 lists the quotation genres.
        ViewPager2 categoryTabs = page(tabs).findViewById(R.id.fragmentContainer);
        categoryTabs.setCurrentItem(1, false);
        run(500);
        tap(page(categoryTabs), "Quotations");
        Activity quotationsGenre = next();
        // From the quotations genre, Subjects opens a subject, whose list must hold Fear is the
        // mind-killer.
        tap(quotationsGenre.getWindow().getDecorView(), "Subjects");
        Activity subjectQuotations = next();
        eventually(() -> assertTrue(texts(subjectQuotations), texts(subjectQuotations).contains("Fear is the mind-killer.")));
    }

    /**
     * Book lists: by type with the category filter dialog, then its top tab; "see all" for top
     * books opens on the top tab; by language; a book's genre, then up to the parent genre.
     */
    @Test
    public void bookLists() {
        MainActivity main = startMain();
        click(main.findViewById(R.id.layoutNavSach));
        // The cast is needed for findViewById on the book list and for recreate later in the test.
        BookRelatedActivity books = (BookRelatedActivity) next();
        ViewPager2 tabs = books.findViewById(R.id.fragmentContainer);
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("The Haunted Station")));
        click(books.findViewById(R.id.imageViewFilter));
        View filter = dialog(books, "categoryFilterDialog");
        // The tap only picks the Romance chip; layoutSearch applies it, after which the badge must
        // read 1 and the horror book must be gone.
        tap(filter, "Romance");
        click(filter.findViewById(R.id.layoutSearch));
        run(500);
        eventually(() -> assertEquals("1", ((TextView) books.findViewById(R.id.txtFilterBadgeCount)).getText().toString()));
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("Emma") && !texts(page(tabs)).contains("The Haunted Station")));
        // Page 1 is the top tab, and with the filter on it must show Pride and Prejudice right
        // before Emma.
        tabs.setCurrentItem(1, false);
        run(500);
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("Romance\nBook\nPride and Prejudice\nJane Austen\nRomance\nBook\nEmma")));
        // The filter's label counts the chips it shows: after a close without applying, and on another list.
        click(books.findViewById(R.id.imageViewFilter));
        // The filter is closed once without applying, and on reopening Romance must still be a
        // chip with the label Selected (1).
        click(dialog(books, "categoryFilterDialog").findViewById(R.id.layoutClose));
        click(books.findViewById(R.id.imageViewFilter));
        View reopened = dialog(books, "categoryFilterDialog");
        eventually(() -> assertTrue(texts(reopened.findViewById(R.id.recyclerViewSelectedCategory)).contains("Romance")));
        assertEquals("Selected (1)", ((TextView) reopened.findViewById(R.id.txtSearch)).getText().toString());
        click(reopened.findViewById(R.id.layoutClose));
        // After a rotation the filter opens once, for the list shown.
        FragmentActivity rotated = (FragmentActivity) recreate(books);
        click(rotated.findViewById(R.id.imageViewFilter));
        assertEquals(1, rotated.getSupportFragmentManager().getFragments().stream().filter(f -> "categoryFilterDialog".equals(f.getTag())).count());
        // This ends the rotated list before the audio list opens, so each list's activity is
        // finished once its checks are done.
        rotated.finish();
        click(main.findViewById(R.id.layoutNavSachNoi));
        Activity audio = next();
        click(audio.findViewById(R.id.imageViewFilter));
        View audioFilter = dialog(audio, "categoryFilterDialog");
        // The audio list has no chip picked, so its label must read All genres; the Romance pick
        // on the book list does not carry over.
        eventually(() -> assertEquals("All genres", ((TextView) audioFilter.findViewById(R.id.txtSearch)).getText().toString()));
        audio.finish();

        click(main.findViewById(R.id.layoutNavShowMore));
        click(dialog(main, "showMoreMenuBottomDialog").findViewById(R.id.layoutNavTruyenMa));
        Activity horror = next();
        // This shortcut's list must open with its pager on page 1.
        eventually(() -> assertEquals(1, ((ViewPager2) horror.findViewById(R.id.fragmentContainer)).getCurrentItem()));

        click(main.findViewById(R.id.layoutNavNgoaiVan));
        Activity foreign = next();
        ViewPager2 foreignTabs = foreign.findViewById(R.id.fragmentContainer);
        // The language list must show Emma and leave out Dune.
        eventually(() -> assertTrue(texts(page(foreignTabs)), texts(page(foreignTabs)).contains("Emma") && !texts(page(foreignTabs)).contains("Dune")));
        foreign.finish();
        click(main.findViewById(R.id.layoutNavReels));
        Activity reels = next();
        View genres = page((ViewPager2) reels.findViewById(R.id.bookSnapContainer)).findViewById(R.id.recyclerViewCategory);
        // The second text line of the reels page's genre list is the genre tapped, and the parent
        // genre must list it again.
        String genreName = texts(genres).split("\n")[1];
        tap(genres, genreName);
        Activity genre = next();
        // layoutUp opens the parent genre of the genre shown.
        click(genre.findViewById(R.id.layoutUp));
        Activity parent = next();
        eventually(() -> assertTrue(texts(parent), texts(parent).contains(genreName)));
    }

    /**
     * Saves one reading-history row for the book with the time as given; the test passes 2000 and
     * 1000 so the two rows carry different times.
     */
    private static void readBook(String bookId, long time) {
        RealmReadingBook reading = new RealmReadingBook();
        reading.setId(bookId);
        reading.setTime(time);
        new ReadingBookRepository(RuntimeEnvironment.getApplication()).save(reading);
    }

    /**
     * Reading history: the list, delete one, clear all. Home settings switch a shelf on, which the
     * home screen then shows; the home guide opens.
     */
    @Test
    public void readingHistoryAndHomeSettings() {
        readBook("sf04", 2000);
        readBook("r1", 1000);
        MainActivity main = startMain();
        // Before the home setting is switched on, this shelf must be hidden.
        eventually(() -> assertEquals(View.GONE, main.findViewById(R.id.layoutTruyenParent).getVisibility()));
        click(main.findViewById(R.id.layoutTatCaLichSuDoc));
        Activity history = next();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        eventually(() -> assertTrue(texts(list), texts(list).contains("Foundation") && texts(list).contains("Emma")));
        // Deletes the first row of the history list and confirms the alert; one row must then
        // remain.
        click(list.getChildAt(0).findViewById(R.id.layoutDelete));
        answer(true);
        run(500);
        eventually(() -> assertEquals(1, list.getAdapter().getItemCount()));
        click(history.findViewById(R.id.layoutClearHistory));
        answer(true);
        run(500);
        // After clear all, the repository's first ten rows must be empty and the empty-list text
        // must show.
        eventually(() -> assertEquals(0, new ReadingBookRepository(history).getAll(0, 10).getRows().size()));
        eventually(() -> assertEquals(View.VISIBLE, history.findViewById(R.id.txtNoData).getVisibility()));
        history.finish();

        click(tab(main, R.id.navigation_setting).findViewById(R.id.layoutSetting));
        Activity settings = next();
        click(settings.findViewById(R.id.layoutHomeSetting));
        Activity homeSettings = next();
        // Switching the first home shelf on stores the text true under HOME_SETTING_HOME1.
        click(homeSettings.findViewById(R.id.btnHome1));
        eventually(() -> assertEquals("true", new StateRepository(homeSettings).getValueById("HOME_SETTING_HOME1")));
        homeSettings.finish();
        click(settings.findViewById(R.id.layoutGuide));
        Activity guide = next();
        eventually(() -> assertTrue(texts(guide), texts(guide).length() > 0));
        settings.finish();
        // The home tab is shown again and MainActivity goes through a stop and a restart, so it
        // reads the new setting; the shelf must then show with Investing Basics.
        tab(main, R.id.navigation_home);
        comeBack(main);
        eventually(() -> assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTruyenParent).getVisibility()));
        eventually(() -> assertTrue(texts(main.findViewById(R.id.layoutTruyenParent)), texts(main.findViewById(R.id.layoutTruyenParent)).contains("Investing Basics")));
    }

    /**
     * Search tab: trending keywords, suggestions while typing, books by keyword with the type,
     * mode and sort filters, a keyword that finds nothing, then authors, categories, quotations
     * and public collections; a search that finds rows saves its keyword for the signed-in user.
     */
    @Test
    public void search() throws Exception {
        MainActivity main = startMain();
        View search = tab(main, R.id.navigation_search);
        ViewPager2 tabs = search.findViewById(R.id.fragmentContainer);
        SearchView searchView = search.findViewById(R.id.searchView);
        // Before any query, the search page shows the trending keywords, with foundation among
        // them.
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("foundation")));
        // Without submitting, typing dun only asks for suggestions, and two must come back.
        searchView.setQuery("dun", false);
        run(500);
        eventually(() -> assertEquals(2, searchView.getSuggestionsAdapter().getCount()));

        // Submitting dune runs the book search; it must find four rows, with these three in this
        // order.
        searchView.setQuery("dune", true);
        run(500);
        RecyclerView books = page(tabs).findViewById(R.id.recyclerView);
        eventually(() -> assertTrue(texts(books), inOrder(texts(books), "Children of Dune", "Dune Audiobook", "Dune Messiah")));
        eventually(() -> assertEquals(4, books.getAdapter().getItemCount()));
        // The lambda returns null so it is a Callable and may throw the IOException from reading
        // the file; database.json must hold the hash of the keyword type joined to dune with an
        // underscore.
        eventually(() -> {
            String saved = new String(Files.readAllBytes(new File(dataDir, "database.json").toPath()), StandardCharsets.UTF_8);
            assertTrue(saved, saved.contains(DataUtils.MD5Hash(KeywordTypeEnum.book + "_dune")));
            return null;
        });
        // The audio type leaves one of the four rows, and choosing all types again brings the
        // count back to four.
        search.findViewById(R.id.btnSearchAudio).performClick();
        run(500);
        eventually(() -> assertEquals(1, books.getAdapter().getItemCount()));
        click(search.findViewById(R.id.btnSearchBookAll));
        eventually(() -> assertEquals(4, books.getAdapter().getItemCount()));
        // Exact mode keeps Dune but drops Dune Messiah, and almost mode returns to four rows.
        search.findViewById(R.id.btnSearchExact).performClick();
        run(500);
        eventually(() -> assertTrue(texts(books), texts(books).contains("Dune") && !texts(books).contains("Dune Messiah")));
        click(search.findViewById(R.id.btnSearchAlmost));
        eventually(() -> assertEquals(4, books.getAdapter().getItemCount()));
        // Sorting by time must put Dune Audiobook first.
        search.findViewById(R.id.btnSearchSortByTime).performClick();
        run(500);
        eventually(() -> assertTrue(texts(books), texts(books).startsWith("Dune Audiobook")));
        // zzz finds nothing, so the no-data text shows; an empty query brings back the trending
        // keywords and hides that text again.
        searchView.setQuery("zzz", true);
        run(500);
        eventually(() -> assertEquals(View.VISIBLE, page(tabs).findViewById(R.id.txtNoData).getVisibility()));
        searchView.setQuery("", false);
        run(500);
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("foundation")));
        assertEquals(View.GONE, page(tabs).findViewById(R.id.txtNoData).getVisibility());

        searchView.setQuery("herbert", true);
        // Each pair is a search page and a text it must show; page 1 uses herbert, set just before
        // the loop.
        String[][] expected = {{"1", "Frank Herbert"}, {"2", "Romance"}, {"3", "Fear is the mind-killer."}, {"4", "Space classics"}};
        for (String[] tab : expected) {
            if (!tab[0].equals("1")) {
                // Pages 2, 3 and 4 get their own query before the switch: romance, fear, and
                // space; for example page 3 searches fear and must show Fear is the mind-killer.
                searchView.setQuery(tab[0].equals("2") ? "romance" : tab[0].equals("3") ? "fear" : "space", true);
            }
            tabs.setCurrentItem(Integer.parseInt(tab[0]), false);
            run(500);
            eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains(tab[1])));
        }
    }

    /** A keyword searched the first time is among the trending ones with its count; a second search raises it. */
    @Test
    public void aNewKeywordTrends() throws Exception {
        // The search tab is opened once and its search view is used for both rounds.
        SearchView searchView = tab(startMain(), R.id.navigation_search).findViewById(R.id.searchView);
        for (long count = 1; count <= 2; count++) {
            // Each round empties the query before submitting messiah, so the two rounds are two
            // separate submits.
            searchView.setQuery("", false);
            run(300);
            searchView.setQuery("messiah", true);
            // The trending list gives messiah a count of -1 after the first search and -2 after
            // the second; the space added in the check keeps -1 from matching a longer number.
            String searched = "messiah=" + -count;
            eventually(() -> {
                // The keyword lookup runs on a new single-thread executor, away from the test
                // thread, and get() waits for its text.
                String trending = Executors.newSingleThreadExecutor().submit(() -> {
                    StringBuilder names = new StringBuilder();
                    // Reads up to 40 of the most searched book keywords and writes each as
                    // name=count followed by a space.
                    for (UserKeyword keyword : RealtimeKeywordServiceFactory.pickService().searchMostStar(KeywordTypeEnum.book, 40).getRows()) {
                        names.append(keyword.getName()).append('=').append(keyword.getSearchCount()).append(' ');
                    }
                    return names.toString();
                }).get();
                assertTrue(trending, trending.contains(searched + " "));
                return null;
            });
        }
    }

    /**
     * Writes a one-byte epub into the app's files directory and saves a downloaded-book row with
     * status DONE whose bookData points localFile at it.
     */
    private static void downloaded(String bookId, String name, String lang, String category) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), bookId + ".epub");
        Files.write(file.toPath(), new byte[]{1});
        RealmDownloadedBook book = new RealmDownloadedBook();
        book.setId(bookId);
        // Values are joined into the JSON without escaping, so the id, name, language and category
        // must not hold quotes or backslashes.
        book.setBookData("{\"id\":\"" + bookId + "\",\"name\":\"" + name + "\",\"bookType\":\"epub\",\"lang\":\"" + lang
                + "\",\"category\":{\"id\":\"" + category + "\"},\"bookFile\":{\"localFile\":\"" + file + "\"}}");
        book.setStatus("DONE");
        new DownloadedBookRepository(RuntimeEnvironment.getApplication()).save(book);
    }

    /**
     * Favourites tab, signed in: downloaded books with the filter, export and delete; favourite
     * books from the server with the reading status, the filter, one column, mark read and remove;
     * favourite collections and quotations.
     */
    @Test
    public void favourites() throws Exception {
        // Two downloads differ in language, vi and en, so the language filter has something to
        // tell apart.
        downloaded("sf01", "Dune", "vi", "c1");
        downloaded("r1", "Emma", "en", "c2");
        MainActivity main = startMain();
        ViewPager2 tabs = tab(main, R.id.navigation_favourite).findViewById(R.id.fragmentContainer);
        // Page 0 of the favourites tab lists the downloaded books.
        tabs.setCurrentItem(0, false);
        run(500);
        View downloads = page(tabs);
        eventually(() -> assertTrue(texts(downloads), texts(downloads).contains("Dune") && texts(downloads).contains("Emma")));
        click(downloads.findViewById(R.id.imageViewFilter));
        View filter = dialog(main, "bookDownloadFilterDialog");
        // The English filter keeps only Emma, which then is the first row for the export.
        filter.findViewById(R.id.btnSearchLangEn).performClick();
        click(filter.findViewById(R.id.layoutApply));
        eventually(() -> assertTrue(texts(downloads), texts(downloads).contains("Emma") && !texts(downloads).contains("Dune")));
        RecyclerView downloadList = downloads.findViewById(R.id.recyclerView);
        // A row's delete button opens a popup menu; choose picks export from it, and the shared
        // type must be the epub type.
        click(downloadList.getChildAt(0).findViewById(R.id.layoutDelete));
        choose(R.id.btnExport);
        assertEquals("application/epub+zip", sharing().getType());
        click(downloads.findViewById(R.id.imageViewFilter));
        filter = dialog(main, "bookDownloadFilterDialog");
        // The filter goes back to all languages before the second delete, so the first row can
        // again be either book; after the confirm one download must remain.
        filter.findViewById(R.id.btnSearchLangAll).performClick();
        click(filter.findViewById(R.id.layoutApply));
        click(downloadList.getChildAt(0).findViewById(R.id.layoutDelete));
        choose(R.id.btnDelete);
        answer(true);
        eventually(() -> assertEquals(1, new DownloadedBookRepository(main).countBy(null, null)));

        // Page 1 lists the favourite books from the server: two rows, of which the reading status
        // keeps one.
        tabs.setCurrentItem(1, false);
        run(500);
        View books = page(tabs);
        RecyclerView bookList = books.findViewById(R.id.recyclerView);
        eventually(() -> assertEquals(2, bookList.getAdapter().getItemCount()));
        click(books.findViewById(R.id.btnReadingStatus));
        eventually(() -> assertEquals(1, bookList.getAdapter().getItemCount()));
        click(books.findViewById(R.id.btnAllStatus));
        // The grid button switches the favourite list to one column.
        click(books.findViewById(R.id.imageViewGridType));
        eventually(() -> assertEquals(1, ((GridLayoutManager) bookList.getLayoutManager()).getSpanCount()));
        // A long press on Dune opens the book menu; marking it read must write READING_STATUS READ
        // into store.json.
        press(bookList, "Dune");
        choose(R.id.btnMarkAsRead);
        eventually(() -> assertTrue(stored().contains("\"READING_STATUS\":\"READ\"")));
        press(bookList, "Dune");
        // Removing Dune and confirming must leave one favourite book.
        choose(R.id.btnDelete);
        answer(true);
        eventually(() -> assertEquals(1, bookList.getAdapter().getItemCount()));

        // Page 2 holds the favourite collections and page 4 the favourite quotations.
        tabs.setCurrentItem(2, false);
        run(500);
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("Space classics")));
        tabs.setCurrentItem(4, false);
        run(500);
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("Fear is the mind-killer.")));
    }

    /** The text that the last share offered. */
    /** What the last share offers to the other apps. */
    private static Intent sharing() {
        // Each call takes the next started activity from the application's queue, which must be a
        // chooser, and returns the intent it offers.
        return eventually(() -> {
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        });
    }

    private static String shared() {
        // The text of the shared intent; sharing() consumes one started activity, so it serves one
        // share.
        return sharing().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String clipboard() {
        // If nothing has been copied, the primary clip is absent and the call throws, which
        // eventually treats as not yet done.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Authors: the list of authors with a biography; an author's biography, books (most stars
     * first) and quotations, copy the name, share; a long name opens in full.
     */
    @Test
    public void authors() {
        MainActivity main = startMain();
        click(main.findViewById(R.id.layoutNavAuthor));
        Activity authors = next();
        // The author list must show these three in this order and leave Lao Tzu out.
        eventually(() -> assertTrue(texts(authors), inOrder(texts(authors), "Benjamin Graham", "Eric Ries", "Frank Herbert") && !texts(authors).contains("Lao Tzu")));
        tap(authors.getWindow().getDecorView(), "Frank Herbert");
        Activity herbert = next();
        eventually(() -> assertTrue(texts(herbert), texts(herbert).contains("American science fiction writer, author of Dune.")));
        ViewPager2 tabs = herbert.findViewById(R.id.fragmentContainer);
        // Page 1 of the author's pager holds the books and page 2 the quotations.
        tabs.setCurrentItem(1, false);
        run(500);
        eventually(() -> assertTrue(texts(page(tabs)), inOrder(texts(page(tabs)), "Children of Dune", "Dune Audiobook", "Dune Messiah")));
        tabs.setCurrentItem(2, false);
        run(500);
        eventually(() -> assertTrue(texts(page(tabs)), texts(page(tabs)).contains("Fear is the mind-killer.")));
        // A long press on the author's name opens a menu whose copy item must put the name on the
        // clipboard.
        herbert.findViewById(R.id.txtTitle).performLongClick();
        choose(R.id.btnCopy);
        eventually(() -> assertEquals("Frank Herbert", clipboard()));
        click(herbert.findViewById(R.id.layoutShare));
        String text = shared();
        // The shared text must begin with the name, a blank line, and then the biography.
        eventually(() -> assertTrue(text, text.startsWith("Frank Herbert\n\nAmerican science fiction writer")));
        // The author screen is finished so that the next tap starts from the author list.
        herbert.finish();

        tap(authors.getWindow().getDecorView(), "Gabriel José de la Concordia García Márquez");
        Activity marquez = next();
        // A tap on the long name's title opens bookNameDialog, which must show the name in full.
        click(marquez.findViewById(R.id.txtTitle));
        eventually(() -> assertTrue(texts(dialog(marquez, "bookNameDialog")).contains("Gabriel José de la Concordia García Márquez")));
    }

    /** Favourites tab, signed out: the favourite books kept on the device. */
    @Test
    public void favouritesSignedOut() {
        // Signing out before the start makes the favourites tab read the books kept on the device,
        // where only r2 is saved; Emma, not saved there, must stay out.
        FirebaseAuth.getInstance().signOut();
        RealmFavouriteBook pride = new RealmFavouriteBook();
        pride.setId("r2");
        pride.setTime(System.currentTimeMillis());
        new FavouriteBookRepository(RuntimeEnvironment.getApplication()).save(pride);
        MainActivity main = startMain();
        ViewPager2 tabs = tab(main, R.id.navigation_favourite).findViewById(R.id.fragmentContainer);
        tabs.setCurrentItem(1, false);
        run(500);
        eventually(() -> {
            String shown = texts(page(tabs).findViewById(R.id.recyclerView));
            assertTrue(shown, shown.contains("Pride and Prejudice") && !shown.contains("Emma"));
        });
    }

    /**
     * Sets the dialog's name field and lets the main looper run, so the dialog can react to the
     * new text before the next check.
     */
    private static void name(View dialog, String name) {
        ((TextInputLayout) dialog.findViewById(R.id.editDetail)).getEditText().setText(name);
        run(300);
    }

    private String stored() {
        try {
            return new String(Files.readAllBytes(new File(dataDir, "store.json").toPath()), StandardCharsets.UTF_8).replaceAll("\\s", "");
        } catch (IOException e) {
            // The unchecked wrap lets stored() be called inside the Runnable checks given to
            // eventually.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * My collections: a name under 3 characters can't be created; a new collection with a picked
     * book is saved, then renamed and made public, then deleted.
     */
    @Test
    public void myCollections() throws Exception {
        MainActivity main = startMain();
        ViewPager2 tabs = tab(main, R.id.navigation_favourite).findViewById(R.id.fragmentContainer);
        // Page 3 of the favourites tab lists the user's own collections, where My weekend list
        // already is.
        tabs.setCurrentItem(3, false);
        run(500);
        View mine = page(tabs);
        eventually(() -> assertTrue(texts(mine), texts(mine).contains("My weekend list")));
        click(mine.findViewById(R.id.layoutAddCollection));
        View create = dialog(main, "collectionNameDialog");
        // ab has two characters, under the minimum of three, so the create button must be
        // disabled.
        name(create, "ab");
        eventually(() -> assertFalse(create.findViewById(R.id.layoutCreate).isEnabled()));
        name(create, "Robots I love");
        click(create.findViewById(R.id.layoutCreate));
        Activity detail = next();
        // Picking Dune must make the selected count start with 1 of the total.
        tap(detail.findViewById(R.id.recyclerView), "Dune");
        eventually(() -> assertTrue(((TextView) detail.findViewById(R.id.txtSelectedCount)).getText().toString().startsWith("1/")));
        click(detail.findViewById(R.id.layoutAddCollectionBook));
        run(500);
        // Adding the books must save the collection and finish the picker screen; the tab then
        // shows the new name.
        eventually(() -> assertTrue(stored().contains("\"name\":\"RobotsIlove\"") && detail.isFinishing()));
        eventually(() -> assertTrue(texts(mine), texts(mine).contains("Robots I love")));

        tap(mine, "Robots I love");
        Activity edit = next();
        click(edit.findViewById(R.id.layoutSetting));
        // A rotation while the dialog is shown leaves it editing the collection.
        edit = recreate(edit);
        View rename = dialog(edit, "collectionNameEditDialog");
        assertEquals("Robots I love", ((TextInputLayout) rename.findViewById(R.id.editDetail)).getEditText().getText().toString());
        name(rename, "Robots I adore");
        rename.findViewById(R.id.btnPublicMode).performClick();
        click(rename.findViewById(R.id.layoutUpdate));
        // The update must save the new name with user u1 and make the collection public, with a
        // keywords list starting with robots.
        eventually(() -> assertTrue(stored().contains("\"name\":\"RobotsIadore\",\"user\":{\"id\":\"u1\"") && stored().contains("\"publicAccess\":\"public_mode\",\"keywords\":[\"robots\"")));
        click(edit.findViewById(R.id.layoutSetting));
        // A second rotation comes before the delete, so the delete also runs from a rebuilt
        // dialog; after the confirm store.json must no longer hold the name.
        edit = recreate(edit);
        click(dialog(edit, "collectionNameEditDialog").findViewById(R.id.layoutDelete));
        answer(true);
        run(500);
        eventually(() -> assertFalse(stored().contains("RobotsIadore")));
    }

    /**
     * Public collections: recent and top; a collection's books, favourite off and on again, share.
     */
    @Test
    public void publicCollections() throws Exception {
        MainActivity main = startMain();
        click(main.findViewById(R.id.layoutNavTuyenTap));
        Activity collections = next();
        ViewPager2 tabs = collections.findViewById(R.id.fragmentContainer);
        // The recent page lists Robot stories before Space classics, and the top page, page 1,
        // lists them the other way round.
        eventually(() -> assertTrue(texts(page(tabs)), inOrder(texts(page(tabs)), "Robot stories", "Space classics")));
        tabs.setCurrentItem(1, false);
        run(500);
        eventually(() -> assertTrue(texts(page(tabs)), inOrder(texts(page(tabs)), "Space classics", "Robot stories")));
        tap(page(tabs), "Space classics");
        Activity viewer = next();
        eventually(() -> assertTrue(texts(viewer), inOrder(texts(viewer), "Dune", "Foundation", "I, Robot")));
        // The first tap removes the favourite of collection uc1 that the data holds; the second
        // adds it again, with a favourite count of 8.
        click(viewer.findViewById(R.id.layoutBtnFavourite));
        eventually(() -> assertFalse(stored().contains("\"collectionId\":\"uc1\"")));
        click(viewer.findViewById(R.id.layoutBtnFavourite));
        eventually(() -> assertTrue(stored().contains("\"collectionId\":\"uc1\"") && stored().contains("\"statistic\":{\"id\":\"uc1\",\"favoriteCount\":8}")));
        click(viewer.findViewById(R.id.layoutShare));
        String text = shared();
        eventually(() -> assertTrue(text, text.contains("Space classics")));
    }

    /**
     * Quotations: the slideshow's next and previous, a quotation's detail (copy, share as text,
     * favourite on and off), the alphabet, a subject's quotations and the chart.
     */
    @Test
    public void quotations() throws Exception {
        MainActivity main = startMain();
        click(main.findViewById(R.id.layoutNavDanhNgon));
        Activity slideshow = next();
        ViewPager2 slides = slideshow.findViewById(R.id.highlightContainer);
        // The slideshow holds five quotations; next must move the pager one page on and previous
        // one page back.
        eventually(() -> assertEquals(5, slides.getAdapter().getItemCount()));
        int first = slides.getCurrentItem();
        click(page(slides).findViewById(R.id.layoutNext));
        eventually(() -> assertEquals(first + 1, slides.getCurrentItem()));
        click(page(slides).findViewById(R.id.layoutPrevious));
        eventually(() -> assertEquals(first, slides.getCurrentItem()));
        // The shown quotation's text is kept to find it again in the detail, the clipboard and the
        // shares.
        String quotation = ((TextView) page(slides).findViewById(R.id.txtContent)).getText().toString();
        click(page(slides).findViewById(R.id.txtContent));
        Activity detail = next();
        eventually(() -> assertTrue(texts(detail), texts(detail).contains(quotation)));
        // A long press on the content opens the copy menu; the clipboard must start with the
        // quotation.
        detail.findViewById(R.id.layoutContent).performLongClick();
        choose(R.id.btnCopy);
        eventually(() -> assertTrue(clipboard(), clipboard().startsWith(quotation)));
        click(detail.findViewById(R.id.layoutChiaSe));
        // Share as text gives the quotation in EXTRA_TEXT, and share as image gives a stream.
        choose(R.id.btnCopyText);
        String text = shared();
        eventually(() -> assertTrue(text, text.contains(quotation)));
        click(detail.findViewById(R.id.layoutChiaSe));
        choose(R.id.btnCopyImage);
        assertNotNull(sharing().getParcelableExtra(Intent.EXTRA_STREAM));
        TextView stars = detail.findViewById(R.id.txtFavourite);
        long count = Long.parseLong(stars.getText().toString());
        // The number of pieces that split gives is one more than the number of quotationsId
        // entries, so comparing it before and after shows each toggle.
        int favourites = stored().split("quotationsId").length;
        click(detail.findViewById(R.id.btnFavourite));
        // Math.abs lets the first toggle either add or remove the entry; after the second the
        // number must be back where it started, while the star text ends one above its first
        // value.
        eventually(() -> assertEquals(1, Math.abs(stored().split("quotationsId").length - favourites)));
        click(detail.findViewById(R.id.btnFavourite));
        eventually(() -> assertEquals(favourites, stored().split("quotationsId").length));
        eventually(() -> assertEquals(String.valueOf(count + 1), stars.getText().toString()));
        // The detail is finished, but the slideshow stays open for the alphabet and the chart.
        detail.finish();

        click(slideshow.findViewById(R.id.layoutNavChuDe));
        Activity alphabet = next();
        tap(alphabet.getWindow().getDecorView(), "L");
        Activity subjects = next();
        // L lists exactly Life with two quotations and Love with one, each with its count in
        // brackets.
        eventually(() -> assertEquals("Life (2)\nLove (1)\n", texts(subjects.findViewById(R.id.dataRecyclerView))));
        tap(subjects.getWindow().getDecorView(), "Life (2)");
        Activity life = next();
        eventually(() -> assertTrue(texts(life), inOrder(texts(life), "A journey of a thousand miles begins with a single step.", "The happiness of your life depends upon the quality of your thoughts.")));
        // The chart opens from the slideshow and must put Fear is the mind-killer before the
        // journey quotation.
        click(slideshow.findViewById(R.id.layoutNavBxh));
        Activity chart = next();
        eventually(() -> assertTrue(texts(chart), inOrder(texts(chart), "Fear is the mind-killer.", "A journey of a thousand miles begins with a single step.")));
    }
}
