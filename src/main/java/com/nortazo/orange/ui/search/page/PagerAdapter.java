/*
 * Backs the search screen's view pager with five tabs: book, author, category, quotations and
 * collection. Each tab index from 0 to 4 maps to a new page fragment, a localized title and a
 * keyword type. The tab count comes from the titles array, so the array and the index constants
 * must stay in step.
 */
package com.nortazo.orange.ui.search.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.ui.search.author.SearchAuthorFragment;
import com.nortazo.orange.ui.search.book.SearchBookFragment;
import com.nortazo.orange.ui.search.category.SearchCategoryFragment;
import com.nortazo.orange.ui.search.collection.SearchCollectionFragment;
import com.nortazo.orange.ui.search.quotations.SearchQuotationsFragment;
import com.nortazo.orange.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    public static final int BOOK_TAB_IDX = 0;
    public static final int AUTHOR_TAB_IDX = 1;
    public static final int CATEGORY_TAB_IDX = 2;
    public static final int QUOTATIONS_TAB_IDX = 3;
    public static final int COLLECTION_TAB_IDX = 4;
    /**
     * Resource names for the tab titles, in tab-index order. getItemCount returns this array's
     * length, and getTitle indexes it directly.
     */
    private static String[] titles = {"title_tab_search_book", "title_tab_search_author", "title_tab_search_category", "title_tab_search_quotations", "title_tab_search_collection"};

    public PagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public Fragment createFragment(int index) {
        // Each page fragment gets its own index, which it later compares with the tab carried by
        // search events. An index outside 0 to 4 falls back to a book page.
        switch (index) {
            case BOOK_TAB_IDX:
                return new SearchBookFragment(BOOK_TAB_IDX);
            case AUTHOR_TAB_IDX:
                return new SearchAuthorFragment(AUTHOR_TAB_IDX);
            case CATEGORY_TAB_IDX:
                return new SearchCategoryFragment(CATEGORY_TAB_IDX);
            case QUOTATIONS_TAB_IDX:
                return new SearchQuotationsFragment(QUOTATIONS_TAB_IDX);
            case COLLECTION_TAB_IDX:
                return new SearchCollectionFragment(COLLECTION_TAB_IDX);
            default:
                return new SearchBookFragment(BOOK_TAB_IDX);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Reads the title from the string resource named at titles[indx], using the main activity
     * instance. An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public String getTitle(int indx) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return langUtils.getStringResourceByName(titles[indx]);
    }

    /**
     * Static, so callers can map a tab without holding an adapter. Unknown indices map to book;
     * for example, 7 yields book.
     */
    public static KeywordTypeEnum getKeywordTypeByTabIndx(int tabIndx) {
        switch (tabIndx) {
            case BOOK_TAB_IDX:
                return KeywordTypeEnum.book;
            case AUTHOR_TAB_IDX:
                return KeywordTypeEnum.author;
            case CATEGORY_TAB_IDX:
                return KeywordTypeEnum.category;
            case QUOTATIONS_TAB_IDX:
                return KeywordTypeEnum.quotations;
            case COLLECTION_TAB_IDX:
                return KeywordTypeEnum.collection;
            default:
                return KeywordTypeEnum.book;
        }
    }

}
