/*
 * Maps the five tabs of the favourites pager to their fragments and supplies each tab's title.
 * ViewPager2 calls getItemCount and createFragment, while getTitle is called separately to label a
 * tab. The entries in titles set both the tab count and the title order. The position constants
 * let callers select the first two tabs.
 */
package com.nortazo.orange.ui.favourite.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.ui.favourite.favourite.FavouriteFragment;
import com.nortazo.orange.ui.favourite.favouritecollection.FavouriteCollectionFragment;
import com.nortazo.orange.ui.favourite.favouritedownloaded.FavouriteDownloadedFragment;
import com.nortazo.orange.ui.favourite.mycollection.MyCollectionFragment;
import com.nortazo.orange.ui.favourite.quotations.FavouriteQuotationsFragment;
import com.nortazo.orange.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    public static final int DOWNLOADED_BOOK_TAB = 0;
    public static final int FAVOURITE_BOOK_TAB = 1;

    /**
     * Each entry is a string resource name that LangUtils resolves at call time. Its index must
     * match the case for that position in createFragment.
     */
    private static String[] titles = {"title_tab_favourite_downloaded", "title_tab_favourite", "title_tab_collection_favourite", "title_tab_collection", "title_tab_quotations"};

    public PagerAdapter(Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case DOWNLOADED_BOOK_TAB:
                return new FavouriteDownloadedFragment();
            case FAVOURITE_BOOK_TAB:
                return new FavouriteFragment();
            case 2:
                return new FavouriteCollectionFragment();
            case 3:
                return new MyCollectionFragment();
            case 4:
                return new FavouriteQuotationsFragment();
            // Any position outside 0 to 4 falls back to the downloaded-books tab.
            default:
                return new FavouriteDownloadedFragment();
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
