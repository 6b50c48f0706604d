package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.RealmFavouriteCategory;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmSuggestionBook;
import com.nortazo.orange.repository.FavouriteCategoryRepository;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.repository.SuggestionBookRepository;
import com.nortazo.orange.utils.DataUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        run(4000);

        ViewPager2 highlights = main.findViewById(R.id.highlightContainer);
        assertEquals(3, highlights.getAdapter().getItemCount());
        assertTrue(texts(main.findViewById(R.id.recyclerViewContinuousReading)).contains("Foundation"));
        String today = texts(main.findViewById(R.id.recyclerViewToday));
        assertTrue(today, today.startsWith("Science fiction\nBook\nThe End of Eternity"));
        assertTrue(today, today.contains("Pride and Prejudice"));
        assertFalse(today, today.contains("The Haunted Station"));

        click(main.findViewById(R.id.layoutNavTho));
        Activity poems = next();
        assertTrue(texts(poems), texts(poems).contains("Meditations in Verse"));
        assertFalse(texts(poems), texts(poems).contains("Dune"));

        click(main.findViewById(R.id.layoutNavShowMore));
        click(dialog(main, "showMoreMenuBottomDialog").findViewById(R.id.layoutNavSgk));
        Activity textbooks = next();
        assertTrue(texts(textbooks), texts(textbooks).contains("Grade 12"));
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
        run(3000);
        RecyclerView recent = page(tabs).findViewById(R.id.recyclerView);
        assertTrue(texts(recent), texts(recent).startsWith("Horror\nBook\nThe Haunted Station"));
        int firstPage = recent.getAdapter().getItemCount();
        scrollToEnd(recent);
        assertTrue(firstPage + " then " + recent.getAdapter().getItemCount(), recent.getAdapter().getItemCount() > firstPage);

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        run(3000);
        RecyclerView top = page(tabs).findViewById(R.id.recyclerView);
        assertTrue(texts(top), texts(top).startsWith("Romance\nBook\nPride and Prejudice"));

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        run(3000);
        View fiction = page(tabs);
        tap(fiction, "Romance");
        Activity romance = next();
        assertTrue(texts(romance), texts(romance).contains("Emma"));
        ViewPager2 categoryTabs = page(tabs).findViewById(R.id.fragmentContainer);
        categoryTabs.setCurrentItem(1, false);
        run(3000);
        tap(page(categoryTabs), "Quotations");
        Activity quotationsGenre = next();
        tap(quotationsGenre.getWindow().getDecorView(), "Subjects");
        Activity subjectQuotations = next();
        assertTrue(texts(subjectQuotations), texts(subjectQuotations).contains("Fear is the mind-killer."));
    }

    /**
     * Book lists: by type with the category filter dialog, then its top tab; "see all" for top
     * books opens on the top tab; by language; a book's genre, then up to the parent genre.
     */
    @Test
    public void bookLists() {
        MainActivity main = startMain();
        click(main.findViewById(R.id.layoutNavSach));
        BookRelatedActivity books = (BookRelatedActivity) next();
        ViewPager2 tabs = books.findViewById(R.id.fragmentContainer);
        assertTrue(texts(page(tabs)), texts(page(tabs)).contains("The Haunted Station"));
        click(books.findViewById(R.id.imageViewFilter));
        View filter = dialog(books, "categoryFilterDialog");
        tap(filter, "Romance");
        click(filter.findViewById(R.id.layoutSearch));
        run(2000);
        assertEquals("1", ((android.widget.TextView) books.findViewById(R.id.txtFilterBadgeCount)).getText().toString());
        String romance = texts(page(tabs));
        assertTrue(romance, romance.contains("Emma") && !romance.contains("The Haunted Station"));
        tabs.setCurrentItem(1, false);
        run(3000);
        assertTrue(texts(page(tabs)), texts(page(tabs)).contains("Romance\nBook\nPride and Prejudice\nJane Austen\nRomance\nBook\nEmma"));
        books.finish();

        click(main.findViewById(R.id.layoutNavShowMore));
        click(dialog(main, "showMoreMenuBottomDialog").findViewById(R.id.layoutNavTruyenMa));
        Activity horror = next();
        assertEquals(1, ((ViewPager2) horror.findViewById(R.id.fragmentContainer)).getCurrentItem());

        click(main.findViewById(R.id.layoutNavNgoaiVan));
        Activity foreign = next();
        ViewPager2 foreignTabs = foreign.findViewById(R.id.fragmentContainer);
        assertTrue(texts(page(foreignTabs)), texts(page(foreignTabs)).contains("Emma") && !texts(page(foreignTabs)).contains("Dune"));
        foreign.finish();
        click(main.findViewById(R.id.layoutNavReels));
        Activity reels = next();
        View genres = page((ViewPager2) reels.findViewById(R.id.bookSnapContainer)).findViewById(R.id.recyclerViewCategory);
        String genreName = texts(genres).split("\n")[1];
        tap(genres, genreName);
        Activity genre = next();
        click(genre.findViewById(R.id.layoutUp));
        Activity parent = next();
        assertTrue(texts(parent), texts(parent).contains(genreName));
    }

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
        assertEquals(View.GONE, main.findViewById(R.id.layoutTruyenParent).getVisibility());
        click(main.findViewById(R.id.layoutTatCaLichSuDoc));
        Activity history = next();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        assertTrue(texts(list), texts(list).contains("Foundation") && texts(list).contains("Emma"));
        click(list.getChildAt(0).findViewById(R.id.layoutDelete));
        answer(true);
        run(1000);
        assertEquals(1, list.getAdapter().getItemCount());
        click(history.findViewById(R.id.layoutClearHistory));
        answer(true);
        run(1000);
        assertEquals(0, new ReadingBookRepository(history).getAll(0, 10).getRows().size());
        assertEquals(View.VISIBLE, history.findViewById(R.id.txtNoData).getVisibility());
        history.finish();

        click(tab(main, R.id.navigation_setting).findViewById(R.id.layoutSetting));
        Activity settings = next();
        click(settings.findViewById(R.id.layoutHomeSetting));
        Activity homeSettings = next();
        click(homeSettings.findViewById(R.id.btnHome1));
        assertEquals("true", new StateRepository(homeSettings).getValueById("HOME_SETTING_HOME1"));
        homeSettings.finish();
        click(settings.findViewById(R.id.layoutGuide));
        Activity guide = next();
        assertTrue(texts(guide), texts(guide).length() > 0);
        settings.finish();
        tab(main, R.id.navigation_home);
        comeBack(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTruyenParent).getVisibility());
        assertTrue(texts(main.findViewById(R.id.layoutTruyenParent)), texts(main.findViewById(R.id.layoutTruyenParent)).contains("Investing Basics"));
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
        assertTrue(texts(page(tabs)), texts(page(tabs)).contains("foundation"));
        searchView.setQuery("dun", false);
        run(2000);
        assertEquals(2, searchView.getSuggestionsAdapter().getCount());

        searchView.setQuery("dune", true);
        run(2000);
        RecyclerView books = page(tabs).findViewById(R.id.recyclerView);
        assertTrue(texts(books), inOrder(texts(books), "Children of Dune", "Dune Audiobook", "Dune Messiah"));
        assertEquals(4, books.getAdapter().getItemCount());
        String saved = new String(Files.readAllBytes(new File(dataDir, "database.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains(DataUtils.MD5Hash(KeywordTypeEnum.book + "_dune")));
        search.findViewById(R.id.btnSearchAudio).performClick();
        run(2000);
        assertEquals(1, books.getAdapter().getItemCount());
        search.findViewById(R.id.btnSearchBookAll).performClick();
        search.findViewById(R.id.btnSearchExact).performClick();
        run(2000);
        assertTrue(texts(books), texts(books).contains("Dune") && !texts(books).contains("Dune Messiah"));
        search.findViewById(R.id.btnSearchAlmost).performClick();
        search.findViewById(R.id.btnSearchSortByTime).performClick();
        run(2000);
        assertTrue(texts(books), texts(books).startsWith("Dune Audiobook"));
        searchView.setQuery("zzz", true);
        run(2000);
        assertEquals(View.VISIBLE, page(tabs).findViewById(R.id.txtNoData).getVisibility());

        searchView.setQuery("herbert", true);
        String[][] expected = {{"1", "Frank Herbert"}, {"2", "Romance"}, {"3", "Fear is the mind-killer."}, {"4", "Space classics"}};
        for (String[] tab : expected) {
            if (!tab[0].equals("1")) {
                searchView.setQuery(tab[0].equals("2") ? "romance" : tab[0].equals("3") ? "fear" : "space", true);
            }
            tabs.setCurrentItem(Integer.parseInt(tab[0]), false);
            run(2500);
            assertTrue(texts(page(tabs)), texts(page(tabs)).contains(tab[1]));
        }
    }
}
