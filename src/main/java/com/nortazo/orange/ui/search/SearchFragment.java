/*
 * Runs the search screen: a search box with autocomplete, tabs of result pages, a collapsible
 * filter panel, voice input and a first-days tooltip, with optional banner ads. Keyword, filter
 * choices, current tab and panel visibility live in static fields, so they outlive any one view
 * and are copied back into the widgets each time the view is built. Every search goes out as a
 * SearchEvent on the event bus, built from those statics. Filter changes and tab switches
 * re-submit the current keyword to trigger a new search. Typing starts a throttled background
 * suggestion lookup whose result is cached for an hour and shown through SuggestAdapter on the
 * main thread.
 */
package com.nortazo.orange.ui.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SearchView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.KeywordSuggestion;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.SearchBookLang;
import com.nortazo.orange.model.SearchBookTypeMode;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.ads.CollapsibleType;
import com.nortazo.orange.model.event.OnClearSearchKeywordEvent;
import com.nortazo.orange.model.event.OnOpenSearchKeywordEvent;
import com.nortazo.orange.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.orange.model.event.OnSaveSearchKeywordFailedEvent;
import com.nortazo.orange.model.event.SearchEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.IFirebaseRealtimeKeywordService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.RealtimeKeywordServiceFactory;
import com.nortazo.orange.service.RealtimeSuggestionServiceFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.IHiddenFragment;
import com.nortazo.orange.ui.common.NoInternetFragment;
import com.nortazo.orange.ui.search.page.PagerAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tooltip.OnDismissListener;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IHiddenFragment so its container can report whether it is hidden; that flag is
 * written to saved state and read back in onCreate.
 */
public class SearchFragment extends NoInternetFragment implements IHiddenFragment {
    private static final String TAG = "ORANGE";
    /**
     * Single shared instance handed out by getInstance; created lazily on first call and never
     * reset anywhere in this class.
     */
    private static SearchFragment INSTANCE;
    /**
     * Hidden flag set by the container through setHidden; it starts true and is saved under the
     * key that onCreate reads back.
     */
    private boolean isHidden = true;
    private Activity activity;
    private View root;
    private PagerAdapter pagerAdapter;
    private Gson gson = new Gson();
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ImageView btnVoice;
    private ImageView btnFilter;

    private ActivityResultLauncher<Intent> voiceActivityResultLauncher;
    private LinearLayout layoutFilterBookType;
    private LinearLayout layoutFilterLang;
    private LinearLayout layoutFilterSort;
    private LinearLayout layoutFilter;

    /**
     * Current search text, static so it survives view recreation; set on every text change,
     * submit, voice result and opened keyword, and re-submitted by the filter listeners.
     */
    private static String keyword;
    /**
     * Filter selections and the last selected tab index, shared by every view this class builds;
     * each SearchEvent is built from these values, and initFilter and initTab copy them back into
     * the radio buttons and pager.
     */
    private static SearchMode searchMode = SearchMode.ALMOST;
    private static SearchBookTypeMode searchBookTypeMode = SearchBookTypeMode.ALL;
    private static SearchBookLang searchLang = SearchBookLang.ALL;
    private static SearchSortType searchSortType = SearchSortType.BY_FAVOURITE;
    private static int lastTab = 0;

    /**
     * Suggestions shown under the search box; showSuggestionResult copies this list into a fresh
     * cursor and adapter, so the list must be updated before that call.
     */
    private List<KeywordSuggestion> suggestionsArray = new ArrayList<>();

    /**
     * Time in milliseconds when the last suggestion lookup finished, or 0 before the first one;
     * onQueryTextChange compares against it to throttle lookups.
     */
    private AtomicLong lastPressKeyword = new AtomicLong(0);
    /**
     * True while a suggestion lookup is running; showSuggestion drops new requests until the lock
     * is released on each of its exit paths.
     */
    private AtomicBoolean lockSuggestion = new AtomicBoolean(false);

    private SearchView searchView;

    /**
     * Cursor columns for the suggestion adapter; CursorAdapter needs an _id column, and the term
     * column carries each suggestion's raw text.
     */
    private static final String COLUMN_ID = "_id";
    private static final String DEFAULT = "default";
    private static final String COLUMN_TERM = "term";

    private SuggestAdapter suggestionsAdapter;

