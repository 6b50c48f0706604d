/*
 * Hosts the home screen's tab strip and a view pager filled by PagerAdapter, and reacts to
 * EventBus messages that switch tabs or change the home cover. One instance is shared through
 * getInstance, and the static lastTab keeps the selected page, so a rebuilt view reopens on the
 * same tab. A highlight-image event saves the book's cover URL and the time of the change, at most
 * once per minute and only when the URL differs. It then posts a cover-change event, which this
 * class also handles by calling doOnChangeHomeCover. The hidden flag is written to the saved state
 * and read back on recreation to hide the fragment again.
 */
package com.nortazo.orange.ui.home;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnChangeHighlightImageEvent;
import com.nortazo.orange.model.event.OnChangeHomeCoverEvent;
import com.nortazo.orange.model.event.OnNavigateEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.IHiddenFragment;
import com.nortazo.orange.ui.common.NoInternetFragment;
import com.nortazo.orange.ui.home.page.PagerAdapter;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends NoInternetFragment implements IHiddenFragment {

    private HomeViewModel homeViewModel;

    /**
     * Shared instance handed out by getInstance, created on the first call and reused after that.
     */
    private static HomeFragment INSTANCE;

    private Activity activity;

    private View root;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    private PagerAdapter pagerAdapter;

    /**
     * Starts true and is changed only through setHidden; onSaveInstanceState stores it, and
     * onCreate reads it back.
     */
    private boolean isHidden = true;

    /**
     * Static, so the selected page outlives both this view and this fragment object within the
     * process; onPageSelected writes it and init reads it.
     */
    private static int lastTab = 0;

    public HomeFragment() {
    }

    public static HomeFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HomeFragment();
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a missing key reads as false, so the fragment
        // stays visible unless it was hidden when the state was saved.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            if (savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
                // Hides this fragment through its parent's fragment manager, so a fragment that
                // was hidden before recreation does not reappear.
                getParentFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_home, container, false);
        activity = getActivity();

        init(root);

        return root;
    }

    private void init(View view) {

        // The toolbar title is set only while the main activity's static instance exists;
        // otherwise that step is skipped.
        if (MainActivity.mainActivityInstance != null) {
            LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
            MainActivity.mainActivityInstance.setToolbarTitle(lang.getStringResourceByName("title_setting"));
        }

        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The pager does not save or restore its own state; the selected page comes from lastTab
        // instead.
        viewPager.setSaveEnabled(false);
        // Swiping is off, so pages change only through the tabs or an OnNavigateEvent.
        viewPager.setUserInputEnabled(false);

        // This local shadows the field but finds the same view id, so both refer to the same tab
        // strip.
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        // Each tab's label is the adapter's title for that position.
                        tab.setText(pagerAdapter.getTitle(position));
                    }
                }
        ).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                lastTab = position;
                super.onPageSelected(position);
            }
        });

        // For example, if tab 2 was open when the old view was destroyed, the new pager opens on
        // tab 2.
        viewPager.setCurrentItem(lastTab);

        this.doOnChangeHomeCover();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Errors are logged rather than thrown, so onResume always finishes.
            this.doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNavigateEvent event) {
        // Uses the pager created in init, so this handler relies on the view having been built.
        viewPager.setCurrentItem(event.getTab());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeHighlightImageEvent event) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            // checking
            long current = System.currentTimeMillis();
            // The stored time is a string of milliseconds; when it is missing, -1 is used, so the
            // one-minute check below always passes.
            long lastCoverImageTime = stateRepository.isExists("LAST_COVER_IMAGE_TIME") ? Long.valueOf(stateRepository.getValueById("LAST_COVER_IMAGE_TIME")) : -1;
            // Throttles cover changes: if the last change was at 1,000,000 ms, an event at
            // 1,030,000 is ignored (30,000 < 60,000), and one at 1,060,000 goes on.
            if (current - lastCoverImageTime >= 60000) {
                String coverUrl = BookCoverUtils.getCoverUrl(event.getBook());

                String lastCoverImageUrl = stateRepository.isExists("LAST_COVER_IMAGE_URL") ? stateRepository.getValueById("LAST_COVER_IMAGE_URL") : null;

                // A null URL or the same URL saves nothing, so the time is not refreshed and the
                // minute is counted from the last real change.
                if (coverUrl != null && !coverUrl.equals(lastCoverImageUrl)) {
                    // update
                    stateRepository.save(new RealmState("LAST_COVER_IMAGE_URL", coverUrl));
                    stateRepository.save(new RealmState("LAST_COVER_IMAGE_TIME", String.valueOf(current)));

                    // notify change
                    EventBusUtils.post(new OnChangeHomeCoverEvent());
                }
            }
        } catch (Exception e) {
            // Any failure, such as a stored time that does not parse as a long, is logged and the
            // event is dropped.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeHomeCoverEvent event) {
        // Also receives the event posted by the highlight handler above.
        doOnChangeHomeCover();
    }
}
