/*
 * Gives CommunityActivity's ViewPager2 one fragment per community tab and a localised title for
 * each.
 */
package com.nortazo.orange.ui.community.page;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.ui.community.all.AllActivityFragment;
import com.nortazo.orange.ui.community.blockedlist.BlockedListFragment;
import com.nortazo.orange.ui.community.bookmark.BookmarkCommentFragment;
import com.nortazo.orange.ui.community.myself.MyselfActivityFragment;
import com.nortazo.orange.utils.LangUtils;

/**
 * Feeds the community tabs to CommunityActivity's ViewPager2. A tab's position is also the
 * tabPosition handed to its fragment, which CommunityActivity sends with each filter request.
 */
public class PagerAdapter extends FragmentStateAdapter {

    /**
     * String resource names, looked up at display time. The array's length sets the tab count, so
     * a new tab needs an entry here and a case in createFragment.
     */
    private static String[] titles = {"title_tab_community_all", "title_tab_community_myself", "title_tab_community_bookmark", "title_tab_community_blocked"};

    public PagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 0 and any position without its own case fall through to AllActivityFragment.
        switch (position) {
            case 1:
                return new MyselfActivityFragment(position);
            case 2:
                return new BookmarkCommentFragment(position);
            case 3:
                return new BlockedListFragment(position);
            default:
                return new AllActivityFragment(position);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Resolves the name through MainActivity.mainActivityInstance, so that instance must be set. A
     * position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public String getTitle(int position) {
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
