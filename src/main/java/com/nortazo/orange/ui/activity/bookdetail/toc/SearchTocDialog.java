/*
 * Full-screen dialog that lists a book's chapters in weight order and filters them by name as the
 * user types. Query text is not filtered directly; it is posted as a SearchEvent on the event bus,
 * and this dialog's own subscriber rebuilds dataList from chapters by normalized substring match
 * and refreshes the TocItemAdapter. While started it also closes on CloseTocDialogEvent and, on
 * OnOpenChapterEvent, stores and highlights the last read chapter under "LAST_READ_CHAPTER_" plus
 * the book id in StateRepository. setLocalToc must be called before the view is created, since it
 * picks the layout and forces one column.
 */
package com.nortazo.orange.ui.activity.bookdetail.toc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.event.CloseTocDialogEvent;
import com.nortazo.orange.model.event.OnOpenChapterEvent;
import com.nortazo.orange.model.event.SearchEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.Normalizer;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchTocDialog extends DialogFragment {
    private View root;
    private Book book;
    /**
     * dataList is what the adapter shows; it is either the same list as chapters or a filtered
     * copy built from it.
     */
    private List<Chapter> dataList = new ArrayList<>();
    /**
     * The full chapter list in ascending weight order; filtering always starts from it.
     */
    private List<Chapter> chapters = new ArrayList<>();
    private SearchView searchView;
    private RecyclerView recyclerView;
    /**
     * Static, so the last query is shared by all instances and kept after the dialog closes.
     */
    private static String keyword;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutTop;
    private LinearLayout layoutLeft;
    private LinearLayout layoutRight;
    private LinearLayout layoutBottom;
    private LinearLayout layoutClose;
    private TextView txtNoData;
    private TocItemAdapter recyclerViewAdapter;
    private Activity activity;

    private boolean localToc;
    private ProgressBar progressSearchResult;

    public SearchTocDialog() {
        
    }

    public SearchTocDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
        // Copying the list means the sort below does not reorder the book's own list. The Chapter
        // objects are shared, so lastOpened flags set here show on the book's chapters too.
        this.chapters = new ArrayList<>(book.getChapters());

        Collections.sort(chapters, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter o1, Chapter o2) {
                return o1.getWeight().compareTo(o2.getWeight());
            }
        });

        this.dataList = chapters;
        checkLastOpenedChapter(dataList);
    }

    public SearchTocDialog(Activity activity, Book book, List<Chapter> chapters) {
        this.activity = activity;
        this.book = book;
        // Unlike the other constructor, this one keeps the caller's list and sorts it in place.
        this.chapters = chapters;

        Collections.sort(chapters, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter o1, Chapter o2) {
                return o1.getWeight().compareTo(o2.getWeight());
            }
        });

        this.dataList = this.chapters;
        checkLastOpenedChapter(dataList);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // localToc picks the layout here, so it has to be set before the dialog is shown.
        root = inflater.inflate(localToc ? R.layout.dialog_search_toc_local : R.layout.dialog_search_toc, container, false);

        // Re-created by the system through the no-argument constructor, the search has no book (a
        // book is not kept in saved state) and closes.
        if (book == null) {
            dismiss();
            return root;
        }

        init(root);

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before any content is added; the window then fills the screen
        // over a transparent background.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);

        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.NoMarginsDialog;
    }

    private void init(View view) {
        layoutTop = view.findViewById(R.id.layoutTop);
        layoutLeft = view.findViewById(R.id.layoutLeft);
        layoutRight = view.findViewById(R.id.layoutRight);
        layoutBottom = view.findViewById(R.id.layoutBottom);

        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);

        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        
        layoutClose = view.findViewById(R.id.layoutClose);

        searchView = view.findViewById(R.id.searchView);
        searchView.setFocusable(true);
        // Leaves the search field unfocused when the dialog opens, while still letting the user
        // tap into it.
        searchView.clearFocus();
        
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                
                dismiss();
            }
        });
        
        // Both submit and every text change post a SearchEvent, so filtering happens in
        // onMessageEvent(SearchEvent) and only while the dialog is registered between onStart and
        // onStop. Returning false lets SearchView carry out its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                try {
                    keyword = s;

                    EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                keyword = s;

                EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));

                return false;
            }
        });

        initDataList(view);
        // initDataList already called showResult(true); calling it again with false rebinds the
        // same list and leaves txtNoData's visibility as it is.
        showResult(false);
    }

    /**
     * An empty list hides the results, and showNoData decides whether txtNoData is changed at all.
     * A non-empty list is handed to the adapter; the cached holders are discarded so every row is
     * rebuilt before the results are shown.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }

        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Init data list for adapter
     */
    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);

        // UIUtils picks the column count for this book, but a local TOC always uses a single
        // column.
        int columnCount = UIUtils.calcSpanCountToc(activity, book);

        if (localToc) {
            columnCount = 1;
        }

        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);

        //set data and list adapter
        recyclerViewAdapter = new TocItemAdapter(getActivity(), book, dataList, book.getBookType(), true);
        // These flags are set after construction and before setAdapter, so the first layout
        // already uses them.
        recyclerViewAdapter.setFromDialog(true);
        recyclerViewAdapter.setLocalToc(localToc);
        recyclerView.setAdapter(recyclerViewAdapter);

        showResult(true);
    }

    private void fetchDataList(String keyword) {
        // Hidden first; showResult shows the results again only if something matches.
        layoutSearchResult.setVisibility(View.GONE);

        // A null, empty or all-whitespace keyword restores the full list instead of filtering.
        if (StringUtils.isBlank(keyword)) {
            dataList = chapters;
            showResult(true);
            return;
        }

        dataList = new ArrayList<>();

        for (Chapter chapter : chapters) {
            // A chapter is kept when its name, passed through Normalizer.normalize2, contains the
            // keyword passed through the same function, so both sides are compared in one form.
            String keywordPhrase = Normalizer.normalize2(keyword);

            String value = Normalizer.normalize2(chapter.getName());

            if (value.contains(keywordPhrase)) {
                dataList.add(chapter);
            }
        }

        showResult(true);
    }

    /**
     * Marks every chapter whose id equals the stored last read id; other chapters' flags are left
     * unchanged here.
     */
    private void checkLastOpenedChapter(List<Chapter> chapters) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        if (stateRepository.isExists("LAST_READ_CHAPTER_" + book.getId())) {
            String chapterId = stateRepository.getValueById("LAST_READ_CHAPTER_" + book.getId());

            for (Chapter chapter : chapters) {
                if (chapter.getId().equals(chapterId)) {
                    chapter.setLastOpened(true);
                }
            }
        }
    }

    /**
     * Any CloseTocDialogEvent closes this dialog while it is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseTocDialogEvent event) {
        dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        // Filters the current chapters by the event's keyword; the search mode in the event is not
        // used here.
        fetchDataList(event.getKeyword());
    }


    /**
     * Stores the opened chapter as the last read chapter of its book, then flags only it among the
     * shown chapters. Chapters hidden by the current filter keep their old flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            Chapter chapter = event.getChapter();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.save(new RealmState("LAST_READ_CHAPTER_" + chapter.getBookId(), chapter.getId()));

            for (Chapter shownChapter : dataList) {
                if (shownChapter.getId().equals(chapter.getId())) {
                    shownChapter.setLastOpened(true);
                } else {
                    shownChapter.setLastOpened(false);
                }
            }

            recyclerViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void setLocalToc(boolean localToc) {
        this.localToc = localToc;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so no event is delivered while the dialog is stopped.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
