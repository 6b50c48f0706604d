/*
 * Supplies the four home tabs to a ViewPager2. Each position maps to one fragment, and the same
 * position indexes a string-resource name that is resolved into the tab title. The tab count comes
 * from the titles array, so the array and the switch in createFragment must stay in step.
 */
package com.nortazo.orange.ui.home.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.ui.home.all.AllFragment;
import com.nortazo.orange.ui.home.category.CategoryFragment;
import com.nortazo.orange.ui.home.recent.RecentFragment;
import com.nortazo.orange.ui.home.top.TopFragment;
import com.nortazo.orange.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * These are resource names, not display text. getTitle looks each one up by name, and the
     * array length sets the tab count.
     */
    private static String[] titles = {
            "title_tab_all",
            "title_tab_recent",
            "title_tab_top",
            "title_tab_category",
    };

    public PagerAdapter(@NonNull Fragment fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new AllFragment();
            case 1:
                return new RecentFragment();
            case 2:
                return new TopFragment();
            case 3:
                return new CategoryFragment();
            default:
                return new AllFragment();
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
