/*
 * Supplies the chart screen's ViewPager2 with five tabs: day, week, month, year and lifetime. The
 * titles array fixes both the tab count and each tab's label key, which getTitle resolves through
 * LangUtils using MainActivity's static instance.
 */
package com.nortazo.orange.ui.activity.chart.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.ui.activity.chart.day.DayFragment;
import com.nortazo.orange.ui.activity.chart.lifetime.LifetimeFragment;
import com.nortazo.orange.ui.activity.chart.month.MonthFragment;
import com.nortazo.orange.ui.activity.chart.week.WeekFragment;
import com.nortazo.orange.ui.activity.chart.year.YearFragment;
import com.nortazo.orange.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {

    /**
     * The Activity passed in must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public PagerAdapter(Activity activity) {
        super((FragmentActivity) activity);
    }

    private static String[] titles = { "title_tab_day",
            "title_tab_week", "title_tab_month", "title_tab_year",
            "title_tab_lifetime" };

    @Override
    public Fragment createFragment(int position) {
        // Position follows the titles order; any position outside 0 to 4 falls back to a
        // DayFragment.
        switch (position) {
            case 0:
                return new DayFragment();
            case 1:
                return new WeekFragment();
            case 2:
                return new MonthFragment();
            case 3:
                return new YearFragment();
            case 4:
                return new LifetimeFragment();
        }
        return new DayFragment();
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
