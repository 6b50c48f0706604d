/*
 * Supplies the two tabs of a ViewPager2: position 1 builds a TopFragment and every other position
 * a RecentFragment, while the tab count and the tab labels both come from the titles array. Each
 * label is a resource name that getTitle resolves at call time through LangUtils bound to
 * MainActivity.mainActivityInstance.
 */
package com.nortazo.orange.ui.activity.publiccollection.page;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.ui.activity.publiccollection.recent.RecentFragment;
import com.nortazo.orange.ui.activity.publiccollection.top.TopFragment;
import com.nortazo.orange.utils.LangUtils;

import java.util.List;

public class PagerAdapter extends FragmentStateAdapter {
    /**
     * Index order must match the switch in createFragment (0 recent, 1 top); getItemCount returns
     * this length, so an added entry adds a tab.
     */
    private static String[] titles = new String[]{
            "title_tab_recent",
            "title_tab_top"
    };
    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;

    public PagerAdapter(@NonNull Activity activity, RelatedTypeEnum relatedType, List<String> relatedIds) {
        // The cast throws ClassCastException for any Activity that is not a FragmentActivity.
        super((FragmentActivity) activity);
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new TopFragment();
            case 0:
            default:
                return new RecentFragment();
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
