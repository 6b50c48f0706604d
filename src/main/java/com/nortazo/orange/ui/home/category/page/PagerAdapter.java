/*
 * Supplies the two category tabs to a ViewPager2: position 0 builds a CategoryKtFragment and
 * position 1 a CategoryKFragment, and getTitle turns the matching titles entry into localized
 * text. The page count comes from the titles array, so titles and the switch in createFragment
 * must stay in step.
 */
package com.nortazo.orange.ui.home.category.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.ui.home.category.k.CategoryKFragment;
import com.nortazo.orange.ui.home.category.kt.CategoryKtFragment;
import com.nortazo.orange.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * Entries are string resource names looked up by name at runtime, not resource ids, and their
     * order matches page positions.
     */
    private static String[] titles = new String[] {
            "title_tab_category_kt",
            "title_tab_category_k"
    };

    public PagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new CategoryKtFragment();
            case 1:
                return new CategoryKFragment();
            // Positions outside 0 and 1 fall back to the first tab's fragment.
            default:
                return new CategoryKtFragment();
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        // The static MainActivity instance serves as the context, so it must be set before titles
        // are requested; a position outside titles throws ArrayIndexOutOfBoundsException.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return langUtils.getStringResourceByName(titles[position]);
    }

}
