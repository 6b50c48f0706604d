/*
 * Supplies the author-detail tab pages to a ViewPager2 and gives their titles. createFragment
 * builds a new fragment for each position and hands every one the same Author. getItemCount ties
 * the page count to the titles array, so a new tab needs both a title name and a switch case.
 * getTitle looks up each title name as a string resource through LangUtils, bound to
 * MainActivity.mainActivityInstance.
 */
package com.nortazo.orange.ui.activity.authordetail.page;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.ui.activity.authordetail.book.BookRelatedFragment;
import com.nortazo.orange.ui.activity.authordetail.content.ContentFragment;
import com.nortazo.orange.ui.activity.authordetail.quotations.QuotationsRelatedFragment;
import com.nortazo.orange.utils.LangUtils;

public class PagerAdapter extends FragmentStateAdapter {
    private static String[] titles = new String[] { "title_tab_author_bio", "title_tab_author_book", "title_tab_author_quotations" };
    private Author author;

    /**
     * activity must be a FragmentActivity and data an Author, or the casts throw
     * ClassCastException.
     */
    public PagerAdapter(@NonNull Activity activity, Object data) {
        super((FragmentActivity) activity);
        this.author = (Author) data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new BookRelatedFragment(author);

            case 2:
                return new QuotationsRelatedFragment(author);

            // Position 0 and any position without a case both fall back to the biography page.
            case 0:
            default:
                return new ContentFragment(author);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        String name = titles[position];
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return langUtils.getStringResourceByName(name);
    }
}