    /**
     * Whether the filter panel is collapsed; static so the panel keeps its state when the view is
     * rebuilt, and flipped by the filter button.
     */
    private static boolean hideFilter = true;

    private RadioButton btnSearchAlmost;
    private RadioButton btnSearchExact;
    private RadioButton btnSearchBookAll;
    private RadioButton btnSearchEbook;
    private RadioButton btnSearchSummary;
    private RadioButton btnSearchStory;
    private RadioButton btnSearchAudio;
    private RadioButton btnSearchComic;
    private RadioButton btnSearchPoem;
    private RadioButton btnSearchLangAll;
    private RadioButton btnSearchLangVi;
    private RadioButton btnSearchLangEn;
    private RadioButton btnSearchLangEnVi;
    private RadioButton btnSearchSortByFavourite;
    private RadioButton btnSearchSortByTime;

    private SearchViewModel viewModel;
    private AlertDialog progressDialog;
    /**
     * Cleared by cleanCacheCover each time getInstance hands out the fragment.
     */
    private String lastCacheCoverUrl = null;

    /**
     * Returns the shared fragment, creating it on the first call, and resets its cached cover URL
     * on every call, including the first.
     */
    public static SearchFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SearchFragment();
        }
        INSTANCE.cleanCacheCover();
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, a fragment saved as hidden is hidden again with a new transaction; a
        // bundle without the flag reads as false and leaves the fragment shown.
        if(savedInstanceState !=null){
            boolean isHidden = savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false);
            if(isHidden){
                getParentFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        // root must be assigned before init runs, because the filter visibility checks and the
        // tooltip look views up through root rather than through the passed view.
        root = inflater.inflate(R.layout.fragment_search, container, false);
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View view) {
        loadAds(view);

        searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                try {
                    // Submitted text replaces the stored keyword, then a SearchEvent carries it
                    // together with every current filter and the current tab.
                    keyword = newText;
                    EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                } catch (Exception ex) {
                    Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                }
                // Returning false leaves SearchView free to run its default submit behaviour after
                // this listener.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every edit, even a short one, updates keyword, so a later filter change or tab
                // switch re-submits exactly what is in the box.
                keyword = newText;
                // Blank text tells the current tab to clear its results and empties the suggestion
                // list at once, with no lookup.
                if (StringUtils.isBlank(newText)) {
                    EventBusUtils.post(new OnClearSearchKeywordEvent(lastTab));
                    suggestionsArray.clear();
                    showSuggestionResult();
                } else if (newText.length() >= Const.SEARCH_AUTO_COMPLETE_MIN_LENGHT) {
                    // A lookup starts only if none has finished yet, or if at least the minimum
                    // press duration has passed since the last one finished; a change inside that
                    // window is skipped and not replayed, so the list follows the text only on a
                    // later edit.
                    if (lastPressKeyword.get() == 0 ||
                            (System.currentTimeMillis() - lastPressKeyword.get()) >= Const.SEARCH_AUTO_COMPLETE_MIN_PRESS_DURATION_MILLIS) {
                        showSuggestion(newText);
                    }
                }
                return false;
            }
        });

        // setupVoice registers the result launcher before initVoice wires the button that launches
        // it.
        setupVoice(view);
        initTab(view);
        initVoice(view);
        initFilter(view);
        showResult();

        // Tooltip wiring comes last because it needs the searchView found above.
        checkShowTooltip(view);
    }

    private void initTab(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.fragmentContainer);
        pagerAdapter = new PagerAdapter(this);

        viewPager.setAdapter(pagerAdapter);
        // Pager state saving is off; the selected page is restored from the static lastTab at the
        // end of this method instead.
        viewPager.setSaveEnabled(false);
        // Two pages on each side of the current one stay alive, so switching between nearby tabs
        // keeps their fragments.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // Tab captions come from the adapter by position; attach links the tabs and pager so that
        // selecting either one moves the other.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // lastTab is updated first because resizeLayoutFilter and the three visibility
                // checks all read it.
                lastTab = position;
                super.onPageSelected(position);
                resizeLayoutFilter();
                checkShowFilterBookType();
                checkShowFilterBookLang();
                checkShowFilterSort();

                try {
                    // Switching tabs re-runs the current keyword for the new tab; with a blank
                    // keyword nothing is posted and the page keeps what it had.
                    if (!StringUtils.isBlank(keyword)) {
                        EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        // Restores the tab last shown by any earlier view of this screen.
        viewPager.setCurrentItem(lastTab);
    }

    private void initVoice(View view) {
        btnVoice = view.findViewById(R.id.btnVoice);
        btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                displaySpeechRecognizer();
            }
        });
    }

    private void initFilter(View view) {
        btnFilter = view.findViewById(R.id.btnFilter);
        layoutFilter = view.findViewById(R.id.layoutFilter);
        // Panel visibility and button icon are restored from the static hideFilter, so a rebuilt
        // view matches the last toggle.
        layoutFilter.setVisibility(hideFilter ? View.GONE : View.VISIBLE);
        btnFilter.setImageResource(hideFilter ? R.drawable.ic_baseline_filter_alt_24 : R.drawable.baseline_expand_less_40);

        // Sizes the panel for the restored tab before any page change happens.
        resizeLayoutFilter();

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Each click flips the shared flag and applies it to both the panel and the icon
                // in the same way as the restore above.
                hideFilter = !hideFilter;
                layoutFilter.setVisibility(hideFilter ? View.GONE : View.VISIBLE);
                btnFilter.setImageResource(hideFilter ? R.drawable.ic_baseline_filter_alt_24 : R.drawable.baseline_expand_less_40);
            }
        });

        btnSearchExact = view.findViewById(R.id.btnSearchExact);
        btnSearchAlmost = view.findViewById(R.id.btnSearchAlmost);
        // Initial states are set before the listeners are attached, so restoring them posts no
        // search.
        btnSearchExact.setChecked(searchMode == SearchMode.PHRASE);
        btnSearchAlmost.setChecked(searchMode == SearchMode.ALMOST);

        // This pair has no isChecked guard: unchecking the partner fires its listener with false,
        // which derives the same mode, and setChecked notifies only on a real change, so the
        // nesting stops after one level.
        btnSearchExact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchMode = isChecked ? SearchMode.PHRASE : SearchMode.ALMOST;
                btnSearchExact.setChecked(isChecked);
                btnSearchAlmost.setChecked(!isChecked);
                // Re-submitting the stored keyword sends a fresh SearchEvent with the new mode
                // through onQueryTextSubmit; SearchView submits only when the text is not empty.
                searchView.setQuery(keyword, true);
                clearFocus();
            }
        });
        // Mirror of the listener above, with PHRASE and ALMOST swapped.
        btnSearchAlmost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchMode = isChecked ? SearchMode.ALMOST : SearchMode.PHRASE;
                btnSearchAlmost.setChecked(isChecked);
                btnSearchExact.setChecked(!isChecked);
                searchView.setQuery(keyword, true);
                clearFocus();
            }
        });

        initFilterBookType(view);
        initFilterBookLang(view);
        initFilterSort(view);
    }

    private void resizeLayoutFilter() {
        try {
            // On the book tab the panel gets a fixed third of the screen height, for example 2400
            // px gives 800 px; other tabs let it wrap its content.
            if (lastTab == PagerAdapter.BOOK_TAB_IDX) {
                int height = (int) (UIUtils.getScreenHeight(activity) * 1.0 / 3);
                layoutFilter.getLayoutParams().height = height;
                layoutFilter.requestLayout();
            } else {
                // New params replace the fixed height set for the book tab, so leaving that tab
                // undoes it.
                layoutFilter.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void initFilterBookType(View view) {
        btnSearchBookAll = view.findViewById(R.id.btnSearchBookAll);
        btnSearchEbook = view.findViewById(R.id.btnSearchEbook);
        btnSearchSummary = view.findViewById(R.id.btnSearchSummary);
        btnSearchStory = view.findViewById(R.id.btnSearchStory);
        btnSearchAudio = view.findViewById(R.id.btnSearchAudio);
        btnSearchComic = view.findViewById(R.id.btnSearchComic);
        btnSearchPoem = view.findViewById(R.id.btnSearchPoem);

        // States are restored before the listeners below are attached, so restoring them posts no
        // search.
        btnSearchBookAll.setChecked(searchBookTypeMode == SearchBookTypeMode.ALL);
        btnSearchEbook.setChecked(searchBookTypeMode == SearchBookTypeMode.EBOOK);
        btnSearchSummary.setChecked(searchBookTypeMode == SearchBookTypeMode.SUMMARY);
        btnSearchStory.setChecked(searchBookTypeMode == SearchBookTypeMode.STORY);
        btnSearchAudio.setChecked(searchBookTypeMode == SearchBookTypeMode.AUDIO);
        btnSearchComic.setChecked(searchBookTypeMode == SearchBookTypeMode.COMIC);
        btnSearchPoem.setChecked(searchBookTypeMode == SearchBookTypeMode.POEM);

        // Each book type listener acts only on a check: it stores its type, unchecks the other six
        // buttons and re-submits; the unchecks fire the other listeners with false, which their
        // guard ignores.
        btnSearchBookAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.ALL;
                    btnSearchBookAll.setChecked(isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchEbook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.EBOOK;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchSummary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.SUMMARY;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchStory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.STORY;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.AUDIO;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchComic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.COMIC;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(isChecked);
                    btnSearchPoem.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchPoem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.POEM;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });


        // Applies the tab rule once at build time; page changes call it again.
        checkShowFilterBookType();

    }

    private void checkShowFilterBookType() {
        try {
            // The layout is looked up through root on each call, so this works only after
            // onCreateView has set root; any failure is logged.
            layoutFilterBookType = root.findViewById(R.id.layoutFilterBookType);
            layoutFilterBookType.setVisibility(lastTab == PagerAdapter.BOOK_TAB_IDX ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void initFilterBookLang(View view) {
        btnSearchLangAll = view.findViewById(R.id.btnSearchLangAll);
        btnSearchLangVi = view.findViewById(R.id.btnSearchLangVi);
        btnSearchLangEn = view.findViewById(R.id.btnSearchLangEn);
        btnSearchLangEnVi = view.findViewById(R.id.btnSearchLangEnVi);

        btnSearchLangAll.setChecked(searchLang == SearchBookLang.ALL);
        btnSearchLangVi.setChecked(searchLang == SearchBookLang.VI);
        btnSearchLangEn.setChecked(searchLang == SearchBookLang.EN);
        btnSearchLangEnVi.setChecked(searchLang == SearchBookLang.EN_VI);

        // Language buttons follow the book type pattern: restored states, and a guarded listener
        // that stores its value, unchecks the rest and re-submits.
        btnSearchLangAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.ALL;
                    btnSearchLangAll.setChecked(isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(!isChecked);
                    btnSearchLangEnVi.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchLangVi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.VI;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(isChecked);
                    btnSearchLangEn.setChecked(!isChecked);
                    btnSearchLangEnVi.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchLangEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.EN;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(isChecked);
                    btnSearchLangEnVi.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchLangEnVi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.EN_VI;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(!isChecked);
                    btnSearchLangEnVi.setChecked(isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        // Language filters, like book types, show only on the book tab.
        checkShowFilterBookLang();

    }

    private void checkShowFilterBookLang() {
        try {
            layoutFilterLang = root.findViewById(R.id.layoutFilterLang);
            layoutFilterLang.setVisibility(lastTab == PagerAdapter.BOOK_TAB_IDX ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void initFilterSort(View view) {
        btnSearchSortByFavourite = view.findViewById(R.id.btnSearchSortByFavourite);
        btnSearchSortByTime = view.findViewById(R.id.btnSearchSortByTime);

        btnSearchSortByFavourite.setChecked(searchSortType == SearchSortType.BY_FAVOURITE);
        btnSearchSortByTime.setChecked(searchSortType == SearchSortType.BY_TIME);

        // Sort buttons use the same guarded pattern with two choices.
        btnSearchSortByFavourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_FAVOURITE;
                    btnSearchSortByFavourite.setChecked(isChecked);
                    btnSearchSortByTime.setChecked(!isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });
        btnSearchSortByTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_TIME;
                    btnSearchSortByFavourite.setChecked(!isChecked);
                    btnSearchSortByTime.setChecked(isChecked);
                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        checkShowFilterSort();

    }

    private void checkShowFilterSort() {
        try {
            layoutFilterSort = root.findViewById(R.id.layoutFilterSort);
            // Sort applies on two tabs, book and collection, while the type and language filters
            // appear only on the book tab.
            layoutFilterSort.setVisibility((lastTab == PagerAdapter.BOOK_TAB_IDX || lastTab == PagerAdapter.COLLECTION_TAB_IDX) ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkShowTooltip(View view) {
        try {
            // SearchView has no public getter for its text field, so the platform id
            // android:id/search_src_text is resolved by name to reach the EditText inside it.
            int searchSrcTextId = searchView.getContext()
                    .getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            EditText searchEditText = searchView.findViewById(searchSrcTextId);
            // A click on the text field, not focus, triggers the tooltip check, so it can run many
            // times; showTooltip itself decides whether to show anything.
            searchEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTooltip(view);
                }
            });
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void showTooltip(View view) {
        LinearLayout layoutSearchBox = root.findViewById(R.id.layoutSearchBox);
        // Prefers the running main activity for resources and falls back to the application
        // context when it is null.
        Context context = MainActivity.mainActivityInstance != null ?
                MainActivity.mainActivityInstance : MyApplication.getAppContext();
        int bgColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
        int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);

        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String content = langUtils.getStringResourceByName("title_search_hint_tooltip");

        StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        // The first call stores the current time as the moment the hint was first offered; later
        // calls keep that original time.
        if (!repository.isExists("READ_SEARCH_HINT_FIRST_TIME")) {
            RealmState firstTime = new RealmState("READ_SEARCH_HINT_FIRST_TIME", String.valueOf(System.currentTimeMillis()));
            repository.save(firstTime);
        }

        // Once the tooltip has been dismissed, the stored flag stops it from being offered again.
        if (!repository.isExists("HAS_READ_SEARCH_HINT")) {
            long curMillis = System.currentTimeMillis();
            // The fallback to the current time gives an elapsed time of zero, which passes the
            // check below.
            long startReadTip = repository.isExists("READ_SEARCH_HINT_FIRST_TIME")
                    ? Long.parseLong(repository.getValueById("READ_SEARCH_HINT_FIRST_TIME"))
                    : curMillis;
            // The hint shows only within READ_SEARCH_HINT_MAX_DAYS days of the first offer; with a
            // limit of N days, a click at exactly N days still shows it and one a millisecond
            // later does not.
            if ((curMillis - startReadTip) <= Const.ONE_DAY * Const.READ_SEARCH_HINT_MAX_DAYS) {
                new Tooltip.Builder(layoutSearchBox)
                        .setText(content)
                        .setTextColor(textColor)
                        .setBackgroundColor(bgColor)
                        .setCornerRadius(16f)
                        .setPadding(14f)
                        .setCancelable(true)
                        .setDismissOnClick(true)
                        .show()
                        .setOnDismissListener(new OnDismissListener() {
                            // Dismissing by tap or outside touch writes the read flag, so the hint
                            // is not offered again.
                            @Override
                            public void onDismiss() {
                                try {
                                    RealmState hasRead = new RealmState("HAS_READ_SEARCH_HINT", Boolean.TRUE.toString());
                                    repository.save(hasRead);
                                } catch (Exception ex) {
                                    Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                                }
                            }
                        });
            }
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            searchView = root.findViewById(R.id.searchView);
            // Puts the stored keyword back without submitting; the text change still runs
            // onQueryTextChange, which may clear results or start a suggestion lookup.
            searchView.setQuery(keyword, false);
            // The box is shown with the keyboard hidden and no focus.
            clearFocus();
            setBookCoverAlpha(0.15F);
            doOnChangeHomeCover();
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void clearFocus() {
        try {
            // getContext is null once the fragment is detached; the resulting exception is printed
            // and ignored.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showSuggestion(String kw) {
        try {
            // getAndSet claims the lock atomically and returns the previous value, so a call that
            // finds true is already covered by a running lookup and returns at once.
            if (lockSuggestion.getAndSet(Boolean.TRUE)) {
                return;
            }
            // Old suggestions are dropped before the lookup, but the screen refreshes only when
            // results or an empty list are posted.
            suggestionsArray.clear();
            // Blank input shows an empty list and releases the lock without starting a thread.
            if (StringUtils.isBlank(kw)) {
                showSuggestionResult();
                lastPressKeyword.set(System.currentTimeMillis());
                lockSuggestion.set(Boolean.FALSE);
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String key = Normalizer.normalize3(kw);
                        KeywordTypeEnum type = PagerAdapter.getKeywordTypeByTabIndx(lastTab);
                        // The cache key joins the keyword type of the current tab with the
                        // normalized text, so type T and key k give SEARCH_KEYWORD_T_k and each
                        // tab caches separately.
                        String keyCache = "SEARCH_KEYWORD_" + type.name() + "_" + key;

                        StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        List<KeywordSuggestion> currentResultList = new LinkedList<>();
                        // A cached entry younger than one hour is read back from JSON, skipping
                        // the service call and compaction, since it was already compacted when
                        // saved.
                        if (repository.isExistsWithExpiration(keyCache, Const._1_HOUR)) {
                            String jsonString = repository.getValueById(keyCache);
                            currentResultList = JsonUtils.jsonToObject(jsonString,
                                    new TypeToken<List<KeywordSuggestion>>() {
                                    });
                        } else {
                            // Otherwise the configured number of suggestions is fetched from the
                            // picked service, then deduplicated and sorted.
                            int maxResult = ConfigCacheService.getSettingAutoCompleteSize();
                            currentResultList = RealtimeSuggestionServiceFactory.pickService().search(key, type, maxResult);
                            currentResultList = compactSuggestionResult(currentResultList);
                            // Empty results are shown as an empty list and not cached, so the same
                            // text is queried again next time.
                            if (CollectionUtils.isEmpty(currentResultList)) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    suggestionsArray.clear();
                                    showSuggestionResult();
                                });
                                lastPressKeyword.set(System.currentTimeMillis());
                                lockSuggestion.set(Boolean.FALSE);
                                return;
                            }
                            // Only non-empty, compacted lists reach the cache.
                            repository.save(new RealmState(keyCache, JsonUtils.objectToJson(currentResultList)));
                        }
                        // suggestionsArray is replaced on the main thread, so it holds only the
                        // latest result.
                        final List<KeywordSuggestion> resultList = currentResultList;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            suggestionsArray.clear();
                            suggestionsArray.addAll(resultList);
                            showSuggestionResult();
                        });
                        // The throttle clock restarts after the result is posted and before the
                        // lock is released.
                        lastPressKeyword.set(System.currentTimeMillis());
                        lockSuggestion.set(Boolean.FALSE);
                    } catch (Exception ex) {
                        Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                        // On failure the lock is released but the throttle time is left as it was,
                        // so the next eligible change can try again.
                        lockSuggestion.set(Boolean.FALSE);
                    }
                }
            }
            ).start();


        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
            // Covers failures before the thread starts, so the lock is not left held.
            lockSuggestion.set(Boolean.FALSE);
        }
    }

    /**
     * Keeps the first suggestion for each display key, then sorts ascending by weight. Example:
     * A(weight 3, text x), B(1, y), C(2, x) drops C as a repeat of x and returns B, A. List.sort
     * is stable, so equal weights keep their first-seen order.
     */
    private List<KeywordSuggestion> compactSuggestionResult(List<KeywordSuggestion> currentResultList) {
        Set<String> set = new HashSet<>();
        List<KeywordSuggestion> result = new LinkedList<>();
        for (KeywordSuggestion item : currentResultList) {
            // The key is the visible text, or the raw text when that is null; items with both null
            // share the null key, so only the first of them is kept.
            String key = item.getVisibleText() != null ? item.getVisibleText() : item.getRawText();
            if (!set.contains(key)) {
                set.add(key);
                result.add(item);
            }
        }

        result.sort((s1, s2) -> Integer.valueOf(s1.getWeight()).compareTo(Integer.valueOf(s2.getWeight())));
        return result;

    }

    private void showSuggestionResult() {
        // The adapter swap is posted to the main looper. A fresh cursor and adapter are built on
        // every call, over a copy of the list taken at that moment.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                List<KeywordSuggestion> snapshot = new ArrayList<>(suggestionsArray);
                MatrixCursor matrixCursor = getCursor(snapshot);
                // Cursor rows and the adapter list come from the same snapshot, so row i matches
                // item i.
                suggestionsAdapter = new SuggestAdapter(activity, matrixCursor, snapshot, searchView);
                searchView.setSuggestionsAdapter(suggestionsAdapter);
                suggestionsAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
            }
        });

    }

    private MatrixCursor getCursor(List<KeywordSuggestion> results) {
        String[] columns = new String[]{COLUMN_ID, COLUMN_TERM};
        // One array is reused for every row because MatrixCursor.addRow copies its values; the
        // placeholder values are overwritten before the first add.
        Object[] row = new Object[]{0, DEFAULT};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < results.size(); i++) {
            // _id is the list index, so an empty list gives a cursor with no rows.
            row[0] = i;
            row[1] = results.get(i).getRawText();
            cursor.addRow(row);
        }

        return cursor;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only between onStart and onStop; keyword events posted while
        // the screen is stopped are not handled here.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(OnSaveSearchKeywordEvent event) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (UserService.getInstance().getCurrentUser() == null) {
            return;
        }

        if (!HomeSettingService.getEnableSharingSearchKeyword()) {
            return;
        }
        // The save runs off the main thread; a blank keyword is skipped and any other is trimmed
        // before saving.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFirebaseRealtimeKeywordService service = RealtimeKeywordServiceFactory.pickService();
                    if (!StringUtils.isBlank(event.getKeyword())) {
                        service.save(event.getKeyword().trim(), event.getType());
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(OnSaveSearchKeywordFailedEvent event) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Collection of failed keywords is off unless the config holds this setting; a missing key
        // counts as false.
        Boolean enable = ConfigCacheService.hasSettingKey("SETTING_COLLECT_FAILED_KEYWORD")
                ? (Boolean) ConfigCacheService.getSettingValue("SETTING_COLLECT_FAILED_KEYWORD")
                : false;
        if (!enable) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each failure record carries the app version; user details and the stored
                    // LAST_FCM_TOKEN value are added only when a second setting allows it, which
                    // also defaults to false.
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    if (!StringUtils.isBlank(event.getKeyword())) {
                        String keyword = event.getKeyword().trim();
                        Map<String, Object> userInfoMap = new HashMap<String, Object>();
                        userInfoMap.put("VERSION_CODE", AppUtils.getVersion());

                        Boolean fillUserInfo = ConfigCacheService.hasSettingKey("SETTING_FILL_USER_INFO_FAILED_KEYWORD")
                                ? (Boolean) ConfigCacheService.getSettingValue("SETTING_FILL_USER_INFO_FAILED_KEYWORD")
                                : false;
                        if (fillUserInfo) {
                            userInfoMap.put("USER_INFO", UserService.getInstance().getCurrentUser());
                            userInfoMap.put("FCM_TOKEN", new StateRepository(MyApplication.getAppContext()
                                    .getApplicationContext()).getValueById("LAST_FCM_TOKEN"));
                        }

                        service.upsertUserKeywordFailed(keyword, event.getType(), userInfoMap);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(OnOpenSearchKeywordEvent event) {
        try {
            // The opened keyword is stored and submitted, which posts a SearchEvent for the
            // current tab through onQueryTextSubmit.
            keyword = event.getKeyword();
            searchView.setQuery(event.getKeyword(), true);
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void setupVoice(View view) {
        // The launcher is registered while the view is being created, before the voice button can
        // use it.
        voiceActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Cancelled or failed recognition does nothing; missing data or an empty
                        // result list throws and is logged.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            try {
                                ArrayList<String> results = result.getData()
                                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                                // Only the top recognition result is used, and it is searched
                                // directly through a SearchEvent without being written into the
                                // search box.
                                String spokenSearchText = results.get(0);
                                keyword = spokenSearchText;
                                EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                            } catch (Exception ex) {
                                Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }
                }
        );

    }

    private void displaySpeechRecognizer() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form model asks the recognizer for general speech rather than search
            // phrases; if no app handles the intent, the launch throws and is logged.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            voiceActivityResultLauncher.launch(intent);
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }

    }

    @Override
    public void setHidden(boolean hidden) {
        // Only stores the flag; onSaveInstanceState persists it.
        this.isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads on recreation.
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }

    private void cleanCacheCover() {
        lastCacheCoverUrl = null;
    }

    private void loadAds(View view) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        Boolean showAds = ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_SEARCH")
                ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_SEARCH")
                : false;
        if (!showAds) {
            return;
        }

        // Registered subscribers get the bottom ad container hidden instead of a banner.
        if (SubscriptionPlanService.hasRegistered()) {
            LinearLayout layoutAdViewContainerBottom = view.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }

        // Collapsible banners are the default; the setting can turn them off only when it is
        // present.
        Boolean collapsible = true;
        if(ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN")){
            collapsible = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN");
        }

        FrameLayout adContainer = view.findViewById(R.id.adViewContainerBottom);
        // The banner goes into the bottom container, using the search ad unit string and
        // collapsing from the top.
        BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(activity, adContainer, R.string.orange_search_top, collapsible, CollapsibleType.top);
        bannerAdsInstance.setup();
    }

    private void showResult() {
    }
}
