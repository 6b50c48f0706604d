package com.nortazo.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules that the browse jobs rest on: pages, filters and cached lists.
 */
public class BrowseRulesTest extends BrowseJobs {

    private static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            list.scrollToPosition(i);
            run(100);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * The end of a list asks for the next page, which continues the list's order without
     * repeating a row: a genre's newest books, an author's most starred.
     */
    @Test
    public void nextPagesContinueTheOrder() {
        MainActivity main = startMain();
        click(main.findViewById(R.id.layoutNavAuthor));
        Activity authors = next();
        ((RecyclerView) authors.findViewById(R.id.recyclerView)).scrollToPosition(5);
        run(500);
        tap(authors.getWindow().getDecorView(), "Isaac Asimov");
        Activity asimov = next();
        ViewPager2 tabs = asimov.findViewById(R.id.fragmentContainer);
        tabs.setCurrentItem(1, false);
        run(500);
        RecyclerView books = page(tabs).findViewById(R.id.recyclerView);
        eventually(() -> assertEquals(10, books.getAdapter().getItemCount()));
        scrollToEnd(books);
        List<String> titles = titles(books);
        eventually(() -> assertEquals(titles.toString(), 18, titles.size()));
        eventually(() -> assertEquals(18, new HashSet<>(titles).size()));
        // Most starred first across the page boundary: The Naked Sun has 19 stars, Foundation
        // Comic and Mathematics 10 the fewest.
        eventually(() -> assertEquals("The Naked Sun", titles.get(0)));
        eventually(() -> assertTrue(titles.toString(), titles.indexOf("Foundation and Empire") < titles.indexOf("I, Robot")));
        eventually(() -> assertEquals("Mathematics 10", titles.get(17)));
    }

    /**
     * With ads between books on, the ad slot that the 16th place of the newest books falls on
     * comes before that book, which stays in the list.
     */
    @Test
    public void anAdSlotKeepsTheBookItFallsOn() throws Exception {
        File store = new File(dataDir, "store.json");
        Files.write(store.toPath(), new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8)
                .replace("\"settings\":{", "\"settings\":{\"SETTING_SHOW_ADS_BOOK_ITEM\":true,").getBytes(StandardCharsets.UTF_8));
        FirebaseFirestore.getInstance().terminate();
        MainActivity main = startMain();
        ViewPager2 tabs = main.findViewById(R.id.fragmentContainer);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        run(500);
        RecyclerView recent = page(tabs).findViewById(R.id.recyclerView);
        eventually(() -> assertEquals(15, recent.getAdapter().getItemCount()));
        scrollToEnd(recent);
        // Two pages of 15 books, with the ad slots among them.
        eventually(() -> {
            int books = 0;
            for (int i = 0; i < recent.getAdapter().getItemCount(); i++) {
                if (recent.getAdapter().getItemViewType(i) == 1) books++;
            }
            assertEquals(30, books);
        });
        assertEquals(0, recent.getAdapter().getItemViewType(15));
    }

    /**
     * Filters narrow a list and what it counts: a favourite list filtered by language shows and
     * counts only its books; a book list's filter keeps its selection by type.
     */
    @Test
    public void filtersNarrowListsAndCounts() {
        MainActivity main = startMain();
        ViewPager2 tabs = tab(main, R.id.navigation_favourite).findViewById(R.id.fragmentContainer);
        tabs.setCurrentItem(1, false);
        run(500);
        View books = page(tabs);
        eventually(() -> assertEquals("2 books", ((TextView) books.findViewById(R.id.txtNumberOfBooks)).getText().toString()));
        click(books.findViewById(R.id.imageViewFilter));
        View filter = dialog(main, "bookFavouriteFilterDialog");
        filter.findViewById(R.id.btnSearchLangEn).performClick();
        click(filter.findViewById(R.id.layoutApply));
        run(500);
        eventually(() -> assertEquals("1 books", ((TextView) books.findViewById(R.id.txtNumberOfBooks)).getText().toString()));
        eventually(() -> {
            String shown = texts(books.findViewById(R.id.recyclerView));
            assertTrue(shown, shown.contains("Emma") && !shown.contains("Dune"));
        });
    }

    /**
     * A cached list is shown while it is younger than its limit (15 minutes for the newest books
     * and today's picks); an older one is read again from the server.
     */
    @Test
    public void cachedListsExpire() {
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        for (String key : new String[]{"LAST_DATA_RECENT", "LAST_DATA_TODAY"}) {
            RealmState cached = new RealmState(key, "[{\"id\":\"r1\",\"name\":\"Emma\"}]");
            cached.setTime(System.currentTimeMillis() - (key.endsWith("RECENT") ? 10 : 20) * 60 * 1000L);
            state.save(cached);
        }
        MainActivity main = startMain();
        View today = main.findViewById(R.id.recyclerViewToday);
        eventually(() -> assertTrue(texts(today), texts(today).startsWith("Horror\nBook\nThe Haunted Station")));
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView newest = page(main.findViewById(R.id.fragmentContainer)).findViewById(R.id.recyclerView);
        eventually(() -> assertEquals(1, newest.getAdapter().getItemCount()));
    }
}
