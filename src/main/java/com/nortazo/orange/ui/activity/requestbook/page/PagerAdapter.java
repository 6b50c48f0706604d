/*
 * Supplies the two pages of the request-book screen to a ViewPager2: the request form and the
 * request history. Tab titles are looked up by resource name.
 */
package com.nortazo.orange.ui.activity.requestbook.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.ui.activity.requestbook.history.RequestBookHistoryFragment;
import com.nortazo.orange.ui.activity.requestbook.main.RequestBookFragment;
import com.nortazo.orange.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * Resource names of the tab titles. The array's length sets the page count, so position 0 is
     * the form and position 1 is the history.
     */
    private static String[] titles = new String[]{
            "title_tab_request_book_main",
            "title_tab_request_book_history"
    };

    public PagerAdapter(Activity activity) {
        super((FragmentActivity) activity);
    }

    @Override
    public Fragment createFragment(int position) {
        // Any position other than 1 falls through to the request form.
        switch (position) {
            case 1:
                return new RequestBookHistoryFragment();
            case 0:
            default:
                return new RequestBookFragment();
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        // Resolves the title through LangUtils on the main activity instance. A position outside
        // 0..1 throws ArrayIndexOutOfBoundsException.
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
