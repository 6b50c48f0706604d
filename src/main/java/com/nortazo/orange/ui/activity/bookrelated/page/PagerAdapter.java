/*
 * Supplies the pages of a ViewPager2: position 1 builds a TopFragment, and every other position
 * builds a RecentFragment. Both fragments get the same related type and ids plus their own index.
 * The page count and the tab titles both come from the titles array. Each title is resolved by
 * resource name through LangUtils.
 */
package com.nortazo.orange.ui.activity.bookrelated.page;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.ui.activity.bookrelated.recent.RecentFragment;
import com.nortazo.orange.ui.activity.bookrelated.top.TopFragment;
import com.nortazo.orange.utils.LangUtils;

import java.util.List;

public class PagerAdapter extends FragmentStateAdapter {

    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;

    private static String[] titles = {
            "title_tab_recent",
            "title_tab_top",
    };

    public PagerAdapter(@NonNull Activity activity, RelatedTypeEnum relatedType, List<String> relatedIds) {
        // Throws ClassCastException unless the activity is a FragmentActivity.
        super((FragmentActivity) activity);
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
            // Any position other than 1 falls here and gets a RecentFragment.
            default:
                return new RecentFragment(relatedType, relatedIds, 0);
            case 1:
                return new TopFragment(relatedType, relatedIds, 1);
        }
    }

    @Override
    public int getItemCount() {
        // Adding a title adds a page, which would fall to the default case unless a matching case
        // is added.
        return titles.length;
    }

    public String getTitle(int position) {
        // Depends on MainActivity.mainActivityInstance. A position outside 0 to 1 throws
        // ArrayIndexOutOfBoundsException.
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
